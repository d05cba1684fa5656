/* Stand-in for the camera device (CameraX, see README): a recording ready to start. */
package androidx.camera.video;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {
    private final Recorder recorder;
    private final Context context;
    private final OutputOptions output;

    PendingRecording(Recorder recorder, Context context, OutputOptions output) {
        this.recorder = recorder;
        this.context = context;
        this.output = output;
    }

    /** Events reach the listener through the executor: Start at once, Finalize after stop(). */
    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        return recorder.start(context, output, executor, listener);
    }
}
