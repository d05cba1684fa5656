/*
 * Tests the video plugin's file helpers and its player launch. @Before writes a 1234-byte file of
 * zeros in the app's files directory. The thumbnail test overwrites it with a real recording made
 * through the camera plugin, so the same video is read by plain path, by file URI and by its
 * content URI. Play is checked up to the launched player, whose view tree is walked to find its
 * texts, its video and its close button. decode is shared with CameraPluginTest.
 */
package id.tellavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

public class VideoPluginTest extends HostTest {
    private File video;

    @Before
    public void writeAVideo() throws Exception {
        video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rekaman.mp4");
        // Zero bytes are not a playable video, but they are enough for exists, which needs only
        // the size, and for play, which only passes the URI on.
        Files.write(video.toPath(), new byte[1234]);
    }

    static Bitmap decode(String dataUrl) {
        assertTrue(dataUrl, dataUrl.startsWith("data:image/jpeg;base64,"));
        // Everything after the first comma is the base64 JPEG.
        byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private JSONObject thumbnail(String options) throws Exception {
        return host.call("TellavelVideo", "thumbnail", options);
    }

    @Test
    public void thumbnailOfARecordedVideoByPathFileUriAndContentUri() throws Exception {
        camera("start", "{}");
        camera("startRecording", "{}");
        host.run(700);
        String recorded = camera("stopRecording", "{}").getJSONObject("data").getString("uri");
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse(recorded))) {
            Files.write(video.toPath(), input.readAllBytes());
        }

        // Width 1000 is asked as 720: the recorded frame, upright 720 x 1280, with its stamp panel
        // over the grey scene.
        JSONObject path = thumbnail("{\"uri\":\"" + video.getPath() + "\",\"width\":1000}");
        Bitmap frame = decode(path.getJSONObject("data").getString("dataUrl"));
        // Width 720 with height 1280 keeps the frame's 9:16 shape.
        assertEquals(1280, frame.getHeight());
        assertTrue(Color.red(frame.getPixel(20, 1260)) < 80);
        assertTrue(Color.red(frame.getPixel(20, 20)) > 110);
        JSONObject file = thumbnail("{\"uri\":\"" + Uri.fromFile(video) + "\",\"width\":1000}");
        assertEquals(720, decode(file.getJSONObject("data").getString("dataUrl")).getWidth());
        // Width 10 is asked as 64 (x 114).
        JSONObject fromContent = thumbnail("{\"uri\":\"" + recorded + "\",\"width\":10}");
        // 64 x 1280 / 720 = 113.8, rounded to 114.
        assertEquals(114, decode(fromContent.getJSONObject("data").getString("dataUrl")).getHeight());

        // A missing uri and a path to no file both answer NOT_FOUND.
        for (String missing : new String[] {"{}", "{\"uri\":\"" + video.getPath() + ".tidak-ada\"}"}) {
            assertEquals("NOT_FOUND", code(thumbnail(missing)));
        }
    }

    @Test
    public void existsGivesTheSizeOfARealFileOnly() throws Exception {
        JSONObject real = host.call("TellavelVideo", "exists", "{\"uri\":\"" + video.getPath() + "\"}");
        assertEquals("{\"exists\":true,\"sizeBytes\":1234}", real.getJSONObject("data").toString());
        File empty = new File(video.getParent(), "kosong.mp4");
        empty.createNewFile();
        for (File absent : new File[] {empty, new File(video.getParent(), "tidak-ada.mp4")}) {
            JSONObject none = host.call("TellavelVideo", "exists", "{\"uri\":\"" + Uri.fromFile(absent) + "\"}");
            // An empty file counts as absent: it reports exists false and size 0, like a missing
            // one.
            assertEquals("{\"exists\":false,\"sizeBytes\":0}", none.getJSONObject("data").toString());
        }
    }

    @Test
    public void ruangGivesTheExternalStorageOfTheDevice() throws Exception {
        // 1000 blocks in all, 300 free and 250 available. freeBytes must follow the 250 available
        // blocks, not the 300 free ones.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
        JSONObject ruang = host.call("TellavelVideo", "ruang", "{}").getJSONObject("data");
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, ruang.getLong("freeBytes"));
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, ruang.getLong("totalBytes"));
    }

    @Test
    public void playOpensThePlayerWhichPlaysShowsAndCloses() throws Exception {
        // An empty uri is refused with NO_URI before any activity starts.
        JSONObject empty = host.call("TellavelVideo", "play", "{\"uri\":\"\"}");
        assertEquals("NO_URI", code(empty));

        String uri = Uri.fromFile(video).toString();
        assertTrue(host.call("TellavelVideo", "play",
            "{\"uri\":\"" + uri + "\",\"title\":\"Resi JP1\",\"subtitle\":\"18-12-2026\"}").getBoolean("success"));
        host.run(50);
        Intent intent = host.startedActivities.get(0);
        assertEquals(TellavelPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(uri, intent.getStringExtra("uri"));

        TellavelPlayerActivity player =
            Robolectric.buildActivity(TellavelPlayerActivity.class, intent).setup().get();
        List<View> views = new ArrayList<>();
        collect(player.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        Button close = null;
        VideoView videoView = null;
        for (View view : views) {
            // Button extends TextView, so it is tested first; the else keeps the button's label
            // out of texts.
            if (view instanceof Button) close = (Button) view;
            else if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
            if (view instanceof VideoView) videoView = (VideoView) view;
        }
        assertTrue(texts.toString(), texts.contains("Resi JP1") && texts.contains("18-12-2026"));
        ShadowVideoView playing = shadowOf(videoView);
        assertEquals(uri, playing.getVideoURIString());
        // START shows that playback was requested during onCreate without any tap.
        assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
        // Index 0 of the compound drawables is the left one, where the player puts its icon.
        assertEquals(R.drawable.ic_tutup, shadowOf(close.getCompoundDrawables()[0]).getCreatedFromResId());
        close.performClick();
        assertTrue(player.isFinishing());
    }

    /**
     * Depth-first, with each parent listed before its children.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
