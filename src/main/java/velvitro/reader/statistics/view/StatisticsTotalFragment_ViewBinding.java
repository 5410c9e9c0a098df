/*
 * Binds the views and strings of StatisticsTotalFragment for ButterKnife, which finds this class
 * by name when the fragment calls ButterKnife.bind. The constructor looks up each view in the
 * inflated root and reads the template and label strings from that root's resources. unbind clears
 * the view fields again.
 */
package velvitro.reader.statistics.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.BarChart;

import es.velvitro.odiloapp.R;

import velvitro.reader.utils.widgets.TimeTextView;

public class StatisticsTotalFragment_ViewBinding implements Unbinder {
    /**
     * The fragment being bound; it is null once unbind has run.
     */
    private StatisticsTotalFragment target;

    public StatisticsTotalFragment_ViewBinding(StatisticsTotalFragment target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the quoted field if the id is missing from the
        // inflated layout or its view has a different type.
        target.txTotalReadTitles = Utils.findRequiredViewAsType(source, R.id.total_read_titles, "field 'txTotalReadTitles'", TextView.class);
        target.txTotalReadHour = Utils.findRequiredViewAsType(source, R.id.total_read_hours, "field 'txTotalReadHour'", TimeTextView.class);
        target.txTotalPagesPerHour = Utils.findRequiredViewAsType(source, R.id.total_pages_per_hour, "field 'txTotalPagesPerHour'", TextView.class);

        // Bound as a BarChart, so the fragment's chart setup can call the chart methods on it
        // directly.
        target.mChart = Utils.findRequiredViewAsType(source, R.id.chart1, "field 'mChart'", BarChart.class);

        // A plain View is enough, because only its size and drawing are used for the share image.
        target.containerShare = Utils.findRequiredView(source, R.id.container_share, "field 'containerShare'");
        target.sharedTotalReadTitles = Utils.findRequiredViewAsType(source, R.id.shared_total_read_titles, "field 'sharedTotalReadTitles'", TextView.class);
        target.sharedTotalReadHours = Utils.findRequiredViewAsType(source, R.id.shared_total_read_hours, "field 'sharedTotalReadHours'", TextView.class);

        // The strings are read once here, before onCreateView configures the chart and loads data.
        Resources res = source.getContext().getResources();

        target.mTitle = res.getString(R.string.STATISTICS);
        target.labelTime = res.getString(R.string.STRING_LABEL_TIME_HOUR_MINUTES_SECONDS);
        target.appName = res.getString(R.string.app_name_branding);
        target.strShareMoreThanOneHour = res.getString(R.string.STATS_SHARE_STATS_GLOBAL_STATS_SEVERAL_BOOKS_MORE_THAN_ONE_HOUR);
        target.strShareLessThanOneHour = res.getString(R.string.STATS_SHARE_STATS_GLOBAL_STATS_SEVERAL_BOOKS_LESS_THAN_ONE_HOUR);
        target.strShareMoreThanOneHourOneBook = res.getString(R.string.STATS_SHARE_STATS_GLOBAL_STATS_ONE_BOOK_MORE_THAN_ONE_HOUR);
        target.strShareLessThanOneHourOneBook = res.getString(R.string.STATS_SHARE_STATS_GLOBAL_STATS_ONE_BOOK_LESS_THAN_ONE_HOUR);
        // The fragment uses this as the format pattern for each chart item in the accessibility
        // description.
        target.strContentDescriptionTotalGraphItem = res.getString(R.string.STATS_GRAPHIC_READING_HABIT);
    }

    @Override
    public void unbind() {
        StatisticsTotalFragment target = this.target;
        // A second unbind throws instead of clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the views are cleared and the strings stay set. The fragment's null checks then
        // skip the cleared views.
        target.txTotalReadTitles = null;
        target.txTotalReadHour = null;
        target.txTotalPagesPerHour = null;

        target.mChart = null;
        target.containerShare = null;
        target.sharedTotalReadTitles = null;
        target.sharedTotalReadHours = null;
    }
}
