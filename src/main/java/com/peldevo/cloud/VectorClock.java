package com.peldevo.cloud;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vector clock over string keys; all comparisons treat a key missing on one side as 0.
 */
public class VectorClock {
  private static final String TAG = "[DL VectorClock]";
  
  // Logical clock value per key; a missing key counts as 0.
  public Map<String, Long> logicalClocks;
  
  public VectorClock() {
    logicalClocks = new HashMap<String, Long>();
  }
  
  public boolean isEmpty() {
    return logicalClocks.isEmpty();
  }
  
  // Method isEqualToVectorClock tests for equality of a vector clock with
  // another.
  public boolean isEqualToVectorClock(VectorClock otherVectorClock) {
    // Uses map equality, so an explicit 0 entry is not equal to a missing key, unlike in precedes
    // and isConcurrentWith.
    return logicalClocks.equals(otherVectorClock.logicalClocks);
  }
  
  // Method precedes tests for a vector clock preceding another.  A vector clock
  // precedes another if, for each key of each vector clock, the value of the
  // key for the receiving vector clock is less than or equal to the value of
  // key for the passed in vector clock, and at least one value is less.
  public boolean precedes(VectorClock otherVectorClock) {
    if (null == otherVectorClock)
      return false;
    Boolean oneValueIsLess = false;
    Map<String, Long> otherLogicalClocks = otherVectorClock.logicalClocks;
    Set<String> ourKeys = logicalClocks.keySet();
    Set<String> otherKeys = otherLogicalClocks.keySet();
    // Union of both key sets so a key present only on one side is compared against 0.
    Set<String> allKeys = new HashSet<String>();
    allKeys.addAll(ourKeys);
    allKeys.addAll(otherKeys);
    for (String key : allKeys) {
      long ours = getKey(key, logicalClocks);
      long others = getKey(key, otherLogicalClocks);
      if (ours < others) {
        oneValueIsLess = true;
      } else if (ours > others) {
        // A single greater value rules out preceding, so the loop stops early.
        return false;
      }
    }
    // Equal clocks return false; for example {a:1} precedes {a:1,b:1}, but not {a:1}.
    return oneValueIsLess;
  }
  
  // Method isConcurrentWith tests if two vector clocks are "sibling" vector
  // clocks.  Two vector clocks are sibling vector clocks if at least one key of
  // the receiving vector is greater than the passed in vector clock and one
  // is less.
  public boolean isConcurrentWith(VectorClock otherVectorClock) {
    if (null == otherVectorClock)
      return false;
    boolean oneValueIsLess = false;
    boolean oneValueIsGreater = false;
    Map<String, Long> otherLogicalClocks = otherVectorClock.logicalClocks;
    Set<String> ourKeys = logicalClocks.keySet();
    Set<String> otherKeys = otherLogicalClocks.keySet();
    Set<String> allKeys = new HashSet<String>();
    allKeys.addAll(ourKeys);
    allKeys.addAll(otherKeys);
    for (String key : allKeys) {
      long ours = getKey(key, logicalClocks);
      long others = getKey(key, otherLogicalClocks);
      if (ours < others) {
        oneValueIsLess = true;
      } else if (ours > others) {
        oneValueIsGreater = true;
      }
    }
    // Equal or ordered clocks give false; for example {a:2,b:0} and {a:1,b:1} are concurrent.
    return oneValueIsLess && oneValueIsGreater;
  }
  
  // Method incrementKey increments the value of the logical clock for key by 1.
  public void incrementKey(String key) {
    long value = getKey(key, logicalClocks);
    logicalClocks.put(key, value + 1);
  }
  
  // Method vectorClockByCombiningWith generates a new vector clock holding the
  // maximum per key of the receiving vector clock and the passed in vector
  // clock, then increments the given key.
  public VectorClock vectorClockByCombiningWith(VectorClock otherVectorClock, String key) {
    // The result is a new clock; neither input is changed.
    VectorClock newVectorClock = new VectorClock();
    Map<String, Long> otherLogicalClocks = otherVectorClock.logicalClocks;
    Set<String> ourKeys = logicalClocks.keySet();
    Set<String> otherKeys = otherLogicalClocks.keySet();
    Set<String> allKeys = new HashSet<String>();
    allKeys.addAll(ourKeys);
    allKeys.addAll(otherKeys);
    for (String thisKey : allKeys) {
      long ours = getKey(thisKey, logicalClocks);
      long others = getKey(thisKey, otherLogicalClocks);
      // For example {a:2,b:1} with {a:1,c:3} and key "a" gives {a:3,b:1,c:3}.
      newVectorClock.logicalClocks.put(thisKey, Math.max(ours,  others));
    }
    newVectorClock.incrementKey(key);
    return newVectorClock;
  }
  
  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    Set<String> ourKeys = logicalClocks.keySet();
    for (String key : ourKeys) {
      try {
        result.put(key, getKey(key, logicalClocks));
      } catch(JSONException e) {
        // A key that fails to store is logged and skipped, so the output may lack entries.
        Log.w(TAG, String.format("Error storing key \"%s\" in JSON", key));
      }
    }
    return result;
  }
  
  public static VectorClock fromJSON(JSONObject jsonObject)
      throws JSONException {
    VectorClock result = new VectorClock();
    Iterator<String> keys = jsonObject.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // getLong throws JSONException for values that cannot be read as a long, so the whole parse
      // fails.
      result.logicalClocks.put(key, jsonObject.getLong(key));
    }
    return result;
  }
  
  public static VectorClock fromJSON(String jsonString) throws JSONException {
    JSONObject jsonObject = new JSONObject(jsonString);
    return fromJSON(jsonObject);
  }
  
  /**
   * Keeps the passed map itself, so later changes by the caller show in this clock.
   */
  public void setLogicalClocks(HashMap<String, Long> logicalClocks) {
    this.logicalClocks = logicalClocks;
  }
  
  private long getKey(String key, Map<String, Long> lc) {
    return lc.containsKey(key) ? lc.get(key).longValue() : 0;
  }
}
