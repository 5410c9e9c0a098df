// Stand-in for the pl.polidea tree-view library: only the members this app calls, written from its callers.
package pl.polidea.treeview;

import java.util.List;

/** Holds the tree and which of its nodes are expanded. */
public interface TreeStateManager<T> {

    /** Adds child as the last child of parent; a null parent adds a top-level node. */
    void addChild(T parent, T child);

    TreeNodeInfo<T> getNodeInfo(T id);

    /** The nodes shown, in row order: a node is shown when all its ancestors are expanded. */
    List<T> getVisibleList();

    void expand(T id);

    void collapse(T id);
}
