// Stand-in for the londatiga QuickAction library (net.londatiga.android): only the members this app calls, written from its callers.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup with a row of buttons (one per ActionItem) shown next to a rectangle of the anchor view.
 * A click reports the item to the OnActionItemClickListener and closes the popup.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout track;
    private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener itemClickListener;

    /** orientation: LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1). */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        // Each item is a plain text Button in a dark-gray LinearLayout, with no arrow pointing at
        // the anchor, no icon and no show animation, unlike the library's popup, which draws an
        // arrow and each ActionItem's icon.
        track = new LinearLayout(context);
        track.setOrientation(orientation);
        track.setBackgroundColor(Color.DKGRAY);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    public void addActionItem(final ActionItem action) {
        final int pos = actionItems.size();
        actionItems.add(action);

        Button button = new Button(context);
        button.setText(action.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                dismiss();
            }
        });
        track.addView(button);
    }

    public void removeAllActionItems() {
        actionItems.clear();
        track.removeAllViews();
    }

    /** Shows the popup above rect (in the anchor's coordinates), or below it when there is no room above. */
    public void show(View anchor, RectF rect) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        track.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = location[0] + (int) rect.left;
        int y = location[1] + (int) rect.top - track.getMeasuredHeight();
        if (y < location[1]) {
            y = location[1] + (int) rect.bottom;
        }
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
