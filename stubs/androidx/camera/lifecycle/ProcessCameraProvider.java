/*
 * Stand-in for the camera device (CameraX, see README): the lenses that the host says it has, by
 * its PackageManager features (camera for the back lens, camera.front, camera.flash for a flash on
 * the back lens), with one camera bound at a time until it is unbound or its owner is destroyed.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Context context;
    private Camera bound;

    private ProcessCameraProvider(Context context) {
        this.context = context;
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ProcessCameraProvider(application);
        }
        return Futures.immediateFuture(instance);
    }

    public boolean hasCamera(CameraSelector selector) {
        return context.getPackageManager().hasSystemFeature(
            selector.getLensFacing() == CameraSelector.LENS_FACING_FRONT
                ? PackageManager.FEATURE_CAMERA_FRONT
                : PackageManager.FEATURE_CAMERA
        );
    }

    public CameraInfo getCameraInfo(CameraSelector selector) {
        if (!hasCamera(selector)) {
            throw new IllegalArgumentException("Tidak ada kamera untuk lensa ini");
        }
        return new CameraInfo(
            selector.getLensFacing(),
            selector.getLensFacing() == CameraSelector.LENS_FACING_BACK
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        );
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
        unbindAll();
        Camera camera = new Camera(context, getCameraInfo(selector), group);
        bound = camera;
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && bound == camera) unbindAll();
        });
        return camera;
    }

    public void unbindAll() {
        if (bound != null) bound.unbind();
        bound = null;
    }
}
