// Stand-in for the native reader engine's DRM side and the licence server behind it: the RMDRMProcessorClient
// natives, as a Robolectric shadow. Every request that needs the licence server (activation, joined accounts,
// deactivation, fulfilment, loan-token update, challenge signing) is refused, through the client's own
// callbacks where it has them. The device's activations are read from the activation record file an earlier
// activation left in the engine's storage folder (activation.xml); this stand-in never writes one. The file:
//   <activationInfo>
//     <activation user="urn:uuid:..." username="..." authProvider="..."
//                 userCertificate="(base64)" authenticationCertificate="(base64)"/>
//   </activationInfo>
// An activation without a username is an anonymous one (no credentials).
package stubs.engine;

import android.util.Log;

import com.peldevo.reader.jni.RMActivationRecord;
import com.peldevo.reader.jni.RMDRMProcessorClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Implements(RMDRMProcessorClient.class)
public class ShadowRMDRMProcessorClient {

    private static final String TAG = "stand-in RMSDK DRM";

    /** Engine error ids (the R.string names are the ids without the "E_" prefix). */
    static final String ACTIVATION_REFUSED = "E_ADEPT_ACTIVATION_REFUSED";
    static final String JOIN_ACCOUNTS_REFUSED = "E_ADEPT_JOIN_ACCOUNTS_REFUSED";
    static final String DEACTIVATION_REFUSED = "E_ADEPT_DEACTIVATION_REFUSED";
    static final String FULFILLMENT_REFUSED = "E_ADEPT_FULFILLMENT_REFUSED";

    /** Reports the licence server's refusal to the client and returns it for its finished callback. */
    private static RMDRMProcessorClient refuse(Object callback, String error) {
        ShadowRMSDK_JNI.requireLoaded();
        RMDRMProcessorClient client = (RMDRMProcessorClient) callback;
        client.receiveErrorFromJNI(error);
        return client;
    }

    @Implementation
    protected RMActivationRecord[] getListOfActivations() {
        ShadowRMSDK_JNI.requireLoaded();
        File file = ShadowRMSDK_JNI.activationFile();
        if (file == null || !file.isFile()) {
            return new RMActivationRecord[0];
        }
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("activation");
            RMActivationRecord[] records = new RMActivationRecord[nodes.getLength()];
            Base64.Decoder base64 = Base64.getMimeDecoder();
            for (int i = 0; i < records.length; i++) {
                Element a = (Element) nodes.item(i);
                records[i] = new RMActivationRecord(a.getAttribute("user"), a.getAttribute("username"),
                        a.getAttribute("authProvider"), !a.getAttribute("username").isEmpty(),
                        base64.decode(a.getAttribute("userCertificate")),
                        base64.decode(a.getAttribute("authenticationCertificate")));
            }
            return records;
        } catch (Exception e) {
            Log.w(TAG, "Unreadable activation record " + file, e);
            return new RMActivationRecord[0];
        }
    }

    @Implementation
    protected void activateDevice(String userID, String password, String deviceName, Object callback) {
        refuse(callback, ACTIVATION_REFUSED).activationFinished();
    }

    @Implementation
    protected void activateDeviceWithToken(String loanToken, String vendorID, String deviceSpecificID, Object callback) {
        refuse(callback, ACTIVATION_REFUSED).activationFinished();
    }

    @Implementation
    protected void activateJoinedAccounts(Object callback) {
        refuse(callback, ACTIVATION_REFUSED).activationFinished();
    }

    @Implementation
    protected void joinAccounts(String userID, String password, String deviceName, Object callback) {
        refuse(callback, JOIN_ACCOUNTS_REFUSED).joinAccountsFinished();
    }

    @Implementation
    protected void deactivateDevice(String userID, String password, String deviceName, Object callback) {
        refuse(callback, DEACTIVATION_REFUSED).deactivationFinished();
    }

    @Implementation
    protected void destroyDeviceActivations(Object callback) {
        refuse(callback, DEACTIVATION_REFUSED).activationDestructionFinished();
    }

    /** Refused: no book is fulfilled, so there is no resource ID. */
    @Implementation
    protected String fulfillBook(String resource, Object callback, String destination) {
        refuse(callback, FULFILLMENT_REFUSED).fulfillmentFinished();
        return "";
    }

    /** Refused; the Java side has no callback for it, so the refusal is only logged. */
    @Implementation
    protected void updateLoanToken(String localResourceDir, String loanToken) {
        ShadowRMSDK_JNI.requireLoaded();
        Log.w(TAG, "Loan token update refused by the licence server");
    }

    /** Refused: no signature (the callers treat null as a failed signing). */
    @Implementation
    protected byte[] signChallenge(String challenge, String authMethod) {
        ShadowRMSDK_JNI.requireLoaded();
        return null;
    }

    /** The device's fingerprint, derived from the device's own files folder. */
    @Implementation
    protected byte[] getDeviceFingerprint() throws Exception {
        ShadowRMSDK_JNI.requireLoaded();
        String device = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        return MessageDigest.getInstance("SHA-1").digest(device.getBytes(StandardCharsets.UTF_8));
    }
}
