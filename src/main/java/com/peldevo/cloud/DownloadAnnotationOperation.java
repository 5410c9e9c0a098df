package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A {@code DownloadAnnotationOperation} is a {@link CloudOperation} that downloads a single {@link Annotation} through the {@link CloudService}.
 */
public class DownloadAnnotationOperation extends RestrictedCloudOperation implements ServiceConnection {
  private String urlPath;
  private String contentKey;

  /**
   * Constructs a DownloadAnnotationOperation
   * @param urlPath The URL Path of the annotation.
   * @param contentKey A content key the cloudReceptor may use to correlate operations back to requests.
   */
  public DownloadAnnotationOperation(
      String urlPath,
      String contentKey) {

    // Without a context this operation cannot start the service until setContext supplies one.
    this(null, null, urlPath, contentKey);
  }

  /**
   * Constructs a DownloadAnnotationOperation
   * @param context The Android {@link Context} to use for the {@link CloudOperation}. This parameter is permitted to be null.
   * @param receptor The {@link CloudReceptor} to receive the asynchronous response. This parameter is permitted to be null.
   * @param urlPath The URL Path of the annotation.
   * @param contentKey A content key the cloudReceptor may use to correlate operations back to requests.
   */
  public DownloadAnnotationOperation(
      Context context,
      CloudReceptor receptor,
      String urlPath,
      String contentKey) {

    super(context, receptor);

    setUrlPath(urlPath);
    setContentKey(contentKey);
  }

  /**
   * Sets the URL Path of the annotation.
   * @param urlPath The URL Path of the annotation.
   */
  public void setUrlPath(String urlPath) {
    this.urlPath = urlPath;
  }

  /**
   * Sets the content key the cloudReceptor may use to correlate operations back to requests.
   * @param contentKey A content key the cloudReceptor may use to correlate operations back to requests.
   */
  public void setContentKey(String contentKey) {
    this.contentKey = contentKey;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // Assumes the bound service is the in-process CloudService.
    CloudService.Binder binder = (CloudService.Binder) service;

    // populate the Intent to get a single annotation from starting CloudService
    Intent downloadFulfillmentToken = new Intent(context, CloudService.class);
    downloadFulfillmentToken.setAction("com.peldevo.cloud.ActionGetSingleAnnotation");
    downloadFulfillmentToken.putExtra("StoprHost", stoprHost);
    downloadFulfillmentToken.putExtra("StoprPort", stoprPort);
    // The token and secret come from the restricted parent and are passed as they stand, including
    // null if not set.
    downloadFulfillmentToken.putExtra("StoprToken", stoprToken);
    downloadFulfillmentToken.putExtra("StoprSecret", stoprSecret);
    downloadFulfillmentToken.putExtra("UrlPath", urlPath);
    // contentKey is carried through so the receptor can match the single annotation back to this
    // request.
    downloadFulfillmentToken.putExtra("ContentKey", contentKey);

    if (receptor != null) {
      int id = binder.registerCloudReceptor(receptor);
      downloadFulfillmentToken.putExtra("ReceptorID", id);
    }

    // Started before unbinding so the registered receptor is in place before the connection is
    // released.
    context.startService(downloadFulfillmentToken);
    context.unbindService(this);
  }
}
