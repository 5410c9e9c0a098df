// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the statistics screens call, written from their callers; the chart draws plainly.
package com.github.mikephil.charting.components;

/** The chart's description text (none is set here; it can be switched off). */
public class Description extends ComponentBase {
}
