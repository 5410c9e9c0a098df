/*
 * Holds one book annotation and converts it to and from the JSON shape used in the cloud. toJSON
 * writes each field under the public key constants. It nests the two timestamps under "$date" and
 * the cloud URL under "_links" then "self" then "href". fromJSON reads those same keys back, one
 * field at a time: a missing or mistyped key is logged and that field keeps its default, so a
 * partial document still yields an Annotation. fromJSONList unwraps a top-level "annotations"
 * array and passes each element to fromJSON.
 */
package com.peldevo.cloud;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@code Annotation} is an annotation on a book, as stored in the cloud.
 */
public class Annotation {
  /**
   * Log tag for the warnings that fromJSON and fromJSONList emit when a key is absent or an
   * element cannot be parsed.
   */
  private static final String TAG = "[DL Annotation]";

  public static final String APP_ID          = "app_id";
  public static final String APP_NAME        = "app_name";
  public static final String MODIFIED        = "modified";
  public static final String DATE_MODIFIED   = "date_modified";
  public static final String UUID            = "uuid";
  public static final String VCLOCK          = "vclock";
  public static final String DEVICE_ID       = "device_id";
  public static final String DEVICE_NAME     = "device_name";
  public static final String NOTES           = "notes";
  public static final String START_PAGE_NUMBER = "start_page_number";
  public static final String START_LOCATION  = "start_location";
  public static final String COLOR           = "color";
  public static final String END_LOCATION    = "end_location";
  public static final String SELECTED_TEXT   = "selected_text";
  public static final String DELETED         = "deleted";
  public static final String BOOK_UUID       = "book_uuid";
  public static final String ANNOTATION_TYPE = "annotation_type";
  public static final String HREF            = "href";
  public static final String SELF            = "self";
  public static final String CLOUD_URL       = "cloud_url";
  /**
   * Inner key of the wrapper objects that hold the two timestamps, so modified 1500 is written as
   * "modified": {"$date": 1500}.
   */
  public static final String DATE            = "$date";
  /**
   * Outer key of the link block, read and written as "_links" then "self" then "href".
   */
  public static final String LINKS           = "_links";

  /**
   * Key of the array that fromJSONList expects at the top level of the list document; it is
   * private because only that method reads it.
   */
  private static final String ANNOTATIONS = "annotations";

  private String appID;
  private String appName;
  /**
   * -1 means unset: toJSON leaves the key out, and fromJSON keeps -1 when the key or its "$date"
   * is missing.
   */
  private long   modified     = -1;
  private long   dateModified = -1;
  private String uuid;
  private VectorClock vclock;

  private String deviceID;
  private String deviceName;

  private String notes;
  private double startPageNumber;
  private String startLocation;
  private String color;
  private String endLocation;
  private String selectedText;

  private boolean deleted;

  private String bookUUID;
  private String annotationType;
  /**
   * Stays null unless it is set directly or fromJSON finds "_links" then "self" then "href".
   */
  private String cloudURL = null;

  /**
   * Creates a copy of the {@code Annotation} in JSON form to be uploaded the cloud.
   */
  public JSONObject toJSON() throws JSONException {
    // Android's org.json drops a key whose value is null, so any String field still null is left
    // out of the result rather than written as JSON null.
    JSONObject result = new JSONObject();

    result.put(APP_ID, appID);
    result.put(APP_NAME, appName);

    // A timestamp is wrapped only when it differs from the -1 sentinel; with modified = 1500 the
    // output gains "modified": {"$date": 1500}, and with -1 the key is absent.
    if (modified != -1) {
      JSONObject modifiedObject = new JSONObject();
      modifiedObject.put(DATE, modified);
      result.put(MODIFIED, modifiedObject);
    }

    if (dateModified != -1) {
      JSONObject dateModifiedObject = new JSONObject();
      dateModifiedObject.put(DATE, dateModified);
      result.put(DATE_MODIFIED, dateModifiedObject);
    }

    result.put(UUID, uuid);
    result.put(VCLOCK, vclock.toJSON());

    result.put(DEVICE_ID, deviceID);
    result.put(DEVICE_NAME, deviceName);

    result.put(NOTES, notes);
    // A double goes through JSONObject.put(String, double), which throws JSONException on NaN or
    // infinity, so such a page number makes the whole serialization fail.
    result.put(START_PAGE_NUMBER, startPageNumber);
    result.put(START_LOCATION, startLocation);
    result.put(COLOR, color);
    result.put(END_LOCATION, endLocation);
    result.put(SELECTED_TEXT, selectedText);

    result.put(DELETED, deleted);

    result.put(BOOK_UUID, bookUUID);
    result.put(ANNOTATION_TYPE, annotationType);

    // TextUtils.isEmpty covers both null and "", so an empty URL writes no "_links" block at all
    // instead of an empty href.
    if (!TextUtils.isEmpty(cloudURL)) {
      JSONObject linkHref = new JSONObject();
      linkHref.put(HREF, cloudURL);
      JSONObject linkSelf = new JSONObject();
      linkSelf.put(SELF, linkHref);
      result.put(LINKS, linkSelf);
    }

    return result;
  }

  /**
   * Returns an {@code Annotation} based on the provided JSON description.
   *
   * @param jsonString A JSON encoded form of the {@code Annotation} object
   * @throws JSONException If the parsing of the provided JSON fails
   */
  public static Annotation fromJSON(String jsonString) throws JSONException {
    // Only the String-to-JSONObject step can throw here; once the object exists, the overload
    // below logs missing fields instead of throwing.
    return fromJSON(new JSONObject(jsonString));
  }

  /**
   * Returns an {@code Annotation} based on the provided JSON description.
   *
   * @param jsonObject A JSONObject form of the {@code Annotation}
   */
  public static Annotation fromJSON(JSONObject jsonObject) {
    // Each field has its own try block, so one bad key does not stop the rest from being read.
    // Skipped fields keep their defaults: null for strings and the vector clock, -1 for the
    // timestamps, 0.0 for the page number, false for deleted.
    Annotation result = new Annotation();

    try {
      result.setAppID(jsonObject.getString(APP_ID));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", APP_ID));
    }

    try {
      result.setAppName(jsonObject.getString(APP_NAME));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", APP_NAME));
    }

    // Fails, leaving -1, if "modified" is absent, is not an object, or lacks a numeric "$date".
    try {
      result.setModified(jsonObject.getJSONObject(MODIFIED).getLong(DATE));
    } catch (JSONException e) {
      Log.w(TAG, String.format("RequestToken missing \"%s.%s\"", MODIFIED, DATE));
    }

    try {
      result.setDateModified(jsonObject.getJSONObject(DATE_MODIFIED).getLong(DATE));
    } catch (JSONException e) {
     Log.w(TAG, String.format("RequestToken missing \"%s.%s\"", DATE_MODIFIED, DATE));
    }

    try {
      result.setUuid(jsonObject.getString(UUID));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", UUID));
    }

    // The nested object is handed to VectorClock.fromJSON; only a missing or non-object "vclock"
    // key lands in this catch.
    try {
      JSONObject jsonVclock = jsonObject.getJSONObject(VCLOCK);
      result.setVclock(VectorClock.fromJSON(jsonVclock));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", VCLOCK));
    }

    try {
      result.setDeviceID(jsonObject.getString(DEVICE_ID));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", DEVICE_ID));
    }

    try {
      result.setDeviceName(jsonObject.getString(DEVICE_NAME));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", DEVICE_NAME));
    }

    try {
      result.setNotes(jsonObject.getString(NOTES));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", NOTES));
    }

    try {
      result.setStartPageNumber(jsonObject.getDouble(START_PAGE_NUMBER));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", START_PAGE_NUMBER));
    }

    try {
      result.setStartLocation(jsonObject.getString(START_LOCATION));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", START_LOCATION));
    }

    try {
      result.setColor(jsonObject.getString(COLOR));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", COLOR));
    }

    try {
      result.setEndLocation(jsonObject.getString(END_LOCATION));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", END_LOCATION));
    }

    try {
      result.setSelectedText(jsonObject.getString(SELECTED_TEXT));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", SELECTED_TEXT));
    }

    try {
      result.setDeleted(jsonObject.getBoolean(DELETED));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", DELETED));
    }

    try {
      result.setBookUUID(jsonObject.getString(BOOK_UUID));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", BOOK_UUID));
    }

    try {
      result.setAnnotationType(jsonObject.getString(ANNOTATION_TYPE));
    } catch (JSONException e) {
      Log.w(TAG, String.format("Annotation missing \"%s\"", ANNOTATION_TYPE));
    }

    // Any missing level of "_links" then "self" then "href" raises JSONException here and leaves
    // cloudURL null.
    try {
      result.setCloudURL(jsonObject.getJSONObject(LINKS).getJSONObject(SELF).getString(HREF));
    } catch (JSONException je) {
      Log.w(TAG, String.format(
          "cloud url missing \"%s.%s.%s\"", LINKS, SELF, HREF));
    }

    return result;
  }

  /**
   * Returns a list of {@code Annotation}s parsed from the provided JSON string.
   * @param jsonString A JSON encoded string description of a list of {@code Annotation} objects.
   * @throws JSONException If the JSON parsing of the string fails.
   */
  public static List<Annotation> fromJSONList(String jsonString) throws JSONException {
    // Throws if the string is not a JSON object or has no "annotations" array, so callers get an
    // exception instead of an empty list in those cases.
    JSONArray jsonArray = new JSONObject(jsonString).getJSONArray(ANNOTATIONS);
    List<Annotation> result = new ArrayList<Annotation>();

    // Elements are visited in array order, so the result keeps the server's order minus any
    // skipped elements.
    for (int i = 0; i < jsonArray.length(); ++i) {
      // Starts as null so an element that is not a JSON object can be detected after the catch and
      // skipped.
      Annotation annotation = null;

      try {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        // fromJSON(JSONObject) never returns null, so the only way annotation stays null is
        // getJSONObject failing on an element such as a number or string.
        annotation = Annotation.fromJSON(jsonObject);
      } catch (JSONException e) {
        Log.w(TAG, "Error parsing JSON array; expected ReadingLocation document.", e);
      }

      // Drops the elements that failed above. For an array of three entries whose second is not an
      // object, the list holds two annotations.
      if (annotation != null) {
        result.add(annotation);
      }
    }

    return result;
  }

  public String getAppID() {
    return appID;
  }

  public void setAppID(String appID) {
    this.appID = appID;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public long getModified() {
    return modified;
  }

  /**
   * Takes the raw value with no range check; passing -1 makes toJSON treat the timestamp as unset.
   */
  public void setModified(long modified) {
    this.modified = modified;
  }

  public long getDateModified() {
    return dateModified;
  }

  public void setDateModified(long dateModified) {
    this.dateModified = dateModified;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public VectorClock getVclock() {
    return vclock;
  }

  public void setVclock(VectorClock vclock) {
    this.vclock = vclock;
  }

  public String getDeviceID() {
    return deviceID;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public double getStartPageNumber() {
    return startPageNumber;
  }

  public void setStartPageNumber(double startPageNumber) {
    this.startPageNumber = startPageNumber;
  }

  public String getStartLocation() {
    return startLocation;
  }

  public void setStartLocation(String startLocation) {
    this.startLocation = startLocation;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public String getEndLocation() {
    return endLocation;
  }

  public void setEndLocation(String endLocation) {
    this.endLocation = endLocation;
  }

  public String getSelectedText() {
    return selectedText;
  }

  public void setSelectedText(String selectedText) {
    this.selectedText = selectedText;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public String getBookUUID() {
    return bookUUID;
  }

  public void setBookUUID(String bookUUID) {
    this.bookUUID = bookUUID;
  }

  public String getAnnotationType() {
    return annotationType;
  }

  public void setAnnotationType(String annotationType) {
    this.annotationType = annotationType;
  }

  public String getCloudURL() {
    return cloudURL;
  }

  /**
   * Setting null or "" here removes the "_links" block from the next toJSON output.
   */
  public void setCloudURL(String cloudURL) {
    this.cloudURL = cloudURL;
  }
}
