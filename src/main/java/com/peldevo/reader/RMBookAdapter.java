package com.peldevo.reader;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMContentIterator;
import com.peldevo.reader.jni.RMLocation;
import com.peldevo.reader.jni.RMTocItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import pl.polidea.treeview.TreeBuilder;

/**
 * Provides a thread-aware wrapper around an RMBook object. All public RMBook method calls made by the UI thread should
 * be made through this wrapper.
 * 
 */
public class RMBookAdapter {
    /**
     * Log tag; only getLocationFromBookmark writes to it, and every other failure goes to
     * printStackTrace.
     */
    private static final String TAG = "DL Reader [BookAdapter]";
    /**
     * The wrapped book. It is set once in the constructor, and nearly every method touches it only
     * from inside a task run on the RMSDK thread.
     */
    private RMBook mBook;

    /**
     * Creates the book adapter.
     * 
     * @param book
     *            The RMBook being wrapped for threading.
     */
    public RMBookAdapter(RMBook book) {
        mBook = book;
    }

    /**
     * Gets the underlying RMBook object being wrapped.
     * 
     * @return The underlying RMBook object.
     */
    public RMBook getBook() {
        return mBook;
    }

    /**
     * Indicates if later pages are available.
     * 
     * @return True, if later pages are available.
     */
    public boolean laterPagesAvailable() {
        // Default when the task fails or is interrupted: report no later pages, so the caller does
        // not try to page forward.
        boolean retVal = false;
        // Runs on the RMSDK thread. The UI thread waits on the Future below, so this call is
        // synchronous for the caller.
        Callable<Boolean> laterPagesAvailable = new Callable<Boolean>() {
            public Boolean call() {
                return !mBook.isLastScreen();
            }
        };
        Future<Boolean> laterPagesFuture = DLReaderApplication.submitRMSDKOperation(laterPagesAvailable);
        try {
            // Future.get() blocks the calling thread until the RMSDK thread has run the task. Any
            // exception from the task or the wait is printed and swallowed, and retVal keeps its
            // default.
            retVal = laterPagesFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Indicates if earlier pages are available.
     * 
     * @return True, if earlier pages are available.
     */
    public boolean earlierPagesAvailable() {
        // As in laterPagesAvailable, a failure reads as "no earlier pages".
        boolean retVal = false;
        Callable<Boolean> earlierPagesAvailable = new Callable<Boolean>() {
            public Boolean call() {
                return !mBook.isFirstScreen();
            }
        };
        Future<Boolean> earlierPagesFuture = DLReaderApplication.submitRMSDKOperation(earlierPagesAvailable);
        try {
            retVal = earlierPagesFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Moves to the next screen.
     */
    public void moveToNextLocation() {
        // Wrapped in a Runnable rather than a Callable because nextScreen() returns nothing. The
        // Future is still awaited so the move is done before this method returns.
        Runnable nextScreen = new Runnable() {
            public void run() {
                mBook.nextScreen();
            }
        };
        Future<?> nextScreenFuture = DLReaderApplication.submitRMSDKOperation(nextScreen);
        try {
            // Waiting here makes the next read, such as getCurrentLocation, see the new screen.
            // Without the wait, a read could run before or after the move.
            nextScreenFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the previous screen.
     */
    public void moveToPreviousLocation() {
        // Mirrors moveToNextLocation, including waiting for the move to finish before returning.
        Runnable prevScreen = new Runnable() {
            public void run() {
                mBook.previousScreen();
            }
        };
        Future<?> prevScreenFuture = DLReaderApplication.submitRMSDKOperation(prevScreen);
        try {
            prevScreenFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the current location.
     * 
     * @return The current location.
     */
    public String getCurrentLocation() {
        // Null is returned if the task or the wait throws.
        String retVal = null;
        Callable<String> getCurrentLocation = new Callable<String>() {
            public String call() {
                return mBook.getCurrentLocation();
            }
        };
        // The variable name is reused from laterPagesAvailable. This Future holds the current
        // location string.
        Future<String> laterPagesFuture = DLReaderApplication.submitRMSDKOperation(getCurrentLocation);
        try {
            retVal = laterPagesFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the start of the current screen.
     * 
     * @return The start of the current screen.
     */
    public String getStartOfCurrentScreen() {
        // Null on failure. Callers that pass this into compareLocations or getTextAtLocation must
        // handle null.
        String retVal = null;
        Callable<String> getStartOfScreen = new Callable<String>() {
            public String call() {
                return mBook.getStartOfCurrentScreen();
            }
        };
        Future<String> getStartScreenFuture = DLReaderApplication.submitRMSDKOperation(getStartOfScreen);
        try {
            retVal = getStartScreenFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the end of the current screen.
     * 
     * @return The end of the current screen.
     */
    public String getEndOfCurrentScreen() {
        // Null on failure, as for the start of the screen.
        String retVal = null;
        Callable<String> getEndOfScreen = new Callable<String>() {
            public String call() {
                return mBook.getEndOfCurrentScreen();
            }
        };
        Future<String> getEndScreenFuture = DLReaderApplication.submitRMSDKOperation(getEndOfScreen);
        try {
            retVal = getEndScreenFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the beginning location in the book.
     * 
     * @return The beginning location in the book.
     */
    public String getBeginningLocation() {
        // Null on failure.
        String retVal = null;
        Callable<String> getBeginningLocation = new Callable<String>() {
            public String call() {
                return mBook.getBeginningLocation();
            }
        };
        Future<String> getBeginningLocFuture = DLReaderApplication.submitRMSDKOperation(getBeginningLocation);
        try {
            retVal = getBeginningLocFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the end location in the book.
     * 
     * @return The end location in the book.
     */
    public String getEndLocation() {
        // Null on failure.
        String retVal = null;
        Callable<String> getEndLocation = new Callable<String>() {
            public String call() {
                return mBook.getEndLocation();
            }
        };
        Future<String> getEndLocFuture = DLReaderApplication.submitRMSDKOperation(getEndLocation);
        try {
            retVal = getEndLocFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }


    /**
     * Compares two locations.
     * 
     * @param loc1
     *            First location to compare.
     * @param loc2
     *            Second location to compare.
     * @return The comparison result, or 0 if the comparison failed.
     */
    public int compareLocations(final String loc1, final String loc2) {
        // 0 is also the failure value, so a failed comparison cannot be told apart from two equal
        // locations.
        int retVal = 0;
        Callable<Integer> compareLocations = new Callable<Integer>() {
            public Integer call() {
                // loc1 and loc2 are captured as final so the anonymous task running on the RMSDK
                // thread can read them.
                return mBook.compareLocations(loc1, loc2);
            }
        };
        Future<Integer> compareLocFuture = DLReaderApplication.submitRMSDKOperation(compareLocations);
        try {
            retVal = compareLocFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Jumps to a location in the book.
     * 
     * @param loc
     *            Location to jump to.
     */
    public void jumpToLocation(final String loc) {
        // The jump is awaited, so positions read afterwards reflect the new location.
        Runnable jumpToLoc = new Runnable() {
            public void run() {
                mBook.jumpToLocation(loc);
            }
        };
        Future<?> jumpToLocFuture = DLReaderApplication.submitRMSDKOperation(jumpToLoc);
        try {
            jumpToLocFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Indicates if the book is right to left.
     * 
     * @return True if the book is right to left.
     */
    public boolean isRightToLeft() {
        // Unlike the other members, this calls the book directly on the caller's thread, without
        // the RMSDK executor.
        return mBook.getPageDirection() == RMBook.PageProgressionDirection.RIGHT_TO_LEFT;
    }

    /**
     * Gets the current page number.
     * 
     * @return The current page number.
     */
    public double getCurrentPageNumber() {
        // -1.0 is the failure value. Page numbers are doubles here, so a position part way through
        // a page is possible.
        Double retVal = -1.0;
        Callable<Double> getCurrentPageNumber = new Callable<Double>() {
            public Double call() {
                return mBook.getCurrentPageNumber();
            }
        };
        Future<Double> getPageNumberFuture = DLReaderApplication.submitRMSDKOperation(getCurrentPageNumber);
        try {
            retVal = getPageNumberFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the page count of the book (total number of pages).
     * 
     * @return The page count of the book.
     */
    public double getPageCount() {
        // -1.0 on failure. For example, a ratio of current page to page count would come out
        // negative after a failed lookup.
        Double retVal = -1.0;
        Callable<Double> getPageCount = new Callable<Double>() {
            public Double call() {
                return mBook.getPageCount();
            }
        };
        Future<Double> getPageCountFuture = DLReaderApplication.submitRMSDKOperation(getPageCount);
        try {
            retVal = getPageCountFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }


    /**
     * Jumps to the specified page number.
     * 
     * @param pageNum
     *            The page to jump to.
     */
    public void jumpToPage(final int pageNum) {
        // pageNum is final so the anonymous Runnable can capture it.
        Runnable jumpToPage = new Runnable() {
            public void run() {
                mBook.jumpToPage(pageNum);
            }
        };
        Future<?> jumpToPageFuture = DLReaderApplication.submitRMSDKOperation(jumpToPage);
        try {
            jumpToPageFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the viewport size.
     * 
     * @param width
     *            Width of the viewport.
     * @param height
     *            Height of the viewport.
     */
    public void setViewport(final double width, final double height) {
        // Width and height go straight to the renderer. They are captured as finals for the task.
        Runnable setViewport = new Runnable() {
            public void run() {
                mBook.setRendererViewport(width, height);
            }
        };
        Future<?> setViewportFuture = DLReaderApplication.submitRMSDKOperation(setViewport);
        try {
            setViewportFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the font size.
     * 
     * @param size
     *            The new font size.
     */
    public void setFontSize(final double size) {
        // The wait makes a layout query right after this call, such as getPageCount, see the new
        // size.
        Runnable setFontSize = new Runnable() {
            public void run() {
                mBook.setFontSize(size);
            }
        };
        Future<?> setFontSizeFuture = DLReaderApplication.submitRMSDKOperation(setFontSize);
        try {
            setFontSizeFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the CSS media type to use.
     * 
     * @param css
     *            The CSS media type to use.
     */
    public void setCSSMediaType(final RMBook.CSSMediaType css) {
        // css is captured for the RMSDK-thread task. The change is awaited before return.
        Runnable setCSSMediaType = new Runnable() {
            public void run() {
                mBook.setCSSMediaType(css);
            }
        };
        Future<?> setCSSMediaTypeFuture = DLReaderApplication.submitRMSDKOperation(setCSSMediaType);
        try {
            setCSSMediaTypeFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the current font size.
     * 
     * @return The current font size.
     */
    public double getFontSize() {
        // 0.0 is the failure value, not a real font size.
        Double retVal = 0.0;
        Callable<Double> getFontSize = new Callable<Double>() {
            public Double call() {
                return mBook.getFontSize();
            }
        };
        Future<Double> getFontSizeFuture = DLReaderApplication.submitRMSDKOperation(getFontSize);
        try {
            retVal = getFontSizeFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets the paging mode.
     * 
     * @param pageMode
     *            The new paging mode.
     */
    public void setPageMode(RMBook.PagingMode pageMode) {
        // Copied into a final local so the anonymous Runnable can capture it; the parameter itself
        // is not final.
        final RMBook.PagingMode pm = pageMode;
        Runnable setPageMode = new Runnable() {
            public void run() {
                mBook.setPageMode(pm);
            }
        };
        Future<?> setPageModeFuture = DLReaderApplication.submitRMSDKOperation(setPageMode);
        try {
            setPageModeFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the current paging mode.
     * 
     * @return The current paging mode.
     */
    public RMBook.PagingMode getPageMode() {
        // Null on failure, so callers switching on the mode must check for it first.
        RMBook.PagingMode retVal = null;
        Callable<RMBook.PagingMode> getPageMode = new Callable<RMBook.PagingMode>() {
            public RMBook.PagingMode call() {
                return mBook.getPageMode();
            }
        };
        Future<RMBook.PagingMode> getPageModeFuture = DLReaderApplication.submitRMSDKOperation(getPageMode);
        try {
            retVal = getPageModeFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the book's natural size.
     * 
     * @return The book's natural size.
     */
    public RectF getNaturalSize() {
        // On failure the caller gets this empty RectF, with all edges zero, instead of null.
        RectF retVal = new RectF();
        Callable<RectF> getNaturalSize = new Callable<RectF>() {
            public RectF call() {
                return mBook.getNaturalSize();
            }
        };
        Future<RectF> getNaturalSizeFuture = DLReaderApplication.submitRMSDKOperation(getNaturalSize);
        try {
            retVal = getNaturalSizeFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets text in the specified location range.
     * 
     * @param startLocation
     *            Range start location.
     * @param endLocation
     *            Range end location.
     * @return The text in the given range.
     */
    public String getTextAtLocation(final String startLocation, final String endLocation) {
        // Null on failure, and null locations are passed through to the book unchanged.
        String retVal = null;
        Callable<String> getTextAtLocation = new Callable<String>() {
            public String call() {
                return mBook.getTextAtLocation(startLocation, endLocation);
            }
        };
        Future<String> getTextAtLocationFuture = DLReaderApplication.submitRMSDKOperation(getTextAtLocation);
        try {
            retVal = getTextAtLocationFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Gets the highlight boxes to be used for a given text range.
     * @param textRange TextRange to get highlight boxes for.
     * @param withTransform <code>true</code> to transform the coordinates into
     * screen space.
     * @return ArrayList of RectF objects, each of which has the dimensions
     * of a highlight box. This will be an empty ArrayList if textRange is null.
     */
    public ArrayList<RectF> getTextBoxes(final TextRange textRange, final boolean withTransform) {
        // Starts empty, so both a null textRange and a failed task give an empty list rather than
        // null.
        ArrayList<RectF> results = new ArrayList<RectF>();
        // With a null range, nothing is submitted to the RMSDK thread.
        if (textRange != null) {
            Callable<ArrayList<RectF>> getTextBoxes = new Callable<ArrayList<RectF>>() {
                public ArrayList<RectF> call() {
                    // The range computes its own boxes from the book. Running that on the RMSDK
                    // thread keeps every book access on that thread.
                    return textRange.getTextBoxes(mBook, withTransform);
                }
            };
            Future<ArrayList<RectF>> getTextBoxesFuture = DLReaderApplication.submitRMSDKOperation(getTextBoxes);
            try {
                results = getTextBoxesFuture.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Returns the location in the book corresponding to the coordinates given.
     * 
     * @param x
     *            Coordinate.
     * @param y
     *            Coordinate.
     * @param hitTestFlags
     *            Flags specifying what type of hit test is performed.
     * @return A location specifying the requested location.
     */
    public String hitTest(final double x, final double y, final int hitTestFlags) {
        // Null when the task fails. The flags are passed to the book unchanged.
        String retVal = null;
        Callable<String> hitTest = new Callable<String>() {
            public String call() {
                return mBook.hitTest(x, y, hitTestFlags);
            }
        };
        Future<String> hitTestFuture = DLReaderApplication.submitRMSDKOperation(hitTest);
        try {
            retVal = hitTestFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }


    /**
     * Gets the Location represented by the specified bookmark.
     * 
     * @param bookmark
     *            The bookmark.
     * @return The {@link RMLocation}, or null if it cannot be obtained.
     */
    public RMLocation getLocationFromBookmark(final String bookmark) {
        RMLocation retVal = null;
        Callable<RMLocation> getLocationFromBookmark = new Callable<RMLocation>() {
            public RMLocation call() {
                // Exceptions from the book are caught inside the task and logged under TAG, so the
                // Future completes normally with null instead of failing.
                RMLocation ret;
                try {
                    ret = mBook.getLocationFromBookmark(bookmark);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR thrown in getLocationFromBookmark: " + e.toString());
                    ret = null;
                }
                return ret;
            }
        };
        // The outer catch below only covers interruption or an executor failure, because the task
        // handles the book's own exceptions.
        Future<RMLocation> getLocationFromBookmarkFuture = DLReaderApplication
                .submitRMSDKOperation(getLocationFromBookmark);
        try {
            retVal = getLocationFromBookmarkFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the content iterator.
     * 
     * @param location
     *            Location of the iterator.
     * @return The specified {@link RMContentIterator}.
     */
    public RMContentIterator getContentIterator(final RMLocation location) {
        // The returned iterator should be used through RMContentIteratorThreadAdapter, which also
        // runs its calls on the RMSDK thread.
        RMContentIterator retVal = null;
        Callable<RMContentIterator> getContentIterator = new Callable<RMContentIterator>() {
            public RMContentIterator call() {
                return mBook.getContentIterator(location);
            }
        };
        Future<RMContentIterator> getContentIteratorFuture = DLReaderApplication
                .submitRMSDKOperation(getContentIterator);
        try {
            retVal = getContentIteratorFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the word boundary for the word that contains the page coordinates specified.
     * 
     * @param x
     *            The x coordinate on the page.
     * @param y
     *            The y coordinate on the page.
     * @param hitTestFlags
     *            Flags for the hit test.
     * @param locations
     *            Passed through to the book.
     * @param wordBoundsDevice
     *            Array to place the word boundary into, in device space.
     * @param wordBoundsDocument
     *            Array to place the word boundary into, in document space.
     * @param pageNum
     *            The page from which to take the word boundary.
     * @param initSelection
     *            Passed through to the book.
     * @return true if a word boundary was found.
     */
    public boolean getWordBoundary(final double x, final double y, final int hitTestFlags, final long[] locations,
            final double[] wordBoundsDevice, final double[] wordBoundsDocument, final int pageNum,
            final boolean initSelection) {
        // false on failure, which looks the same as "no word found".
        Boolean retVal = false;
        Callable<Boolean> getWordBoundary = new Callable<Boolean>() {
            public Boolean call() {
                // locations, wordBoundsDevice and wordBoundsDocument are out-parameters filled in
                // on the RMSDK thread. Completing get() below makes those writes visible to the
                // caller.
                return mBook.getWordBoundary(x, y, hitTestFlags, locations, wordBoundsDevice, wordBoundsDocument,
                        pageNum, initSelection);
            }
        };
        Future<Boolean> getWordBoundaryFuture = DLReaderApplication.submitRMSDKOperation(getWordBoundary);
        try {
            retVal = getWordBoundaryFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets view's current navigation matrix.
     * 
     * @return The current navigation matrix.
     */
    public Matrix getNavigationMatrix() {
        // Null on failure.
        Matrix retVal = null;
        Callable<Matrix> getNavigationMatrix = new Callable<Matrix>() {
            public Matrix call() {
                return mBook.getNavigationMatrix();
            }
        };
        Future<Matrix> getNavigationMatrixFuture = DLReaderApplication.submitRMSDKOperation(getNavigationMatrix);
        try {
            retVal = getNavigationMatrixFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets view's current navigation matrix.
     * 
     * @param m
     *            The matrix to use. See getNavigationMatrix() for details.
     */
    public void setNavigationMatrix(final Matrix m) {
        // The matrix is handed to the book on the RMSDK thread; the caller waits for the set to
        // finish.
        Runnable setNavigationMatrix = new Runnable() {
            public void run() {
                mBook.setNavigationMatrix(m);
            }
        };
        Future<?> setNavigationMatrixFuture = DLReaderApplication.submitRMSDKOperation(setNavigationMatrix);
        try {
            setNavigationMatrixFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and associates the renderer with the book on the RMSDK thread.
     * 
     * @return The result reported by the book.
     */
    public boolean createRenderer() {
        // Creation runs on the RMSDK thread, where the renderer is then used.
        Boolean retVal = false;
        Callable<Boolean> createRenderer = new Callable<Boolean>() {
            public Boolean call() {
                return mBook.createRenderer();
            }
        };
        Future<Boolean> createRendererFuture = DLReaderApplication.submitRMSDKOperation(createRenderer);
        try {
            retVal = createRendererFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets margins around pages.
     */
    public void setMargins(final double top, final double right, final double bottom, final double left) {
        // Argument order is top, right, bottom, left, and the book receives it in that order.
        Runnable setMargins = new Runnable() {
            public void run() {
                mBook.setMargins(top, right, bottom, left);
            }
        };
        Future<?> setMarginsFuture = DLReaderApplication.submitRMSDKOperation(setMargins);
        try {
            setMarginsFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets information about the book's table of contents.
     * 
     * @return The table of contents as a tree, or null if it cannot be obtained.
     */
    public TreeBuilder<RMTocItem> getTableOfContents() {
        // Null on failure, as the Javadoc states.
        TreeBuilder<RMTocItem> retVal = null;
        Callable<TreeBuilder<RMTocItem>> getTableOfContents = new Callable<TreeBuilder<RMTocItem>>() {
            public TreeBuilder<RMTocItem> call() {
                return mBook.getTableOfContents();
            }
        };
        Future<TreeBuilder<RMTocItem>> getTableOfContentsFuture = DLReaderApplication
                .submitRMSDKOperation(getTableOfContents);
        try {
            retVal = getTableOfContentsFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Gets the RMTocItem that is the root of the books table of contents.
     * 
     * @return The root of the table of contents.
     */
    public RMTocItem getRootOfToc() {
        // Null on failure.
        RMTocItem retVal = null;
        Callable<RMTocItem> getRootOfToc = new Callable<RMTocItem>() {
            public RMTocItem call() {
                return mBook.getRootOfToc();
            }
        };
        Future<RMTocItem> getRootOfTocFuture = DLReaderApplication.submitRMSDKOperation(getRootOfToc);
        try {
            retVal = getRootOfTocFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

}
