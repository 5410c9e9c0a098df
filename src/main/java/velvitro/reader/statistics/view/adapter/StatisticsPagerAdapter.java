/*
 * Serves two statistics pages to a ViewPager and hands each the data provider set through
 * setDataProvider; any position other than typeLastReading gets the totals page. While loading is
 * true, notifications keep the current pages. setLoading(false) notifies, getItemPosition then
 * answers POSITION_NONE, and the pager drops both pages and calls getItem again. The share title
 * and text pick their page by position with the same test as getItem.
 */
package velvitro.reader.statistics.view.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import velvitro.reader.statistics.presenter.StatisticsDataProvider;
import velvitro.reader.statistics.view.StatisticsLastReadingFragment;
import velvitro.reader.statistics.view.StatisticsTotalFragment;

/**
 * The two statistics pages, in tab order: the last reading (0) and the totals (1). Both read the
 * one data provider; when loading ends the pages are built again from the new statistics.
 */
public class StatisticsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Null until setDataProvider is called; pages built before that get null.
     */
    private StatisticsDataProvider dataProvider;
    /**
     * Starts true, so the first pages are kept until the first setLoading(false).
     */
    private boolean loading = true;

    public StatisticsPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    public void setDataProvider(StatisticsDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!loading) notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == StatisticsTotalFragment.typeLastReading) {
            StatisticsLastReadingFragment page = StatisticsLastReadingFragment.getInstance();
            page.setDataProvider(dataProvider);
            return page;
        }
        StatisticsTotalFragment page = StatisticsTotalFragment.getInstance();
        page.setDataProvider(dataProvider);
        return page;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /** Pages are built again after a load, so they show the new statistics. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // Once loading has ended, every later notifyDataSetChanged rebuilds the pages too, until
        // setLoading(true) is called.
        return loading ? POSITION_UNCHANGED : POSITION_NONE;
    }

    public String getShareTitle(int position) {
        return position == StatisticsTotalFragment.typeLastReading
                ? StatisticsLastReadingFragment.getInstance().getTitle()
                : StatisticsTotalFragment.getInstance().getTitle();
    }

    public String getShareText(int position) {
        return position == StatisticsTotalFragment.typeLastReading
                ? StatisticsLastReadingFragment.getInstance().getShareText()
                : StatisticsTotalFragment.getInstance().getShareText();
    }
}
