package com.peldevo.reader.jni;

import android.graphics.RectF;

/**
 * Data Logics RMLinkInfo JNI class. Holds the type, data and
 * rectangles of a link.
 */
public class RMLinkInfo {
	private static final String TAG = "DL Reader [RMLinkInfo] ";

	public interface RMLinkInfoTypes {
		int INTERNAL = 0x01;
		int URI = 0x02;
	}

	private int type;
	private String data;
	private RectF[] rects;

	public RMLinkInfo(int type, String data, RectF[] rects) {
		this.type = type;
		this.data = data;
		this.rects = rects;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public RectF[] getRects() {
		return rects;
	}
}
