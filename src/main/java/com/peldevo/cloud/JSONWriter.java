/*
 * Builds org.json objects from FulfilledBook and ReadingLocation values, using the same key layout
 * that JSONReader parses. writeFulfilledBook starts from writeBook's base object, then adds the
 * user, fulfillment and transaction strings, the reading location array and further links. A
 * string is written only when TextUtils.isEmpty is false, and a long or double only when it is not
 * -1, so unset values are left out rather than written as null or -1.
 */
package com.peldevo.cloud;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONWriter
{
  private static final String TAG = "[DL JSONWriter]";
  private static final String USER_UUID = "user_uuid";
  private static String TYPE = "$type";
  private static String BINARY = "$binary";
  private static String UUID = "uuid";
  private static String DISTRIBUTOR = "distributor";
  private static String RESOURCE = "resource";
  private static String MODIFIED = "modified";
  private static String LINKS = "_links";
  private static String METADATA = "metadata";
  private static String FULFILLMENT = "fulfillment";
  private static String TRANSACTION = "transaction";
  private static String DATE = "$date";
  private static String SELF = "self";
  private static String THUMBNAIL = "thumbnail";
  private static String MEDIA = "media";
  private static String READING_LOCATIONS = "reading_locations";
  private static String FULFILLMENT_TOKEN = "fulfillment_token";
  private static String HREF = "href";
  private static String TITLE = "title";
  private static String CREATOR = "creator";
  private static String PUBLISHER = "publisher";
  private static String DESCRIPTION = "description";
  private static String LANGUAGE = "language";
  private static String FORMAT = "format";
  private static String IDENTIFIER = "identifier";
  private static String LAST_READ_TIME = "last_read_time";
  private static String PAGE_NUMBER = "page_number";
  private static String BOOKMARK = "bookmark";

  /**
   * The links object is shared with writeBook. If writeBook already stored _links because a self
   * link exists, the later puts change that same nested object in place, so it is not put again.
   * Otherwise a fresh object is attached only when at least one link was added. For example, with
   * no self link and only a media link, the result gains "_links": {"media": {"href": ...}}.
   */
  public static JSONObject writeFulfilledBook(FulfilledBook book) throws JSONException
  {
    JSONObject result = writeBook(book);

    String s = book.getUserUUID();
    if (!TextUtils.isEmpty(s))
      result.put(USER_UUID, s);
    s = book.getFulfillment();
    if (!TextUtils.isEmpty(s))
      result.put(FULFILLMENT, s);
    s = book.getTransaction();
    if (!TextUtils.isEmpty(s))
      result.put(TRANSACTION, s);

    List<ReadingLocation> locations = book.getReadingLocations();
    // A non-null but empty list still writes an empty reading_locations array; only null leaves
    // the key out.
    if (locations != null)
    {
      JSONArray arr = writeBookReadingLocations(locations);
      result.put(READING_LOCATIONS, arr);
    }

    boolean hasLinks = false;
    JSONObject links = null;
    try
    {
      links = result.getJSONObject(LINKS);
      hasLinks = true;
    }
    catch (JSONException e)
    {
      links = new JSONObject();
    }

    s = book.getThumbnailLink();
    if (!TextUtils.isEmpty(s))
    {
      JSONObject href = new JSONObject();
      href.put(HREF, s);
      links.put(THUMBNAIL, href);
    }

    s = book.getMediaLink();
    if (!TextUtils.isEmpty(s))
    {
      JSONObject href = new JSONObject();
      href.put(HREF, s);
      links.put(MEDIA, href);
    }

    s = book.getReadingLocationsLink();
    if (!TextUtils.isEmpty(s))
    {
      JSONObject href = new JSONObject();
      href.put(HREF, s);
      links.put(READING_LOCATIONS, href);
    }

    s = book.getFulfillmentTokenLink();
    if (!TextUtils.isEmpty(s))
    {
      JSONObject href = new JSONObject();
      href.put(HREF, s);
      links.put(FULFILLMENT_TOKEN, href);
    }

    if (links.length() > 0 && !hasLinks)
      result.put(LINKS, links);

    return result;
  }

  /**
   * Wraps an already base64-encoded string in a {$type, $binary} object; the string is stored
   * unchanged and no encoding happens here.
   */
  public static JSONObject writeBinary(String base64String) throws JSONException
  {
    JSONObject obj = new JSONObject();
    obj.put(TYPE, "00");
    obj.put(BINARY, base64String);
    return obj;
  }

  /**
   * Produces the base object for any Book. A date of -1 means unset and leaves out modified.
   * Metadata is attached only when at least one of its strings is non-empty, because an empty
   * writeBookMetadata result is dropped.
   */
  private static JSONObject writeBook(Book book) throws JSONException
  {
    JSONObject obj = new JSONObject();
    String s = book.getUUID();
    if (!TextUtils.isEmpty(s))
      obj.put(UUID, s);
    s = book.getDistributor();
    if (!TextUtils.isEmpty(s))
      obj.put(DISTRIBUTOR, s);
    s = book.getResource();
    if (!TextUtils.isEmpty(s))
      obj.put(RESOURCE, s);
    long date = book.getDateModified();
    if (date != -1)
    {
      JSONObject modified = new JSONObject();
      modified.put(DATE, date);
      obj.put(MODIFIED, modified);
    }

    s = book.getSelfLink();
    if (!TextUtils.isEmpty(s))
    {
      JSONObject href = new JSONObject();
      href.put(HREF, s);
      JSONObject links = new JSONObject();
      links.put(SELF, href);
      obj.put(LINKS, links);
    }

    BookMetadata metadata = book.getMetadata();
    if (metadata != null)
    {
      JSONObject metadataObject = writeBookMetadata(metadata);
      if (metadataObject.length() > 0)
      {
        obj.put(METADATA, metadataObject);
      }
    }
    return obj;
  }

  /**
   * Returns an empty object when every string is null or empty, which writeBook detects through
   * length().
   */
  private static JSONObject writeBookMetadata(BookMetadata metadata) throws JSONException
  {
    JSONObject item = new JSONObject();

    String s = metadata.getTitle();
    if (!TextUtils.isEmpty(s))
      item.put(TITLE, s);
    s = metadata.getCreator();
    if (!TextUtils.isEmpty(s))
      item.put(CREATOR, s);
    s = metadata.getPublisher();
    if (!TextUtils.isEmpty(s))
      item.put(PUBLISHER, s);
    s = metadata.getDescription();
    if (!TextUtils.isEmpty(s))
      item.put(DESCRIPTION, s);
    s = metadata.getLanguage();
    if (!TextUtils.isEmpty(s))
      item.put(LANGUAGE, s);
    s = metadata.getFormat();
    if (!TextUtils.isEmpty(s))
      item.put(FORMAT, s);
    s = metadata.getIdentifier();
    if (!TextUtils.isEmpty(s))
      item.put(IDENTIFIER, s);
    
    return item;
  }

  private static JSONArray writeBookReadingLocations(List<ReadingLocation> locations) throws JSONException
  {
    JSONArray result = new JSONArray();
    if (locations != null)
    {
      for (ReadingLocation location : locations)
      {
        JSONObject jsonLocation = writeBookReadingLocation(location);
        result.put(jsonLocation);
      }
    }
    return result;
  }

  /**
   * Writes only last_read_time, page_number and bookmark, skipping the -1 defaults that
   * ReadingLocation's no-argument constructor sets. A page of 0 or 3.5 is written; only exactly -1
   * is left out.
   */
  public static JSONObject writeBookReadingLocation(ReadingLocation location) throws JSONException
  {
    JSONObject item = new JSONObject();

    long date = location.getLastReadTime();
    if (date != -1)
    {
      JSONObject dateObject = new JSONObject();
      dateObject.put(DATE, date);
      item.put(LAST_READ_TIME, dateObject);
    }

    double pageNumber = location.getPageNumber();
    if (pageNumber != -1)
      item.put(PAGE_NUMBER, pageNumber);

    String s = location.getBookmark();
    if (!TextUtils.isEmpty(s))
      item.put(BOOKMARK, s);

    return item;
  }
}
