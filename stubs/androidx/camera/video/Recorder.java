/*
 * Stand-in for the camera device (CameraX, see README): records the bound camera's frames in the
 * quality that its QualitySelector picks, with the overlay of a VIDEO_CAPTURE effect laid over
 * each. The encoder is a stand-in too: the frames are stored upright, one after another, each as
 * its capture time, its length and its JPEG image (Recording.write).
 */
package androidx.camera.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraEffect;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ResolutionInfo;
import androidx.camera.effects.OverlayEffect;
import androidx.core.util.Consumer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executor;

public final class Recorder {
    private final QualitySelector qualitySelector;
    /** Set while bound. */
    private volatile ResolutionInfo resolutionInfo;
    private volatile OverlayEffect effect;
    /** The scene does not move, so its sensor frame is worked out once. */
    private Bitmap sensorFrame;
    private Recording recording;

    private Recorder(QualitySelector qualitySelector) {
        this.qualitySelector = qualitySelector;
    }

    /**
     * Ignores the camera and gives the same fixed qualities for every lens, whereas CameraX
     * reports what that camera can record.
     */
    public static VideoCapabilities getVideoCapabilities(CameraInfo cameraInfo) {
        return new VideoCapabilities();
    }

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(this, context, options);
    }

    public PendingRecording prepareRecording(Context context, MediaStoreOutputOptions options) {
        return new PendingRecording(this, context, options);
    }

    void attach(List<CameraEffect> effects) {
        Quality quality = qualitySelector.select(
            new VideoCapabilities().getSupportedQualities(DynamicRange.SDR)
        );
        for (CameraEffect candidate : effects) {
            if ((candidate.getTargets() & CameraEffect.VIDEO_CAPTURE) != 0) {
                effect = (OverlayEffect) candidate;
            }
        }
        resolutionInfo = new ResolutionInfo(quality.size, CameraInfo.SENSOR_ROTATION);
    }

    void detach() {
        resolutionInfo = null;
    }

    ResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    synchronized Recording start(
        Context context, OutputOptions output, Executor executor, Consumer<VideoRecordEvent> listener
    ) {
        if (recording != null) throw new IllegalStateException("Perekam sedang merekam");
        Uri uri = output.create(context);
        OutputStream stream;
        try {
            stream = output.resolver(context).openOutputStream(uri);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
        recording = new Recording(this, stream, uri, executor, listener);
        executor.execute(() -> listener.accept(new VideoRecordEvent.Start()));
        return recording;
    }

    synchronized void ended(Recording finished) {
        if (recording == finished) recording = null;
    }

    void onFrame(Bitmap scene) {
        long captured = System.nanoTime();
        Recording current;
        synchronized (this) {
            current = recording;
        }
        ResolutionInfo info = resolutionInfo;
        if (current == null || info == null) return;
        Size size = info.getResolution();
        int rotation = info.getRotationDegrees();
        if (sensorFrame == null) {
            sensorFrame = Camera.fillCenter(scene, size.getWidth(), size.getHeight(), -rotation);
        }
        Bitmap frame = sensorFrame.copy(Bitmap.Config.ARGB_8888, true);
        OverlayEffect overlay = effect;
        if (overlay != null) overlay.drawOn(frame, rotation);
        boolean upright = rotation % 180 == 0;
        current.write(Camera.fillCenter(frame,
            upright ? size.getWidth() : size.getHeight(),
            upright ? size.getHeight() : size.getWidth(), rotation), captured);
    }

    public static final class Builder {
        private QualitySelector qualitySelector =
            QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.HD));

        public Builder setQualitySelector(QualitySelector qualitySelector) {
            this.qualitySelector = qualitySelector;
            return this;
        }

        /** JPEG frames have no bit rate to aim at. */
        public Builder setTargetVideoEncodingBitRate(int bitrate) {
            // The value is dropped unchecked, whereas CameraX hands it to its encoder.
            return this;
        }

        public Recorder build() {
            return new Recorder(qualitySelector);
        }
    }
}
