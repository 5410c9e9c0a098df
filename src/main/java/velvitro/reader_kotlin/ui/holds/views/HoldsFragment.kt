/*
 * Shows the user's holds as a paged list and links each hold to book detail, cancellation and
 * checkout. onCreateView inflates the binding only once and reuses the same root view afterwards.
 * It then builds a new HoldsAdapter, attaches a load-state listener and the view-model collectors,
 * and lets a one-shot global layout listener pick a grid or a list. Paging load states go to
 * HoldsViewModel, which turns them into uiState, and the fragment renders that state as loading,
 * empty or message views. onResume and configuration changes refresh the adapter so the holds are
 * fetched again.
 */
package velvitro.reader_kotlin.ui.holds.views

import adapters.HoldsAdapter
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.paging.LoadState
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import es.velvitro.odiloapp.databinding.HoldsBinding
import device.DeviceUtils
import es.velvitro.odiloapp.R
import extensions.setVisible
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import es.velvitro.odiloapp.NavGraphDirections
import velvitro.reader_kotlin.ui.commons.viewmodel.NavigationViewModel
import velvitro.reader_kotlin.ui.holds.viewmodels.HoldsViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import screens.ScreenType
import viewutils.ViewUtils

class HoldsFragment : BaseFragment() {

    private lateinit var binding: HoldsBinding

    /**
     * Whether this has been initialized decides if onCreateView inflates the layout or reuses the
     * existing hierarchy.
     */
    private lateinit var rootView: View

    var adapter: HoldsAdapter? = null

   private val holdsViewModel: HoldsViewModel by viewModel()

    private var job: Job? = null

    private val navigationViewModel: NavigationViewModel by activityViewModel()

     override fun onCreateView(
         inflater: LayoutInflater,
         container: ViewGroup?,
         savedInstanceState: Bundle?
    ): View {

         // Only the first call inflates and registers the layout listener; later calls return the
         // same view without inflating again.
         if (!::rootView.isInitialized) {
             binding = HoldsBinding.inflate(inflater, container, false)
             setupGlobalLayoutListener()
             rootView = binding.root
         }

        (requireActivity() as androidx.appcompat.app.AppCompatActivity).setSupportActionBar(binding.toolbarBinding.toolbar)
        setupToolbar(getString(R.string.HOLDS), !DeviceUtils.isTablet())
        
        // In landscape the root gets the color_43 background; other orientations keep the layout's
        // own background.
        if (DeviceUtils.isLandscape()) {
            binding.rootLayout.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.color_43
                )
            )
        }

        binding.emptyLayout.emptyText.text = getString(R.string.HOLDS_EMPTY)
        binding.emptyLayout.callToActionButton.setOnClickListener {
            // Opens libraries with only the fifth argument set to true and the other four null.
            val directions = NavGraphDirections.actionHoldsToLibraries(null, null, null, null, true)
            findNavController().navigate(directions)
        }

        // A new adapter is created on every onCreateView. Item clicks notify the view model before
        // navigating, and cancelling a hold only reaches the view model after the user confirms
        // the dialog.
        adapter = HoldsAdapter(
            onItemClickListener = { hold ->
                holdsViewModel.onItemClicked()
                val action = HoldsFragmentDirections.actionToBookDetail(
                    bookId = hold.id(),
                    screenType = ScreenType.USER_HISTORY_SCREEN.code()
                )
                findNavController().navigate(action)
            },
            onCancelHoldClickListener = { hold ->
                showConfirmationDialog(
                    titleRes = R.string.HOLDS_CANCEL_HOLD,
                    messageRes = R.string.HOLDS_CANCEL_HOLD_ALERT,
                    confirmButtonTextRes = R.string.REUSABLE_KEY_DELETE,
                    onConfirm = {
                        holdsViewModel.notifyCancelHold(hold)
                    },
                    cancelButtonTextRes = R.string.REUSABLE_KEY_CANCEL,
                    onCancel = {
                    })
            },
            onCheckoutHoldListener = { hold ->
                holdsViewModel.checkoutLoan(hold)
            }
        )
        // This must run after the adapter exists, because the listener reads adapter?.itemCount.
        setupLoadStateListener()
        observeViewModel()
        ViewUtils.hide(binding.emptyLayout.callToActionLayout)

        binding.holdRecyclerView.adapter = adapter

        // navigationDone is called for every state this flow emits, whether it is Idle or any
        // other state.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            navigationViewModel.state.collect { state ->
                when(state) {
                    NavigationViewModel.NavigationState.Idle -> {
                        with(navigationViewModel) {
                            navigationDone()
                        }
                    }
                    else -> {}
                }
                with(navigationViewModel) {
                    navigationDone()
                }
            }
        }

        if (DeviceUtils.isTablet()) {
            // Re-apply the grid whenever the layout width changes
            binding.rootLayout.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val newLayout = Rect(left, top, right, bottom)
                val oldLayout = Rect(oldLeft, oldTop, oldRight, oldBottom)

                // Only width changes count, so 800 to 1280 px wide rebuilds the grid, while a
                // change in height alone does not.
                if (newLayout.width() != oldLayout.width()) {
                    applyGridLayout()
                }
            }
        }

        return rootView
    }

    /**
     * The listener waits until the view has been measured, so calculateGridSpec sees the real
     * width, and it removes itself after the first layout pass.
     */
    private fun setupGlobalLayoutListener() {
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Tablets and landscape use a grid, phones in portrait a list with dividers
                if (DeviceUtils.isTablet() || DeviceUtils.isLandscape()) {
                    applyGridLayout()
                    // Switching to a grid drops any divider that an earlier list layout added.
                    itemDecoration?.let { binding.holdRecyclerView.removeItemDecoration(it) }
                } else {
                    binding.holdRecyclerView.layoutManager = LinearLayoutManager(requireContext())
                    // If the drawable is null, the list gets no dividers and itemDecoration stays
                    // as it was.
                    val dividerDrawable = ResourcesCompat.getDrawable(resources, R.drawable.line_divider, null)
                    dividerDrawable?.let {
                        val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                            setDrawable(it)
                        }
                        itemDecoration = decoration
                        binding.holdRecyclerView.addItemDecoration(decoration)
                    }
                }
                binding.root.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
    }

    /**
     * The empty layout is requested only when the refresh has finished and there are zero items.
     * For example, 0 items while the refresh is still Loading shows the spinner, not the empty
     * view.
     */
    private fun setupLoadStateListener() {
        adapter?.addLoadStateListener { loadState ->
            holdsViewModel.recycleRefreshStateChanged(
                recycleRefreshVisible = loadState.source.refresh is LoadState.Loading,
                emptyLayoutVisible = adapter?.itemCount == 0 && loadState.source.refresh is LoadState.NotLoading
            )
            if (loadState.source.refresh is LoadState.Error) {
                holdsViewModel.onError()
            }
        }
    }
    /**
     * Remembers the last divider that was added, so that grid mode can remove it.
     */
    var itemDecoration: DividerItemDecoration? = null
    private fun applyGridLayout() {
        // The span count comes from the RecyclerView's current size, and the adapter receives the
        // same spec so its items match the grid.
        val gridSpec = ViewUtils.calculateGridSpec(binding.holdRecyclerView)
        binding.holdRecyclerView.layoutManager =
            GridLayoutManager(requireContext(), gridSpec.spanCount())
        adapter?.setGridSpec(gridSpec)
    }

    private fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
               // The recycler and the empty layout are always shown in opposite states.
               holdsViewModel.uiState.collect { uiState ->
                    binding.loadingView.setVisible(uiState.isLoading)
                    binding.emptyLayout.root.setVisible(uiState.isEmpty)
                    binding.holdRecyclerView.setVisible(!uiState.isEmpty)

                    // A message is shown once, and then initUiState asks the view model to reset
                    // the state.
                    uiState.messageResId?.let {
                        binding.loadingView.setVisible(false)
                        showMessage(it)
                        holdsViewModel.initUiState()
                    }

                    if (uiState.isConnectionError) {
                        showMessage(R.string.STRING_CONNECTION_ERROR_DETECTED)
                        holdsViewModel.initUiState()
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
           // This collector is not tied to STARTED, so it runs until the view's lifecycle ends.
           // collectLatest cancels a pending submitData when newer PagingData arrives.
           holdsViewModel.holdsFlow.collectLatest { holds ->
                if (holdsViewModel.uiState.value.isHoldCancelled) {
                    showToast(messageResId = R.string.HOLDS_CANCELLED_HOLD_TOAST)
                    holdsViewModel.initUiState()
                }
                adapter?.submitData(holds)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                holdsViewModel.onNavigateToBookshelf.collect { navigate ->
                    if (navigate) {
                        val action = NavGraphDirections.actionToOfflineBooks()
                        findNavController().navigate(action)
                        holdsViewModel.resetNavigation()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads the holds, including when the user returns from book detail.
        adapter?.refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        job?.cancel()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A new one-shot layout listener is registered so that the grid or list choice is made
        // again on the next layout pass with the new configuration.
        setupGlobalLayoutListener()
        adapter?.refresh()
    }
}
