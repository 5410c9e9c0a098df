/*
 * Renders each RecordDetailState onto the fragment's views, using the binding, adapters and helper
 * renderers that the fragment supplies. Each emission rewrites most sections: labels, cover,
 * rating, accessibility and detail grids, availability, recommendations, experiences, download,
 * channel and RSS. The format icon and the footer are touched only when their values are non-null,
 * so a later state with null keeps what an earlier one set. After every view is updated, a layout
 * request on the content layout is posted so that it remeasures with the new content.
 */
package velvitro.reader_kotlin.ui.record

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import es.velvitro.odiloapp.R
import jv.SpacingItemDecoration
import kotlinx.coroutines.flow.FlowCollector
import mp.Utils
import mr.ViewUtils
import r6.a_2
import timber.log.Timber
import wt.AccessibilityAdapter
import wt.AvailabilityAdapter
import wt.DetailsAdapter
import zu.ResourceLookup
import zu.ViewExtensions

internal class RecordDetailEmitter(private val fragment: RecordDetailFragment) :
    FlowCollector<RecordDetailViewModel.RecordDetailState> {

    override suspend fun emit(value: RecordDetailViewModel.RecordDetailState) {
        renderDetails(value)
    }

    /**
     * Reads the binding again when it runs, because it is called from a posted callback and the
     * binding may have been cleared by then. A null binding makes it do nothing.
     */
    private fun requestLayoutMeasure(fragment: RecordDetailFragment) {
        Timber.d("RecordDetailMeasure requestLayout")
        fragment.binding?.contentLayout?.requestLayout()
    }

    private fun renderDetails(state: RecordDetailViewModel.RecordDetailState) {
        // States that arrive while there is no binding are dropped. The requireContext call below
        // assumes the fragment is still attached.
        val binding = fragment.binding ?: return
        val context = fragment.requireContext()

        if (state.isLabelsVisible) {
            ViewUtils.setVisible(binding.labels, true)
            fragment.labelsAdapter.submitList(state.labels)
        } else {
            ViewUtils.setVisible(binding.labels, false)
        }

        binding.authorName.text = state.author

        // Loads state.cover into the cover view through Glide at normal priority. The title
        // doubles as the cover's content description.
        Glide.with(context)
            .load(state.cover)
            .l(R.drawable.acsm_thumbnail)
            .h(a_2.d)
            .priority(Priority.NORMAL)
            .c()
            .i()
            .into(binding.cover)
        binding.cover.contentDescription = state.title

        binding.title.text = state.title

        fragment.renderSummary(binding.summary, state.summary)

        binding.ratingBar.rating = state.rating

        // With a null format the icon's visibility, image and description stay as the previous
        // state left them.
        state.bookInfoFormat?.let { format ->
            ViewUtils.setVisible(binding.formatIcon, format.isSupported())
            binding.formatIcon.setImageResource(format.getIconResId(context))
            binding.formatIcon.contentDescription = format.getFormattedLabel()
        }

        // With a null footer the web view's visibility and content are left unchanged. A textZoom
        // of 85 renders the page text at 85 percent of normal size.
        state.footer?.let { footer ->
            binding.footerWebView.visibility = View.VISIBLE
            binding.footerWebView.settings.textZoom = 85
            // The null base and history URLs load the formatted HTML as plain data in UTF-8.
            binding.footerWebView.loadDataWithBaseURL(
                null,
                Utils.formatHtml(footer, context),
                "text/html;",
                "UTF-8",
                null
            )
        }

        binding.followAuthorButton.text = fragment.getString(
            if (state.isFollowedAuthor) R.string.LISTS_FOLLOWING_AUTHOR
            else R.string.LISTS_FOLLOW_AUTHOR
        )

        // Highlighted records tint the rating bar with color_18. Otherwise pickColor chooses among
        // color_02, passed twice, and color_35; all three arguments are already-resolved color
        // ints.
        val highlightColor = if (state.isHighlighted) {
            ContextCompat.getColor(context, R.color.color_18)
        } else {
            val goldenColorResId = ContextCompat.getColor(context, R.color.color_02)
            val ratingTintColorResId = ContextCompat.getColor(context, R.color.color_02)
            val ratingTintWhiteColorResId = ContextCompat.getColor(context, R.color.color_35)
            ResourceLookup.pickColor(goldenColorResId, ratingTintColorResId, ratingTintWhiteColorResId)
        }
        binding.ratingBar.progressTintList = ColorStateList.valueOf(highlightColor)

        fragment.renderRatingDetail(state.ratingDetail)

        Timber.d("Details: ${state.accessibilityList}")

        // Tablets use the fragment's grid number when it is non-null and fall back to the
        // record_detail_grid_number resource. Phones always use that resource.
        val spanCount = if (Utils.isTablet()) {
            fragment.getGridNumber()?: context.resources.getInteger(R.integer.record_detail_grid_number)
        } else {
            context.resources.getInteger(R.integer.record_detail_grid_number)
        }

        // On phones one SpacingItemDecoration, with 8 dp top and bottom spacing and this span
        // count, is shared by the details and availability lists.
        if (!Utils.isTablet()) {
            val topMargin = ResourceLookup.dp(8)
            val bottomMargin = ResourceLookup.dp(8)
            val decoration = SpacingItemDecoration(
                topMargin,
                0,
                bottomMargin,
                0,
                spanCount
            )
            // Removing the decoration at index 0 before adding keeps repeated emissions from
            // stacking spacing, as long as this is the list's only decoration.
            if (binding.details.itemDecorationCount > 0) {
                binding.details.removeItemDecorationAt(0)
            }
            binding.details.addItemDecoration(decoration)

            if (binding.availability.itemDecorationCount > 0) {
                binding.availability.removeItemDecorationAt(0)
            }
            binding.availability.addItemDecoration(decoration)
            Timber.d("statistics itemDecorationCount: ${binding.availability.itemDecorationCount}")
        }

        // Handles three cases. A non-empty list shows in a vertical list with the empty view
        // hidden. An empty list with isAllowEmptyAccessibilityMetadata shows only the empty view.
        // Otherwise the whole container is gone.
        if (state.accessibility.isNotEmpty()) {
            binding.accessibilityContainer.visibility = View.VISIBLE
            ViewExtensions.hide(binding.emptyAccessibility)
            ViewExtensions.show(binding.accessibilityRecycler)
            binding.accessibilityRecycler.adapter = AccessibilityAdapter(state.accessibility)
            binding.accessibilityRecycler.layoutManager =
                androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.VERTICAL, false)
        } else if (state.isAllowEmptyAccessibilityMetadata) {
            binding.accessibilityContainer.visibility = View.VISIBLE
            ViewExtensions.hide(binding.accessibilityRecycler)
            ViewExtensions.show(binding.emptyAccessibility)
        } else {
            binding.accessibilityContainer.visibility = View.GONE
        }

        // The details grid is built from accessibilityList rather than accessibility. Tapping an
        // item sends its text and search term to onDetailItemSelected. A new adapter and layout
        // manager are created on every emission.
        val detailsAdapter = DetailsAdapter(state.accessibilityList) { text, searchTerm ->
            fragment.viewModel.onDetailItemSelected(text, searchTerm)
        }
        binding.details.adapter = detailsAdapter
        binding.details.layoutManager = androidx.recyclerview.widget.GridLayoutManager(fragment.context, spanCount)

        // The details grid and its separator show only for a non-empty accessibilityList. The
        // nullable availability separator needs both accessibilityList and availability to be
        // non-empty.
        ViewUtils.setVisible(binding.details, state.accessibilityList.isNotEmpty())
        ViewUtils.setVisible(binding.detailsSeparator, state.accessibilityList.isNotEmpty())
        binding.availabilitySeparator?.let { sep ->
            ViewUtils.setVisible(sep, state.availability.isNotEmpty() && state.accessibilityList.isNotEmpty())
        }

        // Availability always uses a fixed two-column grid, while the details grid uses spanCount.
        binding.availability.adapter = AvailabilityAdapter(state.availability)
        binding.availability.layoutManager = androidx.recyclerview.widget.GridLayoutManager(fragment.context, 2)

        fragment.updateRecordDetails(state)

        // Each recommendation list and its title are hidden when the list is empty. Otherwise the
        // list is submitted and its layout manager is scrolled to position 0.
        if (state.userRecommendations.isEmpty()) {
            ViewExtensions.hide(binding.userRecommendations)
            ViewExtensions.hide(binding.userRecommendationsTitle)
        } else {
            fragment.userRecommendationsAdapter.submitList(state.userRecommendations)
            binding.userRecommendations.layoutManager?.scrollToPosition(0)
            ViewExtensions.show(binding.userRecommendations)
            ViewExtensions.show(binding.userRecommendationsTitle)
        }

        if (state.similarRecommendations.isEmpty()) {
            ViewExtensions.hide(binding.similarRecommendations)
            ViewExtensions.hide(binding.similarRecommendationsTitle)
        } else {
            ViewExtensions.show(binding.similarRecommendations)
            ViewExtensions.show(binding.similarRecommendationsTitle)
            fragment.similarRecommendationAdapter.submitList(state.similarRecommendations)
            binding.similarRecommendations.layoutManager?.scrollToPosition(0)
        }

        if (state.isLearningExperienceVisible) {
            ViewUtils.setVisible(binding.learningExperiencesLayout, true)
            fragment.experiencesAdapter.submitList(state.experiences)
        } else {
            ViewUtils.setVisible(binding.learningExperiencesLayout, false)
        }

        ViewUtils.setVisible(binding.downloadLayout, state.isDownloadVisible)
        // downloadButtonText is a key into downloadButtonTextMap. A key with no entry sets the
        // button text to null, which leaves the button blank.
        val downloadButtonTextId = RecordDetailFragment.downloadButtonTextMap[state.downloadButtonText]
        binding.downloadButtonText.text = downloadButtonTextId?.let { fragment.getString(it) }

        ViewUtils.setVisible(binding.channel, state.isChannelVisible)
        binding.channel.text = state.channelName
        // The author separator shares the channel's visibility.
        ViewUtils.setVisible(binding.authorSeparator, state.isChannelVisible)
        binding.date.text = state.details
        ViewUtils.setVisible(binding.date, state.details.isNotEmpty())
        ViewUtils.setVisible(binding.authorLayout, state.isAuthorLayoutVisible)

        ViewUtils.setVisible(binding.previousNumbersButton, state.isEnablePreviousNumbers)
        binding.previousNumbersButton.contentDescription =
            fragment.getString(R.string.STRING_RECORD_NUMBER_PREVIOUS).lowercase()

        binding.rssNumber.text = state.rssNumber.toString()
        ViewUtils.setVisible(binding.rssItemsLayout, state.isRssVisible)
        // RSS items are submitted even when the RSS layout is hidden.
        fragment.rssItemAdapter.submitList(state.rssItems)

        // Posting defers the layout request to the view's message queue, after this round of view
        // updates.
        fragment.binding?.contentLayout?.post {
            requestLayoutMeasure(fragment)
        }
    }

}
