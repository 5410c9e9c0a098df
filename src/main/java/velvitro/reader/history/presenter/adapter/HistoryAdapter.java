/*
 * Holds the history rows in display order and the ids of the selected rows, and binds both into
 * HistoryRowViewHolder. Pages arrive through addItems from HistoryPresenter. The pagination widget
 * asks for more through loadNextPage, which goes back to the presenter. Selection changes are
 * reported to the presenter as a count after every tap, and a row tap ends with the selection
 * cleared.
 */
package velvitro.reader.history.presenter.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import es.velvitro.odiloapp.R;
import velvitro.reader.history.presenter.HistoryPresenter;
import velvitro.reader.history.presenter.adapter.model.HistoryRowViewHolder;
import velvitro.reader.library.model.entity.item.LibraryItem;
import velvitro.reader.utils.widgets.recyclerview.PaginationRecyclerView;

/**
 * The history rows. A tap on a cover selects (or deselects) its row; a tap on a row offers the
 * selected rows, or the row itself when none is selected, for export.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryRowViewHolder> implements PaginationRecyclerView.Paginated {

    private final HistoryPresenter presenter;
    private final List<LibraryItem> items = new ArrayList<>();
    /**
     * Ids of the selected rows. Insertion order is kept, so an export lists them in the order they
     * were picked.
     */
    private final Set<String> selected = new LinkedHashSet<>();

    public HistoryAdapter(HistoryPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Only the appended range is announced: with 20 rows and a page of 20, rows 20 to 39 are
     * inserted.
     */
    public void addItems(List<LibraryItem> page) {
        int start = items.size();
        items.addAll(page);
        notifyItemRangeInserted(start, page.size());
    }

    public void clear() {
        items.clear();
        // The selection goes with the rows, so ids of rows no longer shown are not exported.
        selected.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HistoryRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HistoryRowViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_row, parent, false), presenter);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryRowViewHolder holder, int position) {
        LibraryItem item = items.get(position);
        holder.bind(item);
        holder.setThumbnail(item.getCoverUrl());
        holder.setTitle(item.getTitle());
        holder.setAuthor(item.getAuthor());
        holder.setStartDate(item.getStartDate());
        holder.setEndDate(item.getEndDate());
        holder.setFormat(item);
        // Both branches are needed because holders are reused: a holder last bound to a selected
        // row must be reset.
        if (selected.contains(item.getId())) holder.restoreSelection();
        else holder.disableSelection();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void loadNextPage() {
        presenter.loadNextPage();
    }

    public void onThumbnailClick(LibraryItem item, int pluralRes) {
        // remove returns false when the id was not there, so one tap adds the id and the next
        // removes it.
        if (!selected.remove(item.getId())) selected.add(item.getId());
        // indexOf relies on LibraryItem's equality, which is identity, so the instance bound to
        // the row must be passed.
        notifyItemChanged(items.indexOf(item));
        presenter.onSelectionChanged(selected.size(), pluralRes);
    }

    public void onItemClick(LibraryItem item, int pluralRes) {
        // With a and c selected, the export gets [a, c]; with none, it gets just the tapped row's
        // id.
        List<String> ids = selected.isEmpty() ? Collections.singletonList(item.getId()) : new ArrayList<>(selected);
        selected.clear();
        // Any row may have been selected, so all are redrawn unselected, and the toolbar is given
        // a count of 0.
        notifyDataSetChanged();
        presenter.onSelectionChanged(0, pluralRes);
        presenter.export(ids);
    }
}
