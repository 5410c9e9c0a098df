/*
 * Base of list rows that keep the item they show and take selection commands from their list; bind
 * stores the item in the protected field for subclasses to use.
 */
package velvitro.reader.utils.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import velvitro.reader.library.model.entity.item.LibraryItem;

/**
 * A row of a list whose items can be selected; it knows the item it shows.
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {

    protected LibraryItem item;

    public SelectableViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * item stays null until bind is called.
     */
    public void bind(LibraryItem item) {
        this.item = item;
    }

    public abstract void enableSelection();

    public abstract void disableSelection();

    public abstract void restoreSelection();

    public abstract void toggleSelection();

    public abstract boolean isItemSelected();
}
