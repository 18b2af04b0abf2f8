/*
 * Picks which unpacked web bundle the Capacitor WebView serves at startup, downloads and verifies
 * new bundles, and tracks builds that failed on this device. load runs prepareLaunch, which reads
 * the current, pending, trial and failed keys from SharedPreferences, turns a staged pending
 * bundle into a trial, and writes the chosen directory into Capacitor's serverBasePath preference.
 * The web app must call ready within READY_TIMEOUT_MS to make the trial current; otherwise
 * readyTimedOut marks it failed and points the live bridge back at the current bundle or the APK
 * assets. download hands fetch to a single-thread executor, which streams the zip, checks its size
 * and SHA-256, and passes it to BundleFiles.unzip; the result is stored as pending for the next
 * launch. The running, trial, timedOut and downloading fields are shared between the main thread,
 * plugin calls and the executor, and prune keeps only the directories that are still referenced.
 */
package ir.zallerio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Over-the-air web bundle updates, with on-device rollback.
 *
 * <p>The app keeps a known-good bundle and falls back to the one inside the APK on its own.
 *
 * <h3>Bundle selection (one rule, used at every launch)</h3>
 * <ol>
 *   <li>A launched bundle that has not called {@code ready()} is a <b>trial</b>.
 *   <li>A trial never reaches the active slot: starting another launch discards it and adds its
 *       build number to {@code failed}.
 *   <li>After {@link #READY_TIMEOUT_MS} without {@code ready()}, the trial is discarded and its
 *       build added to {@code failed}.
 *   <li>A bundle whose build is in {@code failed} is never launched again.
 * </ol>
 *
 * <p>State lives in SharedPreferences ("GpUpdater"). Files live in {@code files/gp-bundles/}:
 * {@code b-<build>/} unpacked bundles, {@code download-<build>.zip} while downloading.
 */
@CapacitorPlugin(name = "GpUpdater")
public class GpUpdaterPlugin extends Plugin {

    /** Trial deadline. */
    static final long READY_TIMEOUT_MS = 20000;

    private static final String PREFS = "GpUpdater";
    private static final String DIR = "gp-bundles";
    /**
     * Sentinel stored under K_PENDING to request the APK's own bundle; Entry.parse turns it into
     * null.
     */
    private static final String BUILT_IN = "builtin";

    /**
     * Holds the confirmed bundle as Entry JSON; it is only written by ready.
     */
    private static final String K_CURRENT = "current";
    /**
     * Holds either an Entry JSON staged by download or BUILT_IN; prepareLaunch consumes it on the
     * next start.
     */
    private static final String K_PENDING = "pending";
    /**
     * Set to the launched pending entry until ready or the timeout removes it, so a leftover value
     * at startup means the last launch never confirmed.
     */
    private static final String K_TRIAL = "trial";
    /**
     * Comma-separated build numbers, e.g. "3,5,7"; K_LAST_FAILED keeps only the most recently
     * added one.
     */
    private static final String K_FAILED = "failed";
    private static final String K_LAST_FAILED = "lastFailed";
    /**
     * Holds binaryId() from the last start, so an install or update of the APK can be detected.
     */
    private static final String K_BINARY = "binary";

    /** Capacitor's own preferences file, used to set {@code serverBasePath}. */
    private static final String CAP_PREFS = "CapWebViewSettings";
    /**
     * Set to an empty string when the built-in bundle should be served.
     */
    private static final String CAP_SERVER_PATH = "serverBasePath";

    /**
     * Per-connection limits for fetch; the read timeout applies to each blocking read, not to the
     * whole download.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * One unpacked bundle, persisted as JSON in the updater preferences.
     */
    private static final class Entry {
        final int build;
        final String version;
        final String dir; // absolute path of the unpacked bundle

        Entry(int build, String version, String dir) {
            this.build = build;
            this.version = version;
            this.dir = dir;
        }

        /**
         * Produces e.g. {"build":7,"version":"1.2","dir":"<files>/gp-bundles/b-7"}, which parse
         * reads back.
         */
        String toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("build", build).put("version", version).put("dir", dir);
            } catch (JSONException ignored) {}
            return o.toString();
        }

        /**
         * Returns null for a missing value, an empty string, BUILT_IN, or JSON lacking build or
         * dir; a missing version becomes "".
         */
        static Entry parse(String json) {
            if (json == null || json.isEmpty() || BUILT_IN.equals(json)) return null;
            try {
                JSONObject o = new JSONObject(json);
                return new Entry(o.getInt("build"), o.optString("version", ""), o.getString("dir"));
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * A bundle counts as usable only if index.html exists as a regular file in its directory.
         */
        boolean present() {
            return new File(dir, "index.html").isFile();
        }
    }

    /**
     * One worker thread, so downloads and background prunes run one at a time, in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs the trial deadline; ready and handleOnDestroy clear everything posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** The bundle the current process runs; null = built-in. */
    private Entry running;

    /**
     * True while the running bundle came from pending and has not yet confirmed with ready.
     */
    private boolean trial;
    /**
     * Once set, ready no longer promotes the running bundle.
     */
    private boolean timedOut;
    /**
     * Volatile because download sets it on the plugin-call thread, the executor clears it, and
     * prune reads it on either.
     */
    private volatile boolean downloading;

    // ---- lifecycle ----------------------------------------------------------------------

    @Override
    public void load() {
        // If prepareLaunch throws, the catch below falls back to the built-in bundle instead of
        // failing plugin load.
        try {
            prepareLaunch();
        } catch (RuntimeException e) {
            // Anything odd on disk must not take the app down: built-in always works.
            Logger.error("GpUpdater", "Could not prepare the web bundle, using the built-in one", e);
            // Clears the in-memory selection and the Capacitor path, so the APK assets are served.
            running = null;
            trial = false;
            writeServerPath(null);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Drops the pending readyTimedOut so it cannot run after destruction.
        main.removeCallbacksAndMessages(null);
        // Queued behind the plugin calls already posted, which may still hand work to the executor.
        getBridge().execute(executor::shutdown);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private File bundlesDir() {
        return new File(getContext().getFilesDir(), DIR);
    }

    // ---- selection ----------------------------------------------------------------------

    private void prepareLaunch() {
        // The editor collects every change below and commits them together at the end of the
        // method.
        SharedPreferences p = prefs();
        SharedPreferences.Editor ed = p.edit();

        // A change of the native binary drops every web bundle.
        String binary = binaryId();
        // On a first start K_BINARY is absent, so this branch also runs then and starts from an
        // empty state.
        if (!binary.equals(p.getString(K_BINARY, null))) {
            BundleFiles.deleteRecursively(bundlesDir());
            // clear() removes failed builds as well, so a new APK may retry builds that failed
            // under the old one.
            ed.clear().putString(K_BINARY, binary).commit();
            running = null;
            trial = false;
            writeServerPath(null);
            return;
        }

        // Settle the previous launch before looking at pending.
        Entry trial = Entry.parse(p.getString(K_TRIAL, null));
        if (trial != null) {
            recordFailed(ed, trial.build);
            BundleFiles.deleteRecursively(new File(trial.dir));
            ed.remove(K_TRIAL);
        }

        Entry current = Entry.parse(p.getString(K_CURRENT, null));
        String pendingRaw = p.getString(K_PENDING, null);
        Entry pending;
        // A BUILT_IN request also drops current, so this launch and later ones use the APK's
        // bundle.
        if (BUILT_IN.equals(pendingRaw)) {
            pending = null;
            current = null;
            ed.remove(K_CURRENT);
        } else if (pendingRaw != null) {
            pending = Entry.parse(pendingRaw);
            // A pending whose files are gone, or that already failed here, is dropped silently.
            if (pending == null || !pending.present() || failedBuilds(p).contains(pending.build)) {
                pending = null;
            }
        } else {
            pending = null;
        }
        // Pending is consumed on every start, whether or not it gets launched.
        ed.remove(K_PENDING);
        // A current whose index.html is gone is forgotten, falling back to built-in.
        if (current != null && !current.present()) {
            current = null;
            ed.remove(K_CURRENT);
        }

        final Entry run;
        if (pending != null) {
            run = pending;
            this.trial = true;
            // Written to disk before the launch, so a crash during this launch is detected as a
            // failed trial next time.
            ed.putString(K_TRIAL, pending.toJson());
        } else {
            run = current;
            this.trial = false;
        }
        ed.commit();

        running = run;
        // prune also keeps the directory of running, so it is read only after running is assigned.
        prune(current, pending);
        // Writes the chosen directory, or an empty string for built-in, into Capacitor's settings
        // file.
        writeServerPath(running);

        if (this.trial) {
            // If ready has not cleared it within 20000 ms, readyTimedOut discards this trial.
            main.postDelayed(this::readyTimedOut, READY_TIMEOUT_MS);
        }
    }

    /** The trial did not call ready() in time: treat it as a failed launch. */
    private synchronized void readyTimedOut() {
        // ready may already have committed the trial, making this a no-op.
        if (!trial) return;
        timedOut = true;
        trial = false;

        SharedPreferences p = prefs();
        SharedPreferences.Editor ed = p.edit();
        final Entry bad = running;
        if (bad != null) {
            recordFailed(ed, bad.build);
            // The failed bundle's files are removed immediately; its build stays in K_FAILED so
            // download refuses it later.
            BundleFiles.deleteRecursively(new File(bad.dir));
        }
        ed.remove(K_TRIAL).commit();

        Entry current = Entry.parse(p.getString(K_CURRENT, null));
        // Falls back to the confirmed bundle if its files exist, else to built-in (null).
        if (current == null || !current.present()) current = null;
        running = current;
        writeServerPath(current);

        Bridge bridge = getBridge();
        // Preferences are already updated, so without a bridge the next launch still picks the
        // right bundle.
        if (bridge == null) return;
        Logger.warn("GpUpdater", "Web bundle " + (bad != null ? bad.build : 0)
            + " did not start; going back");
        // Switches the live WebView: the current bundle's directory, or the APK's "public" asset
        // folder.
        if (running != null) {
            bridge.setServerBasePath(running.dir);
        } else {
            bridge.setServerAssetPath("public");
        }
    }

    // ---- bridge ops ---------------------------------------------------------------------

    /** Native, built-in, running, pending and failed bundle state in one call. */
    @PluginMethod
    public void getState(PluginCall call) {
        SharedPreferences p = prefs();
        JSObject out = new JSObject();

        PackageInfo pi = packageInfo();
        // The long version code is cast to int; 0 when package info is unavailable.
        out.put("nativeBuild", pi != null ? (int) PackageInfoCompat.getLongVersionCode(pi) : 0);
        out.put("nativeVersion", pi != null && pi.versionName != null ? pi.versionName : "");

        JSObject manifest = builtInManifest();
        // Values come from the built-in manifest; a missing or unreadable manifest yields 0 and
        // "".
        out.put("builtInBuild", manifest.optInt("build", 0));
        out.put("builtInVersion", manifest.optString("version", ""));

        if (running != null) {
            JSObject b = new JSObject();
            b.put("build", running.build);
            b.put("version", running.version);
            out.put("bundle", b);
        } else {
            out.put("bundle", JSONObject.NULL);
        }
        out.put("trial", trial);

        String pendingRaw = p.getString(K_PENDING, null);
        Entry pending = Entry.parse(pendingRaw);
        // pending is 0 when built-in is staged, a build number when a bundle is staged, and null
        // otherwise.
        if (BUILT_IN.equals(pendingRaw)) {
            out.put("pending", 0);
        } else if (pending != null) {
            out.put("pending", pending.build);
        } else {
            out.put("pending", JSONObject.NULL);
        }

        JSArray failed = new JSArray();
        for (int b : failedBuilds(p)) failed.put(b);
        out.put("failed", failed);

        int lastFailed = p.getInt(K_LAST_FAILED, 0);
        // 0 means no failure has been recorded, reported as null.
        if (lastFailed > 0) out.put("lastFailed", lastFailed);
        else out.put("lastFailed", JSONObject.NULL);

        out.put("allowHttp", allowHttp());

        call.resolve(out);
    }

    /** The web app reports it is up. Commits the running trial permanently. */
    @PluginMethod
    public synchronized void ready(PluginCall call) {
        // Only a running trial whose deadline has not passed is promoted; other calls just report
        // the build.
        if (trial && running != null && !timedOut) {
            // Cancels the pending readyTimedOut along with anything else posted to the main
            // handler.
            main.removeCallbacksAndMessages(null);
            trial = false;
            // Makes the running bundle current and clears the trial marker in a single commit.
            prefs().edit().putString(K_CURRENT, running.toJson()).remove(K_TRIAL).commit();
            // Prune off the UI thread.
            executor.execute(() -> prune(running, Entry.parse(prefs().getString(K_PENDING, null))));
        }
        JSObject out = new JSObject();
        // 0 means the built-in bundle is running.
        out.put("build", running != null ? running.build : 0);
        call.resolve(out);
    }

    @PluginMethod
    public void download(PluginCall call) {
        final String url = call.getString("url");
        final String sha = call.getString("sha256");
        final Integer build = call.getInt("build");
        final String version = call.getString("version", "");
        // If omitted, minNativeBuild defaults to 1, which any installed build of 1 or more
        // satisfies.
        final Integer minNative = call.getInt("minNativeBuild", 1);

        // The hash must be exactly 64 hex digits in either case, and build must be at least 1.
        if (url == null || sha == null || build == null || build < 1 || !sha.matches("(?i)[0-9a-f]{64}")) {
            call.reject("url, sha256 (64 hex) and build are required", "invalid");
            return;
        }
        // Plain http is accepted only when the bridge allows mixed content.
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("https://") && !(lower.startsWith("http://") && allowHttp())) {
            call.reject("Bundle URLs must be https", "insecure");
            return;
        }

        SharedPreferences p = prefs();
        // Builds that failed here are refused up front and never downloaded again.
        if (failedBuilds(p).contains(build)) {
            call.reject("This bundle failed on this phone before", "failed");
            return;
        }

        PackageInfo pi = packageInfo();
        int nativeBuild = pi != null ? (int) PackageInfoCompat.getLongVersionCode(pi) : 0;
        // E.g. minNativeBuild 42 on native build 40 is rejected.
        if (minNative != null && minNative > nativeBuild) {
            call.reject("This bundle needs a newer app", "native");
            return;
        }

        Entry pending = Entry.parse(p.getString(K_PENDING, null));
        if (pending != null && pending.build == build && pending.present()) {
            resolveStatus(call, "pending"); // already staged
            return;
        }
        // With a pending value set, the same build may still be downloaded, e.g. to replace a
        // BUILT_IN request.
        if (running != null && running.build == build
            && p.getString(K_PENDING, null) == null) {
            resolveStatus(call, "current"); // already active
            return;
        }

        if (downloading) {
            call.reject("A download is already running", "busy");
            return;
        }
        // Set before queueing, so a second call arriving before the executor starts is already
        // rejected as busy.
        downloading = true;

        // The finally block always clears `downloading`, so a failure never leaves later
        // downloads rejected as "busy".
        executor.execute(() -> {
            try {
                Entry staged = fetch(url, sha, build, version != null ? version : "");
                // The new bundle only becomes pending; it runs as a trial after the next
                // prepareLaunch.
                prefs().edit().putString(K_PENDING, staged.toJson()).commit();
                // Clears older unpacked bundles that are no longer current, pending or running.
                prune(Entry.parse(prefs().getString(K_CURRENT, null)), staged);
                resolveStatus(call, "downloaded");
            } catch (IOException | RuntimeException e) {
                Logger.warn("GpUpdater", "Bundle " + build + " download failed: " + e.getMessage());
                call.reject(e.getMessage() != null ? e.getMessage() : "download failed", "download");
            } finally {
                downloading = false;
            }
        });
    }

    /** Stage the built-in bundle for the next launch. */
    @PluginMethod
    public void useBuiltIn(PluginCall call) {
        SharedPreferences p = prefs();
        String pendingRaw = p.getString(K_PENDING, null);
        // Nothing staged and already on built-in: nothing to do.
        if (running == null && (pendingRaw == null || BUILT_IN.equals(pendingRaw))) {
            p.edit().remove(K_PENDING).commit();
        } else {
            // Even when running is null, a staged bundle is replaced so it will not be launched.
            p.edit().putString(K_PENDING, BUILT_IN).commit();
        }
        resolveStatus(call, "pending");
    }

    // ---- download -----------------------------------------------------------------------

    private Entry fetch(String url, String expectedSha, int build, String version) throws IOException {
        File dir = bundlesDir();
        // The bundles directory is created on the first download.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);

        // The zip is temporary, deleted in the finally block whether unpacking succeeds or fails.
        File zip = new File(dir, "download-" + build + ".zip");
        File outDir = new File(dir, "b-" + build);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "application/zip");

            int code = conn.getResponseCode();
            // Only 200 is accepted; other status codes fail the download.
            if (code != 200) throw new IOException("HTTP " + code);
            long declared = conn.getContentLengthLong();
            // 62914560 bytes is 60 MiB; getContentLengthLong returns -1 when the length is
            // unknown, which passes here.
            if (declared > 62914560L) throw new IOException("Bundle too large");

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            // The digest is computed over the bytes as they are read, so the hash covers exactly
            // what was written to the zip.
            try (DigestInputStream in = new DigestInputStream(new BufferedInputStream(conn.getInputStream()), md);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(zip))) {
                byte[] buf = new byte[65536];
                long total = 0;
                for (int n; (n = in.read(buf)) != -1; ) {
                    total += n;
                    // Checked against the stream too: a lying or absent Content-Length is no defence.
                    if (total > 62914560L) throw new IOException("Bundle too large");
                    out.write(buf, 0, n);
                }
            }

            // The file is only unpacked when the computed hex digest matches the requested sha256.
            if (!BundleFiles.sameHash(expectedSha, BundleFiles.hex(md.digest()))) {
                throw new IOException("Checksum mismatch");
            }
            // Unpacks into b-<build>, the directory the returned Entry points at.
            BundleFiles.unzip(zip, outDir);
        } finally {
            conn.disconnect();
            zip.delete();
        }
        // version is never null here because download substitutes "".
        return new Entry(build, version, outDir.getAbsolutePath());
    }

    // ---- housekeeping -------------------------------------------------------------------

    /**
     * Delete every bundle directory except the current, pending and running ones; partial
     * downloads stay while a download runs.
     */
    private void prune(Entry current, Entry pending) {
        // listFiles returns null when the directory does not exist yet, so there is nothing to
        // prune.
        File[] children = bundlesDir().listFiles();
        if (children == null) return;
        Set<String> keep = new LinkedHashSet<>();
        if (current != null) keep.add(new File(current.dir).getAbsolutePath());
        if (pending != null) keep.add(new File(pending.dir).getAbsolutePath());
        if (running != null) keep.add(new File(running.dir).getAbsolutePath());
        for (File child : children) {
            // Partial zips are spared only while downloading is set; once no download runs they
            // are deleted like other unreferenced files.
            if (child.getName().startsWith("download-") && downloading) continue;
            // Paths are compared in absolute form, matching how Entry.dir is built in fetch.
            if (keep.contains(child.getAbsolutePath())) continue;
            BundleFiles.deleteRecursively(child);
        }
    }

    private void writeServerPath(Entry entry) {
        // Uses commit so the value is on disk before the method returns.
        getContext().getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(CAP_SERVER_PATH, entry != null ? entry.dir : "")
            .commit();
    }

    /**
     * Reads the committed list, adds the build and writes it into ed; e.g. "3,5" plus 7 gives
     * "3,5,7", and adding 5 again leaves it unchanged because of the set.
     */
    private void recordFailed(SharedPreferences.Editor ed, int build) {
        Set<Integer> failed = failedBuilds(prefs());
        failed.add(build);
        StringBuilder sb = new StringBuilder();
        for (int b : failed) {
            if (sb.length() > 0) sb.append(',');
            sb.append(b);
        }
        ed.putString(K_FAILED, sb.toString()).putInt(K_LAST_FAILED, build);
    }

    /**
     * Parts that are not integers are skipped; insertion order is kept for getState.
     */
    private static Set<Integer> failedBuilds(SharedPreferences p) {
        Set<Integer> out = new LinkedHashSet<>();
        String raw = p.getString(K_FAILED, "");
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split(",")) {
            try {
                out.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private boolean allowHttp() {
        Bridge bridge = getBridge();
        // False when no bridge exists yet, so plain http is then refused.
        return bridge != null && bridge.getConfig().isMixedContentAllowed();
    }

    private String binaryId() {
        PackageInfo pi = packageInfo();
        if (pi == null) return "unknown";
        // Includes lastUpdateTime, so reinstalling the same version also counts as a new binary.
        return PackageInfoCompat.getLongVersionCode(pi) + ":" + pi.versionName + ":" + pi.lastUpdateTime;
    }

    private PackageInfo packageInfo() {
        try {
            PackageManager pm = getContext().getPackageManager();
            // Uses the PackageInfoFlags overload from API 33 on, and the int-flag form before
            // that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return pm.getPackageInfo(getContext().getPackageName(),
                    PackageManager.PackageInfoFlags.of(0));
            }
            return getPackageInfoLegacy(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private PackageInfo getPackageInfoLegacy(PackageManager pm) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(getContext().getPackageName(), 0);
    }

    private JSObject builtInManifest() {
        try (InputStream in = getContext().getAssets().open("public/gp-bundle.json")) {
            // The buffer is available() bytes, or 4096 if that is 0, capped at 65536; only that
            // many bytes are parsed.
            byte[] buf = new byte[Math.min(in.available() > 0 ? in.available() : 4096, 65536)];
            int n, read = 0;
            while (read < buf.length && (n = in.read(buf, read, buf.length - read)) != -1) {
                read += n;
            }
            // Any read or JSON error yields an empty object, so callers see their defaults.
            return new JSObject(new String(buf, 0, read, "UTF-8"));
        } catch (IOException | JSONException e) {
            return new JSObject();
        }
    }

    /**
     * Resolves a call with only a status string, e.g. {"status":"pending"}.
     */
    private static void resolveStatus(PluginCall call, String status) {
        JSObject out = new JSObject();
        out.put("status", status);
        call.resolve(out);
    }
}
