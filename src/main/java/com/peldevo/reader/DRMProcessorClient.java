/*
 * Wraps one RMDRMProcessorClient behind a lazily created shared instance. It forwards activation,
 * deactivation, account joining, loan-token and fulfillment requests, often passing the wrapped
 * client itself as an argument as well. Activation records are cached here as all records and the
 * subset holding credentials, and they are refreshed after activation changes. The finish* methods
 * refresh that cache where relevant and then notify every registered DRMProcessorClientListener,
 * always with a non-null error set. The fulfillment item URI and the fulfilling flag are kept for
 * callers to read back.
 */
package com.peldevo.reader;

import android.net.Uri;
import android.util.Log;

import com.peldevo.reader.jni.RMActivationRecord;
import com.peldevo.reader.jni.RMDRMProcessorClient;
import com.peldevo.reader.jni.RMLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A singleton class that's used to interact with the native DRM library.
 */
public final class DRMProcessorClient {

    private static final String TAG = "DL Reader [DRMProcessorClient]";
    
    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static DRMProcessorClient instance = null;

    /**
     * Both lists are null, never empty, when there is nothing to hold; activationsWithCredentials
     * is always a subset of activations.
     */
    private List<RMActivationRecord> activations = null;
    private List<RMActivationRecord> activationsWithCredentials = null;
    private RMDRMProcessorClient client = null;
    /**
     * Because this is a HashSet, registering the same listener twice keeps one entry, and the
     * second registerListener call returns false.
     */
    private Set<DRMProcessorClientListener> listeners = null;
    private Uri fulfillmentItemId = null;
    
    /**
     * Set to true by fulfillItem; it is cleared only when a caller calls setFulfilling(false).
     */
    private boolean fulfilling = false;
    private boolean displayError = false;

    /**
     * Creates a singleton instance.
     */
    private DRMProcessorClient() {
        client = new RMDRMProcessorClient();
        listeners = new HashSet<DRMProcessorClientListener>();
    }

    /**
     * Returns the shared instance of the DRMProcessorClient.
     * 
     * @return The shared instance
     */
    public static DRMProcessorClient getInstance() {
        // The first call also builds the native client, through the constructor.
        if (instance == null) {
            instance = new DRMProcessorClient();
        }

        return instance;
    }
    
    /**
     * Exists so we don't try to create a copy of the singleton instance.
     * 
     * @throws CloneNotSupportedException always
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so cloning can never produce a second wrapper around the same native
        // client.
        throw new CloneNotSupportedException();
    }

    /**
     * Register interest for notifications from this client.
     * 
     * @param listener A DRMProcessorClientListener instance
     * @return true if the listener registration was successful, false otherwise
     */
    public boolean registerListener(DRMProcessorClientListener listener) {
        return listeners.add(listener);
    }

    /**
     * Removes interest in notifications from this client.
     * 
     * @param listener A DRMProcessorClientListener instance that's currently registered
     * @return true if the listener was found and successfully removed, false otherwise
     */
    public boolean unregisterListener(DRMProcessorClientListener listener) {
        return listeners.remove(listener);
    }
    
    /**
     * Activates the device.
     * 
     * @param username The credentials username
     * @param password The credentials password
     * @param authProvider The provider for whom the activation is being made
     */
    public void activateDevice(String username, String password, String authProvider) {
        // The cache is re-read as soon as the native call returns, and finishActivation re-reads
        // it again when it is invoked.
        client.activateDevice(username, password, authProvider, client);
        updateActivationRecords();
    }
    
    /**
     * Activates the device.
     * 
     * @param username The credentials username
     * @param authToken The credentials' auth token
     * @param authProvider The provider for whom the activation is being made
     */
    public void activateDeviceWithToken(String username, String authToken, String authProvider) {
        client.activateDeviceWithToken(username, authToken, authProvider, client);
        updateActivationRecords();
    }
    
    /**
     * Activates all pending joined operator accounts.
     */
    public void activateJoinedAccounts() {
        // Unlike activateDevice, this does not refresh the cached activation records.
        client.activateJoinedAccounts(client);
    }
    
    /**
     * Updates a current loan token corresponding to the given operatorURL and resourceID.
     * 
     * @param operatorURL The operator's URL
     * @param resourceID The resource's ID
     */
    public void updateLoanToken(String operatorURL, String resourceID) {
        client.updateLoanToken(operatorURL, resourceID);
    }
    
    /**
     * Joins the given account to the current activation record.
     * 
     * @param username The account's username
     * @param operatorURL The operator's URL
     * @param title The title of the joined account
     * @throws IllegalArgumentException if any argument is null
     */
    public void joinAccounts(String username, String operatorURL, String title) throws IllegalArgumentException {
        // Any null argument is rejected before anything reaches the native client.
        if (username == null || operatorURL == null || title == null) {
            throw new IllegalArgumentException("Arguments for joinAccounts() must be non-null.");
        }
        
        client.joinAccounts(username, operatorURL, title, client);
    }
    
    /**
     * Deactivate all existing activations on the device.
     */
    public void destroyDeviceActivations() {
        client.destroyDeviceActivations(client);
        updateActivationRecords();
    }
    
    /**
     * Deactivates the device for a specific provider and user account.
     * 
     * @param username The account's username
     * @param authProvider The account provider
     * @param password The account's password
     * @return True if the specified account is found, false otherwise
     */
    public boolean deactivateDevice(String username, String authProvider, String password) {
        boolean isDeactivating = false;
        Log.v("El usuario", username);
        
        // Only the part after the last ':' is compared against the activation records.
        int i = username.lastIndexOf(":");
        // For example, "ops:alice" gives "alice"; with no colon lastIndexOf returns -1 and the
        // whole name is used. The full, unstripped username is still what is passed to the native
        // call.
        String userToFind = username.substring(i + 1);
        // Only credentialed records are searched, and one must match both the stripped username
        // and the provider exactly; with no cached records nothing matches.
        if (activationsWithCredentials != null) {
            for (RMActivationRecord activation : activationsWithCredentials) {
                if (activation != null && activation.getUsername().equals(userToFind)
                        && activation.getAuthProvider().equals(authProvider)) {
                    isDeactivating = true;
                    break;
                }
            }
        }
        
        if (isDeactivating) {
            client.deactivateDevice(username, authProvider, password, client);
        } else {
            // When no record matches, nothing is sent to the native client and the method returns
            // false.
            String msg = String.format("Aborting device deactivation. Account [%s: %s] does not match any activation records.",
                    authProvider, username);
            RMLog.w(TAG, msg);
        }
        
        return isDeactivating;
    }

    /**
     * Deactivates the device for the provider of the given activation record and a user account.
     *
     * @param activation The activation record whose provider is used
     * @param username The account's username
     * @param password The account's password
     * @return True if the specified account is found, false otherwise
     */
    public boolean deactivateDevice(RMActivationRecord activation, String username, String password) {
        boolean isDeactivating = false;
        if (activation != null) {
            // A null record returns false without calling anything.
            isDeactivating = deactivateDevice(username, activation.getAuthProvider(), password);
        }
        return isDeactivating;
    }
    
    /**
     * Updates the activation records based on the device's current DRM state.
     */
    public void updateActivationRecords() {
        // Records are always read fresh from the native client; a null or empty answer clears both
        // caches.
        RMActivationRecord[] activations = client.getListOfActivations();
        if (activations == null || activations.length == 0) {
            this.activations = null;
            this.activationsWithCredentials = null;
            return;
        }

        // Credentialed records are packed into the front of a same-size array, with len counting
        // them. From three records where the first and third have credentials, len ends at 2 and
        // copyOf keeps those two.
        RMActivationRecord[] activationsWithCredentials = new RMActivationRecord[activations.length];
        int len = 0;
        for (int i = 0; i < activations.length; i++) {
            if (activations[i].getHasCredentials()) {
                activationsWithCredentials[len++] = activations[i];
            }
        }

        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove records.
        this.activations = Arrays.asList(activations);
        if (len != 0) {
            this.activationsWithCredentials = Arrays.asList(Arrays.copyOf(activationsWithCredentials, len));
        } else {
            this.activationsWithCredentials = null;
        }
    }
    
    /**
     * Returns a list of the current activation records.
     * 
     * @return The current list of activation records
     */
    public List<RMActivationRecord> getActivations() {
        // May be null when there are no records, rather than an empty list.
        return activations;
    }
    
    /**
     * Returns a list of the current activation records in which the account's credentials are
     * being saved.
     * 
     * @return List of activation records with credentials
     */
    public List<RMActivationRecord> getActivationsWithCredentials() {
        // Null when no record holds credentials.
        return activationsWithCredentials;
    }
    
    /**
     * Is this device currently activated?
     * 
     * @return True if the device is activated, false otherwise
     */
    public boolean isDeviceActivated() {
        // True only when at least one record has credentials; records without credentials do not
        // count.
        return activationsWithCredentials != null;
    }
    
    /**
     * Fulfills a specific item from the acsm file at the given path.
     * 
     * @param itemId The ID of the item to be fulfilled
     * @param acsmPath The path of the acsm file
     * @return The fulfilled resource ID, or an empty string if the file doesn't exist
     */
    public String fulfillItem(Uri itemId, String acsmPath) {
        return fulfillItem(itemId, acsmPath, null);
    }

    /**
     * Fulfills a specific item from the acsm file at the given path.
     *
     * @param itemId The ID of the item to be fulfilled
     * @param acsmPath The path of the acsm file
     * @param userID The user ID
     * @return The fulfilled resource ID, or an empty string if the file doesn't exist
     */
    public String fulfillItem(Uri itemId, String acsmPath, String userID) {
        // The ID and the flag are set before the file check, so they are set even when the file is
        // missing and "" is returned.
        setFulfillmentItemId(itemId);
        setFulfilling(true);
        String fulfilledResourceId = "";
        
        File acsm = new File(acsmPath);
        if (acsm.exists()) {
            acsmPath = "file://" + acsmPath;
            fulfilledResourceId = client.fulfillBook(acsmPath, client, userID);
        }
        
        return fulfilledResourceId;
    }
    
    /**
     * Returns the operator URL from the DRM client.
     * 
     * @return The operator URL
     */
    public String getOperatorURL() {
        return client.getOperatorURL();
    }
    
    /**
     * Returns the expiration date of the book that was most recently fulfilled.
     * 
     * @return The book's expiration date
     */
    public long getBookExpirationDate() {
        return client.getBookExpirationDate();
    }

    /**
     * Returns whether or not the last book that was fulfilled through this client is returnable.
     * @see #getBookExpirationDate()
     *
     * @return Whether or not the book is returnable
     */
    public boolean isReturnable() {
        return client.isReturnable();
    }
    
    /**
     * Returns the fulfillment item ID if it has been set, null otherwise.
     * 
     * @return The item ID that was set by fulfillItem(), null otherwise
     */
    public Uri getFulfillmentId() {
        return fulfillmentItemId;
    }
    
    /**
     * Sets the content URI ID of the item that is being fulfilled.
     * 
     * @param id The URI ID of the item
     */
    private void setFulfillmentItemId(Uri id) {
        fulfillmentItemId = id;
    }
    
    /**
     * Marks whether the client is fulfilling items.
     * 
     * @param fulfilling The flag to turn fulfillment on/off
     */
    public void setFulfilling(boolean fulfilling) {
        this.fulfilling = fulfilling;
    }

    /**
     * Returns whether the client is in the middle of fulfilling items.
     * 
     * @return Whether or not the client is in the middle of fulfilling items
     */
    public boolean isFulfilling() {
        return this.fulfilling;
    }
    
    /**
     * Should we display an activation error?
     * 
     * @return True if an error state is encountered after activation
     */
    public boolean shouldDisplayError() {
        return displayError;
    }

    /**
     * Sets whether or not an activation error should be displayed if an error is encountered.
     */
    public void setDisplayError(boolean displayError) {
        this.displayError = displayError;
    }
    
    // Callbacks
    
    /**
     * Refreshes the activation records and notifies listeners that activation has finished.
     */
    public void finishActivation(Set<String> errors) {
        // Records are re-read before notifying, so listeners that query isDeviceActivated or
        // getActivations see the new state.
        updateActivationRecords();

        // A null set is replaced with an empty one, so listeners never receive null.
        if (errors == null) {
            errors = new HashSet<String>();
        }
        
        if (!listeners.isEmpty()) {
            // Iterating a copy lets a listener unregister itself or others during its callback
            // without a ConcurrentModificationException; listeners added meanwhile are not called
            // this time.
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersCopy) {
                listener.onActivationFinished(errors);
            }
        }
    }

    /**
     * Refreshes the activation records and notifies listeners that activation destruction has
     * finished.
     */
    public void finishActivationDestruction(Set<String> errors) {
        // Same sequence as finishActivation: refresh the cache, then notify the listeners.
        updateActivationRecords();

        if (errors == null) {
            errors = new HashSet<String>();
        }

        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersCopy) {
                listener.onActivationDestructionFinished(errors);
            }
        }
    }

    /**
     * Refreshes the activation records and notifies listeners that deactivation has finished.
     */
    public void finishDeactivation(Set<String> errors) {
        // Same sequence as finishActivation: refresh the cache, then notify the listeners.
        updateActivationRecords();

        if (errors == null) {
            errors = new HashSet<String>();
        }
        
        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersCopy) {
                listener.onDeactivationFinished(errors);
            }
        }
    }
    
    /**
     * Notifies listeners that fulfillment has finished.
     */
    public void finishFulfillment(Set<String> errors, Uri fulfilledFileUri) {
        // Unlike the activation callbacks, this leaves the cached records and the fulfilling flag
        // unchanged.
        if (errors == null) {
            errors = new HashSet<String>();
        }
        
        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersCopy) {
                listener.onFulfillmentFinished(errors, fulfilledFileUri);
            }
        }
    }
    
    /**
     * Notifies listeners that joining accounts has finished.
     * 
     * @param errors A set of received errors
     * @param followupUri The created record URI
     */
    public void finishJoinAccounts(Set<String> errors, Uri followupUri) {
        // Activation records are not refreshed here either; only the listeners are notified.
        if (errors == null) {
            errors = new HashSet<String>();
        }
        
        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersCopy) {
                listener.onJoinAccountsFinished(errors, followupUri);
            }
        }
    }

    /**
     * Passes the call straight to the native client and returns its bytes as received.
     */
    public byte [] signChallenge(String userID, String challenge) {
        return client.signChallenge(userID, challenge);
    }

    public byte [] getDeviceFingerprint() {
        return client.getDeviceFingerprint();
    }
}
