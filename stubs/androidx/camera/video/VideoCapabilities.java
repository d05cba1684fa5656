/* Stand-in for the camera device (CameraX, see README): the qualities that the device records. */
package androidx.camera.video;

import androidx.camera.core.DynamicRange;

import java.util.List;

public final class VideoCapabilities {
    VideoCapabilities() {}

    /** Every lens of the stand-in records up to full HD. */
    public List<Quality> getSupportedQualities(DynamicRange dynamicRange) {
        return List.of(Quality.FHD, Quality.HD, Quality.SD);
    }
}
