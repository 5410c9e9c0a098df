package com.peldevo.reader.jni;

import android.graphics.RectF;

/**
 * Data Logics RMRangeInfo JNI class.
 * Stores a RangeInfo to be returned to the reader by JNI.
 * It contains a method to dispose of the native object at the end
 *      
 */
public class RMRangeInfo {

	/** The native pointer's memory address. */
	private long mHandle = 0;

	/**
	 * The class constructor
	 * @param handle the native pointer
	 */
	public RMRangeInfo(long handle) throws IllegalArgumentException
	{
		if (handle == 0) {
			throw new IllegalArgumentException("No native object to attach to!");
		}
		mHandle = handle;
	}

	/**
	 * @return the number of boxes in this range, or 0 if there is no native object
	 */
	public int getBoxCount()
	{
		return mHandle != 0 ? getBoxCountNative(mHandle) : 0;
	}

	/**
	 * @param index the index of the box
	 * @param withTransform whether to apply the transform to the box
	 * @return the box, or <code>null</code> if there is no native object
	 */
	public RectF getBox(int index, boolean withTransform)
	{
		return mHandle != 0 ? (RectF) getBoxNative(mHandle, index, withTransform) : null;
	}

	/**
	 * Release the native <code>RMRangeInfo</code> object
	 */
	public void release()
	{
		// The handle is zeroed, so later calls do not pass a freed handle to native code.
		if (mHandle != 0) {
			releaseNative(mHandle);
			mHandle = 0;
		}
	}

	private native int getBoxCountNative(long handle);

	private native Object getBoxNative(long handle, int index, boolean withTransform);

	private native void releaseNative(long handle);
}
