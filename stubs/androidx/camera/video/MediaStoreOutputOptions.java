/* Stand-in for the camera device (CameraX, see README): a recording into a new MediaStore row. */
package androidx.camera.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public final class MediaStoreOutputOptions extends OutputOptions {
    private final ContentResolver resolver;
    private final Uri collection;
    private final ContentValues values;

    private MediaStoreOutputOptions(ContentResolver resolver, Uri collection, ContentValues values) {
        this.resolver = resolver;
        this.collection = collection;
        this.values = values;
    }

    @Override
    Uri create(Context context) {
        Uri uri = resolver.insert(collection, values);
        if (uri == null) throw new IllegalStateException("Baris MediaStore tidak bisa dibuat");
        return uri;
    }

    @Override
    ContentResolver resolver(Context context) {
        return resolver;
    }

    /**
     * This stub builder lacks CameraX's file-size limit setter, so recordings here have no size
     * limit.
     */
    public static final class Builder {
        private final ContentResolver resolver;
        private final Uri collection;
        private ContentValues values = new ContentValues();

        public Builder(ContentResolver resolver, Uri collection) {
            this.resolver = resolver;
            this.collection = collection;
        }

        public Builder setContentValues(ContentValues values) {
            this.values = values;
            return this;
        }

        public MediaStoreOutputOptions build() {
            return new MediaStoreOutputOptions(resolver, collection, values);
        }
    }
}
