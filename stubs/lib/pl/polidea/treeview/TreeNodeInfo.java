// Stand-in for the pl.polidea tree-view library: only the members this app calls, written from its callers.
package pl.polidea.treeview;

/** What the adapter needs to know about one node when it draws the node's row. */
public class TreeNodeInfo<T> {
    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    public TreeNodeInfo(final T id, final int level, final boolean withChildren, final boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
