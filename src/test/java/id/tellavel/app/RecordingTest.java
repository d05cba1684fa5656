/*
 * Records through the camera plugin against the simulated scene and checks what ends up in the
 * media store: the file's bytes, their reported size and SHA-256, and the stamp panel and title
 * colour burned into the last frame. The lifecycle is covered by error codes before and during a
 * recording, a doubled or too-early stop, and stopping the camera mid-recording, which reports
 * through a recordingInterrupted event. Another case checks that the host going away still leaves
 * a complete file. Static helpers behind the stamp's zone label and the file name are checked on
 * their own.
 */
package id.tellavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RecordingTest extends HostTest {
    @Test
    public void recordingHoldsEveryFrameWithTheStampAndItsHash() throws Exception {
        camera("start", "{}");
        // The unsafe characters in the file name are dropped, so "Resi#12/34.mp4" must come back
        // as "Resi1234.mp4".
        JSONObject started = camera("startRecording", "{\"fileName\":\"Resi#12/34.mp4\","
            + "\"titleColor\":\"#FF0000\",\"trackingNumber\":\"JP1\",\"place\":\"Gudang\"}").getJSONObject("data");
        // A default start records upright 720 x 1280.
        assertEquals(720, started.getInt("width"));
        assertEquals(1280, started.getInt("height"));
        // A second start while recording is refused and leaves the running stamp as it is.
        assertEquals("BUSY", code(camera("startRecording", "{\"titleColor\":\"#0000FF\"}")));
        // The clock starts after startRecording has answered, so the measured time is the span of
        // host.run.
        long startedAt = System.currentTimeMillis();
        host.run(1500);
        long recorded = System.currentTimeMillis() - startedAt;
        JSONObject done = camera("stopRecording", "{}").getJSONObject("data");
        assertTrue(done.toString(), done.getBoolean("ok"));
        assertFalse(done.getBoolean("interrupted"));
        assertTrue(done.getBoolean("savedToGallery"));
        assertEquals("Resi1234.mp4", done.getString("fileName"));
        assertEquals("video/mp4", done.getString("mimeType"));
        // A lenient lower bound: the reported duration must be at least half the wall-clock time
        // measured around host.run.
        assertTrue(done.toString(), done.getLong("durationMs") >= recorded / 2);
        assertTrue(done.getInt("frameCount") > 0);
        assertTrue(done.getDouble("frameRate") > 0);

        byte[] bytes;
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse(done.getString("uri")))) {
            bytes = input.readAllBytes();
        }
        assertEquals(bytes.length, done.getLong("sizeBytes"));
        // BigInteger drops leading zeros, so the hex is left-padded to 64 digits before comparing:
        // a digest starting with byte 0x0a prints as "a…" and becomes "0a…".
        String sha256 = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)).toString(16);
        assertEquals(String.format("%64s", sha256).replace(' ', '0'), done.getString("sha256"));

        // The last frame, upright 720 x 1280, over the grey scene: the panel's lower left corner
        // lies at (16, 1264), the title row from y 1139, in red.
        MediaMetadataRetriever video = new MediaMetadataRetriever();
        video.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(done.getString("uri")));
        // The duration in milliseconds times 1000 gives microseconds; CLOSEST_SYNC takes the key
        // frame nearest the end.
        Bitmap frame = video.getFrameAtTime(done.getLong("durationMs") * 1000,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        assertEquals(720, frame.getWidth());
        // (20, 1260) lies inside the dark panel, just within its lower-left corner at (16, 1264).
        // The four points checked next lie below the panel, to its right and at the two top
        // corners, and must show the grey scene.
        assertTrue(Color.red(frame.getPixel(20, 1260)) < 80);
        for (int[] scene : new int[][] {{20, 1275}, {700, 1260}, {20, 20}, {700, 20}}) {
            assertTrue(Color.red(frame.getPixel(scene[0], scene[1])) > 110);
        }
        boolean red = false;
        // Searches the title row, x 32 to 199 and y 1139 to 1156, for a strongly red pixel: red
        // above 160 with green below 90 matches the #FF0000 titleColour given at start.
        for (int x = 32; x < 200; x++) {
            for (int y = 1139; y < 1157; y++) {
                int p = frame.getPixel(x, y);
                red |= Color.red(p) > 160 && Color.green(p) < 90;
            }
        }
        assertTrue("title in its colour", red);
    }

    @Test
    public void recordingErrorPaths() throws Exception {
        // Before the camera starts, startRecording answers NOT_READY; with no recording running,
        // stopRecording answers NOT_RECORDING.
        assertEquals("NOT_READY", code(camera("startRecording", "{}")));
        assertEquals("NOT_RECORDING", code(camera("stopRecording", "{}")));
        camera("start", "{}");
        assertTrue(camera("startRecording", "{}").getBoolean("success"));
        assertEquals("BUSY", code(camera("startRecording", "{}")));
        // While a recording runs, starting the camera again is refused with BUSY, like a second
        // startRecording.
        assertEquals("BUSY", code(camera("start", "{}")));
        // A double tap on stop: the first call gets the recording, the second is refused.
        JSONObject stop = host.message("TellavelCamera", "stopRecording", "{}");
        JSONObject again = host.message("TellavelCamera", "stopRecording", "{}");
        // Both stops are sent before either is awaited, so the second arrives while the first is
        // still finishing.
        host.send(stop);
        host.send(again);
        assertTrue(host.await(stop.getString("callbackId")).getBoolean("success"));
        assertFalse(host.await(again.getString("callbackId")).getBoolean("success"));
    }

    @Test
    public void stopDuringARecordingGivesRecordingInterrupted() throws Exception {
        host.post(host.message("TellavelCamera", "addListener", "{\"eventName\":\"recordingInterrupted\"}"));
        camera("start", "{}");
        camera("startRecording", "{}");
        host.run(800);
        // Stopping the camera ends the running recording. Its result goes to the
        // recordingInterrupted listener instead of a call reply, with interrupted set and the
        // default name TELLAVEL.mp4.
        camera("stop", "{}");
        JSONObject event = firstEvent();
        assertTrue(event.getBoolean("interrupted"));
        assertTrue(event.getBoolean("ok"));
        assertEquals("TELLAVEL.mp4", event.getString("fileName"));
        assertEquals(720, event.getInt("width"));
        assertEquals(1280, event.getInt("height"));
        // 64 hex digits are the 256 bits of a SHA-256.
        assertEquals(64, event.getString("sha256").length());
    }

    @Test
    public void thePluginGoingAwayDuringARecordingStillFinishesItsFile() throws Exception {
        camera("start", "{}");
        camera("startRecording", "{}");
        host.run(800);
        // host.stop removes the plugin mid-recording; the extra 500 ms lets the file be finished
        // before the media store is read.
        host.stop();
        host.run(500);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor rows = resolver.query(videos, new String[] {MediaStore.Video.Media._ID}, null, null, null);
             InputStream input = resolver.openInputStream(
                 ContentUris.withAppendedId(videos, rows.moveToFirst() ? rows.getLong(0) : -1))) {
            assertTrue(input.readAllBytes().length > 0);
        }
    }

    @Test
    public void aRecordingStoppedBeforeItsFirstFrameIsNotOk() throws Exception {
        camera("start", "{}");
        JSONObject start = host.message("TellavelCamera", "startRecording", "{}");
        JSONObject stop = host.message("TellavelCamera", "stopRecording", "{}");
        // Start and stop are sent back to back, so the stop arrives before any frame. Start still
        // succeeds, but the result is not ok and carries no sha256.
        host.send(start);
        host.send(stop);
        assertTrue(host.await(start.getString("callbackId")).getBoolean("success"));
        JSONObject done = host.await(stop.getString("callbackId")).getJSONObject("data");
        assertFalse(done.getBoolean("ok"));
        assertFalse(done.has("sha256"));
    }

    @Test
    public void stampRules() throws Exception {
        // Offsets are in minutes east of UTC. 420, 480 and 540 map to the Indonesian zone names;
        // the others become GMT with hours to one decimal: 330 is +5.5, -300 is -5, 0 is +0, and
        // 345 (5.75 h) is shown as +5.8.
        String[][] zones = {
            {"420", "WIB"}, {"480", "WITA"}, {"540", "WIT"}, {"330", "GMT+5.5"}, {"-300", "GMT-5"},
            {"0", "GMT+0"}, {"345", "GMT+5.8"},
        };
        for (String[] zone : zones) {
            assertEquals(zone[1], TellavelCameraPlugin.labelZona(Integer.parseInt(zone[0])));
        }
        Method namaAman = TellavelCameraPlugin.class.getDeclaredMethod("namaAman", String.class);
        namaAman.setAccessible(true);
        // "#/" has nothing left once # and / are dropped, so it falls back to TELLAVEL, as null
        // does. The last case shows that only the trailing .mp4 is cut and spaces, brackets,
        // dashes and inner dots remain.
        assertEquals("TELLAVEL", namaAman.invoke(null, "#/"));
        assertEquals("TELLAVEL", namaAman.invoke(null, (Object) null));
        assertEquals("a b (1)-x.y", namaAman.invoke(null, "a b (1)-x.y.mp4"));
    }
}
