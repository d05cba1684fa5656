/* Stand-in for the camera device (CameraX, see README): what one lens of the device can do. */
package androidx.camera.core;

import android.util.Range;

import java.util.Set;

public final class CameraInfo {
    /** The stand-in sensor lies 90° from upright, as on most phones: frames come landscape. */
    public static final int SENSOR_ROTATION = 90;

    private final int lensFacing;
    private final boolean flash;

    public CameraInfo(int lensFacing, boolean flash) {
        this.lensFacing = lensFacing;
        this.flash = flash;
    }

    /** The back lens also runs at 60 fps, the front one up to 30. */
    public Set<Range<Integer>> getSupportedFrameRateRanges() {
        return lensFacing == CameraSelector.LENS_FACING_BACK
            ? Set.of(new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60))
            : Set.of(new Range<>(15, 30), new Range<>(30, 30));
    }

    public boolean hasFlashUnit() {
        return flash;
    }

    int getLensFacing() {
        return lensFacing;
    }
}
