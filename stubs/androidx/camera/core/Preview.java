/* Stand-in for the camera device (CameraX, see README): the stream that a PreviewView shows. */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Range;

public final class Preview extends UseCase {
    /**
     * Takes whole bitmap frames here, whereas a CameraX SurfaceProvider gets a SurfaceRequest and
     * supplies a Surface.
     */
    public interface SurfaceProvider {
        void onFrame(Bitmap scene);
    }

    private volatile SurfaceProvider surfaceProvider;

    private Preview(Range<Integer> targetFrameRate) {
        this.targetFrameRate = targetFrameRate;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    protected void onFrame(Bitmap scene) {
        SurfaceProvider current = surfaceProvider;
        if (current != null) current.onFrame(scene);
    }

    public static final class Builder {
        private Range<Integer> targetFrameRate;

        public Builder setTargetFrameRate(Range<Integer> targetFrameRate) {
            this.targetFrameRate = targetFrameRate;
            return this;
        }

        public Preview build() {
            return new Preview(targetFrameRate);
        }
    }
}
