// Stand-in for the native reader engine (librmsdkjni): the RMRange natives, as a Robolectric shadow.
// A range handle holds a Book.Range; each end asked for becomes a new location handle.
package stubs.engine;

import com.peldevo.reader.jni.RMRange;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMRange.class)
public class ShadowRMRange {

    @Implementation
    protected long getStartLocationHandle(long handle) {
        Book.Range range = Book.held(handle);
        return range == null ? 0 : Book.handle(range.start);
    }

    @Implementation
    protected long getEndLocationHandle(long handle) {
        Book.Range range = Book.held(handle);
        return range == null ? 0 : Book.handle(range.end);
    }

    @Implementation
    protected void releaseNative(long handle) {
        Book.release(handle);
    }
}
