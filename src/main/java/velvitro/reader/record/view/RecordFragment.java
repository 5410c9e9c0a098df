/*
 * Presents one record and manages the panels stacked over it. A RecordContentFragment created in
 * onAttach is placed in container_record once. RecordView calls either forward to it (search,
 * refreshRecord, updateBook, getRecord) or push an overlay through showFragment: section or
 * subsection menus, search results, reviews or a calendar, each keyed by its class name. Moves to
 * other records or formats go through a NavController, and the attached context must implement
 * Listener because onAttach casts it. pendingBackTag links showCalendar to close, which backs out
 * of the calendar once before reporting the close.
 */
package velvitro.reader.record.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import dialogs.DialogUtils;

import model.EpubNavigation;

import java.util.List;
import java.util.Objects;

import recordview.CalendarFragment;
import recordview.EpubRecordMenu;
import recordview.EpubSearchViewType;
import recordview.EpubSubsectionsMenu;
import recordview.RecordView;
import recordview.SearchBookResultsMenu;

import velvitro.reader.record.model.dao.Record;
import velvitro.reader.record.model.network.response.ReviewInfo;
import velvitro.reader_kotlin.ui.commons.recordlistview.model.RecordAdapterModel;
import velvitro.reader_kotlin.ui.commons.viewmodel.NavigationViewModel;
import velvitro.reader_kotlin.ui.records.model.RecordRssUI;

import callback.CallbackResult;

public class RecordFragment extends common.BaseFragment
        implements RecordView, sections.BottomSheetSections.OnSectionActionListener {

    /**
     * Set from the attached context in onAttach; close() calls it without a null check, so it must
     * be set by then.
     */
    private Listener listener;
    /**
     * This list and sectionList are cached when their menu is shown, so c5 can pass them again to
     * the menu found last in C3()'s fragment list.
     */
    private List<EpubNavigation.Subsection> subsectionList;
    private List<EpubNavigation.Section> sectionList;
    /**
     * Starts as the fresh instance made in onAttach. onCreateView replaces it with a
     * RecordContentFragment already present among C3()'s fragments, if there is one.
     */
    private RecordContentFragment contentFragment;
    /**
     * Stays null if the ViewModelProvider lookup in onAttach throws; navigateToMain checks for
     * that.
     */
    private NavigationViewModel navigationViewModel;

    /**
     * Class name of the CalendarFragment pushed by showCalendar, or null; close() compares it with
     * the top back-stack entry name.
     */
    private String pendingBackTag;

    public interface Listener {
        void onRecordClosed();
    }

    /**
     * Does nothing when fragment.q4() is true. The class name is the tag, which updateReviews uses
     * with k0 to find the reviews panel. The same name goes to h, and close() later compares it
     * with back-stack entry names. g0() runs after k() and before returning; callers such as
     * showSections set data on the new fragment right after.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        if (!fragment.q4()) {
            FragmentTransaction fragmentTransaction = C3().q();

            fragmentTransaction.c(es.velvitro.odiloapp.R.id.container_record, fragment, fragment.getClass().getName());
            if (addToBackStack) {
                fragmentTransaction.h(fragment.getClass().getName());
            }
            fragmentTransaction.k();

            C3().g0();
        }
    }

    /**
     * recordUrl is stored under bundle_record_id and currentRecordId under bundle_register_visit,
     * so code reading these keys must use those pairings.
     */
    public static RecordFragment newInstance(
            Record record, String recordUrl, String currentRecordId, boolean isEpub, boolean autoOpenTab) {
        RecordFragment recordFragment = new RecordFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("bundle_record", record);
        arguments.putString("bundle_record_id", recordUrl);
        arguments.putString("bundle_register_visit", currentRecordId);
        arguments.putBoolean("bundle_record_is_epub", isEpub);
        arguments.putBoolean("bundle_auto_open", autoOpenTab);
        recordFragment.setArguments(arguments);

        return recordFragment;
    }

    @Override
    public void close() {
        // Leaves the calendar first when it is still on top of the back stack
        if (pendingBackTag != null) {
            FragmentManager fm = C3();
            // Only the entry at index t0() - 1 is compared. If another panel sits above the
            // calendar, no back press happens, but pendingBackTag is still cleared, so this check
            // runs at most once per showCalendar.
            if (Objects.equals(fm.getBackStackEntryAt(fm.t0() - 1).getName(), pendingBackTag)) {
                activity.onBackPressed();
            }
            pendingBackTag = null;
        }
        // Reported whether or not a back press was made above.
        listener.onRecordClosed();
    }

    @Override
    public void showSearchResultOptions(EpubNavigation.SearchResult section) {
        sections.BottomSheetSections bottomSheetSections = sections.BottomSheetSections.newInstance();
        bottomSheetSections.setListener(this);
        bottomSheetSections.show(section, C3());
    }

    @Override
    public void showSections(List<EpubNavigation.Section> sectionList) {
        // Cached before the menu is shown, so c5 can hand the same list back later.
        this.sectionList = sectionList;
        EpubRecordMenu epubRecordMenu = EpubRecordMenu.newInstance();
        showFragment(epubRecordMenu, true);
        epubRecordMenu.setSections(this.sectionList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host context does not implement Listener.
        listener = (Listener) context;
        // A new content panel on every attach; onCreateView may swap it for one that already
        // exists.
        contentFragment = RecordContentFragment.newInstance();

        // A failure is logged to analytics and not rethrown, leaving navigationViewModel null.
        try {
            navigationViewModel = new ViewModelProvider(K5()).get(NavigationViewModel.class);
        } catch (Exception ex) {
            di.ServiceLocator.get(analytics.AnalyticsManager.class)
                    .logException(new Throwable("recordfragment onAttach exception " + ex.getMessage()));
        }
    }

    @Override
    public void updateReviews(List<ReviewInfo> reviews) {
        // Returns at once while q4() is false, so reviews arriving then are dropped.
        if (!q4()) {
            return;
        }
        // Found by the class-name tag showFragment gave it; if showAllReviews has not put one up,
        // the lookup fails the instanceof check and nothing happens.
        Fragment reviewsListFragment = C3().k0(ReviewsFragment.class.getName());
        if (reviewsListFragment instanceof ReviewsFragment) {
            ((ReviewsFragment) reviewsListFragment).updateReviews(reviews);
        }
    }

    @Override
    public void navigateToFormat(String idRecord, String formatType) {
        NavController navController = Navigation.findNavController(k4());

        navController.U(RecordFragmentDirections.Companion.actionOpenFormat(idRecord, formatType, RecordFragment.class.getName()));
    }

    @Override
    public void onEventReceived(events.RecordEvent event) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(es.velvitro.odiloapp.R.layout.fragment_record, container, false);

        ((core.BaseActivity) K5()).setSupportActionBar((Toolbar) view.findViewById(es.velvitro.odiloapp.R.id.toolbar));
        U5(false);

        List<Fragment> fragmentsActive = C3().getFragments();

        RecordContentFragment restoredContent = null;
        // If several RecordContentFragment instances are present, the loop keeps the last one in
        // the list.
        for (Fragment activeFragment : fragmentsActive) {
            if (activeFragment instanceof RecordContentFragment) {
                restoredContent = (RecordContentFragment) activeFragment;
            }
        }

        // Reuses an existing content panel found among the child panels after recreation, instead
        // of adding a second one; otherwise the fresh instance from onAttach is added.
        if (contentFragment.q4() || restoredContent != null) {
            // When only contentFragment.q4() is true and nothing was found, the current instance
            // is kept and not added a second time.
            if (restoredContent != null) {
                contentFragment = restoredContent;
            }
        } else {
            showFragment(contentFragment, true);
        }

        // Registered with l4() as its lifecycle owner, so the dispatcher uses it only while that
        // owner is active.
        final OnBackPressedCallback msOnBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Example: the content panel plus an EpubRecordMenu gives size 2, so i1() runs.
                // With one fragment left, Y() is called on the NavHost controller instead.
                if (C3().getFragments().size() > 1) {
                    C3().i1();
                } else {
                    NavHostFragment.findNavController(RecordFragment.this).Y();
                }
            }
        };
        K5().getOnBackPressedDispatcher().addCallback(l4(), msOnBackPressedCallback);

        return view;
    }

    @Override
    public void showSubsections(List<EpubNavigation.Subsection> chapterList) {
        // Cached before the menu is shown, so c5 can hand the same list back later.
        this.subsectionList = chapterList;
        EpubSubsectionsMenu epubSubsectionsMenu = EpubSubsectionsMenu.newInstance();
        showFragment(epubSubsectionsMenu, true);
        epubSubsectionsMenu.setSubsections(this.subsectionList);
    }

    @Override
    public void onEventUpdated(events.RecordEvent event) {

    }

    @Override
    public void R4(boolean hidden) {
        // The hidden flag is passed on to the content panel; the null check covers calls before
        // onAttach has set it.
        super.R4(hidden);
        if (contentFragment != null) {
            contentFragment.R4(hidden);
        }
    }

    @Override
    public void openRecord(String url) {
        // Same action as openRssRecord; only the id passed differs.
        NavController navController = NavHostFragment.findNavController(this);
        navController.U(RecordFragmentDirections.Companion.actionOpenRecord(
                url, tracking.ScreenName.RECORD_SCREEN.getValue(), null, null, false, false, null));
    }

    @Override
    public Record getRecord() {
        // Delegates to the content panel, so this needs onAttach to have run; before that
        // contentFragment is null.
        return contentFragment.getRecord();
    }

    @Override
    public void showInfoMessage(String message) {
        // Shows nothing when D3() is null; otherwise the dialog is built inside runOnUi.
        if (D3() != null) {
            runOnUi(() -> showDialogMessage(message));
        }
    }

    private void showDialogMessage(String message) {
        DialogUtils.showMessage(
                D3(),
                message,
                () -> noOpAction());
    }

    @Override
    public void showSearchResults(List<EpubNavigation.SearchResult> results, EpubSearchViewType epubSearchViewType) {
        SearchBookResultsMenu searchBookResultsMenu = SearchBookResultsMenu.newInstance();
        showFragment(searchBookResultsMenu, true);
        searchBookResultsMenu.setResults(results, epubSearchViewType);
    }

    @Override
    public boolean V4(MenuItem item) {
        // Menu selections go to the content panel whenever it exists, so super.V4 is reached only
        // while contentFragment is null.
        return contentFragment != null ? contentFragment.V4(item) : super.V4(item);
    }

    @Override
    public void navigateToRecord(Record record) {
        // Uses the controller found from k4(), whereas openRecord and openRssRecord use this
        // fragment's NavHost controller.
        NavController navController = Navigation.findNavController(k4());
        navController.U(recorddetail.RecordDirections.Companion.actionShowRecord(record));
    }

    @Override
    public void openResource(String message, String url, String type, boolean registerHistory, boolean offlineOpen) {
        // The launcher takes type, url and message in that order, which differs from this method's
        // parameter order.
        new launch.RecordLauncher(activity, type, url, message, registerHistory, offlineOpen).launch();
    }

    @Override
    public void search(String query) {
        if (contentFragment != null) {
            contentFragment.search(query);
        }
    }

    @Override
    public void refreshRecord() {
        // Does nothing while q4() is false.
        if (q4()) {
            contentFragment.refreshRecord();
        }
    }

    /**
     * Dialog callback with no effect; it hands back null as its result.
     */
    private static CallbackResult noOpAction() {
        return null;
    }

    /**
     * Callback for showMessage's dialog: calls activity.onBackPressed only when goBack was
     * requested, then returns null.
     */
    private CallbackResult goBackIf(boolean condition) {
        if (condition) {
            activity.onBackPressed();
        }
        return null;
    }

    @Override
    public void showMessage(String title, boolean goBack) {
        // An empty title shows no dialog, so goBack is ignored too; a null title throws
        // NullPointerException here.
        if (title.isEmpty()) {
            return;
        }
        if (D3() != null) {
            DialogUtils.showMessage(
                    D3(),
                    title,
                    () -> goBackIf(goBack));
        }
    }

    @Override
    public void c5() {
        super.c5();
        // Takes the last entry of C3()'s fragment list, so an empty list throws
        // IndexOutOfBoundsException. Only an EpubRecordMenu or EpubSubsectionsMenu in that
        // position gets its cached list back.
        Fragment lastFragment = C3().getFragments().get(C3().getFragments().size() - 1);
        if (lastFragment instanceof EpubRecordMenu) {
            ((EpubRecordMenu) lastFragment).setSections(sectionList);
        } else if (lastFragment instanceof EpubSubsectionsMenu) {
            ((EpubSubsectionsMenu) lastFragment).setSubsections(subsectionList);
        }
    }

    private static CallbackResult emptyAction() {
        return null;
    }

    @Override
    public void showAllReviews(List<ReviewInfo> reviews) {
        // Logged before the panel is built, so every request is counted.
        di.ServiceLocator.get(analytics.AnalyticsManager.class).logEvent("EVENT_SEE_ALL_COMMENTS");

        // getRecord() reads the record from contentFragment at this moment.
        ReviewsFragment allReviewsFragment = ReviewsFragment.newInstance(getRecord(), reviews);
        allReviewsFragment.setListener(new ReviewsFragment.Listener() {
            @Override
            public void onClosed() {

            }

            @Override
            public void onRecordSelected(String recordId) {
                // A record picked in the reviews list is shown by the content panel, not through
                // the NavController.
                contentFragment.showRecord(recordId);
            }
        });

        // Added under the ReviewsFragment class name, which is the tag updateReviews looks up.
        showFragment(allReviewsFragment, true);
    }

    @Override
    public void openRssRecord(RecordRssUI recordRssUI) {
        NavController navController = NavHostFragment.findNavController(this);
        navController.U(RecordFragmentDirections.Companion.actionOpenRecord(
                recordRssUI.getId(), tracking.ScreenName.RECORD_SCREEN.getValue(), null, null, false, false, null));
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    @Override
    public void updateBook(String bookId) {
        if (contentFragment != null) {
            contentFragment.updateBook(bookId);
        }
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void showOpenBookError() {
        if (D3() != null) {
            DialogUtils.showMessage(
                    D3(),
                    getString(es.velvitro.odiloapp.R.string.STRING_ERROR_MESSAGE_DIALOG_OPEN_BOOK),
                    () -> emptyAction());
        }
    }

    @Override
    public void showRecommendations(String title, RecordAdapterModel recordAdapterModel) {
        // A new dialog on every call, set up with K5() and shown at once.
        recommendations.RecommendationsDialog discoverRecomendationsDialog = new recommendations.RecommendationsDialog();
        discoverRecomendationsDialog.setup(K5(), title, recordAdapterModel);
        discoverRecomendationsDialog.show();
    }

    @Override
    public void showCalendar(Record record) {
        analytics.AnalyticsManager firebaseManager = di.ServiceLocator.get(analytics.AnalyticsManager.class);
        // Magazines and other records differ only in the analytics event; both get the same
        // CalendarFragment.
        if (record.getInfo().isMagazine()) {
            firebaseManager.logEvent("OPEN_SELECTOR_MAGAZINE");
        } else {
            firebaseManager.logEvent("OPEN_CALENDAR_NEWSPAPER");
        }
        CalendarFragment calendarFragment = CalendarFragment.newInstance();
        // Set before showFragment so close() can match it against the back-stack name; a second
        // call overwrites it with the same class name.
        pendingBackTag = calendarFragment.getClass().getName();
        showFragment(calendarFragment, true);
    }

    @Override
    public void navigateToMain() {
        // Skipped silently when the view model could not be obtained in onAttach.
        if (navigationViewModel == null) return;

        navigationViewModel.navigationRequest(NavigationViewModel.Destination.Main.INSTANCE);
    }
}
