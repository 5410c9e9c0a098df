/*
 * Orders TextRanges by where they sit in the book. Start locations are compared through the book
 * adapter first, and end locations only break ties.
 */
package com.peldevo.reader;

import java.util.Comparator;

public class TextRangeComparator implements Comparator<TextRange> {

	private RMBookAdapter bookAdapter;

	public TextRangeComparator(RMBookAdapter book) throws IllegalArgumentException {
		if (book == null)
			throw new IllegalArgumentException();
		bookAdapter = book;
	}

	@Override
	public int compare(TextRange lhs, TextRange rhs) throws ClassCastException {
		int result;

		// Ranges that begin at the same bookmark are ordered by their end points instead, so the
		// shorter range sorts first.
		int startComparison = bookAdapter.compareLocations(lhs.getStartLocation(), rhs.getStartLocation());
		if(startComparison != 0) {
			result = startComparison;
		}
		else {
			int endComparison = bookAdapter.compareLocations(lhs.getEndLocation(), rhs.getEndLocation());
			result = endComparison;
		}

		return result;
	}

}
