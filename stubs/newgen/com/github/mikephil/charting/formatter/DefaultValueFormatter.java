// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the statistics screens call, written from their callers; the chart draws plainly.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Labels with at most the given number of decimal digits, grouped by thousands. */
public class DefaultValueFormatter extends ValueFormatter {

    private final DecimalFormat format;

    public DefaultValueFormatter(int digits) {
        StringBuilder pattern = new StringBuilder("###,###,###,##0");
        if (digits > 0) pattern.append('.');
        for (int i = 0; i < digits; i++) pattern.append('#');
        format = new DecimalFormat(pattern.toString());
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
