/*
 * A text row whose selected state and background change together: setSelectedView sets the view's
 * selected flag and paints color_13 behind the row, or a transparent background when it is not
 * selected.
 */
package velvitro.reader.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import es.velvitro.odiloapp.R;

/**
 * A menu row: its icon (drawableStart) and text; the selected row of a two-pane menu is
 * highlighted.
 */
public class ItemRowWithIcon extends AppCompatTextView {

    public ItemRowWithIcon(Context context) {
        super(context);
    }

    public ItemRowWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedView(boolean selected) {
        setSelected(selected);
        setBackgroundColor(selected ? getResources().getColor(R.color.color_13, null) : Color.TRANSPARENT);
    }
}
