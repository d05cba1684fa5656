/* Stand-in for the camera device (CameraX, see README): picks a quality among the device's. */
package androidx.camera.video;

import java.util.List;

public final class QualitySelector {
    private final Quality quality;
    private final FallbackStrategy fallback;

    private QualitySelector(Quality quality, FallbackStrategy fallback) {
        this.quality = quality;
        this.fallback = fallback;
    }

    public static QualitySelector from(Quality quality, FallbackStrategy fallback) {
        return new QualitySelector(quality, fallback);
    }

    Quality select(List<Quality> supported) {
        if (supported.contains(quality)) return quality;
        int height = fallback.quality.size.getHeight();
        Quality lower = null;
        Quality higher = null;
        for (Quality candidate : supported) {
            int h = candidate.size.getHeight();
            if (h < height && (lower == null || h > lower.size.getHeight())) lower = candidate;
            if (h > height && (higher == null || h < higher.size.getHeight())) higher = candidate;
        }
        return lower != null ? lower : higher;
    }
}
