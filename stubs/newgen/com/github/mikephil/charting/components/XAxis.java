// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the statistics screens call, written from their callers; the chart draws plainly.
package com.github.mikephil.charting.components;

/** The horizontal axis: one position for its labels. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
