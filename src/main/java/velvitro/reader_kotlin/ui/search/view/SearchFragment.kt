/*
 * Runs the search screen: it forwards launch arguments to other search destinations, binds the
 * layout, and renders SearchViewModel state and one-shot events into views, tabs, dialogs and
 * navigation. onCreate may leave straight away, popping this fragment, when its arguments name a
 * record, catalog, list, author or criteria parcel. onCreateView then wires click listeners,
 * starts the observers, notifies the ViewModel and forwards any raw deeplink string. How the
 * search field takes input depends on the accessibility state: with TalkBack it is typed into
 * directly; otherwise a tap opens FilterFragment in a child container. Voice search goes through
 * an activity-result launcher whose first returned phrase becomes a text search.
 */
package velvitro.reader_kotlin.ui.search.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import com.google.android.material.tabs.TabLayoutMediator
import es.velvitro.odiloapp.BuildConfig
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.FragmentSearchBinding
import filters.FilterFragment
import kotlinx.coroutines.launch
import helpers.setVisibleOrGone
import velvitro.reader_kotlin.ui.accessibility.AccessibilityViewModel
import common.BaseFragment
import common.OptionsBottomSheet
import velvitro.reader_kotlin.ui.commons.models.Option
import velvitro.reader_kotlin.ui.search.domain.HomeFilterUI
import velvitro.reader_kotlin.ui.search.domain.SearchCriteriaParcel
import velvitro.reader_kotlin.ui.search.domain.SearchFilterUI
import velvitro.reader_kotlin.ui.search.viewmodels.SearchViewModel
import adapters.SearchPagerAdapter
import searchtype.SearchType
import es.velvitro.odiloapp.SuggestDirections
import org.koin.androidx.viewmodel.ext.android.viewModel
import types.SearchSuggestType
import extensions.hideKeyboard
import extensions.setAccessibilityText
import extensions.setOnSafeClickListener
import extensions.show

class SearchFragment : BaseFragment() {

    companion object

    /**
     * Built once, when the first non-empty filter list arrives; a null value is also the "tabs not
     * built yet" check in observeViewModel, and onDestroyView clears it so a new view builds its
     * tabs again.
     */
    private var pagerAdapter: SearchPagerAdapter? = null
    /**
     * Holds a value only between onCreateView and onDestroyView; bindingNonNull throws a
     * NullPointerException outside that window.
     */
    private var binding: FragmentSearchBinding? = null
    private val bindingNonNull get() = binding!!
    /**
     * Scoped to the activity through ownerProducer, so anything else that resolves it with the
     * activity as owner shares this instance and its state.
     */
    private val searchViewModel: SearchViewModel by viewModel(ownerProducer = { requireActivity() })
    private val accessibilityViewModel: AccessibilityViewModel by viewModel()

    override fun onResume() {
        super.onResume()
        searchViewModel.onResume()
    }

    override fun onStart() {
        super.onStart()
        searchViewModel.onStart()
    }

    /**
     * Declared as a property initializer so the launcher is registered while the fragment is being
     * created, before it reaches STARTED, which the activity-result API requires.
     */
    private val speechLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK is handled, so a cancelled recognition does nothing;
            // launchSpeechRecognizer asks for at most one result, which makes index 0 the phrase
            // to search.
            val results = result.data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!
            val spokenText: String = results[0]
            searchViewModel.onSearchByText(spokenText)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Redirects to the matching destination when opened with navigation arguments
        val bundle = arguments
        // Missing string keys become "" through orEmpty and a missing list id becomes -1, so
        // absent keys fall through the when. Only the first matching branch runs: with a record id
        // of "42" and an author of "X", only the record navigation happens.
        if (bundle != null) {
            val recordId = bundle.getString("bundle_record_id").orEmpty()
            val preferenceId = bundle.getString("preference_id").orEmpty()
            val listId = bundle.getInt("arg_list_id", -1)
            val catalogId = bundle.getString("search_value_catalog_id").orEmpty()
            val author = bundle.getString("search_author").orEmpty()

            when {
                recordId.isNotEmpty() -> {
                    val nav = findNavController()
                    // Navigates only while this fragment is the current destination, so the action
                    // is never resolved from some other destination.
                    if (nav.currentDestination?.id == R.id.searchFragment) {
                        // Popping searchFragment inclusively takes this forwarding screen off the
                        // back stack, so Back does not return to it.
                        val navOpts =
                            navOptions { popUpTo(R.id.searchFragment) { inclusive = true } }
                        nav.navigate(SearchFragmentDirections.byRecordId(recordId), navOpts)
                    }
                }

                // A preference id only selects this branch; the destination receives the
                // full-catalog flag, the catalog id and the title.
                preferenceId.isNotEmpty()
                        || bundle.getBoolean("search_full_catalog")
                        || catalogId.isNotEmpty() -> {
                    val nav = findNavController()
                    if (nav.currentDestination?.id == R.id.searchFragment) {
                        val navOpts =
                            navOptions { popUpTo(R.id.searchFragment) { inclusive = true } }
                        nav.navigate(
                            SearchFragmentDirections.search(
                                fullCatalog = bundle.getBoolean("search_full_catalog"),
                                catalogId = catalogId,
                                title = bundle.getString("search_value_title")
                            ), navOpts
                        )
                    }
                }

                // Unlike the branches above, this branch and the author branch navigate without
                // checking the current destination.
                listId != -1 -> {
                    val navOpts = navOptions { popUpTo(R.id.searchFragment) { inclusive = true } }
                    findNavController().navigate(SearchFragmentDirections.byListId(listId), navOpts)
                }

                author.isNotEmpty() -> {
                    val navOpts = navOptions { popUpTo(R.id.searchFragment) { inclusive = true } }
                    findNavController().navigate(
                        SearchFragmentDirections.search(author = author),
                        navOpts
                    )
                }
            }
        }

        // Checked after the when and independently of it. In onCreateView the same key is read as
        // a String deeplink.
        arguments?.getParcelable<SearchCriteriaParcel>("search_params")?.let { criteria ->
            val navOpts = navOptions { popUpTo(R.id.searchFragment) { inclusive = true } }
            findNavController().navigate(
                SearchFragmentDirections.search(
                    criteria = criteria
                ),
                navOpts
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        binding = FragmentSearchBinding.inflate(inflater, container, false)
        // The cast assumes the root background is a ColorDrawable; that colour is reused for the
        // status bar so both match.
        val background =
            bindingNonNull.root.background as ColorDrawable
        setStatusBarColor(background.color)
        setupClickListeners()
        observeViewModel()
        // Called once the listeners and observers are registered.
        searchViewModel.onViewCreated()
        // Forwards the raw deeplink once, then removes it from the arguments so a recreated view
        // does not run the same search again.
        arguments?.getString("search_params")?.let { rawParams ->
            searchViewModel.onSearchDeeplinking(rawParams)
            arguments?.remove("search_params")
        }

        return bindingNonNull.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the adapter before the references are cleared, so the pager no longer holds the
        // adapter after the view is gone.
        bindingNonNull.viewPager.adapter = null
        pagerAdapter = null
        binding = null
    }

    private fun setupClickListeners() {
        with(bindingNonNull) {
            // Both the icon and its arrow open the same search-type dialog.
            listOf(searchTypeIcon, searchTypeArrow).forEach {
                it.setOnSafeClickListener { searchViewModel.onShowSearchTypeOptionDialog() }
            }
            searchAllButton.setOnSafeClickListener { searchViewModel.onSearchAllCatalogClicked() }
            searchAllButton.setAccessibilityText(getString(R.string.SEARCH))
            experiencesButton.setOnSafeClickListener { searchViewModel.onSearchExperiencesClicked() }
            experiencesButton.setAccessibilityText(getString(R.string.SEARCH))
            voiceSearchButton.setOnSafeClickListener { searchViewModel.onSpeechToTextSelected() }
        }
    }

    private fun observeViewModel() {
        // Collection runs while the view lifecycle is at least STARTED and restarts each time it
        // returns there, so views are never touched while stopped.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                searchViewModel.uiState.collect { uiState ->
                    bindingNonNull.apply {
                        searchQueryContainer.setVisibleOrGone(uiState.searchQueryShown)
                        loadingView.setVisibleOrGone(uiState.isLoading)
                        connectionError.root.setVisibleOrGone(uiState.showConnectionError)
                        filterTypeGroup.setVisibleOrGone(uiState.showFilterLayout)
                        bindSearchType(uiState.selectedSearchTypeUi)
                        // Tabs are built only once per view. An emission with an empty filter list
                        // is skipped; the first one with, say, three filters builds three tabs,
                        // and any later filter lists are ignored while the adapter exists.
                        if (pagerAdapter == null && uiState.filterList.second.isNotEmpty()) {
                            updateFilters(uiState.filterList)
                        }
                        updateExperiencesButton(
                            uiState.experiencesEnabled,
                            uiState.experiencesText
                        )
                    }
                }
            }
        }

        // This and the following LiveData observers act only on a non-null value returned by
        // contentIfNotHandled().
        searchViewModel.showSearchTypeDialog.observe(viewLifecycleOwner) { dialogOptions ->
            dialogOptions?.contentIfNotHandled()?.let { dialogOptions ->
                showSearchTypeDialog(dialogOptions)
            }
        }

        searchViewModel.onFirstSearchFinished.observe(viewLifecycleOwner) { event ->
            event?.contentIfNotHandled()?.let {
                hideKeyboard()
                val navController = findNavController()
                // Same destination guard as in onCreate: a late event after navigation has already
                // left this screen does nothing.
                if (navController.currentDestination?.id == R.id.searchFragment) {
                    navController.navigate(
                        SearchFragmentDirections.search()
                    )
                }
            }
        }

        searchViewModel.showSpeechRecognitionDialog.observe(viewLifecycleOwner) {
            it?.contentIfNotHandled()?.let { title -> launchSpeechRecognizer(title) }
        }

        searchViewModel.onSearchQueryClosed.observe(viewLifecycleOwner) {
            it?.contentIfNotHandled()?.let {
                // Looks the filter panel up by the tag it was added with; the isAdded check keeps
                // the transaction from running on a detached fragment.
                val fragment =
                    childFragmentManager.findFragmentByTag(FilterFragment::class.java.name)
                if (fragment != null && isAdded) {
                    childFragmentManager.beginTransaction().remove(fragment).commit()
                }
            }
        }

        searchViewModel.onNavigateToSearchSuggest.observe(viewLifecycleOwner) {
            it?.contentIfNotHandled()?.let { searchSuggest ->
                if (searchSuggest.id.isNotEmpty()) {
                    findNavController().navigate(
                        SearchFragmentDirections.byListId(
                            searchSuggest.id.toInt()
                        )
                    )
                } else {
                    findNavController().navigate(
                        SuggestDirections.toSuggest(
                            searchSuggest.text,
                            SearchSuggestType.SEARCH_SUGGEST.code
                        )
                    )
                }
            }
        }

        searchViewModel.onErrorMessage.observe(viewLifecycleOwner) {
            it?.contentIfNotHandled()?.let { message ->
                showErrorMessage(message.ifEmpty { getString(R.string.REUSABLE_KEY_GENERIC_ERROR) })
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // With TalkBack on, the field is edited in place and submits on search; with it
                // off, the field acts as a button that opens the filter panel.
                accessibilityViewModel.accessibilityState.collect { isTalkBackActive ->
                    with(bindingNonNull) {
                        if (isTalkBackActive) {
                            searchEditText.isFocusable = true
                            searchEditText.isFocusableInTouchMode = true
                            // The IME search action and a hardware Enter key-down both submit the
                            // current text; returning true consumes the event, and false lets
                            // other keys through.
                            searchEditText.setOnEditorActionListener { _, actionId, _ ->
                                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    searchViewModel.onSearchByText(
                                        searchEditText.text.toString()
                                    )
                                    true
                                } else false
                            }
                            searchEditText.setOnKeyListener { _, keyCode, event ->
                                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                    searchViewModel.onSearchByText(
                                        searchEditText.text.toString()
                                    )
                                    true
                                } else false
                            }
                            searchEditText.addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) {
                                }

                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {
                                    // The clear button shows only while there is text, the voice
                                    // button only while the text is empty, and both hide when s is
                                    // null.
                                    cleanSearchTextButton.setVisibleOrGone(s?.length != null && s.isNotEmpty())
                                    voiceSearchButton.setVisibleOrGone(s?.length != null && s.isEmpty())
                                }

                                override fun afterTextChanged(s: Editable?) {}
                            })
                            cleanSearchTextButton.setOnSafeClickListener {
                                searchEditText.text?.clear()
                            }
                        } else {
                            // TYPE_NULL keeps the soft keyboard from opening, so the tap listener
                            // below is the only way in.
                            searchEditText.inputType = InputType.TYPE_NULL
                            searchEditText.setOnClickListener {
                                // Added with its class name as tag, which is the tag the
                                // onSearchQueryClosed observer uses to find it and remove it.
                                childFragmentManager.beginTransaction()
                                    .replace(
                                        R.id.search_query_container, FilterFragment(),
                                        FilterFragment::class.java.name
                                    ).commit()
                                searchViewModel.onSearchQueryShown()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * speechLocale comes from the showSpeechRecognitionDialog event and is passed as the
     * recognizer language.
     */
    private fun launchSpeechRecognizer(speechLocale: String) {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, BuildConfig.APPLICATION_ID)
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                // One result is enough, because the result callback uses only the first phrase.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLocale)
            }
            speechLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" +
                            "com.google.android.googlequicksearchbox"
                )
            )
            startActivity(intent)
        }
    }

    private fun rotateIcon(start: Float, end: Float) {
        // Animates the search-type arrow: 0 to 180 when the dialog opens and 180 to 0 when it
        // closes.
        bindingNonNull.searchTypeArrow.animate().rotation(start).rotation(end).start()
    }

    /**
     * The first element is an optional home filter and the second is the list of search filters;
     * both go to the pager adapter.
     */
    private fun updateFilters(pairSearchFilterList: Pair<HomeFilterUI?, List<SearchFilterUI>>) {
        with(bindingNonNull) {
            pagerAdapter = SearchPagerAdapter(
                childFragmentManager,
                lifecycle,
                pairSearchFilterList.first,
                pairSearchFilterList.second,
            )
            viewPager.adapter = pagerAdapter
            // Turning off the pager's own state saving means the pages are always built from the
            // ViewModel's filters rather than from restored view state.
            viewPager.isSaveEnabled = false
            // Tab titles come from the adapter page by page; attach links the tabs and pager so
            // that selecting one moves the other.
            TabLayoutMediator(tabLayout, viewPager) { tab, pos ->
                tab.text = pagerAdapter?.getPageTitle(pos)
            }.attach()
        }
    }

    private fun showSearchTypeDialog(options: ArrayList<Option>) {
        rotateIcon(0f, 180f)
        val title = requireContext().getString(R.string.FILTERS_SEARCH_BY)
        val optionsBottomSheet = OptionsBottomSheet.newInstance(options, title)
        optionsBottomSheet.onOptionSelected = { option ->
            searchViewModel.onSearchTypeSelected(SearchType.all()[option.id])
            rotateIcon(180f, 0f)
            optionsBottomSheet.dismiss()
        }
        // Covers dismissal without a selection, such as a swipe or tap outside, so the arrow still
        // turns back.
        optionsBottomSheet.onDismiss = {
            rotateIcon(180f, 0f)
        }
        optionsBottomSheet.show(childFragmentManager, optionsBottomSheet::class.java.name)
    }

    private fun updateExperiencesButton(experiencesEnabled: Boolean, experiencesText: String) {
        with(bindingNonNull) {
            // Runs on every state emission, so the bottom actions layout is shown again even if
            // something else hid it.
            experiencesButton.setVisibleOrGone(experiencesEnabled)
            // An empty text falls back to the default learning-experiences label.
            this.experiencesText.text =
                experiencesText.ifEmpty { getString(R.string.REUSABLE_KEY_LEARNING_EXPERIENCES) }
            bottomActionsLayout.show()
        }
    }

    /**
     * Both the icon and the field hint come from the selected search type's resources, so changing
     * the type updates both.
     */
    private fun bindSearchType(searchType: SearchType) {
        with(bindingNonNull) {
            searchTypeIcon.setImageDrawable(
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    searchType.iconRes,
                    null
                )
            )
            searchEditText.hint = getString(searchType.hintRes)
        }
    }
}
