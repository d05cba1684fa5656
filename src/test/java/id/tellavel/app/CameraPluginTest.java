/*
 * Drives the camera plugin through the bridge on the host's simulated phone. Each branch is
 * reached by switching system features, the camera permission and the order of calls, not by
 * mocking the plugin. The preview's placement is checked in the real view tree: it is the first
 * child of the WebView's parent while the WebView is transparent, and stop reverses both. The last
 * test calls the static frame-rate helpers directly, since their choice depends only on the ranges
 * passed in.
 */
package id.tellavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.camera.view.PreviewView;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class CameraPluginTest extends HostTest {
    private void feature(String name, boolean present) {
        // Features can be flipped after the host has started, and later calls see the new value,
        // so one test can cover both answers.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, present);
    }

    @Test
    public void isAvailableFollowsTheCameraFeature() throws Exception {
        assertTrue(camera("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        // The default phone has a camera; removing FEATURE_CAMERA_ANY turns available to false.
        feature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertFalse(camera("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void startPutsThePreviewBehindTheWebViewAndStopTakesItAway() throws Exception {
        // The front lens has no flash and no 60 fps; 4000 is clamped to 2160, and without UHD the
        // recorder falls back to full HD, upright 1080 x 1920.
        JSONObject started = camera("start", "{\"facing\":\"user\",\"height\":4000,\"frameRate\":30}");
        assertEquals(new JSONObject("{\"width\":1080,\"height\":1920,\"frameRate\":30,\"frameRateMin\":30,"
                + "\"facing\":\"user\",\"torch\":false,\"label\":\"Kamera depan\",\"scanner\":\"mlkit\","
                + "\"heights\":[1080,720,480],\"frameRates\":[30],\"hasFront\":true,\"hasBack\":true}").toString(),
            started.getJSONObject("data").toString());
        WebView webView = host.activity.getBridge().getWebView();
        ViewGroup parent = (ViewGroup) webView.getParent();
        // Child 0 is drawn first, so the preview lies behind the WebView, which must be
        // transparent for it to show through.
        View preview = parent.getChildAt(0);
        assertTrue(preview instanceof PreviewView);
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());

        assertTrue(camera("stop", "{}").getBoolean("success"));
        assertNull(preview.getParent());
        // stop detaches the preview and gives the WebView back its black background.
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void startTakesTheLensThatThePhoneHas() throws Exception {
        // With the front lens gone, a request for "user" falls back to the back lens. Once
        // FEATURE_CAMERA is removed as well, no lens is left and start fails with NOT_FOUND.
        feature(PackageManager.FEATURE_CAMERA_FRONT, false);
        JSONObject backOnly = camera("start", "{\"facing\":\"user\"}").getJSONObject("data");
        assertEquals("environment", backOnly.getString("facing"));
        assertFalse(backOnly.getBoolean("hasFront"));
        feature(PackageManager.FEATURE_CAMERA, false);
        assertEquals("NOT_FOUND", code(camera("start", "{}")));
    }

    /** start without the permission: Capacitor asks, and the user answers. */
    private JSONObject startAnswering(boolean allow) throws Exception {
        // With the permission denied, start must go through Capacitor's permission request.
        // Running the host for 300 ms lets that request reach the activity before it is read back.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        JSONObject start = host.message("TellavelCamera", "start", "{}");
        host.send(start);
        host.run(300);
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The grant is set in the app's state before the result is delivered, so a check made
        // while the result is handled sees it.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The reply to start arrives only after the permission answer, so it is awaited on the
        // original callbackId.
        return host.await(start.getString("callbackId"));
    }

    @Test
    public void startRefusedPermissionIsDenied() throws Exception {
        assertEquals("PERMISSION_DENIED", code(startAnswering(false)));
    }

    @Test
    public void startGrantedPermissionGoesOn() throws Exception {
        assertEquals("environment", startAnswering(true).getJSONObject("data").getString("facing"));
    }

    @Test
    public void setTorchNeedsAStartedLensWithAFlash() throws Exception {
        // Before start there is no lens, so the torch is refused with UNAVAILABLE.
        assertEquals("UNAVAILABLE", code(camera("setTorch", "{\"on\":true}")));
        camera("start", "{}");
        assertTrue(camera("setTorch", "{\"on\":true}").getJSONObject("data").getBoolean("on"));
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // After a default start on the back lens, the torch of camera "0" is on.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Omitting "on" turns the torch off, so on defaults to false.
        camera("setTorch", "{}");
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        camera("start", "{\"facing\":\"user\"}");
        // The front lens has no flash, so after a restart on it the torch is refused again.
        assertEquals("UNAVAILABLE", code(camera("setTorch", "{\"on\":true}")));
    }

    @Test
    public void snapshotIsTheShownPreviewNoWiderThanMaxWidth() throws Exception {
        // A snapshot before start succeeds, but its data has no dataUrl.
        assertFalse(camera("snapshot", "{}").getJSONObject("data").has("dataUrl"));
        camera("start", "{}");
        // Running the host for a second lets the preview show frames before the snapshot takes
        // one.
        host.run(1000);
        String dataUrl = camera("snapshot", "{\"maxWidth\":100}").getJSONObject("data").getString("dataUrl");
        // A maxWidth of 100 scales the preview down to exactly 100 pixels wide.
        assertEquals(100, VideoPluginTest.decode(dataUrl).getWidth());
    }

    @Test
    public void frameRateRangeChoice() {
        Range<Integer> r15to30 = new Range<>(15, 30);
        Range<Integer> r30 = new Range<>(30, 30);
        Range<Integer> r60 = new Range<>(60, 60);
        // Asked for 30, both ranges reach 30, and the fixed 30 to 30 range wins over 15 to 30.
        assertSame(r30, TellavelCameraPlugin.pilihRentangFps(Set.of(r15to30, r30), 30));
        // With no fixed 30, 15 to 30 is chosen over 7 to 30, and 60 to 60 is passed over.
        assertSame(r15to30, TellavelCameraPlugin.pilihRentangFps(Set.of(new Range<>(7, 30), r15to30, r60), 30));
        Range<Integer> r15to24 = new Range<>(15, 24);
        // No range contains 30 here; 15 to 24 is taken rather than 60 to 60.
        assertSame(r15to24, TellavelCameraPlugin.pilihRentangFps(Set.of(r15to24, r60), 30));
        // With no ranges at all, a new 30 to 30 range is returned, so equality is checked rather
        // than identity.
        assertEquals(new Range<>(30, 30), TellavelCameraPlugin.pilihRentangFps(Set.of(), 30));
        // The result is 30 and 60 only: 30 appears once although two ranges reach it, and the 15
        // to 20 range adds nothing.
        assertEquals(List.of(30, 60), TellavelCameraPlugin.fpsSanggup(Set.of(r15to30, r30, r60, new Range<>(15, 20))));
    }
}
