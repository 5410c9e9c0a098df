/*
 * Shows the settings menu and opens the chosen section, as a two-pane layout on tablets in
 * landscape and as a separate screen otherwise. A row click goes through onClick, which in
 * two-pane mode moves the highlight to that row, and then through showSelectedItem, which maps the
 * row id to a section. In two-pane mode the section replaces the content of the settings container
 * as a child fragment. The highlighted row id survives state saving, and restoreSelection
 * re-clicks it, falling back to the bookshelves row.
 */
package velvitro.reader.settings.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import es.velvitro.odiloapp.R;

import velvitro.reader.main.view.BaseMainFragment;
import velvitro.reader.utils.AppSettings;
import velvitro.reader.utils.ScreenUtils;
import velvitro.reader.utils.widgets.ItemRowWithIcon;

public class SettingsFragment extends BaseMainFragment {

    @BindView(R.id.item_row_recommend)
    ItemRowWithIcon recommendApp;

    @BindView(R.id.item_row_bookshelves)
    ItemRowWithIcon itemRowBookshelves;

    @BindView(R.id.item_recommendation)
    ItemRowWithIcon recommendations;

    @BindString(R.string.SETTINGS)
    String mTitleApp;

    @BindString(R.string.STRING_SETTINGS_SELECT_SIZE_DOWNLOAD_LABEL)
    String limitSizeLabel;

    @BindView(R.id.info_about)
    AppCompatTextView textInfoAbout;

    @BindString(R.string.STRING_ABOUT_LABEL_VELVITRO_VERSION)
    String strVelvitroVersion;

    @BindString(R.string.STRING_ABOUT_LABEL_VELVITRO_VERSION_YEAR)
    String strVelvitroVersionYear;

    @BindString(R.string.STRING_ABOUT_LABEL_VELVITRO_TECHNOLOGY)
    String strVelvitroTechnology;

    @BindString(R.string.STRING_ABOUT_LABEL_VELVITRO_ALL_RIGHTS)
    String strVelvitroRights;

    @BindString(R.string.YEAR)
    String strYear;

    /**
     * Row currently highlighted. It is only set in two-pane mode, so on phones it stays null and
     * no selection is saved.
     */
    private ItemRowWithIcon selectedRow;

    /**
     * Root view from onCreateView, kept so that saved row ids can be looked up with findViewById
     * later.
     */
    private View view;

    /*
     * Instance settings menu fragment
     */
    private static SettingsFragment instance;

    /**
     * Creates the fragment on the first call and returns that same object on later calls, since
     * nothing here resets the static field.
     */
    public static SettingsFragment getInstance() {

        if (instance == null)
            instance = new SettingsFragment();
        return instance;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Visibility is forwarded as the top flag, so the false case reselects the bookshelves row
        // in two-pane mode. When hidden, the toolbar title is also reset to the settings title.
        showDefaultItem(visible);
        if (!visible) {
            toolbarHost.setToolbarTitle(mTitleApp, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        // Binding must come before setScreenTitle, because ButterKnife fills mTitleApp and the
        // other resource strings during bind.
        ButterKnife.bind(this, view);
        setScreenTitle(mTitleApp);


        // The version label is a format pattern whose placeholder takes the literal version. The
        // four about lines are then joined with newlines into one text.
        String version = String.format(strVelvitroVersion, "3.8.4");

        String text = version +
                "\n" +
                strVelvitroTechnology +
                "\n" +
                strVelvitroVersionYear +
                "\n" +
                strVelvitroRights;

        textInfoAbout.setText(text);
        // The row for recommending the app only shows when the library configuration enables it.
        recommendApp.setVisibility(AppSettings.getInstance().getLibraryConfig().recommendAppEnabled ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void restoreSelection(Bundle savedInstanceState) {
        // Only two-pane mode replays a selection. Bundle.getInt returns 0 for a missing key, so a
        // null bundle or a 0 value selects the bookshelves row.
        if (ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            if (savedInstanceState != null && savedInstanceState.getInt("ItemDefault") != 0) {
                showTitle(mTitleApp, true);
                // Looks up the saved id in the retained root view and replays the click, which
                // highlights the row again and shows its section.
                onClick(view.findViewById(savedInstanceState.getInt("ItemDefault")));
            } else {
                onClick(itemRowBookshelves);
            }
        }
        super.restoreSelection(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Only a highlighted row is saved, and restoreSelection treats a missing key as no
        // selection.
        if (selectedRow != null)
            outState.putInt("ItemDefault", selectedRow.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onStartLoading() {
        // Stub method
    }

    @Override
    protected void onStopLoading() {
        // Stub method
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void showDefaultItem(boolean top) {
        super.showDefaultItem(top);
        // When the menu is no longer on top in two-pane mode, bookshelves becomes the default
        // section and the title is reset.
        if (!top && ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            onClick(view.findViewById(R.id.item_row_bookshelves));
            showTitle(mTitleApp, true);
        }
    }

    private void showBookshelves() {
        if (ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            // In two-pane mode the section shows beside the menu; otherwise it opens as its own
            // screen, tagged with its class name. The sibling show methods follow the same split.
            showFragment(SettingsBookshelvesFragment.getInstance());
        } else {
            openFragment(SettingsBookshelvesFragment.getInstance(), SettingsBookshelvesFragment.class.getName());
        }
    }

    private void showHolds() {
        if (ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            showFragment(SettingsHoldsFragment.getInstance());
        } else {
            openFragment(SettingsHoldsFragment.getInstance(), SettingsHoldsFragment.class.getName());
        }
    }

    private void showScreen() {
        if (ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            showFragment(SettingsScreenFragment.getInstance());
        } else {
            openFragment(SettingsScreenFragment.getInstance(), SettingsScreenFragment.class.getName());
        }
    }

    private void showLanguage() {

        if (ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            showFragment(SettingsLanguageFragment.getInstance());
        } else {
            openFragment(SettingsLanguageFragment.getInstance(), SettingsLanguageFragment.class.getName());
        }
    }

    private void showInfo() {
        if (ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            showFragment(SettingsInformationFragment.getInstance());
        } else {
            openFragment(SettingsInformationFragment.getInstance(), SettingsInformationFragment.class.getName());
        }
    }

    private void showRecommendations() {
        if (ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            showFragment(SettingsRecommendationsFragment.getInstance());
        } else {
            openFragment(SettingsRecommendationsFragment.getInstance(), SettingsRecommendationsFragment.class.getName());
        }
    }

    private void showReminder() {
        // Unlike the other sections, reminders always open as a separate screen, even in two-pane
        // mode.
        openFragment(SettingsReminderFragment.getInstance(), SettingsReminderFragment.class.getName());
    }

    // Two-pane layout: the section is shown inside the settings container
    private void showFragment(Fragment fragment) {
        // Replacing the container drops the section shown before. executePendingTransactions then
        // applies the change at once rather than on a later pass.
        getChildFragmentManager().beginTransaction().replace(R.id.settingContainer, fragment, fragment.getTag()).commit();
        getChildFragmentManager().executePendingTransactions();
    }

    @OnClick({R.id.item_row_screen, R.id.item_row_hold, R.id.item_row_bookshelves, R.id.item_row_language,
            R.id.item_row_info, R.id.item_reminder, R.id.item_recommendation, R.id.item_row_recommend})
    public void onClick(View view) {
        int idItemSelected = view.getId();

        // In two-pane mode the clicked view is cast to ItemRowWithIcon, so the previous row can be
        // unhighlighted and this one highlighted before its section shows.
        if (ScreenUtils.isTablet() && !ScreenUtils.isPortrait()) {
            ItemRowWithIcon item = (ItemRowWithIcon) view;
            if (selectedRow != null) {
                selectedRow.setSelectedView(false);
            }
            this.selectedRow = item;
            selectedRow.setSelectedView(true);
        }

        showSelectedItem(idItemSelected);
    }

    private void showSelectedItem(int idItemSelected) {

        // Maps each row id to its section. The recommend row starts a share action instead, and
        // any other id does nothing.
        switch (idItemSelected) {

            case R.id.item_row_language:
                showLanguage();
                break;

            case R.id.item_row_screen:
                showScreen();
                break;

            case R.id.item_row_hold:
                showHolds();
                break;

            case R.id.item_row_bookshelves:
                showBookshelves();
                break;

            case R.id.item_row_info:
                showInfo();
                break;

            case R.id.item_recommendation:
                showRecommendations();
                break;

            case R.id.item_reminder:
                showReminder();
                break;

            case R.id.item_row_recommend:
                ScreenUtils.shareApp(requireContext());
                break;
        }

    }
}
