package id.tellavel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's media reader, for the videos of the stand-in camera's encoder (README): frames one
 * after another, each its capture time in microseconds from the first frame's, the length of its
 * JPEG image and that image, stored upright. It reads them from a path or a uri, throws as Android
 * does when that cannot be opened or holds no frame, gives the stored frame nearest an asked time
 * and reports the video's size, rotation, frame count and duration.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaReader {
    private final List<Long> timesUs = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();

    @Implementation
    protected void setDataSource(String path) {
        try (InputStream input = new FileInputStream(path)) {
            read(input);
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed", e);
        }
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            setDataSource(uri.getPath());
            return;
        }
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            read(input);
        } catch (IOException e) {
            throw new IllegalArgumentException("setDataSource failed", e);
        }
    }

    private void read(InputStream input) throws IOException {
        DataInputStream frames = new DataInputStream(input);
        try {
            while (true) {
                long timeUs = frames.readLong();
                int length = frames.readInt();
                byte[] image = frames.readNBytes(length);
                if (image.length < length) throw new EOFException();
                timesUs.add(timeUs);
                images.add(image);
            }
        } catch (EOFException end) {
            if (images.isEmpty()) throw end;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        int nearest = 0;
        for (int i = 1; i < timesUs.size(); i++) {
            if (Math.abs(timesUs.get(i) - timeUs) < Math.abs(timesUs.get(nearest) - timeUs)) nearest = i;
        }
        return BitmapFactory.decodeByteArray(images.get(nearest), 0, images.get(nearest).length);
    }

    /** The nearest frame, scaled down to fit within dstWidth x dstHeight. */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        float scale = Math.min(1f,
            Math.min(dstWidth / (float) frame.getWidth(), dstHeight / (float) frame.getHeight()));
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
            Math.round(frame.getHeight() * scale), true);
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(images.get(0), 0, images.get(0).length, size);
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return String.valueOf(size.outWidth);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return String.valueOf(size.outHeight);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return "0";
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return String.valueOf(images.size());
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(timesUs.get(timesUs.size() - 1) / 1000);
            default:
                return null;
        }
    }
}
