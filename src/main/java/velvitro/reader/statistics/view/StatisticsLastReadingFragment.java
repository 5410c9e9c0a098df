/*
 * Shows the statistics of the most recent reading and builds the matching share image and share
 * text. onCreateView binds the views, builds the hour format and calls loadStatistics.
 * loadStatistics reads one ReadingStatistics from the data provider and passes each value to a
 * setter. Each setter fills the on-screen views and the shareParams map, which getShareText reads
 * later. setDataProvider must be called before the view is created, because loadStatistics uses
 * the provider without a null check.
 */
package velvitro.reader.statistics.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import es.velvitro.odiloapp.R;

import velvitro.reader.base.view.App;
import velvitro.reader.base.view.BaseFragment;
import velvitro.reader.statistics.presenter.StatisticsDataProvider;
import velvitro.reader.statistics.model.entity.ReadingStatistics;
import velvitro.reader.utils.ScreenUtils;
import velvitro.reader.utils.glide.GlideHelper;
import velvitro.reader.utils.widgets.TimeTextView;

public class StatisticsLastReadingFragment extends BaseFragment {

	@BindView(R.id.statistics_last_reading_book_title) TextView txLastReadingTitle;
	@BindView(R.id.first_reading_date) TextView txFirsReadingDate;
	@BindView(R.id.first_reading_hour) TextView txFirsReadingHour;
	@BindView(R.id.last_reading_date) TextView txLastReadingDate;
	@BindView(R.id.last_reading_hour) TextView txLastReadingHour;
	@BindView(R.id.pages_per_hour) TextView txPagesPerHour;
	@BindView(R.id.cover_title) TextView coverTitleLastReading;

	@BindView(R.id.time_reading)
	TimeTextView txTimeReading;

	@BindView(R.id.cover_last_reading)
	ImageView coverLastReading;

	@BindView(R.id.container_share)
	View containerShare;

	@BindView(R.id.shared_reading_percent) TextView sharedReadingPercent;
	@BindView(R.id.shared_reading_time) TextView sharedReadingTime;

	@BindString(R.string.STATISTICS) String mTitle;
	@BindString(R.string.app_name_branding) String appName;
	@BindString(R.string.FORMAT_HOUR) String formatHour;
	@BindString(R.string.STATS_SHARE_STATS_READING_SESSION_MORE_THAN_ONE_HOUR) String strShareMoreThanOneHour;
	@BindString(R.string.STATS_SHARE_STATS_READING_SESSION_LESS_THAN_ONE_HOUR) String strShareLessThanOneHour;

	/**
	 * Shared instance from getInstance. It is created on the first call and reused afterwards, so
	 * its fields and shareParams keep their values between uses.
	 */
	private static StatisticsLastReadingFragment instance;
	private StatisticsDataProvider dataProvider;
	private SimpleDateFormat dateFormat, hourFormat;

	/**
	 * Parameters for the share template. They are filled by the setters and by getShareText, and a
	 * key stays until it is overwritten or removed.
	 */
	HashMap<String, String> shareParams = new HashMap<>();

	private long lastReadingTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hour format is built later, in onCreateView, because its pattern string is bound
		// only there.
		dateFormat = App.getDateFormat();
	}

	public static StatisticsLastReadingFragment getInstance() {
		if (instance == null)
			instance = new StatisticsLastReadingFragment();
		return instance;
	}

	public void setDataProvider(StatisticsDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.layout_last_reading, container, false);
		ButterKnife.bind(this, rootView);
		// This must come after bind, which fills formatHour. The first and last reading setters
		// use this format during the loadStatistics call below.
		hourFormat = new SimpleDateFormat(formatHour);
		setTitle(mTitle);

		shareParams.put("client_name", appName);
		loadStatistics();
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		// Reloads only when the fragment is attached and the hint turns to not visible. A hint of
		// true causes no reload here.
		if (isAdded() && !isVisibleToUser) {
			loadStatistics();
		}
	}

	/**
	 * With no statistics, each field falls back to its empty form: a blank title, "--" for dates
	 * and pages per hour, and zero reading time. The percent view and the cover are left as they
	 * were.
	 */
	private void loadStatistics() {
		final ReadingStatistics statistics = dataProvider.getStatistics();
		if (statistics != null) {
			setBookTitle(statistics.getBookTitle());
			setFirstReading(statistics.getFirstReadingDate());
			setLastReading(statistics.getLastReadingDate());
			setTimeReading(statistics.getReadingTime());
			// Reading time is in milliseconds, so pages times 3,600,000 divided by the time gives
			// pages per hour; 30 pages in 1,800,000 ms gives 60. A zero time skips the division
			// and shows "--".
			if (statistics.getReadingTime() > 0) {
				setPagesPerHour((int) (statistics.getPagesRead() * 3600 * 1000
						/ statistics.getReadingTime()));
			} else
				setPagesPerHour(0);

			sharedReadingPercent.setText(String.valueOf(statistics.getPercentRead()));
			// The cover loads only when a book is attached; otherwise the image view keeps what it
			// last showed.
			if (statistics.getBook() != null)
				GlideHelper.getInstance().getRequestManager().load(statistics.getBook().getCoverUrl()).into(new com.bumptech.glide.request.target.CustomViewTarget<ImageView, Drawable>(coverLastReading) {
					@Override
					protected void onResourceCleared(final Drawable placeholder) {
						// Nothing to release
					}

					// On success the cover replaces the image and the title overlaid on it is
					// cleared. On failure a fallback thumbnail is shown with the book title
					// written over it.
					@Override
					public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
						coverLastReading.setImageDrawable(resource);
						coverTitleLastReading.setText("");
					}

					@Override
					public void onLoadFailed(Drawable errorDrawable) {
						coverLastReading.setImageResource(R.drawable.acsm_thumbnail);
						coverTitleLastReading.setText(statistics.getBookTitle());
					}
				});
		} else {
			setBookTitle("");
			setFirstReading(0);
			setLastReading(0);
			setTimeReading(0);
			setPagesPerHour(0);
		}
	}

	private void setBookTitle(String title) {
		if (txLastReadingTitle != null)
			txLastReadingTitle.setText(title);
		// The share title is stored even when the view is not bound.
		shareParams.put("book_name", title);
	}

	private void setFirstReading(long timestamp) {
		if (txFirsReadingDate != null) {
			// A zero timestamp means no reading was recorded, and shows "--" in both the date view
			// and the hour view.
			if (timestamp == 0) {
				txFirsReadingDate.setText("--");
				txFirsReadingHour.setText("--");

			} else {
				txFirsReadingDate.setText(dateFormat.format(new Date(timestamp)));
				txFirsReadingHour.setText(hourFormat.format(new Date(timestamp)));
			}
		}
	}

	private void setLastReading(long timestamp) {

		if (txLastReadingDate != null) {
			if (timestamp == 0) {
				txLastReadingDate.setText("--");
				txLastReadingHour.setText("--");
			} else {
				txLastReadingDate.setText(dateFormat.format(new Date(timestamp)));
				txLastReadingHour.setText(hourFormat.format(new Date(timestamp)));
			}
		}
	}

	private void setPagesPerHour(long pages) {

		if (txPagesPerHour != null) {
			// Zero shows "--" rather than "0".
			if (pages == 0)
				txPagesPerHour.setText("--");
			else
				txPagesPerHour.setText(String.valueOf(pages));
		}
	}

	private void setTimeReading(long millis) {
		if (txTimeReading != null) {
			txTimeReading.setTimeRead(millis);
			// Treats the duration as a GMT instant so the minute field reads as elapsed time.
			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			calendar.setTimeInMillis(millis);

			// "hour" is only set when nonzero, which selects the more-than-one-hour share text. An
			// earlier value is removed otherwise. Hours are the whole hours, including any full days.
			final long hours = millis / 3600000L;
			if (hours > 0)
				shareParams.put("hour", String.valueOf(hours));
			else
				shareParams.remove("hour");
			// Worked values: 5,400,000 ms gives hour 1 and minute 30; 2,700,000 ms removes "hour"
			// and gives minute 45; 90,000,000 ms gives hour 25 and minute 0.
			shareParams.put("minute", String.valueOf(calendar.get(Calendar.MINUTE)));

			// Copies the text that setTimeRead just produced, so the share panel matches the time
			// on screen.
			sharedReadingTime.setText(txTimeReading.getText());
		}
	}

	public Bitmap captureShareImage() {

		// Captures the share container at its current size. Bitmap.createBitmap rejects a zero
		// width or height, so the container must already be laid out.
		final Bitmap b = Bitmap.createBitmap(containerShare.getWidth(), containerShare.getHeight(),
				Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(b);

		containerShare.draw(c);

		return b;
	}

	public String getShareText() {
		// Refreshes the book name, the author (empty when there is no book) and the percent from
		// the provider just before formatting. The hour and minute come from the last
		// setTimeReading.
		ReadingStatistics statistics = dataProvider.getStatistics();
		if (statistics != null) {
			shareParams.put("book_name", statistics.getBookTitle());
			shareParams.put("author_name", statistics.getBook() == null ? "" : statistics.getBook().getAuthor());
			shareParams.put("percent", String.valueOf(statistics.getPercentRead()));
		}

		String str;
		// The more-than-one-hour template is used only when a non-empty "hour" is present.
		if (shareParams.containsKey("hour") && !shareParams.get("hour").isEmpty())
			str = ScreenUtils.formatWithParams(strShareMoreThanOneHour,shareParams);
		else
			str = ScreenUtils.formatWithParams(strShareLessThanOneHour,shareParams);

		return str;
	}
}
