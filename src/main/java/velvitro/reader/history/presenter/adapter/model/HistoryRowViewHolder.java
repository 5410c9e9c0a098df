/*
 * Fills one checkout-history row. The setters write the title, author, cover, format icon and
 * start/end dates into views that ButterKnife injects in the constructor, so they work only after
 * construction. The selection overrides keep all selection state in the thumbnail widget. Clicks
 * on the thumbnail and on the row container both reach onClick, which forwards the holder's item
 * to the presenter's adapter, using the thumbnail handler or the general row handler.
 */
package velvitro.reader.history.presenter.adapter.model;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import es.velvitro.odiloapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import velvitro.reader.base.view.App;
import velvitro.reader.history.presenter.HistoryPresenter;
import velvitro.reader.library.model.entity.item.LibraryItem;
import velvitro.reader.utils.adapter.holder.SelectableViewHolder;
import velvitro.reader.utils.ScreenUtils;
import velvitro.reader.utils.widgets.SelectableImageView;

public class HistoryRowViewHolder extends SelectableViewHolder {

    @BindView(R.id.history_start)
    TextView historyStart;

    @BindView(R.id.history_end)
    TextView historyEnd;

    @BindView(R.id.history_thumbnail)
    SelectableImageView historyThumbnail;

    @BindView(R.id.history_format)
    AppCompatImageView historyFormat;

    @BindView(R.id.history_title)
    TextView historyTitle;

    @BindView(R.id.history_author)
    TextView historyAuthor;

    @BindView(R.id.history_label_status)
    TextView historyLabelStatus;

    @BindView(R.id.history_label_request)
    TextView historyLabelRequest;

    @BindView(R.id.container_list_item)
    ConstraintLayout containerListItem;
    /**
     * Taken once from App, so every date in this row uses the app-wide format.
     */
    private SimpleDateFormat dateFormat;
    private HistoryPresenter presenter;

    /**
     * Instantiates a new history row view holder.
     */
    public HistoryRowViewHolder(View itemView, HistoryPresenter presenter) {
        super(itemView);
        // Binding must come before any setter runs, because every view field stays null until
        // ButterKnife fills it.
        ButterKnife.bind(this, itemView);
        dateFormat = App.getDateFormat();
        this.presenter = presenter;
    }

    /**
     * Sets the cover of the book.
     *
     * @param cover the url
     */
    public void setThumbnail(String cover) {
        // An empty URL falls back to the bundled placeholder drawable. A null cover throws here,
        // because isEmpty is called on it.
        if (cover.isEmpty()) {
            historyThumbnail.setSelectableImageResource(R.drawable.acsm_thumbnail);
        } else {
            historyThumbnail.setSelectableImage(cover);
        }
    }

    /**
     * Sets the title of the book and sets the content description.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        historyTitle.setText(ScreenUtils.formatText(title));
        // The title also serves as the thumbnail's accessibility description, so screen readers
        // can announce the cover.
        historyThumbnail.setContentDescription(title);
    }

    /**
     * Sets the author of the book.
     *
     * @param author the author
     */
    public void setAuthor(String author) {
        historyAuthor.setText(ScreenUtils.formatText(author));
    }

    /**
     * Sets the history start date.
     *
     * @param startDate the start date in milliseconds
     */
    public void setStartDate(long startDate) {
        // Zero or negative means no date, so the text is cleared.
        if (startDate > 0) {
            historyStart.setText(dateFormat.format(new Date(startDate)));
        } else {
            historyStart.setText("");
        }
    }

    /**
     * Set the history end date
     * @param endDate history end date
     */
    public void setEndDate(long endDate) {
        // Same rule as the start date: a timestamp of 0 or below blanks the field, so 0 gives ""
        // instead of the epoch date.
        if (endDate > 0) {
            historyEnd.setText(dateFormat.format(new Date(endDate)));
        } else {
            historyEnd.setText("");
        }
    }

    /**
     * Sets the format of the book.
     */
    public void setFormat(LibraryItem item) {
        // A resource id of 0 means there is no icon. INVISIBLE rather than GONE keeps the icon's
        // space, so the row's layout does not shift.
        if (item.getFormatResId() > 0) {
            historyFormat.setVisibility(View.VISIBLE);
            historyFormat.setImageResource(item.getFormatResId());
        } else {
            historyFormat.setVisibility(View.INVISIBLE);
        }
        // The description is set even when the icon is hidden.
        historyFormat.setContentDescription(item.getDescription());
    }

    @Override
    public void enableSelection() {
        historyThumbnail.select();
    }

    @Override
    public void disableSelection() {
        historyThumbnail.deselect();
    }

    /**
     * Restoring re-selects the thumbnail exactly as enableSelection does; no prior state is
     * consulted.
     */
    @Override
    public void restoreSelection() {
        historyThumbnail.select();
    }

    @Override
    public void toggleSelection() {
        historyThumbnail.toggle();
    }

    @Override
    public boolean isItemSelected() {
        return historyThumbnail.isSelected();
    }

    @OnClick
    public void onClick(View v) {
        // Any click on a view other than the thumbnail, which here is the row container, counts as
        // an item click. Both paths pass the same plural title resource.
        if (v.getId() != R.id.history_thumbnail) {
            presenter.getAdapter().onItemClick(item, R.plurals.STRING_PLURAL_TITLE);
        } else {
            presenter.getAdapter().onThumbnailClick(item, R.plurals.STRING_PLURAL_TITLE);
        }
    }
}
