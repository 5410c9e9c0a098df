// Stand-in for the native reader engine (librmsdkjni): the RMContentIterator natives, as a Robolectric shadow.
// An iterator handle holds its own Book.Pos; next() gives the character after it and moves past it,
// previous() moves back over the character before it and gives that; null at either end of the part.
package stubs.engine;

import com.peldevo.reader.jni.RMContentIterator;
import com.peldevo.reader.jni.RMLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMContentIterator.class)
public class ShadowRMContentIterator {

    @Implementation
    protected String nextNative(long handle, int flags) {
        Book.Pos pos = Book.held(handle);
        String text = pos.book.parts.get(pos.part).text;
        return pos.offset < text.length() ? String.valueOf(text.charAt(pos.offset++)) : null;
    }

    @Implementation
    protected String previousNative(long handle, int flags) {
        Book.Pos pos = Book.held(handle);
        return pos.offset > 0 ? String.valueOf(pos.book.parts.get(pos.part).text.charAt(--pos.offset)) : null;
    }

    @Implementation
    protected RMLocation getCurrentLocationNative(long handle) throws Exception {
        Book.Pos pos = Book.held(handle);
        return new RMLocation(Book.handle(new Book.Pos(pos.book, pos.part, pos.offset)));
    }

    @Implementation
    protected void releaseNative(long handle) {
        Book.release(handle);
    }
}
