/*
 * Item animator set up once in its constructor: setSupportsChangeAnimations(false) makes change
 * notifications skip the cross-fade between old and new row views.
 */
package velvitro.reader.utils.widgets.recyclerview;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Animates rows coming and going; a row that only changed (selected) is redrawn in place.
 */
public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
