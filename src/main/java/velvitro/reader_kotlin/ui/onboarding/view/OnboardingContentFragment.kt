/*
 * Runs the onboarding questionnaire screen. It combines an intro panel, a header, a progress seek
 * bar, a page counter and a ViewPager2 that users cannot swipe, whose pages come from
 * QuestionsAdapter. onCreateView builds the binding and reports page selections to an
 * OnboardingViewModel scoped to the host activity. onViewCreated adapts the layout to tablet or
 * phone, sends button clicks to view model actions and collects view model state while the view is
 * started, redrawing the whole screen on each emission. Last, it starts the view model with the
 * arguments stored by newInstance.
 */
package velvitro.reader_kotlin.ui.onboarding.view

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.warkiz.tickseekbar.TickSeekBar
import es.velvitro.odiloapp.R
import adapter.QuestionsAdapter
import es.velvitro.odiloapp.databinding.OnboardingContentBinding
import dialogs.showErrorDialog
import kotlinx.coroutines.launch
import utils.dpToPx
import utils.isPhone
import utils.isTablet
import extensions.setVisible
import velvitro.reader_kotlin.ui.onboarding.viewmodel.OnboardingViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import base.BaseFragment
import timber.log.Timber
import locale.localizeDigits

class OnboardingContentFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: OnboardingContentBinding
    /**
     * Scoped to the host activity through Koin, so other fragments of the same activity share this
     * instance and it outlives this fragment's view.
     */
    private val viewModel: OnboardingViewModel by activityViewModel()
    /**
     * Created in onCreateView; calls made through ?. do nothing while it is null.
     */
    private var questionsAdapter: QuestionsAdapter? = null
    private val stateDrawable = StateListDrawable()

    /**
     * Cleared when a forced state arrives and never set back to true in this file.
     */
    private var closeEnabled = true

    /**
     * A width of 0 in a ConstraintLayout means match constraints, so the container takes its width
     * from its start and end constraints; only tablets call this, when the header is shown.
     */
    private fun collapseQuestionsWidth() {
        val clQuestions = binding.clQuestionsContainer
        clQuestions.updateLayoutParams<ConstraintLayout.LayoutParams> {
            width = 0
        }
    }

    /**
     * Used when the header is hidden: the container sits 16dp below the close button and fills the
     * parent's width.
     */
    private fun expandQuestionsWidth() {
        val clQuestions = binding.clQuestionsContainer
        clQuestions.updateLayoutParams<ConstraintLayout.LayoutParams> {
            topToBottom = binding.closeButton.id
            topMargin = 16.dpToPx
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Called on tablets only. If arguments are null, the screen counts as opened from login. When
     * it was not opened from login, the close button is hidden; otherwise its start constraint is
     * removed and its end is pinned to the parent, which moves it to the end edge.
     */
    private fun updateCloseButtonForLogin() {
        val isFromLogin = arguments?.getBoolean(BUNDLE_IS_FROM_LOGIN) ?: true
        if (!isFromLogin) {
            binding.closeButton.setVisible(false)
        } else {
            binding.closeButton.updateLayoutParams<ConstraintLayout.LayoutParams> {
                startToStart = ConstraintLayout.LayoutParams.UNSET
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
    }

    /**
     * Called on phones only. Cloning clIntro first copies the current child constraints, so
     * applyTo keeps every constraint not edited here. The edits pin the top, drop the bottom
     * constraints and place btStart 92dp below the message and 16dp above btLater.
     */
    private fun updateIntroLayout() {
        // Lets the message grow with its text; scrolling inside it is enabled in onViewCreated.
        binding.tvMessage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        ConstraintSet().apply {
            clone(binding.clIntro)
            clearAndConnect(R.id.clIntro, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            clear(R.id.clIntro, ConstraintSet.BOTTOM)
            clear(R.id.btStart, ConstraintSet.BOTTOM)
            connectWithMargin(R.id.btStart, ConstraintSet.TOP, R.id.tvMessage, ConstraintSet.BOTTOM, 92.dpToPx)
            connectWithMargin(R.id.btStart, ConstraintSet.BOTTOM, R.id.btLater, ConstraintSet.TOP, 16.dpToPx)
            binding.clIntro.updateLayoutParams<ConstraintLayout.LayoutParams> {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                topMargin = 0
            }
            applyTo(binding.clIntro)
        }
    }

    /**
     * color is a color resource id, resolved before tinting, and both dot drawables get the same
     * color. The selected state is added first because a StateListDrawable uses the first matching
     * entry, and the empty state array matches every state. The thumb reuses the selected dot.
     */
    private fun applyTickColors(tsProgress: TickSeekBar, color: Int) {
        val selectedDraw =
            ContextCompat.getDrawable(requireContext(), R.drawable.indicator_dot_selected) as GradientDrawable
        val unselectedDraw =
            ContextCompat.getDrawable(requireContext(), R.drawable.indicator_dot_unselected) as GradientDrawable
        selectedDraw.setColor(ContextCompat.getColor(requireContext(), color))
        unselectedDraw.setColor(ContextCompat.getColor(requireContext(), color))

        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_selected), selectedDraw)
        drawable.addState(intArrayOf(), unselectedDraw)
        tsProgress.setTickMarksDrawable(drawable)
        tsProgress.setThumbDrawable(selectedDraw)
    }

    // Drops any existing constraint on the given side before connecting it again.
    private fun ConstraintSet.clearAndConnect(
        id: Int,
        endSide: Int,
        startID: Int,
        startSide: Int
    ) {
        clear(id, endSide)
        connect(id, endSide, startID, startSide)
    }

    /**
     * The margin is in pixels; callers convert it with dpToPx.
     */
    private fun ConstraintSet.connectWithMargin(
        id: Int,
        startSide: Int,
        endID: Int,
        endSide: Int,
        startMargin: Int
    ) {
        connect(id, startSide, endID, endSide, startMargin)
    }

    companion object {
        private const val BUNDLE_IS_FROM_LOGIN = "bundle_is_from_login"
        private const val BUNDLE_QUESTION_ID = "bundle_question_id"
        /**
         * Stores both values that onViewCreated reads back; without arguments, those reads fall
         * back to true and 0.
         */
        fun newInstance(isFromLogin: Boolean, questionId: Int) =
            OnboardingContentFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(BUNDLE_IS_FROM_LOGIN, isFromLogin)
                    putInt(BUNDLE_QUESTION_ID, questionId)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Created before the binding so it can be attached to the pager inside the apply block.
        questionsAdapter = QuestionsAdapter(this)
        binding = OnboardingContentBinding.inflate(inflater, container, false).apply {
            viewPager.adapter = questionsAdapter
            // Swiping is turned off at the end of onViewCreated, so selections come from
            // programmatic moves such as setCurrentItem in the state collector, and the view model
            // hears about them here.
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    viewModel.onPageChanged(position)
                }
            })
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isTablet()) {
            updateCloseButtonForLogin()
        } else if (isPhone()) {
            updateIntroLayout()
        }
        // getBoolean returns false for a missing key, but null arguments give null, which is not
        // false. So this toolbar branch runs on tablets only when arguments exist and the flag is
        // not true; it adds 56dp side margins and puts the adapter in compact mode.
        if (isTablet() && arguments?.getBoolean(BUNDLE_IS_FROM_LOGIN) == false) {
            (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbarLayout.toolbar)
            binding.toolbarLayout.appBarLayout.setVisible(true)
            setToolbarTitle(getString(R.string.LEARNING_PROFILE_TITLE), !isTablet())
            binding.clQuestionsContainer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = 56.dpToPx
                marginEnd = 56.dpToPx
            }
            questionsAdapter?.setCompactMode(true)
        } else {
            binding.toolbarLayout.appBarLayout.setVisible(false)
            // This color holds only until the first state emission, which sets the navigation bar
            // color again.
            setNavigationBarColor(ContextCompat.getColor(requireContext(), R.color.color_02))
        }
        stateDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ContextCompat.getDrawable(requireContext(), R.drawable.indicator_dot_selected)
        )
        stateDrawable.addState(
            intArrayOf(),
            ContextCompat.getDrawable(requireContext(), R.drawable.indicator_dot_unselected)
        )
        binding.tvMessage.movementMethod = ScrollingMovementMethod()

        // The close button and "later" both end up in clickClose.
        binding.closeButton.setOnClickListener { viewModel.clickClose() }
        binding.btLater.setOnClickListener { viewModel.clickClose() }
        binding.btNext.setOnClickListener { viewModel.confirmResponses() }
        binding.tvReturn.setOnClickListener { viewModel.clickReturn() }
        binding.btContinue.setOnClickListener { viewModel.clickContinue() }
        binding.btStart.setOnClickListener { viewModel.clickStart() }
        binding.tvNotShowEver.setOnClickListener { viewModel.skipOnboarding() }

        // repeatOnLifecycle on the view lifecycle starts collecting each time the view reaches
        // STARTED and cancels collection below that state. Each state rebuilds every widget below
        // from scratch.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    if (state.isForced) {
                        binding.closeButton.setVisible(false)
                        binding.tvNotShowEver.setVisible(false)
                        binding.btLater.setVisible(false)
                        closeEnabled = false
                    }
                    // On tablets the view model is told first, then the fragment navigates up only
                    // while it is still added and has a view. A missing NavController is logged
                    // rather than crashing. Phones do not navigate here.
                    if (state.isFinished && isTablet()) {
                        viewModel.onFinished()
                        if (isAdded && this@OnboardingContentFragment.view != null) {
                            try {
                                findNavController().navigateUp()
                            } catch (e: Exception) {
                                Timber.e("NavigationError NavController not found")
                            }
                        }
                    }
                    // Integer percentage: index 2 of 5 questions gives 200 / 5 = 40. The guard
                    // avoids dividing by zero.
                    if (state.questions.isNotEmpty()) {
                        binding.tsProgress.setProgress(((state.currentIndex * 100) / state.questions.size))
                    }
                    binding.loadingView.setVisible(state.isLoading)
                    // Questions reach the adapter before setCurrentItem, so the target page
                    // exists.
                    questionsAdapter?.setQuestions(state.questions)
                    // getOrNull covers an index equal to the list size, which the color logic
                    // below treats as a reachable index: with 5 questions, index 5 gives null and
                    // updateQuestions is not called.
                    if (state.questions.isNotEmpty() && state.currentIndex != binding.viewPager.currentItem) {
                        val question = state.questions.getOrNull(state.currentIndex)
                        question?.let { viewModel.updateQuestions(it) }
                    }
                    // One tick per adapter item, or 0 when there is no adapter.
                    binding.tsProgress.setTickCount(questionsAdapter?.itemCount ?: 0)
                    binding.viewPager.setCurrentItem(state.currentIndex)
                    binding.tvDearUser.text = getString(R.string.ONBOARDING_DEAR_USER, state.userName)
                    // Digits are localized and then padded to two places: index 0 with 9 questions
                    // shows "01" of "10", because the total is size + 1.
                    binding.tvCurrentPage.text =
                        (state.currentIndex + 1).toString().localizeDigits().padStart(2, '0')
                    binding.tvTotalPages.text =
                        (state.questions.size + 1).toString().localizeDigits().padStart(2, '0')
                    binding.clQuestionsContainer.setVisible(state.isQuestionsVisible)

                    // A disabled button is dimmed to 24% opacity. btNext and btContinue share the
                    // enabled flag but have opposite visibility, so only one of them shows.
                    binding.btNext.alpha = if (state.isNextEnabled) 1f else 0.24f
                    binding.btNext.isEnabled = state.isNextEnabled
                    binding.btNext.setVisible(state.isNextVisible)

                    binding.tvReturn.setVisible(state.isReturnVisible)

                    binding.btContinue.alpha = if (state.isNextEnabled) 1f else 0.24f
                    binding.btContinue.isEnabled = state.isNextEnabled
                    binding.btContinue.setVisible(!state.isNextVisible)

                    // Question pages (not intro and index not equal to size) use color_43; the
                    // intro or an index equal to the size uses color_03 on tablets and color_02 on
                    // phones. The chosen color tints the status bar, navigation bar, ticks and
                    // background.
                    val colorRes = if (!state.isIntro && state.currentIndex != state.questions.size) {
                        R.color.color_43
                    } else if (isTablet()) {
                        R.color.color_03
                    } else {
                        R.color.color_02
                    }
                    setStatusBarColor(ContextCompat.getColor(requireContext(), colorRes))
                    setNavigationBarColor(ContextCompat.getColor(requireContext(), colorRes))
                    applyTickColors(binding.tsProgress, colorRes)
                    binding.root.setBackgroundColor(ContextCompat.getColor(requireContext(), colorRes))
                    binding.clIntro.setVisible(state.isIntro)
                    binding.lyPageCounter.setVisible(!state.isIntro)
                    binding.tsProgress.setVisible(!state.isIntro)

                    // A visible header narrows the container only on tablets; phones keep whatever
                    // width it already has.
                    if (state.isHeaderHidden) {
                        binding.clHeader.setVisible(false)
                        expandQuestionsWidth()
                    } else {
                        binding.clHeader.setVisible(true)
                        if (isTablet()) {
                            collapseQuestionsWidth()
                        }
                    }

                    // The callback given to the dialog clears the error through dismissError.
                    if (state.hasError) {
                        showErrorDialog(requireContext(), R.string.REUSABLE_KEY_GENERIC_ERROR) {
                            viewModel.dismissError()
                        }
                    }
                }
            }
        }
        // With swiping off, only state changes move the pager.
        binding.viewPager.isUserInputEnabled = false
        // Falls back to true and 0 when arguments are null. init runs last, after the listeners
        // and the state collector are set up.
        val isFromLogin = arguments?.getBoolean(BUNDLE_IS_FROM_LOGIN) ?: true
        val questionId = arguments?.getInt(BUNDLE_QUESTION_ID) ?: 0
        viewModel.init(isFromLogin, questionId)
    }
}
