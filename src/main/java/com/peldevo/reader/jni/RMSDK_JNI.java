/*
 * Loading the class loads the native library. A constructor call then records the shared context
 * for all JNI classes and this instance's display metrics. initRMSDK passes the device density,
 * together with the caller's names and paths, to native initialization, so an instance must be
 * constructed before initRMSDK is called.
 */
package com.peldevo.reader.jni;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Data Logics RMSDK_JNI class. Loads the native RMSDK library and initializes RMSDK.
 * Every other class of this package with native methods (the RM*Flags classes call theirs
 * in their static initializers) may only be used once this class has been loaded.
 */
public class RMSDK_JNI {

	static {
		// If the library cannot be loaded, this throws UnsatisfiedLinkError, the class fails to
		// initialize, and none of its native methods can be reached.
		System.loadLibrary("rmsdkjni");
	}

	/** The application context, for the JNI classes that need resources. */
	private static Context mContext;

	/** Display metrics of the device, handed to RMSDK at initialization. */
	private DisplayMetrics mDisplayMetrics;

	public RMSDK_JNI(Context context, DisplayMetrics dm) {
		// This is static and overwritten by every construction, so getContext returns null before
		// the first one.
		RMSDK_JNI.mContext = context;
		mDisplayMetrics = dm;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Initializes RMSDK. The thread that calls this is the one RMSDK may be used from afterwards.
	 */
	public void initRMSDK(String appName, String appID, String clientOS, String language, String xmlFileStoragePath, String fulfilledBookPath) {
		// Only densityDpi is taken from the metrics, so dm must be non-null by the time this runs.
		initRMSDKNative(appName, appID, clientOS, language, xmlFileStoragePath, fulfilledBookPath, mDisplayMetrics.densityDpi);
	}

	private native void initRMSDKNative(String appName, String appID, String clientOS, String language, String xmlFileStoragePath, String fulfilledBookPath, int dpi);

	/**
	 * Checks that the caller runs on the thread that initialized RMSDK.
	 */
	public static native void checkThread();
}
