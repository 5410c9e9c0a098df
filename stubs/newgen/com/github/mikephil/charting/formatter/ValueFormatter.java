// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the statistics screens call, written from their callers; the chart draws plainly.
package com.github.mikephil.charting.formatter;

/** Turns a value of the chart into the text of its label. */
public abstract class ValueFormatter {

    /**
     * This method is abstract in this stub; MPAndroidChart's default gives String.valueOf(value).
     */
    public abstract String getFormattedValue(float value);
}
