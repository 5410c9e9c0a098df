/*
 * Shows the lessons of one level of a career-plan skill, with the skill and level indices taken
 * from the fragment arguments. The view model is shared with the host activity. onResume tells it
 * which skill is open, and its skillState flow is collected through SkillStateEmitter into
 * renderSkillState, which fills the LessonAdapter, the count text and the toolbar title. Tapping a
 * lesson logs an analytics event and navigates to that content.
 */
package velvitro.reader_kotlin.ui.careerplan

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import adapters.LessonAdapter

import analytics.Analytics

import base.BaseFragment

import es.velvitro.odiloapp.databinding.FragmentCareerPlanLessonListBinding

import es.velvitro.odiloapp.R


import es.velvitro.odiloapp.ContentDirections

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel

import utils.DeviceUtils

/**
 * Argument keys that the caller must use when building this fragment's Bundle.
 */
private const val SKILL_BUNDLE = "skill"
private const val LEVEL_BUNDLE = "level"
class CareerPlanLessonListFragment :
    BaseFragment() {
    private lateinit var binding: FragmentCareerPlanLessonListBinding
    /**
     * Both stay 0 until onCreate reads the arguments; getInt also returns 0 when a key is absent.
     */
    private var skill: Int = 0
    private var level: Int = 0
    /**
     * Scoped to the activity, so the state survives this fragment and is shared with other
     * fragments of the same activity.
     */
    private val viewModel: CareerPlanViewModel by activityViewModel()
    private val analytics: Analytics by inject()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        skill = requireArguments().getInt(SKILL_BUNDLE)
        level = requireArguments().getInt(LEVEL_BUNDLE)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCareerPlanLessonListBinding.inflate(inflater, container, false)
        val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val assetCompat: Drawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.lesson_separator)!!
        divider.setDrawable(assetCompat)
        val adapterCategories = LessonAdapter()
        adapterCategories.setOnItemClick {
            analytics.trackEvent("EVENT_CAREER_PLANS_GO_TO_CONTENT")
            // Navigates with the tapped item's id; the second argument is passed as null.
            findNavController().navigate(ContentDirections.actionToContent(it.id, null))
        }
        // Collection is suspended while the view lifecycle is below STARTED, so rendering never
        // touches a stopped view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.skillState
                .collect(SkillStateEmitter(this@CareerPlanLessonListFragment, adapterCategories))
        }
        with(binding.lessonsList) {
            adapter = adapterCategories
            // Tablets show the lessons in a two-column grid
            layoutManager =
                if (!DeviceUtils.isTablet())
                    LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false) else
                    GridLayoutManager(requireContext(), 2)
            // Only the single-column list gets separators; the tablet grid is drawn without them.
            if (!DeviceUtils.isTablet()) this.addItemDecoration(divider)
        }
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbarLayout.toolbar)
        return binding.root
    }

    override fun onResume() {
        // Runs on every resume, so the view model is re-told the skill each time the fragment
        // returns to the foreground.
        viewModel.onEnterLessonList(skill)
        super.onResume()
    }

    internal fun renderSkillState(
        state: CareerPlanViewModel.SkillState,
        adapter: LessonAdapter
    ) {
        state.skillDetail?.let {
            // A skill with no levels has nothing to list, so the fragment leaves the back stack.
            if (it.levels.isEmpty()) {
                findNavController().popBackStack()
            } else {
                // level must be a valid index into levels, for example level 1 needs at least two
                // levels.
                val lesson = it.levels[level]
                val items = lesson.items
                adapter.submitItems(items)
                // For example, 3 items selects the plural form for 3 and fills in the number 3.
                binding.contentCountText.text =
                    resources.getQuantityString(
                        R.plurals.CAREER_PLANS_CONTENT_PLURAL,
                        items.size,
                        items.size
                    )
                setToolbarTitle(lesson.name)
            }
        }
        if (state.error) {
            showMessage(
                state.errorMessage ?: getString(R.string.REUSABLE_KEY_GENERIC_ERROR)
            )
            // Tells the view model that the message was displayed.
            viewModel.onErrorShown()
        }
    }
}
