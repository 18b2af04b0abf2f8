/*
 * Starts the Capacitor activity with the system-bars and bundle-updater plugins registered.
 */
package ir.zallerio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(GpSystemBarsPlugin.class);
        // Over-the-air web bundle updates; see GpUpdaterPlugin.
        registerPlugin(GpUpdaterPlugin.class);
        // Registration happens before super.onCreate, which creates the bridge.
        super.onCreate(savedInstanceState);
    }
}
