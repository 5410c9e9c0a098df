/*
 * An abstract holder of the request's string attributes, each with a getter and setter. Subclasses
 * decide when a request is complete and build the JSON payload. Subclasses read the protected
 * fields directly, while the OS version and device name are private and reached only through their
 * accessors. Nothing here checks values as they are set, so null and empty strings are accepted
 * until a subclass's isComplete looks at them. A caller fills in the attributes, asks isComplete
 * or getMissingAttributeNames which are still needed, and builds the payload with toJSON.
 */
package com.peldevo.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attributes common to every request for an {@link AccessToken}: the request and user, the
 * device and OS, and the application. Subclasses say which attributes are required and build the
 * JSON that is sent.
 */
public abstract class AccessTokenRequest {
  /**
   * getOSName always reports this constant, whichever device the request describes.
   */
  private static final String OS_NAME = "Android";

  /**
   * Protected, so subclasses can read these fields directly; osVersion and deviceName below are
   * private and reached through their getters.
   */
  protected String requestID;
  protected String userUUID;
  protected String deviceID;
  protected String applicationID;
  protected String applicationVersion;
  protected String applicationName;
  private String osVersion;
  private String deviceName;

  /** Returns whether every required attribute is set. */
  public abstract boolean isComplete();

  /** Lists the names of the required attributes that are not set. */
  public abstract Iterable<String> getMissingAttributeNames();

  /** Builds the JSON payload sent to SToPR. */
  public abstract JSONObject toJSON() throws JSONException;

  public String getRequestID() {
    return requestID;
  }

  public void setRequestID(String requestID) {
    this.requestID = requestID;
  }

  public String getUserUUID() {
    return userUUID;
  }

  public void setUserUUID(String userUUID) {
    this.userUUID = userUUID;
  }

  public String getDeviceID() {
    return deviceID;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public String getApplicationID() {
    return applicationID;
  }

  public void setApplicationID(String applicationID) {
    this.applicationID = applicationID;
  }

  public String getApplicationVersion() {
    return applicationVersion;
  }

  public void setApplicationVersion(String applicationVersion) {
    this.applicationVersion = applicationVersion;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  /**
   * There is no setter, because the value is the constant OS_NAME.
   */
  public String getOSName() {
    return OS_NAME;
  }

  public String getOSVersion() {
    return osVersion;
  }

  public void setOSVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }
}
