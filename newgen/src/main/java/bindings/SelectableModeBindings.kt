/*
 * Ties the list's selectable flag to the LiveData under the screen's lifecycle.
 */
package bindings

import androidx.core.view.doOnAttach
import androidx.lifecycle.LiveData
import androidx.lifecycle.findViewTreeLifecycleOwner
import velvitro.reader_kotlin.ui.lists.views.UserListRecordsView

/** The list lets its items be selected (and removed) while the LiveData holds true, as long as its screen is alive. */
fun bindSelectableMode(view: UserListRecordsView, selectable: LiveData<Boolean>) {
    // The lifecycle owner can only be found once the view is attached. If none is found, the flag
    // is never observed.
    view.doOnAttach { attached ->
        attached.findViewTreeLifecycleOwner()?.let { owner -> selectable.observe(owner) { view.selectable = it } }
    }
}
