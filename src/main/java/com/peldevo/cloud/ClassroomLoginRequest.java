package com.peldevo.cloud;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a {@code ClassroomLoginRequest} loads the data required to generate a json
 * request to Stopr's classroom login API.
 */
public class ClassroomLoginRequest extends AccessTokenRequest {
  protected static final String CLASSROOM = "classroom";
  protected static final String PASSWORD = "password";

  private String classroomID;
  private String studentName;
  private String password;

  /**
   * Constructs a {@code ClassroomLoginRequest} with all null arguments.
   */
  public ClassroomLoginRequest() {
    setClassroomID(null);
    setStudentName(null);
    setPassword(null);
  }

  @Override
  public boolean isComplete() {
    // studentName is optional and not checked; classroomID and password must be non-empty along
    // with the inherited fields.
    return
        !TextUtils.isEmpty(requestID) &&
        !TextUtils.isEmpty(userUUID) &&

        !TextUtils.isEmpty(deviceID) &&

        !TextUtils.isEmpty(applicationID) &&
        !TextUtils.isEmpty(applicationVersion) &&
        !TextUtils.isEmpty(applicationName) &&

        !TextUtils.isEmpty(classroomID) &&
        !TextUtils.isEmpty(password);
  }

  @Override
  public Iterable<String> getMissingAttributeNames() {
    ArrayList<String> result = new ArrayList<String>();

    if (TextUtils.isEmpty(getRequestID()))      { result.add("request_id"); }
    if (TextUtils.isEmpty(getUserUUID()))       { result.add("user_uuid"); }

    if (TextUtils.isEmpty(getDeviceID()))       { result.add("device_id"); }

    if (TextUtils.isEmpty(getApplicationID()))  { result.add("app_id"); }
    if (TextUtils.isEmpty(getApplicationVersion())) { result.add("app_version"); }
    if (TextUtils.isEmpty(getApplicationName())) {result.add("app_name"); }

    if (TextUtils.isEmpty(getClassroomID()))    { result.add(CLASSROOM); }
    if (TextUtils.isEmpty(getPassword()))       { result.add(PASSWORD); }

    return result;
  }
  @Override
  public JSONObject toJSON() throws JSONException {
    JSONObject result = new JSONObject();

    result.put("request_id",    getRequestID());
    result.put("user_uuid",     getUserUUID());

    result.put("os_name",       getOSName());
    result.put("os_version",    getOSVersion());

    result.put("device_id",     getDeviceID());
    result.put("device_name",   getDeviceName());

    result.put("app_id",        getApplicationID());
    result.put("app_version",   getApplicationVersion());
    result.put("app_name",      getApplicationName());

    return result;
  }

  /** Gets the alpha-numeric code for the classroom logging in. */
  public String getClassroomID() {
    return classroomID;
  }
  /** Sets the alpha-numeric code for the classroom logging in. */
  public void setClassroomID(String value) {
    classroomID = value;
  }

  /** Gets the optional name of the student logging in. */
  public String getStudentName() {
    return studentName;
  }
  /** Sets the optional name of the student logging in. */
  public void setStudentName(String value) {
    studentName = value;
  }

  public String getPassword() {
    return password;
  }
  public void setPassword(String value) {
    password = value;
  }
}
