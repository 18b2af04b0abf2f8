package ir.zallerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 and J3: getState and download, posted as the page posts them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Host host = new Host();
    private BundleServer server;
    private File bundles;

    @Before
    public void start() throws Exception {
        server = new BundleServer();
        bundles = new File(host.launch().getContext().getFilesDir(), "gp-bundles");
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void downloadStagesTheBundleAsPending() throws Exception {
        String sha = server.serve("b5.zip", 5);
        JSONObject state = host.call("getState", "{}").getJSONObject("data");
        assertEquals("{\"nativeBuild\":1,\"nativeVersion\":\"1.0\",\"builtInBuild\":1,\"builtInVersion\":\"1.0.0\","
            + "\"bundle\":null,\"trial\":false,\"pending\":null,\"failed\":[],\"lastFailed\":null,\"allowHttp\":false}",
            state.toString());

        String options = server.download("b5.zip", 5, sha.toUpperCase());
        assertEquals("downloaded", host.call("download", options).getJSONObject("data").getString("status"));
        assertTrue(new File(bundles, "b-5/index.html").isFile());
        assertFalse(new File(bundles, "download-5.zip").exists());
        assertEquals(5, host.call("getState", "{}").getJSONObject("data").getInt("pending"));
        assertEquals("pending", host.call("download", options).getJSONObject("data").getString("status"));
    }

    @Test
    public void rejectsEachBadDownloadWithItsCode() throws Exception {
        String sha = server.serve("b6.zip", 6);
        server.serve("slow.zip", 7);
        assertCode("invalid", "{\"url\":\"" + server.url("b6.zip") + "\",\"build\":6}");
        assertCode("invalid", server.download("b6.zip", 6, sha.substring(1)));
        assertCode("invalid", server.download("b6.zip", 0, sha));
        assertCode("insecure", server.download("b6.zip", 6, sha).replace("https:", "http:"));
        assertCode("native", server.download("b6.zip", 6, sha).replace("}", ",\"minNativeBuild\":2}"));
        assertCode("download", server.download("b6.zip", 6, sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a')));
        assertFalse(new File(bundles, "b-6").exists());
        assertFalse(new File(bundles, "download-6.zip").exists());
        assertCode("download", server.download("missing.zip", 6, sha));
        assertEquals("Bundle too large", assertCode("download", server.download("huge.zip", 6, sha)));

        // A second download while one runs.
        host.post("{\"callbackId\":\"slow\",\"pluginId\":\"GpUpdater\",\"methodName\":\"download\",\"options\":"
            + server.download("slow.zip", 7, sha) + "}");
        assertCode("busy", server.download("b6.zip", 6, sha));
        server.release.countDown();
    }

    /** Gives the error's message. */
    private String assertCode(String code, String options) throws Exception {
        JSONObject answer = host.call("download", options);
        assertEquals(answer.toString(), code, answer.getJSONObject("error").getString("code"));
        return answer.getJSONObject("error").getString("message");
    }
}
