package com.peldevo.reader;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMLocation;
import com.peldevo.reader.jni.RMLog;
import com.peldevo.reader.jni.RMRangeInfo;

import java.util.ArrayList;

/*
 A TextRange represents a span of text that may be empty (the start and
 end points are the same), or any contiguous range of text.  It has no
 inherent order removed from the text as the start and end points are
 independent.  It isn't necessary for the TextRange to "make sense" at
 instantiation - an invalid location doesn't cause a problem here.
 
 TextRanges hold a string representation of the start and end points because
 a long-term TextRange object shouldn't hold on to RMLocation objects.  The
 RMBook object should be opened by the caller; getTextBoxes looks up the start
 and end RMLocation objects by bookmark.  The text boxes are returned.
 */
public class TextRange {

	private static final String TAG = "DL Reader [TextRange] ";
        /**
         * With a margin of zero, boxes are merged only when they touch or overlap.
         */
        private static final int TEXT_BOX_CLUMPING_MARGIN = 0;
        
	private String startLocation;
	private String endLocation;
	private Color color;

	/** Maintains start location, end location and color of TextRange. */
	public TextRange(String startLocation, String endLocation, Color color) throws IllegalArgumentException {
		setStartLocation(startLocation);
		setEndLocation(endLocation);
		setColor(color);
	}

	/** Maintains start location and end location of TextRange. */
	public TextRange(String startLocation, String endLocation) throws IllegalArgumentException {
		this(startLocation, endLocation, null);
	}

	@Override
	public boolean equals(Object input) {
		boolean result = true;
		
		if(input == this) {
			return true;
		}
		if(input == null) {
			return false;
		}
		if(input.getClass() != this.getClass()) {
			return false;
		}
		// Both locations are checked non-empty by the constructor, so this null check only guards
		// against a subclass.
		if(this.getStartLocation() == null || this.getEndLocation() == null) {
			return false;
		}

		TextRange inputLocation = (TextRange)input;
		
		// This compares the bookmark strings as text, not positions in the book, so two bookmarks
		// for the same spot may be unequal.
		int startComparison = this.getStartLocation().compareTo(inputLocation.getStartLocation());
		int endComparison = this.getEndLocation().compareTo(inputLocation.getEndLocation());
		
		if(startComparison == 0 && endComparison == 0)
			RMLog.d(TAG, "text ranges equal");
		else {
			RMLog.d(TAG, "text ranges not equal");
			result = false;
		}

		return result;
	}

	@Override
	public int hashCode() {
		RMLog.d(TAG, "HashCode");
		int result = 1;
		// This matches equals, which uses the same two location strings.
		result = 31 * result + ( this.getStartLocation() == null ? 0 : this.getStartLocation().hashCode());
		result = 31 * result + ( this.getEndLocation() == null ? 0 : this.getEndLocation().hashCode());
		return result;
	}

        /** String representation of the location of the start of the range. */
	public String getStartLocation() {
		return startLocation;
	}

	private void setStartLocation(String startLocation)
					throws IllegalArgumentException {
		// Both null and "" are rejected, so a constructed range always has two non-empty
		// locations.
		if (TextUtils.isEmpty(startLocation))
			throw new IllegalArgumentException("startLocation was null or empty");
		this.startLocation = startLocation;
	}

        /** String representation of the location of the end of the range. */
	public String getEndLocation() {
		return endLocation;
	}

	private void setEndLocation(String endLocation)
					throws IllegalArgumentException {
		if (TextUtils.isEmpty(endLocation))
			throw new IllegalArgumentException("endLocation was null or empty");
		this.endLocation = endLocation;
	}

	/** May be null. */
	public Color getColor() {
		return color;
	}

	/** OK to set color to null. */
	public void setColor(Color color) {
		this.color = color;
	}

	/** Give a book instance and I'll build the list of rectangles you need. */
	public ArrayList<RectF> getTextBoxes(RMBook book, boolean withTransform) throws IllegalArgumentException {
		ArrayList<RectF> results = new ArrayList<RectF>();
                RMLocation start = null, end = null;
                RMRangeInfo info = null;
                
                try {
                    start = book.getLocationFromBookmark(startLocation);
                    end = book.getLocationFromBookmark(endLocation);
                    info = book.getRangeInfo(start, end);
                    
                    // Each box is compared only with the last result, so merging relies on the SDK
                    // returning boxes in reading order.
                    for (int i = 0; i < info.getBoxCount(); i++) {
                            RectF box = info.getBox(i, withTransform);
                            boolean combinedWithPrevious = false;
                           
                            // SDK returns one physical highlighted rectangle as several rectangles
                            // Implement a simple algorithm:
                            //   If the new rectangle shares a "line" with the last rectangle in
                            //   the ArrayList, combine the new rectangle with the last rectangle, store
                            //   the combination in the last element of the ArrayList, and ignore
                            //   the new rectangle.  The assumption is that each line has only one 
                            //   rectangle to represent a line in the range, and that lines are
                            //   discussed in order.
                            // Things that match this algorithm have the same width and adjacent top/bottom
                            //   or the same height and adjacent left/right.
                            // Consider userspace y values are "increasing" going down.  (increasing left to right, as well)
                            // Fairly intuitive: [touching OR overlapping]:
                            
                            if(!results.isEmpty()) {
                                RectF previousBox = results.get(results.size() - 1);
                                RectF comboBox = new RectF(box);

                                // After the union, the combined width equals the new box's width
                                // only when the previous box lies within the new box's horizontal
                                // span.
                                comboBox.union(previousBox);
                                boolean boxesCoincide = false;
                                
                                if(comboBox.width() == box.width() && previousBox.width() == box.width()) {           // Same Width
                                    if(previousBox.top < box.top) {             // prev on top
                                        // For example, previous top 0 and bottom 10, new top 10:
                                        // the gap is 0, which is within the margin, so the boxes
                                        // merge.
                                        if(box.top - previousBox.bottom <= TEXT_BOX_CLUMPING_MARGIN)
                                            boxesCoincide = true;
                                    }
                                    else if(box.top < previousBox.top) {       // new on top
                                        if(previousBox.top - box.bottom <= TEXT_BOX_CLUMPING_MARGIN)
                                            boxesCoincide = true;     
                                    }
                                    else {
                                        boxesCoincide = true;           // perfect match
                                    }                
                                }
                                else if(comboBox.height() == box.height()) {// Same Height
                                    if(previousBox.left < box.left) {       // prev on left
                                        if(box.left - previousBox.right <= TEXT_BOX_CLUMPING_MARGIN)
                                            boxesCoincide = true;
                                    }
                                    else if(box.left < previousBox.left) {   // new on left
                                        if(previousBox.left - box.right <= TEXT_BOX_CLUMPING_MARGIN)
                                            boxesCoincide = true;      
                                    }
                                    else {
                                        boxesCoincide = true;           // perfect match
                                    }
                                }

                                if(boxesCoincide) {
                                        // Updating the stored rectangle in place widens it, so
                                        // later boxes are compared against the merged box.
                                        previousBox.set(comboBox);
                                        combinedWithPrevious = true;
                                }
                            }
                            if(!combinedWithPrevious)
                                results.add(box);
                    }	
                   
                }
		catch (Exception e) {
			Log.e(TAG, "Exception thrown constructing RMLocation!", e);
			// The original exception is logged but not chained, so callers see only this message.
			throw new IllegalArgumentException("Error getting text boxes for specified RMBook");
		}
                finally {
                    // Releasing in finally frees the native objects on both success and failure;
                    // each may be null if an earlier call threw.
                    if(end != null) 
                        end.release();

                    if(start != null) 
                        start.release();

                    if(info != null) 
                        info.release();
                }
                return results;
	}

	public enum SetComparison { Disjoint, Equivalent, Superset, Subset, Intersection, Adjoined };
    
    /** Compare two TextRanges.
    *
    *  @param bookAdapter   Book used to compare locations.
    *  @param a   First range for comparison.
    *  @param b   Second range for comparison.
    *  @return One of Disjoint, Equivalent, Subset, Superset, Intersection, or Adjoined.
    */
    public static SetComparison
    compareSets(RMBookAdapter bookAdapter, TextRange a, TextRange b){
		SetComparison result = SetComparison.Disjoint;
		
		String aStart = a.getStartLocation();
		String bStart = b.getStartLocation();
		String aEnd = a.getEndLocation();
		String bEnd = b.getEndLocation();
		
		int startComparison = bookAdapter.compareLocations(aStart, bStart);
		int endComparison = bookAdapter.compareLocations(aEnd, bEnd);
		
		// Equivalent
		if(startComparison == 0) {
			if(endComparison == 0)
				result = SetComparison.Equivalent;
			else if(endComparison < 0)				// a before b
				result = SetComparison.Subset;
			else if(endComparison > 0)				// a after b
				result = SetComparison.Superset;
		}
		else if(startComparison < 0) {			// a before b
			// a starts earlier and ends at or after b's end, so it contains b.
			if(endComparison >= 0)				// a after b
				result = SetComparison.Superset;
			else if(endComparison < 0) {			// a before b
				int endStartComparison = bookAdapter.compareLocations(aEnd, bStart);
				// When a ends exactly where b starts, the result is Adjoined, not Intersection, so
				// intersects returns false for ranges that only touch.
				if(endStartComparison > 0)
					result = SetComparison.Intersection;
				else if(endStartComparison == 0)
					result = SetComparison.Adjoined;
				else if(endStartComparison < 0)
					result = SetComparison.Disjoint;
			}
		}
		else if(startComparison > 0) {			// a after b
			// a starts later and ends at or before b's end, so it lies inside b.
			if(endComparison <= 0)				// a before b
				result = SetComparison.Subset;
			else if(endComparison > 0) {			// a after b
				int startEndComparison = bookAdapter.compareLocations(aStart, bEnd);
				if(startEndComparison < 0)
					result = SetComparison.Intersection;
				else if(startEndComparison == 0)
					result = SetComparison.Adjoined;
				else if(startEndComparison > 0)
					result = SetComparison.Disjoint;
			}
		}

		return result;
    }

    /** Return true if two TextRanges overlap in any way (not disjoint).
    *
    *  @param bookAdapter   Book used to compare locations.
    *  @param a   First range for comparison.
    *  @param b   Second range for comparison.
    *  @return True if the two ranges are subsets, supersets, equivalent, or
    *                       intersecting; false if they are disjoint or adjoined.
    */
    public static boolean
    intersects(RMBookAdapter bookAdapter, TextRange a, TextRange b){
		boolean result = false;
		
    	SetComparison comparison = compareSets(bookAdapter, a, b);
		switch(comparison) {
		case Equivalent:
		case Superset:
		case Subset:
		case Intersection:
			result = true;
			break;
		case Disjoint:
		case Adjoined:
			result = false;
			break;
		default:
			Log.w(TAG, "Unexpected value of TextRange.SetComparison: " + comparison);
			assert(false);
			break;
		}
		
		return result;
    }

    /** Return the smallest TextRange that contains both ranges.
    *
    *  If the two ranges are disjoint, the result will contain the area between
    *  the ranges, leaving no gap.  A typical use might be to accumulate several
    *  disjoint ranges into one range to be drawn on the screen and/or used
    *  for a UI action such as copy or highlighting.
    *
    *  @param bookAdapter   Book used to compare locations.
    *  @param a   First range to unite.
    *  @param b   Second range to unite.
    *  @return A TextRange that represents the union of the two input ranges.
    */
    public static TextRange
    union(RMBookAdapter bookAdapter, TextRange a, TextRange b)
    {
		String aStart = a.getStartLocation();
		String bStart = b.getStartLocation();
		String unionStart;
		// On a tie, b's start is used; both are the same position, so either one gives the same
		// range.
		if(bookAdapter.compareLocations(aStart, bStart) < 0)			// a before b
			unionStart = aStart;
		else
			unionStart = bStart;				// if a and b are equivalent and returned a, a would still be in the range.
		
		String aEnd = a.getEndLocation();
		String bEnd = b.getEndLocation();
		String unionEnd;
		if(bookAdapter.compareLocations(aEnd, bEnd) > 0)			// a after b
			unionEnd = aEnd;
		else
			unionEnd = bEnd;				// if a and b are equivalent and returned a, a would still be in the range.

		// The union has no color, even when both inputs do.
		TextRange result = new TextRange(unionStart, unionEnd);
		
		return result;
    }

};
