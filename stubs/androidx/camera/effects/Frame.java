/* Stand-in for the camera device (CameraX, see README): one frame for an overlay to draw on. */
package androidx.camera.effects;

import android.graphics.Canvas;
import android.util.Size;

public final class Frame {
    private final Canvas overlayCanvas;
    private final Size size;
    private final int rotationDegrees;

    Frame(Canvas overlayCanvas, Size size, int rotationDegrees) {
        this.overlayCanvas = overlayCanvas;
        this.size = size;
        this.rotationDegrees = rotationDegrees;
    }

    /** In the sensor's orientation, of getSize(); turned clockwise by getRotationDegrees() it is upright. */
    public Canvas getOverlayCanvas() {
        return overlayCanvas;
    }

    public Size getSize() {
        return size;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
