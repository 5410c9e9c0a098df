/*
 * Runs operations on a table-of-contents item from RMSDK by wrapping each RMTocItem call in a
 * Runnable or Callable, handing it to DLReaderApplication.submitRMSDKOperation, and blocking on
 * the returned Future until it finishes. Every method follows the same steps: build the task,
 * submit it, call get(), and return the result. Any exception raised while waiting is printed and
 * swallowed. Callers then get a default value (null or 0) instead of an error.
 */
package com.peldevo.reader;

import com.peldevo.reader.jni.RMTocItem;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Provide thread-safe access to RMSDK RMTocItem.
 * 
 * <p>
 * Utility class with static methods that invoke an RMSDK method.
 * </p>
 * 
 * <p>
 * The operation is submitted to DLReaderApplication in a Callable or Runnable and the caller waits for its result.
 * <p/>
 * 
 * @see DLReaderApplication#submitRMSDKOperation(Callable)
 * @see DLReaderApplication#submitRMSDKOperation(Runnable)
 */
public class RMTocItemThreadAdapter {

    /**
     * Returns only after the submitted release has finished or failed, so a caller can rely on the
     * native release having run before it continues; a failure is only printed, and the caller
     * cannot detect it.
     */
    public static void release(final RMTocItem tocItem) {
        Runnable release = new Runnable() {
            @Override
            public void run() {
                tocItem.release();
            }
        };

        // Waiting on get() makes the otherwise asynchronous submission behave like a direct call,
        // and it preserves the order of consecutive adapter calls made from one thread.
        Future<?> releaseFuture = DLReaderApplication.submitRMSDKOperation(release);
        try {
            releaseFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLocation(final RMTocItem tocItem) {
        // Stays null if get() throws, so a null result can mean either that the call failed or
        // that the item had no location.
        String retVal = null;

        Callable<String> getLocation = new Callable<String>() {
            @Override
            public String call() {
                return tocItem.getLocation();
            }
        };

        Future<String> getLocationFuture = DLReaderApplication.submitRMSDKOperation(getLocation);
        try {
            retVal = getLocationFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public static void setLocation(final RMTocItem tocItem, final String location) {
        Runnable setLocation = new Runnable() {
            @Override
            public void run() {
                tocItem.setLocation(location);
            }
        };

        // The setter also blocks, so a getLocation called right after it runs only once the new
        // value has been applied.
        Future<?> setLocationFuture = DLReaderApplication.submitRMSDKOperation(setLocation);
        try {
            setLocationFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getTitle(final RMTocItem tocItem) {
        String retVal = null;

        Callable<String> getTitle = new Callable<String>() {
            @Override
            public String call() {
                return tocItem.getTitle();
            }
        };

        Future<String> getTitleFuture = DLReaderApplication.submitRMSDKOperation(getTitle);
        try {
            retVal = getTitleFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public static void setTitle(final RMTocItem tocItem, final String title) {
        Runnable setTitle = new Runnable() {
            @Override
            public void run() {
                tocItem.setTitle(title);
            }
        };

        Future<?> setTitleFuture = DLReaderApplication.submitRMSDKOperation(setTitle);
        try {
            setTitleFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index goes to RMTocItem.getChild unchanged, with no range check here; if the call fails,
     * the method returns null.
     */
    public static RMTocItem getChild(final RMTocItem tocItem, final int index) {
        RMTocItem retVal = null;

        Callable<RMTocItem> getChild = new Callable<RMTocItem>() {
            @Override
            public RMTocItem call() {
                return tocItem.getChild(index);
            }
        };

        Future<RMTocItem> getChildFuture = DLReaderApplication.submitRMSDKOperation(getChild);
        try {
            retVal = getChildFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public static int getChildCount(final RMTocItem tocItem) {
        // The default of 0 is returned when the call fails, so a failed lookup looks the same as
        // an item with no children, and a loop from 0 to this count over getChild simply does
        // nothing.
        int retVal = 0;

        Callable<Integer> getChildCount = new Callable<Integer>() {
            @Override
            public Integer call() {
                return tocItem.getChildCount();
            }
        };

        Future<Integer> getChildCountFuture = DLReaderApplication.submitRMSDKOperation(getChildCount);
        try {
            // If the Future held a null Integer, intValue would throw a NullPointerException
            // inside this try, and the method would return 0.
            retVal = getChildCountFuture.get().intValue();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
}
