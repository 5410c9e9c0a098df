package com.peldevo.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.peldevo.reader.jni.RMTocItem;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeViewList;

/** TOC Activity.  Displays the table of contents for EPUB books. */
public class TocActivity extends Activity {

	TreeBuilder<RMTocItem> tableOfContents;
	TreeViewList vTocTree;
	DLReaderApplication dlreader;
	// Indexes into the text_sizes array
	static final int XLARGE_FONT_SIZE = 0;
	static final int LARGER_FONT_SIZE = 1;
	static final int LARGE_FONT_SIZE = 2;
	static final int NORMAL_FONT_SIZE = 3;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.toc); // Set the file which controls the activity's layout.

		// Need to initializeSDK here too because when all activities are closed, the application is unloaded from memory and we need to reinitialize it.
		dlreader = (DLReaderApplication) getApplication();
		// This blocks the UI thread until the SDK task finishes.
		dlreader.initializeRMSDK();

		vTocTree = (TreeViewList) findViewById(R.id.tocTree);

		// Get the table of contents for the current book.
		Runnable getToc = new Runnable() {
			public void run() {
				// The table of contents must be read on the RMSDK thread, not the UI thread.
				tableOfContents = dlreader.currentBook.getTableOfContents();
			}
		};
		Future<?> futureToc = DLReaderApplication.submitRMSDKOperation(getToc);

		// Wait until we get the book's table of contents before continuing.
		try {
			// Execution failures are only logged; if tableOfContents is still null the activity
			// closes below.
			futureToc.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		if (tableOfContents == null) {
			finish();
			return;
		}
		
		// Calculate the font size to show table of contents text in, based on the screen size.
		float fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[LARGE_FONT_SIZE]);
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_SMALL) {
			fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[NORMAL_FONT_SIZE]);
		} 
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_NORMAL || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_UNDEFINED){
			fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[LARGE_FONT_SIZE]);
		} 
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				== Configuration.SCREENLAYOUT_SIZE_LARGE) {
			fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[LARGER_FONT_SIZE]);
		} 
		else {
			fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[XLARGE_FONT_SIZE]);
		}

		final TocAdapter<RMTocItem> adapter = new TocAdapter<RMTocItem>(this, tableOfContents.getManager(), tableOfContents.getNumberOfLevels(), fontSize);
		vTocTree.setAdapter(adapter);
		vTocTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// When the toc item is clicked, return the location we want to go to.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 indexes the currently visible list, so the lookup depends on the expanded
				// state at the time of the click.
				RMTocItem item = tableOfContents.getManager().getVisibleList().get(arg2);
				Intent data = new Intent();
				// The caller receives the location under the "Location" key with RESULT_OK.
				data.putExtra("Location", RMTocItemThreadAdapter.getLocation(item));
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();

                if (dlreader.isClassroomMode())
                    dlreader.checkForClassroomLogout(this);
	}

}
