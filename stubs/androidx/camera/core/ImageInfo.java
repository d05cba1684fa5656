/* Stand-in for the camera device (CameraX, see README): how an analysed frame lies. */
package androidx.camera.core;

public final class ImageInfo {
    private final int rotationDegrees;

    ImageInfo(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
