// Stand-in for the pl.polidea tree-view library: only the members this app calls, written from its callers.
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list that shows an AbstractTreeViewAdapter (used in layouts). */
public class TreeViewList extends ListView {

    public TreeViewList(final Context context, final AttributeSet attrs) {
        // Tree attributes set in the layout are not read here, unlike in the library's list.
        super(context, attrs);
    }
}
