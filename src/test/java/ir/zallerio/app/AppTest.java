/*
 * Checks a cold start through Host: both plugins load, the first thing the WebView loads is the
 * app URL, the page is served from the built-in "public" bundle, and getState reports build 1. A
 * second test checks that every field of the R classes names a resource entry of the same name.
 */
package ir.zallerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsWithBothPluginsAndAnswersThePage() throws Exception {
        Host host = new Host();
        // Host.seen is static and kept across tests, so only events recorded after this index
        // belong to this launch.
        int from = Host.seen.size();
        Bridge bridge = host.launch();
        assertNotNull(bridge.getPlugin("GpSystemBars").getInstance());
        assertNotNull(bridge.getPlugin("GpUpdater").getInstance());
        assertEquals("load https://localhost", Host.seen.get(from));
        assertEquals("public", host.servedFrom());
        assertTrue(host.page().contains("built-in"));

        JSONObject answer = host.call("getState", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals(1, answer.getJSONObject("data").getInt("builtInBuild"));
    }

    @Test
    public void checkedInIdsNameTheirResources() throws Exception {
        Resources res = new Host().launch().getContext().getResources();
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                // Both sides map '_' to '.', because a resource named with dots gets underscores
                // in its R field name. So Theme_App and Theme.App compare equal.
                assertEquals(f.getName().replace('_', '.'), res.getResourceEntryName(f.getInt(null)).replace('_', '.'));
            }
        }
    }
}
