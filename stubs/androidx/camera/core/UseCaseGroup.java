/* Stand-in for the camera device (CameraX, see README): use cases and effects bound together. */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class UseCaseGroup {
    final List<UseCase> useCases;
    final List<CameraEffect> effects;

    private UseCaseGroup(List<UseCase> useCases, List<CameraEffect> effects) {
        this.useCases = useCases;
        this.effects = effects;
    }

    public static final class Builder {
        private final List<UseCase> useCases = new ArrayList<>();
        private final List<CameraEffect> effects = new ArrayList<>();

        public Builder addUseCase(UseCase useCase) {
            useCases.add(useCase);
            return this;
        }

        public Builder addEffect(CameraEffect effect) {
            effects.add(effect);
            return this;
        }

        /**
         * Builds without checking the effects' targets, whereas CameraX rejects two effects aimed
         * at the same stream.
         */
        public UseCaseGroup build() {
            return new UseCaseGroup(useCases, effects);
        }
    }
}
