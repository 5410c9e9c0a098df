/*
 * Starts the engine through the application and checks that the native context exists. It then
 * checks that the search, content-iterator and hit-test flag constants, read after that start,
 * give as many set bits when ORed together as there are flags.
 */
package com.peldevo.reader.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.peldevo.reader.DLReaderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RMSDK_JNITest {

    @Test
    public void engineStartLoadsTheLibrarySoTheFlagsGetDistinctBits() {
        ((DLReaderApplication) RuntimeEnvironment.getApplication()).initializeRMSDK();

        assertNotNull(RMSDK_JNI.getContext());
        // Example: flags of 1, 2, 4, 8 and 16 OR to 31, which has five bits. If two flags shared a
        // bit, the count would fall below five.
        assertEquals(5, Integer.bitCount(RMSearchFlags.MATCH_CASE | RMSearchFlags.BACK | RMSearchFlags.WHOLE_WORD
                | RMSearchFlags.WRAP | RMSearchFlags.IGNORE_ACCENTS));
        assertEquals(5, Integer.bitCount(RMContentIteratorFlags.JOIN_ALPHA | RMContentIteratorFlags.JOIN_NUMERIC
                | RMContentIteratorFlags.IGNORE_TRAILING_SPACE | RMContentIteratorFlags.IGNORE_TRAILING_PUNCTUATION
                | RMContentIteratorFlags.IGNORE_SOFT_HYPHEN));
        assertEquals(3, Integer.bitCount(RMHitTestFlags.EVENT | RMHitTestFlags.SELECT | RMHitTestFlags.FORCE));
    }
}
