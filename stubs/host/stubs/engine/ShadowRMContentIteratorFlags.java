// Stand-in for the native reader engine (librmsdkjni): the RMContentIteratorFlags values, one distinct bit each.
package stubs.engine;

import com.peldevo.reader.jni.RMContentIteratorFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMContentIteratorFlags.class)
public class ShadowRMContentIteratorFlags {

    @Implementation
    protected static int initializeJoinAlphaNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 1;
    }

    @Implementation
    protected static int initializeJoinNumericNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 2;
    }

    @Implementation
    protected static int initializeIgnoreTrailingSpaceNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 4;
    }

    @Implementation
    protected static int initializeIgnoreTrailingPunctuationNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 8;
    }

    @Implementation
    protected static int initializeIgnoreSoftHyphenNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 16;
    }
}
