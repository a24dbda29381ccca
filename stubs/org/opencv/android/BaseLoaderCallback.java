/*
 * Stand-in for OpenCV's Android glue (the OpenCV Manager callback), which is not served for the
 * host JVM: only the members this project calls.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context appContext) {
    }

    @Override
    public void onManagerConnected(int status) {
        // This stub only logs; OpenCV's callback shows a failure dialog.
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV was not loaded, status " + status);
        }
    }
}
