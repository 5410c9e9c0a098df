/*
 * Shows overall reading statistics and a share panel with its own copies of the titles and time.
 * The statistics are total titles, total reading time, pages per hour and a bar chart of the
 * values from getHourlyReading. onCreateView binds the views, configures the chart, then calls
 * loadStatistics. loadStatistics reads one ReadingStatistics from the data provider and passes
 * each value to a setter that fills the views and the shareParams map. getShareText picks one of
 * four templates by which keys those setters left in the map. The data provider must be set before
 * the view is created.
 */
package velvitro.reader.statistics.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import es.velvitro.odiloapp.R;

import velvitro.reader.base.view.BaseFragment;
import velvitro.reader.statistics.presenter.StatisticsDataProvider;
import velvitro.reader.statistics.model.entity.ReadingStatistics;
import velvitro.reader.utils.ScreenUtils;
import velvitro.reader.utils.widgets.TimeTextView;

public class StatisticsTotalFragment extends BaseFragment {

	public static int typeLastReading = 0, typeTotal = 1;
	public static String statisticsTypeKey = "statistics_type";

	/**
	 * Shared instance from getInstance. It is created on the first call and reused afterwards, so
	 * shareParams and the bound fields persist between uses.
	 */
	private static StatisticsTotalFragment instance;


    @BindView(R.id.chart1) protected BarChart mChart;
	@BindView(R.id.total_read_titles) TextView txTotalReadTitles;
	@BindView(R.id.total_pages_per_hour) TextView txTotalPagesPerHour;
	@BindView(R.id.shared_total_read_titles) TextView sharedTotalReadTitles;
	@BindView(R.id.shared_total_read_hours) TextView sharedTotalReadHours;
	@BindView(R.id.total_read_hours) TimeTextView txTotalReadHour;

	@BindView(R.id.container_share) View containerShare;

	@BindString(R.string.STATISTICS) String mTitle;
	@BindString(R.string.STRING_LABEL_TIME_HOUR_MINUTES_SECONDS) String labelTime;
	@BindString(R.string.app_name_branding) String appName;
	@BindString(R.string.STATS_SHARE_STATS_GLOBAL_STATS_SEVERAL_BOOKS_MORE_THAN_ONE_HOUR) String strShareMoreThanOneHour;
	@BindString(R.string.STATS_SHARE_STATS_GLOBAL_STATS_SEVERAL_BOOKS_LESS_THAN_ONE_HOUR) String strShareLessThanOneHour;
	@BindString(R.string.STATS_SHARE_STATS_GLOBAL_STATS_ONE_BOOK_MORE_THAN_ONE_HOUR) String strShareMoreThanOneHourOneBook;
	@BindString(R.string.STATS_SHARE_STATS_GLOBAL_STATS_ONE_BOOK_LESS_THAN_ONE_HOUR) String strShareLessThanOneHourOneBook;
	@BindString(R.string.STATS_GRAPHIC_READING_HABIT) String strContentDescriptionTotalGraphItem;

	/**
	 * Parameters for getShareText. Whether "hour" and "num_books" are present depends on the last
	 * load, and their presence alone selects the template.
	 */
	HashMap<String, String> shareParams = new HashMap<>();

	private long totalReadingTime = 0;

    private StatisticsDataProvider dataProvider;

	public static StatisticsTotalFragment getInstance() {
		if (instance == null)
			instance = new StatisticsTotalFragment();
		return instance;
	}

	public void setDataProvider(StatisticsDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.layout_total_statistics, container, false);
		ButterKnife.bind(this, rootView);
		setTitle(mTitle);
        // setupChart runs before loadStatistics, so the axes and legend are configured before the
        // first data set is attached.
        setupChart();
        loadStatistics();

		// Only getShareText reads client_name, so adding it after the first load is enough.
		shareParams.put("client_name", appName);
		return rootView;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		// Reloads only when the fragment is attached and the hint turns to not visible.
		if (isAdded() && !isVisibleToUser)
		    loadStatistics();
	}

	private void loadStatistics() {
	    final ReadingStatistics statistics = dataProvider.getStatistics();
		if (statistics != null) {
			setTotalTitles(statistics.getTotalTitles());
			setTotalReadingTime(statistics.getTotalReadingTime());
			// The 3,600,000L factor makes the arithmetic long; 120 pages over 7,200,000 ms gives
			// 60. A zero total time shows 0 and avoids the division.
			if (statistics.getTotalReadingTime() > 0)
				setPagesPerHour(statistics.getTotalPagesRead() * 3600000L / statistics.getTotalReadingTime());
			else
				setPagesPerHour(0);
			setChartValues(statistics.getHourlyReading());
        } else {
		    setTotalTitles(0);
		    setTotalReadingTime(0);
		    setPagesPerHour(0);

        }
	}


    private void setupChart() {
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.getDescription().setEnabled(false);

        mChart.setGridBackgroundColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.color_13));
        // Values are drawn on the bars only while at most 24 entries are visible.
        mChart.setMaxVisibleValueCount(24);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);

		// Formats the X-axis labels with two decimal digits.
		final com.github.mikephil.charting.formatter.DefaultValueFormatter valueFormatter = new com.github.mikephil.charting.formatter.DefaultValueFormatter(2);

        //Axis X
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        // At most 12 X labels. Granularity 1 keeps labels on whole bar indexes.
        xAxis.setLabelCount(12);
        xAxis.setValueFormatter(valueFormatter);
        xAxis.setTextColor(getResources().getColor(R.color.text_color_54));
        xAxis.setTextSize(12f);

        //Axis Y
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setLabelCount(8, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(20f);
        leftAxis.setAxisMinimum(0f);
        // Both Y axes are fixed to a 0 to 60 range, so bars are scaled against it whatever the
        // data holds.
        leftAxis.setAxisMaximum(60f);
        leftAxis.setTextColor(getResources().getColor(R.color.text_color_54));
        leftAxis.setTextSize(12f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setLabelCount(8, false);
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setSpaceTop(20f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(60f);
        rightAxis.setTextColor(getResources().getColor(R.color.text_color_54));
        rightAxis.setTextSize(12f);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        // Form NONE draws no colour key in the legend; the data set's label is also empty.
        l.setForm(Legend.LegendForm.NONE);
        l.setFormSize(9f);
        l.setXEntrySpace(4f);
        l.setTextSize(11f);
        l.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.color_13));
    }

    /**
     * The first call creates the single data set. Later calls replace its entries and notify both
     * the data and the chart. Each entry's x is its list index and its y is its value, so [0, 15,
     * 30] becomes bars at x 0, 1 and 2 with heights 0, 15 and 30.
     */
    private void setChartData(ArrayList<Integer> values) {
        ArrayList<BarEntry> yVals = new ArrayList<>();

        for (int i = 0; i < values.size(); i++)
            yVals.add(new BarEntry(i, values.get(i)));

        String contentDescriptionShare = "";
        com.github.mikephil.charting.data.ChartData data = mChart.getData();

        if (data != null && ((com.github.mikephil.charting.data.BarData) mChart.getData()).getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) ((com.github.mikephil.charting.data.BarData) mChart.getData()).getDataSetByIndex(0);
            set1.setValues(yVals);
            set1.setColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.app_color));

            ((com.github.mikephil.charting.data.BarData) mChart.getData()).notifyDataChanged();
            mChart.notifyDataSetChanged();
            mChart.invalidate();

            // The accessibility description is built only in this branch, that is on updates after
            // the first data set exists. Each item is the format string filled with the value
            // times 60 and the index, with a leading space and a trailing comma; a value of 15 at
            // index 3 passes 900 and 3.
            for (int i = 0; i < values.size(); i++) {
				contentDescriptionShare = contentDescriptionShare.concat(" ").concat(String.format(
						strContentDescriptionTotalGraphItem, values.get(i) * 60, i)).concat(",");
            }
            mChart.setContentDescription(contentDescriptionShare);
        } else {
            BarDataSet set1 = new BarDataSet(yVals, "");
            set1.setDrawIcons(false);
            set1.setColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.app_color));
            ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

			com.github.mikephil.charting.data.BarData barData = new com.github.mikephil.charting.data.BarData(dataSets);

            barData.setValueTextSize(10f);
            // A bar width of 0.9 on the one-unit X step leaves a small gap between bars.
            barData.setBarWidth(0.9f);

			// After this first setData, later calls take the update branch above.
			mChart.setData(barData);
        }
    }

	private void setTotalTitles(int titles) {
		if (txTotalReadTitles != null) txTotalReadTitles.setText(String.valueOf(titles));
		if (sharedTotalReadTitles != null) sharedTotalReadTitles.setText(String.valueOf(titles));

		// "num_books" is only set for more than one title, which picks the several-books share
		// text. An earlier value is removed otherwise.
		if (titles > 1)
			shareParams.put("num_books", String.valueOf(titles));
		else
			shareParams.remove("num_books");
	}

	private void setTotalReadingTime(long millis) {

		// The shared time view copies the text that setTimeRead just produced.
		if (txTotalReadHour != null)txTotalReadHour.setTimeRead(millis);
		if (sharedTotalReadHours != null) sharedTotalReadHours.setText(txTotalReadHour.getText());
		// A GMT calendar makes the minute field the minute of the elapsed duration. 5,400,000 ms
		// gives hour 1 and minute 30, and 1,800,000 ms removes "hour" and gives minute 30.
		final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(millis);
		// Hours are the whole hours of the total, including any full days.
		final long hours = millis / 3600000L;
		if (hours > 0)
			shareParams.put("hour", String.valueOf(hours));
		else
			shareParams.remove("hour");

		shareParams.put("minute", String.valueOf(calendar.get(Calendar.MINUTE)));
	}

	private void setPagesPerHour(long pages) {
		// Zero is shown as "0" here, not as "--".
		if (txTotalPagesPerHour != null)
			txTotalPagesPerHour.setText(String.valueOf(pages));
	}

    private void setChartValues(Integer[] values) {
        // Skipped when the chart is not bound.
        if (mChart != null)
            setChartData(new ArrayList<>(Arrays.asList(values)));
	}

	public Bitmap captureShareImage() {

		// Captures the share container at its current size, which must be non-zero for
		// Bitmap.createBitmap, so the view must already be laid out.
		final Bitmap b = Bitmap.createBitmap(containerShare.getWidth(), containerShare.getHeight(),
				Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(b);

		containerShare.draw(c);

		return b;
	}

	public String getShareText() {

		String str;

		// "hour" present selects a more-than-one-hour template, and "num_books" present selects a
		// several-books template. For example, 3 titles and 30 minutes give the several-books,
		// less-than-one-hour template.
		if (shareParams.containsKey("hour")) {
			if (shareParams.containsKey("num_books"))
				str = ScreenUtils.formatWithParams(strShareMoreThanOneHour, shareParams);

			else
				str = ScreenUtils.formatWithParams(strShareMoreThanOneHourOneBook, shareParams);

		} else {

			if (shareParams.containsKey("num_books"))
				str = ScreenUtils.formatWithParams(strShareLessThanOneHour, shareParams);

			else
				str = ScreenUtils.formatWithParams(strShareLessThanOneHourOneBook, shareParams);

		}

		return str;
	}
}
