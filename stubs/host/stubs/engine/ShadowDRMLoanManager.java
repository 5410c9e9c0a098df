// Stand-in for the native reader engine's loan return (DRMLoanManager.returnLoan), as a Robolectric shadow.
// The licence server refuses every loan return; the Java side has no callback for it, so it is only logged.
package stubs.engine;

import android.util.Log;

import es.velvitro.odiloapp.drm.DRMLoanManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DRMLoanManager.class)
public class ShadowDRMLoanManager {

    @Implementation
    protected void returnLoan(String loanId) {
        ShadowRMSDK_JNI.requireLoaded();
        Log.w("stand-in RMSDK DRM", "Return of loan " + loanId + " refused by the licence server");
    }
}
