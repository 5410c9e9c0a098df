/*
 * Shows a number picker inside an alert dialog and hands the chosen goal to the activity's
 * challenges view model. newInstance stores the mode and starting value in the fragment arguments,
 * and onCreateDialog reads them back to set the picker's range, starting value and title. Accept
 * passes the picked value to onGoalSelected. Cancel only closes the dialog.
 */
package velvitro.reader_kotlin.ui.challenges.views

import android.app.Dialog
import android.os.Bundle
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import es.velvitro.odiloapp.R
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import velvitro.reader_kotlin.ui.challenges.viewmodels.ActiveChallengesViewModel

/** Picks the goal of the patron's own daily (minutes) or monthly (titles) challenge, starting from selectedValue. */
class ChallengeFormDialog : DialogFragment() {

    /**
     * Scoped to the hosting activity, so the picked goal reaches the same view model instance that
     * the challenges screens use.
     */
    private val viewModel: ActiveChallengesViewModel by activityViewModel()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws when the dialog is created without arguments, so always build it through
        // newInstance.
        val args = requireArguments()
        val isDaily = args.getBoolean(IS_DAILY)
        val picker = NumberPicker(requireContext()).apply {
            minValue = 1
            maxValue = if (isDaily) MAX_DAILY_MINUTES else MAX_MONTHLY_TITLES
            // The stored value is clamped to the picker's range. For example, 0 starts at 1, and
            // 900 in daily mode starts at 600.
            value = args.getInt(SELECTED_VALUE).coerceIn(minValue, maxValue)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(if (isDaily) R.string.CHALLENGES_SET_DAILY_GOAL else R.string.CHALLENGES_SET_MONTHLY_GOAL)
            .setView(picker)
            .setPositiveButton(R.string.REUSABLE_KEY_ACCEPT) { _, _ -> viewModel.onGoalSelected(isDaily, picker.value) }
            .setNegativeButton(R.string.REUSABLE_KEY_CANCEL, null)
            .create()
    }

    companion object {
        private const val IS_DAILY = "is_daily"
        private const val IS_EDITION = "is_edition"
        private const val SELECTED_VALUE = "selected_value"
        private const val MAX_DAILY_MINUTES = 600
        private const val MAX_MONTHLY_TITLES = 100

        /**
         * These keys are the only ones onCreateDialog reads back; a missing boolean or int reads
         * as false or 0.
         */
        fun newInstance(isDaily: Boolean, isEdition: Boolean, selectedValue: Int) = ChallengeFormDialog().apply {
            arguments = bundleOf(IS_DAILY to isDaily, IS_EDITION to isEdition, SELECTED_VALUE to selectedValue)
        }
    }
}
