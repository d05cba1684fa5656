package id.tellavel.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnail, info berkas, ruang penyimpanan, dan pemutar video.
 * Pekerjaan berat — decode, thumbnail, baca ukuran file — berjalan di
 * {@link #executor}, bukan di thread utama.
 *
 * Backend decode: {@link ContentResolver#loadThumbnail} (API 29+)
 * untuk URI content://, fallback ke {@link MediaMetadataRetriever}
 * untuk bingkai video di detik ke-0.5. Keduanya hanya membaca.
 */
@CapacitorPlugin(name = "TellavelVideo")
public class TellavelVideoPlugin extends Plugin {
    private static final String TAG = "TellavelVideo";

    /** Dua ulir pekerja untuk kerja berat. */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    // MARK: - Thumbnail

    /**
     * Mengembalikan thumbnail yang sudah di-downscale sebagai data URL JPEG.
     */
    @PluginMethod
    public void thumbnail(PluginCall call) {
        final String uriString = call.getString("uri", "");
        // Width is clamped to 64..720 and JPEG quality to 30..95. For example, width 1000 becomes
        // 720 and quality 10 becomes 30; absent values default to 240 and 70.
        final int width = clamp(call.getInt("width", 240), 64, 720);
        final int quality = clamp(call.getInt("quality", 70), 30, 95);

        // The work and the answer to the call both happen on a worker thread, not the plugin
        // thread.
        executor.execute(() -> {
            try {
                Uri uri = keUri(uriString);
                Bitmap bitmap = buatThumbnail(uri, width);
                if (bitmap == null) {
                    call.reject("Thumbnail tidak bisa dibuat.", "NO_FRAME");
                    return;
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The bitmap is recycled right after compression, because only the JPEG bytes are
                // needed from then on.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
                bitmap.recycle();
                byte[] data = jpeg.toByteArray();
                // NO_WRAP keeps the base64 on one line, so the data URL contains no line breaks.
                String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                JSObject ret = new JSObject();
                ret.put("dataUrl", "data:image/jpeg;base64," + base64);
                call.resolve(ret);
            } catch (SecurityException e) {
                call.reject("Video tidak bisa dibaca aplikasi.", "NO_ACCESS", e);
            } catch (Exception e) {
                call.reject("Video tidak ditemukan.", "NOT_FOUND", e);
            }
        });
    }

    // MARK: - Info file

    /** Mengecek apakah berkas masih ada di {@code uri}, beserta ukurannya. */
    @PluginMethod
    public void exists(PluginCall call) {
        final String uriString = call.getString("uri", "");
        executor.execute(() -> {
            JSObject ret = new JSObject();
            // -1 means unknown, and any exception leaves the size there.
            long size = -1L;
            try {
                size = ukuran(keUri(uriString));
            } catch (Exception ignored) {
            }
            // A file counts as existing only when its size is positive, so an empty file or a
            // failed read reports exists false with sizeBytes 0.
            ret.put("exists", size > 0);
            ret.put("sizeBytes", Math.max(size, 0L));
            call.resolve(ret);
        });
    }

    // MARK: - Ruang penyimpanan

    /** Ruang bebas dan kapasitas total penyimpanan eksternal. */
    @PluginMethod
    public void ruang(PluginCall call) {
        executor.execute(() -> {
            JSObject ret = new JSObject();
            try {
                // The figures describe the volume holding primary external storage, as read
                // through StatFs.
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                ret.put("freeBytes", stat.getAvailableBytes());
                ret.put("totalBytes", stat.getTotalBytes());
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Ruang penyimpanan tidak bisa dibaca", e);
            }
        });
    }

    // MARK: - Pemutar

    @PluginMethod
    public void play(PluginCall call) {
        String uri = call.getString("uri", "");
        // The empty default means a missing uri is rejected here with NO_URI.
        if (uri == null || uri.isEmpty()) {
            call.reject("Alamat video kosong.", "NO_URI");
            return;
        }
        // uri, title and subtitle travel as string extras; the call resolves once the activity is
        // started, not when playback ends.
        Intent intent = new Intent(getContext(), TellavelPlayerActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("title", call.getString("title", ""));
        intent.putExtra("subtitle", call.getString("subtitle", ""));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(intent);
        call.resolve();
    }

    // MARK: - Helper (berjalan di ulir pekerja)

    /**
     * Android 10+ memakai thumbnail sistem untuk URI content://. Bila gagal,
     * atau untuk URI lain, ambil bingkai lewat {@link MediaMetadataRetriever}.
     */
    private Bitmap buatThumbnail(Uri uri, int width) throws Exception {
        // Tinggi target 16:9 potret — hanya petunjuk ukuran.
        int height = Math.round(width * 16f / 9f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "content".equals(uri.getScheme())) {
            try {
                return getContext().getContentResolver().loadThumbnail(
                    uri, new Size(width, height), null
                );
            } catch (Exception cepatGagal) {
                // A failure here is logged and falls through to the frame path instead of
                // rejecting.
                Log.w(TAG, "loadThumbnail gagal, jatuh ke bingkai video", cepatGagal);
            }
        }

        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if ("file".equals(uri.getScheme())) {
                r.setDataSource(uri.getPath());
            } else {
                r.setDataSource(getContext(), uri);
            }
            Bitmap frame;
            // The frame is taken at 0.5 s (500_000 microseconds), using the nearest sync frame.
            // API 27 (O_MR1) and up scale while decoding to fit width x height; older versions get
            // the full-size frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                frame = r.getScaledFrameAtTime(
                    500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height
                );
            } else {
                frame = r.getFrameAtTime(500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            if (frame == null) return null;
            // Frames no wider than the target are returned unchanged; only wider ones are scaled
            // down.
            if (frame.getWidth() <= width) return frame;
            // Perkecil ke lebar yang diminta dengan rasio bingkai tetap.
            int targetHeight = Math.round(frame.getHeight() * (width / (float) frame.getWidth()));
            Bitmap mengecil = Bitmap.createScaledBitmap(frame, width, targetHeight, true);
            // createScaledBitmap can return the same bitmap, so the source is recycled only when a
            // new one was made.
            if (mengecil != frame) frame.recycle();
            return mengecil;
        } finally {
            try {
                // Errors from release are ignored so they cannot replace the returned frame or an
                // exception already in flight.
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    private long ukuran(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) {
            File berkas = new File(uri.getPath());
            return berkas.exists() ? berkas.length() : -1L;
        }
        ContentResolver resolver = getContext().getContentResolver();
        // Other URIs try the _size column first; a null or non-positive value falls through to
        // opening a stream.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                long size = cursor.getLong(0);
                if (size > 0) return size;
            }
        }
        try (InputStream stream = resolver.openInputStream(uri)) {
            if (stream == null) return -1L;
            // available() is only an estimate, so it is floored at 1 to show that the content
            // could be opened, even when the true size is unknown.
            return Math.max(1, stream.available());
        }
    }

    private static Uri keUri(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("uri kosong");
        }
        if (value.startsWith("/")) {
            return Uri.fromFile(new File(value));
        }
        return Uri.parse(value);
    }

    /**
     * Bounds nilai to the range [batasMin, batasMax]; callers pass a minimum that is not above the
     * maximum.
     */
    private static int clamp(int nilai, int batasMin, int batasMax) {
        return Math.max(batasMin, Math.min(batasMax, nilai));
    }
}
