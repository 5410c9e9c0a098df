// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the statistics screens call, written from their callers; the chart draws plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * A bar chart drawn plainly: bars of each data set over the x places, the axes' labels and grid
 * lines, the values above the bars and a legend with the data sets' labels. No touch, zoom or
 * animation.
 */
public class BarChart extends View {

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    /**
     * The grid background is on by default in this stub, unlike MPAndroidChart's bar and line
     * charts, which start with it off.
     */
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private int maxVisibleValueCount = 100;
    private boolean pinchZoom;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub never draws the description, whatever is set on it, unlike MPAndroidChart, which
     * draws an enabled description's text in a corner of the chart.
     */
    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Values are written on the bars only while there are at most this many. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /** The plain chart does not zoom, so the flag is only kept. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Takes in a change of the data (already told to the data) and draws again. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(dp(12f));
        if (data == null || data.getDataSetCount() == 0) {
            paint.setColor(Color.GRAY);
            canvas.drawText("No chart data available.", dp(8f), getHeight() / 2f, paint);
            return;
        }
        float labelSpace = dp(Math.max(xAxis.getTextSize(), axisLeft.getTextSize())) * 2.5f;
        float legendSpace = legend.isEnabled() && legend.getForm() != Legend.LegendForm.NONE ? dp(legend.getTextSize()) * 2f : 0f;
        RectF content = new RectF(axisLeft.isEnabled() ? labelSpace : dp(4f), dp(legend.getTextSize()),
                getWidth() - (axisRight.isEnabled() ? labelSpace : dp(4f)), getHeight() - labelSpace - legendSpace);
        if (content.width() <= 0 || content.height() <= 0) return;

        float min = axisLeft.minimum(data.getYMin());
        float max = axisLeft.maximum(data.getYMin(), data.getYMax());
        if (max <= min) max = min + 1f;
        int places = Math.max(1, data.getXCount());
        float slot = content.width() / places;

        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        // Labels always go outside the content, whatever the axis's label position, unlike
        // MPAndroidChart, which draws INSIDE_CHART labels within the plot.
        drawYAxis(canvas, axisLeft, content, min, max, content.left - dp(4f), Paint.Align.RIGHT);
        drawYAxis(canvas, axisRight, content, min, max, content.right + dp(4f), Paint.Align.LEFT);

        boolean drawValues = countEntries() <= maxVisibleValueCount;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (BarEntry entry : set.getValues()) {
                float centre = content.left + slot * (entry.getX() + 0.5f);
                float half = slot * data.getBarWidth() / 2f;
                float top = content.bottom - content.height() * (Math.min(entry.getY(), max) - min) / (max - min);
                if (drawBarShadow) {
                    paint.setColor(Color.argb(40, 0, 0, 0));
                    canvas.drawRect(centre - half, content.top, centre + half, content.bottom, paint);
                }
                paint.setColor(set.getColor());
                canvas.drawRect(centre - half, top, centre + half, content.bottom, paint);
                // Zero values get no text here, unlike MPAndroidChart, which writes every value
                // when values are drawn.
                if (drawValues && entry.getY() != 0f) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(dp(data.getValueTextSize()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    // The left axis's formatter writes the values in this stub, unlike
                    // MPAndroidChart, which uses the data set's own value formatter.
                    String text = axisLeft.getValueFormatter().getFormattedValue(entry.getY());
                    canvas.drawText(text, centre, drawValueAboveBar ? top - dp(2f) : top + paint.getTextSize(), paint);
                }
            }
        }

        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            float step = Math.max(xAxis.getGranularity(), (float) Math.ceil(places / (float) xAxis.getLabelCount()));
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom + paint.getTextSize() + dp(2f) : content.top - dp(2f);
            for (float x = 0; x < places; x += step) {
                float centre = content.left + slot * (x + 0.5f);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), centre, y, paint);
                if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(centre, content.top, centre, content.bottom, paint);
            }
        }

        if (legend.isEnabled() && legend.getForm() != Legend.LegendForm.NONE) {
            paint.setTextSize(dp(legend.getTextSize()));
            paint.setTextAlign(Paint.Align.LEFT);
            float x = dp(4f);
            float y = getHeight() - dp(4f);
            for (int s = 0; s < data.getDataSetCount(); s++) {
                IBarDataSet set = data.getDataSetByIndex(s);
                paint.setColor(set.getColor());
                // Every form other than NONE is drawn as a square here, unlike MPAndroidChart,
                // which draws circles, lines and the other forms as set.
                canvas.drawRect(x, y - dp(legend.getFormSize()), x + dp(legend.getFormSize()), y, paint);
                x += dp(legend.getFormSize()) + dp(2f);
                paint.setColor(legend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, y, paint);
                x += paint.measureText(label) + dp(legend.getXEntrySpace());
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF content, float min, float max, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        paint.setColor(axis.getTextColor());
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(align);
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = min + (max - min) * i / (count - 1);
            float y = content.bottom - content.height() * i / (count - 1);
            canvas.drawText(axis.getValueFormatter().getFormattedValue(value), x, y + paint.getTextSize() / 3f, paint);
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private int countEntries() {
        int count = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) count += data.getDataSetByIndex(s).getValues().size();
        return count;
    }
}
