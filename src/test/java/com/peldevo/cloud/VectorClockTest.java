/*
 * Checks VectorClock as parsed from JSON text: when one clock precedes another, when two are
 * concurrent, how equality treats keys, how two clocks are merged, and that a non-numeric value is
 * rejected. Every clock is built by the clock helper, so each test reads as small JSON literals
 * with unquoted keys.
 */
package com.peldevo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VectorClockTest {

  private static VectorClock clock(String json) throws JSONException {
    return VectorClock.fromJSON(json);
  }

  @Test
  public void precedesOnlyWhenNoKeyIsGreaterAndOneIsLess() throws JSONException {
    // The key b is missing on the left and 1 on the right, and a is equal, so the left clock
    // precedes.
    assertTrue(clock("{a:1}").precedes(clock("{a:1,b:1}")));
    // Equal clocks do not precede each other, because no key is strictly less.
    assertFalse(clock("{a:1}").precedes(clock("{a:1}")));
    // The right clock has more keys, but a is 2 against 1, so the left clock does not precede it.
    assertFalse(clock("{a:2}").precedes(clock("{a:1,b:5}")));
    // A null argument gives false rather than an exception.
    assertFalse(clock("{a:1}").precedes(null));
  }

  @Test
  public void concurrentWhenOneKeyIsGreaterAndAnotherLess() throws JSONException {
    // The key a is greater on the left (2 against 1) and b is less (missing against 1), so neither
    // clock precedes the other.
    assertTrue(clock("{a:2}").isConcurrentWith(clock("{a:1,b:1}")));
    // Every key is less or equal on the left, so the left clock precedes and is not concurrent.
    assertFalse(clock("{a:1}").isConcurrentWith(clock("{a:2,b:1}")));
  }

  @Test
  public void equalityTellsAnExplicitZeroFromAMissingKey() throws JSONException {
    assertTrue(clock("{a:1,b:2}").isEqualToVectorClock(clock("{b:2,a:1}")));
    // An explicit b:0 still counts as a key, so this clock is not equal to one without b.
    assertFalse(clock("{a:1,b:0}").isEqualToVectorClock(clock("{a:1}")));
  }

  @Test
  public void combiningTakesTheMaximumPerKeyThenIncrementsTheKey() throws JSONException {
    VectorClock ours = clock("{a:2,b:1}");
    // The key a takes max(2, 1) = 2 and is then incremented to 3; b keeps 1 and c keeps 3.
    VectorClock merged = ours.vectorClockByCombiningWith(clock("{a:1,c:3}"), "a");
    assertTrue(merged.isEqualToVectorClock(clock("{a:3,b:1,c:3}")));
    // The receiver keeps its own counts, so combining returns a new clock.
    assertTrue(ours.isEqualToVectorClock(clock("{a:2,b:1}")));
    // A round trip through toJSON and fromJSON gives back an equal clock.
    assertTrue(VectorClock.fromJSON(merged.toJSON()).isEqualToVectorClock(merged));
  }

  @Test(expected = JSONException.class)
  public void fromJSONRejectsANonNumericValue() throws JSONException {
    // A string value for a key makes fromJSON throw JSONException.
    clock("{a:\"x\"}");
  }
}
