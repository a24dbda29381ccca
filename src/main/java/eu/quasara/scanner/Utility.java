/*
 * Loads OpenCV and the "nativegray" library once per process, then clears the native target set
 * and copies the "mixedTargets" asset tree into the app's data directory. Each copied file is
 * registered through the native loadTarget, with its base name as the label and a train count of
 * 4. Later calls do no work and return the first outcome.
 */
package eu.quasara.scanner;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.opencv.android.OpenCVLoader;

public class Utility {
	public static String TAG = "UTILITY";
	private static boolean isLoaded = false;
	private static boolean nativeLoaded = false;

	/** Returns whether the native libraries are loaded, that is, whether native methods may run. */
	public static boolean loadOpenCV(Context context){
		// After the first call, later calls skip loading and copying, so targets are registered
		// only once.
		if(!isLoaded){
	     if (!OpenCVLoader.initDebug()) {
		    Log.e(TAG, "OPENCV-Loading crashed");
		    // No native method may run, so no targets are added.
		    isLoaded = true;
		    return false;
		 }
		 else{
		 	System.loadLibrary("nativegray");
		 	nativeLoaded = true;
		 }
		Log.i(TAG, "OpenCV loaded successfully");

		Utility.resetTargets();
		Utility.copyFileOrDir(context, "mixedTargets",4);

		Log.i(TAG, "done with copiing");

	     Log.i(TAG, "Targets added");
	     }
	     // Later calls never retry; a failed load sets it above.
	     isLoaded = true;
	     return nativeLoaded;
	}

	/**
	 * The native call reports success as any non-zero value.
	 */
	private static boolean addTarget(String file, String name, int flag){
		return Utility.loadTarget(file, name, flag) != 0;
	}
	
	/**
	 * An asset path with no children is treated as a file; otherwise the matching directory is
	 * created under /data/data/<package>/ and the method recurses into each entry.
	 */
	private static void copyFileOrDir(Context context, String path, int traincount){
	    AssetManager assetManager = context.getAssets();
	    String assets[] = null;
	    try {
	        assets = assetManager.list(path);
	        if (assets.length == 0) {
	            copyFile(context, path, traincount);
	        } else {
	            String fullPath = "/data/data/" + context.getPackageName() + "/" + path;
	            File dir = new File(fullPath);
	            if (!dir.exists())
	                dir.mkdir();
	            for (int i = 0; i < assets.length; ++i) {
	                copyFileOrDir(context, path + "/" + assets[i], traincount);
	            }
	        }
	    } catch (IOException ex) {
	        Log.e("tag", "I/O Exception", ex);
	    }
	}

	/**
	 * Copies in 1 KB chunks, then registers the file: "mixedTargets/x/stop.png" gets the label
	 * "stop". A name without a dot makes substring throw, so the file is copied but not
	 * registered, and the error is logged.
	 */
	private static void copyFile(Context context, String filename, int traincount) {
	    AssetManager assetManager = context.getAssets();

	    InputStream in = null;
	    OutputStream out = null;
	    String newFileName = null;
	    try {
	        in = assetManager.open(filename);
	        newFileName = "/data/data/" + context.getPackageName() + "/" + filename;
	        out = new FileOutputStream(newFileName);

	        byte[] buffer = new byte[1024];
	        int read;
	        while ((read = in.read(buffer)) != -1) {
	            out.write(buffer, 0, read);
	        }
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;

	        String fn = newFileName.substring(newFileName.lastIndexOf("/")+1);
	        addTarget( newFileName, fn.substring(0, fn.lastIndexOf(".")), traincount);

	    } catch (Exception e) {
	        Log.e("tag", e.getMessage());
	    }  
	}
	
	public static native int loadTarget(String filepath, String label, int traincount);
	public static native int resetTargets();
}
