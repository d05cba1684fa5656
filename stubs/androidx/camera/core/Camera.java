/*
 * Stand-in for the camera device (CameraX, see README): a bound lens. Its sensor sees a scene, the
 * image file that the system property tellavel.kamera.adegan names, else a plain grey frame, and
 * feeds it to every bound use case at the chosen frame rate until it is unbound.
 */
package androidx.camera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Camera {
    private final CameraInfo info;
    private final CameraControl control;
    private final UseCaseGroup group;
    private final ScheduledExecutorService sensor =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "kamera-sensor");
            thread.setDaemon(true);
            return thread;
        });

    public Camera(Context context, CameraInfo info, UseCaseGroup group) {
        this.info = info;
        this.control = new CameraControl(context, info);
        this.group = group;
        String adegan = System.getProperty("tellavel.kamera.adegan");
        Bitmap decoded = adegan != null ? BitmapFactory.decodeFile(adegan) : null;
        if (decoded == null) {
            decoded = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            decoded.eraseColor(Color.GRAY);
        }
        Bitmap scene = decoded;
        int fps = 30;
        for (UseCase useCase : group.useCases) {
            useCase.attach(info, group.effects);
            if (useCase.targetFrameRate != null) fps = useCase.targetFrameRate.getUpper();
        }
        sensor.scheduleAtFixedRate(() -> {
            for (UseCase useCase : group.useCases) {
                try {
                    useCase.onFrame(scene);
                } catch (RuntimeException e) {
                    Log.w("kamera-sensor", "Bingkai tidak terkirim", e);
                }
            }
        }, 0, 1_000_000 / fps, TimeUnit.MICROSECONDS);
    }

    public CameraInfo getCameraInfo() {
        return info;
    }

    public CameraControl getCameraControl() {
        return control;
    }

    public void unbind() {
        sensor.shutdown();
        for (UseCase useCase : group.useCases) useCase.detach();
    }

    /**
     * Draws src turned clockwise by degrees into a new width x height bitmap, scaled to fill it and
     * centred; what falls outside is cut off.
     */
    public static Bitmap fillCenter(Bitmap src, int width, int height, int degrees) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        boolean upright = degrees % 180 == 0;
        float scale = Math.max(
            width / (float) (upright ? src.getWidth() : src.getHeight()),
            height / (float) (upright ? src.getHeight() : src.getWidth()));
        Canvas canvas = new Canvas(out);
        canvas.translate(width / 2f, height / 2f);
        canvas.rotate(degrees);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, -src.getWidth() / 2f, -src.getHeight() / 2f,
            new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
