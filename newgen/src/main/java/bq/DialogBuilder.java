/*
 * An AlertDialog.Builder subclass with no behaviour of its own; dialogs build exactly as with the
 * parent builder.
 */
package bq;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialog builder (title, message, buttons, show).
 */
public class DialogBuilder extends AlertDialog.Builder {

    public DialogBuilder(Context context) {
        super(context);
    }
}
