/* Stand-in for the camera device (CameraX, see README): what to record when a quality is missing. */
package androidx.camera.video;

public final class FallbackStrategy {
    final Quality quality;

    private FallbackStrategy(Quality quality) {
        this.quality = quality;
    }

    /** The nearest lower quality, else the nearest higher one. */
    public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) {
        return new FallbackStrategy(quality);
    }
}
