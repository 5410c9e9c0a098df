/*
 * Renders table-of-contents nodes for a tree list. Each row is inflated from a layout and then
 * filled with the item's title at one fixed text size. A click only expands or collapses nodes
 * that have children; clicks on leaves are left to the list's own item listener.
 */
package com.peldevo.reader;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldevo.reader.jni.RMTocItem;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

/** This adapter controls how the activity displays the compressed tree. */
public class TocAdapter<T> extends AbstractTreeViewAdapter<RMTocItem> {
	float fontSize;

	public TocAdapter(final Activity activity, final TreeStateManager<RMTocItem> treeStateManager, final int numberOfLevels, float fontSize) {
		super(activity, treeStateManager, numberOfLevels);
		this.fontSize = fontSize;
	}

	@Override
	public View getNewChildView(final TreeNodeInfo<RMTocItem> treeNodeInfo) {
		final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tocitem, null);
		// New rows go through the same updateView as recycled ones, so the title and text size are
		// set in one place.
		return updateView(viewLayout, treeNodeInfo);
	}

	@Override
	public LinearLayout updateView(final View view, final TreeNodeInfo<RMTocItem> treeNodeInfo) {
		final LinearLayout viewLayout = (LinearLayout) view;
		final TextView descriptionView = (TextView) viewLayout.findViewById(R.id.toc_item_title);
		descriptionView.setTextSize(fontSize);
		RMTocItem temp = treeNodeInfo.getId();
		// Show an empty title when the item has none.
		if (RMTocItemThreadAdapter.getTitle(temp) != null) {
			descriptionView.setText(RMTocItemThreadAdapter.getTitle(temp));
		} else {
			// Setting empty text matters when a recycled row still shows an earlier item's title.
			descriptionView.setText("");
		}
		return viewLayout;
	}

	@Override
	public void handleItemClick(final View view, final Object id) {
		final RMTocItem item = (RMTocItem) id;
		final TreeNodeInfo<RMTocItem> info = getManager().getNodeInfo(item);
		if (info.isWithChildren()) {
			super.handleItemClick(view, id);
		}
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions in the visible list, not item identities.
		return position;
	}

}
