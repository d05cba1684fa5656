package id.tellavel.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView keeps every script that the bridge evaluates, not only the last one: each
 * reply and each event to a listener is a window.Capacitor.fromNative(...) call.
 */
@Implements(WebView.class)
public class ShadowWebViewRecorder extends ShadowWebView {
    static final Queue<String> EVALUATED = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        EVALUATED.add(script);
    }
}
