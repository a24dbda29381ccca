/*
 * Drives the scanner app end to end in Robolectric. @Before resets the warning switch and starts
 * MainActivity. Each test then calls the plugin as the page would, builds the Opencvpart activity
 * from the intent the plugin started, feeds it camera frames and hands its result back to
 * MainActivity. The helpers share state through fields: run() records scanIntent, which handBack()
 * later needs, so a scan is handed back after its own run(). The page's side is read from the
 * WebView's last loaded javascript: URL, and delayed scanner work is reached by idling the main
 * looper.
 */
package eu.quasara.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import at.kfv.stopandgov2.MainActivity;
import eu.quasara.phonegap.ScannerPhoneGap;
import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job as a user runs it: the test plays the web page (calls through Cordova's plugin manager)
 * and the activity manager; Robolectric plays Android and the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Each key comes back as a string extra of the scanner's intent, so the JSON true of rtl
     * arrives as the text "true". The other values are the texts the warning views and the
     * continue dialog must show.
     */
    static final String OPTIONS = "{\"rtl\":true,\"nav_title\":\"Scanner\",\"title\":\"Caution\","
            + "\"text\":\"Keep your eyes on the road.\",\"button\":\"Understood\",\"dialogText\":\"Nothing yet\","
            + "\"dialogRescan\":\"Rescan\",\"dialogOverview\":\"Overview\"}";

    MainActivity main;
    CordovaWebView appView;
    ScannerPhoneGap plugin;
    /**
     * Set by run() and read by handBack(), so it always holds the intent of the latest run.
     */
    Intent scanIntent;

    /** Records the first answer the plugin gives the web page. */
    static class Answer extends CallbackContext {
        /**
         * Stays null until the plugin answers; later answers are dropped, so a second call on the
         * same callback cannot overwrite the first.
         */
        PluginResult result;

        Answer(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (result == null) result = pluginResult;
        }

        /**
         * Both checks read result directly, so calling them before the plugin has answered throws
         * a NullPointerException instead of failing an assertion.
         */
        boolean succeeded() {
            return result.getStatus() == PluginResult.Status.OK.ordinal();
        }

        boolean errorZero() {
            // This is how the plugin says no: status ERROR with a message that encodes to 0.
            return result.getStatus() == PluginResult.Status.ERROR.ordinal() && "0".equals(result.getMessage());
        }
    }

    /** Android starts the app, as after install; returns once the plugin has loaded. */
    static MainActivity startApp() throws InterruptedException {
        // The plugin copies its targets under this folder (StartTest finds them in mixedTargets),
        // so the folder is made before the activity starts.
        new File("/data/data/at.kfv.stopandgov2").mkdirs();
        // The threads alive now are remembered, so that only the threads the start creates are
        // joined below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each new loader gets up to 30 seconds. A loader still running after that is left behind
        // without an error.
        for (Thread loader : Thread.getAllStackTraces().keySet()) {
            // The plugin loads on a plain new Thread(); Cordova's pools stay alive.
            if (!before.contains(loader) && loader.getName().startsWith("Thread-")) loader.join(30000);
        }
        return main;
    }

    @Before
    public void start() throws Exception {
        // showWarning is static, and run() turns it to "false" after the first scan. Resetting it
        // here gives every test a first scan that shows the warning.
        ReflectionHelpers.setStaticField(ScannerPhoneGap.class, "showWarning", "true");
        main = startApp();
        // appView is a protected field of CordovaActivity, so it is read by reflection; its plugin
        // manager is the route that the page's calls take.
        appView = ReflectionHelpers.getField(main, "appView");
        plugin = (ScannerPhoneGap) appView.getPluginManager().getPlugin("ScannerPhoneGap");
    }

    @After
    public void resetSwitches() {
        // These switches are static, so a test that turns one on must not leave it on for the
        // tests after it.
        Opencvpart.TEST_WITH_IMAGES = false;
        Opencvpart.DRAW_RESULTS = false;
    }

    /**
     * The permission is granted to the application, which both MainActivity and the scanner check;
     * tests that skip this call exercise the permission request.
     */
    void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The web page calls run; returns the start the plugin asks Android for. */
    ShadowActivity.IntentForResult run() {
        // Passes callback id "run" and the raw JSON args string, as the bridge would. If the
        // plugin starts no activity, started is null and the next line throws.
        appView.getPluginManager().exec("ScannerPhoneGap", "run", "run", "[" + OPTIONS + "]");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        scanIntent = started.intent;
        return started;
    }

    /** The web page calls run; Android starts the scanner it asks for. */
    Opencvpart scan() {
        return Robolectric.buildActivity(Opencvpart.class, run().intent).setup().get();
    }

    String lastUrl() {
        // The plugin reports to the page by loading javascript: URLs, so the last loaded URL is
        // what the page last heard.
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    /** Android hands the finished scanner's result to the app; returns the web view's last URL. */
    String handBack(Opencvpart scanner) {
        ShadowActivity finished = shadowOf(scanner);
        // The result is matched to the request through scanIntent.
        shadowOf(main).receiveResult(scanIntent, finished.getResultCode(), finished.getResultIntent());
        return lastUrl();
    }

    static Camera camera(Opencvpart scanner) {
        // The private camera of the JavaCameraView stub. It stays null until the view connects,
        // which needs the permission and a visible view that has a size.
        return ReflectionHelpers.getField(scanner.findViewById(R.id.opencv_part_java_surface_view), "mCamera");
    }

    /** The camera delivers a grey NV21 frame. */
    static void show(Opencvpart scanner, Mat gray) {
        // NV21 holds a full Y plane followed by a half-size chroma plane: 640x480 gives 307200 +
        // 153600 = 460800 bytes.
        byte[] nv21 = new byte[gray.rows() * gray.cols() * 3 / 2];
        // 128 is the neutral chroma value, so the chroma bytes add no colour and the frame stays
        // grey.
        Arrays.fill(nv21, (byte) 128);
        // Copies the grey image over the Y plane. gray must be 8-bit single-channel and match the
        // camera's preview size, because the view rebuilds the Mat at that size.
        gray.get(0, 0, nv21);
        // The callback runs at once on this thread, so the scanner has handled the frame by the
        // time show returns.
        shadowOf(camera(scanner)).invokePreviewCallback(nv21);
    }

    static Mat plain() {
        return new Mat(480, 640, CvType.CV_8UC1, new Scalar(190));
    }

    static void idleFor(int seconds) {
        // Advances the main looper's clock, which runs tasks posted with a delay, such as the
        // scanner's ten-second dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void cameraAvailableAnswersByTheCameraFeature() throws Exception {
        grantCamera();
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Answer answer = new Answer(appView);
        // The permission is already granted, so the answer depends on the camera feature alone.
        assertTrue(plugin.execute("cameraAvailable", new JSONArray(), answer));
        assertTrue(answer.succeeded());

        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        answer = new Answer(appView);
        plugin.execute("cameraAvailable", new JSONArray(), answer);
        assertTrue(answer.errorZero());
    }

    /** Without permission the plugin asks, and answers when Android hands back the user's choice. */
    Answer askWithoutPermission(int choice) throws Exception {
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Answer answer = new Answer(appView);
        assertTrue(plugin.execute("cameraAvailable", new JSONArray(), answer));
        // There is no answer yet: the plugin waits for the user's choice before it calls back.
        assertNull(answer.result);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The result is delivered through the activity, as Android would deliver it, and Cordova
        // passes it on to the plugin that asked.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {choice});
        return answer;
    }

    @Test
    public void cameraAvailableWithoutPermissionSucceedsWhenGranted() throws Exception {
        assertTrue(askWithoutPermission(PackageManager.PERMISSION_GRANTED).succeeded());
    }

    @Test
    public void cameraAvailableWithoutPermissionFailsWhenDenied() throws Exception {
        assertTrue(askWithoutPermission(PackageManager.PERMISSION_DENIED).errorZero());
    }

    @Test
    public void runOpensTheScannerWithTheOptionsAndTheWarningOnlyOnce() {
        NativeToJsMessageQueue toPage = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        // Without an active bridge mode the queue drops every message and popAndEncode returns
        // null anyway. A mode is set so that the null check below means something.
        toPage.setBridgeMode(0);
        ShadowActivity.IntentForResult started = run();
        assertNull("no callback, so no invalid-action error", toPage.popAndEncode(false));
        assertEquals(1000, started.requestCode);
        assertEquals(Opencvpart.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("true", started.intent.getStringExtra("showWarning"));
        assertEquals("true", started.intent.getStringExtra("rtl"));
        String[][] extras = {{"nav_title", "Scanner"}, {"title", "Caution"}, {"text", "Keep your eyes on the road."},
                {"button", "Understood"}, {"dialogText", "Nothing yet"}, {"dialogRescan", "Rescan"}, {"dialogOverview", "Overview"}};
        for (String[] extra : extras) {
            assertEquals(extra[1], started.intent.getStringExtra(extra[0]));
        }

        // A second run in the same test finds the static switch already flipped, so the warning is
        // offered only once until @Before resets it.
        assertEquals("false", run().intent.getStringExtra("showWarning"));
    }

    @Test
    public void theFirstScanShowsTheWarningAndWaitsForItsButton() {
        grantCamera();
        Opencvpart scanner = scan();
        View warning = scanner.findViewById(R.id.opencv_part_warning);
        TextView title = scanner.findViewById(R.id.warning_title);
        TextView text = scanner.findViewById(R.id.warning_text);
        TextView button = scanner.findViewById(R.id.hideLayout);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("Caution", title.getText().toString());
        assertEquals("Keep your eyes on the road.", text.getText().toString());
        assertEquals("Understood", button.getText().toString());
        assertEquals("Scanner", ((TextView) scanner.findViewById(R.id.nav_title)).getText().toString());
        assertEquals(View.TEXT_DIRECTION_RTL, text.getTextDirection());
        assertNotEquals(title.getTypeface(), text.getTypeface());

        // While the warning is up, even a frame with a stop sign must not end the scan.
        show(scanner, RecogniserTest.stopSign());
        assertFalse(scanner.isFinishing());

        button.performClick();
        assertEquals(View.INVISIBLE, warning.getVisibility());
        show(scanner, RecogniserTest.stopSign());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aFrameShowingATargetEndsALaterScanWithItsName() throws Exception {
        grantCamera();
        // The switch is set before run(), so this scan starts without the warning and the first
        // frame is already recognised.
        ReflectionHelpers.setStaticField(ScannerPhoneGap.class, "showWarning", "false");
        Opencvpart scanner = scan();
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.opencv_part_warning).getVisibility());

        show(scanner, plain());
        assertFalse(scanner.isFinishing());
        show(scanner, RecogniserTest.stopSign());
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertTrue(result.getBooleanExtra("results", false));
        assertArrayEquals(new String[] {"stop"}, result.getStringArrayExtra("Recognised"));
        // The labels reach the page URL-encoded as a JSON array: ["stop"] becomes %5B%22stop%22%5D
        // inside scannerSuccess(...).
        assertEquals("javascript:app.scannerModel().scannerSuccess(" + URLEncoder.encode("[\"stop\"]", "UTF-8") + ");",
                handBack(scanner));
    }

    @Test
    public void afterTenSecondsTheDialogOffersRescanAndOverview() {
        grantCamera();
        ReflectionHelpers.setStaticField(ScannerPhoneGap.class, "showWarning", "false");
        // The scanner is recreated after setup, as after a screen turn, so the test can show that
        // only the new instance's dialog comes up.
        ActivityController<Opencvpart> turned = Robolectric.buildActivity(Opencvpart.class, run().intent).setup();
        AlertDialog beforeTurn = turned.get().continueDialog;
        Opencvpart scanner = turned.recreate().get();
        idleFor(10);
        // The old instance's dialog must not appear after the turn.
        assertFalse(beforeTurn.isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(scanner.continueDialog, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Rescan", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Overview", dialog.getListView().getAdapter().getItem(1));
        // While the dialog shows, frames are not recognised.
        show(scanner, RecogniserTest.stopSign());
        assertFalse(scanner.isFinishing());

        // Rescan closes the dialog and starts the ten-second wait again; the same dialog object is
        // shown the next time.
        shadowOf(dialog).clickOnItem(0);
        assertFalse(dialog.isShowing());
        show(scanner, plain());
        idleFor(10);
        assertTrue(dialog.isShowing());

        shadowOf(dialog).clickOnItem(1);
        assertTrue(scanner.isFinishing());
        // Overview ends the scan with loadOverview instead of results, and the page is told to
        // open the sign overview.
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra("loadOverview", false));
        assertEquals("javascript:app.scannerModel().loadSignOverview();", handBack(scanner));
    }

    @Test
    public void aLoadHistoryResultOpensTheHistory() {
        // No scanner is needed here: any OK result that carries loadHistory makes MainActivity
        // send the page to its history.
        shadowOf(main).receiveResult(run().intent, Activity.RESULT_OK, new Intent().putExtra("loadHistory", true));
        assertEquals("javascript:app.scannerModel().scannerLoadHistory();", lastUrl());
    }

    @Test
    public void backEndsTheScanEmptyAndThePageHearsNothing() {
        grantCamera();
        // The URL is captured before any scan, so the later check shows that a back press loads
        // nothing new.
        String launched = lastUrl();
        Opencvpart byIcon = scan();
        byIcon.findViewById(R.id.nav_action_back).performClick();
        Opencvpart byKey = scan();
        byKey.onBackPressed();
        for (Opencvpart scanner : new Opencvpart[] {byIcon, byKey}) {
            assertTrue(scanner.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            assertFalse(shadowOf(scanner).getResultIntent().hasExtra("results"));
            // A back press leaves an empty array in Recognised, not a missing extra.
            assertEquals(0, shadowOf(scanner).getResultIntent().getStringArrayExtra("Recognised").length);
            assertEquals(launched, handBack(scanner));
        }
    }

    @Test
    public void theScannerAsksForTheCameraAndEndsEmptyWhenDenied() {
        // No grantCamera() call, so the scanner has to ask for the permission itself.
        Opencvpart scanner = scan();
        View cameraView = scanner.findViewById(R.id.opencv_part_java_surface_view);
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertEquals(View.INVISIBLE, cameraView.getVisibility());
        // Without the permission the view stays invisible, so the camera stub never connects.
        assertNull(camera(scanner));

        grantCamera();
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting makes the view visible, which connects the camera and starts its preview.
        assertEquals(View.VISIBLE, cameraView.getVisibility());
        assertTrue(shadowOf(camera(scanner)).isPreviewing());

        Opencvpart denied = scan();
        // The second scanner is answered with the first scanner's request code.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertFalse(shadowOf(denied).getResultIntent().hasExtra("results"));
    }

    @Test
    public void testImageModeShowsTheAssetFramesInTurn() {
        grantCamera();
        // With this switch the scanner recognises the app's asset images instead of the camera
        // frames it is shown.
        Opencvpart.TEST_WITH_IMAGES = true;
        Opencvpart warned = scan();
        assertEquals(new org.opencv.core.Size(640, 480), warned.currentDrawable.size());
        View cameraArea = warned.findViewById(R.id.scanner_camera_rellayout);
        // Three taps on the camera area, while the warning is still up, move to the asset that
        // holds a yield sign.
        for (int tap = 0; tap < 3; tap++) cameraArea.performClick();
        warned.findViewById(R.id.hideLayout).performClick();
        // The plain camera frame only starts the cycle; what is recognised is the current asset.
        show(warned, plain());
        assertArrayEquals(new String[] {"yield"}, shadowOf(warned).getResultIntent().getStringArrayExtra("Recognised"));

        // A new scanner starts again from the asset that gives stop.
        Opencvpart later = scan();
        show(later, plain());
        assertArrayEquals(new String[] {"stop"}, shadowOf(later).getResultIntent().getStringArrayExtra("Recognised"));
    }

    @Test
    public void drawResultsModeBoxesTheHitsInsideTheSnapRegion() {
        grantCamera();
        Opencvpart.DRAW_RESULTS = true;
        Opencvpart scanner = scan();
        Mat gray = RecogniserTest.stopSign();
        Mat rgba = new Mat();
        Imgproc.cvtColor(gray, rgba, Imgproc.COLOR_GRAY2RGBA);
        // onCameraFrame is called directly with a hand-made frame, so the Mat it returns can be
        // inspected; the stub view never draws that Mat.
        Mat shown = scanner.onCameraFrame(new org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                return gray;
            }
        });
        assertFalse(scanner.isFinishing());
        Mat green = new Mat();
        // The drawn box is made of pure green pixels: within 5 of (0, 255, 0) in each colour
        // channel, with any alpha.
        Core.inRange(shown, new Scalar(0, 250, 0, 0), new Scalar(5, 255, 5, 255), green);
        // An empty mask gives a 0x0 rect at the origin, which fails the region check below.
        Rect box = Imgproc.boundingRect(green);
        // br() is one past the last pixel, so it may sit on the region's far edge at (440, 360).
        // That is why its rect is 241 wide.
        assertTrue(new Rect(200, 120, 240, 240).contains(box.tl()) && new Rect(200, 120, 241, 241).contains(box.br()));
        // stopSign() centres the sign at (320, 240), so the centre of the box must fall within 10
        // pixels of that point.
        assertEquals(320, box.x + box.width / 2, 10);
        assertEquals(240, box.y + box.height / 2, 10);
    }
}
