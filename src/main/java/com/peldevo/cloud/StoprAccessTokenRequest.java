/*
 * Holds a token request that proves identity with a challenge response and two certificates,
 * beside the request, user, device and application fields inherited from AccessTokenRequest.
 * isComplete and getMissingAttributeNames run the same eleven emptiness checks, one as a yes or no
 * answer and one naming each failing field, so a caller can report what is absent before
 * serializing. toJSON writes all fields into a JSONObject and wraps the challenge response and
 * both certificates through JSONWriter.writeBinary.
 */
package com.peldevo.cloud;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoprAccessTokenRequest extends AccessTokenRequest {
  /**
   * These key names are shared by getMissingAttributeNames and toJSON, so a missing-field report
   * uses the same names as the serialized object.
   */
  protected static final String CHALLENGE_RESPONSE = "challenge_response";
  protected static final String USER_CERT = "user_certificate";
  protected static final String AUTH_CERT = "authentication_certificate";
  protected static final String USERNAME = "username";
  protected static final String METHOD = "method";

  private String challengeResponse;
  private String userCertificate;
  private String authenticationCertificate;
  private String username;
  private String method;

  /**
   * Every field specific to this request starts null, so isComplete stays false until each one is
   * set.
   */
  public StoprAccessTokenRequest() {
    setChallengeResponse(null);
    setUserCertificate(null);
    setAuthenticationCertificate(null);
    setUsername(null);
    setMethod(null);
  }
  
  @Override
  public boolean isComplete() {
    // TextUtils.isEmpty treats null and an empty string alike, so an empty string counts as
    // missing.
    return !TextUtils.isEmpty(requestID) &&
        !TextUtils.isEmpty(userUUID) &&
        !TextUtils.isEmpty(challengeResponse) &&
        !TextUtils.isEmpty(userCertificate) &&
        !TextUtils.isEmpty(authenticationCertificate) &&
        !TextUtils.isEmpty(username) &&
        !TextUtils.isEmpty(method) &&
        !TextUtils.isEmpty(deviceID) &&
        !TextUtils.isEmpty(applicationID) &&
        !TextUtils.isEmpty(applicationVersion) &&
        !TextUtils.isEmpty(applicationName);
  }
  
  @Override
  public Iterable<String> getMissingAttributeNames() {
    // Names are added in the order of the checks; for example, with only username and method unset
    // the result is [username, method].
    ArrayList<String> result = new ArrayList<String>();
    
    if (TextUtils.isEmpty(getRequestID())) {
      result.add("request_id");
    }
    if (TextUtils.isEmpty(getUserUUID())) {
      result.add("user_uuid");
    }
    if (TextUtils.isEmpty(getChallengeResponse())) {
      result.add(CHALLENGE_RESPONSE);
    }
    if (TextUtils.isEmpty(getUserCertificate())) {
      result.add(USER_CERT);
    }
    if (TextUtils.isEmpty(getAuthenticationCertificate())) {
      result.add(AUTH_CERT);
    }
    if (TextUtils.isEmpty(getUsername())) {
      result.add(USERNAME);
    }
    if (TextUtils.isEmpty(getMethod())) {
      result.add(METHOD);
    }
    if (TextUtils.isEmpty(getDeviceID())) {
      result.add("device_id");
    }
    if (TextUtils.isEmpty(getApplicationID())) {
      result.add("app_id");
    }
    if (TextUtils.isEmpty(getApplicationVersion())) {
      result.add("app_version");
    }
    if (TextUtils.isEmpty(getApplicationName())) {
      result.add("app_name");
    }
    
    return result;
  }
  
  @Override
  public JSONObject toJSON() throws JSONException {
    JSONObject result = new JSONObject();
    
    // toJSON does not call isComplete, and org.json drops a key whose value is null, so an
    // incomplete request yields an object without those keys.
    result.put("request_id", getRequestID());
    result.put("user_uuid", getUserUUID());
    // The challenge response and both certificates become nested objects from
    // JSONWriter.writeBinary, not plain strings.
    JSONObject challengeResponse = JSONWriter.writeBinary(getChallengeResponse());
    result.put(CHALLENGE_RESPONSE, challengeResponse);
    JSONObject userCert = JSONWriter.writeBinary(getUserCertificate());
    result.put(USER_CERT, userCert);
    JSONObject authCert = JSONWriter.writeBinary(getAuthenticationCertificate());
    result.put(AUTH_CERT, authCert);
    result.put(USERNAME, getUsername());
    result.put(METHOD, getMethod());
    // os_name, os_version and device_name are written but are not among the fields the
    // completeness checks require.
    result.put("os_name", getOSName());
    result.put("os_version", getOSVersion());
    result.put("device_id", getDeviceID());
    result.put("device_name", getDeviceName());
    result.put("app_id", getApplicationID());
    result.put("app_version", getApplicationVersion());
    result.put("app_name", getApplicationName());
    
    return result;
  }

  public String getChallengeResponse() {
    return challengeResponse;
  }

  public void setChallengeResponse(String challengeResponse) {
    this.challengeResponse = challengeResponse;
  }

  public String getUserCertificate() {
    return userCertificate;
  }

  public void setUserCertificate(String userCertificate) {
    this.userCertificate = userCertificate;
  }

  public String getAuthenticationCertificate() {
    return authenticationCertificate;
  }

  public void setAuthenticationCertificate(String authenticationCertificate) {
    this.authenticationCertificate = authenticationCertificate;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }
}
