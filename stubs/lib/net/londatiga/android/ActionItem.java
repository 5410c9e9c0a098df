// Stand-in for the londatiga QuickAction library (net.londatiga.android): only the members this app calls, written from its callers.
package net.londatiga.android;

/** One entry of a QuickAction: the id handed back on click and the text shown. */
public class ActionItem {
    private final int actionId;
    private final String title;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}
