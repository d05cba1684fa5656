/* Stand-in for the camera device (CameraX, see README): the recording stream, fed to its Recorder. */
package androidx.camera.video;

import android.graphics.Bitmap;
import android.util.Range;

import androidx.camera.core.CameraEffect;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.ResolutionInfo;
import androidx.camera.core.UseCase;

import java.util.List;

public final class VideoCapture<T extends Recorder> extends UseCase {
    private final T output;

    private VideoCapture(T output, Range<Integer> targetFrameRate) {
        this.output = output;
        this.targetFrameRate = targetFrameRate;
    }

    public T getOutput() {
        return output;
    }

    /** Null until bound. */
    public ResolutionInfo getResolutionInfo() {
        return output.getResolutionInfo();
    }

    @Override
    protected void attach(CameraInfo camera, List<CameraEffect> effects) {
        output.attach(effects);
    }

    @Override
    protected void onFrame(Bitmap scene) {
        output.onFrame(scene);
    }

    @Override
    protected void detach() {
        output.detach();
    }

    public static final class Builder<T extends Recorder> {
        private final T output;
        private Range<Integer> targetFrameRate;

        public Builder(T output) {
            this.output = output;
        }

        public Builder<T> setTargetFrameRate(Range<Integer> targetFrameRate) {
            this.targetFrameRate = targetFrameRate;
            return this;
        }

        public VideoCapture<T> build() {
            return new VideoCapture<>(output, targetFrameRate);
        }
    }
}
