// Stand-in for the native reader engine (librmsdkjni): the RMSearchFlags values, one distinct bit each.
package stubs.engine;

import com.peldevo.reader.jni.RMSearchFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMSearchFlags.class)
public class ShadowRMSearchFlags {

    @Implementation
    protected static int initializeMatchCaseNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 1;
    }

    @Implementation
    protected static int initializeBackNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 2;
    }

    @Implementation
    protected static int initializeWholeWordNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 4;
    }

    @Implementation
    protected static int initializeWrapNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 8;
    }

    @Implementation
    protected static int initializeIgnoreAccentsNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 16;
    }
}
