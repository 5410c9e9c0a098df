// Stand-in for the native reader engine (librmsdkjni): the RMTocItem natives, as a Robolectric shadow.
// A TOC item handle holds a Book.Toc entry (title, bookmark of its place, children) read from the book's
// NCX or nav document; the root has neither title nor place.
package stubs.engine;

import com.peldevo.reader.jni.RMTocItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMTocItem.class)
public class ShadowRMTocItem {

    @Implementation
    protected String getLocationNative(long handle) {
        return Book.<Book.Toc>held(handle).location;
    }

    @Implementation
    protected String getTitleNative(long handle) {
        return Book.<Book.Toc>held(handle).title;
    }

    @Implementation
    protected RMTocItem getChildNative(long handle, int index) throws Exception {
        return new RMTocItem(Book.handle(Book.<Book.Toc>held(handle).children.get(index)));
    }

    @Implementation
    protected int getChildCountNative(long handle) {
        return Book.<Book.Toc>held(handle).children.size();
    }

    @Implementation
    protected void releaseNative(long handle) {
        Book.release(handle);
    }
}
