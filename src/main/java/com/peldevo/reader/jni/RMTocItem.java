/*
 * Wraps a native table-of-contents node, identified by a nonzero long handle. Its title and
 * location strings are cached on first read, and children and the child count come from native
 * calls. The constructor reads both strings right away, so they stay available after release()
 * sets the handle to zero. After release, getChild returns null and getChildCount returns 0. The
 * setters only fill a field that is still null.
 */
package com.peldevo.reader.jni;

public class RMTocItem {
    private long handle = 0;
    
    private String title = null;
    private String location = null;
    
    public RMTocItem(long handle) throws Exception {
        super();
        // A zero handle is rejected because every native accessor needs a live native object.
        if (handle == 0) {
            throw new Exception("No native object to attach to!");
        }
        this.handle = handle;
        // Filling both caches here means later getters return the stored values without a native
        // call, even after release.
        getTitle();
        getLocation();
    }
  
    public String getLocation() {
        if (handle != 0 && location == null) {
            location = this.getLocationNative(handle);
        }
        return location;
    }
    
    public void setLocation(String location) {
        // Only fills a missing value: a cached non-null location is never overwritten, and a null
        // argument is ignored.
        if (this.location == null && location != null) {
            this.location = location;
        }
    }
    
    public String getTitle() {
        if (handle != 0 && title == null) {
            title = this.getTitleNative(handle);
        }
        return title;
    }
    
    public void setTitle(String title) {
        // Same rule as setLocation: a title read from the native side in the constructor cannot be
        // replaced here.
        if (this.title == null && title != null) {
            this.title = title;
        }
    }
    
    public RMTocItem getChild(int index) {
        RMTocItem temp = null;
        if (handle != 0) {
            temp = getChildNative(handle, index);
        } 
        return temp;
    }
    
    public int getChildCount() {
        int childCount = 0;
        if (handle != 0) {
            childCount = getChildCountNative(handle);
        }
        return childCount;
    }
    
    public void release() {
    	if(handle != 0) {
    		this.releaseNative(handle);
    	}
        // Setting the handle to zero makes later release calls do nothing and blocks any further
        // native access.
        handle = 0;
    }
    
    private native String getLocationNative(long handle);
    
    private native String getTitleNative(long handle);
    
    private native RMTocItem getChildNative(long handle, int index);
    
    private native int getChildCountNative(long handle);

    private native void releaseNative(long handle);
}
