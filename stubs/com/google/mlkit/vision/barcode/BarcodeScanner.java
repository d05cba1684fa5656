/*
 * Stand-in for ML Kit (see README): ML Kit's decoder is native code that cannot load on the JVM, so
 * the scanner hands decoding on to ZXing, looking only for the formats that its options name.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BarcodeScanner implements AutoCloseable {
    private static final int[] FORMATS = {
        Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93,
        Barcode.FORMAT_CODABAR, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13,
        Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A,
        Barcode.FORMAT_UPC_E, Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC,
    };
    private static final BarcodeFormat[] ZXING = {
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
        BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
        BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
        BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC,
    };

    private final Map<DecodeHintType, Object> hints;

    BarcodeScanner(BarcodeScannerOptions options) {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int format : options.formats) {
            for (int i = 0; i < FORMATS.length; i++) {
                if (FORMATS[i] == format) formats.add(ZXING[i]);
            }
        }
        hints = Map.of(DecodeHintType.POSSIBLE_FORMATS, formats, DecodeHintType.TRY_HARDER, true);
    }

    public Task<List<Barcode>> process(InputImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
            image.getLuminance(), width, height, 0, 0, width, height, false
        )));
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        List<Barcode> found = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)) {
                Rect box = null;
                for (ResultPoint point : result.getResultPoints()) {
                    int x = Math.round(point.getX());
                    int y = Math.round(point.getY());
                    // The box spans only ZXing's result points, such as the two ends of a 1D
                    // code's scan line, so it can be flat or smaller than the box ML Kit draws
                    // around the whole code.
                    if (box == null) box = new Rect(x, y, x, y);
                    box.union(x, y);
                }
                int format = 0;
                for (int i = 0; i < ZXING.length; i++) {
                    if (ZXING[i] == result.getBarcodeFormat()) format = FORMATS[i];
                }
                found.add(new Barcode(result.getText(), format, box));
            }
        } catch (NotFoundException none) {
            // Nothing in this image.
        }
        // Already complete when returned, because decoding runs right here on the calling thread,
        // while ML Kit's task completes later.
        return Tasks.forResult(found);
    }

    @Override
    public void close() {}
}
