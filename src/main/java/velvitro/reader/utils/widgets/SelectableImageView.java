/*
 * An image view whose selection is its own selected flag: select sets the flag and tints the image
 * with app_color at half alpha, deselect clears both, and toggle picks one of them by the current
 * flag. Images load through GlideHelper.
 */
package velvitro.reader.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import es.velvitro.odiloapp.R;
import velvitro.reader.utils.glide.GlideHelper;

/**
 * An image (a cover) that can be selected: selected, it is tinted with the app's colour.
 */
public class SelectableImageView extends AppCompatImageView {

    public SelectableImageView(Context context) {
        super(context);
    }

    public SelectableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectableImageResource(int resId) {
        setImageResource(resId);
    }

    /** Loads the image at the url, over the placeholder cover. */
    public void setSelectableImage(String url) {
        GlideHelper.getInstance().loadImage(url, this, R.drawable.acsm_thumbnail, false);
    }

    public void select() {
        setSelected(true);
        int color = getResources().getColor(R.color.app_color, null);
        // Alpha 128 of 255 lets the image show through the colour; red, green and blue come from
        // app_color, and its own alpha is dropped.
        setColorFilter(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color)));
    }

    public void deselect() {
        setSelected(false);
        clearColorFilter();
    }

    public void toggle() {
        if (isSelected()) deselect();
        else select();
    }
}
