/*
 * Builds a full-screen video player in code, with no layout file. A FrameLayout holds a VideoView
 * that fills the screen and, over its top edge, a translucent panel with a close button and two
 * text lines. The uri, title and subtitle all come from string extras of the launching intent, and
 * playback is started at the end of onCreate, after the whole tree is set as content.
 */
package id.tellavel.app;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Pemutar video layar penuh yang dibuka {@link TellavelVideoPlugin#play}: memutar extra
 * {@code uri}, menampilkan {@code title} dan {@code subtitle}, dan ditutup dengan tombol Tutup.
 */
public class TellavelPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layar = new FrameLayout(this);

        VideoView video = new VideoView(this);
        MediaController kontrol = new MediaController(this);
        // The controller is anchored to the video so its play and seek bar is placed against the
        // video's bounds.
        kontrol.setAnchorView(video);
        video.setMediaController(kontrol);
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("uri")));
        layar.addView(video, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
        ));

        // Judul, subjudul dan tombol Tutup di atas video, di panel gelap agar teks tetap terbaca.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Alpha 148 of 255 gives black at about 58 % opacity, dark enough for white text over any
        // frame.
        panel.setBackgroundColor(Color.argb(148, 0, 0, 0));
        Button tutup = new Button(this);
        tutup.setText("Tutup");
        // The icon goes on the left side; the three zeros leave top, right and bottom without a
        // drawable.
        tutup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tutup, 0, 0, 0);
        tutup.setOnClickListener(v -> finish());
        panel.addView(tutup);
        panel.addView(teks(getIntent().getStringExtra("title"), 18));
        panel.addView(teks(getIntent().getStringExtra("subtitle"), 14));
        layar.addView(panel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
        ));

        setContentView(layar);
        // Playback begins straight away, without waiting for a tap on the media controller.
        video.start();
    }

    /**
     * Makes one white caption line; ukuran goes to setTextSize as scaled pixels, so 18 and 14 make
     * the title larger than the subtitle. A missing extra gives null here, which the TextView
     * shows as an empty line.
     */
    private TextView teks(String isi, int ukuran) {
        TextView view = new TextView(this);
        view.setText(isi);
        view.setTextSize(ukuran);
        view.setTextColor(Color.WHITE);
        return view;
    }
}
