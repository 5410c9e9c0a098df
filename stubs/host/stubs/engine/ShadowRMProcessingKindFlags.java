// Stand-in for the native reader engine (librmsdkjni): the RMProcessingKindFlags values, one distinct bit each.
package stubs.engine;

import com.peldevo.reader.jni.RMProcessingKindFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMProcessingKindFlags.class)
public class ShadowRMProcessingKindFlags {

    @Implementation
    protected static int initializeBackgroundNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 1;
    }

    @Implementation
    protected static int initializeForegroundNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 2;
    }

    @Implementation
    protected static int initializeHitTestNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 4;
    }

    @Implementation
    protected static int initializeRenderNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 8;
    }

    @Implementation
    protected static int initializeSearchNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 16;
    }
}
