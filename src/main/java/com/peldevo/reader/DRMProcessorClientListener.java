package com.peldevo.reader;

import android.net.Uri;

import java.util.Set;

/**
 * Defines a set of callbacks that can be bound to listen for specific
 * activation/deactivation/fulfillment/etc. events.
 */
public interface DRMProcessorClientListener {
    
    /**
     * Called when activation has finished.
     *
     * @param errors A set of received errors
     */
    void onActivationFinished(Set<String> errors);

    /**
     * Called when activation destruction has finished.
     *
     * @param errors A set of received errors
     */
    void onActivationDestructionFinished(Set<String> errors);

    /**
     * Called when deactivation has finished.
     *
     * @param errors A set of received errors
     */
    void onDeactivationFinished(Set<String> errors);
    
    /**
     * Called when fulfillment has finished.
     *
     * @param errors A set of received errors
     * @param fulfilledFileUri The URI passed along with the fulfillment result
     */
    void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri);

    /**
     * Called when joining accounts has finished.
     *
     * @param errors A set of received errors
     * @param joinAccountsUri The created record URI
     */
    void onJoinAccountsFinished(Set<String> errors, Uri joinAccountsUri);
}
