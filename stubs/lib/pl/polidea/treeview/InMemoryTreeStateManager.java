// Stand-in for the pl.polidea tree-view library: only the members this app calls, written from its callers.
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tree state kept in memory. New nodes start expanded, so the whole tree shows at first. */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final int level;
        final List<T> children = new ArrayList<T>();
        boolean expanded = true;

        Node(int level) {
            this.level = level;
        }
    }

    private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
    private final List<T> topNodes = new ArrayList<T>();

    @Override
    public void addChild(final T parent, final T child) {
        // Here a node that is already in the tree is replaced without a check, and an unknown
        // parent gives a NullPointerException; the library throws NodeAlreadyInTreeException or
        // NodeNotInTreeException.
        if (parent == null) {
            nodes.put(child, new Node<T>(0));
            topNodes.add(child);
        } else {
            Node<T> parentNode = nodes.get(parent);
            nodes.put(child, new Node<T>(parentNode.level + 1));
            parentNode.children.add(child);
        }
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(final T id) {
        Node<T> node = nodes.get(id);
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public List<T> getVisibleList() {
        List<T> visible = new ArrayList<T>();
        addVisible(topNodes, visible);
        return visible;
    }

    private void addVisible(final List<T> ids, final List<T> visible) {
        for (T id : ids) {
            visible.add(id);
            Node<T> node = nodes.get(id);
            if (node.expanded) {
                addVisible(node.children, visible);
            }
        }
    }

    @Override
    public void expand(final T id) {
        nodes.get(id).expanded = true;
    }

    @Override
    public void collapse(final T id) {
        nodes.get(id).expanded = false;
    }
}
