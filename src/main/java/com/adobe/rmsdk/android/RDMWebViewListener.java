/*
 * Static native entry points for reader events. Each call takes the listener's native pointer
 * first, so the native side can find the listener to call. Event data comes in as strings.
 */
package com.adobe.rmsdk.android;

/**
 * Native side of the reader web view: {@link RDMWebViewController} hands each reader event to the
 * native listener whose pointer it was created with.
 */
public class RDMWebViewListener {

    public static native void onPageChanged(long listenerNativePtr, String currentPagesInfo);

    public static native void onSettingsApplied(long listenerNativePtr);

    public static native void onGenericHostCallback(long listenerNativePtr, String msg);

    public static native void onReaderInitialized(long listenerNativePtr);

    public static native void onMediaOverlayStatusChanged(long listenerNativePtr, String status);
}
