/*
 * Shows the detail screen for one challenge card (monthly, daily, admin global or admin assigned),
 * whose kind comes from the "type_challenge_card" argument. All data comes from the
 * activity-scoped ActiveChallengesViewModel. onViewCreated collects challengeState to switch
 * between the loading skeleton and the content, then calls the render method for the card's type.
 * It also collects navigationState, performs each navigation event and acknowledges it with
 * onNavigationDone. Every render method fills the same shared layout, so each one hides or shows
 * the day, list and button views and re-anchors the author line under the last block it shows.
 */
package velvitro.reader_kotlin.ui.challenges.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import adapters.PastDaysAdapter
import base.BaseFragment
import es.velvitro.odiloapp.databinding.FragmentDetailsChallengesBinding
import dates.DateUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import mappers.mapToRecordModelUI
import model.ChallengeCategory
import model.ChallengeType
import es.velvitro.odiloapp.ChallengesDirections
import velvitro.reader_kotlin.ui.challenges.models.AdminChallengesUI
import velvitro.reader_kotlin.ui.challenges.models.DailyChallengeUI
import velvitro.reader_kotlin.ui.challenges.models.MonthlyChallengeUI
import velvitro.reader_kotlin.ui.challenges.viewmodels.ActiveChallengesViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import es.velvitro.odiloapp.R
import extensions.showView
import formatting.highLightTextView
import formatting.stringAnnotatedWith
import formatting.toStyle

/**
 * Reads its challenge kind once, in onViewCreated, and redraws on every state emission, so a
 * render method may run many times on the same views.
 */
class DetailsChallengesFragment : BaseFragment() {

    /**
     * Scoped to the activity through Koin, so every fragment of that activity asking for this type
     * shares one instance and one state.
     */
    private val viewModel: ActiveChallengesViewModel by activityViewModel()
    private lateinit var binding: FragmentDetailsChallengesBinding
    /**
     * Stays NONE until onViewCreated reads the argument, and while it is NONE the options menu
     * gets no items.
     */
    private var challengeType: ChallengeType =  ChallengeType.NONE

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu, so only this screen's entries
        // remain.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        // Only personal challenges can be edited or deleted. Admin and NONE types leave the menu
        // empty.
        if (challengeType == ChallengeType.MONTH || challengeType == ChallengeType.DAILY){
            inflater.inflate(R.menu.details_challenge_menu, menu)
            tintMenu(menu, R.color.color_17)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.menu_delete -> {

                // Deletion runs only on confirmation. The boolean tells the view model to remove
                // the daily challenge when true and the monthly one otherwise. Cancel does
                // nothing.
                showConfirmation(
                    title = R.string.CHALLENGES_DELETE_CHALLENGE,
                    message = R.string.CHALLENGES_DELETE_CHALLENGE_ALERT,
                    posButtonTxt = R.string.REUSABLE_KEY_DELETE,
                    negButtonTxt = R.string.REUSABLE_KEY_CANCEL,
                    confirm = {
                        viewModel.removePersonalChallenge(challengeType == ChallengeType.DAILY)
                    },
                    cancel = {

                    }
                )
                // Returning true marks the item as handled, so it is not passed further.
                true
            }
            R.id.menu_edit -> {

                if (challengeType == ChallengeType.MONTH) {

                    // The current monthly goal prefills the form, which opens in edition mode.
                    val monthly = viewModel.challengeState.value.monthly!!
                    // The tag is the class name of this fragment's companion object.
                    ChallengeFormDialog.newInstance(isDaily = false, isEdition = true, selectedValue = monthly.goal)
                        .show(childFragmentManager, DetailsChallengesFragment.javaClass.name)

                } else if (challengeType == ChallengeType.DAILY) {

                    val daily = viewModel.challengeState.value.daily!!
                    ChallengeFormDialog.newInstance(isDaily = true, isEdition = true, selectedValue = daily.goal)
                        .show(childFragmentManager, DetailsChallengesFragment.javaClass.name)
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is created here. Every later method reads this lateinit field, so none of
        // them may run before onCreateView.
        binding = FragmentDetailsChallengesBinding.inflate(inflater, container, false)
        (requireActivity() as AppCompatActivity).apply {
            // The layout's toolbar becomes the activity's action bar, so the menu built in
            // onCreateOptionsMenu appears in it.
            setSupportActionBar(binding.toolbarInclude.toolbar)
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws when the fragment has no arguments. The mapped type picks both
        // the render branch and the menu content.
        challengeType = ChallengeType.fromTypeId(requireArguments().getInt("type_challenge_card"))

        // Set the title of the top bar
        when (challengeType) {
            ChallengeType.MONTH -> setToolbarTitle(getString(R.string.CHALLENGES_SET_MONTHLY_GOAL))
            ChallengeType.DAILY -> setToolbarTitle(getString(R.string.CHALLENGES_SET_DAILY_GOAL))
            ChallengeType.ADMIN_GLOBAL -> setToolbarTitle(getString(R.string.CHALLENGES_ADMIN_CHALLENGE))
            ChallengeType.ADMIN_ASSIGNED -> setToolbarTitle(getString(R.string.CHALLENGES_ADMIN_CHALLENGE))
            ChallengeType.NONE -> setToolbarTitle(getString(R.string.CHALLENGES_SECTION_TITLE))
            else -> {}
        }

        // Launched in the view's lifecycle scope, so collection is cancelled when the view is
        // destroyed and never touches a stale binding.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.challengeState.collect { state ->
                if (state.isLoading) {
                    binding.skeleton.shimmer.showSkeleton()
                    binding.skeleton.root.showView(true)
                    binding.scrollDetails.showView(false)
                } else {
                    binding.skeleton.shimmer.showOriginal()
                    binding.skeleton.root.showView(false)
                    binding.scrollDetails.showView(true)
                }

                val monthly = state.monthly
                val daily = state.daily
                val adminGlobal = state.adminGlobal
                val adminAssigned = state.adminAssigned

                // A card redraws only when the state slot for its own type is non-null. If that
                // slot is null, the views keep whatever they last showed.
                if (challengeType == ChallengeType.MONTH && monthly != null) {
                    renderMonthlyChallenge(monthly)

                } else if (challengeType == ChallengeType.DAILY && daily != null) {
                    renderDailyChallenge(daily)

                } else if (challengeType == ChallengeType.ADMIN_GLOBAL && adminGlobal != null) {
                    renderAdminChallenge(adminGlobal)

                } else if (challengeType == ChallengeType.ADMIN_ASSIGNED && adminAssigned != null) {
                    renderAdminChallenge(adminAssigned)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Every event except Back is acknowledged right after navigating, so it is not
            // replayed when collection restarts.
            viewModel.navigationState.collect { state ->
                when (val event = state.event) {
                    is ActiveChallengesViewModel.NavigationEvent.Records -> {
                        findNavController().navigate(
                            ChallengesDirections.actionToRecords(event.records, null)
                        )
                        viewModel.onNavigationDone()
                    }
                    is ActiveChallengesViewModel.NavigationEvent.Search -> {
                        findNavController().navigate(
                            ChallengesDirections.actionToSearch(null, null, null, null, true)
                        )
                        viewModel.onNavigationDone()
                    }
                    is ActiveChallengesViewModel.NavigationEvent.Challenge -> {
                        val challenge = event.challenge
                        findNavController().navigate(
                            ChallengesDirections.actionToSearch(null, null, null, challenge, false)
                        )
                        viewModel.onNavigationDone()
                    }
                    is ActiveChallengesViewModel.NavigationEvent.Back -> {
                        // Back is handled only while this view is visible. Otherwise the event is
                        // left unacknowledged for another collector.
                        if (view.visibility == View.VISIBLE) {
                            activity?.onBackPressed()
                            viewModel.onNavigationDone()
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    private fun renderMonthlyChallenge(ui: MonthlyChallengeUI) {
        // The completed label shows once progress reaches the goal, for example 5 completed of 4
        // shows it and 3 of 4 hides it.
        binding.textCompleted.showView(ui.completed >= ui.goal)
        // Monthly cards have no remaining-days column, so that column is hidden and the consumed
        // block widened.
        hideDayViews()

        // Render progress circle
        binding.progressCircle.setProgress(ui.completed.toFloat(), ui.goal.toFloat(), true)
        binding.progressCircle.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.i_challenge_monthly))

        // Render title info
        binding.titleChallenge.text = resources.getQuantityString(
            R.plurals.CHALLENGES_SEVERAL_TITLES_PER_MONTH_PLURALS, ui.goal, ui.goal.toString().toStyle
        )

        // Integer division of 30 by the goal: a goal of 4 gives 7 and a goal of 40 gives 0. The
        // result is both the plural quantity and its format argument.
        val pluralFormat = resources.getQuantityString(
            R.plurals.CHALLENGES_CONTENTS_PER_DAY_PLURALS, (30 / ui.goal), (30 / ui.goal)
        )

        binding.contentChallenge.text = pluralFormat
        // The same digits computed above are highlighted inside the sentence.
        binding.contentChallenge.highLightTextView((30 / ui.goal).toString())

        // Render titles completed
        binding.titleConsume.text = "${getString(R.string.CHALLENGES_FINISHED_CONTENTS)}:"

        binding.valueConsume.stringAnnotatedWith(
            ui.completed.toString().toStyle,
            ui.goal.toString().toStyle,
            "/"
        )

        // Screen readers get the two numbers joined by the localized "out of" text instead of the
        // visual slash.
        binding.valueConsume.contentDescription = ui.completed.toString() + getString(
            R.string.ACCESSIBILITY_OUT_OF
        ) + ui.goal.toString()

        // Render author information
        val user = getString(R.string.CHALLENGES_CREATED_BY_USER)
        val date = DateUtils.formatDate(ui.date)

        binding.authorChallenge.stringAnnotatedWith(user, date, " - ")

        // Render list of titles
        val mappedTitlesList = ui.titles.map { it.mapToRecordModelUI() }
        // Titles are converted to record models for the list. A click passes the record id to the
        // view model, whose navigation events are handled in onViewCreated.
        binding.records.setRecordItems(mappedTitlesList)
        binding.records.setOnItemClickResource { titlesModelUI ->
            viewModel.onNavigationRecord(titlesModelUI.recordId)
        }

        // Make the author view show under records
        val params = binding.authorChallenge.layoutParams as ConstraintLayout.LayoutParams
        // With no day column or button on monthly cards, the author line is anchored under the
        // records list.
        params.topToBottom = binding.records.id
        binding.authorChallenge.layoutParams = params
    }

    private fun renderDailyChallenge(ui: DailyChallengeUI) {

        hideDayViews()
        // The horizontal past-days list is the only block specific to daily cards.
        binding.dailyList.showView(true)

        // Render progress circle
        binding.progressCircle.setProgress(ui.consumed.toFloat(), ui.goal.toFloat(), true)
        binding.progressCircle.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.i_challenge_daily))

        val pluralFormat = resources.getQuantityString(
            R.plurals.CHALLENGES_SEVERAL_MINUTES_PER_DAY_PLURALS, ui.goal, ui.goal.toString().toStyle
        )
        // Render title info
        binding.titleChallenge.text = pluralFormat

        val pluralFormatTwo =
            resources.getQuantityString(
                R.plurals.CHALLENGES_MINUTES_PER_DAY_PLURALS, ui.goal, ui.goal.toString().toStyle
            )

        binding.contentChallenge.text = pluralFormatTwo
        // Unlike the monthly card, the highlighted text is the styled goal rather than a computed
        // number.
        binding.contentChallenge.highLightTextView(ui.goal.toString().toStyle)

        // Render minutes consumed
        binding.titleConsume.text = "${getString(R.string.REUSABLE_KEY_MINUTES)}:"

        binding.valueConsume.stringAnnotatedWith(
            ui.consumed.toString().toStyle,
            ui.goal.toString().toStyle,
            "/"
        )

        binding.valueConsume.contentDescription = ui.consumed.toString() + getString(
            R.string.ACCESSIBILITY_OUT_OF
        ) + ui.goal.toString()

        // Render author information
        val user = getString(R.string.CHALLENGES_CREATED_BY_USER)
        val date = DateUtils.formatDate(ui.date)

        binding.authorChallenge.stringAnnotatedWith(user, date, " - ")

        // Last days information
        val dailyAdapter = PastDaysAdapter()
        binding.dailyList.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding.dailyList.adapter = dailyAdapter

        // Render days completed
        binding.textCompleted.showView(ui.consumed >= ui.goal)
        // Tapping a past day shows that day's consumed minutes against the unchanged goal. For
        // example, 20 minutes with a goal of 30 shows 20/30, sets progress to two thirds and hides
        // the completed label.
        dailyAdapter.setOnDayClickListener {

            binding.valueConsume.stringAnnotatedWith(
                it.consumed.toString().toStyle,
                ui.goal.toString().toStyle,
                "/"
            )

            binding.progressCircle.setProgress(it.consumed.toFloat(), ui.goal.toFloat(), true)
            binding.textCompleted.showView(it.consumed >= ui.goal)
        }
        // The goal is passed along with the days, and the whole list is refreshed after the data
        // is replaced.
        dailyAdapter.setDays(ui.pastDays, ui.goal)
        dailyAdapter.notifyDataSetChanged()

        // Place author information below the past days list
        val paramsPastDays = binding.authorChallenge.layoutParams as ConstraintLayout.LayoutParams
        paramsPastDays.topToBottom = binding.dailyList.id
        binding.authorChallenge.layoutParams = paramsPastDays
    }

    private fun renderAdminChallenge(ui: AdminChallengesUI) {

        binding.textCompleted.showView(ui.completed >= ui.goal)
        // Only admin cards show the content button, and hideDayViews is not called, so the
        // remaining-days column stays visible.
        binding.buttonContent.showView(true)

        // Render progress circle
        binding.progressCircle.setProgress(ui.completed.toFloat(), ui.goal.toFloat(), true)
        binding.progressCircle.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.i_badge_challenge))

        // Render title info
        binding.titleChallenge.text = ui.title
        binding.contentChallenge.text = getTypeLabel(ui.type)

        // Expiration day
        binding.titleDay.text = "${getString(R.string.REUSABLE_KEY_REMAINING_DAYS)}:"
        // The milliseconds until expiration are converted to whole days, truncating any fraction,
        // so 36 hours left shows 1 and 20 hours shows 0.
        binding.valueDay.text = TimeUnit.MILLISECONDS.toDays(ui.expiration - System.currentTimeMillis()).toString().toStyle

        // Render goal
        binding.titleConsume.text = "${getConsumeUnitLabel(ui.type, ui.completed != 1)}:"

        binding.valueConsume.stringAnnotatedWith(
            ui.completed.toString().toStyle,
            ui.goal.toString().toStyle,
            "/"
        )

        binding.valueConsume.contentDescription =
            ui.completed.toString() + getString(R.string.ACCESSIBILITY_OUT_OF) + ui.goal.toString()

        // Render admin information
        val user = getString(R.string.CHALLENGES_CREATED_BY_ADMIN)
        // Admin cards format their date with getReviewDate, while personal cards use formatDate.
        val date = DateUtils.getReviewDate(ui.date)

        binding.authorChallenge.stringAnnotatedWith(user, date, " - ")

        // Make the administrator view show under button
        val params = binding.authorChallenge.layoutParams as ConstraintLayout.LayoutParams
        // The author line sits under the content button, the last block of an admin card.
        params.topToBottom = binding.buttonContent.id
        binding.authorChallenge.layoutParams = params

        // The button opens the challenge's records through the view model when it has any, and
        // otherwise asks the view model for a search. Either path comes back as a navigation
        // event.
        binding.buttonContent.setOnClickListener {
            if (ui.records.isNotEmpty()) {
                viewModel.onNavigationToRecords(ui.records)
            } else {
                viewModel.sendRequestSearch()
            }
        }
    }

    /**
     * Any category other than checkouts or reading time falls back to the titles label.
     */
    private fun getTypeLabel(category: ChallengeCategory): String =
        when (category) {
            ChallengeCategory.CHECKOUT_TITLES_CHALLENGE -> getString(R.string.CHALLENGES_INFO_TYPE_CHECKOUTS)
            ChallengeCategory.READING_TIME_CHALLENGE -> getString(R.string.CHALLENGES_INFO_TYPE_HOURS)
            else -> getString(R.string.CHALLENGES_INFO_TYPE_TITLES)
        }

    /**
     * Picks the unit shown before the consumed value, with the same fallback to finished contents
     * as getTypeLabel.
     */
    private fun getConsumeUnitLabel(category: ChallengeCategory, plural: Boolean): String =
        when (category) {
            ChallengeCategory.CHECKOUT_TITLES_CHALLENGE -> getString(R.string.CHALLENGES_CHECKOUTS)
            ChallengeCategory.READING_TIME_CHALLENGE -> if (plural) {
                getString(R.string.REUSABLE_KEY_HOURS)
            } else {
                getString(R.string.REUSABLE_KEY_HOUR)
            }
            else -> getString(R.string.CHALLENGES_FINISHED_CONTENTS)
        }

    /**
     * Hides the remaining-days column and divider used only by admin cards.
     */
    private fun hideDayViews() {
        binding.titleDay.showView(false)
        binding.valueDay.showView(false)
        binding.viewVerticalDivider.showView(false)

        // Reconstrain the view
        val paramsDayMonthly = binding.titleConsume.layoutParams as ConstraintLayout.LayoutParams
        // titleConsume is pinned to the parent's end, and its end-to-start link is cleared, so it
        // spans the freed width instead of stopping at the hidden column.
        paramsDayMonthly.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        paramsDayMonthly.endToStart = ConstraintLayout.LayoutParams.UNSET
        paramsDayMonthly.marginStart = 0
        binding.titleConsume.layoutParams = paramsDayMonthly
    }

    /**
     * Has no members. Its class name supplies the tag for the form dialog opened from the edit
     * item.
     */
    companion object
}
