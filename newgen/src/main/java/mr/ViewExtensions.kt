/*
 * Visibility helpers for Kotlin, Java (ViewUtils) and LiveData; setVisible and its aliases always
 * hide with GONE.
 */
package mr

import android.view.View
import androidx.core.view.doOnAttach
import androidx.lifecycle.LiveData
import androidx.lifecycle.findViewTreeLifecycleOwner

/** Shown when visible, otherwise gone. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.visibleIf(visible: Boolean) = setVisible(visible)

/** The view takes each visibility value (View.VISIBLE/INVISIBLE/GONE) the LiveData holds, while the screen it is attached to is alive. */
fun View.bindVisibility(visibility: LiveData<Int>) {
    // The lifecycle owner can only be found once the view is attached; if none is found the view
    // is never bound, and the observer ends with its owner.
    doOnAttach { view ->
        view.findViewTreeLifecycleOwner()?.let { owner -> visibility.observe(owner) { view.visibility = it } }
    }
}

object ViewUtils {
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)
}
