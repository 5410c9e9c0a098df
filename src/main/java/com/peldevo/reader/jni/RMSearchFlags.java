/*
 * Holds the search option values as static ints. NONE is zero, and MATCH_CASE, BACK, WHOLE_WORD,
 * WRAP and IGNORE_ACCENTS are fetched from native code through protected wrappers around private
 * native methods.
 */
package com.peldevo.reader.jni;

/**
 * Utility class for accessing RMSearch flags.
 *
 */
public final class RMSearchFlags
{

    public static int NONE = 0;
    /**
     * These calls run on the first use of the class, in declaration order, so loading the native
     * library must come before any search code touches these fields.
     */
    public static int MATCH_CASE = initializeMatchCase();
    public static int BACK = initializeBack();
    public static int WHOLE_WORD = initializeWholeWord();
    public static int WRAP = initializeWrap();
    public static int IGNORE_ACCENTS = initializeIgnoreAccents();

    protected static final int initializeMatchCase()
    {
        return initializeMatchCaseNative();
    }

    protected static final int initializeBack()
    {
        return initializeBackNative();
    }

    protected static final int initializeWholeWord()
    {
        return initializeWholeWordNative();
    }

    protected static final int initializeWrap()
    {
        return initializeWrapNative();
    }

    protected static final int initializeIgnoreAccents()
    {
        return initializeIgnoreAccentsNative();
    }

    private static native int initializeMatchCaseNative();

    private static native int initializeBackNative();

    private static native int initializeWholeWordNative();

    private static native int initializeWrapNative();

    private static native int initializeIgnoreAccentsNative();
}
