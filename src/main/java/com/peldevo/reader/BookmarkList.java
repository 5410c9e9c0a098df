/*
 * A fragment that loads the bookmarks provider's rows through a CursorLoader and shows them in a
 * list view owned by BookmarkListActivity. onActivityCreated sets up the adapter and the click
 * handlers before it starts the loader, so the adapter exists by the time onLoadFinished swaps a
 * cursor in. The book arrives in the arguments as a Uri whose last path segment is the book_id;
 * without it no loader starts and the list stays empty. Navigation, note editing and cloud removal
 * are all handed to the host activity, which is cast to BookmarkListActivity, so the fragment
 * works only inside that activity.
 */
package com.peldevo.reader;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

/**
 * The bookmarks tab of {@link BookmarkListActivity}: lists the bookmarks and highlights of the
 * book in the list view the activity hands over. Choosing one goes to its place in the book; a
 * long press offers to edit its note or to delete it.
 */
public class BookmarkList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * onCreateLoader reads the book Uri from the args under this same key, because initLoader
	 * passes the fragment arguments through.
	 */
	private static final String BOOK_URI = "bookURI";

	/**
	 * These are the columns the loader fetches, and the handlers below look columns up by these
	 * names. SimpleCursorAdapter needs the _id column for row ids, and those ids reach the click
	 * handlers.
	 */
	private static final String[] PROJECTION = {
			"_id",
			"bookmark_type",
			"start_location",
			"end_location",
			"page_number",
			"content",
			"note",
			"cloud_url"
	};

	private ListView bookmarkList;
	private SimpleCursorAdapter adapter;

	/**
	 * Call this before onActivityCreated to use a list view other than the activity's
	 * android.R.id.list.
	 */
	public void setBookmarkList(ListView bookmarkList) {
		this.bookmarkList = bookmarkList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fragment restored with the activity state was not handed the list view again.
		if (bookmarkList == null) {
			bookmarkList = (ListView) getActivity().findViewById(android.R.id.list);
		}

		// page_number, content and note fill the three text views of R.layout.bookmark_item; the
		// adapter starts without a cursor until the loader delivers one.
		String[] from = { "page_number", "content", "note" };
		int[] to = { R.id.bookmark_item_page, R.id.bookmark_item_content, R.id.bookmark_item_note };
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.bookmark_item, null, from, to, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Pages are counted from 0 in the book and shown from 1, as in the reader.
				if (view.getId() == R.id.bookmark_item_page) {
					((TextView) view).setText(String.valueOf((int) cursor.getDouble(columnIndex) + 1));
					// A stored 4.7 is cut to 4 and shown as 5; returning true stops the default
					// binding for the page view.
					return true;
				}
				// false lets SimpleCursorAdapter bind content and note as plain text.
				return false;
			}
		});
		bookmarkList.setAdapter(adapter);

		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item is its cursor moved to that row, so the columns read here
				// belong to the clicked bookmark.
				Cursor cursor = (Cursor) adapter.getItem(position);
				String location = cursor.getString(cursor.getColumnIndex("start_location"));
				((BookmarkListActivity) getActivity()).navigateToLocationAndFinish(location);
			}
		});

		bookmarkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				// The values are copied out now because the cursor can be moved or swapped before
				// the dialog is answered.
				Cursor cursor = (Cursor) adapter.getItem(position);
				final String type = cursor.getString(cursor.getColumnIndex("bookmark_type"));
				final String startLocation = cursor.getString(cursor.getColumnIndex("start_location"));
				final String endLocation = cursor.getString(cursor.getColumnIndex("end_location"));
				final String cloudURL = cursor.getString(cursor.getColumnIndex("cloud_url"));
				// Item order matters: index 0 edits the note, and any other index deletes.
				String[] actions = { getString(R.string.note), getString(R.string.delete) };
				new AlertDialog.Builder(getActivity())
						.setItems(actions, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The row id is narrowed from long to int for the edit dialog; the
								// type and the cloud url go with it.
								if (which == 0) {
									((BookmarkListActivity) getActivity()).showEditDialog((int) id, type, cloudURL);
								} else {
									deleteAnnotation(id, startLocation, endLocation);
								}
							}
						}).show();
				return true;
			}
		});

		// initLoader reuses a running loader with the same id, so a recreated activity gets the
		// earlier cursor rather than a new query.
		Bundle args = getArguments();
		if (args != null && args.getParcelable(BOOK_URI) != null) {
			getActivity().getSupportLoaderManager().initLoader(
					BookmarkListActivity.BOOKMARK_LIST_VIEW_CURSOR_LOADER, args, this);
		}
	}

	/**
	 * With a cloud copy the row is only marked as deleted until the cloud has it; without one the
	 * row goes at once.
	 */
	private void deleteAnnotation(long id, String startLocation, String endLocation) {
		BookmarkListActivity host = (BookmarkListActivity) getActivity();
		// The host gets the row id as a string; only when it answers false is the row deleted here
		// through the provider by its id.
		if (!host.removeAnnotationFromCloud(startLocation, endLocation, String.valueOf(id))) {
			Uri bookmarksUri = DLReaderDataCommon.Bookmarks.getContentURI(host);
			host.getContentResolver().delete(ContentUris.withAppendedId(bookmarksUri, id), null, null);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri bookURI = args.getParcelable(BOOK_URI);
		// Shows one book's rows and hides those waiting for cloud deletion, so a marked row drops
		// out on the next load; for a book Uri ending in /12 the arguments are "12" and "0".
		String selection = String.format("(%s=?) AND (%s=?)", "book_id", "cloud_deletion_is_pending");
		String[] selectionArgs = { bookURI.getLastPathSegment(), "0" };
		return new CursorLoader(getActivity(), DLReaderDataCommon.Bookmarks.getContentURI(getActivity()),
				PROJECTION, selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves the old cursor open, because the loader owns its cursors and closes
		// them.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list does not
		// read a closed cursor.
		adapter.swapCursor(null);
	}
}
