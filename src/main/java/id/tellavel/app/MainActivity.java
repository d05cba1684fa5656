package id.tellavel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Aktivitas utama: WebView Capacitor dengan tiga plugin asli TELLAVEL. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from this list.
        registerPlugin(TellavelCameraPlugin.class);
        registerPlugin(TellavelStorePlugin.class);
        registerPlugin(TellavelVideoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
