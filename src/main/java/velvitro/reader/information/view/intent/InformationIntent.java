/*
 * Builds a request that opens InformationActivity with either a load-type code or a custom title
 * and URL as extras, and launch starts it from the stored Context. The flags and extras are set on
 * the inner intent field, which is the one launch sends.
 */
package velvitro.reader.information.view.intent;

import android.content.Context;
import android.content.Intent;

import loadtype.InformationLoadType;

import velvitro.reader.information.view.InformationActivity;

public class InformationIntent extends Intent {

    private final Context context;
    private final Intent intent;

    public InformationIntent(Context context, InformationLoadType informationLoadType) {
        this.context = context;
        intent = new Intent(context, InformationActivity.class);
        // Brings an InformationActivity that is already running to the front of its task instead
        // of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("information_load_type_intent_param", informationLoadType.getCode());
    }

    public InformationIntent(Context context, String customTitle, String customUrl) {
        this.context = context;
        intent = new Intent(context, InformationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("information_custom_title", customTitle);
        intent.putExtra("information_custom_url", customUrl);
    }

    public void launch() {
        context.startActivity(intent);
    }
}
