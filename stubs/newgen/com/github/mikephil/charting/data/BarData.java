// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the statistics screens call, written from their callers; the chart draws plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bar data sets and the width of a bar (in x-axis units). */
public class BarData extends ChartData<IBarDataSet> {

    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /** The number of places on the x axis: the highest entry's x, plus one. */
    public int getXCount() {
        float max = -1f;
        for (IBarDataSet set : dataSets)
            for (BarEntry e : set.getValues()) max = Math.max(max, e.getX());
        return (int) max + 1;
    }

    @Override
    protected float[] yValues(IBarDataSet set) {
        List<BarEntry> values = set.getValues();
        float[] ys = new float[values.size()];
        for (int i = 0; i < ys.length; i++) ys[i] = values.get(i).getY();
        return ys;
    }
}
