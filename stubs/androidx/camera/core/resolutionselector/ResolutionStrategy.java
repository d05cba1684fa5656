/*
 * Stand-in for the camera device (CameraX, see README): a size to aim at. The stand-in sensor gives
 * every size, so the bound size itself is used and the fallback rule never comes into play.
 */
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2;

    private final Size boundSize;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
    }

    public Size getBoundSize() {
        return boundSize;
    }
}
