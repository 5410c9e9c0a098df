// Stand-in for the device's answer to RxJava's platform check. RxJava asks the JVM's system class
// loader for android.os.Build$VERSION; on this host that is the plain android-all class on the test
// class path, which cannot initialise outside Robolectric's sandbox, so RxJava's schedulers fail to
// start. This shadow answers with the Android version the program runs on, as a device does.
package stubs.device;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowRxPlatformDependent {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }
}
