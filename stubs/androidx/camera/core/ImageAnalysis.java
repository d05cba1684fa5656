/*
 * Stand-in for the camera device (CameraX, see README): sensor frames for an analyzer, one at a
 * time; frames that come while the analyzer still holds one are dropped, so it gets the latest.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import com.google.mlkit.vision.common.InputImage;

import java.util.Arrays;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    /** In the sensor's orientation. */
    private final Size size;
    private Executor executor;
    private Analyzer analyzer;
    private boolean busy;
    /** The scene does not move, so its sensor frame is worked out once. */
    private byte[] luma;
    private byte[] chroma;

    private ImageAnalysis(Size size) {
        this.size = size;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        analyzer = null;
    }

    @Override
    protected void onFrame(Bitmap scene) {
        Executor target;
        Analyzer current;
        synchronized (this) {
            if (analyzer == null || busy) return;
            busy = true;
            target = executor;
            current = analyzer;
        }
        int width = size.getWidth();
        int height = size.getHeight();
        if (luma == null) {
            chroma = new byte[(width / 2) * (height / 2)];
            Arrays.fill(chroma, (byte) 128);
            // The sensor frame's luminance, worked out as ML Kit's stand-in reads a bitmap.
            luma = InputImage.fromBitmap(
                Camera.fillCenter(scene, width, height, -CameraInfo.SENSOR_ROTATION), 0
            ).getLuminance();
        }
        ImageProxy image = new ImageProxy(luma, chroma, width, height, CameraInfo.SENSOR_ROTATION, () -> {
            synchronized (this) {
                busy = false;
            }
        });
        target.execute(() -> current.analyze(image));
    }

    public static final class Builder {
        private Size size = new Size(640, 480);

        /** Only STRATEGY_KEEP_ONLY_LATEST exists here. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector selector) {
            size = selector.getResolutionStrategy().getBoundSize();
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(size);
        }
    }
}
