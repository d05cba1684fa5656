/*
 * Tests barcode reading in the camera plugin in two ways. decodeTestImage receives a PNG as a
 * base64 data URL through the bridge and answers with the codes it found. Live scanning runs the
 * camera with a system property pointing it at a PNG file as its scene, while a "barcode" listener
 * collects events. Labels are drawn with ZXing on a white 720 x 1280 canvas, so where a code sits
 * decides whether it falls inside the scan window.
 */
package id.tellavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BarcodeTest extends HostTest {
    @After
    public void forgetTheScene() {
        // System properties are JVM-wide, so the scene path is cleared or the next test would scan
        // this one's label.
        System.clearProperty("tellavel.kamera.adegan");
    }

    /** A white 720 x 1280 label with the code drawn at (left, top). */
    private static Bitmap label(BarcodeFormat format, String text, int width, int height, int left, int top)
            throws Exception {
        // Each set cell of the matrix is painted black at the offset. With the sizes used here the
        // code stays on the canvas: a 600 wide code at left 60 ends at x 660, inside 720.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        Bitmap label = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) label.setPixel(left + x, top + y, Color.BLACK);
            }
        }
        return label;
    }

    private JSONObject decodeTestImage(Bitmap image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoder sees exactly the pixels drawn.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The options JSON is built by hand; NO_WRAP keeps the base64 on one line, since a newline
        // inside the string would break the JSON.
        return host.call("TellavelCamera", "decodeTestImage", "{\"dataUrl\":\"data:image/png;base64,"
            + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
    }

    @Test
    public void decodeTestImageInTheDebugBuild() throws Exception {
        // Marks the app as debuggable, the state in which decodeTestImage answers. The release
        // test leaves the flag off and expects UNAVAILABLE.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        JSONArray code128 = decodeTestImage(label(BarcodeFormat.CODE_128, "JP1234567890", 600, 160, 60, 560))
            .getJSONObject("data").getJSONArray("found");
        assertEquals("[{\"raw\":\"JP1234567890\",\"format\":\"CODE_128\"}]", code128.toString());
        JSONArray qr = decodeTestImage(label(BarcodeFormat.QR_CODE, "TELLAVEL-7", 300, 300, 210, 490))
            .getJSONObject("data").getJSONArray("found");
        assertEquals("[{\"raw\":\"TELLAVEL-7\",\"format\":\"QR_CODE\"}]", qr.toString());
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // An image with no code is not an error: found is an empty array.
        assertEquals(0, decodeTestImage(blank).getJSONObject("data").getJSONArray("found").length());
        // A data URL with no image type and a payload that is not an image fails with
        // DECODE_FAILED instead of an empty list.
        JSONObject notAnImage = host.call("TellavelCamera", "decodeTestImage", "{\"dataUrl\":\"data:,QUJD\"}");
        assertEquals("DECODE_FAILED", code(notAnImage));
    }

    @Test
    public void decodeTestImageIsUnavailableInTheReleaseBuild() throws Exception {
        JSONObject release = host.call("TellavelCamera", "decodeTestImage", "{\"dataUrl\":\"data:,QUJD\"}");
        assertEquals("UNAVAILABLE", code(release));
    }

    /** Scans for 1.5 s with the camera looking at the label. */
    private void scan(Bitmap label) throws Exception {
        File scene = new File(RuntimeEnvironment.getApplication().getCacheDir(), "adegan.png");
        try (FileOutputStream out = new FileOutputStream(scene)) {
            label.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("tellavel.kamera.adegan", scene.getPath());
        // The listener is added before start, so frames analysed right after start already have a
        // receiver.
        host.post(host.message("TellavelCamera", "addListener", "{\"eventName\":\"barcode\"}"));
        host.call("TellavelCamera", "start", "{}");
        host.run(1500);
    }

    @Test
    public void liveScanningReportsACodeInsideTheScanWindow() throws Exception {
        scan(label(BarcodeFormat.CODE_128, "JP1234567890", 600, 160, 60, 560));
        JSONObject barcode = firstEvent();
        assertEquals("JP1234567890", barcode.getString("raw"));
        assertEquals("CODE_128", barcode.getString("format"));
        assertTrue(barcode.getLong("timestamp") > 0);
    }

    @Test
    public void liveScanningLeavesOutACodeOutsideTheScanWindow() throws Exception {
        // The same code near the top edge (rows 40 to 200) instead of the middle (560 to 720) must
        // produce no event at all.
        scan(label(BarcodeFormat.CODE_128, "JP1234567890", 600, 160, 60, 40));
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void scanWindowAndFormatNames() throws Exception {
        Method inside = TellavelCameraPlugin.class.getDeclaredMethod(
            "dalamKotakPindai", Rect.class, int.class, int.class);
        inside.setAccessible(true);
        // 1280 x 720: centres with x in 64..1216 and y in 162..558.
        assertEquals(true, inside.invoke(null, new Rect(61, 159, 69, 167), 1280, 720));
        assertEquals(true, inside.invoke(null, new Rect(1211, 553, 1219, 561), 1280, 720));
        // Centre (63, 305) falls one short of x 64; the next rect's centre (605, 559) is one past
        // y 558. Both are outside.
        assertEquals(false, inside.invoke(null, new Rect(58, 300, 68, 310), 1280, 720));
        assertEquals(false, inside.invoke(null, new Rect(600, 556, 610, 562), 1280, 720));
        Method name = TellavelCameraPlugin.class.getDeclaredMethod("namaFormat", int.class);
        name.setAccessible(true);
        // ML Kit's format constants come back as names such as PDF_417 and EAN_13; a value with no
        // match, such as 0, gives UNKNOWN.
        assertEquals("PDF_417", name.invoke(null, Barcode.FORMAT_PDF417));
        assertEquals("EAN_13", name.invoke(null, Barcode.FORMAT_EAN_13));
        assertEquals("UNKNOWN", name.invoke(null, 0));
    }
}
