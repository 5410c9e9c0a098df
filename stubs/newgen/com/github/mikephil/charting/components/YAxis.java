// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the statistics screens call, written from their callers; the chart draws plainly.
package com.github.mikephil.charting.components;

/**
 * A vertical axis: its range (fixed ends, or the data's with room left on top) and where its labels
 * go.
 */
public class YAxis extends AxisBase {

    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float spaceTop = 10f;
    private Float axisMinimum;
    private Float axisMaximum;

    /** Label count; force spreads the labels evenly over the whole range. */
    public void setLabelCount(int count, boolean force) {
        // force is ignored in this stub: labels are always spread evenly over the range, unlike
        // MPAndroidChart, which picks rounded steps when force is off.
        setLabelCount(count);
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    /** Room above the highest value, in percent of the range. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public YAxisLabelPosition getLabelPosition() {
        return position;
    }

    /** The lower end: the one set, else the smaller of 0 and the data's lowest value. */
    public float minimum(float dataMin) {
        return axisMinimum != null ? axisMinimum : Math.min(0f, dataMin);
    }

    /** The upper end: the one set, else the data's highest value with the space on top. */
    public float maximum(float dataMin, float dataMax) {
        if (axisMaximum != null) return axisMaximum;
        float min = minimum(dataMin);
        float range = Math.max(1f, dataMax - min);
        return dataMax + range * spaceTop / 100f;
    }
}
