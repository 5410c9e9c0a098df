/*
 * Builds a view intent for a URL string and starts it in an app outside this one. The constructor
 * turns the string into the intent data, encoding it first when Utils says it needs it, and leaves
 * the data null for about:blank. openInBrowser gets the Context from Koin and pins the intent to
 * the first resolving activity whose task affinity does not start with es.velvitro. It starts the
 * intent only when the data is non-null and Utils accepts it as a URL. When no activity can handle
 * it, it shows an error dialog whose accept button dismisses it.
 */
package velvitro.reader.main.view.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import bq.DialogBuilder;

import es.velvitro.odiloapp.R;

import mp.Utils;

import org.koin.java.KoinJavaComponent;

public class OpenExternalBrowserIntent extends Intent {

    public OpenExternalBrowserIntent(String uri) {
        super(Intent.ACTION_VIEW, parseTarget(uri));
        // Starting an activity from a Context that is not an Activity requires a new task, and the
        // Context here comes from Koin.
        addFlags(FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Matches about:blank in any letter case and returns null, so the intent has no data and
     * openInBrowser never starts it.
     */
    private static Uri parseTarget(String uri) {
        return !uri.equalsIgnoreCase("about:blank") ?
                Uri.parse(Utils.needsEncoding(uri) ? Utils.encodeUrl(uri) : uri) :
                null;
    }

    private ActivityInfo findExternalBrowser(Context context) {
        List<ResolveInfo> packageInfos = context.getPackageManager().queryIntentActivities(this, 0);
        for (ResolveInfo info : packageInfos) {
            // skip activities that belong to this app
            if (info.activityInfo.applicationInfo.taskAffinity.startsWith("es.velvitro"))
                continue;
            return info.activityInfo;
        }
        return null;
    }

    public void openInBrowser() {
        Context context = ((Context) KoinJavaComponent.inject(Context.class).getValue());
        try {
            // With no outside match the package stays unset, and the system resolves the handler
            // itself.
            if (findExternalBrowser(context) != null)
                setPackage(findExternalBrowser(context).packageName);
            if (getData() != null && Utils.isValidUrl(getData().toString())) {
                context.startActivity(this);
            }
        } catch (ActivityNotFoundException ex) {
            new DialogBuilder(context)
                    .setTitle(R.string.ERROR_NO_BROWSER_DETECTED)
                    .setMessage(R.string.REUSABLE_KEY_GENERIC_ERROR)
                    .setPositiveButton(R.string.REUSABLE_KEY_ACCEPT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

}
