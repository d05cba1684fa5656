/*
 * Runs the app under Robolectric and drives it the way its web layer would. The constructor sets
 * up the fake device, launches MainActivity and then takes one step. Messages go in through the
 * androidBridge interface, and nothing comes back until step() runs. Each step sleeps 10 ms,
 * advances the main looper 10 ms, and drains the scripts that ShadowWebViewRecorder collected. It
 * sends each reply either to the events list (when addListener registered its callbackId) or to
 * the replies map that await() polls. It also collects every activity the app started.
 */
package id.tellavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: a phone (camera permission granted; back and front lenses,
 * a flash; MediaStore; this machine's disk as external storage) that starts the app from its
 * launcher intent, and the web layer's side of the bridge: messages posted to androidBridge as
 * native-bridge.js posts them, and every reply, event and started activity that comes back.
 */
public final class Host {
    /**
     * The bridge's replies are scripts of the form window.Capacitor.fromNative({...}). step()
     * removes this prefix and the final ")" and keeps the JSON in between.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Events that reached a listener, as {eventName, data}. */
    public final List<JSONObject> events = new ArrayList<>();
    public final List<Intent> startedActivities = new ArrayList<>();
    private final WebView webView;
    private final boolean print;
    /**
     * Maps an addListener message's callbackId to its eventName. Any later reply that carries this
     * id is recorded as an event, not as a reply.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Replies that have not been awaited yet, keyed by callbackId. await() removes an entry once
     * it returns it.
     */
    private final Map<String, JSONObject> replies = new HashMap<>();
    /**
     * message() increments this before use, so the first id it hands out is "1".
     */
    private int lastCallbackId;

    public Host(boolean print) throws Exception {
        this.print = print;
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so the app's camera permission checks pass without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        for (String feature : new String[] {
            PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA,
            PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_CAMERA_FLASH,
        }) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Id "0" is the back lens and "1" the front one, the same numbering the CameraControl stub
        // uses for the torch.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Registers Robolectric's fake provider, so queries and inserts under MediaStore.AUTHORITY
        // resolve.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        File disk = Environment.getExternalStorageDirectory();
        // StatFs reports this machine's real disk sizes, counted in ShadowStatFs blocks.
        ShadowStatFs.registerStats(disk, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
            (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
            (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // Robolectric has no WebView provider; Capacitor checks the WebView's version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The queue is static and outlives earlier Host instances. Clearing it keeps their scripts
        // from being read as replies here.
        ShadowWebViewRecorder.EVALUATED.clear();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible before the bridge
        // is used.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Drains whatever the bridge evaluated while the app was starting.
        step();
    }

    /** Posts a message as native-bridge.js does and waits for its reply; addListener has none. */
    public JSONObject post(JSONObject message) throws Exception {
        send(message);
        String callbackId = message.getString("callbackId");
        // send() has already registered an addListener's id, so post returns null at once. That
        // call's answers arrive later as events.
        return listeners.containsKey(callbackId) ? null : await(callbackId);
    }

    public void send(JSONObject message) throws Exception {
        // Registered before the message is posted, so that step() can recognise the listener's
        // replies as events.
        if ("addListener".equals(message.getString("methodName"))) {
            listeners.put(message.getString("callbackId"),
                message.getJSONObject("options").getString("eventName"));
        }
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
    }

    public JSONObject await(String callbackId) throws Exception {
        // This is a wall-clock limit. Since each step sleeps at least 10 ms, a missing reply fails
        // after at most about 2000 steps.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!replies.containsKey(callbackId)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply to " + callbackId);
            step();
        }
        // Removing the entry means a later reply with the same id is awaited afresh rather than
        // returned again.
        return replies.remove(callbackId);
    }

    /** The message that the web layer posts for pluginId.methodName(options). */
    public JSONObject message(String pluginId, String methodName, String options) throws Exception {
        // The options text must be a JSON object; otherwise new JSONObject throws a JSONException.
        return new JSONObject()
            .put("callbackId", String.valueOf(++lastCallbackId))
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options))
            .put("type", "message");
    }

    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return post(message(pluginId, methodName, options));
    }

    /** Lets the app run for a while, with its clock going as the wall clock goes. */
    public void run(long millis) throws Exception {
        // The looper moves 10 ms per step, while each step takes at least 10 ms of real time. So
        // run(1000) takes at most about 100 steps, and the app's clock may trail the wall clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    private void step() throws Exception {
        // The real sleep gives background threads, such as the camera sensor's, time to work while
        // the main looper advances by the same amount.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        for (String script; (script = ShadowWebViewRecorder.EVALUATED.poll()) != null; ) {
            // Only fromNative calls carry replies; every other evaluated script is dropped.
            if (!script.startsWith(FROM_NATIVE)) continue;
            JSONObject reply = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
            // A reply without a callbackId gets "" here, matches no listener, and then makes
            // getString below throw.
            String eventName = listeners.get(reply.optString("callbackId"));
            if (print) System.out.println((eventName != null ? "event " + eventName : "reply") + ": " + reply);
            if (eventName != null) {
                events.add(new JSONObject().put("eventName", eventName).put("data", reply.get("data")));
            } else {
                replies.put(reply.getString("callbackId"), reply);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // Drains Robolectric's queue of intents passed to startActivity, oldest first.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (print) System.out.println("activity started: " + started + " " + started.getExtras());
            startedActivities.add(started);
        }
    }

    /** Stops the app as Android does. */
    public void stop() {
        // Because of the guard, calling stop again after the activity is destroyed does nothing.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }
}
