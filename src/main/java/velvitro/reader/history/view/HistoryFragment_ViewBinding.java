/*
 * Looks up HistoryFragment's four required views by id and loads its two strings from the source
 * view's resources. unbind clears only the view fields and leaves the strings in place. A missing
 * view throws during construction.
 */
package velvitro.reader.history.view;

import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import es.velvitro.odiloapp.R;

import velvitro.reader.utils.widgets.recyclerview.PaginationRecyclerView;

public class HistoryFragment_ViewBinding implements Unbinder {
  private HistoryFragment target;

  public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
    this.target = target;

    target.mHistoryRecyclerView = Utils.findRequiredViewAsType(source, R.id.history_recycler_view, "field 'mHistoryRecyclerView'", PaginationRecyclerView.class);
    target.mHistoryEmptyView = Utils.findRequiredView(source, R.id.history_empty, "field 'mHistoryEmptyView'");
    target.mAppCompatTextView = Utils.findRequiredViewAsType(source, R.id.text_empty_message, "field 'mAppCompatTextView'", AppCompatTextView.class);
    target.mLoadingView = Utils.findRequiredView(source, R.id.loading_view, "field 'mLoadingView'");

    // The strings come from the source view's context, so they follow that context's locale and
    // configuration.
    Resources res = source.getContext().getResources();
    target.mTitle = res.getString(R.string.HISTORY);
    target.mEmptyLabel = res.getString(R.string.STRING_HISTORY_LABEL_EMPTY);
  }

  @Override
  public void unbind() {
    HistoryFragment target = this.target;
    // Clearing target first makes a second unbind throw IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHistoryRecyclerView = null;
    target.mHistoryEmptyView = null;
    target.mAppCompatTextView = null;
    target.mLoadingView = null;
  }
}
