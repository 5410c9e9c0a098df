/*
 * Static helpers for the Java screens: text checks and formatting, the device's shape read from
 * resources and the application Context, toasts and alerts that do nothing for a null Context, and
 * the chooser for sharing the app.
 */
package velvitro.reader.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import java.util.Map;

import es.velvitro.odiloapp.R;
import velvitro.reader.base.view.App;

/**
 * Helpers of the Java screens.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True for a text that holds something other than blanks. */
    public static boolean isValid(String text) {
        // null, "" and "   " are all invalid, while " a " is valid.
        return text != null && !text.trim().isEmpty();
    }

    /** True on a screen of a tablet's size (the resource's "tablet" flag for the device). */
    public static boolean isTablet() {
        return App.getBooleanResource(R.bool.isTablet);
    }

    public static boolean isPortrait() {
        // Any orientation but landscape, undefined included, counts as portrait.
        return App.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A text that may carry HTML markup (entities, bold ...) as styled text; null reads as "". */
    public static Spanned formatText(String text) {
        return Html.fromHtml(text == null ? "" : text, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The template with each "{name}" replaced by the value of name; unknown names stay. */
    public static String formatWithParams(String template, Map<String, String> params) {
        String text = template;
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Entries apply one after another: with count set to "3", "{count} books" becomes "3
            // books". A null value removes the placeholder, and a value that holds another {key}
            // may be replaced too, depending on the map's order.
            text = text.replace("{" + param.getKey() + "}", param.getValue() == null ? "" : param.getValue());
        }
        return text;
    }

    public static void showToast(Context context, String message) {
        if (context != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(Context context, String title, String message) {
        if (context == null) return;
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Offers the app to others through the system's share chooser. */
    public static void shareApp(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.SHARE_APP_TEXT, context.getPackageName()));
        Intent chooser = Intent.createChooser(send, context.getString(R.string.SHARE_APP));
        // Starting an activity from a Context that isn't an Activity, such as the application
        // Context, needs a new task.
        if (!(context instanceof android.app.Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
