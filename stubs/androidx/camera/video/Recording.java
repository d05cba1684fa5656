/* Stand-in for the camera device (CameraX, see README): a recording in progress. */
package androidx.camera.video;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.util.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class Recording implements AutoCloseable {
    private final Recorder recorder;
    private final DataOutputStream stream;
    private final Uri uri;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private int frames;
    private long firstNanos;
    private long lastNanos;
    private boolean stopped;

    Recording(Recorder recorder, OutputStream stream, Uri uri,
              Executor executor, Consumer<VideoRecordEvent> listener) {
        this.recorder = recorder;
        this.stream = new DataOutputStream(stream);
        this.uri = uri;
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * The stand-in encoder: each frame is stored after the one before as its capture time in
     * microseconds from the first frame's, the length of its JPEG image and that image.
     */
    synchronized void write(Bitmap frame, long capturedNanos) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (stopped || !frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) return;
        if (frames == 0) firstNanos = capturedNanos;
        try {
            stream.writeLong((capturedNanos - firstNanos) / 1000);
            stream.writeInt(jpeg.size());
            jpeg.writeTo(stream);
            frames++;
            lastNanos = capturedNanos;
        } catch (IOException e) {
            Log.w("kamera-perekam", "Bingkai tidak tertulis", e);
        }
    }

    /**
     * Ends the recording; Finalize follows with the output, its duration (the span of the frames'
     * capture times) and an error code.
     */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        recorder.ended(this);
        try {
            stream.close();
        } catch (IOException e) {
            Log.w("kamera-perekam", "Keluaran rekaman gagal ditutup", e);
        }
        VideoRecordEvent.Finalize event = new VideoRecordEvent.Finalize(
            frames > 0 ? VideoRecordEvent.Finalize.ERROR_NONE
                : VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA,
            uri, lastNanos - firstNanos
        );
        executor.execute(() -> listener.accept(event));
    }

    @Override
    public void close() {
        stop();
    }
}
