/*
 * Shows the language choices in a vertical list whose adapter gets the fragment and the activity
 * as MainHost. onAttach captures the host, and because it runs before onCreateView, the adapter
 * receives it, or null when the activity is not a MainHost. One instance is shared through
 * getInstance and released in onDestroy.
 */
package velvitro.reader.settings.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import es.velvitro.odiloapp.R;

import velvitro.reader.base.view.BaseFragment;
import velvitro.reader.main.view.MainHost;
import velvitro.reader.settings.presenter.adapter.LanguageAdapter;
import velvitro.reader.utils.ScreenUtils;
import velvitro.reader.utils.adapter.CustomLinearLayoutManager;

public class SettingsLanguageFragment extends BaseFragment {

    @BindView(R.id.recycler_settings_language)
    RecyclerView mLanguageRecycler;

    @BindString(R.string.LANGUAGE)
    String mTitleApp;

    private MainHost host;
    private static SettingsLanguageFragment instance;

    /**
     * Lazily creates the shared instance; onDestroy resets it, so the next call makes a fresh one.
     */
    public static SettingsLanguageFragment getInstance() {
        if (instance == null)
            instance = new SettingsLanguageFragment();
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_language, container, false);
        ButterKnife.bind(this, view);
        mLanguageRecycler.setAdapter(new LanguageAdapter(this, host));
        mLanguageRecycler.setLayoutManager(new CustomLinearLayoutManager(requireContext()));
        mLanguageRecycler.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is only set on phones, and tablets keep their current title.
        if (!ScreenUtils.isTablet()) {
            showTitle(mTitleApp, true);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainHost)
            host = ((MainHost) context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared field only while it still points here, so destroying an older instance
        // cannot drop a newer one.
        if (instance == this)
            instance = null;
    }
}
