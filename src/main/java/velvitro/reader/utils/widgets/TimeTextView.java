/*
 * Formats a reading time given in milliseconds as hours and minutes in the default locale.
 */
package velvitro.reader.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Shows a reading time as hours and minutes ("2 h 05 min", "45 min").
 */
public class TimeTextView extends AppCompatTextView {

    public TimeTextView(Context context) {
        super(context);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeRead(long millis) {
        // Negative times count as 0 and seconds are dropped: 7,500,000 ms is 125 min, shown as "2
        // h 05 min", and 59,999 ms shows "0 min".
        long minutes = Math.max(0, millis) / 60000L;
        long hours = minutes / 60;
        setText(hours > 0
                ? String.format(Locale.getDefault(), "%d h %02d min", hours, minutes % 60)
                : String.format(Locale.getDefault(), "%d min", minutes));
    }
}
