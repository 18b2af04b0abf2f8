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
import com.getcapacitor.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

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
    private int calls;

    /** Starts MainActivity as a new process of the app would, on the app data left before. */
    Bridge launch() throws InterruptedException {
        if (controller != null) {
            // As the old process dies: the updater's queued work never runs, and what its worker
            // thread is doing ends first. Its timeout goes when the activity is destroyed.
            Plugin updater = bridge().getPlugin("GpUpdater").getInstance();
            ExecutorService executor = ReflectionHelpers.getField(updater, "executor");
            executor.shutdownNow();
            executor.awaitTermination(60, TimeUnit.SECONDS);
            controller.pause().stop().destroy();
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

    /**
     * Posts one message as {@link #post} does and waits up to 90 s, running {@code meanwhile}, for
     * its answer to reach the WebView; null when none came.
     */
    String answer(String json, Runnable meanwhile) throws InterruptedException, JSONException {
        int from = seen.size();
        post(json);
        String id = "\"callbackId\":\"" + new JSONObject(json).getString("callbackId") + "\"";
        for (int waited = 0; waited < 900; waited++) {
            synchronized (seen) {
                for (String s : seen.subList(from, seen.size())) if (s.contains(id)) return s;
            }
            Thread.sleep(100);
            meanwhile.run();
        }
        return null;
    }

    /** Calls a GpUpdater method as the page does; gives the answer's object (success, data, error). */
    JSONObject call(String method, String options) throws InterruptedException, JSONException {
        String json = "{\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"GpUpdater\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}";
        String answer = answer(json, () -> shadowOf(Looper.getMainLooper()).idle());
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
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
    String page() {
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
        } catch (IOException e) {
            throw new UncheckedIOException(e);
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
