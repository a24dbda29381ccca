/*
 * Runs the plain app start once and checks what it leaves behind. The target PNGs are copied into
 * the app folder and registered for recognition, with no call to Utility.loadOpenCV. The plugin is
 * bound to the started activity and to its web view.
 */
package eu.quasara.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.kfv.stopandgov2.MainActivity;
import eu.quasara.phonegap.ScannerPhoneGap;
import java.io.File;
import java.util.List;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 1, in a process of its own: the start creates the plugin, which loads the targets. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCreatesThePluginWhichRegistersTheTargets() throws Exception {
        // Old copies are deleted first, so any files found later must come from this start;
        // listFiles gives null when the folder does not exist yet.
        File[] copies = new File(RecogniserTest.TARGETS).listFiles();
        for (File copy : copies == null ? new File[0] : copies) copy.delete();

        MainActivity main = JobsTest.startApp();

        for (String target : new String[] {"railway_crossing", "stop", "yield"}) {
            assertTrue(new File(RecogniserTest.TARGETS + target + ".png").isFile());
        }
        assertEquals(List.of("stop"), RecogniserTest.scanner().recognise(RecogniserTest.stopSign(), 0));
        CordovaWebView appView = ReflectionHelpers.getField(main, "appView");
        CordovaPlugin plugin = appView.getPluginManager().getPlugin("ScannerPhoneGap");
        assertTrue(plugin instanceof ScannerPhoneGap);
        assertSame(main, plugin.cordova.getActivity());
        assertSame(appView, plugin.webView);
    }
}
