/*
 * Stand-in for OpenCV's Android glue, which is not served for the host JVM: loads the Java
 * natives of the OpenCV on the machine.
 */
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {
    /** Loads OpenCV's natives into the process: true when they are loaded. */
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
