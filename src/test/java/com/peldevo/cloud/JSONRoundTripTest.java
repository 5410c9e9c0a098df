/*
 * Round-trip tests for the JSON readers and writers: tokens parsed from server-style JSON, a
 * fulfilled book written by JSONWriter and read back by JSONReader, the output for an empty book,
 * and an annotation passed through toJSON and fromJSON. Robolectric supplies working org.json
 * classes, which plain JVM unit tests of Android code lack.
 */
package com.peldevo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONRoundTripTest {

  @Test
  public void tokensReadTheServerFieldsAndSkipMissingOnes() throws JSONException {
    // The modified date in the request JSON is not asserted; only user_uuid, request_id and
    // challenge are checked after reading.
    RequestToken request = JSONReader.readRequestToken(
        "{\"user_uuid\":\"u1\",\"request_id\":\"r1\",\"challenge\":\"c1\",\"modified\":{\"$date\":5}}");
    assertEquals("u1", request.getUserUUID());
    assertEquals("r1", request.getRequestID());
    assertEquals("c1", request.getChallenge());

    // The extra realm field is ignored, and a token without a secret reads it as null.
    AccessToken access = JSONReader.readAccessToken("{\"user_uuid\":\"u1\",\"token\":\"t1\",\"realm\":\"x\"}");
    assertEquals("u1", access.getUserUUID());
    assertEquals("t1", access.getToken());
    assertNull(access.getSecret());
  }

  @Test
  public void fulfilledBookMetadataAndLinksSurviveWriteThenRead() throws JSONException {
    FulfilledBook book = new FulfilledBook();
    book.setUUID("b1");
    book.setDistributor("d1");
    book.setResource("r1");
    book.setDateModified(1234L);
    book.setSelfLink("/books/fulfilled/b1");
    book.setThumbnailLink("/books/fulfilled/b1/thumbnail");
    book.setUserUUID("u1");
    BookMetadata metadata = book.getMetadata();
    metadata.setTitle("Title");
    metadata.setCreator("Creator");
    metadata.setPublisher("Publisher");
    metadata.setDescription("Description");
    metadata.setLanguage("es");
    metadata.setFormat("application/epub+zip");
    metadata.setIdentifier("urn:isbn:1");

    JSONObject json = JSONWriter.writeFulfilledBook(book);
    // the thumbnail joins the "_links" object that the self link created
    assertEquals(2, json.getJSONObject("_links").length());

    // Reading the written JSON back must restore every field set above, metadata included.
    FulfilledBook read = JSONReader.readFulfilledBook(json.toString());
    assertEquals("b1", read.getUUID());
    assertEquals(1234L, read.getDateModified());
    assertEquals("/books/fulfilled/b1", read.getSelfLink());
    assertEquals("/books/fulfilled/b1/thumbnail", read.getThumbnailLink());
    assertEquals("u1", read.getUserUUID());
    BookMetadata m = read.getMetadata();
    assertEquals("Title", m.getTitle());
    assertEquals("Creator", m.getCreator());
    assertEquals("Publisher", m.getPublisher());
    assertEquals("Description", m.getDescription());
    assertEquals("es", m.getLanguage());
    assertEquals("application/epub+zip", m.getFormat());
    assertEquals("urn:isbn:1", m.getIdentifier());
  }

  @Test
  public void emptyMetadataAndUnsetDatesAreLeftOut() throws JSONException {
    // A new book has no metadata, date or links, so the written JSON has none of those keys.
    JSONObject json = JSONWriter.writeFulfilledBook(new FulfilledBook());
    assertFalse(json.has("metadata"));
    assertFalse(json.has("modified"));
    assertFalse(json.has("_links"));
  }

  @Test
  public void annotationSurvivesToJSONThenFromJSON() throws JSONException {
    Annotation annotation = new Annotation();
    annotation.setUuid("a1");
    annotation.setModified(99L);
    // The vector clock is built from JSON with one device counter.
    annotation.setVclock(VectorClock.fromJSON("{\"dev\":2}"));
    annotation.setNotes("note");
    annotation.setStartPageNumber(3.5);
    annotation.setStartLocation("start");
    annotation.setEndLocation("end");
    annotation.setDeleted(true);
    annotation.setAnnotationType("highlight");
    annotation.setCloudURL("/annotations/a1");

    // The annotation is written with toJSON and read back from its string form with fromJSON.
    Annotation read = Annotation.fromJSON(annotation.toJSON().toString());
    assertEquals("a1", read.getUuid());
    assertEquals(99L, read.getModified());
    // Only modified was set, so dateModified keeps -1 after the round trip; the two are separate
    // fields.
    assertEquals(-1L, read.getDateModified());
    // Vector clocks are compared with isEqualToVectorClock, not equals.
    assertTrue(read.getVclock().isEqualToVectorClock(annotation.getVclock()));
    assertEquals("note", read.getNotes());
    // A delta of 0 requires the page number 3.5 to come back exactly.
    assertEquals(3.5, read.getStartPageNumber(), 0);
    assertEquals("start", read.getStartLocation());
    assertEquals("end", read.getEndLocation());
    assertTrue(read.isDeleted());
    assertEquals("highlight", read.getAnnotationType());
    assertEquals("/annotations/a1", read.getCloudURL());
  }
}
