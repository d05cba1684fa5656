/*
 * Two smoke checks. One starts the app host and calls one cheap method on each of the three native
 * plugins through the bridge, expecting success. The other walks every nested class of R and
 * checks that each field's integer resolves to a resource whose entry name and type match the
 * field and its class.
 */
package id.tellavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherStartsMainActivityAndEachPluginAnswersThroughTheBridge() throws Exception {
        Host host = new Host(false);
        for (String plugin : new String[] {"TellavelCamera", "TellavelStore", "TellavelVideo"}) {
            // The video plugin has no isAvailable, so it is asked for ruang instead.
            String method = plugin.equals("TellavelVideo") ? "ruang" : "isAvailable";
            assertTrue(plugin, host.call(plugin, method, "{}").getBoolean("success"));
        }
        host.stop();
    }

    @Test
    public void everyResourceOfRHasItsNumber() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                String name = resources.getResourceEntryName(field.getInt(null));
                // Resource entry names may hold dots but field names cannot, so dots become
                // underscores before comparing: an entry "a.b" matches a field a_b.
                assertEquals(field.getName(), name.replace('.', '_'));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(field.getInt(null)));
            }
        }
    }
}
