/*
 * Stand-in for the camera device (CameraX, see README): a real view that shows the preview
 * stream's frames, scaled to fill it and centred (FILL_CENTER).
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FILL_CENTER }

    private volatile Bitmap frame;

    public PreviewView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** The stand-in draws the frames itself. */
    public void setImplementationMode(ImplementationMode mode) {}

    /** FILL_CENTER is the one scale that the stand-in has. */
    public void setScaleType(ScaleType scaleType) {}

    public Preview.SurfaceProvider getSurfaceProvider() {
        return scene -> {
            if (frame != scene) {
                frame = scene;
                postInvalidate();
            }
        };
    }

    /** What the view shows, or null before the first frame or while it has no size. */
    public Bitmap getBitmap() {
        Bitmap current = frame;
        if (current == null || getWidth() == 0 || getHeight() == 0) return null;
        return Camera.fillCenter(current, getWidth(), getHeight(), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap shown = getBitmap();
        if (shown != null) canvas.drawBitmap(shown, 0, 0, null);
    }
}
