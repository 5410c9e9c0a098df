// Stand-in for the native reader engine (librmsdkjni): the RMBook natives, as a Robolectric shadow, over the
// documents of Book. It writes the Java fields the engine owns (mNativeHandle, mLoaded), reports load and
// bookmark errors through receiveDocumentErrorFromJNI, renders, pages, hit-tests and searches the screen on
// view, and ends the link loops with null. No book this engine opens carries a licence for this device.
package stubs.engine;

import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMContentIterator;
import com.peldevo.reader.jni.RMLicenseMetadata;
import com.peldevo.reader.jni.RMLinkInfo;
import com.peldevo.reader.jni.RMRange;
import com.peldevo.reader.jni.RMSurface;
import com.peldevo.reader.jni.RMTocItem;

import android.graphics.RectF;

import java.io.File;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(RMBook.class)
public class ShadowRMBook {

    @RealObject
    private RMBook real;

    private static Book book(long nativeHandle) {
        return Book.held(nativeHandle);
    }

    private static long handle(Book.Pos pos) {
        return pos == null ? 0 : Book.handle(pos);
    }

    @Implementation
    protected void createDocumentNative(String file, String mimeType, float dpi) {
        Book book = new Book(new File(file.substring("file://".length())), mimeType);
        ReflectionHelpers.setField(real, "mNativeHandle", Book.handle(book));
    }

    @Implementation
    protected void loadNative(long nativeHandle, Object activity) {
        Book book = book(nativeHandle);
        if (book == null) {
            return;
        }
        try {
            book.load();
            ReflectionHelpers.setField(real, "mLoaded", true);
        } catch (Book.NoLicence e) {
            real.receiveDocumentErrorFromJNI("E_NO_LICENSE " + book.file);
        } catch (Exception e) {
            real.receiveDocumentErrorFromJNI("E_STREAM_ERROR " + book.file);
        }
    }

    @Implementation
    protected String[] getBookInfo(long nativeHandle) {
        Book book = book(nativeHandle);
        return book == null ? null : book.info;
    }

    /** No book this engine opens carries a licence for this device (the licence server grants none). */
    @Implementation
    protected RMLicenseMetadata[] getMetadataForLicensesNative(long nativeHandle) {
        return new RMLicenseMetadata[0];
    }

    @Implementation
    protected void closeNative(long nativeHandle) {
        Book.release(nativeHandle);
    }

    @Implementation
    protected void setDocumentPasswordNative(long nativeHandle, String password) {
    }

    @Implementation
    protected int getPageProgressionDirectionNative(long nativeHandle) {
        return book(nativeHandle).direction;
    }

    @Implementation
    protected RMTocItem getRootTocItemNative(long nativeHandle) throws Exception {
        Book book = book(nativeHandle);
        return book == null || book.toc == null ? null : new RMTocItem(Book.handle(book.toc));
    }

    // ---- the renderer ----

    @Implementation
    protected boolean createRendererNative(long nativeHandle) {
        return book(nativeHandle) != null;
    }

    @Implementation
    protected boolean destroyRendererNative(long nativeHandle) {
        return true;
    }

    @Implementation
    protected void setPagingModeNative(long nativeHandle, int mode) {
        book(nativeHandle).pagingMode = mode;
        book(nativeHandle).relayout();
    }

    @Implementation
    protected void setRendererViewportNative(long nativeHandle, double width, double height) {
        book(nativeHandle).viewWidth = (float) width;
        book(nativeHandle).viewHeight = (float) height;
        book(nativeHandle).relayout();
    }

    @Implementation
    protected void setMarginsNative(long nativeHandle, double top, double right, double bottom, double left) {
        book(nativeHandle).margins = new float[] { (float) top, (float) right, (float) bottom, (float) left };
        book(nativeHandle).relayout();
    }

    @Implementation
    protected void setFontSizeNative(long nativeHandle, double fontSize) {
        book(nativeHandle).fontSize = (float) fontSize;
        book(nativeHandle).relayout();
    }

    @Implementation
    protected double getFontSizeNative(long nativeHandle) {
        return book(nativeHandle).fontSize;
    }

    @Implementation
    protected void setCSSMediaTypeNative(long nativeHandle, String mediaType) {
        book(nativeHandle).theme = mediaType;
        book(nativeHandle).relayout();
    }

    @Implementation
    protected void setDpiNative(long nativeHandle, float dpi) {
    }

    @Implementation
    protected void setPageNumberDisplayNative(long nativeHandle, boolean displayPageNumbers) {
    }

    @Implementation
    protected float[] getNaturalSizeNative(long nativeHandle) {
        return new float[] { 0, book(nativeHandle).width(), 0, book(nativeHandle).height() };
    }

    @Implementation
    protected float[] getNavigationMatrixNative(long nativeHandle) {
        return book(nativeHandle).navigation.clone();
    }

    /** Kept in the order getNavigationMatrixNative hands the six values back. */
    @Implementation
    protected void setNavigationMatrixNative(long nativeHandle, float a, float d, float b, float e, float c, float f) {
        book(nativeHandle).navigation = new float[] { a, d, b, e, c, f };
    }

    @Implementation
    protected boolean drawNative(long nativeHandle, RMSurface surf) {
        book(nativeHandle).draw(surf.getBitmap());
        return true;
    }

    // ---- paging ----

    @Implementation
    protected boolean nextScreenNative(long nativeHandle) {
        Book book = book(nativeHandle);
        int screen = book.screenOf(book.at);
        if (screen + 1 >= book.screens().size()) {
            return false;
        }
        book.show(screen + 1);
        return true;
    }

    @Implementation
    protected boolean prevScreenNative(long nativeHandle) {
        Book book = book(nativeHandle);
        int screen = book.screenOf(book.at);
        if (screen == 0) {
            return false;
        }
        book.show(screen - 1);
        return true;
    }

    @Implementation
    protected boolean isFirstScreenNative(long nativeHandle) {
        return book(nativeHandle).screenOf(book(nativeHandle).at) == 0;
    }

    @Implementation
    protected boolean isLastScreenNative(long nativeHandle) {
        return book(nativeHandle).screenOf(book(nativeHandle).at) == book(nativeHandle).screens().size() - 1;
    }

    @Implementation
    protected double getPageCountNative(long nativeHandle) {
        return book(nativeHandle).screens().size();
    }

    @Implementation
    protected double getCurrentPageNumberNative(long nativeHandle) {
        return book(nativeHandle).screenOf(book(nativeHandle).at);
    }

    @Implementation
    protected void jumpToPageNative(long nativeHandle, double pageNumber) {
        Book book = book(nativeHandle);
        book.show(Math.max(0, Math.min((int) pageNumber, book.screens().size() - 1)));
    }

    /** An unknown bookmark leaves the reader where it is and says so, as the engine does. */
    @Implementation
    protected void jumpToLocationNative(long nativeHandle, String location) {
        Book book = book(nativeHandle);
        Book.Pos pos = book.parse(location);
        if (pos == null) {
            real.receiveDocumentErrorFromJNI((book.pdf ? "W_PDF_BKMK_INVALID " : "W_PKG_BKMK_INVALID ") + location);
        } else {
            book.show(book.screenOf(pos));
        }
    }

    // ---- locations ----

    @Implementation
    protected long getBeginningLocationNative(long nativeHandle) {
        return handle(book(nativeHandle).beginning());
    }

    @Implementation
    protected long getEndLocationNative(long nativeHandle) {
        return handle(book(nativeHandle).end());
    }

    /** The current location is the start of the screen on view. */
    @Implementation
    protected long getCurrentLocationNative(long nativeHandle) {
        return handle(book(nativeHandle).screenStart());
    }

    @Implementation
    protected long getStartOfCurrentScreenNative(long nativeHandle) {
        return handle(book(nativeHandle).screenStart());
    }

    @Implementation
    protected long getEndOfCurrentScreenNative(long nativeHandle) {
        return handle(book(nativeHandle).screenEnd());
    }

    @Implementation
    protected long getLocationFromBookmarkNative(long nativeHandle, String location) {
        return handle(book(nativeHandle).parse(location));
    }

    /** Bookmarks that name no place of the book compare as equal. */
    @Implementation
    protected int compareLocationsNative(long nativeHandle, String firstLocation, String secondLocation) {
        Book.Pos first = book(nativeHandle).parse(firstLocation);
        Book.Pos second = book(nativeHandle).parse(secondLocation);
        return first == null || second == null ? 0 : first.compareTo(second);
    }

    @Implementation
    protected String getTextAtLocationNative(long nativeHandle, String start, String end) {
        Book.Pos from = book(nativeHandle).parse(start);
        Book.Pos to = book(nativeHandle).parse(end);
        return from == null || to == null ? "" : book(nativeHandle).text(from, to);
    }

    @Implementation
    protected long hitTestNative(long nativeHandle, double x, double y, int flags) {
        float[] point = book(nativeHandle).toPage(x, y);
        return handle(book(nativeHandle).hit(point[0], point[1]));
    }

    /** Fills the hit, word start and word end locations and the word's box (device, document); false off a word. */
    @Implementation
    protected boolean getWordBoundaryNative(long nativeHandle, double x, double y, int hitTestFlags, long[] locations,
            double[] wordBoundsDevice, double[] wordBoundsDocument, int pageNum, boolean initSelection) {
        Book book = book(nativeHandle);
        float[] point = book.toPage(x, y);
        Book.Pos hit = book.hit(point[0], point[1]);
        Book.Range word = hit == null ? null : book.word(hit);
        if (word == null || word.start.compareTo(word.end) == 0) {
            return false;
        }
        locations[0] = handle(hit);
        locations[1] = handle(word.start);
        locations[2] = handle(word.end);
        RectF box = book.boxes(word.start, word.end).get(0);
        RectF device = new RectF(box.left * book.fit(), box.top * book.fit(), box.right * book.fit(), box.bottom * book.fit());
        book.navigationMatrix().mapRect(device);
        double[] document = { box.left, box.top, box.right, box.bottom };
        double[] onDevice = { device.left, device.top, device.right, device.bottom };
        System.arraycopy(document, 0, wordBoundsDocument, 0, 4);
        System.arraycopy(onDevice, 0, wordBoundsDevice, 0, 4);
        return true;
    }

    @Implementation
    protected long getRangeInfoNative(long nativeHandle, long startLoc, long endLoc) {
        Book book = book(nativeHandle);
        List<RectF> boxes = book.boxes(Book.<Book.Pos>held(startLoc), Book.<Book.Pos>held(endLoc));
        for (RectF box : boxes) {
            box.set(box.left * book.fit(), box.top * book.fit(), box.right * book.fit(), box.bottom * book.fit());
        }
        return Book.handle(new ShadowRMRangeInfo.Boxes(boxes, book.navigationMatrix()));
    }

    // ---- links, search, text ----

    @Implementation
    protected RMLinkInfo getInternalLinkNative(long nativeHandle, int index) {
        List<RMLinkInfo> links = book(nativeHandle).links(true);
        return index < links.size() ? links.get(index) : null;
    }

    @Implementation
    protected RMLinkInfo getExternalLinkNative(long nativeHandle, int index) {
        List<RMLinkInfo> links = book(nativeHandle).links(false);
        return index < links.size() ? links.get(index) : null;
    }

    @Implementation
    protected void allowSearchNative(long nativeHandle) {
    }

    @Implementation
    protected void cancelSearchNative(long nativeHandle) {
    }

    @Implementation
    protected RMRange searchNative(long nativeHandle, String docBeginLocation, String docEndLocation, int searchFlags, String query) {
        Book book = book(nativeHandle);
        Book.Pos from = book.parse(docBeginLocation);
        Book.Pos to = book.parse(docEndLocation);
        Book.Range found = from == null || to == null ? null : book.search(from, to, searchFlags, query);
        return found == null ? null : new RMRange(Book.handle(found));
    }

    @Implementation
    protected RMContentIterator getContentIteratorNative(long nativeHandle, long location) {
        Book.Pos at = Book.held(location);
        return new RMContentIterator(Book.handle(new Book.Pos(at.book, at.part, at.offset)));
    }
}
