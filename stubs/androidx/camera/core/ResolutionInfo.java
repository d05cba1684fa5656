/* Stand-in for the camera device (CameraX, see README): a bound stream's size and rotation. */
package androidx.camera.core;

import android.util.Size;

public final class ResolutionInfo {
    private final Size resolution;
    private final int rotationDegrees;

    public ResolutionInfo(Size resolution, int rotationDegrees) {
        this.resolution = resolution;
        this.rotationDegrees = rotationDegrees;
    }

    public Size getResolution() {
        return resolution;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
