/*
 * Base of the settings sections: onCreateView builds a padded vertical column and calls the
 * subclass's addItems, which fills it through addSwitch, addRow and addChoices. Those helpers
 * append to the column field, so they work only from the moment onCreateView has created it. On
 * phones, onResume puts the subclass's title in the toolbar.
 */
package velvitro.reader.settings.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.function.IntConsumer;

import velvitro.reader.base.view.BaseFragment;
import velvitro.reader.utils.ScreenUtils;

/**
 * A section of settings: a column of switches and rows, and its title in the toolbar on phones
 * (on tablets the settings menu beside it keeps the title).
 */
abstract class SettingsSectionFragment extends BaseFragment {

    /**
     * Replaced by a new column each time the view is created; the helpers always add to the latest
     * one.
     */
    private LinearLayout column;

    /** The section's title. */
    protected abstract int getTitleRes();

    /** Adds the section's switches and rows. */
    protected abstract void addItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at a density of 2.0 this is 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        addItems();
        return column;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!ScreenUtils.isTablet()) showTitle(getString(getTitleRes()), true);
    }

    protected void addSwitch(int label, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat item = new SwitchCompat(requireContext());
        item.setText(label);
        item.setChecked(checked);
        item.setOnCheckedChangeListener(listener);
        column.addView(item);
    }

    protected void addRow(int label, View.OnClickListener listener) {
        TextView item = new TextView(requireContext());
        item.setText(label);
        // 12 dp above and below: at a density of 3.0 this is 36 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        item.setPadding(0, padding, 0, padding);
        item.setOnClickListener(listener);
        column.addView(item);
    }

    /** One choice of several (labels), the checked one on; a choice made is handed over by index. */
    protected void addChoices(int[] labels, int checked, IntConsumer onChosen) {
        RadioGroup group = new RadioGroup(requireContext());
        for (int i = 0; i < labels.length; i++) {
            RadioButton choice = new RadioButton(requireContext());
            // Each button needs its own id so that group.check and the checked-change callback can
            // find it.
            choice.setId(View.generateViewId());
            choice.setText(labels[i]);
            group.addView(choice);
            // A checked index outside 0 to labels.length - 1 leaves every button off.
            if (i == checked) group.check(choice.getId());
        }
        // The listener is set after the initial check, so building the group never reports a
        // choice; a tap on the third button hands onChosen index 2.
        group.setOnCheckedChangeListener((radioGroup, id) -> onChosen.accept(radioGroup.indexOfChild(radioGroup.findViewById(id))));
        column.addView(group);
    }
}
