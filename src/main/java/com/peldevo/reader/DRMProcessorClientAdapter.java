/*
 * Gives every DRMProcessorClientListener callback an empty body, so a listener can extend this
 * class and override only the events it cares about; other events are ignored.
 */
package com.peldevo.reader;

import android.net.Uri;

import java.util.Set;

public class DRMProcessorClientAdapter implements DRMProcessorClientListener {

    @Override
    public void onActivationFinished(Set<String> errors) {}

    @Override
    public void onActivationDestructionFinished(Set<String> errors) {
    }

    @Override
    public void onDeactivationFinished(Set<String> errors) {}

    @Override
    public void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri) {}

    @Override
    public void onJoinAccountsFinished(Set<String> errors, Uri joinAccountsUri) {}

}
