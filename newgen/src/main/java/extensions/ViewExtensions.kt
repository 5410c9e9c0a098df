/*
 * Small View, Activity and Fragment extensions under several names. All visibility helpers call
 * mr.setVisible and the size helpers call DeviceUtils, so changing those changes every alias.
 * Among the click helpers, only the safe-click variant adds behaviour: it keeps its own timer for
 * each call.
 */
package extensions

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import device.DeviceUtils
import mr.setVisible as showWhen

// Visibility: "visible" shows the view, "gone"/"hide" take it out of the layout; the Boolean
// forms show it when true and take it out when false.

fun View.setVisible(visible: Boolean) = showWhen(visible)

fun View.visible() = showWhen(true)

fun View.show() = showWhen(true)

fun View.gone() = showWhen(false)

fun View.hide() = showWhen(false)

fun View.showIf(condition: Boolean) = showWhen(condition)

fun View.showView(show: Boolean) = showWhen(show)

fun View.visibility(visible: Boolean) = showWhen(visible)

fun View.toggleVisibility(visible: Boolean) = showWhen(visible)

// Sizes: a dp value in pixels of this device.

val Int.dp: Int
    get() = DeviceUtils.dpToPx(this)

fun Int.dpToPx(): Int = DeviceUtils.dpToPx(this)

fun Fragment.dpToPx(dp: Int): Int = DeviceUtils.dpToPx(dp)

fun Context.isTablet(): Boolean = DeviceUtils.isTablet(this)

// Clicks.

private const val SAFE_CLICK_INTERVAL_MS = 1000L

/** Acts on a click only when the previous accepted click is at least a second old, so a double tap does not act twice. */
fun View.setOnSafeClickListener(action: (View) -> Unit) {
    // Each call gets its own counter, so listeners on different views do not block each other; it
    // changes only when a click is accepted.
    var lastClick = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        // After an accepted click at 5000 ms, a tap at 5600 is dropped (600 < 1000) and one at
        // 6100 acts (1100 ms).
        if (now - lastClick >= SAFE_CLICK_INTERVAL_MS) {
            lastClick = now
            action(view)
        }
    }
}

fun View.setClickListener(action: (View) -> Unit) = setOnClickListener(action)

fun View.click(listener: View.OnClickListener) = setOnClickListener(listener)

fun View.onClick(action: (View) -> Unit) = setOnClickListener(action)

// Keyboard and toolbar.

/** Closes the soft keyboard that the given view (by default the focused one) has open. */
fun Activity.hideKeyboard(view: View? = currentFocus) {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    // With no view and nothing focused, the window's decor view supplies the token.
    manager.hideSoftInputFromWindow((view ?: window.decorView).windowToken, 0)
}

fun Fragment.hideKeyboard(view: View? = null) {
    // Tries the given view, then the focused one, then the fragment's root; does nothing when the
    // fragment has no activity.
    activity?.hideKeyboard(view ?: activity?.currentFocus ?: this.view)
}

fun AppCompatActivity.setToolbarTitle(title: String, showBackButton: Boolean) {
    supportActionBar?.apply {
        this.title = title
        setDisplayHomeAsUpEnabled(showBackButton)
    }
}

fun AppCompatActivity.showHomeButton() {
    supportActionBar?.apply {
        setDisplayHomeAsUpEnabled(true)
        setDisplayShowHomeEnabled(true)
    }
}
