/*
 * Stand-in for the camera device (CameraX, see README): lays the app's overlay over every frame of
 * the streams it targets. The draw listener runs on the effect's handler; what it draws is laid over
 * the frame when it returns true.
 */
package androidx.camera.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Size;

import androidx.camera.core.CameraEffect;
import androidx.core.util.Consumer;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class OverlayEffect extends CameraEffect implements AutoCloseable {
    private final Handler handler;
    private final Consumer<Throwable> errorListener;
    private volatile Function<Frame, Boolean> onDrawListener;
    private volatile boolean closed;

    public OverlayEffect(
        int targets, int queueDepth, Handler handler, Consumer<Throwable> errorListener
    ) {
        super(targets);
        this.handler = handler;
        this.errorListener = errorListener;
    }

    public void setOnDrawListener(Function<Frame, Boolean> onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Draws the overlay onto frame, a bitmap in the sensor's orientation. */
    public void drawOn(Bitmap frame, int rotationDegrees) {
        Function<Frame, Boolean> listener = onDrawListener;
        if (closed || listener == null) return;
        Bitmap overlay =
            Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Frame overlayFrame = new Frame(
            new Canvas(overlay), new Size(frame.getWidth(), frame.getHeight()), rotationDegrees
        );
        FutureTask<Boolean> draw = new FutureTask<>(() -> listener.apply(overlayFrame));
        if (!handler.post(draw)) return;
        try {
            if (draw.get(1, TimeUnit.SECONDS)) new Canvas(frame).drawBitmap(overlay, 0, 0, null);
        } catch (Exception e) {
            errorListener.accept(e);
        }
    }
}
