/* Stand-in for the camera device (CameraX, see README): the size a use case asks for. */
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    private final ResolutionStrategy resolutionStrategy;

    private ResolutionSelector(ResolutionStrategy resolutionStrategy) {
        this.resolutionStrategy = resolutionStrategy;
    }

    public ResolutionStrategy getResolutionStrategy() {
        return resolutionStrategy;
    }

    /**
     * This stub builder lacks CameraX's aspect-ratio strategy and resolution filter setters.
     */
    public static final class Builder {
        private ResolutionStrategy resolutionStrategy;

        public Builder setResolutionStrategy(ResolutionStrategy resolutionStrategy) {
            this.resolutionStrategy = resolutionStrategy;
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector(resolutionStrategy);
        }
    }
}
