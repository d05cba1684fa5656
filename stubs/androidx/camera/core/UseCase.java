/* Stand-in for the camera device (CameraX, see README): a stream that a bound camera feeds. */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Range;

import java.util.List;

public abstract class UseCase {
    /** Null when the use case asks for no frame rate. */
    protected Range<Integer> targetFrameRate;

    /** Bound to a lens, with the effects of its group. */
    protected void attach(CameraInfo camera, List<CameraEffect> effects) {}

    /** One frame from the stand-in sensor: the scene, upright. */
    protected abstract void onFrame(Bitmap scene);

    protected void detach() {}
}
