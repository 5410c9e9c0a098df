// Stand-in for the native reader engine (librmsdkjni): the RMHitTestFlags values, one distinct bit each.
package stubs.engine;

import com.peldevo.reader.jni.RMHitTestFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMHitTestFlags.class)
public class ShadowRMHitTestFlags {

    @Implementation
    protected static int initializeEventNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 1;
    }

    @Implementation
    protected static int initializeSelectNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 2;
    }

    @Implementation
    protected static int initializeForceNative() {
        ShadowRMSDK_JNI.requireLoaded();
        return 4;
    }
}
