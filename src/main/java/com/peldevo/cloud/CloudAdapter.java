package com.peldevo.cloud;

import android.content.Intent;

import java.io.InputStream;
import java.util.List;

/**
 * A {@code CloudAdapter} consumes all messages produced by the {@link CloudService} with no-ops so that
 * a single method can be overridden for a one-off {@link CloudReceptor} use case.
 */
public class CloudAdapter implements CloudReceptor {
  @Override public void receiveError(CloudError error, Intent intent) { }

  @Override public void receiveFulfilledBooks(List<FulfilledBook> result) { }

  /**
   * The stream is not read or closed here.
   */
  @Override public void receiveThumbnail(String UUID, ContentType type, InputStream thumbnail) { }

  @Override public void receiveFulfillmentToken(
      String UUID,
      ContentType type,
      InputStream acsmStream) { }

  @Override public void receiveRequestToken(String userUUID, RequestToken token) { }

  @Override public void receiveAccessToken(String userUUID, AccessToken token) { }

  @Override public void receiveUploadBookResult(
      String UUID,
      FulfilledBook book) { }

  @Override public void receiveUploadLocationResult(
      String UUID,
      ReadingLocation location) { }

  @Override public void receiveLocations(
      String UUID,
      List<ReadingLocation> locations) { }

  @Override public void receiveAnnotations(
      String UUID,
      List<Annotation> annotations) { }

  @Override public void receiveAnnotation(String UUID, Annotation annotation) { }

  @Override public void receiveUploadAnnotationResult(String UUID, Annotation annotation) { }
}
