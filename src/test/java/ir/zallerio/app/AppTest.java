package ir.zallerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsWithBothPluginsAndAnswersThePage() throws Exception {
        Host host = new Host();
        Bridge bridge = host.launch();
        assertNotNull(bridge.getPlugin("GpSystemBars").getInstance());
        assertNotNull(bridge.getPlugin("GpUpdater").getInstance());
        assertEquals("load https://localhost", Host.seen.get(0));
        assertEquals("public", host.servedFrom());
        assertTrue(host.page().contains("built-in"));

        host.post("{\"callbackId\":\"1\",\"pluginId\":\"GpUpdater\",\"methodName\":\"getState\",\"options\":{}}");
        String answer = Host.seen.get(Host.seen.size() - 1);
        assertTrue(answer, answer.contains("\"callbackId\":\"1\"") && answer.contains("\"success\":true"));
        assertTrue(answer, answer.contains("\"builtInBuild\":1"));
    }

    @Test
    public void checkedInIdsNameTheirResources() throws Exception {
        Resources res = new Host().launch().getContext().getResources();
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                assertEquals(f.getName().replace('_', '.'), res.getResourceEntryName(f.getInt(null)).replace('_', '.'));
            }
        }
    }
}
