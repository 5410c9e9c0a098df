/*
 * Resizes the activity's drawer from a collapsed flag, setting its width to one of two dimension
 * resources. The container's layout transition animates the change.
 */
package velvitro.reader_kotlin.ui.main

import android.animation.LayoutTransition
import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector

class DrawerStateCollector(private val activity: MainActivity): FlowCollector<Boolean> {
    
    override suspend fun emit(value: Boolean) = handleDrawerState(value)
    
    private suspend fun handleDrawerState(isCollapsed: Boolean) {
        // CHANGING transitions let the container animate the width change requested below. If the
        // container or its transition is null, the width still changes, just without animation.
        activity.binding.container?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
        if (isCollapsed) {
            activity.binding.drawer?.apply {
                layoutParams?.width = activity.resources.getDimensionPixelSize(
                    R.dimen.drawer_collapsed_width
                )
                // Changing layoutParams.width alone does not re-measure the view; requestLayout
                // makes the new width take effect.
                requestLayout()
            }
        } else {
            activity.binding.drawer?.apply {
                layoutParams?.width = activity.resources.getDimensionPixelSize(
                    R.dimen.drawer_expanded_width
                )
                requestLayout()
            }
        }
    }
}
