/*
 * Renders a fixed snapshot of the challenges state handed in through newInstance: the ranking
 * lines, a message when there are no challenges, and a text row per challenge. It observes no view
 * model. The snapshot lives in plain fields rather than the arguments bundle, so a fragment
 * rebuilt by the system without newInstance starts from the field defaults.
 */
package velvitro.reader_kotlin.ui.challenges.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import challenges.Challenge
import es.velvitro.odiloapp.databinding.FragmentActiveChallengesBinding
import es.velvitro.odiloapp.R
import extensions.showView
import ranking.RankingValue
import velvitro.reader_kotlin.ui.challenges.models.ChallengeActionData
import velvitro.reader_kotlin.ui.challenges.viewmodels.ChallengesMainViewModel

/** The active challenges page: the patron's rankings and a card per active challenge; a tap hands the card to the listener. */
class ActiveChallengesFragment : Fragment() {

    private var challengesInfo: Map<String, RankingValue?> = emptyMap()
    private var challenges: List<Challenge> = emptyList()
    private var resourceState = ChallengesMainViewModel.ResourceState.LOADING
    private var connectionState = true
    /**
     * Tapped rows do nothing while no listener is set.
     */
    private var onChallengeClick: ((ChallengeActionData) -> Unit)? = null

    fun setOnChallengeClick(listener: (ChallengeActionData) -> Unit) {
        onChallengeClick = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentActiveChallengesBinding.inflate(inflater, container, false)
        // Only rankings with a value are listed, one line each; e.g. two rankings with one null
        // value give a single line.
        binding.rankingText.text = challengesInfo.entries.filter { it.value != null }
            .joinToString("\n") { (name, value) -> getString(R.string.CHALLENGES_RANKING_POSITION, name, value!!.position, value.total, value.points) }
        // The ranking text is hidden when no ranking had a value.
        binding.rankingText.showView(binding.rankingText.text.isNotEmpty())
        // No connection wins over an error, and with neither the empty text is used.
        binding.messageText.text = when {
            !connectionState -> getString(R.string.CHALLENGES_NO_CONNECTION)
            resourceState == ChallengesMainViewModel.ResourceState.ERROR -> getString(R.string.REUSABLE_KEY_GENERIC_ERROR)
            else -> getString(R.string.CHALLENGES_EMPTY)
        }
        // The message shows only when there are no challenges, so an offline or error text stays
        // hidden whenever the list has rows.
        binding.messageText.showView(challenges.isEmpty())
        binding.challengesList.layoutManager = LinearLayoutManager(requireContext())
        // Example row "Read 5  3/10". A tap reports the ordinal of the challenge's type (its
        // position in the enum), not a challenge id.
        binding.challengesList.adapter = TextRowsAdapter(challenges.map { "${it.title}  ${it.progress}/${it.target}" }) { position ->
            onChallengeClick?.invoke(ChallengeActionData(challenges[position].type.ordinal))
        }
        return binding.root
    }

    companion object {
        /**
         * Returns a new fragment with the snapshot copied into its fields before it is attached.
         */
        fun newInstance(
            challengesInfo: Map<String, RankingValue?>,
            challenges: List<Challenge>,
            resourceState: ChallengesMainViewModel.ResourceState,
            connectionState: Boolean
        ) = ActiveChallengesFragment().also {
            it.challengesInfo = challengesInfo
            it.challenges = challenges
            it.resourceState = resourceState
            it.connectionState = connectionState
        }
    }
}

/** A list of one-line text rows; a tap hands the row's position to onClick. */
internal class TextRowsAdapter(
    private val rows: List<String>,
    private val onClick: ((Int) -> Unit)? = null
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // 16dp in pixels; e.g. 48 px at density 3.0.
        val padding = (parent.resources.displayMetrics.density * 16).toInt()
        val text = TextView(parent.context).apply { setPadding(padding, padding, padding, padding) }
        return object : androidx.recyclerview.widget.RecyclerView.ViewHolder(text) {}
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = rows[position]
        // Without onClick, rows get no click listener. With one, the position is read when the row
        // is tapped.
        onClick?.let { click -> holder.itemView.setOnClickListener { click(holder.bindingAdapterPosition) } }
    }

    override fun getItemCount() = rows.size
}
