package com.peldevo.reader;

import com.peldevo.reader.jni.RMLocation;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Provides a thread-aware wrapper around an RMLocation object. All public RMLocation method calls made by the UI thread
 * should be made through this wrapper.
 * 
 */
public class RMLocationThreadAdapter {

    /**
     * Releases the specified location.
     * 
     * @param location
     *            The location to release.
     */
    public static void release(final RMLocation location) {
        // Runs on the RMSDK thread and is awaited. After it returns, the location must not be used
        // with any other method here.
        Runnable release = new Runnable() {
            public void run() {
                location.release();
            }
        };
        Future<?> releaseFuture = DLReaderApplication.submitRMSDKOperation(release);
        try {
            releaseFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the relative position of the location on the page.
     * 
     * @param location
     * @return The relative position on the page.
     */
    public static double getPagePosition(final RMLocation location) {
        // Filled by the RMSDK-thread task below.
        Double retVal = null;
        Callable<Double> getPagePosition = new Callable<Double>() {
            public Double call() {
                return location.getPagePosition();
            }
        };
        Future<Double> getPagePositionFuture = DLReaderApplication.submitRMSDKOperation(getPagePosition);
        try {
            retVal = getPagePositionFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets a Bookmark string from this location.
     * 
     * @param location
     * @return Returns a Bookmark string.
     */
    public static String getBookmark(final RMLocation location) {
        // Null on failure. The returned string can be turned back into a location with
        // RMBookAdapter.getLocationFromBookmark.
        String retVal = null;
        Callable<String> getBookmark = new Callable<String>() {
            public String call() {
                return location.getBookmark();
            }
        };
        Future<String> getBookmarkFuture = DLReaderApplication.submitRMSDKOperation(getBookmark);
        try {
            retVal = getBookmarkFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Compares a location with another location.
     * 
     * @param location
     * @param another
     * @return -1, 0 or 1; any other result fails the assertion.
     */
    public static int compareTo(final RMLocation location, final RMLocation another) throws AssertionFailedError {
        // Filled by the RMSDK-thread task below.
        Integer retVal = null;
        Callable<Integer> compareTo = new Callable<Integer>() {
            public Integer call() {
                return location.compareTo(another);
            }
        };
        Future<Integer> compareToFuture = DLReaderApplication.submitRMSDKOperation(compareTo);
        try {
            retVal = compareToFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result must be exactly -1, 0 or 1. Any other value throws AssertionFailedError,
        // which the method declares.
        Assert.assertTrue(retVal == -1 || retVal == 0 || retVal == 1);

        return retVal;
    }
}
