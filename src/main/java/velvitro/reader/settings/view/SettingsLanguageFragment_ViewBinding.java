/*
 * Binds the language list and the title string to SettingsLanguageFragment. unbind clears only the
 * list and throws if called twice, leaving the title string set.
 */
package velvitro.reader.settings.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import es.velvitro.odiloapp.R;

public class SettingsLanguageFragment_ViewBinding implements Unbinder {
    private SettingsLanguageFragment target;

    @UiThread
    public SettingsLanguageFragment_ViewBinding(SettingsLanguageFragment target, View source) {
        this.target = target;

        // Fails at bind time if the layout lacks the list or the list is not a RecyclerView.
        target.mLanguageRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_settings_language, "field 'mLanguageRecycler'", RecyclerView.class);

        Context context = source.getContext();
        Resources res = context.getResources();
        target.mTitleApp = res.getString(R.string.LANGUAGE);
    }

    @Override
    public void unbind() {
        SettingsLanguageFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first marks the binding as spent.
        this.target = null;

        target.mLanguageRecycler = null;
    }
}
