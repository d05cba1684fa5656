/* Stand-in for the camera device (CameraX, see README): a recording into a file. */
package androidx.camera.video;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class FileOutputOptions extends OutputOptions {
    private final File file;

    private FileOutputOptions(File file) {
        this.file = file;
    }

    @Override
    Uri create(Context context) {
        return Uri.fromFile(file);
    }

    public static final class Builder {
        private final File file;

        public Builder(File file) {
            this.file = file;
        }

        public FileOutputOptions build() {
            return new FileOutputOptions(file);
        }
    }
}
