/* Stand-in for the camera device (CameraX, see README): what a recording reports. */
package androidx.camera.video;

import android.net.Uri;

public abstract class VideoRecordEvent {
    private VideoRecordEvent() {}

    public static final class Start extends VideoRecordEvent {
        Start() {}
    }

    public static final class Finalize extends VideoRecordEvent {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_INVALID_OUTPUT_OPTIONS = 5;
        public static final int ERROR_NO_VALID_DATA = 8;

        private final int error;
        private final Uri outputUri;
        private final long recordedDurationNanos;

        Finalize(int error, Uri outputUri, long recordedDurationNanos) {
            this.error = error;
            this.outputUri = outputUri;
            this.recordedDurationNanos = recordedDurationNanos;
        }

        public int getError() {
            return error;
        }

        public OutputResults getOutputResults() {
            return new OutputResults(outputUri);
        }

        /**
         * Only Finalize carries stats here; in CameraX every event has getRecordingStats, Start
         * included.
         */
        public RecordingStats getRecordingStats() {
            return new RecordingStats(recordedDurationNanos);
        }
    }

    public static final class OutputResults {
        private final Uri outputUri;

        OutputResults(Uri outputUri) {
            this.outputUri = outputUri;
        }

        public Uri getOutputUri() {
            return outputUri;
        }
    }

    public static final class RecordingStats {
        private final long recordedDurationNanos;

        RecordingStats(long recordedDurationNanos) {
            this.recordedDurationNanos = recordedDurationNanos;
        }

        public long getRecordedDurationNanos() {
            return recordedDurationNanos;
        }
    }
}
