package com.peldevo.reader;

import com.peldevo.reader.jni.RMContentIterator;
import com.peldevo.reader.jni.RMLocation;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Provides a thread-aware wrapper around an RMContentIterator object. All public RMContentIterator method calls made by
 * the UI thread should be made through this wrapper.
 * 
 */
public class RMContentIteratorThreadAdapter {

    /**
     * Releases the iterator.
     * 
     * @param iterator
     *            The iterator.
     */
    public static void release(final RMContentIterator iterator) {
        // Release happens on the RMSDK thread. Once this returns, the iterator must not be passed
        // to any other method here.
        Runnable release = new Runnable() {
            public void run() {
                iterator.release();

            }
        };
        Future<?> releaseFuture = DLReaderApplication.submitRMSDKOperation(release);
        try {
            // The wait makes sure the release has finished before the caller drops its reference.
            releaseFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the current location of the iterator.
     * 
     * @param iterator
     *            The iterator.
     * @return The location.
     */
    public static RMLocation getCurrentLocation(final RMContentIterator iterator) {
        // Null on failure. A location obtained here is itself released through
        // RMLocationThreadAdapter.release.
        RMLocation retVal = null;
        Callable<RMLocation> getCurrentLocation = new Callable<RMLocation>() {
            public RMLocation call() {
                return iterator.getCurrentLocation();
            }
        };
        Future<RMLocation> getCurrentLocationFuture = DLReaderApplication.submitRMSDKOperation(getCurrentLocation);
        try {
            retVal = getCurrentLocationFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Advances the iterator and returns the character at the new location, if any.
     * 
     * @param iterator
     *            The iterator.
     * @param flags
     *            Iterator flags.
     * @return The advanced string.
     */
    public static String next(final RMContentIterator iterator, final int flags) {
        // Null on failure, which callers cannot tell apart from the iterator returning null.
        String retVal = null;
        Callable<String> next = new Callable<String>() {
            public String call() {
                // The iterator is stateful: each call moves its position. Calls must therefore run
                // one after another, and this method waits for each.
                return iterator.next(flags);
            }
        };
        Future<String> nextFuture = DLReaderApplication.submitRMSDKOperation(next);
        try {
            retVal = nextFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Moves the iterator back and returns the character at the new location, if any.
     * 
     * @param iterator
     *            The iterator.
     * @param flags
     *            Iterator flags.
     * @return The preceding string.
     */
    public static String previous(final RMContentIterator iterator, final int flags) {
        // Null on failure, the same as next.
        String retVal = null;
        Callable<String> previous = new Callable<String>() {
            public String call() {
                return iterator.previous(flags);
            }
        };
        Future<String> previousFuture = DLReaderApplication.submitRMSDKOperation(previous);
        try {
            retVal = previousFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Advances the iterator charsToGet characters, passing the characters through a whitespace collapsing routine.
     * 
     * @param iterator
     *            The iterator.
     * @param charsToGet
     *            Characters to use.
     * @return The collapsed and advanced string.
     */
    public static String getNextNCharsAndCollapseWhitespace(final RMContentIterator iterator, final int charsToGet) {
        // Null on failure. The iterator's position has moved if the native call got that far.
        String retVal = null;
        Callable<String> getNextNChars = new Callable<String>() {
            public String call() {
                // The whitespace collapsing happens in the iterator on the RMSDK thread.
                // charsToGet is passed unchanged.
                return iterator.getNextNCharsAndCollapseWhitespace(charsToGet);
            }
        };
        Future<String> getNextNCharsFuture = DLReaderApplication.submitRMSDKOperation(getNextNChars);
        try {
            retVal = getNextNCharsFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Moves the iterator back charsToGet characters, passing the characters through a whitespace collapsing routine.
     * 
     * @param iterator
     *            The iterator.
     * @param charsToGet
     *            Characters to use.
     * @return The collapsed preceding string.
     */
    public static String getPreviousNCharsAndCollapseWhitespace(final RMContentIterator iterator, final int charsToGet) {
        // Null on failure.
        String retVal = null;
        Callable<String> getPrevNChars = new Callable<String>() {
            public String call() {
                return iterator.getPreviousNCharsAndCollapseWhitespace(charsToGet);

            }
        };
        Future<String> getPrevNCharsFuture = DLReaderApplication.submitRMSDKOperation(getPrevNChars);
        try {
            retVal = getPrevNCharsFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
}
