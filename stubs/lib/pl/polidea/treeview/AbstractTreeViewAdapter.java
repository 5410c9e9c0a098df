// Stand-in for the pl.polidea tree-view library: only the members this app calls, written from its callers.
package pl.polidea.treeview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the visible nodes of a tree, one row each: an indent by level, an expander ("+"/"-") for
 * nodes with children, which calls handleItemClick, and the subclass's view of the node.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private static final int INDENT_DP = 16;
    private static final int EXPANDER_DP = 32;

    private final Activity activity;
    private final TreeStateManager<T> manager;

    /**
     * numberOfLevels is ignored in this stub; the library keeps it and returns it as the view-type
     * count, with a row's level as its view type.
     */
    public AbstractTreeViewAdapter(final Activity activity, final TreeStateManager<T> manager, final int numberOfLevels) {
        this.activity = activity;
        this.manager = manager;
    }

    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /** Expands or collapses the node. */
    public void handleItemClick(final View view, final Object id) {
        @SuppressWarnings("unchecked")
        final T node = (T) id;
        // This stub toggles any node, even one without children, unlike the library, which only
        // expands or collapses nodes that have children.
        if (manager.getNodeInfo(node).isExpanded()) {
            manager.collapse(node);
        } else {
            manager.expand(node);
        }
        notifyDataSetChanged();
    }

    public Activity getActivity() {
        return activity;
    }

    public TreeStateManager<T> getManager() {
        return manager;
    }

    @Override
    public int getCount() {
        return manager.getVisibleList().size();
    }

    @Override
    public Object getItem(final int position) {
        return manager.getVisibleList().get(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        @SuppressWarnings("unchecked")
        final T id = (T) getItem(position);
        final TreeNodeInfo<T> info = manager.getNodeInfo(id);
        final float density = activity.getResources().getDisplayMetrics().density;

        final LinearLayout row;
        final TextView expander;
        if (convertView == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            expander = new TextView(activity);
            expander.setGravity(Gravity.CENTER);
            row.addView(expander, new LinearLayout.LayoutParams((int) (EXPANDER_DP * density),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(getNewChildView(info), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            row = (LinearLayout) convertView;
            expander = (TextView) row.getChildAt(0);
            updateView(row.getChildAt(1), info);
        }
        row.setPadding((int) (info.getLevel() * INDENT_DP * density), 0, 0, 0);

        if (info.isWithChildren()) {
            expander.setText(info.isExpanded() ? "-" : "+");
            expander.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handleItemClick(row, id);
                }
            });
        } else {
            expander.setText("");
            expander.setOnClickListener(null);
            expander.setClickable(false);
        }
        return row;
    }
}
