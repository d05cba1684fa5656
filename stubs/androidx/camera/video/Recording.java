/* Stand-in for the camera device (CameraX, see README): a recording in progress. */
package androidx.camera.video;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.util.Consumer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class Recording implements AutoCloseable {
    private final Recorder recorder;
    private final OutputStream stream;
    private final Uri uri;
    private final long frameNanos;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private int frames;
    private boolean stopped;

    Recording(Recorder recorder, OutputStream stream, Uri uri, long frameNanos,
              Executor executor, Consumer<VideoRecordEvent> listener) {
        this.recorder = recorder;
        this.stream = stream;
        this.uri = uri;
        this.frameNanos = frameNanos;
        this.executor = executor;
        this.listener = listener;
    }

    /** The stand-in encoder: each frame is stored as a JPEG image after the one before. */
    synchronized void write(Bitmap frame) {
        if (!stopped && frame.compress(Bitmap.CompressFormat.JPEG, 90, stream)) frames++;
    }

    /** Ends the recording; Finalize follows with the output, its duration and an error code. */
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
            uri, frames * frameNanos
        );
        executor.execute(() -> listener.accept(event));
    }

    @Override
    public void close() {
        stop();
    }
}
