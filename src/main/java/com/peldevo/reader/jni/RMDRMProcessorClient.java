package com.peldevo.reader.jni;

import android.net.Uri;

import com.peldevo.reader.DRMProcessorClient;

import java.net.URLDecoder;
import java.util.HashSet;

/**
 * Data Logics RMDRMProcessorClient JNI class.
 */
public final class RMDRMProcessorClient {

	private static final String TAG = "DL Reader [RMDRMProcessorClient]";

	/**
	 * Errors pile up across callbacks until one of the finished methods hands them over and clears
	 * them; duplicate messages are kept once.
	 */
	private HashSet<String> errorMessages = new HashSet<String>();
	private String followUpUrl;
	private String fulfillmentUri;

	public RMDRMProcessorClient() {}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	private Uri getFulfillmentUri() {
		final Uri.Builder builder = new Uri.Builder();
		// The filename is set as the URI path. If no fulfillment filename was received it is null,
		// which gives a URI with no path.
		builder.path(fulfillmentUri);
		return builder.build();
	}

	private Uri getFollowUpUri() {
		Uri result = null;
		// Returns null when no follow-up URL was reported.
		if (followUpUrl != null) {
			result = Uri.parse(followUpUrl);
		}
		return result;
	}

	public void receiveErrorFromJNI(String error) {
		errorMessages.add(error);
	}

	public void receiveFulfillmentFilenameFromJNI(String filename) {
		if (filename.contains("file://")) {
			filename = filename.replace("file://", "");
		}
		// A null filename throws at contains above.
		filename = URLDecoder.decode(filename);
		fulfillmentUri = filename;
	}

	public void receiveURLFromJNI(String url) {
		this.followUpUrl = url;
	}

	public void activationFinished() {
		// The error set is handed over and then cleared on return, so the receiver must not keep a
		// reference to it.
		DRMProcessorClient.getInstance().finishActivation(errorMessages);
		errorMessages.clear();
	}

	public void activationDestructionFinished() {
		DRMProcessorClient.getInstance().finishActivationDestruction(errorMessages);
		errorMessages.clear();
	}

	public void deactivationFinished() {
		DRMProcessorClient.getInstance().finishDeactivation(errorMessages);
		errorMessages.clear();
	}

	public void fulfillmentFinished() {
		DRMProcessorClient.getInstance().finishFulfillment(errorMessages, getFulfillmentUri());
		errorMessages.clear();
		// Reset so that a later fulfillment does not report a stale file.
		fulfillmentUri = null;
	}

	public void joinAccountsFinished() {
		DRMProcessorClient.getInstance().finishJoinAccounts(errorMessages, getFollowUpUri());
		errorMessages.clear();
		// Reset so that a later join does not report a stale follow-up URI.
		followUpUrl = null;
	}

	// Native DRM methods.

	/**
	 * Return an array of strings containing user IDs of users with current activations.
	 */
	public native String[] getListOfActivatedUsers();

	/**
	 *
	 * @return Array of activation records for the current
     *          activations.
     */
	public native RMActivationRecord[] getListOfActivations();

	// Activate an existing DRM certificate.
	// Username can be email address or URL to sign in.
	// Password is the password associated with the username.
	// Device name should be an easily recognizable name so user can deactivate. This should be a name that
	// makes it easy for the user to recognize his device.
	// Callback is the object (DRMProcessorListener) to call when activation has finished.
	public native void activateDevice(String userID, String password,
			String deviceName, Object callback);

    public native void activateDeviceWithToken(String loanToken, String vendorID, String deviceSpecificID, Object callback);

    // Activate all joined accounts.
    // Callback is the object (DRMProcessorListener) to call when activation has finished.
	public native void activateJoinedAccounts(Object callback);

	// Join an existing activation to the running device. All
	// joined activations lose their independent limitations
	// as existing for a limited time or number of times,
	// becoming subject to the device's limitation or running
	// forever based on the Adobe ID status.
	// Username can be email address or URL to sign in.
	// Password is the password associated with the username.
	// Device name should be an easily recognizable name so user can deactivate. This should be a name that
	// makes it easy for the user to recognize his device.
	// Callback is the object (DRMProcessorListener) to call when joining has finished.
	public native void joinAccounts(final String userID,
			final String password, final String deviceName, final Object callback);

	/**
	 * Return device ID (fingerprint) for current device
	 * @return byte array of device ID
	 */
	public native byte[] getDeviceFingerprint();

	/**
	 * Return true if the book is returnable
	 * @return true if the book is returnable
	 */
	public native boolean isReturnable();

	/**
	 * The expiration date of the book according to the Epoch.
	 * @return Milliseconds since the Epoch in UTC, not broken up.
	 */
	public native long getBookExpirationDate();

	/**
	 * Return the Operator URL. Calling this for resources that do not need a loan token is not a valid call to
	 * make.
	 * @return the Operator URL
	 */
	public native String getOperatorURL();

	// Deactivate the current device
	//    DRMProcessorListener will be notified when deactivation has finished
	public native void deactivateDevice(String userID, String password,
										String deviceName, Object callback);

	// Uninstall the current activation. This will remove all activations associated
	// with this device.
	//    DRMProcessorListener will be notified when deactivation has finished
	public native void destroyDeviceActivations(Object callback);

	// Convert BAE->EPUB to decrypted epub in temp directory.
	//    Resource ID: UUID from "resourceID" element in BAE file
	//    destination: Directory to create the decrypted file
	public native String fulfillBook(String resource, Object callback, String destination);

	/**
	 * Updates the loan token for an individual loan.
	 * @param localResourceDir localResourceDir (resource id) of the resource (must end in empty slash)
	 * @param loanToken the new loan token for the loan
	 */
	public native void updateLoanToken(String localResourceDir, String loanToken);

	/**
	 * Sign a challenge string on the device to be used to prove ownership of the device.
	 * The format of the challenge string is defined by the operator server. While it is
	 * common for the operator to use a random binary string as the challenge, the signature
	 * itself is always returned as UTF-8 encoded bytes.
	 *
	 * @param challenge The challenge string to be signed. This string will be interpreted based
	 *					on the desires of the Loan Token operator and may be either plain text or
	 *					a random binary string.
	 * @param auth_method The auth method of the loan token operator.
	 * @return The signed challenge string encoded in UTF-8.
	 */
	public native byte[] signChallenge(String challenge, String auth_method);
}
