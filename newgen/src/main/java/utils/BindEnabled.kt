/*
 * Keeps a view's enabled state in step with a LiveData.
 */
package utils

import android.view.View
import androidx.core.view.doOnAttach
import androidx.lifecycle.LiveData
import androidx.lifecycle.findViewTreeLifecycleOwner

/** The view is enabled while the LiveData holds true, for as long as the screen it is attached to is alive. */
fun View.bindEnabled(enabled: LiveData<Boolean>) {
    // Waits for attachment because the view tree's lifecycle owner can be found only then. If no
    // owner is found, nothing is observed.
    doOnAttach { view ->
        view.findViewTreeLifecycleOwner()?.let { owner -> enabled.observe(owner) { view.isEnabled = it } }
    }
}
