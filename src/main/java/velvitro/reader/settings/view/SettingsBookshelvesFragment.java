/*
 * Offers three download choices as radio buttons and maps them to DownloadType by ordinal. The
 * checked button is the ordinal of the type whose value is stored, and a choice stores the value
 * of the type at that index.
 */
package velvitro.reader.settings.view;

import app.prefs.AppPreferences;
import download.DownloadType;
import es.velvitro.odiloapp.R;

/**
 * Bookshelves section of settings: when loans are downloaded to the device (always, after asking,
 * never).
 */
public class SettingsBookshelvesFragment extends SettingsSectionFragment {

    private static SettingsBookshelvesFragment instance;

    /** One shared instance, shown beside the settings menu or as a screen of its own. */
    public static SettingsBookshelvesFragment getInstance() {
        if (instance == null)
            instance = new SettingsBookshelvesFragment();
        return instance;
    }

    @Override
    protected int getTitleRes() {
        return R.string.SETTINGS_BOOKSHELVES;
    }

    @Override
    protected void addItems() {
        AppPreferences preferences = AppPreferences.getInstance();
        // The labels must stay in the order of DownloadType.values(), since index i means
        // values()[i] in both directions; for example, a stored value equal to
        // values()[2].getValue() checks the third label.
        int[] labels = {R.string.SETTINGS_DOWNLOAD_ALWAYS, R.string.SETTINGS_DOWNLOAD_ASK, R.string.SETTINGS_DOWNLOAD_NEVER};
        // When the stored value matches no type, the first label stays checked.
        int checked = 0;
        for (DownloadType type : DownloadType.values()) {
            if (type.getValue() == preferences.getDownloadType()) checked = type.ordinal();
        }
        addChoices(labels, checked, index -> preferences.setDownloadType(DownloadType.values()[index].getValue()));
    }
}
