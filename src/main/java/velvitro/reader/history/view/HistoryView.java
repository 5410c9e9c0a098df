/*
 * Lets HistoryPresenter drive the history screen without Android types. It asks for the loading
 * indicator, reports whether the list is empty, shows errors, and opens the export dialog with
 * entry ids.
 */
package velvitro.reader.history.view;

import java.util.List;

/**
 * The history screen as its presenter sees it.
 */
public interface HistoryView {

    /** The list is empty (isHidden) or not; the loading view goes away. */
    void postUpdateVisibility(boolean isHidden);

    void showExportDialog(List<String> patronHistoryIds);

    void showLoadingIndicator();

    void showError(String error);

    void showErrorDialog(String title, String error);
}
