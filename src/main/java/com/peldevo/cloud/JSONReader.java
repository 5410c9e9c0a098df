/*
 * Turns JSON text into FulfilledBook, ReadingLocation, RequestToken and AccessToken objects.
 * Public entry points parse a string into a JSONObject and hand it to an object reader.
 * readFulfilledBook in turn calls readLinks, readMetadata and readReadingLocations for its nested
 * parts. Most readers are lenient: each field is read in its own try block, and a missing or
 * mistyped member is logged while its setter is simply not called. Reading locations are the
 * exception: readReadingLocation rethrows on the first bad field, and readReadingLocations gives
 * up on the whole array.
 */
package com.peldevo.cloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONReader
{
  private static final String TAG = "[DL JSONReader]";
  /**
   * These key strings are the JSON member names read from incoming documents; JSONWriter declares
   * the same strings, so changing one here without the other stops that field from round-tripping.
   */
  private static final String USER_UUID = "user_uuid";
  private static final String REQUEST_ID = "request_id";
  private static final String CHALLENGE = "challenge";
  private static final String TOKEN = "token";
  private static final String SECRET = "secret";
  private static final String REALM = "realm";
  private static final String UUID = "uuid";
  private static final String DISTRIBUTOR = "distributor";
  private static final String RESOURCE = "resource";
  private static final String MODIFIED = "modified";
  /**
   * Dates are nested objects rather than plain numbers, for example "modified": {"$date": 12345},
   * so each date field is first read as an object and then this key is read from it as a long.
   */
  private static final String DATE = "$date";
  private static final String LINKS = "_links";
  private static final String METADATA = "metadata";
  private static final String FULFILLMENT = "fulfillment";
  private static final String TRANSACTION = "transaction";
  private static final String FULFILLED_BOOKS = "fulfilled_books";
  private static final String SELF = "self";
  private static final String HREF = "href";
  private static final String THUMBNAIL = "thumbnail";
  private static final String MEDIA = "media";
  private static final String READING_LOCATIONS = "reading_locations";
  private static final String FULFILLMENT_TOKEN = "fulfillment_token";
  private static final String TITLE = "title";
  private static final String CREATOR = "creator";
  private static final String PUBLISHER = "publisher";
  private static final String DESCRIPTION = "description";
  private static final String LANGUAGE = "language";
  private static final String FORMAT = "format";
  private static final String IDENTIFIER = "identifier";
  private static final String ANNOTATIONS = "annotations";
  private static final String DEVICE_ID = "device_id";
  private static final String APP_ID = "app_id";
  private static final String DEVICE_NAME = "device_name";
  private static final String APP_NAME = "app_name";
  private static final String LAST_READ_TIME = "last_read_time";
  private static final String PAGE_NUMBER = "page_number";
  private static final String BOOKMARK = "bookmark";

  /**
   * Expects a top-level object holding a fulfilled_books array; text that is not a JSON object, or
   * that lacks that array, throws out of this method. Elements are parsed one at a time, and a bad
   * element is logged and skipped, so for three elements where the second is not an object the
   * result holds two books.
   */
  public static List<FulfilledBook> readFulfilledBooks(String data) throws JSONException
  {
    List<FulfilledBook> items = new ArrayList<FulfilledBook>();
    JSONObject object = new JSONObject(data);
    JSONArray array = object.getJSONArray(FULFILLED_BOOKS);
    int nBooks = array.length();
    Log.d(TAG, String.format("Found %d books in the cloud.", nBooks));
    for (int i = 0; i < nBooks; i++)
    {
      // Stays null when the element cannot be read as an object, and the null check below relies
      // on that to skip it.
      FulfilledBook item = null;
      try
      {
        object = array.getJSONObject(i);
        item = readFulfilledBook(object);
      }
      catch (JSONException e)
      {
        Log.w(TAG,
              "Error parsing JSON from SToPR; expected FulfilledBook document.",
              e);
      }
      if (item != null)
        items.add(item);
    }
    return items;
  }

  /**
   * Parses a single book document at the top level with the same per-field leniency as books
   * inside readFulfilledBooks; only text that is not a JSON object throws.
   */
  public static FulfilledBook readFulfilledBook(String data) throws JSONException
  {
    JSONObject container = new JSONObject(data);
    return readFulfilledBook(container);
  }

  /**
   * Unlike the book list, this wrapper is all-or-nothing: a missing reading_locations array, or
   * any malformed location in it, throws to the caller.
   */
  public static List<ReadingLocation> readReadingLocations(String data) throws JSONException
  {
    JSONObject object = new JSONObject(data);
    JSONArray array = object.getJSONArray(READING_LOCATIONS);
    return readReadingLocations(array);
  }

  public static ReadingLocation readReadingLocation(String data) throws JSONException
  {
    JSONObject container = new JSONObject(data);
    return readReadingLocation(container);
  }

  /**
   * Each field sits in its own try block, so one absent or mistyped member is logged and skipped
   * without losing the others. Only a string that is not a JSON object makes this throw, and the
   * returned token may have any of its setters left uncalled.
   */
  public static RequestToken readRequestToken(String data) throws JSONException
  {
    RequestToken requestToken = new RequestToken();
    JSONObject object = new JSONObject(data);
    try
    {
      requestToken.setUserUUID(object.getString(USER_UUID));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("RequestToken missing \"%s\"", USER_UUID));
    }
    try
    {
      requestToken.setRequestID(object.getString(REQUEST_ID));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("RequestToken missing \"%s\"", REQUEST_ID));
    }
    try
    {
      requestToken.setChallenge(object.getString(CHALLENGE));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("RequestToken missing \"%s\"", CHALLENGE));
    }
    try
    {
      // modified must be an object holding $date; a bare number stored under modified fails
      // getJSONObject and is logged as missing.
      JSONObject subObject = object.getJSONObject(MODIFIED);
      requestToken.setDateModified(subObject.getLong(DATE));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("RequestToken missing \"%s.%s\"", MODIFIED, DATE));
    }

    return requestToken;
  }

  /**
   * Uses the same per-field leniency as readRequestToken: user_uuid, token, secret and realm are
   * each optional, and a missing one is only logged.
   */
  public static AccessToken readAccessToken(String data) throws JSONException
  {
    AccessToken accessToken = new AccessToken();
    JSONObject object = new JSONObject(data);
    try
    {
      accessToken.setUserUUID(object.getString(USER_UUID));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("AccessToken missing \"%s\"", USER_UUID));
    }
    try
    {
      accessToken.setToken(object.getString(TOKEN));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("AccessToken missing \"%s\"", TOKEN));
    }
    try
    {
      accessToken.setSecret(object.getString(SECRET));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("AccessToken missing \"%s\"", SECRET));
    }
    try
    {
      accessToken.setRealm(object.getString(REALM));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("AccessToken missing \"%s\"", REALM));
    }

    return accessToken;
  }

  /**
   * Fills a FulfilledBook field by field and catches every JSONException locally, so it returns a
   * book even for an empty object {}, with no setter called.
   */
  private static FulfilledBook readFulfilledBook(JSONObject object) throws JSONException
  {
    FulfilledBook item = new FulfilledBook();
    try
    {
      item.setUUID(object.getString(UUID));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", UUID));
    }
    try
    {
      item.setDistributor(object.getString(DISTRIBUTOR));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", DISTRIBUTOR));
    }
    try
    {
      item.setResource(object.getString(RESOURCE));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", RESOURCE));
    }
    try
    {
      JSONObject subObject = object.getJSONObject(MODIFIED);
      item.setDateModified(subObject.getLong(DATE));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s.%s\"", MODIFIED, DATE));
    }
    try
    {
      // readLinks writes each href straight into item rather than returning a value.
      JSONObject linksObject = object.getJSONObject(LINKS);
      readLinks(linksObject, item);
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", LINKS));
    }
    try
    {
      JSONObject metadataObject = object.getJSONObject(METADATA);
      item.setMetadata(readMetadata(metadataObject));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", METADATA));
    }
    try
    {
      // readReadingLocations throws on the first bad location, and this catch receives that
      // exception. One malformed entry therefore drops the whole list for this book, and the log
      // reports reading_locations as missing.
      JSONArray readingLocationsArray = object.getJSONArray(READING_LOCATIONS);
      item.setReadingLocations(readReadingLocations(readingLocationsArray));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", READING_LOCATIONS));
    }
    try
    {
      item.setUserUUID(object.getString(USER_UUID));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", USER_UUID));
    }
    try
    {
      item.setFulfillment(object.getString(FULFILLMENT));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", FULFILLMENT));
    }
    try
    {
      item.setTransaction(object.getString(TRANSACTION));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("FulfilledBook missing \"%s\"", TRANSACTION));
    }

    return item;
  }

  /**
   * Reads each of the seven descriptive strings independently. It never throws, and an empty
   * metadata object yields a BookMetadata with no setter called.
   */
  private static BookMetadata readMetadata(JSONObject object)
  {
    BookMetadata metadata = new BookMetadata();
    try
    {
      metadata.setTitle(object.getString(TITLE));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Book metadata missing \"%s\"", TITLE));
    }
    try
    {
      metadata.setCreator(object.getString(CREATOR));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Book metadata missing \"%s\"", CREATOR));
    }
    try
    {
      metadata.setPublisher(object.getString(PUBLISHER));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Book metadata missing \"%s\"", PUBLISHER));
    }
    try
    {
      metadata.setDescription(object.getString(DESCRIPTION));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Book metadata missing \"%s\"", DESCRIPTION));
    }
    try
    {
      metadata.setLanguage(object.getString(LANGUAGE));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Book metadata missing \"%s\"", LANGUAGE));
    }
    try
    {
      metadata.setFormat(object.getString(FORMAT));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Book metadata missing \"%s\"", FORMAT));
    }
    try
    {
      metadata.setIdentifier(object.getString(IDENTIFIER));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Book metadata missing \"%s\"", IDENTIFIER));
    }
    return metadata;
  }

  /**
   * Walks the array in order and rethrows the first error after logging it, so either every
   * element converts or the caller gets the exception and no list.
   */
  private static List<ReadingLocation> readReadingLocations(JSONArray array) throws JSONException
  {
    List<ReadingLocation> readingLocations = new ArrayList<ReadingLocation>();
    for (int i = 0; i < array.length(); i++)
    {
      ReadingLocation location = null;
      try
      {
        JSONObject object = array.getJSONObject(i);
        location = readReadingLocation(object);
      }
      catch (JSONException e)
      {
        Log.w(TAG,
              "Error parsing JSON array; expected ReadingLocation document.",
              e);
        throw e;
      }
      if (location != null)
        readingLocations.add(location);
    }
    return readingLocations;
  }

  /**
   * All seven members are required. The first one that is missing or has the wrong type is logged
   * and rethrown, so later fields are never read. The time comes from last_read_time.$date, and
   * the page is read as a double, so a value such as 12.5 is kept as is.
   */
  public static ReadingLocation readReadingLocation(JSONObject object) throws JSONException
  {
    ReadingLocation readingLocation = new ReadingLocation();
    try
    {
      readingLocation.setDeviceID(object.getString(DEVICE_ID));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Reading location missing \"%s\"", DEVICE_ID));
      throw e;
    }
    try
    {
      readingLocation.setAppID(object.getString(APP_ID));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Reading location missing \"%s\"", APP_ID));
      throw e;
    }
    try
    {
      readingLocation.setDeviceName(object.getString(DEVICE_NAME));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Reading location missing \"%s\"", DEVICE_NAME));
      throw e;
    }
    try
    {
      readingLocation.setAppName(object.getString(APP_NAME));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Reading location missing \"%s\"", APP_NAME));
      throw e;
    }
    try
    {
      JSONObject date = object.getJSONObject(LAST_READ_TIME);
      readingLocation.setLastReadTime(date.getLong(DATE));
    }
    catch (JSONException e)
    {
      Log.w(TAG,
            String.format("Reading location missing \"%s.%s\"",
                          LAST_READ_TIME,
                          DATE));
      throw e;
    }
    try
    {
      readingLocation.setPageNumber(object.getDouble(PAGE_NUMBER));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Reading location missing \"%s\"", PAGE_NUMBER));
      throw e;
    }
    try
    {
      readingLocation.setBookmark(object.getString(BOOKMARK));
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("Reading location missing \"%s\"", BOOKMARK));
      throw e;
    }

    return readingLocation;
  }

  /**
   * Each link sits in its own object under _links, as in "self": {"href": "..."}. The outer try
   * handles a missing link object and the inner one a link object without href, so each of the six
   * links is read or skipped on its own.
   */
  private static void readLinks(JSONObject object, FulfilledBook item)
  {
    try
    {
      JSONObject subObject;
      subObject = object.getJSONObject(SELF);
      try
      {
        item.setSelfLink(subObject.getString(HREF));
      }
      catch (JSONException e)
      {
        Log.w(TAG, String.format("\"%s\" missing \"%s\"", SELF, HREF));
      }
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("\"%s\" missing \"%s\"", LINKS, SELF));
    }
    try
    {
      JSONObject subObject;
      subObject = object.getJSONObject(THUMBNAIL);
      try
      {
        item.setThumbnailLink(subObject.getString(HREF));
      }
      catch (JSONException e)
      {
        Log.w(TAG, String.format("\"%s\" missing \"%s\"", THUMBNAIL, HREF));
      }
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("\"%s\" missing \"%s\"", LINKS, THUMBNAIL));
    }
    try
    {
      JSONObject subObject;
      subObject = object.getJSONObject(MEDIA);
      try
      {
        item.setMediaLink(subObject.getString(HREF));
      }
      catch (JSONException e)
      {
        Log.w(TAG, String.format("\"%s\" missing \"%s\"", MEDIA, HREF));
      }
    }
    catch (JSONException e)
    {
    }
    try
    {
      JSONObject subObject;
      subObject = object.getJSONObject(READING_LOCATIONS);
      try
      {
        item.setReadingLocationsLink(subObject.getString(HREF));
      }
      catch (JSONException e)
      {
        Log.w(TAG,
              String.format("\"%s\" missing \"%s\"", READING_LOCATIONS, HREF));
      }
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("\"%s\" missing \"%s\"", LINKS, READING_LOCATIONS));
    }
    try
    {
      JSONObject subObject;
      subObject = object.getJSONObject(FULFILLMENT_TOKEN);
      try
      {
        item.setFulfillmentTokenLink(subObject.getString(HREF));
      }
      catch (JSONException e)
      {
        Log.w(TAG,
              String.format("\"%s\" missing \"%s\"", FULFILLMENT_TOKEN, HREF));
      }
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("\"%s\" missing \"%s\"", LINKS, FULFILLMENT_TOKEN));
    }
    try
    {
      JSONObject subObject;
      subObject = object.getJSONObject(ANNOTATIONS);
      try
      {
        item.setAnnotationsLink(subObject.getString(HREF));
      }
      catch (JSONException e)
      {
        Log.w(TAG, String.format("\"%s\" missing \"%s\"", ANNOTATIONS, HREF));
      }
    }
    catch (JSONException e)
    {
      Log.w(TAG, String.format("\"%s\" missing \"%s\"", LINKS, ANNOTATIONS));
    }
  }
}
