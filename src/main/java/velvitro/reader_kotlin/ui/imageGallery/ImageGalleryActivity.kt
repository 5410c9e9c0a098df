/*
 * Shows a full-screen gallery of the image URLs passed in the launching intent, with a swipeable
 * pager above a thumbnail carousel that is kept centred on the current image. onCreate hands the
 * URLs and start index to the view model, then collects its gallery state. The first emission
 * builds both adapters with the state's authorization header, and every emission refreshes the
 * page indicator, both lists and the selected thumbnail. Page swipes and thumbnail selections both
 * report back to the view model, so its current position is the one value both views follow.
 */
package velvitro.reader_kotlin.ui.imageGallery

import adapters.CarouselAdapter
import adapters.ImagePagerAdapter
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import es.velvitro.odiloapp.databinding.ActivityImageGalleryBinding
import decorations.CarouselSpaceDecoration
import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class ImageGalleryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityImageGalleryBinding
    private val viewModel: ImageGalleryViewModel by viewModel()

    private lateinit var imagePagerAdapter: ImagePagerAdapter
    private lateinit var carouselAdapter: CarouselAdapter

    /**
     * Left and right padding of the carousel, sized so that the first and last thumbnails can also
     * sit in the middle; set once the carousel has a width.
     */
    private var carouselPadding = 0

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras give an empty list and start position 0.
        val imageUrls = intent.extras?.getStringArray("imageUrls") ?: emptyArray()
        val position = intent.extras?.getInt("index") ?: 0
        Timber.d("ImageGallery position $position")

        viewModel.setImageUrls(imageUrls.toList(), position)

        window.run {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            statusBarColor = ContextCompat.getColor(this@ImageGalleryActivity, R.color.color_119)
            navigationBarColor = ContextCompat.getColor(this@ImageGalleryActivity, R.color.color_119)
        }

        setupBackButton()
        observeViewModel()
    }

    // -----------------------------------------------------------------------
    // Setup
    // -----------------------------------------------------------------------

    private fun setupBackButton() {
        binding.backButton.setOnClickListener { onBackClicked() }
    }

    private fun onBackClicked() {
        onBackPressedDispatcher.onBackPressed()
    }

    private fun setupImagePager(authorizationHeader: String) {
        // The state is collected many times, so later emissions return here and the page callback
        // is registered only once.
        if (::imagePagerAdapter.isInitialized) return
        imagePagerAdapter = ImagePagerAdapter(authorizationHeader) {
            toggleBars()
        }
        binding.imagePager.adapter = imagePagerAdapter
        // A swipe only reports the new page; the pager and carousel then follow the state that
        // comes back.
        binding.imagePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                viewModel.updateCurrentPosition(position)
            }
        })
    }

    private fun toggleBars() {
        // Hiding slides each bar off its own edge by its height and sets it INVISIBLE only after
        // the 200 ms animation, so its space in the layout is kept.
        if (binding.topBar.isShown) {
            binding.topBar.animate()
                .translationY(-binding.topBar.height.toFloat())
                .setDuration(200)
                .withEndAction { hideTopBar() }
                .start()

            binding.carousel.animate()
                .translationY(binding.carousel.height.toFloat())
                .setDuration(200)
                .withEndAction { hideBottomBar() }
                .start()

        } else {
            // The bar must be VISIBLE before it slides back to translation 0, or the animation
            // would not be drawn.
            binding.topBar.visibility = View.VISIBLE
            binding.topBar.animate()
                .translationY(0f)
                .setDuration(200)
                .start()

            binding.carousel.visibility = View.VISIBLE
            binding.carousel.animate()
                .translationY(0f)
                .setDuration(200)
                .start()

        }
    }

    private fun hideTopBar() {
        binding.topBar.visibility = View.INVISIBLE
    }

    private fun hideBottomBar() {
        binding.carousel.visibility = View.INVISIBLE
    }

    private fun updatePageIndicator(current: Int, total: Int) {
        binding.pageIndicator.text = "$current/$total"
    }

    private fun setupCarousel(authorizationHeader: String) {
        if (::carouselAdapter.isInitialized) return
        carouselAdapter = CarouselAdapter(authorizationHeader) { position ->
            viewModel.onCarouselImageSelected(position)
        }
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.carousel.layoutManager = layoutManager
        binding.carousel.adapter = carouselAdapter
        binding.carousel.addItemDecoration(
            CarouselSpaceDecoration(this, carouselAdapter)
        )

        // Only ACTION_MOVE returns true, so other touch events still reach the items.
        binding.carousel.setOnTouchListener { _, event ->
            // Consume los eventos de arrastre para bloquear el desplazamiento manual
            event.action == MotionEvent.ACTION_MOVE
        }

        // Posting defers the padding and centring until the carousel has been laid out and its
        // width is known.
        binding.carousel.post { onCarouselLaidOut() }
    }

    private fun onCarouselLaidOut() {
        updateCarouselPadding()
        // Reads the position from the state at layout time, since it may have changed since setup.
        centerCarouselItem(viewModel.galleryState.value.currentPosition)
    }

    private fun updateCarouselPadding() {
        val itemWidth = resources.getDimensionPixelSize(R.dimen.carousel_item_width) +
                resources.getDimensionPixelSize(R.dimen.carousel_selected_margin) * 2
        // Example: width 1080, item 100 plus two margins of 10 gives 120, so padding is 540 - 60 =
        // 480 on each side; clipToPadding false lets items draw inside that padding.
        carouselPadding = (binding.carousel.width / 2) - (itemWidth / 2)
        binding.carousel.setPadding(carouselPadding, 0, carouselPadding, 0)
        binding.carousel.clipToPadding = false
    }

    private fun centerCarouselItem(position: Int) {
        binding.carousel.post {
            centerItemOnLayout(position)
        }
    }

    private fun centerItemOnLayout(position: Int) {
        val layoutManager = binding.carousel.layoutManager as LinearLayoutManager
        val view = layoutManager.findViewByPosition(position)

        if (view != null) {
            // Centre of the content area; with padding 480 on a 1080 view, (1080 - 960) / 2 + 480
            // = 540. A view at left 600 and width 120 has centre 660, so the carousel scrolls 120
            // to the right.
            val carouselCenterX = (binding.carousel.width - binding.carousel.paddingStart - binding.carousel.paddingEnd) / 2 + binding.carousel.paddingStart
            val viewCenterX = view.left + view.width / 2
            val scrollProductive = viewCenterX - carouselCenterX
            binding.carousel.smoothScrollBy(scrollProductive, 0)
        } else {
            // The item has no view yet, so it is first scrolled on screen and centring is retried
            // after the next layout pass, posting again until the view exists.
            binding.carousel.scrollToPosition(position)
            binding.carousel.post {
                centerCarouselItemDeferred(position)
            }
        }
    }

    private fun centerCarouselItemDeferred(position: Int) {
        centerCarouselItem(position)
    }

    // -----------------------------------------------------------------------
    // Observers
    // -----------------------------------------------------------------------

    private fun observeViewModel() {
        lifecycleScope.launch {
            viewModel.galleryState.collectLatest { state ->
                setupImagePager(state.authorizationHeader)
                setupCarousel(state.authorizationHeader)

                // Positions are zero-based, so position 2 of 5 images shows "3/5".
                updatePageIndicator(state.currentPosition + 1, state.imageUrls.size)

                // An empty pager ignores setCurrentItem, so the page is set once the list is in the
                // pager: at once for the same list, after the diff for a new one.
                imagePagerAdapter.submitList(state.imageUrls) {
                    // Skips the call when a swipe already put the pager on this page, so the page
                    // is not scrolled to again.
                    if (binding.imagePager.currentItem != state.currentPosition) {
                        binding.imagePager.setCurrentItem(state.currentPosition, true)
                    }
                }

                // The carousel shows the same list and highlights the current thumbnail before
                // being centred on it.
                carouselAdapter.submitList(state.imageUrls)
                carouselAdapter.setSelectedPosition(state.currentPosition)

                centerCarouselItem(state.currentPosition)
            }
        }
    }

}
