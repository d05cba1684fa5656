/* Stand-in for the camera device (CameraX, see README): an effect on some of the camera's streams. */
package androidx.camera.core;

public abstract class CameraEffect {
    public static final int VIDEO_CAPTURE = 2;

    private final int targets;

    protected CameraEffect(int targets) {
        this.targets = targets;
    }

    public int getTargets() {
        return targets;
    }
}
