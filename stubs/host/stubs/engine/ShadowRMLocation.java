// Stand-in for the native reader engine (librmsdkjni): the RMLocation natives, as a Robolectric shadow.
// A location handle holds a Book.Pos (part and character offset of its book).
package stubs.engine;

import com.peldevo.reader.jni.RMLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMLocation.class)
public class ShadowRMLocation {

    /** The page (screen) the location is on. */
    @Implementation
    protected double getPagePositionNative(long handle) {
        Book.Pos pos = Book.held(handle);
        return pos.book.screenOf(pos);
    }

    @Implementation
    protected int compareNative(long handle1, long handle2) {
        return Book.<Book.Pos>held(handle1).compareTo(Book.<Book.Pos>held(handle2));
    }

    @Implementation
    protected String getBookmarkNative(long handle) {
        Book.Pos pos = Book.held(handle);
        return pos.book.bookmark(pos);
    }

    @Implementation
    protected void releaseNative(long handle) {
        Book.release(handle);
    }
}
