/*
 * Drives GpUpdater as the page would, over a BundleServer, and checks on disk what each step
 * leaves. Downloads stage a pending bundle, a relaunch runs it as a trial, and ready commits it. A
 * relaunch or the ready timeout without ready rolls it back and marks it failed. The tests also
 * cover useBuiltIn, a new native version clearing everything, and the error code of each bad
 * download.
 */
package ir.zallerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The updater's jobs, from MainActivity's launches, the page's calls (as the page posts them) and
 * relaunches.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own Host. Host.seen is still
     * shared across tests.
     */
    private final Host host = new Host();
    private BundleServer server;
    private File bundles;

    @Before
    public void start() throws Exception {
        server = new BundleServer();
        // The app is launched first because the files folder comes from the bridge's context.
        bundles = new File(host.launch().getContext().getFilesDir(), "gp-bundles");
    }

    @After
    public void stop() {
        // Also releases any request held on slow.zip.
        server.close();
    }

    private void download(int build) throws Exception {
        // Build 5 is served as "b5.zip".
        String name = "b" + build + ".zip";
        JSONObject answer = host.call("download", server.download(name, build, server.serve(name, build)));
        assertEquals("downloaded", answer.getJSONObject("data").getString("status"));
    }

    private JSONObject state() throws Exception {
        return host.call("getState", "{}").getJSONObject("data");
    }

    /** Asserts the bundle Capacitor serves now: its page, and the build getState reports. */
    private void assertServes(int build) throws Exception {
        boolean builtIn = build == 0;
        // Build 0 stands for the built-in bundle in "public"; any other build must be served from
        // gp-bundles/b-<build>.
        assertEquals(builtIn ? "public" : new File(bundles, "b-" + build).getPath(), host.servedFrom());
        String page = host.page();
        assertTrue(page, page.contains(builtIn ? "built-in" : "bundle " + build));
        JSONObject bundle = state().optJSONObject("bundle");
        // A null bundle in getState counts as build 0, the built-in one.
        assertEquals(build, bundle == null ? 0 : bundle.getInt("build"));
    }

    /** Downloads the build, launches it as a trial, and commits it with ready. */
    private void commit(int build) throws Exception {
        download(build);
        // The relaunch is what turns the pending download into a trial.
        host.launch();
        assertServes(build);
        assertTrue(state().getBoolean("trial"));
        assertEquals(build, host.call("ready", "{}").getJSONObject("data").getInt("build"));
    }

    @Test
    public void trialIsCommittedByReady() throws Exception {
        // Makes a folder no state refers to; once 5 is committed and relaunched, it must be gone.
        File stray = new File(bundles, "b-3");
        assertTrue(stray.mkdirs());
        commit(5);
        host.launch();
        assertServes(5);
        assertFalse(state().getBoolean("trial"));
        assertFalse(stray.exists());

        // A current whose folder vanished gives way to the built-in bundle.
        BundleFiles.deleteRecursively(new File(bundles, "b-5"));
        // The folder b-5 was removed under the committed state.
        host.launch();
        assertServes(0);
    }

    @Test
    public void trialEndedBeforeReadyIsRolledBack() throws Exception {
        commit(5);
        download(6);
        host.launch();
        assertServes(6);
        // A second launch with no ready in between rolls the trial back to 5.
        host.launch();
        assertServes(5);
        JSONObject state = state();
        assertEquals("[6]", state.getJSONArray("failed").toString());
        assertEquals(6, state.getInt("lastFailed"));
        assertFalse(new File(bundles, "b-6").exists());
        String sha = server.serve("b6.zip", 6);
        // A build on the failed list is refused even with a valid hash.
        assertEquals("failed", host.call("download", server.download("b6.zip", 6, sha)).getJSONObject("error").getString("code"));

        // A pending whose files are gone is not launched.
        download(8);
        BundleFiles.deleteRecursively(new File(bundles, "b-8"));
        host.launch();
        assertServes(5);
        assertFalse(state().getBoolean("trial"));
    }

    @Test
    public void trialWithoutReadyTimesOutLive() throws Exception {
        commit(5);
        download(7);
        host.launch();
        assertServes(7);
        int loads = Host.seen.size();
        // Runs the app clock past the ready timeout plus a second's margin, so the live rollback
        // falls due without a relaunch.
        Host.advance(Duration.ofMillis(GpUpdaterPlugin.READY_TIMEOUT_MS + 1000));
        // The rollback reloads the app URL in the running WebView.
        assertTrue(Host.seen.subList(loads, Host.seen.size()).contains("load https://localhost"));
        assertServes(5);
        assertEquals("[7]", state().getJSONArray("failed").toString());
        assertFalse(new File(bundles, "b-7").exists());
        // After the rollback, ready commits the restored build 5.
        assertEquals(5, host.call("ready", "{}").getJSONObject("data").getInt("build"));
        host.launch();
        assertServes(5);
    }

    @Test
    public void useBuiltInRunsTheApksBundleNextLaunch() throws Exception {
        commit(5);
        // Pending 0 asks for the built-in bundle at the next launch.
        assertEquals("pending", host.call("useBuiltIn", "{}").getJSONObject("data").getString("status"));
        assertEquals(0, state().getInt("pending"));
        host.launch();
        assertServes(0);
        host.launch();
        // The second launch shows the built-in bundle was committed, not just tried once.
        assertServes(0);
    }

    @Test
    public void newBinaryDropsEveryBundle() throws Exception {
        download(5);
        host.launch();
        // Two launches with no ready mark build 5 failed.
        host.launch();
        assertEquals("[5]", state().getJSONArray("failed").toString());
        commit(6);
        download(7);

        Context context = host.bridge().getContext();
        // Raising the package's versionCode to 2 makes the next launch a new native binary.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        host.launch();
        assertServes(0);
        JSONObject state = state();
        assertTrue(state.isNull("pending"));
        assertEquals("[]", state.getJSONArray("failed").toString());
        assertFalse(bundles.exists());
        // Build 5 downloads again, since the new binary cleared the failed list.
        download(5);
    }

    @Test
    public void downloadStagesTheBundleAsPending() throws Exception {
        String sha = server.serve("b5.zip", 5);
        JSONObject state = state();
        // The expected state of a fresh install: native build 1, built-in build 1, nothing
        // downloaded.
        assertEquals("{\"nativeBuild\":1,\"nativeVersion\":\"1.0\",\"builtInBuild\":1,\"builtInVersion\":\"1.0.0\","
            + "\"bundle\":null,\"trial\":false,\"pending\":null,\"failed\":[],\"lastFailed\":null,\"allowHttp\":false}",
            state.toString());

        // The hash is given in upper case, so this also checks that case is ignored.
        String options = server.download("b5.zip", 5, sha.toUpperCase());
        assertEquals("downloaded", host.call("download", options).getJSONObject("data").getString("status"));
        assertTrue(new File(bundles, "b-5/index.html").isFile());
        // The downloaded zip is deleted once it is unpacked.
        assertFalse(new File(bundles, "download-5.zip").exists());
        assertEquals(5, state().getInt("pending"));
        // Asking again for the build already pending answers "pending" without a new download.
        assertEquals("pending", host.call("download", options).getJSONObject("data").getString("status"));
    }

    @Test
    public void rejectsEachBadDownloadWithItsCode() throws Exception {
        String sha = server.serve("b6.zip", 6);
        server.serve("slow.zip", 7);
        // No sha256 at all.
        assertCode("invalid", "{\"url\":\"" + server.url("b6.zip") + "\",\"build\":6}");
        // A 63-digit hash.
        assertCode("invalid", server.download("b6.zip", 6, sha.substring(1)));
        // Build 0 is refused.
        assertCode("invalid", server.download("b6.zip", 0, sha));
        assertCode("insecure", server.download("b6.zip", 6, sha).replace("https:", "http:"));
        // Requires native build 2 while the app is build 1.
        assertCode("native", server.download("b6.zip", 6, sha).replace("}", ",\"minNativeBuild\":2}"));
        // Swaps every occurrence of the first hex digit for another digit, so the length stays
        // right but the hash no longer matches. The checks below confirm that nothing is left on
        // disk.
        assertCode("download", server.download("b6.zip", 6, sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a')));
        assertFalse(new File(bundles, "b-6").exists());
        assertFalse(new File(bundles, "download-6.zip").exists());
        // The server answers 404 for an unserved name.
        assertCode("download", server.download("missing.zip", 6, sha));
        assertEquals("Bundle too large", assertCode("download", server.download("huge.zip", 6, sha)));

        // A second download while one runs.
        host.post("{\"callbackId\":\"slow\",\"pluginId\":\"GpUpdater\",\"methodName\":\"download\",\"options\":"
            + server.download("slow.zip", 7, sha) + "}");
        assertCode("busy", server.download("b6.zip", 6, sha));
        // Lets the held slow.zip finish.
        server.release.countDown();
    }

    /** Gives the error's message. */
    private String assertCode(String code, String options) throws Exception {
        JSONObject answer = host.call("download", options);
        assertEquals(answer.toString(), code, answer.getJSONObject("error").getString("code"));
        return answer.getJSONObject("error").getString("message");
    }
}
