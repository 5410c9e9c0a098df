/*
 * Shows one switch bound to the stored show-recommendations flag: its state is read when the view
 * is built, and each change is saved through AppPreferences immediately.
 */
package velvitro.reader.settings.view;

import app.prefs.AppPreferences;
import es.velvitro.odiloapp.R;

/**
 * Recommendations section of settings: whether the app shows recommended titles.
 */
public class SettingsRecommendationsFragment extends SettingsSectionFragment {

    private static SettingsRecommendationsFragment instance;

    /** One shared instance, shown beside the settings menu or as a screen of its own. */
    public static SettingsRecommendationsFragment getInstance() {
        if (instance == null)
            instance = new SettingsRecommendationsFragment();
        return instance;
    }

    @Override
    protected int getTitleRes() {
        return R.string.SETTINGS_RECOMMENDATIONS;
    }

    @Override
    protected void addItems() {
        AppPreferences preferences = AppPreferences.getInstance();
        // onCreateView builds the view again each time, so the switch shows the stored flag even
        // on the shared instance.
        addSwitch(R.string.SETTINGS_SHOW_RECOMMENDATIONS, preferences.isShowRecommendations(),
                (button, checked) -> preferences.setShowRecommendations(checked));
    }
}
