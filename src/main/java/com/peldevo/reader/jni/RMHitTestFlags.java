/*
 * Holds the hit-test flag values as static ints. NONE is zero, and EVENT, SELECT and FORCE are
 * read from native code through private native methods when the class first initializes, so the
 * native library must be loaded first.
 */
package com.peldevo.reader.jni;

/**
 * Accepts bit flags indicating what RMHitTest functionality is requested.
 *
 */
public final class RMHitTestFlags
{

	public static int NONE = 0;
	public static int EVENT = initializeEvent();
	public static int SELECT = initializeSelect();
	public static int FORCE = initializeForce();

	protected static final int initializeEvent()
	{
		return initializeEventNative();
	}

	protected static final int initializeSelect()
	{
		return initializeSelectNative();
	}

	protected static final int initializeForce()
	{
		return initializeForceNative();
	}

	private static native int initializeEventNative();

	private static native int initializeSelectNative();

	private static native int initializeForceNative();
}
