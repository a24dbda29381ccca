/*
 * Stand-in for OpenCV's Android glue (the OpenCV Manager callback), which is not served for the
 * host JVM: only the members this project calls.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    /** OpenCV is loaded. */
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
