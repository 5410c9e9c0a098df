/*
 * Shows one switch, set from the stored auto-accept setting when the view is built; each flip
 * writes the new state to AppPreferences at once, with no confirm step.
 */
package velvitro.reader.settings.view;

import app.prefs.AppPreferences;
import es.velvitro.odiloapp.R;

/**
 * Holds section of settings: whether holds that become available are taken as loans at once.
 */
public class SettingsHoldsFragment extends SettingsSectionFragment {

    /**
     * Held for the whole process, so every getInstance call after the first hands back the same
     * fragment.
     */
    private static SettingsHoldsFragment instance;

    /** One shared instance, shown beside the settings menu or as a screen of its own. */
    public static SettingsHoldsFragment getInstance() {
        if (instance == null)
            instance = new SettingsHoldsFragment();
        return instance;
    }

    @Override
    protected int getTitleRes() {
        return R.string.SETTINGS_HOLDS;
    }

    @Override
    protected void addItems() {
        AppPreferences preferences = AppPreferences.getInstance();
        addSwitch(R.string.SETTINGS_AUTO_ACCEPT_HOLDS, preferences.getAutoAcceptHoldsSetting(),
                (button, checked) -> preferences.setAutoAcceptHoldsSetting(checked));
    }
}
