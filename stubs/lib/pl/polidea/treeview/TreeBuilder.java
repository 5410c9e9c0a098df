// Stand-in for the pl.polidea tree-view library: only the members this app calls, written from its callers.
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

/** Fills a TreeStateManager, either node by node with levels or by parent-child relations. */
public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    /** The last node added at each level, i.e. the path to the last node added sequentially. */
    private final List<T> lastAtLevel = new ArrayList<T>();
    private int numberOfLevels;

    public TreeBuilder(final TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /** Adds a node at the given level, under the last node added one level higher. */
    public void sequentiallyAddNextNode(final T id, final int level) {
        T parent = level == 0 ? null : lastAtLevel.get(level - 1);
        while (lastAtLevel.size() > level) {
            lastAtLevel.remove(lastAtLevel.size() - 1);
        }
        lastAtLevel.add(id);
        add(parent, id);
    }

    public void addRelation(final T parent, final T child) {
        add(parent, child);
    }

    private void add(final T parent, final T child) {
        manager.addChild(parent, child);
        numberOfLevels = Math.max(numberOfLevels, manager.getNodeInfo(child).getLevel() + 1);
    }

    public TreeStateManager<T> getManager() {
        return manager;
    }

    public int getNumberOfLevels() {
        return numberOfLevels;
    }
}
