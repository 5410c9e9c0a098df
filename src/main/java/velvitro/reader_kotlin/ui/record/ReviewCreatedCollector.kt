/*
 * Reacts to each review-finished value by closing the end drawer when asked, then telling the
 * record view model that a review was created.
 */
package velvitro.reader_kotlin.ui.record

import androidx.drawerlayout.widget.DrawerLayout
import kotlinx.coroutines.flow.FlowCollector

internal class ReviewCreatedCollector(
    private val fragment: RecordDetailFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        handleReviewCreated(value)
    }

    private fun handleReviewCreated(closeDrawer: Boolean) {
        // With no binding the method returns early, so the view model's `onReviewCreated` is not
        // called for that value.
        val binding = bindingOf(fragment) ?: return
        // The root is cast to `DrawerLayout` only when `usesDrawerLayout` is true, so layouts
        // without a drawer never reach the cast.
        if (closeDrawer && layout.LayoutUtils.usesDrawerLayout()) {
            // 8388613 is Gravity.END
            (binding.root as DrawerLayout).d(8388613)
        }
        // This runs for both `true` and `false` values, whether or not the drawer was touched.
        recordViewModelOf(fragment).onReviewCreated()
    }
}
