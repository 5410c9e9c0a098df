/*
 * Binds the views and strings of StatisticsLastReadingFragment for ButterKnife, which finds this
 * class by the fragment's class name plus "_ViewBinding" when the fragment calls ButterKnife.bind.
 * The constructor looks up each view by id in the inflated root and reads the strings from that
 * root's resources. unbind clears the view fields again.
 */
package velvitro.reader.statistics.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import es.velvitro.odiloapp.R;

import velvitro.reader.utils.widgets.TimeTextView;

public class StatisticsLastReadingFragment_ViewBinding implements Unbinder {
    /**
     * The fragment being bound; it is null once unbind has run.
     */
    private StatisticsLastReadingFragment target;

    public StatisticsLastReadingFragment_ViewBinding(StatisticsLastReadingFragment target, View source) {
        this.target = target;

        // Each required lookup fails with an error naming the quoted field if the id is absent
        // from the layout or its view has another type. The inflated layout must therefore contain
        // every id listed here.
        target.txLastReadingTitle = Utils.findRequiredViewAsType(source, R.id.statistics_last_reading_book_title, "field 'txLastReadingTitle'", TextView.class);
        target.txFirsReadingDate = Utils.findRequiredViewAsType(source, R.id.first_reading_date, "field 'txFirsReadingDate'", TextView.class);
        target.txFirsReadingHour = Utils.findRequiredViewAsType(source, R.id.first_reading_hour, "field 'txFirsReadingHour'", TextView.class);
        target.txLastReadingDate = Utils.findRequiredViewAsType(source, R.id.last_reading_date, "field 'txLastReadingDate'", TextView.class);
        target.txLastReadingHour = Utils.findRequiredViewAsType(source, R.id.last_reading_hour, "field 'txLastReadingHour'", TextView.class);
        target.txTimeReading = Utils.findRequiredViewAsType(source, R.id.time_reading, "field 'txTimeReading'", TimeTextView.class);
        target.txPagesPerHour = Utils.findRequiredViewAsType(source, R.id.pages_per_hour, "field 'txPagesPerHour'", TextView.class);
        target.coverLastReading = Utils.findRequiredViewAsType(source, R.id.cover_last_reading, "field 'coverLastReading'", ImageView.class);
        target.coverTitleLastReading = Utils.findRequiredViewAsType(source, R.id.cover_title, "field 'coverTitleLastReading'", TextView.class);

        target.sharedReadingPercent = Utils.findRequiredViewAsType(source, R.id.shared_reading_percent, "field 'sharedReadingPercent'", TextView.class);
        target.sharedReadingTime = Utils.findRequiredViewAsType(source, R.id.shared_reading_time, "field 'sharedReadingTime'", TextView.class);
        // Only a plain View is needed here, so no type check is made.
        target.containerShare = Utils.findRequiredView(source, R.id.container_share, "field 'containerShare'");


        // The strings are read once, at bind time, from the root view's context, so they follow
        // that context's language and configuration.
        Resources res = source.getContext().getResources();
        target.mTitle = res.getString(R.string.STATISTICS);
        target.appName = res.getString(R.string.app_name_branding);
        target.strShareMoreThanOneHour = res.getString(R.string.STATS_SHARE_STATS_READING_SESSION_MORE_THAN_ONE_HOUR);
        target.strShareLessThanOneHour = res.getString(R.string.STATS_SHARE_STATS_READING_SESSION_LESS_THAN_ONE_HOUR);
        // formatHour must be set here because the fragment builds its hour format from it right
        // after bind returns.
        target.formatHour = res.getString(R.string.FORMAT_HOUR);
    }

    @Override
    public void unbind() {
        StatisticsLastReadingFragment target = this.target;
        // A second unbind throws instead of clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the view fields are cleared and the string fields keep their values. After this,
        // the fragment's null checks skip the cleared views.
        target.txLastReadingTitle = null;
        target.txFirsReadingDate = null;
        target.txFirsReadingHour = null;
        target.txLastReadingDate = null;
        target.txLastReadingHour = null;
        target.txTimeReading = null;
        target.txPagesPerHour = null;
        target.coverLastReading = null;
        target.coverTitleLastReading = null;

        target.sharedReadingPercent = null;
        target.sharedReadingTime = null;
        target.containerShare = null;
    }
}
