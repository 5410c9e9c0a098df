package com.peldevo.cloud;

import android.content.Intent;

import java.io.InputStream;
import java.util.List;

/**
 * <code>CloudReceptor</code> is for applications to actively process the returned data from Stopr and DDS.
 */
public interface CloudReceptor {
  /**
   * An error occurred.
   * @param cloudError The error that occured
   * @param sourceIntent The {@code Intent} that started the {@code CloudService} that returned the error or {@code null} if no intent was used.
   */
  public void receiveError(CloudError cloudError, Intent sourceIntent);

  public void receiveFulfilledBooks(List<FulfilledBook> result);

  /**
   * A thumbnail was downloaded.
   * @param key The unique work ID for the operation.
   * @param type The MIME type of the thumbnail.
   * @param thumbnail A stream describing the contents of the thumbnail.
   */
  public void receiveThumbnail(String key, ContentType type, InputStream thumbnail);

  /**
   * A fulfillment token was downloaded.
   * @param key The unique work ID for the operation.
   * @param type The MIME type of the fulfillment token.
   * @param acsmStream A stream describing the contents of the fulfillment token.
   */
  public void receiveFulfillmentToken(String key, ContentType type, InputStream acsmStream);

  /**
   * A request token was successfully generated.
   * @param userUUID The user's unique ID.
   * @param requestToken The request token returned.
   */
  public void receiveRequestToken(String userUUID, RequestToken requestToken);

  /**
   * An access token was successfully generated.
   * @param userUUID The user's unique ID.
   * @param accessToken The access token returned.
   */
  public void receiveAccessToken(String userUUID, AccessToken accessToken);

  /**
   * The results of uploading a book to the Cloud.
   * @param bookUUID The book's UUID
   * @param book The uploaded book.
   */
  public void receiveUploadBookResult(String bookUUID, FulfilledBook book);

  /**
   * The results of uploading a reading location to the Cloud.
   * @param bookUUID The book's UUID
   * @param uploadedLocation The uploaded reading location.
   */
  public void receiveUploadLocationResult(String bookUUID, ReadingLocation uploadedLocation);

  /**
   * Reading locations read from the Cloud.
   * @param bookUUID The book's UUID
   * @param locations The read reading locations.
   */
  public void receiveLocations(String bookUUID, List<ReadingLocation> locations);

  /**
   * The results of uploading an annotation to the Cloud.
   * @param bookUUID The book's UUID
   * @param uploadedAnnotation The uploaded annotation.
   */
  public void receiveUploadAnnotationResult(String bookUUID, Annotation uploadedAnnotation);

  /**
   * Annotations read from the Cloud.
   * @param bookUUID The book's UUID
   * @param annotations The read annotations.
   */
  public void receiveAnnotations(String bookUUID, List<Annotation> annotations);

  /**
   * A single annotation read from the Cloud.
   * @param bookUUID The book's UUID
   * @param annotation The annotation.
   */
  public void receiveAnnotation(String bookUUID, Annotation annotation);
}
