/*
 * Shows one switch for keeping the screen on while reading; it starts from the stored flag and
 * writes each change back to AppPreferences as it happens.
 */
package velvitro.reader.settings.view;

import app.prefs.AppPreferences;
import es.velvitro.odiloapp.R;

/**
 * Screen section of settings: whether the screen stays on while reading.
 */
public class SettingsScreenFragment extends SettingsSectionFragment {

    private static SettingsScreenFragment instance;

    /** One shared instance, shown beside the settings menu or as a screen of its own. */
    public static SettingsScreenFragment getInstance() {
        // Created on the first call only; later calls return that same fragment.
        if (instance == null)
            instance = new SettingsScreenFragment();
        return instance;
    }

    @Override
    protected int getTitleRes() {
        return R.string.SETTINGS_SCREEN;
    }

    @Override
    protected void addItems() {
        AppPreferences preferences = AppPreferences.getInstance();
        addSwitch(R.string.SETTINGS_SCREEN_POWER_ON, preferences.isScreenPowerOn(),
                (button, checked) -> preferences.setScreenPowerOn(checked));
    }
}
