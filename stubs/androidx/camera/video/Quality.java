/* Stand-in for the camera device (CameraX, see README): a video quality and its size. */
package androidx.camera.video;

import android.util.Size;

public final class Quality {
    public static final Quality SD = new Quality(new Size(720, 480));
    public static final Quality HD = new Quality(new Size(1280, 720));
    public static final Quality FHD = new Quality(new Size(1920, 1080));
    public static final Quality UHD = new Quality(new Size(3840, 2160));

    /** In the sensor's orientation. */
    final Size size;

    private Quality(Size size) {
        this.size = size;
    }
}
