/*
 * Shows the detail screen of one record: cover, ratings, reviews, tags, experiences,
 * recommendations, RSS items and an image carousel, along with the record's menu and action
 * buttons. onCreate reads the record and RSS child ids from the arguments, and onCreateView hands
 * them to RecordDetailViewModel. The view model then feeds the screen through flows that are
 * collected while the view is started. Taps go back to the view model as calls, and its one-shot
 * events return as navigation, sharing, dialogs, a download confirmation or a toast. The binding
 * exists only between onCreateView and onDestroyView, so listeners and posted runnables that can
 * fire late read _binding and return when it is null. Several sizes are worked out after layout:
 * header and cover height, column count and carousel thumbnails; on tablets the cover also follows
 * the scroll position.
 */
package velvitro.reader_kotlin.ui.record

import adapters.RecommendationAdapter
import adapters.ReviewAdapter
import adapters.RssItemAdapter
import adapters.TagAdapter
import analytics.Analytics
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import base.RecordLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.flexbox.FlexboxLayoutManager
import databinding.FragmentRecordDetailBinding
import databinding.ItemImageCarouselBinding
import decorations.SpaceItemDecoration
import velvitro.reader_kotlin.ui.record.ErrorType
import es.velvitro.odiloapp.R
import extensions.click
import extensions.dpToPx
import extensions.formatForAccessibility
import kotlinx.coroutines.launch
import layoutmanagers.CarouselLayoutManager
import model.RatingsSummary
import navigator.ActivityNavigator
import velvitro.reader_kotlin.ui.bookshelf.viewmodels.BookshelfViewModel
import velvitro.reader_kotlin.ui.commons.viewmodel.NavigationViewModel
import velvitro.reader_kotlin.ui.record.RecordDetailViewModel.ButtonType
import velvitro.reader_kotlin.ui.record.RecordDetailViewModel.MenuState
import velvitro.reader_kotlin.ui.record.RecordDetailViewModel.RecordDetailState
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import utils.isTablet
import utils.isWideScreen
import utils.toPx
import viewutils.setVisible
import kotlin.math.abs
import kotlin.math.roundToInt

class RecordDetailFragment : BaseFragment() {

    /**
     * Non-null view of _binding that throws if read before onCreateView or after onDestroyView, so
     * code that can run outside that window reads _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Adapters are built once in onCreate and survive view recreation; each new view made in
     * onCreateView attaches them again.
     */
    private lateinit var userRecommendationsAdapter: RecommendationAdapter
    private lateinit var similarRecommendationAdapter: RecommendationAdapter
    private lateinit var labelsAdapter: TagAdapter
    private lateinit var experiencesAdapter: TagAdapter
    private lateinit var rssItemAdapter: RssItemAdapter

    private var _binding: FragmentRecordDetailBinding? = null

    /**
     * Columns that fit in the right column's width, from computeColumnCount; null until a layout
     * pass measures it, and the content layout listener stays attached until it is positive.
     */
    private var columnCount: Int? = null

    /**
     * True while the cover is enlarged to screen width; animateCoverSize flips it when an
     * animation starts, not when it ends.
     */
    private var isExpanded = false

    /**
     * Kept in a field so onDestroyView can remove the same instance that attachScrollListener
     * added.
     */
    private val scrollChangedListener =
        ViewTreeObserver.OnScrollChangedListener { onScrollChanged(this) }

    /**
     * Both ids default to empty when the arguments lack them and are passed as they are to the
     * view model.
     */
    private var recordId: String = ""

    private var rssChildId: String = ""


    /**
     * The record view model is scoped to this fragment, while the navigation and bookshelf view
     * models are shared with the activity.
     */
    private val recordDetailViewModel: RecordDetailViewModel by viewModel()
    private val navigationViewModel: NavigationViewModel by activityViewModel()
    private val bookshelfViewModel: BookshelfViewModel by activityViewModel()

    private val addReviewViewModel: AddReviewViewModel by viewModel()

    /**
     * Created on first access only, which needs the fragment attached to an AppCompatActivity, or
     * requireActivity or the cast throws.
     */
    private val extraViewModel by lazy {
        ActivityNavigator(
            hostActivity = (requireActivity() as AppCompatActivity),
            analytics = get<Analytics>()
        )
    }

    /**
     * Reports every touch as consumed, so touches never change the rating bar's value; only the
     * finger lift calls onRatingClick, once per gesture.
     */
    private fun onRatingTouched(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            recordDetailViewModel.onRatingClick()
        }
        return true
    }

    private fun onAuthorClicked(view: View) {
        recordDetailViewModel.onAuthorClick()
    }

    private fun onViewAllRssClicked(view: View) {
        recordDetailViewModel.onViewAllRSSClick()
    }

    private fun onSecondaryButtonClicked(view: View) {
        recordDetailViewModel.onSecondaryButtonClick()
    }

    private fun onFollowAuthorClicked(view: View) {
        recordDetailViewModel.onFollowAuthorClick()
    }

    private fun onNewReviewClicked(view: View) {
        recordDetailViewModel.onNewReviewClick()
    }

    private fun onPreviousNumbersClicked(view: View) {
        recordDetailViewModel.onPreviousNumbersClick()
    }

    /**
     * The cast assumes the root is a DrawerLayout; the close button is bound with a safe call, so
     * layouts without it never reach this.
     */
    private fun onDrawerButtonClicked(view: View) {
        (binding.root as DrawerLayout).closeDrawer(Gravity.END)
    }

    /**
     * On API 30 and later, subtracts the left and right system-bar insets from the window bounds,
     * counting the insets even when the bars are hidden; older versions use the default display's
     * pixel width. Example: 1080 px bounds with no side insets give 1080.
     */
    private fun getScreenWidth(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= 30) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            windowMetrics.bounds.width() - insets.left - insets.right
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }
    }

    /**
     * Animates the cover's layout params over 300 ms. The default size uses the same
     * header-plus-toPx(40) height and 0.7 width ratio as the layout listener in onCreateView, so
     * collapsing returns to the size set there. Expanding keeps that ratio at screen width: with a
     * 500 px header, toPx(40) at 120 and a 1080 px screen, endHeight is 620, endWidth 434 and the
     * expanded height 620 * 1080 / 434 = 1542 in integer math.
     */
    private fun animateCoverSize(coverImageView: ImageView) {
        val layoutParams = coverImageView.layoutParams
        val initialWidth = layoutParams.width
        val initialHeight = layoutParams.height

        // Without a header background, only the 40 offset counts toward the height.
        val endHeight = (binding.headerBackground?.height ?: 0) + toPx(40)
        val endWidth = (endHeight * 0.7).toInt()

        val scrWidth = getScreenWidth(requireActivity())

        // Expanding grows the cover to the screen width, collapsing restores the default size
        val endWidthToUse = if (isExpanded) endWidth else scrWidth
        val endHeightToUse = if (isExpanded) endHeight else endHeight * endWidthToUse / endWidth

        Timber.d("endWidth $endWidthToUse endHeight $endHeightToUse")

        val animator = ValueAnimator.ofFloat(0f, 1f)

        // Each frame moves from the size captured at call time toward the target by the animated
        // fraction, so a toggle during a running animation starts from the partial size.
        animator.addUpdateListener { animation ->
            val multiplier = animation.animatedValue as Float
            layoutParams.width =
                (initialWidth + (endWidthToUse - initialWidth) * multiplier).toInt()
            layoutParams.height =
                (initialHeight + (endHeightToUse - initialHeight) * multiplier).toInt()
            coverImageView.layoutParams = layoutParams
        }

        animator.interpolator = AccelerateDecelerateInterpolator()

        animator.duration = 300
        animator.start()

        // Flipped right after start, so the next call targets the other size even while this
        // animation still runs.
        isExpanded = !isExpanded
    }

    /**
     * Phones only; tablets keep the cover at its laid-out size.
     */
    private fun setupCoverDoubleTap() {
        if (isTablet()) return
        binding.cover.click(object : View.OnClickListener {
            private var clickCount = 0
            // Handler() binds to the current thread's looper, the main thread here, so the reset
            // runs there.
            private val handler = Handler()
            private val resetClickCount = Runnable { clickCount = 0 }

            // A second tap within 300 ms toggles the cover size
            override fun onClick(v: View) {
                // A first tap schedules the counter reset 300 ms later. A second tap before the
                // reset runs cancels it and toggles the size. Taps more than 300 ms apart each
                // count as a first tap.
                if (++clickCount == 2) {
                    handler.removeCallbacks(resetClickCount)
                    clickCount = 0
                    animateCoverSize(binding.cover)
                } else {
                    handler.postDelayed(resetClickCount, 300L)
                }
            }
        })
    }

    /**
     * Unknown ids fall through and still report handled.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_favorite -> recordDetailViewModel.onActionFavorite()
            R.id.action_share -> recordDetailViewModel.onActionShare()
            R.id.action_report -> recordDetailViewModel.onActionReport()
            R.id.action_add_list -> recordDetailViewModel.onActionAddToList()
        }
        return true
    }

    /**
     * Asks before downloading; the trailing lambda returns the user's confirmation to the view
     * model, which owns the download.
     */
    private fun confirmDownload() {
        showConfirmationDialog(
            titleResId = R.string.ALERT_TITLE_ATTENTION,
            messageResId = R.string.BOOKSHELF_CONFIRM_DOWNLOAD_USING_DATA_BUNDLE,
            positiveButtonResId = R.string.REUSABLE_KEY_DOWNLOAD
        ) {
            recordDetailViewModel.onConfirmDownload()
        }
    }

    /**
     * Uses the generated action with the destination string; requireView throws without a view,
     * but the navigation collector runs only while the view is started.
     */
    private fun navigateToDestination(destination: String) {
        requireView().findNavController()
            .navigate(RecordDetailFragmentDirections.actionToDestination(destination))
    }

    /**
     * Subtracts 16 dp of padding and divides by a 166 dp item width, rounding down. Example at
     * density 3: a 1200 px width gives (1200 - 48) / 498 = 2, and widths under 182 dp give 0.
     */
    private fun computeColumnCount(width: Int): Int {
        val screenWidth = width - dpToPx(16)
        val imageWidth = dpToPx(166)

        return screenWidth / imageWidth
    }

    private fun onDownloadClicked(view: View) {
        recordDetailViewModel.onDownloadClick()
    }

    /**
     * The position is the thumbnail's index among the displayed images.
     */
    private fun onCarouselImageClicked(position: Int, view: View) {
        Timber.d("ImageGallery position $position")
        recordDetailViewModel.onImagesCarouselClick(position)
    }

    /**
     * Sticky cover for tablets: sets the cover's top margin to the scroll offset so it stays in
     * view while the right column scrolls. Takes the fragment explicitly and returns once its
     * binding is gone, because the observer can fire after onDestroyView.
     */
    private fun onScrollChanged(fragment: RecordDetailFragment) {
        if (fragment._binding == null) return
        val scrollY = fragment.binding.scrollView.scrollY
        val layoutParams = fragment.binding.coverLayout.layoutParams as ConstraintLayout.LayoutParams
        // bottom is the title layout's bottom plus the top margin; rightColumn is missing in some
        // layouts, so its bottom falls back to 0.
        val bottom =
            fragment.binding.titleLayout.bottom + fragment.requireContext().resources.getDimensionPixelSize(R.dimen.record_detail_margin_top)
        val top = fragment.binding.coverLayout.top
        val linearLayoutBottom = fragment.binding.rightColumn?.bottom ?: 0

        Timber.d("ScrollListener2 ${fragment.binding.coverLayout.top}  ${fragment.binding.coverLayout.height}  ${bottom} $linearLayoutBottom")
        Timber.d("ScrollListener2 ${fragment.binding.rightColumn?.bottom}  ${fragment.binding.rightColumn?.top}  ${fragment.binding.rightColumn?.height}")

        // Stops when the title block reaches past the right column and the cover's top has already
        // reached the scroll offset.
        if (bottom > linearLayoutBottom && top <= scrollY) {
            return
        }

        // Stops once the cover would run past the right column: with a 2000 px column and an 800
        // px cover, updates stop at scrollY 1200, and the margin keeps the last value set below
        // that.
        if (scrollY >= abs(
                (fragment.binding.rightColumn?.height
                    ?: 0) - fragment.binding.coverLayout.height
            )
        ) {
            return
        }

        Timber.d("ScrollListener2 bottom= $bottom linearLayoutBottom=$linearLayoutBottom")
        Timber.d("ScrollListener2 update coverLayout $scrollY ${fragment.binding.rightColumn?.height}")
        layoutParams.topMargin = scrollY
        fragment.binding.coverLayout.layoutParams = layoutParams
    }

    private fun onMenuItemReceived(menu: Menu, menuState: MenuState) {

        // Items are removed rather than hidden; every invalidation inflates a fresh menu in
        // onCreateMenu, so a later state can bring them back.
        if (!menuState.isShowReport) {
            menu.removeItem(R.id.action_report)
        }

        if (!menuState.isShowShare) {
            menu.removeItem(R.id.action_share)
        }

        // The safe call leaves the icon alone if the item is absent; the filled icon marks a
        // favorite.
        menu.findItem(R.id.action_favorite)?.icon =
            AppCompatResources.getDrawable(
                requireContext(), if (menuState.isFavorite) {
                    R.drawable.i_favorite_black_24
                } else {
                    R.drawable.i_favorite_header_24
                }
            )
    }

    private fun attachScrollListener() {
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    /**
     * The sticky-cover scroll listener is attached only on tablets running API 23 or later.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isTablet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Timber.d("setup tablet listener ")
            attachScrollListener()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            recordId = args.getString("bundle_record_id").orEmpty()
            rssChildId = args.getString("bundle_record_rss_child").orEmpty()
        }
        userRecommendationsAdapter =
            RecommendationAdapter(onRecommendationClick = { recommendation ->
                recordDetailViewModel.onRecommendationClick(recommendation)
            })

        similarRecommendationAdapter =
            RecommendationAdapter(onRecommendationClick = { recommendation ->
                recordDetailViewModel.onRecommendationClick(recommendation)
            })

        // Experience taps send only the index, while tag taps send both name and index.
        experiencesAdapter = TagAdapter(onTagClicked = { tagName, index ->
            recordDetailViewModel.onExperienceClick(index)
        })

        labelsAdapter = TagAdapter(onTagClicked = { tagName, index ->
            recordDetailViewModel.onTagClick(tagName, index)
        })

        rssItemAdapter =
            RssItemAdapter(emptyList()) { recordDetailViewModel.onRssItemClick(it) }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // Inflated without a parent container; everything below reads binding, so this comes
        // first.
        _binding = FragmentRecordDetailBinding.inflate(inflater)
        val experiencesLayoutManager = FlexboxLayoutManager(requireContext()).apply {
            d0(1)
            c0(0)
        }
        val tagsLayoutManager = FlexboxLayoutManager(requireContext()).apply {
            d0(1)
            c0(0)
        }
        binding.experiencesRecyclerView.layoutManager = experiencesLayoutManager
        binding.experiencesRecyclerView.adapter = experiencesAdapter

        binding.tagsRecyclerView.layoutManager = tagsLayoutManager
        binding.tagsRecyclerView.adapter = labelsAdapter

        // Layer 0 of the rating bar's progress drawable is tinted with SRC_ATOP, which keeps the
        // drawable's shape and replaces its color.
        val layerDrawable = binding.ratingBar.progressDrawable as LayerDrawable
        val backgroundDrawable = layerDrawable.getDrawable(0)
        backgroundDrawable.setColorFilter(
            ContextCompat.getColor(
                requireContext(), R.color.color_34
            ), PorterDuff.Mode.SRC_ATOP
        )

        // No item animations run when the tags list changes.
        binding.tagsRecyclerView.itemAnimator = null

        val itemBackgroundSpace =
            requireContext().resources.getDimension(R.dimen.record_detail_item_space).toInt()
        val additionalSpace =
            requireContext().resources.getDimension(R.dimen.record_detail_item_additional_space)
                .toInt()

        // itemMargin serves reviews and both recommendation lists, rssMarginMargin differs only in
        // its last value, and chipsMargin serves tags and experiences.
        val itemMargin =
            SpaceItemDecoration(itemBackgroundSpace, 0, itemBackgroundSpace, 0, additionalSpace)

        val rssMargin = requireContext().resources.getDimension(R.dimen.record_rss_item_additional_space).toInt()

        val rssMarginMargin =
            SpaceItemDecoration(itemBackgroundSpace, 0, itemBackgroundSpace, 0, rssMargin)

        val chipsMargin = SpaceItemDecoration(0, itemBackgroundSpace, itemBackgroundSpace, itemBackgroundSpace, itemBackgroundSpace)

        binding.tagsRecyclerView.addItemDecoration(chipsMargin)
        binding.experiencesRecyclerView.addItemDecoration(chipsMargin)

        // The root is a DrawerLayout only in some layouts; there the open drawer does not darken
        // the content.
        if (binding.root is DrawerLayout) {
            (binding.root as DrawerLayout).setScrimColor(android.graphics.Color.TRANSPARENT)
        }

        // Hands the ids to the view model on every view creation, before any collector below
        // starts.
        recordDetailViewModel.onCreateView(recordId, rssChildId)

        // Each collector is launched on the fragment's lifecycleScope but bounded by the view
        // lifecycle. It collects only while the view is at least started, restarts after a stop
        // and start, and ends when the view is destroyed, so it never touches a cleared binding.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.recordDetailState.collect { state ->
                    showReviews(state)
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.ratingsSummary.collect { ratingsSummary ->
                    showRatingSummary(ratingsSummary)
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.experiences.collect { experiences ->
                    experiencesAdapter.submitList(experiences)
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.tags.collect { tags ->
                    labelsAdapter.submitList(tags)
                }
            }
        }

        // Runs only while resumed, the same state the MenuProvider below requires; each new menu
        // state invalidates the menu so onCreateMenu re-reads menuState.value.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                recordDetailViewModel.menuState.collect {
                    requireActivity().invalidateMenu()
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.recommendations.collect { recommendations ->
                    userRecommendationsAdapter.submitList(recommendations.userRecommendations)
                    similarRecommendationAdapter.submitList(recommendations.similarRecommendations)
                }
            }
        }

        // An empty URL list leaves the carousel as it was; nothing hides it here.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.imagesCarousel.collect { carousel ->
                    if (carousel.imageUrls.isNotEmpty()) {
                        showImagesCarousel(
                            carousel.imageUrls,
                            carousel.authorizationHeader,
                            carousel.cookie
                        )
                    }
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.rssItems.collect { rssItems ->
                    rssItemAdapter.submitList(rssItems)
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.shareEvent.collect { share ->
                    shareRecord(share.url, share.title, share.branchKey, share.branchMedia)
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.navigationEvent.collect { destination ->
                    navigateToDestination(destination)
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.confirmDownloadEvent.collect {
                    confirmDownload()
                }
            }
        }

        // Error types without an entry in errorMessageResIds show nothing.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.errorEvent.collect { error ->
                    errorMessageResIds[error]?.let { messageResId ->
                        Toast.makeText(requireContext(), messageResId, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                recordDetailViewModel.dialogEvent.collect { dialog ->
                    showFragmentOrText(dialog.fragment, dialog.tag, dialog.title)
                }
            }
        }

        setupCoverDoubleTap()

        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbarLayout.toolbar)

        setupToolbar("", showBackButton = true)

        // Registered with the view lifecycle owner, so the menu shows only while the view is
        // resumed and is removed along with the view.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.record_detail_menu, menu)
                onMenuItemReceived(menu, recordDetailViewModel.menuState.value)
            }

            // Returns true for every item, whatever the inner handler does.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                this@RecordDetailFragment.onMenuItemSelected(menuItem)
                return true
            }

        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        binding.ratingBar.setOnTouchListener { view, event ->
            onRatingTouched(view, event)
        }

        binding.author.click { view ->
            onAuthorClicked(view)
        }

        binding.rssTitleLayout.click { view ->
            onViewAllRssClicked(view)
        }

        binding.actionButtons.secondaryButton.click { view ->
            onSecondaryButtonClicked(view)
        }

        binding.followAuthorButton.click { view ->
            onFollowAuthorClicked(view)
        }

        binding.reviewsLayout.newReview.click { view ->
            onNewReviewClicked(view)
        }

        binding.reviewsLayout.carouselReview.addItemDecoration(itemMargin)

        binding.previousNumbersButton.click { view ->
            onPreviousNumbersClicked(view)
        }

        binding.userRecommendationsRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.similarRecommendationsRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)

        binding.userRecommendationsRecyclerView.addItemDecoration(itemMargin)
        binding.similarRecommendationsRecyclerView.addItemDecoration(itemMargin)
        binding.userRecommendationsRecyclerView.adapter = userRecommendationsAdapter
        binding.userRecommendationsRecyclerView.itemAnimator = null

        binding.similarRecommendationsRecyclerView.adapter = similarRecommendationAdapter
        binding.similarRecommendationsRecyclerView.itemAnimator = null

        binding.rssItemsRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.rssItemsRecyclerView.adapter = rssItemAdapter

        binding.rssItemsRecyclerView.addItemDecoration(rssMarginMargin)

        binding.closeDrawerButton?.click { view ->
            onDrawerButtonClicked(view)
        }

        binding.downloadButton.click { view ->
            onDownloadClicked(view)
        }

        // Runs once because it removes itself on the first layout pass. It sizes the header to 40%
        // of root plus bottom-navigation height minus the toolbar, and the cover to that plus
        // toPx(40) at a 0.7 width ratio. Example: root 2000, nav 168, toolbar 168 and toPx(40) at
        // 120 give a 699 header and an 819 by 573 cover.
        val headerBackground = binding.headerBackground
        if (headerBackground != null) {
            binding.root.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Returns when the view is already gone.
                    val safeBinding = _binding ?: return
                    safeBinding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    val bottomNavHeight =
                        resources.getDimensionPixelSize(R.dimen.bottom_navigation_height)
                    val coverMaxHeight =
                        ((safeBinding.root.height + bottomNavHeight) * 0.4f).toInt()
                    val toolbarHeight =
                        safeBinding.toolbarLayout.toolbar.height
                    val finalCoverHeight = coverMaxHeight - toolbarHeight
                    headerBackground.layoutParams =
                        headerBackground.layoutParams.apply { height = finalCoverHeight }

                    val finalHeight = finalCoverHeight + toPx(40)

                    val coverParams =
                        safeBinding.coverLayout.layoutParams.apply {
                            height = finalHeight
                            width = (finalHeight * 0.7).roundToInt()
                        }
                    Timber.d("RecordDetail cover height ${coverParams.height}")
                    safeBinding.coverLayout.layoutParams = coverParams
                }
            })
        }

        // Recomputes columnCount from the right column's width on every layout pass. It removes
        // itself on the first pass that finds a positive count already stored, so one extra pass
        // runs after the count is found. Without a right column the count stays null and the
        // listener stays attached.
        val contentLayout = binding.contentLayout
        if (contentLayout != null) {
            contentLayout.viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val safeBinding = _binding ?: return

                    val localColumnCount = columnCount
                    if (localColumnCount != null && localColumnCount > 0) {
                        binding.contentLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }

                    safeBinding.rightColumn?.let {
                        columnCount = computeColumnCount(it.width)
                    }
                }
            })
        }

        // Never removed: every layout pass posts alignRecommendations, which then runs after the
        // pass and sees the final column heights.
        binding.columnsLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val safe = _binding ?: return
                safe.columnsLayout?.post {
                    alignRecommendations()
                }
            }
        })

        return binding.root
    }

    // Places the recommendations below the taller of the two columns
    private fun alignRecommendations() {
        val safe = _binding ?: return
        val leftHeight = safe.leftColumn?.height ?: 0
        val rightHeight = safe.rightColumn?.height ?: 0

        val params = safe.recommendationsLayout?.layoutParams as ConstraintLayout.LayoutParams

        // Ties go to the left column, and when neither column exists the current constraint is
        // kept.
        val targetView = if (rightHeight > leftHeight) safe.rightColumn else safe.leftColumn

        params.topToBottom = targetView?.id ?: params.topToBottom

        safe.recommendationsLayout?.layoutParams = params
    }

    /**
     * Builds a RecordLoader from the view owner, the child fragment manager, the record id from
     * the arguments (null if absent) and the URL in the current state, then starts it.
     */
    private fun startRecordLoad() {
        RecordLoader(
            viewLifecycleOwner,
            childFragmentManager,
            arguments?.getString("bundle_record_id"),
            recordDetailViewModel.recordDetailState.value.url
        ).load()
    }

    /**
     * The format string comes from the record's book format or a default, with title, branchKey
     * and branchMedia as arguments, and the URL is appended after a space. The chooser shows the
     * record title.
     */
    private fun shareRecord(
        url: String,
        title: String,
        branchKey: String,
        branchMedia: String
    ) {
        val message =
            "${
                getString(
                    recordDetailViewModel.recordDetailState.value.bookInfoFormat?.shareStringResId
                        ?: R.string.SHARE_BOOK_SOCIAL_NETWORKS,
                    title,
                    branchKey,
                    branchMedia
                )
            } $url"
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        startActivity(Intent.createChooser(sendIntent, title))
    }

    /**
     * The view model hears about the resume before the fragment's own onResume runs.
     */
    override fun onResume() {
        recordDetailViewModel.onViewResumed()
        super.onResume()
    }

    /**
     * Wide screens show the fragment inside the side drawer under the given title; narrower
     * screens show it as a dialog with the tag.
     */
    private fun showFragmentOrText(fragment: DialogFragment, tag: String, text: String) {
        if (isWideScreen()) {
            replaceDrawerFragment(fragment)
            binding.drawerTitle?.text = text
        } else {
            fragment.show(childFragmentManager, tag)
        }
    }

    /**
     * commit is asynchronous, so the fragment is added after this returns. The drawer opens only
     * when the layout has drawerContainer, and then the root is cast to DrawerLayout.
     */
    private fun replaceDrawerFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction().replace(R.id.drawer_container, fragment).apply {
            commit()
        }
        val isTablet = binding.drawerContainer != null
        if (isTablet) {
            (binding.root as DrawerLayout).openDrawer(Gravity.END)
        }
    }

    /**
     * Puts a ClickableSpan over the same range with the same flags, so taps go to onLinkClicked in
     * the view model; removing the URLSpan leaves the new span as the only clickable one there.
     */
    private fun replaceUrlWithClickableSpan(builder: SpannableStringBuilder, b: URLSpan) {
        val start = builder.getSpanStart(b)
        val end = builder.getSpanEnd(b)
        val flags = builder.getSpanFlags(b)
        val clickable = object : ClickableSpan() {

            override fun onClick(view: View) {
                recordDetailViewModel.onLinkClicked(b.url)
            }
        }
        builder.setSpan(clickable, start, end, flags)

        builder.removeSpan(b)
    }

    /**
     * Parses the HTML and swaps every link span, and LinkMovementMethod makes the spans respond to
     * taps. Visibility follows the raw string, so any non-empty input shows the view.
     */
    private fun setHtmlText(view: TextView, text: String) {
        val fromHtml = Html.fromHtml(text)
        val spannableStringBuilder =
            SpannableStringBuilder(fromHtml)
        val urls = spannableStringBuilder.getSpans(0, fromHtml.length, URLSpan::class.java)
        for (b in urls) {
            replaceUrlWithClickableSpan(spannableStringBuilder, b)
        }
        view.text = spannableStringBuilder
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setVisible(text.isNotEmpty())
    }

    /**
     * A null summary keeps the previous values. Each bar's max is the total, so its fill is that
     * star count's share: 12 five-star ratings out of 20 fill 60%. The average uses the default
     * locale, so 3.66 shows as 3.7, or as 3,7 where the comma is the decimal separator. Per-star
     * count labels exist only in some layouts.
     */
    private fun showRatingSummary(ratingsSummary: RatingsSummary?) {
        if (ratingsSummary == null) return
        binding.ratingsSummaryLayout.root.contentDescription =
            "${getString(R.string.ACCESSIBILITY_AMOUNT_OF_RATINGS)} ${ratingsSummary.totalRatings}${getString(R.string.ACCESSIBILITY_AVERAGE_RATING)} ${
                ratingsSummary.averageRating.toString().formatForAccessibility()
            }"
        binding.ratingsSummaryLayout.ratingsCount.text =
            ratingsSummary.totalRatings.toString()
        binding.ratingsSummaryLayout.averageRatingText.text =
            String.format("%.1f", ratingsSummary.averageRating)
        binding.ratingsSummaryLayout.averageRatingBar.rating = ratingsSummary.averageRating
        binding.ratingsSummaryLayout.fiveStarsProgress.max = ratingsSummary.totalRatings
        binding.ratingsSummaryLayout.fourStarsProgress.max = ratingsSummary.totalRatings
        binding.ratingsSummaryLayout.threeStarsProgress.max = ratingsSummary.totalRatings
        binding.ratingsSummaryLayout.twoStarsProgress.max = ratingsSummary.totalRatings
        binding.ratingsSummaryLayout.oneStarProgress.max = ratingsSummary.totalRatings
        binding.ratingsSummaryLayout.fiveStarsProgress.progress = ratingsSummary.fiveStars
        binding.ratingsSummaryLayout.fourStarsProgress.progress = ratingsSummary.fourStars
        binding.ratingsSummaryLayout.threeStarsProgress.progress = ratingsSummary.threeStars
        binding.ratingsSummaryLayout.twoStarsProgress.progress = ratingsSummary.twoStars
        binding.ratingsSummaryLayout.oneStarProgress.progress = ratingsSummary.oneStar
        binding.ratingsSummaryLayout.fiveStarsCount?.text = ratingsSummary.fiveStars.toString()
        binding.ratingsSummaryLayout.fourStarsCount?.text = ratingsSummary.fourStars.toString()
        binding.ratingsSummaryLayout.threeStarsCount?.text = ratingsSummary.threeStars.toString()
        binding.ratingsSummaryLayout.twoStarsCount?.text = ratingsSummary.twoStars.toString()
        binding.ratingsSummaryLayout.oneStarCount?.text = ratingsSummary.oneStar.toString()
    }

    /**
     * Made visible first so the carousel gets laid out; the posted call runs afterwards, when its
     * width is known.
     */
    private fun showImagesCarousel(
        imageUrls: List<String>,
        authorizationHeader: String,
        cookie: String
    ) {
        binding.imagesCarousel.setVisible(true)

        binding.imagesCarousel.post {
            populateImageCarousel(imageUrls, authorizationHeader, cookie)
        }
    }

    /**
     * Rebuilds the carousel from scratch on every call.
     */
    private fun populateImageCarousel(
        imageUrls: List<String>,
        authorizationHeader: String,
        cookie: String
    ) {
        val safeBinding = _binding ?: return

        val carouselWidth = safeBinding.imagesCarousel.width
        val displayMetrics = resources.displayMetrics

        val itemSizePx =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                70f,
                displayMetrics
            )
        val spacingPx =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                displayMetrics
            )

        // Number of thumbnails that fit in the carousel width
        var maxVisibleItems = 0

        // Counts how many 70 dp thumbnails with 16 dp gaps fit. At density 3 (210 px items, 48 px
        // gaps) in 1000 px: 1 needs 210, 2 need 468, 3 need 726, 4 need 984 and 5 need 1242, so 4
        // fit. A zero width, as before layout, fits none and leaves the carousel empty.
        for (i in 1..imageUrls.size) {
            val requiredWidth =
                (i * itemSizePx) +
                        ((i - 1) * spacingPx)

            if (requiredWidth <= carouselWidth) {
                maxVisibleItems = i
            } else {
                break
            }
        }

        val displayedImages = imageUrls.take(maxVisibleItems)
        // With 10 URLs and 4 shown, 6 remain and appear as +6 on the last thumbnail.
        val remainingCount = imageUrls.size - displayedImages.size

        safeBinding.imagesCarousel.removeAllViews()

        Timber.d("timber Auth: <redacted>")

        // Every image request carries the cookie and a Bearer authorization header built from the
        // carousel data.
        val glideHeaders = LazyHeaders.Builder()
            .addHeader(
                "cookie",
                cookie
            )
            .addHeader(
                "Authorization",
                "Bearer $authorizationHeader"
            )
            .build()

        displayedImages.forEachIndexed { index, url ->

            val itemBinding = ItemImageCarouselBinding.inflate(layoutInflater)

            // Glide.with(this) ties the request to the fragment's lifecycle.
            Glide.with(this)
                .load(
                    GlideUrl(
                        url,
                        glideHeaders
                    )
                )
                .c()
                .into(itemBinding.imageView)

            if (
                index == displayedImages.lastIndex &&
                remainingCount > 0
            ) {
                itemBinding.moreImagesText.text = "+$remainingCount"
                itemBinding.moreImagesText.visibility = View.VISIBLE
            } else {
                itemBinding.moreImagesText.visibility = View.GONE
            }

            itemBinding.imageView.click { view ->
                onCarouselImageClicked(index, view)
            }

            val params = LinearLayout.LayoutParams(
                itemSizePx.toInt(),
                itemSizePx.toInt()
            )

            // Gaps go only between thumbnails; the last one has no right margin, which matches the
            // width count above.
            if (index < displayedImages.lastIndex) {
                params.rightMargin = spacingPx.toInt()
            }

            safeBinding.imagesCarousel.addView(
                itemBinding.root,
                params
            )
        }
    }

    /**
     * The count shows every review, while the carousel holds at most the first 10. Each state
     * emission creates a new adapter and layout manager that replace the previous ones.
     */
    private fun showReviews(state: RecordDetailState) {
        binding.reviewsLayout.reviewsCount.text =
            state.reviews.size.toString()
        if (state.reviews.isEmpty()) {
            binding.reviewsLayout.allReviewsButton.setVisible(false)
            binding.reviewsLayout.carouselReview.setVisible(false)
            return
        }
        binding.reviewsLayout.carouselReview.setVisible(true)
        binding.reviewsLayout.allReviewsButton.setVisible(true)
        val reviewListAdapter =
            ReviewAdapter(
                reviews = state.reviews.take(10),
                onReviewClicked = { index ->
                    recordDetailViewModel.onReviewClick(index)
                }
            )
        binding.reviewsLayout.carouselReview.layoutManager =
            CarouselLayoutManager(
                requireContext(),
                RecyclerView.HORIZONTAL,
                false
            )
        binding.reviewsLayout.carouselReview.adapter = reviewListAdapter

        binding.reviewsLayout.allReviewsButton.click { view ->
            onAllReviewsClicked(view)
        }

        binding.reviewsLayout.reviewsTitle.contentDescription =
            "${state.reviews.size} ${getString(R.string.REUSABLE_KEY_REVIEWS)}"
    }

    private fun onAllReviewsClicked(view: View) {
        recordDetailViewModel.onViewAllReviewsClick()
    }

    /**
     * Removes the scroll listener while the binding still exists and then clears the binding, so
     * late callbacks find _binding null and return.
     */
    override fun onDestroyView() {
        _binding?.scrollView?.viewTreeObserver?.removeOnScrollChangedListener(scrollChangedListener)
        _binding = null
        super.onDestroyView()
    }

    companion object {

        /**
         * Several error types share the open-resource message, and a type missing here shows no
         * toast.
         */
        private val errorMessageResIds = mapOf(
            ErrorType.OPEN_RESOURCE to R.string.STRING_INTENT_ERROR_OPEN_RESOURCE,
            ErrorType.DOWNLOAD_IN_PROGRESS to R.string.BOOKSHELF_ERROR_DOWNLOAD_IN_PROGRESS,
            ErrorType.NO_ACCESS to R.string.STRING_INTENT_ERROR_OPEN_RESOURCE,
            ErrorType.NO_LICENSE to R.string.STRING_INTENT_ERROR_OPEN_RESOURCE,
            ErrorType.NOT_AVAILABLE to R.string.STRING_INTENT_ERROR_OPEN_RESOURCE,
            ErrorType.GENERIC to R.string.STRING_INTENT_ERROR_OPEN_RESOURCE,
            ErrorType.NO_INTERNET_NO_STREAMING to R.string.ERROR_NO_INTERNET_NO_STREAMING
        )

        /**
         * Label string for each primary button type; ALREADY_BOOKED uses the on-hold label.
         */
        val buttonLabelResIds: Map<ButtonType, Int> = mapOf(
            ButtonType.LOAN to R.string.BUTTON_BORROW,
            ButtonType.HOLD to R.string.BUTTON_HOLD,
            ButtonType.ACCESS to R.string.BUTTON_ACCESS,
            ButtonType.OPEN to R.string.BUTTON_OPEN,
            ButtonType.READ to R.string.BUTTON_READ,
            ButtonType.ALREADY_ON_LOAN to R.string.BUTTON_ALREADY_ON_LOAN,
            ButtonType.ALREADY_BOOKED to R.string.BUTTON_ALREADY_ON_HOLD,
            ButtonType.DOWNLOAD_PDF to R.string.STRING_RECORD_LABEL_DOWNLOAD_PDF,
            ButtonType.DOWNLOAD_EPUB to R.string.STRING_RECORD_LABEL_DOWNLOAD_EPUB,
            ButtonType.DOWNLOAD to R.string.STRING_DOWNLOAD_BUTTON,
            ButtonType.PLAY to R.string.BUTTON_PLAY
        )
    }
}
