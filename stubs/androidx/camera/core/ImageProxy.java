/*
 * Stand-in for the camera device (CameraX, see README): one analysed frame, a YUV_420_888
 * android.media.Image as the sensor gives it, with the scene's luminance and neutral chroma.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * CameraX declares ImageProxy as an interface with more members, such as getFormat and getPlanes;
 * this stub is a final class with only these.
 */
public final class ImageProxy implements AutoCloseable {
    private final Image image;
    private final ImageInfo imageInfo;
    private final Runnable onClose;

    ImageProxy(byte[] luma, byte[] chroma, int width, int height, int rotation, Runnable onClose) {
        this.image = new SensorImage(luma, chroma, width, height);
        this.imageInfo = new ImageInfo(rotation);
        this.onClose = onClose;
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /**
     * Only runs onClose, which here frees ImageAnalysis for the next frame; CameraX's close also
     * closes the underlying Image, while SensorImage.close does nothing.
     */
    @Override
    public void close() {
        onClose.run();
    }

    private static final class SensorImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        SensorImage(byte[] luma, byte[] chroma, int width, int height) {
            this.width = width;
            this.height = height;
            this.planes = new Plane[] {
                new SensorPlane(luma, width), new SensorPlane(chroma, width / 2),
                new SensorPlane(chroma, width / 2),
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }

    private static final class SensorPlane extends Image.Plane {
        private final byte[] bytes;
        private final int rowStride;

        SensorPlane(byte[] bytes, int rowStride) {
            this.bytes = bytes;
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes).asReadOnlyBuffer(); }
    }
}
