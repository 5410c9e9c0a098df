package com.peldevo.reader;

import com.peldevo.cloud.Annotation;

import java.util.Comparator;

/**
 * A Comparator class for Highlight annotations.  This class also ensures that
 * the input Annotations are highlight annotations.
 *
 */
public class HighlightComparator implements Comparator<Annotation> {
	
	private TextRangeComparator rangeComparator;
	
	/**
	 * Constructs a new HighlightComparator;
	 * 
	 * @param book The book associated with the highlight to be compared.
	 */
	public HighlightComparator(RMBookAdapter book) throws IllegalArgumentException {
		// A book is required because the range comparison depends on it.
		if(book==null)
			throw new IllegalArgumentException();
		rangeComparator = new TextRangeComparator(book);
	}
	
	@Override
	public int compare(Annotation lhs, Annotation rhs) throws ClassCastException {
		// Both sides must have the exact type "highlight". The method throws
		// IllegalArgumentException, not the ClassCastException it declares. A null annotation or a
		// null type throws NullPointerException.
		if (!lhs.getAnnotationType().equals("highlight")
				|| !rhs.getAnnotationType().equals("highlight")) {
			throw new IllegalArgumentException("Annotations must be highlights.");
		} else {
			TextRange lhRange = new TextRange(lhs.getStartLocation(), lhs.getEndLocation());
			TextRange rhRange = new TextRange(rhs.getStartLocation(), rhs.getEndLocation());
			return rangeComparator.compare(lhRange, rhRange);
		}
	}
}
