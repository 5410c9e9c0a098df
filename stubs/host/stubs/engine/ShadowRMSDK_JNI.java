// Stand-in for the native reader engine (librmsdkjni): the RMSDK_JNI natives, as a Robolectric shadow.
// Loading the library, initializing the engine with its storage folders, and the engine-thread check.
package stubs.engine;

import com.peldevo.reader.jni.RMSDK_JNI;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMSDK_JNI.class)
public class ShadowRMSDK_JNI {

    /** Set once RMSDK_JNI is loaded, i.e. once its System.loadLibrary("rmsdkjni") would have run. */
    private static boolean loaded;
    /** The thread that initialized the engine; every engine call must come from it. */
    private static Thread engineThread;
    /** Where the engine keeps the device's activation files (activation.xml). */
    private static String xmlFileStoragePath;

    @Implementation
    protected static void __staticInitializer__() {
        loaded = true;
    }

    @Implementation
    protected void initRMSDKNative(String appName, String appID, String clientOS, String language,
            String xmlFileStoragePath, String fulfilledBookPath, int dpi) {
        engineThread = Thread.currentThread();
        ShadowRMSDK_JNI.xmlFileStoragePath = xmlFileStoragePath;
    }

    @Implementation
    protected static void checkThread() {
        if (Thread.currentThread() != engineThread) {
            throw new IllegalStateException("RMSDK called from thread " + Thread.currentThread().getName()
                    + (engineThread == null ? " before RMSDK was initialized" : ", not from the RMSDK thread"));
        }
    }

    /** What calling a native of the library before it is loaded does on a device. */
    static void requireLoaded() {
        if (!loaded) {
            throw new UnsatisfiedLinkError("rmsdkjni is not loaded: RMSDK_JNI must be loaded first");
        }
    }

    /** The activation record file of this device, or null while the engine is not initialized. */
    static File activationFile() {
        return xmlFileStoragePath == null ? null : new File(xmlFileStoragePath, "activation.xml");
    }
}
