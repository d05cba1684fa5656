/* Stand-in for the camera device (CameraX, see README): the stand-in records SDR only. */
package androidx.camera.core;

public final class DynamicRange {
    public static final DynamicRange SDR = new DynamicRange();

    private DynamicRange() {}
}
