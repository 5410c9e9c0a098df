/*
 * Shows statistics as a two-tab screen: a ViewPager fed by StatisticsPagerAdapter, kept in step
 * with a TabLayout, plus a share menu action. The adapter is built in onCreate. The
 * StatisticsDataProvider is built in onCreateView with this fragment as its view, and is handed to
 * the adapter before the adapter is attached. Sharing reads the title and text for the pager's
 * current page from the adapter. The provider reports back through onStatisticsLoaded, which turns
 * off the adapter's loading state.
 */
package velvitro.reader.statistics.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import es.velvitro.odiloapp.R;
import velvitro.reader.base.view.BaseFragment;
import velvitro.reader.main.view.share.ShareStatisticsAction;
import velvitro.reader.statistics.presenter.StatisticsDataProvider;
import velvitro.reader.statistics.view.adapter.StatisticsPagerAdapter;
import velvitro.reader.utils.analytics.AnalyticsTracker;
import velvitro.reader.utils.network.NetworkUtils;

public class StatisticsViewFragment extends BaseFragment implements StatisticsView {

    @BindView(R.id.statistics_pager) ViewPager mViewPager;
    @BindView(R.id.tab_layout)       TabLayout tabLayout;
    @BindString(R.string.STATISTICS) String    mTitle;

    private StatisticsDataProvider presenter;

    private StatisticsPagerAdapter pagerAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the child fragment manager so the adapter's pages are managed inside this fragment;
        // the adapter is created once per fragment, and each onCreateView attaches it to the new
        // pager.
        pagerAdapter = new StatisticsPagerAdapter(getChildFragmentManager());
        // Without this call, onCreateOptionsMenu is not invoked and the share item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.statistics_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The share item is consumed whether or not a connection exists; any other item returns
        // false so other handlers can process it.
        if (item.getItemId() == R.id.action_shared) {
            if (NetworkUtils.isConnected()) {
                final int current = mViewPager.getCurrentItem();
                new ShareStatisticsAction(mContext, pagerAdapter.getShareTitle(current), pagerAdapter.getShareText(current)).share();
                // The page index is appended to the event name, so sharing from the second tab
                // logs event_share_statistics1.
                AnalyticsTracker.getInstance().trackEvent("event_share_statistics" + mViewPager.getCurrentItem());
            } else {
                showNoConnectionError();
            }
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        ButterKnife.bind(this, view);
        // mTitle is filled by the bind call above, so this must come after it.
        setToolbarTitle(mTitle);

        // Tab positions 0 and 1 are used as pager positions by the listeners below, so tab order
        // must match page order.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.STRING_STATISTICS_LABEL_LAST_READ)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.STRING_STATISTICS_LABEL_TOTAL)));
        presenter = new StatisticsDataProvider(this);
        pagerAdapter.setDataProvider(presenter);
        mViewPager.setAdapter(pagerAdapter);
        // Swiping the pager selects the matching tab, and the listener below moves the pager when
        // a tab is tapped.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
                //do nothing
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                //do nothing
            }
        });
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // presenter is null until onCreateView has run, so visibility changes before then do
        // nothing; a reload happens only when the fragment stops being visible.
        if (!isVisibleToUser && presenter != null) {
            presenter.loadStatistics();
        }
    }

    @Override
    public void onStatisticsLoaded() {
        pagerAdapter.setLoading(false);
    }

}
