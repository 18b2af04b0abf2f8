package ir.zallerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android host under Robolectric, shared by the tests and {@link Start}: launches
 * MainActivity as the launcher does, posts the page's messages to the bridge's androidBridge
 * interface, and records what the WebView is told to load and evaluate. Robolectric has no WebView
 * provider, hence the two shadows.
 */
public final class Host {

    /** Every URL the WebView loads ("load ...") and every script it evaluates, in order. */
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    private ActivityController<MainActivity> controller;

    /** Starts MainActivity as a new process of the app would, on the app data left before. */
    Bridge launch() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // A new process: nothing the old launch posted runs any more.
            shadowOf(Looper.getMainLooper().getQueue()).reset();
        }
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return bridge();
    }

    Bridge bridge() {
        return controller.get().getBridge();
    }

    /** Posts one message exactly as the page's script does, and lets the plugin thread run it. */
    void post(String json) throws InterruptedException {
        WebView webView = bridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
        CountDownLatch done = new CountDownLatch(1);
        bridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on by the given time, running what falls due. */
    static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Where Capacitor's local server takes the app's files from: "public" for the built-in bundle. */
    String servedFrom() {
        return bridge().getServerBasePath();
    }

    /** The page Capacitor's local server answers for the app URL. */
    String page() throws IOException {
        // A WebView asks for "/" when it loads the app URL.
        Uri url = Uri.parse(bridge().getAppUrl()).buildUpon().path("/").build();
        WebResourceResponse response = bridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            seen.add("load " + url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            seen.add(script);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
