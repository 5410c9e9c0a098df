// Stand-in for the native reader engine (librmsdkjni): the RMRangeInfo natives, as a Robolectric shadow.
// A range info handle holds the boxes of a range on the screen on view, fitted to the viewport, and the
// navigation matrix to transform them with.
package stubs.engine;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.peldevo.reader.jni.RMRangeInfo;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMRangeInfo.class)
public class ShadowRMRangeInfo {

    static class Boxes {
        final List<RectF> boxes;
        final Matrix navigation;

        Boxes(List<RectF> boxes, Matrix navigation) {
            this.boxes = boxes;
            this.navigation = navigation;
        }
    }

    @Implementation
    protected int getBoxCountNative(long handle) {
        return Book.<Boxes>held(handle).boxes.size();
    }

    @Implementation
    protected Object getBoxNative(long handle, int index, boolean withTransform) {
        Boxes info = Book.held(handle);
        RectF box = new RectF(info.boxes.get(index));
        if (withTransform) {
            info.navigation.mapRect(box);
        }
        return box;
    }

    @Implementation
    protected void releaseNative(long handle) {
        Book.release(handle);
    }
}
