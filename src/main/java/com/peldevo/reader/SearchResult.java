package com.peldevo.reader;

import android.text.SpannableString;

/**
 * Represent search result data.
 * 
 */
public final class SearchResult extends TextRange {

    private static final String TAG = "DL Reader [SearchResult] ";
    
    private int pageNumber;

    /**
     * The text preceding and following the search text. A search result is made up of three parts: text that precedes the
     * term searched for, the term searched for, and text that follows the term.
     */
    private SpannableString context;

    /**
     * 
     * @param startLocation Starting location of the result text.
     * @param endLocation Ending location of the result text.
     * @param pageNumber The page number, zero indexed.
     * @param context Indicate the text preceding and following the search result text.
     * @throws IllegalArgumentException 
     */
    public SearchResult(String startLocation, String endLocation, int pageNumber, SpannableString context) throws IllegalArgumentException {
        super(startLocation, endLocation);
        // Callers pass a zero-based page, but the stored and returned value is one-based: 0
        // becomes 1.
        this.pageNumber = pageNumber + 1;
        setContext(context);
    }

    /**
     * Returns the one-based page number, already shifted in the constructor.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Get the searched range of text with surrounding text.
     */
    public SpannableString getContext() {
        // Never null, because setContext replaces null with an empty string.
        return context;
    }

    /**
     * Set the searched range of text with surrounding text.
     * 
     * @param context The searched range of text with surrounding text.
     */
    public void setContext(SpannableString context) {
        // A null context is replaced by an empty SpannableString so getContext callers need no
        // null check.
        if (context != null) {
            this.context = context;
        } else {
            this.context = new SpannableString("");
        }
    }
}
