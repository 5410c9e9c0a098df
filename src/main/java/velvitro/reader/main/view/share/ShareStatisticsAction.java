/*
 * Builds a plain-text ACTION_SEND intent from the title and text given at construction. It starts
 * the intent wrapped in a chooser, from the stored context.
 */
package velvitro.reader.main.view.share;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a statistics page as text through the apps that take it (the system's chooser).
 */
public class ShareStatisticsAction {

    private final Context context;
    private final String title;
    private final String text;

    public ShareStatisticsAction(Context context, String title, String text) {
        this.context = context;
        this.title = title;
        this.text = text;
    }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text);
        // The title is both the shared subject and the chooser's heading.
        Intent chooser = Intent.createChooser(send, title);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only then.
        if (!(context instanceof android.app.Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
