/*
 * Shows three rows that each open an InformationIntent with their own load type: privacy, terms or
 * accessibility. The Context is taken through requireContext when the row is clicked, so it
 * belongs to the fragment as attached at that moment.
 */
package velvitro.reader.settings.view;

import loadtype.InformationLoadType;

import velvitro.reader.information.view.intent.InformationIntent;
import es.velvitro.odiloapp.R;

/**
 * Information section of settings: opens the library's privacy, terms and accessibility pages.
 */
public class SettingsInformationFragment extends SettingsSectionFragment {

    private static SettingsInformationFragment instance;

    /** One shared instance, shown beside the settings menu or as a screen of its own. */
    public static SettingsInformationFragment getInstance() {
        if (instance == null)
            instance = new SettingsInformationFragment();
        return instance;
    }

    @Override
    protected int getTitleRes() {
        return R.string.SETTINGS_INFORMATION;
    }

    @Override
    protected void addItems() {
        // Each click builds a fresh intent; nothing is kept between clicks.
        addRow(R.string.SETTINGS_PRIVACY, v -> new InformationIntent(requireContext(), InformationLoadType.PRIVACY).launch());
        addRow(R.string.SETTINGS_TERMS, v -> new InformationIntent(requireContext(), InformationLoadType.TERMS).launch());
        addRow(R.string.SETTINGS_ACCESSIBILITY, v -> new InformationIntent(requireContext(), InformationLoadType.ACCESSIBILITY).launch());
    }
}
