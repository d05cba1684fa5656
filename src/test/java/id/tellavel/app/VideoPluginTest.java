package id.tellavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class VideoPluginTest extends HostTest {
    private File video;

    @Before
    public void writeAVideo() throws Exception {
        video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rekaman.mp4");
        Files.write(video.toPath(), new byte[1234]);
    }

    static Bitmap decode(String dataUrl) {
        assertTrue(dataUrl, dataUrl.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private JSONObject thumbnail(String options) throws Exception {
        return host.call("TellavelVideo", "thumbnail", options);
    }

    /** As the device's decoder gives the frame at 0.5 s, asked for width x height. */
    private static Bitmap frame(DataSource source, int width, int height, int frameWidth) {
        Bitmap frame = Bitmap.createBitmap(frameWidth, frameWidth * 9 / 16, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addScaledFrame(source, 500_000, width, height, frame);
        return frame;
    }

    @Test
    public void thumbnailOfAPathAFileUriAndAContentUri() throws Exception {
        // Width 1000 is asked as 720 (x 1280); the decoder's wider frame is scaled down to 720.
        frame(DataSource.toDataSource(video.getPath()), 720, 1280, 1440);
        JSONObject path = thumbnail("{\"uri\":\"" + video.getPath() + "\",\"width\":1000}");
        assertEquals(720, decode(path.getJSONObject("data").getString("dataUrl")).getWidth());
        JSONObject file = thumbnail("{\"uri\":\"" + Uri.fromFile(video) + "\",\"width\":1000}");
        assertEquals(720, decode(file.getJSONObject("data").getString("dataUrl")).getWidth());

        // Width 10 is asked as 64 (x 114); a frame no wider is kept as it is.
        Uri content = Uri.parse("content://media/external/video/media/7");
        frame(DataSource.toDataSource(RuntimeEnvironment.getApplication(), content), 64, 114, 48);
        JSONObject fromContent = thumbnail("{\"uri\":\"" + content + "\",\"width\":10}");
        assertEquals(48, decode(fromContent.getJSONObject("data").getString("dataUrl")).getWidth());

        JSONObject missing = thumbnail("{}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("NOT_FOUND", missing.getJSONObject("error").getString("code"));
    }

    @Test
    public void existsGivesTheSizeOfARealFileOnly() throws Exception {
        JSONObject real = host.call("TellavelVideo", "exists", "{\"uri\":\"" + video.getPath() + "\"}");
        assertEquals("{\"exists\":true,\"sizeBytes\":1234}", real.getJSONObject("data").toString());
        File empty = new File(video.getParent(), "kosong.mp4");
        empty.createNewFile();
        for (File absent : new File[] {empty, new File(video.getParent(), "tidak-ada.mp4")}) {
            JSONObject none = host.call("TellavelVideo", "exists", "{\"uri\":\"" + Uri.fromFile(absent) + "\"}");
            assertEquals("{\"exists\":false,\"sizeBytes\":0}", none.getJSONObject("data").toString());
        }
    }

    @Test
    public void ruangGivesTheExternalStorageOfTheDevice() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
        JSONObject ruang = host.call("TellavelVideo", "ruang", "{}").getJSONObject("data");
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, ruang.getLong("freeBytes"));
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, ruang.getLong("totalBytes"));
    }

    @Test
    public void playOpensThePlayerWhichPlaysShowsAndCloses() throws Exception {
        JSONObject empty = host.call("TellavelVideo", "play", "{\"uri\":\"\"}");
        assertEquals("NO_URI", empty.getJSONObject("error").getString("code"));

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
            if (view instanceof Button) close = (Button) view;
            else if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
            if (view instanceof VideoView) videoView = (VideoView) view;
        }
        assertTrue(texts.toString(), texts.contains("Resi JP1") && texts.contains("18-12-2026"));
        ShadowVideoView playing = shadowOf(videoView);
        assertEquals(uri, playing.getVideoURIString());
        assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
        assertEquals(R.drawable.ic_tutup, shadowOf(close.getCompoundDrawables()[0]).getCreatedFromResId());
        close.performClick();
        assertTrue(player.isFinishing());
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
