/*
 * Asks CloudService for an access token for one user: once the binding connects, it builds an
 * intent with the host, port and user UUID, registers the optional receptor on the binder for a
 * numeric ID, starts the service and drops the binding.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class RequestTokenOperation extends CloudOperation implements ServiceConnection {
  private String userUUID;

  public RequestTokenOperation(Context context,
                               CloudReceptor receptor,
                               String userUUID) {
    super(context, receptor);
    setUserUUID(userUUID);
  }

  public void setUserUUID(String userUUID) {
    this.userUUID = userUUID;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    CloudService.Binder binder = (CloudService.Binder)service;
    // requestToken
    Intent requestAccessToken = new Intent(context, CloudService.class);
    requestAccessToken.setAction("com.peldevo.cloud.ActionRequestToken");
    requestAccessToken.putExtra("StoprHost", stoprHost);
    requestAccessToken.putExtra("StoprPort", stoprPort);
    requestAccessToken.putExtra("UserUUID", userUUID);
    // No ReceptorID extra is added when there is no receptor.
    if (receptor != null) {
      int ID = binder.registerCloudReceptor(receptor);
      requestAccessToken.putExtra("ReceptorID", ID);
    }
    context.startService(requestAccessToken);
    // The binding is released once the request is handed off, and the started service runs on by
    // itself.
    context.unbindService(this);
  }
}
