/*
 * Stand-in for ML Kit (see README): an image to scan, kept as its luminance, turned upright by its
 * rotation, so that what is found lies in upright image coordinates.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        // (x, y) of the upright image lies at (sx, sy) of the given one.
        boolean turned = rotationDegrees % 180 != 0;
        this.width = turned ? height : width;
        this.height = turned ? width : height;
        this.luminance = new byte[luminance.length];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int sx;
                int sy;
                switch (((rotationDegrees % 360) + 360) % 360) {
                    case 90: sx = y; sy = height - 1 - x; break;
                    case 180: sx = width - 1 - x; sy = height - 1 - y; break;
                    case 270: sx = width - 1 - y; sy = x; break;
                    default: sx = x; sy = y;
                }
                this.luminance[y * this.width + x] = luminance[sy * width + sx];
            }
        }
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luminance[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        return new InputImage(luminance, width, height, rotationDegrees);
    }

    /** A YUV image: its first plane is the luminance. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        return new InputImage(luminance, width, height, rotationDegrees);
    }

    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
