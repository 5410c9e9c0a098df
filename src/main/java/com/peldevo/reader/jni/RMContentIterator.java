package com.peldevo.reader.jni;

import android.text.TextUtils;

/**
 * Data Logics RMContentIterator JNI class. This class is used for retrieving
 * characters from the content on a given page of a document. It is used to build up
 * word, character, or any other type of information.
 * 
 */
public class RMContentIterator
{
	// Data members.
	
	/** The native pointer's memory address. */
	private long mHandle = 0;

	// Public methods.

	/**
	 * Constructor.
	 * @param handle
	 *            the native pointer
	 */
	public RMContentIterator(long handle) throws IllegalArgumentException
	{
		// A zero handle is rejected so native calls never receive a null pointer.
		if (handle == 0) {
			throw new IllegalArgumentException("No native object to attach to!");
		}

		mHandle = handle;
	}

	/**
	 * Release the native <code>RMContentIterator</code> object
	 */
	public void release()
	{
		// Every native call is preceded by a thread check.
		RMSDK_JNI.checkThread();
		releaseNative(mHandle);
	}

	/**
	 * Acquire the next Unicode character from the given page.
	 * 
	 * @param flags used to fine-tune the extraction.
	 * @return A <code>String</code> containing the next character on the page or <code>null</code> if there
	 * was an error.
	 * 
	 */
	public String next(int flags)
	{
		RMSDK_JNI.checkThread();
		return nextNative(mHandle, flags);
	}
	
	/**
	 * Retrieves the next n characters (where n is the value of nChars) after this location. 
	 * Consecutive whitespace is collapsed. There is no way to tell how many characters 
	 * were actually found. If it is important, then you will have to test each character.
	 * 
	 * @param nChars - the number of characters to get
	 * @return a string containing the next n characters
	 */
	public String getNextNCharsAndCollapseWhitespace(int nChars)
	{
		RMLog.d("[DLReader]", "Entered RMContentIterator.getNextNChars");
		
		// Keep a counter
		int iCounter = 0;
		
		// Assemble the string
		StringBuilder sb = new StringBuilder();
		// The first character seeds both slots, so leading whitespace is appended as-is; only runs
		// after a whitespace character are skipped.
		String msPrevChar = next(RMContentIteratorFlags.NONE);
		String msCurrentChar = msPrevChar;

		// Get the next n characters
		while ((iCounter < nChars))
		{	
			// If the previous character was a whitespace, 
			// then skip additional consecutive whitespaces
			if (msPrevChar != null && msPrevChar.matches("\\s"))
			{
				// Stops at a null character, which ends the outer loop as well.
				while (msCurrentChar != null && msCurrentChar.matches("\\s"))
			      	msCurrentChar = next(RMContentIteratorFlags.NONE);
			}
			
			// Make sure we didn't run out of characters while looking for non-spaces
			if (!TextUtils.isEmpty(msCurrentChar))
			{
				// Append the resulting character
				sb.append(msCurrentChar);
				
				// Increment the loop counter
				iCounter ++;
				
				// Going to the next character while keeping track of the previous character
				msPrevChar = msCurrentChar;
				// Null or an empty string from next ends collection early, so the result can be
				// shorter than nChars.
				msCurrentChar = next(RMContentIteratorFlags.NONE);
			}
			else
				// Get out of the loop
				break;
        }
		
		// Exit the function
		RMLog.d("[DLReader]", "Leaving RMContentIterator.getNextNChars");
		// Collapses any whitespace left, such as different whitespace characters taken in a row.
		// For example, "a", " ", "\t", "b" become "a b".
		return sb.toString().replaceAll("\\s+"," ");
	}

	/**
	 * Retrieve the previous Unicode character from the given page.
	 * 
	 * @param flags
	 *            used to fine-tune the extraction.
	 * @return A <code>String</code> containing the previous character on the page or <code>null</code> if there
	 * was an error.
	 * 
	 */
	public String previous(int flags)
	{
		RMSDK_JNI.checkThread();
		return previousNative(mHandle, flags);
	}
	
	/**
	 * Retrieves the previous n characters (where n is the value of nChars) before this location. 
	 * Consecutive whitespace is collapsed. There is no way to tell how many characters 
	 * were actually found. If it is important, then you will have to test each character.
	 * 
	 * @param nChars - the number of characters to get
	 * @return a string containing the previous n characters
	 */	
	public String getPreviousNCharsAndCollapseWhitespace(int nChars)
	{
		RMLog.d("[DLReader]", "Entered RMContentIterator.getPreviousNChars");
		// Keep a counter
		int iCounter = 0;
		// Starting from null means the first character taken is never subject to whitespace
		// skipping.
		String msPrevChar = null;
		
		// Assemble the string
		StringBuilder sb = new StringBuilder();
		// Characters arrive in reverse order and are inserted at index 0, so the string reads in
		// page order.
		String msCurrentChar = previous(RMContentIteratorFlags.NONE);
		
		// Get the previous n characters
		while ((iCounter < nChars))
		{	
			// If there has already been previous character, then skip consecutive spaces
			if (msPrevChar != null && msPrevChar.matches("\\s"))
			{
				// Skip consecutive spaces
				while (msCurrentChar != null && msCurrentChar.matches("\\s"))
						msCurrentChar = previous(RMContentIteratorFlags.NONE);
			}
			
			// Make sure we didn't run out of characters while looking for non-spaces
			if (!TextUtils.isEmpty(msCurrentChar))
			{
				// Prepend the resulting character
				sb.insert(0, msCurrentChar);
				
				// Going to the previous character while keeping track of the last one taken
				iCounter ++;
				msPrevChar = msCurrentChar;
				msCurrentChar = previous(RMContentIteratorFlags.NONE);
			}
			else
				// Get out of the loop
				break;
        }
		
		// Exit the function
		RMLog.d("[DLReader]", "Leaving RMContentIterator.getPreviousNChars");
		// Leading whitespace is also stripped here, unlike the forward variant. For example, " ",
		// "x", "y" read backwards give "xy".
		return sb.toString().replaceAll("\\s+"," ").replaceAll("^\\s","");
	}

	/**
	 * Retrieves a location corresponding to this character position.
	 * @return The <code>RMLocation</code> that corresponds to the iterator's
	 * current position.
	 */
	public RMLocation getCurrentLocation()
	{
		RMSDK_JNI.checkThread();
		return getCurrentLocationNative(mHandle);
	}

	// Private methods.
	
	/**
	 * Release the native <code>RMContentIterator</code> object
	 */
	private native void releaseNative(long handle);

	/**
	 * Retrieves the native <code>RMLocation</code> corresponding to this character position.
	 * @return The <code>RMLocation</code> corresponding to the iterator's current position.
	 */
	private native RMLocation getCurrentLocationNative(long handle);

	/**
	 * Retrieves the next Unicode character from the given page.
	 *
	 * @param flags
	 *			 which are optional
	 * @return the character or <code>null</code> if there was an error.
	 */
	private native String nextNative(long handle, int flags);

	/**
	 * Retrieves the previous Unicode character from the given page.
	 *
	 * @param flags
	 *			 which are optional
	 * @return the character or <code>null</code> if there was an error.
	 */
	private native String previousNative(long handle, int flags);
}
