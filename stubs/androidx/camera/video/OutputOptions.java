/* Stand-in for the camera device (CameraX, see README): where a recording goes. */
package androidx.camera.video;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public abstract class OutputOptions {
    /** Makes the place that the recording is written to. */
    abstract Uri create(Context context);

    /** What the recording is written through. */
    ContentResolver resolver(Context context) {
        return context.getContentResolver();
    }
}
