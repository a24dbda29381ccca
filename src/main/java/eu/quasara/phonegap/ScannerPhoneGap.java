/*
 * Connects JavaScript calls to a native camera scanning activity. initialize starts loading OpenCV
 * on a background thread. execute answers "cameraAvailable" by checking the camera feature, the
 * runtime permission and whether the camera can be opened. It answers "run" by copying text
 * options from the first argument into an Intent and starting Opencvpart for a result.
 * onActivityResult passes the activity's outcome to the page by loading javascript: URLs, and
 * onRequestPermissionResult answers the callback that cameraAvailable stored while the permission
 * was being requested.
 */
package eu.quasara.phonegap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import eu.quasara.scanner.Opencvpart;
import eu.quasara.scanner.Utility;

import java.net.URLEncoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerPhoneGap extends CordovaPlugin
{
    /**
     * onActivityResult handles only results that carry this request code.
     */
    public final int REQUEST_CODE_RECOGNISE = 1000;
    CordovaWebView mWebView;
    CordovaInterface mCordova;
    public final String TAG = "ScannerPGPlugin";

    /**
     * Static, so it keeps its value for the whole process, even across plugin instances: it is
     * "true" for the first run and "false" after that.
     */
    private static String showWarning = "true";

    CallbackContext cc;
    /**
     * Set only when cameraAvailable has to ask for the camera permission;
     * onRequestPermissionResult later answers this callback.
     */
    private CallbackContext camerAvailabilityCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mCordova = cordova;
        mWebView = webView;

        final Context appContext = this.cordova.getActivity().getApplicationContext();
        // Loading runs on its own thread, so initialize returns without waiting for OpenCV.
        Thread scannerInitialisationThread = new Thread() {
            public void run() {
                Utility.loadOpenCV(appContext);
            }
        };
        scannerInitialisationThread.start();

        Log.i(TAG, "Targets added");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if ("init".equals(action)) {

        }

        if ("cameraAvailable".equals(action)) {
            // A device without a camera feature gets error(0).
            if(this.cordova.getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // From Android M on, if the camera permission is missing, the callback is saved
                // and the answer is left to onRequestPermissionResult. That method does not check
                // the request code 1234.
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.cordova.getActivity().getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    camerAvailabilityCallback = callbackContext;
                    mCordova.requestPermission(this, 1234, Manifest.permission.CAMERA);
                    return true;
                }
                // Camera and permission are both present, so success depends only on whether
                // Camera.open() works right now.
                if (!isCameraUsebyApp()) {
                    callbackContext.success();
                } else {
                    callbackContext.error(0);
                }
            } else {
                callbackContext.error(0);
            }
        }

        if ("run".equals(action)) {

            // optJSONObject gives null when the first argument is missing or is not an object.
            JSONObject object = args.optJSONObject(0);

            Log.d(TAG, "object: "+args.toString());

            //ensure that the object is not null
            if (object == null) { object = new JSONObject(); }

            // Sends the activity's result back to this plugin's onActivityResult.
            cordova.setActivityResultCallback(this);
            cc = callbackContext;

            Context appContext = this.cordova.getActivity().getApplicationContext();
            Intent i = new Intent(appContext, Opencvpart.class);

            //Only the first scan gets showWarning set to "true"
            i.putExtra("showWarning", showWarning);
            showWarning = "false";

            // getBoolean and getString throw on a missing key, so every extra after the first
            // missing key is skipped. For example, an empty object adds no extras and only logs
            // the error, but the activity is still started.
            try
            {
                Log.d(TAG, "object: "+object.getBoolean("rtl"));
                if(object.getBoolean("rtl")) {
                    i.putExtra("rtl", "true");
                }
                Log.d(TAG, "object: "+object.getString("nav_title"));
                i.putExtra("nav_title", object.getString("nav_title"));
                Log.d(TAG, "object: "+object.getString("title"));
                i.putExtra("title", object.getString("title"));
                Log.d(TAG, "object: "+object.getString("text"));
                i.putExtra("text", object.getString("text"));
                Log.d(TAG, "object: "+object.getString("button"));
                i.putExtra("button", object.getString("button"));
                Log.d(TAG, "object: "+object.getString("dialogText"));
                i.putExtra("dialogText", object.getString("dialogText"));
                Log.d(TAG, "object: "+object.getString("dialogRescan"));
                i.putExtra("dialogRescan", object.getString("dialogRescan"));
                Log.d(TAG, "object: "+object.getString("dialogOverview"));
                i.putExtra("dialogOverview", object.getString("dialogOverview"));
            }

            catch (JSONException e) {
                Log.e(TAG, "Initialisation failed!");
                Log.e(TAG, e.toString());
            }

            cordova.getActivity().startActivityForResult(i, REQUEST_CODE_RECOGNISE);
        }

        // "run" and "cameraAvailable" always count as handled. Any other action, including "init",
        // gets the result of super.execute.
        return "run".equals(action) || "cameraAvailable".equals(action) || super.execute(action, args, callbackContext);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.i("SCANNER","runOnActivityResult");

        // Results that are not RESULT_OK are ignored, and no outcome goes through cc. Outcomes
        // reach the page only as JavaScript calls.
        if (requestCode == REQUEST_CODE_RECOGNISE) {
            if (resultCode == Activity.RESULT_OK) {
                // The flags are checked in this order: results first, then loadHistory, then
                // loadOverview. Only the first true flag acts.
                if (intent.getBooleanExtra("results", false)) {
                    String[] output = intent.getStringArrayExtra("Recognised");

                    JSONArray jsa = new JSONArray();
                    for(String res: output) {
                        jsa.put(res);
                    }
                    // The JSON array is form-URL-encoded before it goes into the call. For
                    // example, ["A"] becomes %5B%22A%22%5D, and spaces become '+'.
                    mWebView.loadUrl("javascript:app.scannerModel().scannerSuccess(" + URLEncoder.encode(jsa.toString()) + ");");

                } else if (intent.getBooleanExtra("loadHistory", false)) {
                    mWebView.loadUrl("javascript:app.scannerModel().scannerLoadHistory();");
                } else if (intent.getBooleanExtra("loadOverview", false)) {
                    mWebView.loadUrl("javascript:app.scannerModel().loadSignOverview();");
                }
            }
        }
    }


    // Treats a failing Camera.open() as the camera being in use
    private boolean isCameraUsebyApp() {
        // release() in finally frees the camera after a successful open, so this check does not
        // keep it.
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return true;
        }finally{
            if (camera != null) camera.release();
        }
        return false;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        // The loop stops at the first denied or granted entry, so only that entry decides the
        // answer. An empty grantResults array leaves the callback unanswered.
        for (int r:grantResults)
        {
            if (r == PackageManager.PERMISSION_DENIED) 
            {
                camerAvailabilityCallback.error(0);
                break;
            }
            if (r == PackageManager.PERMISSION_GRANTED)
            {
                camerAvailabilityCallback.success();
                break;
            }
        }

    }

}
