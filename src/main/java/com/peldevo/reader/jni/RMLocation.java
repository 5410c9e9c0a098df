package com.peldevo.reader.jni;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Data Logics RMLocation JNI class.
 * 
 */
public class RMLocation implements Comparable<RMLocation>
{
	// Data members.
	
	/** The native pointer's memory address. */
	private long mHandle;
	private static final String TAG = "DL Reader [RMLocation] ";
	
	/**
	 * The value -1.0 marks "not yet fetched", so the position is read from native code lazily and
	 * then cached.
	 */
	private double		mPagePosition;
	private String	mBookmark;
	
	// Public methods.
	
	/**
	 * The class constructor method
	 * @param handle
	 * @throws Exception if the native object isn't valid
	 */
	public RMLocation(long handle) throws Exception
	{
		// Fields are reset before the check, so a zero handle throws before anything is attached.
		mHandle = 0;
		mPagePosition = -1.0;
		mBookmark = null;
		
		if (handle == 0) {
			throw new Exception("No native object to attach to!");
		}

		mHandle = handle;
	}
	
    /**
     * The percentage into the current page that this location is.
     * @return A floating point number between 0.0 and 1.0, inclusive,
     *   that indicates how far into the current page this location is.
     *   0.0 indicates that it is at the start of the page and 1.0
     *   indicates that it is at the end of the page.
     */
	public double getPagePosition()
	{
		// Once released (handle 0), an unfetched position stays -1.0; a fetched value remains
		// cached after release.
		if (mHandle != 0 && mPagePosition == -1.0)
		{
			RMSDK_JNI.checkThread();
			mPagePosition = getPagePositionNative(mHandle);
		}

		return mPagePosition;
	}
	
    /**
     * The <code>Bookmark</code> for this location.
     * @return An Adobe <code>Bookmark</code> that indicates the path in the HTML
     *   for this object to the text that is associated with {@link RMLocation#getPagePosition} 
     */
	public String getBookmark()
	{
		// A null result from native code is not cached, so the lookup repeats on the next call.
		if (mHandle != 0 && mBookmark == null)
		{
			RMSDK_JNI.checkThread();
			mBookmark = getBookmarkNative(mHandle);
		}

		return mBookmark;
	}
	
	/**
	 * Compares this object with the specified object for order. Returns a negative integer,
	 * zero, or a positive integer as this object is less than, equal to, or greater than
	 * the specified object.<p/>
	 * 
	 * @param another the object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object is less than,
	 * 	equal to, or greater than the specified object.
	 * @throws AssertionFailedError if the Comparison failed
	 */
	@Override
	public int compareTo(RMLocation another) throws AssertionFailedError
	{
		// -2 is left in place when either handle is zero, which makes the assertion below fail.
		int result = -2;
		
		if (mHandle != 0 && another.getHandle() != 0)
		{
			RMSDK_JNI.checkThread();
			result = compareNative(mHandle, another.getHandle());
		}

		// Any result other than -1, 0 or 1, including a released location, throws
		// AssertionFailedError instead of returning.
		Assert.assertTrue((result == -1) || (result == 0) || (result == 1));
		return result;
	}

	/**
	 * Returns the native handle for this RMLocation.
	 * @return The native memory address for this RMLocation.
	 */
	public long getHandle()
	{
		return mHandle;
	}

	/**
	 * Release the native RMLocation
	 */
	public void release()
	{
		RMLog.d(TAG, "RMLocation.release() called!");
		// The thread is checked even when already released; release can be called more than once.
		RMSDK_JNI.checkThread();
		if (mHandle != 0) {
			releaseNative(mHandle);
		}
		// A zero handle marks this location as released; the getters then return only cached
		// values.
		mHandle = 0;
	}
	
	// Native routines.
	
	/**
	 * Returns the position of this location within its page.
	 * @return The page position of the native location.
	 */
	private native double getPagePositionNative(long handle);
	
	/**
	 * compareNative is the native method responsible for
     * comparing two native locations.
	 * @param _handle1 - First native location.
	 * @param _handle2 - Second native location.
	 * @return -1 if _handle1 is before _handle2.
     *         0 if _handle1 and _handle2 are the same.
     *         1 if _handle1 is after _handle2.
     */
	private native int compareNative(long _handle1, long _handle2);

	/**
	 * getBookmarkNative is the native method responsible for getting
	 * the DOM location of this location
	 * @return the bookmark of this location
	 */
	private native String getBookmarkNative(long handle);

	// Native RMLocation.
	
	private native void releaseNative(long handle);
}
