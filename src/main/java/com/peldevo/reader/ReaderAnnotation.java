/*
 * Adds two local keys to the inherited cloud annotation; id stays 0 and bookID stays null until
 * their setters are called.
 */
package com.peldevo.reader;

import com.peldevo.cloud.Annotation;

/**
 * An {@code Annotation} as the reader keeps it locally: the cloud fields plus the ID of its row
 * in the bookmarks table and the ID of the book it belongs to.
 */
public class ReaderAnnotation extends Annotation {

	private int id;
	private Integer bookID;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public void setBookID(Integer bookID) {
		this.bookID = bookID;
	}
}
