/*
 * Holds the flag values for content iterator extraction as static ints. NONE is fixed at zero, and
 * every other value is fetched from native code while the class initializes, through a protected
 * wrapper that calls a private native method.
 */
package com.peldevo.reader.jni;

/**
 * Utility class RMContentIterator flags.
 *
 */
public final class RMContentIteratorFlags
{

  public static int NONE = 0;
  /**
   * The initializers run in declaration order the first time the class is used, so the native
   * library must already be loaded; otherwise the first native call throws UnsatisfiedLinkError.
   */
  public static int JOIN_ALPHA = initializeJoinAlpha();
  public static int JOIN_NUMERIC = initializeJoinNumeric();
  public static int IGNORE_TRAILING_SPACE = initializeIgnoreTrailingSpace();
  public static int IGNORE_TRAILING_PUNCTUATION = initializeIgnoreTrailingPunctuation();
  public static int IGNORE_SOFT_HYPHEN = initializeIgnoreSoftHyphen();

  protected static final int initializeJoinAlpha()
  {
    return initializeJoinAlphaNative();
  }

  protected static final int initializeJoinNumeric()
  {
    return initializeJoinNumericNative();
  }

  protected static final int initializeIgnoreTrailingSpace()
  {
    return initializeIgnoreTrailingSpaceNative();
  }

  protected static final int initializeIgnoreTrailingPunctuation()
  {
    return initializeIgnoreTrailingPunctuationNative();
  }

  protected static final int initializeIgnoreSoftHyphen()
  {
    return initializeIgnoreSoftHyphenNative();
  }

  private static native int initializeJoinAlphaNative();

  private static native int initializeJoinNumericNative();

  private static native int initializeIgnoreTrailingSpaceNative();

  private static native int initializeIgnoreTrailingPunctuationNative();

  private static native int initializeIgnoreSoftHyphenNative();
}
