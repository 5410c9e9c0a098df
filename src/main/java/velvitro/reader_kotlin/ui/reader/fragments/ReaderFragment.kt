/*
 * Hosts a Readium visual navigator and connects it in both directions to a ReaderViewModel shared
 * with the activity. State from the view model becomes navigator calls, page turns, highlight
 * decorations and a floating highlight popup. Text selection, taps on highlights, popup buttons
 * and D-pad keys all go back to the view model as events rather than changing the UI directly.
 * Subclasses must assign navigator before calling setUpObservers. The binding-dependent popup code
 * works only between onCreateView and onDestroyView.
 */
package velvitro.reader_kotlin.ui.reader.fragments

import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.ActionMode
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.PopupWindow
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import es.velvitro.odiloapp.databinding.FragmentReaderBinding
import es.velvitro.odiloapp.R
import extensions.setDrawable
import extensions.setVisible
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mappers.toDecoration
import model.HighlightColor
import velvitro.reader_kotlin.ui.reader.ReaderViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.util.BaseActionModeCallback
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import timber.log.Timber
import utils.isRtl

@OptIn(ExperimentalReadiumApi::class)
abstract class ReaderFragment : Fragment(), VisualNavigator.Listener {
    /**
     * Called from onViewCreated each time publicationState emits a non-null publication, together
     * with its initialLocator, which may be null.
     */
    abstract fun openPublication(publication: Publication, locator: Locator?)
    /**
     * Built lazily, so there is one callback per fragment. It only reports the selection to the
     * view model and leaves the popup to the state observer.
     */
    val selectionActionModeCallback: ActionMode.Callback by lazy {
        SelectionActionModeCallback()
    }

    /**
     * Called on every currentLocator emission, not once, so implementations must tolerate repeated
     * calls.
     */
    abstract fun onPublicationReady()
    /**
     * Assigned by subclasses. The onViewCreated collectors check isInitialized, but
     * setUpObservers, the state observer and the selection handlers do not, so they throw if they
     * run before assignment.
     */
    lateinit var navigator: VisualNavigator
    /**
     * Registered for the "highlights" decoration group in setUpObservers, the same group the state
     * observer applies decorations to.
     */
    private val highlightListener: HighlightListener by lazy {
        HighlightListener()
    }
    val viewModel: ReaderViewModel by activityViewModel()
    /**
     * Created lazily by positionPopupView and reused while it exists. cleanSelection nulls it, so
     * the next popup gets a fresh window and content view.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentReaderBinding? = null

    /**
     * Decoration style carrying one colour int. The Parcel code is hand-written, so writeToParcel
     * and createFromParcel must write and read the same fields in the same order.
     */
    data class DecorationStyleAnnotationMark(@ColorInt val tint: Int) :
        Decoration.Style, Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(tint)
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Android's
         * Parcelable lookup expects.
         */
        companion object CREATOR : Parcelable.Creator<DecorationStyleAnnotationMark> {
            override fun createFromParcel(parcel: Parcel): DecorationStyleAnnotationMark =
                DecorationStyleAnnotationMark(parcel.readInt())

            override fun newArray(size: Int): Array<DecorationStyleAnnotationMark?> =
                arrayOfNulls(size)
        }
    }

    /**
     * Suspends for as long as readerState emits and is run under repeatOnLifecycle(STARTED), so it
     * is cancelled on stop and restarted on start. Each emission is handled in order: decorations,
     * then any page turn, then any popup.
     */
    private suspend fun setupStateObserver() {
        viewModel.readerState.collect { state ->
            (navigator as? DecorableNavigator)?.let { decorableNavigator ->
                val decorations = state.annotations
                    .filter { it.locator != null }
                    .map { toDecoration(it, requireContext()) }

                // Replaces the whole "highlights" group with the current list, so annotations
                // dropped from state disappear. Annotations without a locator are filtered out
                // because they cannot be placed.
                decorableNavigator.applyDecorations(decorations, "highlights")
            }

            if (state.pageDirection == ReaderViewModel.PageDirection.RIGHT) {
                // The view model is told only after the navigator finishes the animated turn,
                // through the completion callback.
                navigator.goForward(animated = true) {
                    viewModel.onNavigateToAdjacentPageDone()
                }
            } else if (state.pageDirection == ReaderViewModel.PageDirection.LEFT) {
                navigator.goBackward(animated = true) {
                    viewModel.onNavigateToAdjacentPageDone()
                }
            }

            // A null annotation means a fresh text selection and a non-null one means an existing
            // highlight. This choice decides which button handlers showHighlightPopup installs.
            state.highlightPopup?.let { selection ->
                val rectF = RectF(
                    selection.left,
                    selection.top,
                    selection.right,
                    selection.bottom
                )

                val decoration = selection.annotation?.let { annotation ->
                    toDecoration(annotation, requireContext())
                }

                showHighlightPopup(rectF, decoration)
                viewModel.onHighlightShown()
            }
        }
    }

    private inner class SelectionActionModeCallback : BaseActionModeCallback() {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            // currentSelection is a suspend call, so it is read in a coroutine and
            // onCreateActionMode returns at once. If the navigator is not selectable, or there is
            // no selection or rect, nothing is reported.
            lifecycleScope.launch {
                val selectableNavigator = navigator as? SelectableNavigator ?: return@launch
                val selection = selectableNavigator.currentSelection() ?: return@launch
                val rect = selection.rect ?: return@launch
                Timber.d("ReaderFragment onTextSelected: $rect")
                // The popup is not shown here. It appears later, when the view model's state
                // carries highlightPopup.
                viewModel.onTextSelected(
                    locator = selection.locator,
                    top = rect.top,
                    bottom = rect.bottom,
                    left = rect.left,
                    right = rect.right
                )
            }
            return true
        }

    }

    /**
     * Receives taps on decorations in the "highlights" group. Returning true consumes the tap even
     * when there is no rect, in which case nothing is reported.
     */
    inner class HighlightListener : DecorableNavigator.Listener {
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            val highlight = event.decoration
            val rectF = event.rect ?: return true
            viewModel.onHighlightSelected(
                id = highlight.id,
                top = rectF.top,
                bottom = rectF.bottom,
                left = rectF.left,
                right = rectF.right
            )
            return true
        }
    }

    /**
     * If the popup is already showing it is only repositioned, and the button listeners from its
     * first showing stay in place.
     */
    private fun showHighlightPopup(rect: RectF, highlight: Decoration?) {
        val popup = popupWindow
        if (popup?.isShowing == true) {
            positionPopupView(rect)
            return
        }

        // Creates popupWindow if it is null, which the non-null assertion below relies on.
        positionPopupView(rect)

        val contentView = popupWindow!!.contentView
        val colorYellow = contentView.findViewById<AppCompatImageView>(R.id.selected_color_yellow)
        val colorBlue = contentView.findViewById<AppCompatImageView>(R.id.selected_color_blue)
        val colorGreen = contentView.findViewById<AppCompatImageView>(R.id.selected_color_green)
        val noteButton = contentView.findViewById<AppCompatImageView>(R.id.note)


        contentView.findViewById<View>(R.id.search).setVisible(false)
        contentView.findViewById<AppCompatImageView>(R.id.search).setOnClickListener {
            handleSearch()
        }

        // For an existing highlight, each button acts on its id and then calls cleanSelection. The
        // colour stored under "color" in the decoration extras is drawn as the selected swatch.
        if (highlight != null) {
            colorYellow.setOnClickListener {
                viewModel.onUpdateAnnotation(highlight.id, HighlightColor.YELLOW)
                cleanSelection()
            }
            colorBlue.setOnClickListener {
                viewModel.onUpdateAnnotation(highlight.id, HighlightColor.BLUE)
                cleanSelection()
            }
            colorGreen.setOnClickListener {
                viewModel.onUpdateAnnotation(highlight.id, HighlightColor.GREEN)
                cleanSelection()
            }
            noteButton.contentDescription = getString(R.string.STRING_EDIT_NOTE_BUTTON)
            noteButton.setOnClickListener {
                viewModel.onUpdateNote(highlight.id)
                cleanSelection()
            }

            (highlight.extras["color"] as? HighlightColor)?.let { currentColor ->
                colorYellow.setDrawable(if (currentColor == HighlightColor.YELLOW) R.drawable.circle_color_yellow_selected_text else R.drawable.circle_color_yellow)
                colorBlue.setDrawable(if (currentColor == HighlightColor.BLUE) R.drawable.circle_color_blue_selected_text else R.drawable.circle_color_blue)
                colorGreen.setDrawable(if (currentColor == HighlightColor.GREEN) R.drawable.circle_color_green_selected_text else R.drawable.circle_color_green)
            }

            // The remove button is shown only for existing highlights, because updatePopupColors
            // hides it on every positioning. Dismissing the popup also fires the dismiss listener,
            // which calls onHighlightDeselect.
            contentView.findViewById<View>(R.id.remove_highlight).setVisible(true)
            contentView.findViewById<View>(R.id.remove_highlight).setOnClickListener {
                viewModel.onRemoveSelectedHighlight()
                popupWindow?.dismiss()
            }

        } else {
            // For a fresh selection, the buttons read the navigator's current selection when
            // clicked rather than using the popup's rect.
            colorYellow.setOnClickListener { onHighlightColorSelected(HighlightColor.YELLOW) }
            colorBlue.setOnClickListener { onHighlightColorSelected(HighlightColor.BLUE) }
            colorGreen.setOnClickListener { onHighlightColorSelected(HighlightColor.GREEN) }
            noteButton.setOnClickListener { handleNote() }
        }
    }

    /**
     * Dismissing triggers clearSelectionOnDismiss through the window's listener. Nulling the
     * window forces a new one next time. Without an argument the navigator's selection is left
     * untouched, as in the existing-highlight path.
     */
    private fun cleanSelection(selectableNavigator: SelectableNavigator? = null) {
        selectableNavigator?.clearSelection()
        popupWindow?.dismiss()
        popupWindow = null
    }

    /**
     * When there is no selection, no annotation is added but the popup is still cleaned up. When
     * the navigator is not selectable, it returns before cleanSelection and the popup stays open.
     */
    private fun onHighlightColorSelected(color: HighlightColor): Job = lifecycleScope.launch {
        val selectableNavigator = navigator as? SelectableNavigator ?: return@launch
        val currentSelection = selectableNavigator.currentSelection()
        currentSelection?.let { selection ->
            viewModel.onAddAnnotation(
                locator = selection.locator,
                color = color
            )
        }
        cleanSelection(selectableNavigator)
    }

    /**
     * Follows the same pattern as onHighlightColorSelected but sends the selection's locator to
     * onNoteClicked.
     */
    private fun handleNote(): Job = lifecycleScope.launch {
        val selectableNavigator = navigator as? SelectableNavigator ?: return@launch
        val currentSelection = selectableNavigator.currentSelection()
        currentSelection?.let { viewModel.onNoteClicked(it.locator) }
        cleanSelection(selectableNavigator)
    }

    /**
     * Unlike the colour and note handlers, this one leaves both the popup and the selection in
     * place.
     */
    private fun handleSearch(): Job = lifecycleScope.launch {
        val selectableNavigator = navigator as? SelectableNavigator ?: return@launch
        val currentSelection = selectableNavigator.currentSelection()
        currentSelection?.let { viewModel.onSearchClicked(it.locator) }
    }

    /**
     * Runs on every dismissal, including touches outside the window, because isOutsideTouchable is
     * set.
     */
    private fun clearSelectionOnDismiss() {
        viewModel.onHighlightDeselect()
    }

    private fun positionPopupView(rect: RectF) {
        Timber.d("ReaderFragment onTextSelected positionPopUpViewIn: $rect")
        val popupHeightPx = resources.getDimension(R.dimen.highlight_popup_height)
        // Example: with a 48 px popup height, a selection whose top is 30 goes below, while one at
        // 200 goes above at y = 152.
        val showBelow = rect.top < popupHeightPx

        // Inflated with a null parent and measured with UNSPECIFIED specs, which gives the view's
        // natural size for the offset maths.
        val popupView = layoutInflater.inflate(R.layout.widget_floating_highlight_text, null, false)
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        // The popup window is created once and reused: a fresh view is inflated and measured on
        // every call, but only the first one becomes the window's content, so later calls use it
        // only for measuring.
        if (popupWindow == null) {
            popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                isOutsideTouchable = true
                setBackgroundDrawable(null)
                setOnDismissListener {
                    clearSelectionOnDismiss()
                }
            }
        }

        val contentView = popupWindow!!.contentView
        // The listener is re-set on the content view each time the popup is positioned.
        setupWindowInsets(contentView)

        // In RTL, the popup is centred on the selection's left edge: left 400 with width 300 gives
        // x = 250. Otherwise it is centred in the fragment root and ignores the selection's x:
        // root 1080 with width 600 gives 240.
        val offsetX = if (isRtl()) {
            rect.left.toInt() - popupView.measuredWidth / 2
        } else {
            (binding!!.root.measuredWidth - popupView.measuredWidth) / 2
        }

        val offsetY = if (showBelow) {
            rect.bottom + popupHeightPx
        } else {
            rect.top - popupHeightPx
        }
        // Resets the swatches before showHighlightPopup marks the current colour. That is why
        // positioning must come before the button setup.
        updatePopupColors()

        // Fails if called after onDestroyView, because binding is null then.
        popupWindow?.showAtLocation(binding!!.root, Gravity.NO_GRAVITY, offsetX, offsetY.toInt())
    }

    /**
     * Draws all three colours unselected and hides the remove button. It does nothing when there
     * is no window.
     */
    private fun updatePopupColors() {
        val popup = popupWindow ?: return
        val contentView = popup.contentView
        contentView.findViewById<AppCompatImageView>(R.id.selected_color_yellow).setDrawable(R.drawable.circle_color_yellow)
        contentView.findViewById<AppCompatImageView>(R.id.selected_color_blue).setDrawable(R.drawable.circle_color_blue)
        contentView.findViewById<AppCompatImageView>(R.id.selected_color_green).setDrawable(R.drawable.circle_color_green)
        contentView.findViewById<View>(R.id.remove_highlight).setVisible(false)
    }

    /**
     * Reports the tap, then returns the default listener's answer.
     */
    override fun onTap(point: PointF): Boolean {
        viewModel.onContentTapped()
        return super.onTap(point)
    }

    /**
     * Must be called after navigator is assigned. The collectors use the fragment's
     * lifecycleScope, not the view's, and each call launches another pair of them.
     */
    fun setUpObservers() {
        (navigator as? DecorableNavigator)?.addDecorationListener("highlights", highlightListener)

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                navigator.currentLocator.collect { locator ->
                    Timber.d("LocatorUpdate: current locator changed $locator")
                    Timber.d("reader current locator $locator")
                    // Tagged READER, so the currentLocatorState collector in onViewCreated does
                    // not send the navigator back to a position it just reported.
                    viewModel.onLocatorUpdate(
                        currentLocator = locator,
                        navigatorLocator = navigator.firstVisibleElementLocator(),
                        source = ReaderViewModel.LocatorSource.READER,
                    )
                    onPublicationReady()
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                setupStateObserver()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycleScope.launch {
            // A re-emitted publication calls openPublication again. The collector restarts each
            // time the view lifecycle reaches CREATED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.publicationState.collect { value ->
                    value.publication?.let {
                        openPublication(it, value.initialLocator)
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // A one-shot navigation request. It is acknowledged even when navigator is not yet
            // assigned, so such a request is dropped.
            viewModel.readerNavigateState.collect { value ->
                value?.let { locator ->
                    Timber.d("ReaderFragment go to ${locator.href}")
                    if (::navigator.isInitialized) {
                        navigator.go(locator)
                    }
                    viewModel.onReaderNavigationDone()
                }
            }
        }


        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.currentLocatorState.collect { value ->
                if (value != null) {
                    // Moves the navigator only for positions set elsewhere, for example from a
                    // table of contents or search. Positions the reader reported itself are
                    // skipped.
                    if (value.source != ReaderViewModel.LocatorSource.READER && ::navigator.isInitialized) {
                        navigator.go(value.locator)
                    }
                }
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setupWindowInsets(view: View) {
        // On API 30 and later, bars are hidden whenever insets reach the view. Older versions use
        // the deprecated immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.setOnApplyWindowInsetsListener { v, insets ->
                applyInsets(v, insets)
            }
        } else {
            @Suppress("DEPRECATION")
            view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * Returns the insets unchanged, so they are not consumed.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun applyInsets(view: View, insets: WindowInsets): WindowInsets {
        view.windowInsetsController?.let { controller ->
            controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        return insets
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentReaderBinding.inflate(inflater, container, false)

        // Lets the root take focus in touch mode so its key listener receives D-pad events. The
        // focus request is posted so it runs once the view is attached.
        binding!!.root.isFocusableInTouchMode = true

        binding!!.root.post {
            binding?.root?.requestFocus()
        }

        // Only ACTION_DOWN of left and right is consumed. Those presses become view model events,
        // which come back as pageDirection in the state observer.
        binding?.root?.setOnKeyListener { v, keyCode, event ->
            var result = false

            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        viewModel.onNextPageClicked()
                        result = true
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        viewModel.onPrevPageClicked()
                        result = true
                    }
                }
            }

            result
        }


        return binding!!.root
    }


    /**
     * Dropping the binding releases the view. Popup positioning after this point fails on
     * binding!!.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
