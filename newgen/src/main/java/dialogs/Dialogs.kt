/*
 * Top-level dialog helpers. Each one builds an AlertDialog directly or passes its arguments to
 * alerts.showAlertDialog, imported as alert. The two objects give Java callers JvmStatic entry
 * points over the same function, and the helpers that take an Activity return early while it is
 * finishing.
 */
package dialogs

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import es.velvitro.odiloapp.R
import alerts.showAlertDialog as alert

/**
 * Forwards every argument to the imported alert; onAcceptClick defaults to doing nothing.
 */
fun showAlertDialog(context: Context, isHtml: Boolean, title: String?, message: String?, onAcceptClick: () -> Unit = {}) =
    alert(context, isHtml, title, message, onAcceptClick)

/** The error message with an accept button; [onDismiss] runs however the dialog closes. */
fun showErrorDialog(context: Context, @StringRes message: Int, onDismiss: () -> Unit) {
    // The accept button has no listener of its own; its click ends in dismissal, and that is where
    // onDismiss is called.
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(R.string.REUSABLE_KEY_ACCEPT, null)
        .setOnDismissListener { onDismiss() }
        .show()
}

/** A question with a positive button that runs [onPositiveClick] and a negative one that only closes it. */
fun Context.showDialogActions(
    cancelable: Boolean,
    @StringRes title: Int,
    @StringRes description: Int,
    @StringRes negativeButton: Int,
    onPositiveClick: () -> Unit,
    @StringRes positiveButton: Int = R.string.REUSABLE_KEY_ACCEPT
) {
    // When cancelable is false, back presses and taps outside do nothing, which leaves the two
    // buttons as the only way to close the dialog.
    AlertDialog.Builder(this)
        .setCancelable(cancelable)
        .setTitle(title)
        .setMessage(description)
        .setPositiveButton(positiveButton) { _, _ -> onPositiveClick() }
        .setNegativeButton(negativeButton, null)
        .show()
}

/** Tells the user that the device is rooted, so protected content may not open on it. */
fun showRootedDeviceDialog(activity: Activity) {
    if (activity.isFinishing) return
    alert(activity, false, null, activity.getString(R.string.ROOTED_DEVICE_ALERT))
}

/** An app update has been downloaded: accepting runs [onComplete], which installs it and restarts the app. */
fun showUpdateReadyDialog(activity: Activity, onComplete: () -> Unit) {
    if (activity.isFinishing) return
    // The named cancelText skips the accept-text parameter, which AlertDialogs.show passes by
    // position.
    alert(activity, false, null, activity.getString(R.string.APP_UPDATE_READY), onComplete,
        cancelText = activity.getString(android.R.string.cancel))
}

object AlertDialogs {
    @JvmStatic
    fun show(context: Context, isHtml: Boolean, title: String?, message: String?, acceptText: String?, cancelText: String?, onAccept: () -> Unit) =
        alert(context, isHtml, title, message, onAccept, acceptText, cancelText)
}

/** The Java screens' message dialog: the message and an accept button that runs [onAccept]. */
object DialogUtils {
    /**
     * Wraps the Runnable in a lambda so that Java callers need no Kotlin function type.
     */
    @JvmStatic
    fun showMessage(context: Context, message: String?, onAccept: Runnable) =
        alert(context, false, null, message, { onAccept.run() })
}
