package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A {@code AccessTokenOperation} is a {@link CloudOperation} that requests an {@link AccessToken} from Stopr using a
 * {@link StoprAccessTokenRequest} through the {@link CloudService}.
 */
public class AccessTokenOperation extends CloudOperation implements ServiceConnection {
  /**
   * Held as given; not checked here and staged with the service as-is when the connection opens.
   */
  private StoprAccessTokenRequest request;

  /**
   * Constructs an AccessTokenOperation
   * @param context The Android {@link Context} to use for the {@link CloudOperation}. This parameter is permitted to be null.
   * @param receptor The {@link CloudReceptor} to receive the asynchronous response. This parameter is permitted to be null.
   * @param request The {@link StoprAccessTokenRequest} to use.
   */
  public AccessTokenOperation(
      Context context,
      CloudReceptor receptor,
      StoprAccessTokenRequest request) {
    super(context, receptor);

    setAccessTokenRequest(request);
  }

  /**
   * Sets the {@link StoprAccessTokenRequest} to be used when this {@code AccessTokenOperation} is given to a {@link CloudService}
   * @param newRequest The {@link StoprAccessTokenRequest} to use
   */
  public void setAccessTokenRequest(StoprAccessTokenRequest newRequest) {
    this.request = newRequest;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // Assumes the bound service is the in-process CloudService; any other IBinder here fails the
    // cast.
    CloudService.Binder binder = (CloudService.Binder) service;

    // stage the request in the service; the Intent only carries its ID
    String requestID = binder.stageAccessTokenRequest(request);

    // populate the Intent to get an AccessToken from starting CloudService
    Intent allDoneIntent = new Intent(context, CloudService.class);
    allDoneIntent.setAction("com.peldevo.cloud.ActionAccessToken");

    allDoneIntent.putExtra("StoprHost", stoprHost);
    allDoneIntent.putExtra("StoprPort", stoprPort);
    allDoneIntent.putExtra("RequestID", requestID);

    // A receptor is registered only when present, so a null receptor leaves the Intent without a
    // ReceptorID extra.
    if (receptor != null) {
      int id = binder.registerCloudReceptor(receptor);
      allDoneIntent.putExtra("ReceptorID", id);
    }

    // The service is started before unbinding, so the staged request and receptor are already
    // handed over when this connection is released.
    context.startService(allDoneIntent);
    context.unbindService(this);
  }
}
