/*
 * Shows one row that opens the system screen with this app's notification settings.
 */
package velvitro.reader.settings.view;

import android.content.Intent;
import android.provider.Settings;
import es.velvitro.odiloapp.R;

/**
 * Reminder section of settings: reminders reach the user as the app's notifications, so it opens the system's notification settings of the app.
 */
public class SettingsReminderFragment extends SettingsSectionFragment {

    /**
     * Kept in a static field, so every getInstance call after the first returns the same fragment.
     */
    private static SettingsReminderFragment instance;

    /** One shared instance, shown beside the settings menu or as a screen of its own. */
    public static SettingsReminderFragment getInstance() {
        if (instance == null)
            instance = new SettingsReminderFragment();
        return instance;
    }

    @Override
    protected int getTitleRes() {
        return R.string.SETTINGS_REMINDER;
    }

    @Override
    protected void addItems() {
        // The package extra tells the system screen whose notification settings to show; the
        // package name is read from the fragment's Context at click time.
        addRow(R.string.SETTINGS_REMINDER_NOTIFICATIONS, v -> startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName())));
    }
}
