/*
 * Gives every screen shared plumbing. The bottom-bar toggle is applied on each resume. The toolbar
 * helpers all end in setupToolbar and the title setter. The message helpers use a snackbar or
 * toast, and most dialog helpers end in the private dialog(). Other helpers run work on the main
 * thread or once the screen is resumed. Every message and dialog helper first checks isAdded, so
 * calls after the screen is detached do nothing. Dismissing an error dialog also fires the
 * one-shot listener set by setOnErrorDismissed.
 */
package common

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.snackbar.Snackbar
import device.DeviceUtils
import es.velvitro.odiloapp.R
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The base of the app's screens. [showBottomBar] says whether the host's bottom navigation
 * (`R.id.bottom_navigation`) shows while the screen is on top. The toolbar calls act on the host
 * activity's action bar (the toolbar a screen has set as support action bar); messages show as a
 * snackbar on the screen, errors and confirmations as dialogs.
 */
open class BaseFragment(val showBottomBar: Boolean = true) : Fragment() {

    /** The title of the screen, shown in the action bar. */
    var title: String? = null
        set(value) {
            field = value
            // Applied at once when an AppCompat action bar exists; otherwise the value is only
            // stored.
            actionBar()?.title = value
        }

    /**
     * Cleared after it runs, so one listener serves one error dialog.
     */
    private var onErrorDismissed: (() -> Unit)? = null
    /**
     * Bound to the main looper, so posted actions run on the UI thread whichever thread posts
     * them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after the framework's onCreate, once per creation of the fragment, before any view
        // exists.
        setupMenu()
    }

    /** Screens with an options menu of their own take part in it here. */
    open fun setupMenu() {}

    override fun onResume() {
        super.onResume()
        // Set on every resume, so returning to a screen restores its own bar state after another
        // screen changed it. A host without that view is left alone.
        activity?.findViewById<View>(R.id.bottom_navigation)?.visibility = if (showBottomBar) View.VISIBLE else View.GONE
    }

    // Toolbar

    private fun actionBar() = (activity as? AppCompatActivity)?.supportActionBar

    fun setupToolbar(title: String?, showBackButton: Boolean = true) {
        // Goes through the title setter, which also updates the action bar.
        this.title = title
        actionBar()?.setDisplayHomeAsUpEnabled(showBackButton)
    }

    fun setupToolbar(title: String?, hasToDisplayBackButton: Boolean, @ColorRes backgroundColor: Int) {
        setupToolbar(title, hasToDisplayBackButton)
        // Needs an attached screen, since requireContext throws otherwise. The colour resource
        // becomes a flat ColorDrawable background.
        actionBar()?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), backgroundColor)))
    }

    fun setToolbar(title: String?, showBackButton: Boolean) = setupToolbar(title, showBackButton)

    fun initToolbar(title: String?, showBackButton: Boolean) = setupToolbar(title, showBackButton)

    fun showToolbarTitle(title: String?, showBackButton: Boolean) = setupToolbar(title, showBackButton)

    fun setToolbarTitle(title: String?) {
        // Leaves the back button as it was, unlike the two-argument form.
        this.title = title
    }

    fun setToolbarTitle(title: String?, showBackButton: Boolean) = setupToolbar(title, showBackButton)

    fun updateToolbarTitle(title: String?) = setToolbarTitle(title)

    /** Tints the icons of the menu's items with the given colour. */
    fun tintMenu(menu: Menu, @ColorRes color: Int) {
        val tint = ContextCompat.getColor(requireContext(), color)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // mutate() keeps the tint off other users of the same drawable, and wrap() makes the
            // icon tintable on older platforms. Items without an icon are skipped.
            item.icon?.let { icon ->
                item.icon = DrawableCompat.wrap(icon.mutate()).also { DrawableCompat.setTint(it, tint) }
            }
        }
    }

    fun Menu.tintMenuItems(@ColorRes color: Int) = tintMenu(this, color)

    fun setStatusBarColor(color: Int) {
        // Takes a colour value, not a resource id, unlike tintMenu and setupToolbar.
        activity?.window?.statusBarColor = color
    }

    fun setNavigationBarColor(color: Int) {
        activity?.window?.navigationBarColor = color
    }

    /**
     * context is null once the screen is detached, and is passed on as it is.
     */
    fun isTablet(): Boolean = DeviceUtils.isTablet(context)

    // Loading: screens with a loading view override these.

    open fun showLoading() {}

    open fun hideLoading() {}

    // Messages

    fun showMessage(message: String?) {
        // Null or empty messages show nothing, and so do detached screens.
        if (message.isNullOrEmpty() || !isAdded) return
        val root = view
        // Without a view (before onCreateView or after onDestroyView), the message falls back to a
        // long toast.
        if (root != null) Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
        else Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    fun showMessage(@StringRes message: Int) {
        if (isAdded) showMessage(getString(message))
    }

    fun showToast(@StringRes messageResId: Int) {
        if (isAdded) Toast.makeText(requireContext(), messageResId, Toast.LENGTH_SHORT).show()
    }

    fun showError(message: String?) {
        // Null falls back to the generic error, but an empty string passes through and showMessage
        // drops it.
        if (isAdded) showMessage(message ?: genericError())
    }

    /**
     * Shows the resource as a snackbar message, not as a dialog.
     */
    fun showError(@StringRes message: Int) = showMessage(message)

    /** An error dialog with the message (the generic error when there is none). */
    open fun showErrorMessage(message: String?) = showErrorDialog(message) {}

    fun showErrorMessage(@StringRes message: Int) {
        if (isAdded) showErrorMessage(getString(message))
    }

    fun displayError(@StringRes message: Int) = showErrorMessage(message)

    fun displayErrorMessage(message: String?) = showErrorMessage(message)

    /** Runs once, when the next error dialog is dismissed. */
    fun setOnErrorDismissed(listener: () -> Unit) {
        onErrorDismissed = listener
    }

    fun showErrorDialog(message: String?, onDismiss: () -> Unit) {
        // When the screen is detached, neither onDismiss nor the one-shot listener runs.
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setMessage(if (message.isNullOrEmpty()) genericError() else message)
            .setPositiveButton(R.string.REUSABLE_KEY_ACCEPT, null)
            .setOnDismissListener {
                // The dismiss listener fires for the accept button and for any other close, so
                // both callbacks run once per dialog.
                onDismiss()
                onErrorDismissed?.invoke()
                onErrorDismissed = null
            }
            .show()
    }

    fun showErrorDialog(@StringRes title: Int, @StringRes description: Int, confirmListener: () -> Unit, @StringRes confirmText: Int) =
        dialog(title, description, confirmText, confirmListener)

    fun showAlertDialog(@StringRes titleId: Int, @StringRes messageId: Int, @StringRes affirmativeBtnMsg: Int) =
        dialog(titleId, messageId, affirmativeBtnMsg, {})

    fun showAlertDialog(@StringRes titleRes: Int, @StringRes messageRes: Int, @StringRes actionRes: Int, onAction: () -> Unit) =
        dialog(titleRes, messageRes, actionRes, onAction)

    fun showDialog(@StringRes title: Int, @StringRes message: Int, @StringRes button: Int, onAccept: () -> Unit) =
        dialog(title, message, button, onAccept)

    // Confirmations: a positive and a negative button, each with its action.

    fun showConfirmDialog(
        @StringRes titleId: Int, @StringRes messageId: Int,
        @StringRes affirmativeBtnMsg: Int, onAffirmativePressed: () -> Unit,
        @StringRes negativeBtnMsg: Int, onNegativeButtonCallback: () -> Unit
    ) = dialog(titleId, messageId, affirmativeBtnMsg, onAffirmativePressed, negativeBtnMsg, onNegativeButtonCallback)

    fun showConfirmationDialog(
        @StringRes titleRes: Int, @StringRes messageRes: Int,
        @StringRes confirmButtonTextRes: Int, onConfirm: () -> Unit,
        @StringRes cancelButtonTextRes: Int, onCancel: () -> Unit
    ) = dialog(titleRes, messageRes, confirmButtonTextRes, onConfirm, cancelButtonTextRes, onCancel)

    /**
     * Adds the platform cancel button, which only closes the dialog.
     */
    fun showConfirmationDialog(
        @StringRes titleResId: Int, @StringRes messageResId: Int,
        @StringRes positiveButtonResId: Int, onConfirm: () -> Unit
    ) = dialog(titleResId, messageResId, positiveButtonResId, onConfirm, android.R.string.cancel, {})

    /** A notice with a title and a text, closed with the accept button. */
    fun showConfirmationDialog(title: String, description: String) {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(description)
            .setPositiveButton(R.string.REUSABLE_KEY_ACCEPT, null)
            .show()
    }

    fun showTwoChoiceDialog(
        @StringRes title: Int, @StringRes description: Int,
        @StringRes confirmText: Int, confirmListener: () -> Unit,
        @StringRes cancelText: Int, cancelListener: () -> Unit
    ) = dialog(title, description, confirmText, confirmListener, cancelText, cancelListener)

    fun showConfirmation(
        @StringRes title: Int, @StringRes message: Int,
        @StringRes posButtonTxt: Int, @StringRes negButtonTxt: Int,
        confirm: () -> Unit, cancel: () -> Unit
    ) = dialog(title, message, posButtonTxt, confirm, negButtonTxt, cancel)

    private fun dialog(
        @StringRes title: Int, @StringRes message: Int,
        @StringRes positive: Int, onPositive: () -> Unit,
        @StringRes negative: Int = 0, onNegative: () -> Unit = {}
    ) {
        if (!isAdded) return
        // Each button handler runs on its own tap; closing by back press or an outside tap runs
        // neither.
        val builder = AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> onPositive() }
        // A title of 0 leaves the dialog untitled. A negative of 0, the default, leaves only the
        // positive button, as in showAlertDialog.
        if (title != 0) builder.setTitle(title)
        if (negative != 0) builder.setNegativeButton(negative) { _, _ -> onNegative() }
        builder.show()
    }

    private fun genericError() = getString(R.string.REUSABLE_KEY_GENERIC_ERROR)

    // Running work

    /** Runs the action now if the screen is resumed, otherwise as soon as it is. */
    fun runWhenVisible(action: () -> Unit) {
        // withResumed runs the action on the main thread once the lifecycle is at least resumed.
        // If the fragment is destroyed first, the coroutine is cancelled and the action never
        // runs.
        lifecycleScope.launch { withResumed { action() } }
    }

    fun postOnUi(action: () -> Unit) {
        // Always queued, even from the main thread, so the action runs after the current message,
        // and it still runs if the screen has gone by then.
        mainHandler.post(action)
    }

    fun postToMain(action: () -> Unit) = postOnUi(action)

    /** Runs the action; a failure is logged instead of ending the app. */
    fun runSafely(action: () -> Unit) {
        // Catches Exception only; Errors such as OutOfMemoryError still propagate.
        try {
            action()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /** Goes back one screen in the navigation graph, or closes the screen's activity when it is the first. */
    fun navigateBack() {
        // findNavController throws IllegalStateException outside a navigation host, which counts
        // as not handled. navigateUp returns false at the start destination. In both cases the
        // activity is finished.
        val handled = try {
            NavHostFragment.findNavController(this).navigateUp()
        } catch (e: IllegalStateException) {
            false
        }
        if (!handled) activity?.finish()
    }
}
