package com.peldevo.reader;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.reader.jni.RMContentIterator;
import com.peldevo.reader.jni.RMLocation;
import com.peldevo.reader.jni.RMLog;
import com.peldevo.reader.jni.RMRange;
import com.peldevo.reader.jni.RMSearchFlags;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SearchResultsActivity extends ListActivity  {
	private static final String TAG = "DL Reader [SearchResultsActivity] ";
	
	private enum SearchDirection {
		Forwards, 
		Backwards,
		Spiral
	};
	
	/** The number of search results to attempt to load with each search. */
	private final int SEARCH_RESULTS_TO_GET = 20;
	
	/** The number of characters of context to provide when displaying each search result. */
	private final int CONTEXT_CHARS_TO_GET = 50;
	
	/** 
	 * Helper integer for use when adding or subtracting 1 from a value.
	 */
	private final int ONE = 1;
	
	/** Controls if more results exist after what has already been found going "forwards" in the document. */
	private boolean moreNextResults = true;
	
	/** Controls if more results exist after what has already been found going "backwards" in the document. */
	private boolean morePreviousResults = true;
	
	DLReaderApplication dlreader;
	
	/** The String we are searching for. */
	String searchTerm = null;
	
	/** The list adapter that populates our list displaying all of our search results. */
	ArrayAdapter<SearchResult> adapter = null;
	
	/** A list of all of our search results. */
	ArrayList<SearchResult> results = null;
	
	/** 
	 * A reference to a bold style, used for changing how our 
	 * search term appears in the {@link SearchResult} text.
	 * We create this style here so we don't have to recreate
	 * it for every search result to be displayed.
	 */
	TextAppearanceSpan bold = null;
	
	/** ProgressDialog displayed while searching. */
	ProgressDialog progress = null;
	
	/** 
	 * This view is added as the header in our {@link ListView} (with 
	 * {@link ListView#addHeaderView(View)} when the user does a
	 * search. If the search results don't fit on one screen, the user 
	 * will have to scroll back to view the rest of his results.
	 * 
	 * This view also acts as a button. When clicked, it performs another
	 * search to search for more matches.
	 */
	View header = null;
	
	/**
	 * This view is added as the footer in our {@link ListView} (with 
	 * {@link ListView#addFooterView(View)} when the user does a
	 * search. If the search results don't fit on one screen, the user 
	 * will have to scroll down to view the rest of his results.
	 * 
	 * This view also acts as a button. When clicked, it performs another
	 * search to search for more matches.
	 */
	View footer = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.searchresultlist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.search_titlebar);
        
        dlreader = (DLReaderApplication)getApplication();
        dlreader.initializeRMSDK();
        
        TextView cancel = (TextView) findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				}
		);
		
        handleIntent(getIntent());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (dlreader.isClassroomMode()) {
        	dlreader.checkForClassroomLogout(this);
        }
    }
       
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }
    
    /**
     * Helper method to handle all Intents going to {@link SearchResultsActivity}.
     * Handling a Intent is really looking if there is a String in the Intent that we need
     * to search for.
     * 
     * @param intent The intent going to {@link SearchResultsActivity}. We're most interested in
     * if it contains a String to search for or not.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchTerm = intent.getStringExtra(SearchManager.QUERY);

            // A new term starts from the current screen with an empty list and fresh rows.
            if (adapter != null) {
                adapter.clear();
            }
            moreNextResults = true;
            morePreviousResults = true;
            if (header != null) {
                getListView().removeHeaderView(header);
                header = null;
            }
            if (footer != null) {
                getListView().removeFooterView(footer);
                footer = null;
            }

    	    // One span instance is shared by every result created in this search.
    	    bold = new TextAppearanceSpan(SearchResultsActivity.this, R.style.Bold);
    	    
            Runnable showProgress = new ProgressWithCancel();
            // The dialog must be created on the UI thread. The search is queued separately, so the
            // dialog can appear and be cancelled while it runs.
            runOnUiThread(showProgress);
        	
            // Submit the search as a separate operation so that the ProgressDialog is
            // displayed on the screen and the UI thread isn't blocked.
            // We can't run the ProgressDialog after our search is complete since the user
            // won't have anything to cancel our search in the meantime, thus they would 
            // have to wait for all search results to complete.
            Runnable searchRunnable = new SearchRunnable(SearchDirection.Spiral);
            DLReaderApplication.submitRMSDKOperation(searchRunnable);
        }
    }
    
    /**
     * Helper method used to add a header to our {@link ListView}, allowing the user
     * to load more search results.
     */
    private void addHeader() {
    	// This guard makes repeat searches reuse the single header, so rows are not stacked up.
    	if (header == null) {
    		header = createHeaderFooterView(true);
    		getListView().addHeaderView(header);
    	}
    }
    
    /**
     * Helper method used to add a footer to our {@link ListView}, allowing the user
     * to load more search results.
     */
    private void addFooter() {
    	if (footer == null) {
    		footer = createHeaderFooterView(false);
    		getListView().addFooterView(footer);
    	}
    }
    
    /** 
     * Helper method used to create a footer or header to our ListView. This footer 
     * can be used as an interactive button. When the user presses it, more
     * {@link SearchResult}'s are loaded and displayed in the list.
     * 
     * @param isHeader True if we want this view to be created for use as a header,
     * false if we want it to be created for use as a footer.
     * @return The view that is used to display the footer or header.
     */
    private View createHeaderFooterView(boolean isHeader) {
    	View view = getLayoutInflater().inflate(R.layout.searchheaderfooter, null);
    	// This is a final copy so the anonymous click listener can read it.
    	final boolean finalIsHeader = isHeader;
    	view.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
                Runnable showProgress = new ProgressWithCancel();
                runOnUiThread(showProgress);
		    	
				Runnable getMoreSearchResults = null;
				
				// The header loads earlier matches and the footer loads later ones. Both show a
				// new progress dialog and queue work on the RMSDK thread.
				if (finalIsHeader) {
					getMoreSearchResults = new SearchRunnable(SearchDirection.Backwards);
				} else {
					getMoreSearchResults = new SearchRunnable(SearchDirection.Forwards);
				}
				DLReaderApplication.submitRMSDKOperation(getMoreSearchResults);
			}
    	});
    	TextView load = (TextView) view.findViewById(R.id.search_header_footer);
    	load.setText(R.string.load_more_results);
    	return view;
    }
    
    /**
     * Searches this thread's book for occurrences of the String <code>strToFind</code> 
     * from <code>startLocStr</code> until <code>endLocStr</code> is reached or 
     * <code>maxOccurencesToFind</code> have been found, or the search is no longer allowed.
     * The search will stop when any of these conditions are met. 
     * 
     * As each result is found, the context of the search is created to show the user what 
     * the surrounding text around the given search result is. <code>contextCharsToGet</code>
     * defines how much context to display around each given search result. Note that 
     * each found search result is highlighted in its context.
     * 
     * This implementation runs the search in the "forward" direction (towards the end of
     * the document).
     * 
     * @param startLocStr The String location of the document where the search starts.
     * @param endLocStr The String identifying where the search should end. 
     * @param flags Flags for RM to search with.
     * @param strToFind The text we want to find in the document and show results for.
     * @param maxOccurencesToFind Once we've found this many results, stop searching.
     * @param contextCharsToGet The number of characters of context to display around each
     * search result.
     * @return An ArrayList of SearchResults, with each SearchResult's context highlighting 
     * <code>strToFind</code>, or null if nothing was found.
     */
    public ArrayList<SearchResult> searchTextForwards(String startLocStr, 
    										 String endLocStr, 
    										 int flags, 
    										 String strToFind, 
    										 int maxOccurencesToFind,
    										 int contextCharsToGet) {
    	int occurencesFound = 0;
    	ArrayList<SearchResult> results = null;
    	
    	String currentLocation = startLocStr;
    	
    	// Loop while we still have more of our book to search, 
    	// as long as we're not looking backwards and only while 
    	// we have not found enough matches.
    	while (dlreader.currentBook.compareLocations(currentLocation, endLocStr) < 0 && 
    		   (RMSearchFlags.BACK & flags) == 0 && 
    		   occurencesFound < maxOccurencesToFind &&
    		   dlreader.currentBook.isSearchAllowed()) {
    		
    		RMLog.d(TAG, "Searching between:\n\t" + 
    							 currentLocation + " and\n\t" +
    							 endLocStr      + "for\n\t" + 
    							 strToFind);
    		
    		RMRange range = dlreader.currentBook.search(currentLocation, endLocStr, flags, strToFind);

    		// Get our SearchResult from the RMRange for our found result.
    		SearchResult result = createSearchResultFromRange(strToFind, range, contextCharsToGet);
    		
    		if (result != null) {
    			if (results == null) {
    				results = new ArrayList<SearchResult>();
    			}
    			
    			occurencesFound++;
    			results.add(result);
    			
    			// Ensure the next search picks up starting right after the current search result.
    			try {
        			// If reading the end location fails, currentLocation stays the same, and the
        			// next pass can find the same match again until the count limit is reached.
        			currentLocation = result.getEndLocation();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		} else {
    			// We found no additional search results, thus we should stop attempting to find 
    			// new search results with our current search parameters/flags, and simply jump 
				// to the end of the search range.
    			currentLocation = endLocStr;
    		}
    	}

    	return results;
    }
    
    /**
     * Searches this thread's book for occurrences of the String <code>strToFind</code> 
     * from <code>startLocStr</code> back until <code>endLocStr</code> is reached or 
     * <code>maxOccurencesToFind</code> have been found, or the search is no longer allowed.
     * The search will stop when any of these conditions are met. 
     * 
     * As each result is found, the context of the search is created to show the user what 
     * the surrounding text around the given search result is. <code>contextCharsToGet</code>
     * defines how much context to display around each given search result. Note that 
     * each found search result is highlighted in its context.
     * 
     * This implementation runs the search in the "backwards" direction (towards the beginning of
     * the document).
     * 
     * @param startLocStr The String location of the document where the search starts.
     * @param endLocStr The String identifying where the search should end. 
     * @param flags Flags for RM to search with.
     * @param strToFind The text we want to find in the document and show results for.
     * @param maxOccurencesToFind Once we've found this many results, stop searching.
     * @param contextCharsToGet The number of characters of context to display around each
     * search result.
     * @return An ArrayList of SearchResults in document order, with each SearchResult's context 
     * highlighting <code>strToFind</code>, or null if nothing was found.
     */
    public ArrayList<SearchResult> searchTextBackwards(String startLocStr, 
    										 String endLocStr, 
    										 int flags, 
    										 String strToFind, 
    										 int maxOccurencesToFind,
    										 int contextCharsToGet) {
    	int occurencesFound = 0;
    	ArrayList<SearchResult> results = null;

    	String currentLocation = startLocStr;
    	
    	// Loop while we still have more of our book to search, 
    	// as long as we're looking backwards and only while 
    	// we have not found enough matches.
    	while (dlreader.currentBook.compareLocations(endLocStr, currentLocation) < 0 &&
    		   (RMSearchFlags.BACK & flags) != 0 &&
    		   occurencesFound < maxOccurencesToFind && 
    		   dlreader.currentBook.isSearchAllowed()) {
    		
    		RMLog.d(TAG, "Searching between:\n\t" + 
					 currentLocation + " and\n\t" +
					 endLocStr      + "for\n\t" + 
					 strToFind);
    		
    		RMRange range = dlreader.currentBook.search(currentLocation, endLocStr, flags, strToFind);

    		// Get our SearchResult from the RMRange for our found result.
    		SearchResult result = createSearchResultFromRange(strToFind, range, contextCharsToGet);
    		
    		if (result != null) {
    			if (results == null) {
    				results = new ArrayList<SearchResult>();
    			}
    			
    			occurencesFound++;
    			// Each match is inserted at the front, so a multi-result backward search still
    			// returns its matches in document order.
    			results.add(0, result);
    			
    			// Ensure the next search picks up starting right before the current search result.
    			try {
    				currentLocation = result.getStartLocation();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		} else {
    			// We found no additional search results, thus we should stop attempting to find 
    			// new search results with our current search parameters/flags, and simply jump 
				// to the end of the search range.
    			currentLocation = endLocStr;
    		}
		}

    	return results;
    }
    
    /**
     * Helper method for creating a {@link SearchResult} from an {@link RMRange}.
     * This {@link SearchResult} is used to provide informational text to 
     * the users. This text will guide the user in selecting specific 
     * {@link SearchResult}'s.
     * 
     * @param textSearchedFor The text we search for.
     * @param searchResultRange {@link RMRange} representing our found search result.
     * @param contextCharsToGet The number of characters of context to display around each
     * search result. 
     * @return The {@link SearchResult} that provides information about this found search 
     * result to the users.
     */
    private SearchResult createSearchResultFromRange(String textSearchedFor, RMRange searchResultRange, 
    		int contextCharsToGet) {
    	SearchResult result = null;
    	
    	// The range is null when there are no more search results.
		if (searchResultRange != null) {
			RMLocation rangeStartLocation = null;
			try{
				rangeStartLocation = searchResultRange.getStartLocation();
				RMLog.d(TAG, "Found a result at page " + rangeStartLocation.getPagePosition());
				RMLog.d(TAG, "\tLocation: " + rangeStartLocation.getBookmark());
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown from RMLocation.getBookmark()!", e);
			}
			
			// Get the context for this search result, to help inform the user what each search 
			// result is all about.
			String contextBeforeLocation = getContextBeforeLocation(rangeStartLocation, contextCharsToGet);
			
			RMLocation rangeEndLocation = null;
			try{ 
				rangeEndLocation = searchResultRange.getEndLocation();
				RMLog.d(TAG, "Found a result at page " + rangeEndLocation.getPagePosition());
				RMLog.d(TAG, "\tLocation: " + rangeEndLocation.getBookmark());
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown from RMRange.getLocation()!", e);
			}

			// The after-context is measured from the start of the match, so it includes the match
			// text itself. This places the highlight right after contextBeforeLocation.
			String contextAfterLocation = getContextAfterLocation(rangeStartLocation, 
																  textSearchedFor.length() + contextCharsToGet);
			
			try {
				
				SpannableString context = new SpannableString(contextBeforeLocation + contextAfterLocation);
				// The highlighted span assumes the matched text has the same length as
				// textSearchedFor. With whitespace collapsed or accents ignored, the bold part can
				// cover slightly different characters.
				context.setSpan(bold, 
								contextBeforeLocation.length(), 
								contextBeforeLocation.length() + textSearchedFor.length(), 
								0);
				
				result = new SearchResult(rangeStartLocation.getBookmark(), 
   						 				  rangeEndLocation.getBookmark(), 
   						 				  (int)rangeStartLocation.getPagePosition(), 
   						 				  context);
				
			} catch (Exception e) {
				Log.e(TAG, "Error creating new SearchResult", e);
			} finally {
				rangeEndLocation.release();
				rangeStartLocation.release();
				searchResultRange.release();
			}
		}
    	
    	return result;
    }
    
    /**
     * Helper method for getting the text before <code>location</code>. 
     * 
     * @param location The location having its context extracted.
     * @param amountOfContextToGet The number of characters before our Location we want.
     * @return The String consisting of the text <code>amountOfContextToGet</code> before 
     * <code>location</code>. If <code>location</code> is <code>null</code>, then 
     * an empty String is returned.
     */
    private String getContextBeforeLocation(RMLocation location, int amountOfContextToGet) {
    	String previousChars = "";
		if (location != null) {
            RMContentIterator iterator = dlreader.currentBook.getContentIterator(location);
            previousChars = iterator.getPreviousNCharsAndCollapseWhitespace(amountOfContextToGet);
            iterator.release();
		}
    	return previousChars;
    }
    
    /**
     * Helper method for getting the text after <code>location</code>. 
     * 
     * @param location The location having its context extracted.
     * @param amountOfContextToGet The number of characters after our Location we want. This length 
     * includes the length of our search String, to ensure that the length of our search String 
     * matches the length of our returned search result's highlight in the result's context.
     * @return The String consisting of the text <code>amountOfContextToGet</code> after 
     * <code>location</code>. If <code>location</code> is <code>null</code>, then 
     * an empty String is returned.
     */
    private String getContextAfterLocation(RMLocation location, int amountOfContextToGet) {
    	String nextChars = "";
		if (location != null) {
            RMContentIterator iterator = dlreader.currentBook.getContentIterator(location);
            nextChars = iterator.getNextNCharsAndCollapseWhitespace(amountOfContextToGet);
            iterator.release();
		}
    	return nextChars;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Clicking the header/footer gives this call an id of -1, we don't want to respond 
    	// to that id. If the user clicks a search result, we want to then jump to 
    	// that searcher result.
    	if (id >= 0) {
    		// The clicked position needs to be adjusted depending on if a header has been loaded
    		int realPosition = position;
    		if (header != null) {
    			realPosition--;
    		}
    		// Construct a new Intent with the selected search result's startLocation and endLocation
        	SearchResult result = results.get(realPosition);
        	String resultStartLocation = null;
        	String resultEndLocation = null;
        	try {
        		// Retrieve the location information from the selected result.
        		resultStartLocation = result.getStartLocation();
        		resultEndLocation = result.getEndLocation();
        	} catch (Exception ex) {
        		RMLog.d(TAG, "Could not get the start location from the range");
        	}
        	// Without both locations, the activity still finishes but sets no result, so the
        	// caller gets no jump target.
        	if (!TextUtils.isEmpty(resultStartLocation) && !TextUtils.isEmpty(resultEndLocation)) {
        		Intent intent = new Intent();
        		intent.putExtra("SearchResult", true);
        		intent.putExtra("StartLocation", resultStartLocation);
        		intent.putExtra("EndLocation", resultEndLocation);
        		setResult(RESULT_OK, intent);
        	}
    		SearchResultsActivity.this.finish();
    	}
    }
    
    /** Returns true on API levels 11 to 13, where the result context is set as plain text. */
		private static boolean needsHoneycombFix() {
			// If reflection fails, version stays at 3, which falls outside 11 to 13, so styled
			// text is used.
			int version = 3;
			try {
				Class<?> build = Class.forName("android.os.Build$VERSION");
				Field sdk_int = build.getField("SDK_INT");
				version = sdk_int.getInt(sdk_int);
			} catch (Exception e) {}
			return version >= 11 && version <= 13;
		}

    /**
     * This class/Adapter displays each of our {@link SearchResult}'s in our ListView. The Adapter
     *  renders each {@link SearchResult} to be in a 2 line format, with the first line being what 
     *  page number the result is found on and the second line being what the context of the found 
     *  text is.
     * 
     */
    private class SearchResultAdapter extends ArrayAdapter<SearchResult> {

        private ArrayList<SearchResult> results;

        public SearchResultAdapter(Context context, int textViewResourceId, ArrayList<SearchResult> results) {
                super(context, textViewResourceId, results);
                this.results = results;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.searchresultitem, null);
                }
                SearchResult result = results.get(position);
                if (result != null) {
                    TextView context = (TextView) v.findViewById(R.id.search_result_context);
                    if(context != null) {
                    	if(!needsHoneycombFix()) {
                    		context.setText(result.getContext());
                    	} else {
                    		// On these API levels the span is dropped, and the context is shown
                    		// without the bold highlight.
                    		context.setText(result.getContext().toString());	// workaround to an android bug
                    	}
                    }
                    TextView pageNumber = (TextView) v.findViewById(R.id.search_result_page_number);
                    if (pageNumber != null) {
                    	pageNumber.setText(Integer.toString(result.getPageNumber()));
                    }
                }
                return v;
        }
    }
    
    /**
     * Simple Runnable that does all of the work searching and displaying 
     * our {@link SearchResult}'s.
     */
    private final class SearchRunnable implements Runnable {

    	private SearchDirection searchDirection = null;

    	public SearchRunnable(SearchDirection searchDirection){
    		this.searchDirection = searchDirection;
    	}

    	public void run() {
    		// Cleared first so that an earlier cancel, which set this to false, does not stop the
    		// new search before its first pass.
    		dlreader.currentBook.setSearchAllowed(true);
    		int newSearchResultsFound = 0;
    		String nextSearchStart = null, previousSearchStart = null;

    		// If we already have search results found, pick up searching where those results left off.
    		// Otherwise, start searching at the current screen.
    		if(results != null && results.size() > 0) {
    			// Results are held in document order, so the last entry bounds the forward side
    			// and the first entry bounds the backward side of what has been searched.
    			nextSearchStart = results.get(results.size()-1).getEndLocation();
    			previousSearchStart = results.get(0).getStartLocation();
    		} else {
    			nextSearchStart = dlreader.currentBook.getStartOfCurrentScreen();
    			previousSearchStart = nextSearchStart;
    		}

    		ArrayList<SearchResult> previousResults = new ArrayList<SearchResult>();
    		ArrayList<SearchResult> nextResults = new ArrayList<SearchResult>();
    		// If no start location is available, no search runs. The UI update below still runs,
    		// so the progress dialog is dismissed and the "no results" text is shown.
    		if (!TextUtils.isEmpty(nextSearchStart) && !TextUtils.isEmpty(previousSearchStart)) {
    			if(searchDirection.equals(SearchDirection.Forwards)) {
    				// Keep finding more search results as long as we don't get canceled, 
    				// there are more results to find and we have not found a large number of 
    				// results.
    				while (dlreader.currentBook.isSearchAllowed() && moreNextResults && 
    						newSearchResultsFound < SEARCH_RESULTS_TO_GET) {
    					ArrayList<SearchResult> currentResult = null;
    					try {
    						currentResult = searchTextForwards(
    								nextSearchStart,
    								dlreader.currentBook.getEndLocation(),
    								RMSearchFlags.IGNORE_ACCENTS,
    								searchTerm,
    								1,
    								CONTEXT_CHARS_TO_GET);
    					} catch (Exception ex) {
    						ex.printStackTrace();
    					}
    					if(currentResult != null){
    						if(currentResult.size() != 0){
    							newSearchResultsFound++;
    							nextResults.addAll(currentResult);
    							try {
    								// Each call returns at most one result, so index 0 is the
    								// match just found. The next forward search starts at its end
    								// location, so the same match is not returned again.
    								nextSearchStart = currentResult.get(0).getEndLocation();
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    						}
    					}else if(currentResult == null && dlreader.currentBook.isSearchAllowed()){
    						moreNextResults = false;
    					}
    				}
    			}else if(searchDirection.equals(SearchDirection.Backwards)){
    				// Keep finding more search results as long as we don't get canceled, 
    				// there are more results to find and we have not found a large number of 
    				// results.
    				while (dlreader.currentBook.isSearchAllowed() && morePreviousResults && 
    						newSearchResultsFound < SEARCH_RESULTS_TO_GET) {
    					ArrayList<SearchResult> currentResult = null;
    					try {
    						currentResult = searchTextBackwards(
    								previousSearchStart,
    								dlreader.currentBook.getBeginningLocation(),
    								RMSearchFlags.IGNORE_ACCENTS | RMSearchFlags.BACK,
    								searchTerm,
    								1,
    								CONTEXT_CHARS_TO_GET);
    					} catch (Exception ex) {
    						ex.printStackTrace();
    					}
    					
    					if(currentResult != null){
    						if(currentResult.size() != 0){
    							newSearchResultsFound++;
    							previousResults.addAll(0, currentResult);
    							try {
    								// Backward searches resume at the start of the earliest match
    								// found, which moves the window toward the beginning of the
    								// book.
    								previousSearchStart = currentResult.get(0).getStartLocation();
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    						}
    					}else if(currentResult == null && dlreader.currentBook.isSearchAllowed()){
    						morePreviousResults = false;
    					}
    				}
    			}else if(searchDirection.equals(SearchDirection.Spiral)){
    				// Keep finding more search results as long as we don't get canceled, 
    				// there are more results to find and we have not found a large number of 
    				// results.
    				int iteration = 0; //count loop iterations. 
    				while (dlreader.currentBook.isSearchAllowed() && (morePreviousResults || moreNextResults) && 
    						newSearchResultsFound < SEARCH_RESULTS_TO_GET) {

    					// We alternate doing a search backwards and then a search forwards, 
    					// this allows us to get results that are closer (surrounding) to 
    					// where the user is in the document first, instead of finding 
    					// all of the results in one direction before searching the other
    					// direction.
    					//
    					// However, only search in a direction if we have more results 
    					// in that direction. There is no point searching there if we 
    					// know we don't have any more results to find.
    					boolean searchForward = false; // Assume we're searching backwards. We'll start there.
    					// Even passes prefer backwards and odd passes prefer forwards. When one
    					// direction is exhausted, every pass falls through to the other direction.
    					// For example, with no earlier matches, all 20 passes search forwards.
    					if (iteration % 2 == 0) {
    						// If we have previous results, search there.
    						if (morePreviousResults){
    							searchForward = false;
    						} else {
    							searchForward = true;
    						}
    					} else {
    							// Search forwards only if we have next results.
    							// Else, search backwards.
        						if(moreNextResults){
        							searchForward = true;
        						}else{
        							searchForward = false;
        						}
    					}
    					
    					if (searchForward == false) {
    						ArrayList<SearchResult> currentResult = null;
    						try {
    							currentResult = searchTextBackwards(
                                        previousSearchStart,
                                        dlreader.currentBook.getBeginningLocation(),
                                        RMSearchFlags.IGNORE_ACCENTS | RMSearchFlags.BACK,
                                        searchTerm,
                                        1,
                                        CONTEXT_CHARS_TO_GET);
    						} catch (Exception ex) {
    							ex.printStackTrace();
    						}
    						if(currentResult != null){
    							if(currentResult.size() != 0){
    								newSearchResultsFound++;
    								previousResults.addAll(0, currentResult);
    								try {
    									previousSearchStart = currentResult.get(0).getStartLocation();
    								} catch (Exception e) {
    									e.printStackTrace();
    								}
    							}
    						}else if(currentResult == null && dlreader.currentBook.isSearchAllowed()){
    							morePreviousResults = false;
    						}
    					} else if (searchForward == true) {
    						ArrayList<SearchResult> currentResult = null;
    						try {
    							currentResult = searchTextForwards(
                                        nextSearchStart,
                                        dlreader.currentBook.getEndLocation(),
                                        RMSearchFlags.IGNORE_ACCENTS,
                                        searchTerm,
                                        1,
                                        CONTEXT_CHARS_TO_GET);
    						} catch (Exception ex) {
    							ex.printStackTrace();
    						}
    						if(currentResult != null){
    							if(currentResult.size() != 0){
    								newSearchResultsFound++;
    								nextResults.addAll(currentResult);
    								try {
    									nextSearchStart = currentResult.get(0).getEndLocation();
    								} catch (Exception e) {
    									e.printStackTrace();
    								}
    							}
    						}else if(currentResult == null && dlreader.currentBook.isSearchAllowed()){
    							moreNextResults = false;
    						}
    					}
    					iteration++;
    				}
    			}
    		}

    		Runnable dismissProgressUpdateList = new Runnable() {

    			public void run() {
    				// A user cancel may already have dismissed the dialog and set this to null.
    				if (progress != null && progress.isShowing()) {
    					progress.dismiss();
    					progress = null;
    				}

    				addHeader();
    				addFooter();

    				// The adapter is created around this same list object, so later insert and add
    				// calls on the adapter also update results.
    				if (results == null) {
    					results = new ArrayList<SearchResult>();
    				}

    				if (adapter == null) {
    					adapter = new SearchResultAdapter(SearchResultsActivity.this, R.layout.searchresultitem, results);
    					setListAdapter(adapter);
    				}
    				// Add these results to the front of all search results found already.
    				for (int i = 0; i < previousResults.size(); i++) {
    					// This inserts from the last element to the first, each at index 0, so
    					// previousResults keeps its document order at the front of the list. For
    					// example, [a, b] is inserted as b and then a, giving a, b, and then the
    					// existing results.
    					adapter.insert(previousResults.get(previousResults.size()-(i+1)), 0);
    				}
    				// Add these results to the end of all search results found already.
    				for (int i = 0; i < nextResults.size(); i++) {
    					adapter.add(nextResults.get(i));
    				}
    				updateHeaderFooter();

    				// Make the list reflect the found data
    				adapter.notifyDataSetChanged();
    				getListView().invalidate();
    				// After a backward-only load, the first new rows are pushed in above the old
    				// ones. Selecting index previousResults.size(), counted with the header as row
    				// 0, keeps the first previously shown result at the top of the screen.
    				if(previousResults.size() != 0 && nextResults.size() == 0){
    					int currentIndex = previousResults.size();
    					getListView().setSelectionFromTop(currentIndex, 0);
    				}
    			}

    			// When a direction is exhausted, its row stays in place as a count display but no
    			// longer acts as a button.
    			private void updateHeaderFooter() {
    				if (header != null) {
    					updateResultsView(header);
    					if (!morePreviousResults) {
    						// Remove the "load more..." indicator and click listener from the view
    						TextView textView = (TextView) header.findViewById(R.id.search_header_footer);
    						textView.setVisibility(View.GONE);
    						header.setOnClickListener(null);
    					}
    				}
    				if (footer != null) {
    					// With no matches at all, the footer is removed, and only the header shows
    					// the "no results" count.
    					if (getListAdapter().getCount() == 0) {
    						// If there are no search results, hide the "load more..." footer
    						getListView().removeFooterView(footer);
    					} else {
    						updateResultsView(footer);
    						if (!moreNextResults) {
    							// Remove the "load more..." indicator and click listener from the view
    							TextView textView = (TextView) footer.findViewById(R.id.search_header_footer);
    							textView.setVisibility(View.GONE);
    							footer.setOnClickListener(null);
    						}
    					}
    				}
    			}

    			private void updateResultsView(View v) {
    				TextView numberOfSearchResults = (TextView)v.findViewById(R.id.number_of_search_results);
    				StringBuilder numberOfResults = new StringBuilder();
                    // The count comes from the adapter, so it includes results from every earlier
                    // load, not just this run.
                    if (adapter == null || getListAdapter().getCount() == 0) {
                    	numberOfResults.append(getString(R.string.no_search_results));
                    } else {	
       					numberOfResults.append(Integer.toString(adapter.getCount()) + " ");
    					numberOfResults.append(getString(R.string.found_matches));
    				}
   					numberOfSearchResults.setText(numberOfResults.toString());
   					numberOfSearchResults.setVisibility(View.VISIBLE);
    			}
    		};
    		// List and view changes must happen on the UI thread. This run() executes on the RMSDK
    		// operation thread.
    		runOnUiThread(dismissProgressUpdateList);
    	}
    }
    
    private final class OnSearchCancelListener implements android.content.DialogInterface.OnCancelListener {

		public void onCancel(DialogInterface arg0) {
			// The search loops check isSearchAllowed on every pass, so clearing it here makes the
			// worker finish its current single search and then post whatever it has already found.
			dlreader.currentBook.setSearchAllowed(false);	// stops the running search loops
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
				progress = null;
			}
	    }
    }    
    
    private final class ProgressWithCancel implements Runnable {
		public void run() {
		    progress = new ProgressDialog(SearchResultsActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
	        progress.setMessage(getString(R.string.searching));
	        progress.show();
    	    // The listener is set after show(). A cancel through the dialog's back key, which
    	    // happens after this call, reaches OnSearchCancelListener.
    	    progress.setOnCancelListener(new OnSearchCancelListener()); 
		}
    }
}
