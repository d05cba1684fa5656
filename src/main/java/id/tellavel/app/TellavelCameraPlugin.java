/*
 * Puts a CameraX preview behind a transparent WebView, scans shipping-label barcodes from the live
 * image, and records MP4 video with a stamp panel burned into every recorded frame. start binds
 * preview, video and analysis use cases and must succeed before startRecording. startRecording
 * resolves only on the recorder's Start event, or is rejected by a 6 s timer. stopRecording
 * resolves only on Finalize, after ioExecutor has measured and hashed the file. The main thread
 * owns recording, pendingStart and pendingStop; the volatile stamp and scanning flags are read
 * from the overlay and analyzer threads. Hits go to "barcode" listeners, and recordings ending
 * without stopRecording go to "recordingInterrupted".
 */
package id.tellavel.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraEffect;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.effects.Frame;
import androidx.camera.effects.OverlayEffect;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapabilities;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.tasks.Tasks;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Kamera TELLAVEL: pratinjau + pemindai resi + rekam video MP4 + cap waktu & resi.
 *
 * <p>Memakai CameraX; overlay (judul + nomor resi + waktu + tempat) digambar
 * lewat OverlayEffect sehingga ikut tertanam di video.
 */
@CapacitorPlugin(
    name = "TellavelCamera",
    permissions = {
        @Permission(strings = { Manifest.permission.CAMERA }, alias = TellavelCameraPlugin.CAMERA),
    }
)
public class TellavelCameraPlugin extends Plugin {

    // Alias shared by the @Permission annotation and the checks in start and
    // afterCameraPermission; all three must use the same string or the permission lookup fails.
    static final String CAMERA = "camera";

    private static final String TAG = "TellavelCamera";


    /** Folder penyimpanan rekaman. */
    private static final String ALBUM = "TELLAVEL";

    /* Area pindai di tengah (fraksi bingkai). */
    private static final float ROI_WIDTH = 0.90f;
    // The scan window is the central 90 % of the width and 55 % of the height. For a 1280x720
    // upright frame, dalamKotakPindai accepts box centres with x in 64..1216 and y in 162..558.
    private static final float ROI_HEIGHT = 0.55f;
    /** Jeda antara pemindaian bingkai (~10/detik cukup untuk resi). */
    private static final long SCAN_INTERVAL_MS = 100;

    /** Pratinjau di belakang WebView; HTML bening agar terlihat. */
    private PreviewView previewView;
    // Records whether ensurePreviewView made the WebView background transparent, so
    // removePreviewView restores the configured colour exactly once.
    private boolean webViewTransparent = false;

    // Set asynchronously in startGranted. teardownUseCases skips unbinding while it is still null,
    // because nothing has been bound yet.
    private ProcessCameraProvider provider;
    // Non-null only between a successful bindToLifecycle and teardownUseCases; setTorch rejects
    // while it is null.
    private Camera camera;
    // Null means no camera is bound, and startRecording then rejects with NOT_READY. It is also
    // the source for resolusiVideo.
    private VideoCapture<Recorder> videoCapture;
    private ImageAnalysis analysis;
    private BarcodeScanner barcodeScanner;
    // Replaced on every bind: the previous effect is closed before a new one is attached to the
    // new UseCaseGroup.
    private OverlayEffect overlay;
    // Created on the first bind and kept across rebinds; only handleOnDestroy quits it. Every
    // drawOverlay call runs on this thread.
    private HandlerThread overlayThread;

    // Non-null from the prepareRecording(...).start() call until the Finalize event. While it is
    // set, bind refuses to rebind and startRecording answers BUSY.
    private Recording recording;
    /** Cap yang sedang berjalan saat rekaman berlangsung; ditulis ke video. */
    private volatile Stamp stamp;
    // The sanitised base name without ".mp4". Finalize hands it to terbitkanLama on old Android,
    // and recordingNameFor uses it when MediaStore returns no display name.
    private String recordingName;
    // Wall-clock milliseconds taken right after start() returns, before the Start event. It is
    // sent as startedAt when that event resolves the pending call.
    private long recordingStartedAt;
    /** Berkas sementara untuk Android di bawah 10, diterbitkan ke galeri setelah rekaman selesai. */
    private File recordingTempFile;

    /** Permintaan startRecording yang menunggu event Start. */
    private PluginCall pendingStart;

    /** Permintaan stopRecording yang menunggu EVENT Finalize. */
    private PluginCall pendingStop;
    /** Timer batal untuk PluginCall startRecording yang tidak kunjung dapat event Start. */
    private Runnable startTimeout;
    /** Waktu tunggu konfirmasi rekaman mulai sebelum dianggap stuck. */
    private static final long BATAS_MULAI_MS = 6000;
    /** Jika timeout start memicu stop, hasilnya dibuang, bukan dikirim ke UI. */
    private boolean buangSaatSelesai = false;

    // May be flipped by bind when the requested lens is absent; the value actually used is
    // reported back as "facing".
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    // These three are overwritten by startGranted with clamped call options before every bind.
    private int requestedHeight = 720;
    private int requestedFps = 30;
    private int requestedBitrate = 4_000_000;

    // Volatile because the main thread sets it while the analyzer thread and the preview scan loop
    // read it. The stop and teardown paths clear it before unbinding.
    private volatile boolean scanning = false;
    // Touched only on the analyzer thread in analyze, so it needs no synchronisation. It enforces
    // at most one ML Kit pass per SCAN_INTERVAL_MS.
    private long lastScanAt = 0;
    // Counts consecutive frame failures and is reset after any successful scan. analyze uses it
    // only to thin out log lines.
    private int scanFailures = 0;

    /** Satu-satunya utas pemindai; menjaga hasil tetap berurutan. */
    private final ExecutorService analyzerExecutor =
        Executors.newSingleThreadExecutor(runnable -> {
            // A single thread runs analyze, decodeTestImage and the preview-bitmap scans one at a
            // time. barcodeScanner is therefore never driven by two of these callers at once, and
            // barcodes are reported in frame order.
            Thread thread = new Thread(runnable, "TellavelCamera-scan");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });

    /** Utas untuk I/O berkas dan encode JPEG. */
    private final ExecutorService ioExecutor =
        Executors.newSingleThreadExecutor(runnable -> {
            // Serialises Finalize post-processing, discarded-file deletion and snapshot JPEG
            // encoding. Hashing a long video therefore delays a queued snapshot, but never the
            // main or analyzer threads.
            Thread thread = new Thread(runnable, "TellavelCamera-io");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });

    /* Pemindaian dari gambar preview saat tiga use case tidak bisa diikat bersamaan. */
    private volatile boolean pindaiPreviewAktif = false;
    // Main-looper handler that hosts both the start timeout and the preview-scan loop, so both run
    // on the same thread as the record events.
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // These paints are built once and reused. gambarPanel resets their sizes (and the title
    // colour) on every frame on the overlay thread.
    private final TextPaint pJudul;
    private final TextPaint pResi;
    private final TextPaint pWaktu;
    private final TextPaint pTempat;
    private final Paint pPanel = new Paint();
    // waktuTerformat holds the epoch second that teksWaktu was formatted for. The initial -1 can
    // never equal a real second, so the first frame always formats.
    private long waktuTerformat;
    private String teksWaktu;

    public TellavelCameraPlugin() {
        pJudul = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pJudul.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        pResi = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pResi.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        pResi.setColor(Color.WHITE);
        pWaktu = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pWaktu.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        pWaktu.setColor(Color.WHITE);
        pTempat = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pTempat.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // The place line is drawn white at alpha 217 of 255, and the panel behind the text is
        // black at alpha 148 of 255.
        pTempat.setColor(Color.argb(217, 255, 255, 255));
        pPanel.setColor(Color.argb(148, 0, 0, 0));
        waktuTerformat = -1;
        teksWaktu = "";
    }

    @Override
    protected void handleOnDestroy() {
        // Scanning is switched off first so analyze stops using barcodeScanner before it is
        // closed. shutdown() lets queued executor tasks finish but accepts no new ones.
        scanning = false;
        if (recording != null) {
            // Stopping the recording lets the recorder finalise its file instead of leaving it cut
            // off when the plugin goes away.
            try { recording.stop(); } catch (Exception ignored) {}
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        analyzerExecutor.shutdown();
        // A recording stopped above is finalised later, and its Finalize still hands the file to
        // ioExecutor, so that executor is left open for it.
        if (recording == null) {
            ioExecutor.shutdown();
        }
        if (overlay != null) {
            overlay.close();
        }
        if (overlayThread != null) {
            overlayThread.quitSafely();
        }
        super.handleOnDestroy();
    }

    // ─────────────────────────────────── ketersediaan ───────────────────────────────────

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // FEATURE_CAMERA_ANY reports whether any camera exists, front or back. It needs no
        // permission and does not open the camera.
        JSObject result = new JSObject();
        result.put(
            "available",
            getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        );
        call.resolve(result);
    }

    // ──────────────────────────────── sambungan kamera ─────────────────────────────────

    @PluginMethod
    public void start(PluginCall call) {
        // Without permission, Capacitor saves the call and calls the method named in the string
        // after the dialog. That string must match afterCameraPermission exactly.
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            requestPermissionForAlias(CAMERA, call, "afterCameraPermission");
            return;
        }
        startGranted(call);
    }

    /** Dipanggil Capacitor setelah pengguna menjawab dialog izin. */
    @PermissionCallback
    private void afterCameraPermission(PluginCall call) {
        // Re-checked because the dialog may have been dismissed or denied, which still triggers
        // this callback.
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            call.reject(
                "Izin kamera ditolak. Buka Pengaturan HP → Aplikasi → TELLAVEL → Izin.",
                "PERMISSION_DENIED"
            );
            return;
        }
        startGranted(call);
    }

    private void startGranted(PluginCall call) {
        // Only the exact string "user" selects the front lens; "environment", a missing value or
        // anything else selects the back lens.
        lensFacing =
            "user".equals(call.getString("facing"))
                ? CameraSelector.LENS_FACING_FRONT
                : CameraSelector.LENS_FACING_BACK;
        // getInt supplies the default when the option is absent, and clamp caps the range. For
        // example, height 4000 becomes 2160 and frameRate 5 becomes 10.
        requestedHeight = clamp(call.getInt("height", 720), 240, 2160);
        requestedFps = clamp(call.getInt("frameRate", 30), 10, 60);
        requestedBitrate = clamp(call.getInt("bitrate", 4_000_000), 500_000, 40_000_000);

        Context context = getContext();
        ListenableFuture<ProcessCameraProvider> providerFuture =
            ProcessCameraProvider.getInstance(context);
        // The listener runs on the main executor because bindToLifecycle and the PreviewView must
        // be used there. Any exception thrown by bind rejects the call with CAMERA_FAILED.
        providerFuture.addListener(
            () -> {
                try {
                    provider = providerFuture.get();
                    bind(call);
                } catch (Exception e) {
                    Log.e(TAG, "Kamera gagal dinyalakan", e);
                    call.reject("Kamera gagal dinyalakan: " + pesan(e), "CAMERA_FAILED", e);
                }
            },
            ContextCompat.getMainExecutor(context)
        );
    }

    private void bind(PluginCall call) throws Exception {
        // Rebinding would unbind VideoCapture and end the active recording, so start is refused
        // while a recording exists.
        if (recording != null) {
            // Mengikat ulang kamera akan memutus rekaman yang sedang berjalan.
            call.reject("Kamera tidak boleh diganti saat merekam.", "BUSY");
            return;
        }

        CameraSelector selector =
            new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        // Example: on a device with only a front camera, a back request flips lensFacing to front.
        // NOT_FOUND is returned only when neither lens exists.
        if (!provider.hasCamera(selector)) {
            // Lensa permintaan tidak ada (mis. tablet tanpa kamera depan) — pakai yang ada.
            lensFacing =
                lensFacing == CameraSelector.LENS_FACING_BACK
                    ? CameraSelector.LENS_FACING_FRONT
                    : CameraSelector.LENS_FACING_BACK;
            selector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
            if (!provider.hasCamera(selector)) {
                call.reject("Kamera tidak ditemukan di perangkat ini.", "NOT_FOUND");
                return;
            }
        }

        CameraInfo cameraInfo = provider.getCameraInfo(selector);
        VideoCapabilities capabilities = Recorder.getVideoCapabilities(cameraInfo);
        // SDR qualities are used only to fill the "heights" list in the result; the recorder
        // itself relies on qualitySelector.
        List<Quality> qualities = capabilities.getSupportedQualities(DynamicRange.SDR);
        Quality quality = qualityFor(requestedHeight);
        // Tries the requested quality first, then lower ones, then higher ones. For example,
        // height 900 asks for FHD, and if FHD is unsupported HD is tried before UHD.
        QualitySelector qualitySelector =
            QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality));

        // The same range is given to Preview and VideoCapture so both streams run at one frame
        // rate.
        Range<Integer> frameRate = pilihRentangFps(
            cameraInfo.getSupportedFrameRateRanges(), requestedFps
        );

        // The PreviewView must be in the layout before its surface provider is attached.
        // teardownUseCases then releases every previous use case so the new group can bind.
        ensurePreviewView();
        teardownUseCases();

        Preview preview =
            new Preview.Builder().setTargetFrameRate(frameRate).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        Recorder recorder =
            new Recorder.Builder()
                .setQualitySelector(qualitySelector)
                .setTargetVideoEncodingBitRate(requestedBitrate)
                .build();
        videoCapture = new VideoCapture.Builder<>(recorder)
            .setTargetFrameRate(frameRate)
            .build();

        // Analisis cukup sekitar 720p untuk memindai resi.
        analysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setResolutionSelector(new ResolutionSelector.Builder()
                .setResolutionStrategy(
                    new ResolutionStrategy(
                        new Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                    )
                )
                .build())
            .build();
        // The scanner is created before the analyzer is installed, so the first frame reaching
        // analyze already has a scanner.
        ensureScanner();
        analysis.setAnalyzer(analyzerExecutor, this::analyze);

        if (overlayThread == null) {
            overlayThread = new HandlerThread("TellavelCamera-cap");
            overlayThread.start();
        }
        // Only one OverlayEffect may be attached at a time; the old one belongs to the group that
        // teardownUseCases just unbound.
        if (overlay != null) {
            overlay.close();
        }
        /* Efek hanya pada aliran VIDEO_CAPTURE: cap tertanam di berkas rekaman,
           pratinjau di layar tetap bersih. */
        overlay =
            new OverlayEffect(
                CameraEffect.VIDEO_CAPTURE,
                0,
                new Handler(overlayThread.getLooper()),
                error -> Log.e(TAG, "Cap video bermasalah", error)
            );
        // drawOverlay runs for every video frame on the overlayThread handler. It reads only the
        // volatile stamp snapshot.
        overlay.setOnDrawListener(this::drawOverlay);

        UseCaseGroup useCaseGroup =
            new UseCaseGroup.Builder()
                .addUseCase(preview)
                .addUseCase(videoCapture)
                .addUseCase(analysis)
                .addEffect(overlay)
                .build();
        try {
            // Binding with the activity's lifecycle lets CameraX pause and resume the camera
            // together with the activity.
            camera = provider.bindToLifecycle(getActivity(), selector, useCaseGroup);
        } catch (IllegalArgumentException e) {
            // Beberapa HP gagal mengikat tiga aliran sekaligus.
            // Fallback: pemindaian memakai gambar dari PreviewView.getBitmap().
            Log.w(TAG, "Tiga aliran tidak didukung; pemindai beralih ke gambar preview", e);
            // analysis is nulled so the result reports "mlkit-preview" and teardown skips
            // clearAnalyzer. Scanning then comes from PreviewView bitmaps polled on the UI thread.
            analysis = null;
            useCaseGroup = new UseCaseGroup.Builder()
                .addUseCase(preview)
                .addUseCase(videoCapture)
                .addEffect(overlay)
                .build();
            camera = provider.bindToLifecycle(getActivity(), selector, useCaseGroup);
            mulaiPindaiDariPreview();
        }
        // Set only after a successful bind; teardownUseCases cleared it, so no frame is analysed
        // during the rebind.
        scanning = true;

        JSObject result = new JSObject();
        // May be 0x0 if CameraX has not yet settled the video resolution; see resolusiVideo.
        Size size = resolusiVideo();
        result.put("width", size.getWidth());
        result.put("height", size.getHeight());
        // frameRate is the chosen range, so the web side receives both its upper and lower bound.
        result.put("frameRate", frameRate.getUpper());
        result.put("frameRateMin", frameRate.getLower());
        result.put(
            "facing",
            lensFacing == CameraSelector.LENS_FACING_FRONT ? "user" : "environment"
        );
        result.put("torch", cameraInfo.hasFlashUnit());
        // Label ditentukan dari arah lensa.
        result.put(
            "label",
            lensFacing == CameraSelector.LENS_FACING_FRONT
                ? "Kamera depan"
                : "Kamera belakang"
        );
        result.put("scanner", analysis != null ? "mlkit" : "mlkit-preview");
        // Kemampuan perangkat untuk panel pengaturan di web.
        JSArray heights = new JSArray();
        // Converts each supported quality to its nominal height. A quality outside SD/HD/FHD/UHD
        // maps to 0 and is left out.
        for (Quality q : qualities) {
            int h = heightOf(q);
            if (h > 0) heights.put(h);
        }
        result.put("heights", heights);
        JSArray frameRates = new JSArray();
        // Lists only 24, 30 and 60 fps, in ascending order, when some camera range tops out at
        // them.
        for (int fps : fpsSanggup(cameraInfo.getSupportedFrameRateRanges())) {
            frameRates.put(fps);
        }
        result.put("frameRates", frameRates);
        /* Lensa fisik yang tersedia, langsung dari CameraX. */
        try {
            // These are device-wide questions, independent of the lens bound above. If they throw,
            // the defaults report only a back camera.
            result.put("hasFront", provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA));
            result.put("hasBack", provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA));
        } catch (Exception e) {
            // Kalau sistem tidak bisa menjawab, anggap hanya kamera belakang ada.
            result.put("hasFront", false);
            result.put("hasBack", true);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Everything runs on the UI thread because the use cases and the view must be torn down
        // there. A recording stopped here finalises later with no pending stopRecording call, so
        // it is reported through "recordingInterrupted".
        getActivity()
            .runOnUiThread(
                () -> {
                    scanning = false;
                    pindaiPreviewAktif = false;
                    if (recording != null) {
                        try {
                            recording.stop();
                        } catch (Exception ignored) {}
                    }
                    teardownUseCases();
                    removePreviewView();
                    call.resolve();
                }
            );
    }

    @PluginMethod
    public void setTorch(PluginCall call) {
        // A missing "on" means off; Boolean.TRUE.equals also treats a null as off.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity()
            .runOnUiThread(
                () -> {
                    // Checked on the UI thread because camera is set and cleared there; an unbound
                    // camera or a lens without flash rejects with UNAVAILABLE.
                    if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
                        call.reject("Senter tidak tersedia.", "UNAVAILABLE");
                        return;
                    }
                    camera.getCameraControl().enableTorch(on);
                    JSObject result = new JSObject();
                    result.put("on", on);
                    call.resolve(result);
                }
            );
    }

    // ─────────────────────────────────── perekaman ───────────────────────────────────

    @PluginMethod
    public void startRecording(PluginCall call) {
        // The file name is sanitised before any thread switch; see namaAman for how it is cleaned
        // and when it falls back to ALBUM.
        String fileName = namaAman(call.getString("fileName", ALBUM));
        // Cap hanya digambar ke video rekaman, bukan ke pratinjau.
        Stamp newStamp =
            new Stamp(
                call.getString("title", ALBUM),
                warna(call.getString("titleColor"), Color.rgb(94, 234, 212)),
                call.getString("trackingNumber", ""),
                call.getString("place", null)
            );

        getActivity()
            .runOnUiThread(
                () -> {
                    if (videoCapture == null) {
                        call.reject("Kamera belum siap.", "NOT_READY");
                        return;
                    }
                    // Both fields are checked: pendingStart covers the window where start()
                    // returned but the Start event has not yet arrived.
                    if (recording != null || pendingStart != null) {
                        call.reject("Perekam sudah aktif.", "BUSY");
                        return;
                    }
                    // Assigned only once the checks pass, so a refused call leaves the running
                    // recording's stamp alone; the exception path below sets it back to null.
                    stamp = newStamp;
                    Context context = getContext();
                    recordingName = fileName;
                    recordingTempFile = null;
                    try {
                        // On Android 10 and later the recorder writes straight into MediaStore
                        // under Movies/TELLAVEL, so the file is in the gallery without any later
                        // copy.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName + ".mp4");
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                            values.put(
                                MediaStore.Video.Media.RELATIVE_PATH,
                                Environment.DIRECTORY_MOVIES + File.separator + ALBUM
                            );
                            MediaStoreOutputOptions options =
                                new MediaStoreOutputOptions.Builder(
                                        context.getContentResolver(),
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    )
                                    .setContentValues(values)
                                    .build();
                            // saveCall keeps Capacitor from dropping the call after this method
                            // returns, since onRecordEvent or the timeout will resolve it later.
                            // releaseCall must follow on every path.
                            pendingStart = call;
                            getBridge().saveCall(call);
                            recording =
                                videoCapture
                                    .getOutput()
                                    .prepareRecording(context, options)
                                    .start(ContextCompat.getMainExecutor(context), this::onRecordEvent);
                        } else {
                            // Android di bawah 10: rekam ke folder aplikasi, terbitkan setelah selesai.
                            File folder = new File(
                                context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), ALBUM
                            );
                            if (!folder.exists() && !folder.mkdirs()) {
                                throw new IOException("Folder rekaman tidak bisa dibuat");
                            }
                            // A millisecond suffix keeps temp names unique. For example, base
                            // "Resi 1" becomes "Resi 1-<millis>.mp4".
                            recordingTempFile =
                                new File(folder, fileName + "-" + System.currentTimeMillis() + ".mp4");
                            FileOutputOptions options =
                                new FileOutputOptions.Builder(recordingTempFile).build();
                            pendingStart = call;
                            getBridge().saveCall(call);
                            recording =
                                videoCapture
                                    .getOutput()
                                    .prepareRecording(context, options)
                                    .start(ContextCompat.getMainExecutor(context), this::onRecordEvent);
                        }
                        recordingStartedAt = System.currentTimeMillis();
                        // Arms the 6 s guard after start() returns; the Start event cancels it
                        // through batalkanBatasMulai.
                        jadwalkanBatasMulai(call);
                    } catch (Exception e) {
                        // Rolls back every per-recording field and releases the saved call so a
                        // later startRecording is not refused as BUSY.
                        Log.e(TAG, "Perekam gagal dimulai", e);
                        stamp = null;
                        recording = null;
                        if (pendingStart != null) {
                            getBridge().releaseCall(pendingStart);
                            pendingStart = null;
                        }
                        call.reject("Perekam gagal dimulai: " + pesan(e), "RECORD_FAILED", e);
                    }
                }
            );
    }

    /** Lindungi start saat sesi kamera macet dan event Start tidak pernah tiba. */
    private void jadwalkanBatasMulai(PluginCall call) {
        // Any earlier timer is cancelled first so only one guard exists. The runnable runs on the
        // main looper, the same thread as onRecordEvent, so it cannot interleave with the Start
        // handling.
        batalkanBatasMulai();
        startTimeout = () -> {
            startTimeout = null;
            // The identity check makes the timer a no-op when Start already resolved the call or a
            // newer call replaced it.
            if (pendingStart == call) {
                Log.w(TAG, "Perekam tidak mulai dalam " + BATAS_MULAI_MS + " ms; dibatalkan");
                pendingStart = null;
                call.reject(
                    "Kamera tidak merespons. Tutup lalu buka lagi layar Packing, kemudian scan ulang.",
                    "START_TIMEOUT"
                );
                getBridge().releaseCall(call);
                if (recording != null) {
                    // Marks the coming Finalize as unwanted, so onRecordEvent deletes the file
                    // instead of reporting it to the UI.
                    buangSaatSelesai = true;
                    try {
                        recording.stop();
                    } catch (Exception e) {
                        Log.w(TAG, "Rekaman tertunda gagal dihentikan", e);
                    }
                }
            }
        };
        uiHandler.postDelayed(startTimeout, BATAS_MULAI_MS);
    }

    private void batalkanBatasMulai() {
        if (startTimeout != null) {
            uiHandler.removeCallbacks(startTimeout);
            startTimeout = null;
        }
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        getActivity()
            .runOnUiThread(
                () -> {
                    // Only a recording that exists can be stopped; the result arrives later in
                    // onRecordEvent.
                    if (recording == null) {
                        call.reject("Tidak ada rekaman yang sedang berjalan.", "NOT_RECORDING");
                        return;
                    }
                    // A stop already waits for Finalize (a double tap): only that one is answered.
                    if (pendingStop != null) {
                        call.reject("Rekaman sedang dihentikan.", "BUSY");
                        return;
                    }
                    // Hasil baru dikirim saat Finalize agar ukuran dan hash sesuai berkas final.
                    pendingStop = call;
                    getBridge().saveCall(call);
                    recording.stop();
                }
            );
    }

    // Runs on the main executor given to start(). Start resolves the pending start call; every
    // event type except Start and Finalize is ignored.
    private void onRecordEvent(VideoRecordEvent event) {
        if (event instanceof VideoRecordEvent.Start) {
            batalkanBatasMulai();
            if (pendingStart != null) {
                JSObject result = new JSObject();
                result.put("startedAt", recordingStartedAt);
                Size size = resolusiVideo();
                result.put("width", size.getWidth());
                result.put("height", size.getHeight());
                pendingStart.resolve(result);
                getBridge().releaseCall(pendingStart);
                pendingStart = null;
            }
            return;
        }
        if (!(event instanceof VideoRecordEvent.Finalize)) {
            return;
        }
        VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) event;
        // All per-recording state is copied into locals and cleared at once. A new startRecording
        // can then begin while the ioExecutor task below still works on these copies.
        batalkanBatasMulai();
        boolean buang = buangSaatSelesai;
        buangSaatSelesai = false;
        recording = null;
        stamp = null;
        PluginCall stopCall = pendingStop;
        pendingStop = null;
        PluginCall startCall = pendingStart;
        pendingStart = null;
        File tempFile = recordingTempFile;
        recordingTempFile = null;
        String finalName = recordingName;
        int error = finalizeEvent.getError();
        Uri uri = finalizeEvent.getOutputResults().getOutputUri();
        long durationNanos = finalizeEvent.getRecordingStats().getRecordedDurationNanos();
        // Resolusi dibaca sekarang, sebelum kamera dilepas atau rekaman berikutnya dimulai.
        Size size = resolusiVideo();

        // A start call still pending at Finalize means the recording ended before Start ever
        // arrived, so it is rejected with the finalize error code.
        if (startCall != null) {
            startCall.reject(
                "Perekam gagal dimulai (kode " + error + ").",
                "RECORD_FAILED"
            );
            getBridge().releaseCall(startCall);
        }

        // A recording counts as saved when it has an output URI and neither error code meaning no
        // file was produced. Other error codes still keep and report the file.
        boolean ok =
            uri != null
                && !Uri.EMPTY.equals(uri)
                && error != VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS
                && error != VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA;

        // The discard path, set by the start timeout: a usable file is deleted off the main
        // thread, from disk for a temp file or as its MediaStore row otherwise.
        if (buang) {
            if (ok) {
                ioExecutor.execute(() -> {
                    try {
                        if (tempFile != null) {
                            tempFile.delete();
                        } else {
                            getContext().getContentResolver().delete(uri, null, null);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Berkas rekaman batal tidak bisa dihapus", e);
                    }
                });
            }
            // A stopRecording that raced the timeout still gets an answer, with ok false, instead
            // of hanging.
            if (stopCall != null) {
                JSObject cancelled = new JSObject();
                cancelled.put("ok", false);
                cancelled.put("interrupted", false);
                cancelled.put("errorCode", error);
                cancelled.put("reason", "Rekaman dibatalkan karena kamera tidak merespons.");
                stopCall.resolve(cancelled);
                getBridge().releaseCall(stopCall);
            }
            return;
        }

        ioExecutor.execute(() -> {
            JSObject jsResult = new JSObject();
            jsResult.put("errorCode", error);
            // interrupted is true whenever no stopRecording is waiting, for example after stop(),
            // handleOnDestroy or a camera error.
            jsResult.put("interrupted", stopCall == null);
            if (!ok) {
                jsResult.put("ok", false);
                jsResult.put("reason", "Rekaman tidak menghasilkan berkas (kode " + error + ").");
                selesaikanRekaman(stopCall, jsResult);
                return;
            }
            try {
                boolean terbit = true;
                Uri hasilUri = uri;
                if (tempFile != null) {
                    Uri terbitan = terbitkanLama(tempFile, finalName);
                    if (terbitan != null) {
                        hasilUri = terbitan;
                    } else {
                        hasilUri = Uri.fromFile(tempFile);
                        terbit = false;
                    }
                }
                isiHasil(jsResult, hasilUri, durationNanos, size);
                jsResult.put("ok", true);
                jsResult.put("savedToGallery", terbit);
            } catch (Exception e) {
                Log.e(TAG, "Rekaman selesai tetapi gagal diperiksa", e);
                jsResult.put("ok", false);
                jsResult.put("uri", uri.toString());
                jsResult.put("reason", "Rekaman tersimpan tetapi gagal diperiksa: " + pesan(e));
            }
            selesaikanRekaman(stopCall, jsResult);
        });
    }

    // stopRecording callers are resolved directly; otherwise listeners get "recordingInterrupted"
    // with retainUntilConsumed set, so Capacitor keeps the event until a listener consumes it.
    private void selesaikanRekaman(PluginCall stopCall, JSObject result) {
        if (stopCall != null) {
            stopCall.resolve(result);
            getBridge().releaseCall(stopCall);
        } else {
            notifyListeners("recordingInterrupted", result, true);
        }
    }

    // Builds the result from three sources: MediaStore or file length for size, CameraX stats then
    // container metadata for duration and dimensions, and a full read of the file for SHA-256. Any
    // metadata failure only logs, keeping the CameraX values.
    private void isiHasil(JSObject result, Uri uri, long durationNanos, Size size) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        String fileName = recordingNameFor(uri);
        long sizeBytes = ukuran(uri);
        // Example: 12_500_000_000 recorded nanoseconds give 12500 ms, until metadata below
        // supplies the container duration.
        long durationMs = durationNanos / 1_000_000;
        // Resolusi awal dari CameraX; diganti metadata berkas bila terbaca.
        int width = size.getWidth();
        int height = size.getHeight();
        int frameCount = -1;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String metadataDuration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (metadataDuration != null) {
                durationMs = Long.parseLong(metadataDuration);
            }
            String videoWidth =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationStr =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (videoWidth != null && videoHeight != null) {
                // The stored frame size ignores the rotation tag. For example, 1280x720 with
                // rotation 90 is reported as width 720, height 1280.
                boolean sepertinyaPutar90 =
                    rotationStr != null && (Integer.parseInt(rotationStr) % 180) != 0;
                int w = Integer.parseInt(videoWidth);
                int h = Integer.parseInt(videoHeight);
                if (sepertinyaPutar90) {
                    width = h;
                    height = w;
                } else {
                    width = w;
                    height = h;
                }
            }
            // The frame-count key exists only from Android 9; otherwise frameCount stays -1 and
            // frameRate is reported as 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String frames =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                if (frames != null) frameCount = Integer.parseInt(frames);
            }
        } catch (Exception e) {
            Log.w(TAG, "Metadata rekaman tidak terbaca", e);
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }

        // Streams the whole file in 256 KiB chunks, hashing and counting bytes. actualSize
        // replaces the size when ukuran returned -1 or 0.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long actualSize = 0;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("Berkas rekaman tidak bisa dibaca");
            }
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
                actualSize += read;
            }
        }
        if (sizeBytes <= 0) {
            sizeBytes = actualSize;
        }

        // Lower-case, two hex digits per byte, so the SHA-256 string is always 64 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }

        result.put("uri", uri.toString());
        result.put("fileName", fileName);
        result.put("sizeBytes", sizeBytes);
        result.put("durationMs", durationMs);
        result.put("sha256", hex.toString());
        result.put("width", width);
        result.put("height", height);
        result.put("frameCount", frameCount);
        // Example: 900 frames over 30000 ms gives 30.0 fps; either value unknown gives 0.
        result.put("frameRate", frameCount > 0 && durationMs > 0 ? frameCount * 1000.0 / durationMs : 0);
        result.put("mimeType", "video/mp4");
    }

    // ─────────────────────────────────── potret ───────────────────────────────────

    @PluginMethod
    public void snapshot(PluginCall call) {
        // maxWidth defaults to 200 and is kept in 32..1920. A quality of 0.5 becomes 50 percent,
        // later clamped to 10..95 in keJpegDataUrl.
        final int maxWidth = clamp(call.getInt("maxWidth", 200), 32, 1920);
        final double quality = call.getDouble("quality", 0.5);

        // Ambil bitmap di utas UI (PreviewView hanya boleh disentuh dari sana).
        // Setelah itu baru di-scale + di-encode JPEG di ioExecutor.
        getActivity().runOnUiThread(() -> {
            final Bitmap bitmap = previewView != null ? previewView.getBitmap() : null;
            // With no preview, or no frame rendered yet, the call resolves with an empty object,
            // so the web side must treat a missing dataUrl as no snapshot.
            if (bitmap == null) {
                call.resolve(new JSObject());
                return;
            }
            ioExecutor.execute(() -> {
                JSObject result = new JSObject();
                result.put(
                    "dataUrl",
                    keJpegDataUrl(bitmap, maxWidth, (int) Math.round(quality * 100))
                );
                call.resolve(result);
            });
        });
    }

    // ─────────────────────────────────── pemindai ───────────────────────────────────

    private void ensureScanner() {
        // Created lazily and reused across binds, and closed only in handleOnDestroy. The format
        // list limits the barcode types ML Kit looks for.
        if (barcodeScanner != null) {
            return;
        }
        BarcodeScannerOptions options =
            new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_CODE_128,
                    Barcode.FORMAT_CODE_39,
                    Barcode.FORMAT_CODE_93,
                    Barcode.FORMAT_CODABAR,
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_UPC_E,
                    Barcode.FORMAT_ITF,
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_DATA_MATRIX,
                    Barcode.FORMAT_PDF417,
                    Barcode.FORMAT_AZTEC
                )
                .build();
        barcodeScanner = BarcodeScanning.getClient(options);
    }

    /**
     * Pindai gambar data URL: {@code {dataUrl, rotation}} → {@code {found:[{raw,format}]}}.
     * Hanya tersedia pada build debug.
     */
    @PluginMethod
    public void decodeTestImage(PluginCall call) {
        // The debuggable flag of the installed app gates this method, so release builds always
        // reject it.
        boolean isDebugBuild =
            (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!isDebugBuild) {
            call.reject("Tidak tersedia.", "UNAVAILABLE");
            return;
        }

        String dataUrl = call.getString("dataUrl", "");
        int rotation = call.getInt("rotation", 0);

        analyzerExecutor.execute(() -> {
            try {
                ensureScanner();
                // Keeps everything after the first comma, dropping a data-URL header. With no
                // comma, indexOf gives -1 and the whole string is decoded.
                String base64 = dataUrl.substring(dataUrl.indexOf(',') + 1);
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                InputImage image = InputImage.fromBitmap(bitmap, rotation);
                // Runs on the analyzer thread and blocks it for up to 5 s, so live frame scanning
                // waits meanwhile. Any failure, including the timeout, rejects with DECODE_FAILED.
                List<Barcode> codes =
                    Tasks.await(barcodeScanner.process(image), 5, TimeUnit.SECONDS);
                JSArray found = new JSArray();
                for (Barcode code : codes) {
                    JSObject item = new JSObject();
                    item.put("raw", code.getRawValue());
                    item.put("format", namaFormat(code.getFormat()));
                    found.put(item);
                }
                JSObject result = new JSObject();
                result.put("found", found);
                call.resolve(result);
            } catch (Exception e) {
                call.reject(pesan(e), "DECODE_FAILED", e);
            }
        });
    }

    /** Dipanggil pada utas analyzerExecutor untuk tiap bingkai kamera. */
    private void analyze(ImageProxy imageProxy) {
        // Every return path passes through finally, which closes the ImageProxy; ImageAnalysis
        // delivers no further frame until the previous one is closed.
        try {
            if (!scanning || barcodeScanner == null) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // At 30 fps, frames arrive about every 33 ms. With a 100 ms gap, frames at 0, 133, 266
            // ms are scanned, roughly every fourth frame.
            if (now - lastScanAt < SCAN_INTERVAL_MS) {
                return;
            }
            lastScanAt = now;

            Image image = imageProxy.getImage();
            if (image == null) {
                return;
            }
            int rotation = imageProxy.getImageInfo().getRotationDegrees();
            InputImage input = InputImage.fromMediaImage(image, rotation);
            // Width and height are swapped for 90 and 270 degrees so the scan-window check uses
            // the same upright orientation as the barcode boxes.
            int width = rotation % 180 == 0 ? imageProxy.getWidth() : imageProxy.getHeight();
            int height = rotation % 180 == 0 ? imageProxy.getHeight() : imageProxy.getWidth();
            // Blocks up to 2 s per frame. A timeout or ML Kit error falls into the catch and
            // counts as a failure.
            List<Barcode> barcodes = Tasks.await(barcodeScanner.process(input), 2, TimeUnit.SECONDS);
            laporkan(barcodes, width, height);
            scanFailures = 0;
        } catch (Exception e) {
            scanFailures++;
            // Logs the first failure of a streak and then every 50th, so a persistent problem
            // stays visible without flooding the log.
            if (scanFailures == 1 || scanFailures % 50 == 0) {
                Log.w(TAG, "Pemindaian bingkai gagal", e);
            }
        } finally {
            imageProxy.close();
        }
    }

    // Emits at most one barcode per frame: the first with a non-empty raw value whose box centre
    // lies in the scan window. A barcode without a box is accepted.
    private void laporkan(List<Barcode> barcodes, int width, int height) {
        if (barcodes == null) return;
        for (Barcode barcode : barcodes) {
            String raw = barcode.getRawValue();
            if (raw == null || raw.isEmpty()) continue;
            Rect box = barcode.getBoundingBox();
            if (box != null && !dalamKotakPindai(box, width, height)) continue;
            JSObject payload = new JSObject();
            payload.put("raw", raw);
            payload.put("format", namaFormat(barcode.getFormat()));
            payload.put("timestamp", System.currentTimeMillis());
            notifyListeners("barcode", payload);
            return;
        }
    }

    // Tests only the box centre, so a code partly outside the window still counts when its middle
    // is inside.
    private static boolean dalamKotakPindai(Rect box, int width, int height) {
        float centerX = box.exactCenterX();
        float centerY = box.exactCenterY();
        float left = width * (1 - ROI_WIDTH) / 2f;
        float top = height * (1 - ROI_HEIGHT) / 2f;
        return centerX >= left && centerX <= width - left
            && centerY >= top && centerY <= height - top;
    }

    /** Varian pemindaian dari GAMBAR preview untuk HP yang tidak bisa mengikat tiga use case. */
    private void mulaiPindaiDariPreview() {
        // Polls every 150 ms on the UI thread, where PreviewView.getBitmap must be called; only
        // decoding moves to the analyzer thread. teardownUseCases and stop clear the flag, which
        // ends the loop at its next tick.
        pindaiPreviewAktif = true;
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!pindaiPreviewAktif || previewView == null) return;
                // Sampling PreviewView wajib di utas UI; baru decode di background.
                final Bitmap bitmap = scanning ? previewView.getBitmap() : null;
                if (bitmap != null) {
                    analyzerExecutor.execute(() -> {
                        try {
                            InputImage input = InputImage.fromBitmap(bitmap, 0);
                            List<Barcode> barcodes =
                                Tasks.await(barcodeScanner.process(input), 2, TimeUnit.SECONDS);
                            laporkan(barcodes, bitmap.getWidth(), bitmap.getHeight());
                        } catch (Exception e) {
                            Log.w(TAG, "Pemindaian preview gagal", e);
                        }
                    });
                }
                // Rescheduled even when no bitmap was taken, so scanning resumes by itself once
                // scanning becomes true again.
                uiHandler.postDelayed(this, SCAN_INTERVAL_MS + 50);
            }
        }, SCAN_INTERVAL_MS + 50);
    }

    // Maps ML Kit format constants to the strings the web side receives; note PDF417 is sent as
    // "PDF_417".
    private static String namaFormat(int format) {
        switch (format) {
            case Barcode.FORMAT_CODE_128: return "CODE_128";
            case Barcode.FORMAT_CODE_39: return "CODE_39";
            case Barcode.FORMAT_CODE_93: return "CODE_93";
            case Barcode.FORMAT_CODABAR: return "CODABAR";
            case Barcode.FORMAT_EAN_8: return "EAN_8";
            case Barcode.FORMAT_EAN_13: return "EAN_13";
            case Barcode.FORMAT_ITF: return "ITF";
            case Barcode.FORMAT_QR_CODE: return "QR_CODE";
            case Barcode.FORMAT_UPC_A: return "UPC_A";
            case Barcode.FORMAT_UPC_E: return "UPC_E";
            case Barcode.FORMAT_PDF417: return "PDF_417";
            case Barcode.FORMAT_AZTEC: return "AZTEC";
            case Barcode.FORMAT_DATA_MATRIX: return "DATA_MATRIX";
            default: return "UNKNOWN";
        }
    }

    // ─────────────────────────────────── cap gambar ───────────────────────────────────

    /**
     * Efek OpenGL memanggil ini untuk tiap bingkai. Cap dilukis di pojok
     * KIRI-BAWAH hasil akhir video, tetap terbaca tegak apa pun rotasi
     * sensor perangkat.
     */
    private boolean drawOverlay(Frame frame) {
        // Clears the overlay every frame, so frames carry no stamp once stamp becomes null.
        // Returning true tells the effect the overlay is ready to be composited.
        Canvas canvas = frame.getOverlayCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Stamp currentStamp = stamp;
        if (currentStamp == null) {
            return true;
        }
        int sensorWidth = frame.getSize().getWidth();
        int sensorHeight = frame.getSize().getHeight();
        // Normalises any angle into 0..359; for example, -90 becomes 270.
        int rotation = ((frame.getRotationDegrees() % 360) + 360) % 360;
        int outputWidth = rotation % 180 == 0 ? sensorWidth : sensorHeight;
        int outputHeight = rotation % 180 == 0 ? sensorHeight : sensorWidth;

        canvas.save();
        // Maps upright output coordinates onto the sensor-oriented canvas. For 90 degrees, an
        // output point (x, y) lands at (y, sensorHeight - x), so a 1920x1080 sensor frame is drawn
        // on as a 1080x1920 upright frame.
        switch (rotation) {
            case 90:
                canvas.translate(0, sensorHeight);
                canvas.rotate(-90);
                break;
            case 180:
                canvas.translate(sensorWidth, sensorHeight);
                canvas.rotate(180);
                break;
            case 270:
                canvas.translate(sensorWidth, 0);
                canvas.rotate(90);
                break;
        }
        // The time is taken per frame, but formatWaktu reformats it only when the second changes.
        gambarPanel(canvas, outputWidth, outputHeight, currentStamp, System.currentTimeMillis());
        canvas.restore();
        return true;
    }

    private void gambarPanel(
        Canvas canvas, int width, int height, Stamp stamp, long now
    ) {
        // Ukuran proporsional agar cap tetap terbaca di video HD/4K.
        final float text = Math.max(11, Math.round(Math.min(width, height) * 0.032f));
        final float padding = Math.round(text * 0.7f);
        final float maxTextWidth = width - 4 * padding;
        final float lineGap = Math.round(text * 0.28f);

        pJudul.setTextSize(Math.round(text * 0.78f));
        pJudul.setColor(stamp.titleColor);
        pResi.setTextSize(Math.round(text * 1.3f));
        pWaktu.setTextSize(text);
        pTempat.setTextSize(Math.round(text * 0.85f));

        String[] lines;
        TextPaint[] paints;
        // The place line exists only when Stamp kept a non-empty place; each paint array lines up
        // index by index with its lines.
        if (stamp.place != null) {
            lines = new String[] {
                stamp.title,
                stamp.trackingNumber,
                formatWaktu(now),
                stamp.place,
            };
            paints = new TextPaint[] { pJudul, pResi, pWaktu, pTempat };
        } else {
            lines = new String[] {
                stamp.title,
                stamp.trackingNumber,
                formatWaktu(now),
            };
            paints = new TextPaint[] { pJudul, pResi, pWaktu };
        }

        float widest = 0;
        float totalTextHeight = 0;
        // Each line is cut with an ellipsis to maxTextWidth before measuring, so the panel never
        // spans more than the frame minus four paddings.
        for (int index = 0; index < lines.length; index++) {
            lines[index] =
                TextUtils.ellipsize(
                    lines[index], paints[index], maxTextWidth, TextUtils.TruncateAt.END
                ).toString();
            widest = Math.max(widest, paints[index].measureText(lines[index]));
            totalTextHeight += paints[index].getTextSize();
        }

        // Example without place at 1080x1920: content 27+46+35 + 2*10 = 128, panel height 178,
        // panelTop 1920 - 25 - 50 - 128 = 1717. The panel therefore ends at 1895, leaving a 25 px
        // margin below.
        float contentHeight = totalTextHeight + (lines.length - 1) * lineGap;
        float panelHeight = contentHeight + 2 * padding;
        float panelTop = height - padding - 2 * padding - contentHeight;
        canvas.drawRect(padding, panelTop, padding + widest + 2 * padding,
            panelTop + panelHeight, pPanel);

        // baseline holds the top of each row. Scaling the ascent by textSize over (descent -
        // ascent) fits the glyphs into a row exactly textSize tall, and x = 2*padding is the outer
        // margin plus the inner padding.
        float baseline = panelTop + padding;
        for (int index = 0; index < lines.length; index++) {
            Paint.FontMetrics metrics = paints[index].getFontMetrics();
            float rowHeight = paints[index].getTextSize();
            float visualHeight = metrics.descent - metrics.ascent;
            canvas.drawText(lines[index],
                padding + padding, baseline - metrics.ascent * (rowHeight / visualHeight),
                paints[index]);
            baseline += rowHeight + lineGap;
        }
    }

    // Called only from the overlay thread, so the one-second cache needs no locking. The format is
    // day-month-year hour:minute:second plus the zone label, using the default time zone's offset
    // at that instant, DST included.
    private String formatWaktu(long nowMillis) {
        long detik = nowMillis / 1000;
        if (detik == waktuTerformat) {
            return teksWaktu;
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMillis);
        int offsetMenit = TimeZone.getDefault().getOffset(nowMillis) / 60000;
        teksWaktu =
            String.format(
                Locale.ROOT,
                "%02d-%02d-%04d %02d:%02d:%02d %s",
                now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.MONTH) + 1,
                now.get(Calendar.YEAR),
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND),
                labelZona(offsetMenit)
            );
        waktuTerformat = detik;
        return teksWaktu;
    }

    /**
     * Jam Indonesia (GMT+7/+8/+9) diberi nama WIB/WITA/WIT. Selebihnya
     * memakai "GMT+n" atau "GMT+n.n" (jam, dengan satu desimal bila perlu).
     */
    static String labelZona(int offsetMenit) {
        // Examples: 420 gives "WIB", 330 gives "GMT+5.5", -300 gives "GMT-5", 0 gives "GMT+0", and
        // 345 gives "GMT+5.8" because one decimal is kept.
        switch (offsetMenit) {
            case 420: return "WIB";
            case 480: return "WITA";
            case 540: return "WIT";
        }
        double jam = offsetMenit / 60.0;
        // Locale.ROOT agar pemisah desimal selalu titik.
        String tanda = jam >= 0 ? "+" : "-";
        double mutlak = Math.abs(jam);
        String angka =
            mutlak == Math.floor(mutlak)
                ? String.valueOf((int) mutlak)
                : String.format(Locale.ROOT, "%.1f", mutlak);
        return "GMT" + tanda + angka;
    }

    // ─────────────────────────────────── pratinjau ───────────────────────────────────

    private void ensurePreviewView() {
        // The preview is inserted at index 0 of the WebView's parent so it sits behind the page.
        // COMPATIBLE mode uses a TextureView, and FILL_CENTER crops rather than letterboxes.
        WebView webView = getBridge().getWebView();
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (previewView == null) {
            previewView = new PreviewView(getContext());
            previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
            previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
            previewView.setBackgroundColor(Color.BLACK);
        }
        // Skipped when already attached, so repeated starts reuse one view instead of stacking
        // several.
        if (previewView.getParent() == null) {
            parent.addView(
                previewView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );
        }
        if (!webViewTransparent) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webViewTransparent = true;
        }
    }

    private void removePreviewView() {
        if (previewView != null && previewView.getParent() instanceof ViewGroup) {
            ((ViewGroup) previewView.getParent()).removeView(previewView);
        }
        // Restores the Capacitor-configured background, or black if none is set or it fails to
        // parse.
        if (webViewTransparent) {
            WebView webView = getBridge().getWebView();
            String backgroundColor = getBridge().getConfig().getBackgroundColor();
            int color = Color.BLACK;
            if (backgroundColor != null) {
                try {
                    color = Color.parseColor(backgroundColor);
                } catch (Exception ignored) {}
            }
            webView.setBackgroundColor(color);
            webViewTransparent = false;
        }
    }

    // Flags go down before unbindAll so scan loops see them first. The analyzer is cleared because
    // its ImageAnalysis is dropped with the other use cases.
    private void teardownUseCases() {
        scanning = false;
        pindaiPreviewAktif = false;
        if (provider != null) {
            provider.unbindAll();
        }
        camera = null;
        videoCapture = null;
        if (analysis != null) {
            analysis.clearAnalyzer();
        }
        analysis = null;
    }

    // ─────────────────────────────────── bantuan ───────────────────────────────────

    private Size resolusiVideo() {
        // Returns 0x0 when no VideoCapture is bound, no resolution is known yet, or the query
        // throws, so callers never get null.
        try {
            if (videoCapture == null || videoCapture.getResolutionInfo() == null) {
                return new Size(0, 0);
            }
            // getResolution() belum memperhitungkan rotasi; tukar sisi bila diputar 90°/270°.
            Size resolution = videoCapture.getResolutionInfo().getResolution();
            if (videoCapture.getResolutionInfo().getRotationDegrees() % 180 == 0) {
                return resolution;
            }
            return new Size(resolution.getHeight(), resolution.getWidth());
        } catch (Exception ignored) {
            return new Size(0, 0);
        }
    }

    // Rounds up to the next quality. For example, 480 gives SD, 721 gives FHD, and anything above
    // 1080 gives UHD.
    private static Quality qualityFor(int height) {
        if (height <= 480) return Quality.SD;
        if (height <= 720) return Quality.HD;
        if (height <= 1080) return Quality.FHD;
        return Quality.UHD;
    }

    // The reverse of qualityFor for the four named qualities; any other quality gives 0, which the
    // caller skips.
    private static int heightOf(Quality quality) {
        if (quality == Quality.SD) return 480;
        if (quality == Quality.HD) return 720;
        if (quality == Quality.FHD) return 1080;
        if (quality == Quality.UHD) return 2160;
        return 0;
    }

    /** Pilih rentang fps: tepat sama, lalu batas atas sama, lalu batas atas terdekat. */
    static Range<Integer> pilihRentangFps(Set<Range<Integer>> ranges, int target) {
        // Example for target 30: {[15,30],[30,30]} gives [30,30]; {[7,30],[15,30],[60,60]} gives
        // [15,30]; {[15,24],[60,60]} gives [15,24] as nearest upper bound. An empty set gives
        // [target,target].
        Range<Integer> best = null;
        Range<Integer> nearest = null;
        Range<Integer> bestStandard = null;
        for (Range<Integer> range : ranges) {
            if (range.getLower() == target && range.getUpper() == target) {
                best = range;
            }
            if (range.getUpper() == target
                && (bestStandard == null || range.getLower() > bestStandard.getLower())) {
                bestStandard = range;
            }
            if (nearest == null
                || Math.abs(range.getUpper() - target) < Math.abs(nearest.getUpper() - target)
                || (Math.abs(range.getUpper() - target) == Math.abs(nearest.getUpper() - target)
                    && range.getLower() > nearest.getLower())) {
                nearest = range;
            }
        }
        if (best != null) return best;
        if (bestStandard != null) return bestStandard;
        if (nearest != null) return nearest;
        return new Range<>(target, target);
    }

    /** fps standar (24/30/60) yang menjadi batas atas salah satu rentang kamera. */
    static List<Integer> fpsSanggup(Set<Range<Integer>> ranges) {
        // The TreeSet sorts and de-duplicates. For example, ranges {[15,30],[30,30],[60,60]} give
        // [30, 60].
        TreeSet<Integer> sanggup = new TreeSet<>();
        for (int kandidat : new int[] { 24, 30, 60 }) {
            for (Range<Integer> rentang : ranges) {
                if (rentang.getUpper() == kandidat) {
                    sanggup.add(kandidat);
                    break;
                }
            }
        }
        return new ArrayList<>(sanggup);
    }

    private String recordingNameFor(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        try (Cursor cursor =
            getContext().getContentResolver()
                .query(uri, new String[] { MediaStore.Video.Media.DISPLAY_NAME }, null, null,
                    null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {}
        return recordingName + ".mp4";
    }

    // A result of -1 means the size is unknown; isiHasil then uses the byte count from hashing.
    private long ukuran(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        try (Cursor cursor =
            getContext().getContentResolver()
                .query(uri, new String[] { MediaStore.Video.Media.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    // Copies the temp recording into public Movies/TELLAVEL and registers it. It returns null
    // without WRITE_EXTERNAL_STORAGE or on any error, and then the caller keeps the temp file.
    private Uri terbitkanLama(File source, String baseName) {
        if (ContextCompat.checkSelfPermission(
            getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            File folder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ALBUM
            );
            if (!folder.exists() && !folder.mkdirs()) {
                return null;
            }
            File target = new File(folder, baseName + ".mp4");
            int n = 1;
            // Collisions are avoided by numbering, for example "X.mp4", then "X (1).mp4", then "X
            // (2).mp4".
            while (target.exists()) {
                target = new File(folder, baseName + " (" + n + ").mp4");
                n++;
            }

            try (InputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                // The copy is synced to disk before the gallery row is created and the source is
                // deleted, so deletion happens only after a complete copy.
                output.getFD().sync();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, target.getAbsolutePath());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            Uri galleryUri =
                getContext().getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            MediaScannerConnection.scanFile(
                getContext(), new String[] { target.getAbsolutePath() }, null, null
            );
            source.delete();
            return galleryUri != null ? galleryUri : Uri.fromFile(target);
        } catch (Exception e) {
            Log.w(TAG, "Salin ke galeri gagal", e);
            return null;
        }
    }

    /** Perkecil bitmap ke lebar maksimum, lalu encode JPEG sebagai data URL. */
    static String keJpegDataUrl(Bitmap bitmap, int maxWidth, int qualityPercent) {
        // Scales down only, keeping the aspect ratio. For example, 1280x720 with maxWidth 200
        // becomes 200x113, and the quality is kept within 10..95.
        Bitmap output;
        if (bitmap.getWidth() > maxWidth) {
            int height = Math.max(1, Math.round(bitmap.getHeight() * ((float) maxWidth / bitmap.getWidth())));
            output = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        } else {
            output = bitmap;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        output.compress(Bitmap.CompressFormat.JPEG, clamp(qualityPercent, 10, 95), buffer);
        return "data:image/jpeg;base64,"
            + Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
    }

    private static String namaAman(String name) {
        // Drops every character outside letters, digits, dot, underscore, space, parentheses and
        // hyphen, then one trailing lower-case ".mp4". For example, "Resi#12/34.mp4" becomes
        // "Resi1234", and an empty result becomes ALBUM.
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9._ ()-]+", "");
        if (cleaned.endsWith(".mp4")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        return cleaned.isEmpty() ? ALBUM : cleaned;
    }

    // Immutable, so replacing the volatile stamp field hands the overlay thread a consistent set
    // of lines in one step. The constructor normalises nulls and empties so drawing never needs to
    // check them.
    private static final class Stamp {

        final String title;
        final int titleColor;
        final String trackingNumber;
        final String place;

        Stamp(String title, int titleColor, String trackingNumber, String place) {
            this.title = title == null ? "" : title;
            this.titleColor = titleColor;
            this.trackingNumber =
                trackingNumber == null || trackingNumber.isEmpty()
                    ? "TANPA RESI"
                    : trackingNumber;
            this.place = place == null || place.isEmpty() ? null : place;
        }
    }

    // Parses colour strings such as "#RRGGBB" with Color.parseColor; null or unparseable input
    // returns the fallback.
    private static int warna(String hex, int fallback) {
        if (hex == null) {
            return fallback;
        }
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int clamp(Integer value, int min, int max) {
        // A null value is treated as the minimum; for example, clamp(5, 10, 60) gives 10 and
        // clamp(90, 10, 60) gives 60.
        int number = value == null ? min : value;
        return Math.max(min, Math.min(max, number));
    }

    private static String pesan(Throwable e) {
        String message = e.getMessage();
        // Falls back to the exception's simple class name so reject messages are never empty.
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
    }
}
