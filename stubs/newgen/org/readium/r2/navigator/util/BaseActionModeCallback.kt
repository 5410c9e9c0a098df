/* Stand-in for the Readium Kotlin toolkit 2.x (readium-navigator, navigator.util.BaseActionModeCallback). */
package org.readium.r2.navigator.util

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/** A text-selection action mode that keeps the mode and handles no item, for callers to extend. */
abstract class BaseActionModeCallback : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
    override fun onDestroyActionMode(mode: ActionMode) {}
}
