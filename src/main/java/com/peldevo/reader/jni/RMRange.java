package com.peldevo.reader.jni;

/**
 * Data Logics RMRange JNI class. 
 * This class is used to deal with information about a range within a page in a document.  
 * For example, this could be a highlight, or part of a search result.
 */
public class RMRange {
	
	// Data members.
	
	/** The native pointer's memory address. */
	private long mHandle;
	private static final String TAG = "DL Reader [RMRange] ";
	
	// Public methods.
	
	/**
	 * The class constructor
	 * @param handle
	 */
	public RMRange(long handle) throws IllegalArgumentException
    {
		// A zero handle throws here, and no object is created.
		mHandle = 0;
		if (handle == 0)
        {
			throw new IllegalArgumentException("No native object to attach to!");
	    }
		mHandle = handle;
	}
   
	/**
	 * Release the native <code>RMRange</code> object
	 */
    public void release()
    {
    	RMLog.d(TAG, "RMRange.release() called!");
    	// Release is idempotent because the handle is zeroed afterwards.
    	if (mHandle != 0) {
    		releaseNative(mHandle);
    	}
    	mHandle = 0;
    }
    
    /**
     * Returns a location corresponding to the first character in this range.
     * This function is independent of any rotations or zooming associated with
     * this location object.  It deals strictly with the location on content.
     * @return The <code> RMLocation </code> that corresponds to the start of this range.
     * @throws Exception 
     */
    public RMLocation getStartLocation() throws Exception
    {
    	// Called after release, this passes a zero handle to native code; a zero result makes the
    	// RMLocation constructor throw.
    	return new RMLocation(getStartLocationHandle(mHandle));
    }
   
    /**
     * Returns a location corresponding to the last character in this range.
     * This function is independent of any rotations or zooming associated with
     * this location object.  It deals strictly with the location on content.
     * @return The <code> RMLocation </code> that corresponds to the end of this range.     
     * @throws Exception 
     */
    public RMLocation getEndLocation() throws Exception
    {
    	return new RMLocation(getEndLocationHandle(mHandle));
    }

    /**
     * <code>getEndLocationHandle</code> is the Java Native Inteface
     * method to get the RMLocation object at the end of this range.
     *
     * @return    <code>long</code>
     */
    private native long getEndLocationHandle(long handle);

    /**
     * <code>getStartLocationHandle</code> is the Java Native Inteface
     * method to get the RMLocation object at the beginning of this range.
     *
     * @return    <code>long</code>
     */
    private native long getStartLocationHandle(long handle);
	
    // Native RMRange.
    
	/**
	 * Release the native <code>RMRange</code> object
	 */
    private native void releaseNative(long handle);
}
