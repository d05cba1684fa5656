/* Stand-in for the camera device (CameraX, see README): the lens's torch, kept by the host's CameraManager. */
package androidx.camera.core;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public final class CameraControl {
    private final Context context;
    private final CameraInfo info;

    CameraControl(Context context, CameraInfo info) {
        this.context = context;
        this.info = info;
    }

    /** Camera ids as Android numbers them: "0" the back lens, "1" the front one. */
    public void enableTorch(boolean torch) {
        String id = info.getLensFacing() == CameraSelector.LENS_FACING_BACK ? "0" : "1";
        try {
            context.getSystemService(CameraManager.class).setTorchMode(id, torch);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
