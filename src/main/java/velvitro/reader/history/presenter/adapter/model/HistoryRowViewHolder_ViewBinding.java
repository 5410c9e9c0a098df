/*
 * Injects the history row's views into HistoryRowViewHolder's fields and attaches its click
 * listeners; unbind reverses this. The constructor looks up each required view by id, fails if one
 * is missing, and casts it to the field's type. Clicks on the thumbnail and on the row container
 * go through debouncing listeners to the holder's onClick. Both clickable views are kept in fields
 * so unbind can detach their listeners.
 */
package velvitro.reader.history.presenter.adapter.model;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import es.velvitro.odiloapp.R;

import velvitro.reader.utils.widgets.SelectableImageView;

public class HistoryRowViewHolder_ViewBinding implements Unbinder {
  private HistoryRowViewHolder target;

  private View thumbnailClickView;

  private View containerClickView;

  public HistoryRowViewHolder_ViewBinding(HistoryRowViewHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent. The description string names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.history_thumbnail, "field 'historyThumbnail' and method 'onClick'");
    target.historyThumbnail = Utils.castView(view, R.id.history_thumbnail, "field 'historyThumbnail'", SelectableImageView.class);
    // Kept so unbind can remove this listener later.
    thumbnailClickView = view;
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // handled, so a double tap opens nothing twice.
    thumbnailClickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // These views are bound to fields only and get no listeners, so their order does not matter.
    target.historyFormat = Utils.findRequiredViewAsType(source, R.id.history_format, "field 'historyFormat'", AppCompatImageView.class);
    target.historyTitle = Utils.findRequiredViewAsType(source, R.id.history_title, "field 'historyTitle'", TextView.class);
    target.historyAuthor = Utils.findRequiredViewAsType(source, R.id.history_author, "field 'historyAuthor'", TextView.class);
    target.historyLabelStatus = Utils.findRequiredViewAsType(source, R.id.history_label_status, "field 'historyLabelStatus'", TextView.class);
    target.historyStart = Utils.findRequiredViewAsType(source, R.id.history_start, "field 'historyStart'", TextView.class);
    target.historyLabelRequest = Utils.findRequiredViewAsType(source, R.id.history_label_request, "field 'historyLabelRequest'", TextView.class);
    target.historyEnd = Utils.findRequiredViewAsType(source, R.id.history_end, "field 'historyEnd'", TextView.class);

    View viewContainer;
    // The row container is the second click source; onClick tells it apart from the thumbnail by
    // its id.
    viewContainer = Utils.findRequiredView(source, R.id.container_list_item, "field 'containerListItem' and method 'onClick'");
    target.containerListItem = Utils.castView(viewContainer, R.id.container_list_item, "field 'containerListItem'", ConstraintLayout.class);
    containerClickView = viewContainer;
    containerClickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    HistoryRowViewHolder target = this.target;
    // Nulling target before clearing makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.historyThumbnail = null;
    target.historyFormat = null;
    target.historyTitle = null;
    target.historyAuthor = null;
    target.historyLabelStatus = null;
    target.historyStart = null;
    target.historyLabelRequest = null;
    target.historyEnd = null;
    target.containerListItem = null;

    // Detaching the listeners means the views no longer hold onto the holder through the anonymous
    // listener classes.
    thumbnailClickView.setOnClickListener(null);
    thumbnailClickView = null;
    containerClickView.setOnClickListener(null);
    containerClickView = null;
  }
}
