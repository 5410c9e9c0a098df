package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A {@code ClassroomLoginOperation} is a {@link CloudOperation} that logs into Stopr using a {@link ClassroomLoginRequest}
 * through the {@link CloudService}.
 */
public class ClassroomLoginOperation extends CloudOperation implements ServiceConnection {
  private ClassroomLoginRequest request;

  /**
   * Constructs a ClassroomLoginOperation
   * @param context The Android {@link Context} to use for the {@link CloudOperation}. This parameter is permitted to be null.
   * @param listener The {@link CloudReceptor} to receive the asynchronous response. This parameter is permitted to be null.
   * @param request The {@link ClassroomLoginRequest} to use for login.
   */
  public ClassroomLoginOperation(
      Context context,
      CloudReceptor listener,
      ClassroomLoginRequest request) {
    super(context, listener);

    setClassroomLoginRequest(request);
  }

  /**
   * Sets the {@link ClassroomLoginRequest} to be used when this {@code ClassroomLoginOperation} is given to a {@link CloudService}
   * @param newRequest The {@link ClassroomLoginRequest} to use
   */
  public void setClassroomLoginRequest(ClassroomLoginRequest newRequest) {
    this.request = newRequest;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // Assumes the bound service is the in-process CloudService.
    CloudService.Binder binder = (CloudService.Binder) service;

    // stage the request in the service; the Intent only carries its ID
    String requestID = binder.stageAccessTokenRequest(request);

    // populate the Intent to get an AccessToken from starting CloudService
    Intent allDoneIntent = new Intent(context, CloudService.class);
    allDoneIntent.setAction("com.peldevo.cloud.ActionClassroomLogin");
    allDoneIntent.putExtra("StoprHost", stoprHost);
    allDoneIntent.putExtra("StoprPort", stoprPort);
    allDoneIntent.putExtra("RequestID", requestID);

    // No ReceptorID extra is added when the receptor is null.
    if (receptor != null) {
      int id = binder.registerCloudReceptor(receptor);
      allDoneIntent.putExtra("ReceptorID", id);
    }

    // The service is started before unbinding, so the staged request is already handed over when
    // the connection closes.
    context.startService(allDoneIntent);
    context.unbindService(this);
  }
}
