/*
 * Runs the classroom sign-in screen. A ViewSwitcher flips between a login form and a logout panel,
 * and onResume picks one from whether the application reports a classroom login. Pressing login
 * validates the fields. It then either logs in straight away or, when the DRM client holds no
 * activation with credentials, first queues an anonymous device activation and logs in from that
 * activation's completion callback. Cloud login results and logout results both arrive as local
 * broadcasts, which CloudServiceReceiver handles by dismissing the progress dialog and then
 * opening the library, showing an error box or switching panels. The receiver is registered only
 * between onResume and onPause.
 */
package com.peldevo.reader;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.CloudAdapter;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.CloudHttpError;
import com.peldevo.cloud.CloudService;
import com.peldevo.reader.jni.RMActivationRecord;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends AccountAuthenticatorActivity {

  /**
   * The only id used with showDialog(int); onCreateDialog ignores the id and always builds the
   * same error alert.
   */
  private static final int ONE_BUTTON_ALERT = 1;
  private static final String TAG = "DL Reader [LoginActivity]";
  /**
   * Local broadcast actions the login callbacks send to CloudServiceReceiver; the error broadcast
   * carries its text under EXTRA_CLOUD_ERROR_STRING.
   */
  private static final String ACTION_CLASSROOM_LOGIN_OK = "com.peldevo.reader.ActionClassroomLoginOK";
  private static final String ACTION_CLASSROOM_LOGIN_ERROR = "com.peldevo.reader.ActionClassroomLoginError";
  private static final String EXTRA_CLOUD_ERROR_STRING = "com.peldevo.reader.ExtraCloudErrorString";
  private ViewSwitcher switcher;
  private EditText etClassroomID;
  private EditText etStudentName;
  private EditText etPassword;
  private TextView tvUsername;
  private ProgressDialog pDialog;
  DLReaderApplication dlreader;
  /**
   * Text of the progress dialog while one is up, null after dismissDialog; it is saved and
   * restored so the dialog can reappear after recreation.
   */
  private String dialogMessage;
  /**
   * Message for the next error alert; onPrepareDialog copies it in each time the alert is shown.
   */
  private String resultMessage;
  private CloudServiceReceiver broadcastReceiver = new CloudServiceReceiver();
  private Handler messageHandler;
  private Runnable initialize;
  private AccountManager mAccountManager;
  /**
   * Credentials from the last login press are kept in fields because the anonymous-activation path
   * reads them later, after its callback fires.
   */
  private String sClassroomID;
  private String sStudentName;
  private String sPassword;
  private String sUserUUID;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    dlreader = (DLReaderApplication) getApplicationContext();

    // Window features must be requested before setContentView below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.login);
    switcher = (ViewSwitcher) findViewById(R.id.login_viewswitcher);
    etClassroomID = (EditText) findViewById(R.id.login_classroom_id);
    etStudentName = (EditText) findViewById(R.id.login_student_name);
    etPassword = (EditText) findViewById(R.id.login_password);
    tvUsername = (TextView) findViewById(R.id.username_display_field);
    messageHandler = new Handler();
    mAccountManager = AccountManager.get(getBaseContext());

  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onResume() {
    super.onResume();
    // The panel is chosen on every resume, so it follows the application's current login state.
    if (dlreader.isLoggedInToClassroom()) {
      switchToLogoutView();
    } else {
      switchToLoginView();

      // Clear out any old Access Tokens
      if (AccessTokenStore.hasTokens(this)) {
        // Not logged in but tokens remain, so the logout task is run with true to discard them.
        ClassroomLogoutTask logoutTask = new ClassroomLogoutTask(dlreader);
        logoutTask.execute(true);
      }
    }

    // Listens for both login outcomes and the logout result; paired with unregistration in
    // onPause, so broadcasts sent while paused are not received here.
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_CLASSROOM_LOGIN_OK);
    filter.addAction(ACTION_CLASSROOM_LOGIN_ERROR);
    filter.addAction("com.peldevo.reader.ClassroomLogoutCompleted");
    LocalBroadcastManager.getInstance(this).registerReceiver(
        broadcastReceiver, filter);
  }

  @Override
  public void onPause() {
    super.onPause();
    messageHandler.removeCallbacks(initialize);
    LocalBroadcastManager.getInstance(this)
        .unregisterReceiver(broadcastReceiver);
    // Dismisses the progress dialog with the window; dialogMessage stays set, so
    // onSaveInstanceState can still store it.
    if (pDialog != null)
      pDialog.dismiss();
  }

  @Override
  public void onSaveInstanceState(Bundle saveBundle) {
    saveBundle.putString("lastResultMessage", resultMessage);
    if (dialogMessage != null) {
      saveBundle.putString("lastDialogMessage", dialogMessage);
    }
    super.onSaveInstanceState(saveBundle);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedBundle) {
    super.onRestoreInstanceState(savedBundle);
    resultMessage = savedBundle.getString("lastResultMessage");
    dialogMessage = savedBundle.getString("lastDialogMessage");
    // A progress dialog was up when state was saved, so it is shown again with the same text.
    if (dialogMessage != null) {
      showDialog(dialogMessage);
    }
  }

  private void hideKeyboard(View v) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
  }

  private boolean isLoginViewShowing() {
    // Compares the switcher's current child with the login layout by identity.
    return (switcher.getCurrentView() == findViewById(R.id.login_layout));
  }

  private boolean isLogoutViewShowing() {
    return (switcher.getCurrentView() == findViewById(R.id.logout_layout));
  }

  private void switchToLoginView() {
    // showNext runs only when another layout is current, so repeated calls do not move away from
    // the login form.
    if (!isLoginViewShowing()) {
      switcher.showNext();
    }
  }

  private void switchToLogoutView() {

    if (!isLogoutViewShowing()) {
      switcher.showNext();
    }

    AccountManager manager = AccountManager.get(getBaseContext());
    String accountType = dlreader.getClassroomAccountType();
    Account[] accounts = manager.getAccountsByType(accountType);
    // The username is filled in only when exactly one account of the classroom type exists; with
    // zero or several, the field keeps its previous text.
    if (accounts.length == 1) {
      Account acc = accounts[0];
      tvUsername.setText(acc.name);
    }
  }

  public void loginButtonOnClick(View v) {

    // hide the keyboard first
    hideKeyboard(v);

    sClassroomID = etClassroomID.getText().toString().trim();
    Log.d(TAG, "classroom: " + sClassroomID);
    // Student mode is inferred from the name field's visibility, which toggleUserMode sets to GONE
    // for teachers; validatePassword uses the same test.
    boolean studentMode = etStudentName.isShown();
    if (studentMode) {
      sStudentName = etStudentName.getText().toString().trim();
      Log.d(TAG, "student: " + sStudentName);
    } else {
      sStudentName = null;
    }
    // The password is not trimmed, unlike the ID and name, so surrounding spaces count toward its
    // length and characters.
    sPassword = etPassword.getText().toString();
    if (studentMode) {
      // Any failed field gives the same credential error, without saying which field failed.
      if (!validateClassroomID(sClassroomID)
          || !validateStudentName(sStudentName)
          || !validatePassword(sPassword)) {
        showResultBox(getString(R.string.classroom_login_credential_error));
        return;
      }
    } else {
      if (!validateClassroomID(sClassroomID) || !validatePassword(sPassword)) {
        showResultBox(getString(R.string.classroom_login_credential_error));
        return;
      }
    }

    /*
     * Check if there is any credentials already existing in the app. If not,
     * the device has to be activated first before classroom login.
     */
    DRMProcessorClient client = DRMProcessorClient.getInstance();

    List<RMActivationRecord> existingCredentials = client
        .getActivationsWithCredentials();

    if (existingCredentials == null || existingCredentials.isEmpty()) {

      /*
       * Need to make sure External Storage is writable before attempting
       * anonymous activation.
       */
      StorageUtil storage = new StorageUtil(dlreader.getApplicationContext());

      if (storage.isWritable() == false) {
        showResultBox(getString(R.string.ext_storage_not_writable));
        return;
      }

      /*
       * Check if the device has network connectivity.
       */
      if (dlreader.isOnline()) {
        // An empty message shows only the spinner; login then continues from the activation
        // callback, not from here.
        showDialog("");
        startAnonymousActivation();
      } else {
        showResultBox(this.getString(R.string.no_network_access));
      }

    } else {

      /*
       * Credentials exist, log in directly.
       */
      if (dlreader.isOnline()) {
        showDialog("");
        // The user UUID is derived from the classroom ID and student name; studentName is null in
        // teacher mode.
        sUserUUID = CloudService.calculateUserUUIDForClassroom(sClassroomID,
            sStudentName);
        doLogin(sUserUUID, sClassroomID, sStudentName, sPassword);
      } else {
        showResultBox(this.getString(R.string.no_network_access));
      }
    }
  }

  public void toggleUserMode(View view) {
    // Checked means teacher mode. Hiding the student name switches both loginButtonOnClick and
    // validatePassword to teacher rules.
    boolean toTeacherMode = ((ToggleButton) view).isChecked();
    if (toTeacherMode) {
      Log.d(TAG, "toggle to teacher mode");
      etStudentName.setVisibility(View.GONE);
    } else {
      Log.d(TAG, "toggle to student mode");
      etStudentName.setVisibility(View.VISIBLE);
    }
  }

  public void logoutButtonOnClick(View view) {
    // Unlike the silent token cleanup in onResume, the task runs with false. The spinner stays up
    // until the ClassroomLogoutCompleted broadcast reaches the receiver, which dismisses it.
    showDialog("");
    ClassroomLogoutTask logoutTask = new ClassroomLogoutTask(dlreader);
    logoutTask.execute(false);
  }

  @Override
  public void onBackPressed() {
    if (isLoginViewShowing()) {
      /*
       * If user is on the "Login" page, push this activity to the back of the
       * activity stack and do not destroy it.
       */
      moveTaskToBack(true);
    } else if (isLogoutViewShowing()) {
      // From the logout panel, Back finishes normally; if neither layout is current, Back does
      // nothing.
      super.onBackPressed();
    }
  }

  /**
   * Starts the cloud login with separate success and error adapters. Neither adapter touches the
   * UI; both report by local broadcast, so the result is handled by CloudServiceReceiver only
   * while the activity is resumed.
   */
  private void doLogin(final String userUUID, final String classroomID,
                       final String studentName, final String password) {

    dlreader.classroomLogin(userUUID, classroomID, studentName, password,

        new CloudAdapter() {

          @Override
          public void receiveAccessToken(String userUUID, AccessToken token) {
            // The account name joins ID and student name with a tilde, e.g. classroom Room12 and
            // student kid7 give Room12~kid7; teachers get the bare ID.
            String loginName = classroomID;
            if (!TextUtils.isEmpty(studentName)) {
              loginName += '~' + studentName;
            }
            String accountType = dlreader.getClassroomAccountType();
            Account account = new Account(loginName, accountType);
            // Stores the account with its password; switchToLogoutView later reads the account
            // name back from the account manager.
            mAccountManager.addAccountExplicitly(account, password, null);

            Intent intent = new Intent(ACTION_CLASSROOM_LOGIN_OK);
            LocalBroadcastManager.getInstance(LoginActivity.this)
                .sendBroadcast(intent);
          }
        },

        new CloudAdapter() {

          @Override
          public void receiveError(CloudError error, Intent requestIntent) {
            Intent intent = new Intent(ACTION_CLASSROOM_LOGIN_ERROR);
            // HTTP 401 maps to the unauthorized message; any other error, HTTP or not, maps to the
            // generic one.
            if (error instanceof CloudHttpError
                && ((CloudHttpError) error).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
              intent.putExtra(EXTRA_CLOUD_ERROR_STRING, getString(R.string.classroom_login_unauthorized_error));
            } else {
              intent.putExtra(EXTRA_CLOUD_ERROR_STRING, getString(R.string.generic_classroom_login_error));
            }
            LocalBroadcastManager.getInstance(LoginActivity.this)
                .sendBroadcast(intent);
          }
        });
  }

  private class CloudServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Every incoming action first closes the progress dialog, whatever the outcome.
      dismissDialog();

      if (ACTION_CLASSROOM_LOGIN_OK.equals(action)) {
        Intent libraryIntent = new Intent(LoginActivity.this,
            LibraryActivity.class);
        startActivity(libraryIntent);
        // finish removes the login screen, so Back from the library does not return here.
        finish();
      } else if (ACTION_CLASSROOM_LOGIN_ERROR.equals(action)) {
        String cloudErrorMessage = intent.getExtras().getString(EXTRA_CLOUD_ERROR_STRING);
        // An empty or missing message falls back to the generic login error, so the box never
        // shows blank text.
        if (TextUtils.isEmpty(cloudErrorMessage)) {
          Log.e(TAG, "Cloud error message is empty, displaying generic error!");
          cloudErrorMessage = getString(R.string.generic_classroom_login_error);
          showResultBox(cloudErrorMessage);
        } else {
          Log.e(TAG, "Login error: " + cloudErrorMessage);
          showResultBox(cloudErrorMessage);
        }
      } else if ("com.peldevo.reader.ClassroomLogoutCompleted".equals(action)){
        int logoutResult = intent.getExtras().getInt("LogoutResult");
        // Results 1 and 2 return to the login form. Results -1 to -3 show the unsent-data error,
        // but only while the logout panel is current. Any other value is ignored.
        switch (logoutResult) {
          case 1:
          case 2:
            switchToLoginView();
            break;
          case -3:
          case -2:
          case -1:
            if (isLogoutViewShowing()) {
              showResultBox(getString(R.string.classroom_logout_unsent_data_error));
            }
            break;
          default:
            // no-op
        }
      }
    }
  }

  private void startAnonymousActivation() {

    // The runnable is handed to the application's operation queue rather than run here; the
    // spinner opened by loginButtonOnClick stays up until anonymousActivationFinished resolves.
    Runnable startActivationRunnable = new Runnable() {
      public void run() {
        DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {

          @Override
          public void onActivationFinished(Set<String> errorMessages) {

            // anonymousActivationFinished posts its work with runOnUiThread, so the thread this
            // callback runs on does not matter.
            anonymousActivationFinished(errorMessages);

            // The listener removes itself after one use, so a later activation does not trigger
            // another login from this screen.
            DRMProcessorClient.getInstance().unregisterListener(this);

          }
        };

        // Registered before activateDevice is called, so the finish event cannot arrive with no
        // one listening.
        DRMProcessorClient.getInstance().registerListener(drmListener);

        DRMProcessorClient.getInstance().activateDevice("", "", "anonymous");
      }
    };

    /*
     * Queue the activation as an RMSDK operation.
     */
    DLReaderApplication.submitRMSDKOperation(startActivationRunnable);

  }

  protected void anonymousActivationFinished(Set<String> errorMessages) {
    // Reported errors are only logged; success is judged below by whether credentials now exist.
    if (errorMessages != null && !errorMessages.isEmpty()) {
      for (String errorMessage : errorMessages) {
        Log.e(TAG, "Anonymous device activation error returned: "
            + errorMessage);
      }
    }

    Runnable activationFinished = new Runnable() {
      @Override
      public void run() {
        List<RMActivationRecord> existingCredentials = DRMProcessorClient
            .getInstance().getActivationsWithCredentials();
        if (existingCredentials == null || existingCredentials.isEmpty()) {
          /*
           * Anonymous activation failed: RMSDK could not get credentials.
           */
          dismissDialog();

          showResultBox(getString(R.string.generic_classroom_login_error));
        } else {
          /*
           * Anonymous activation done. Login as normal.
           */
          if (dlreader.isOnline() == false) {
            /*
             * Unlikely, but the user could have switched off network between
             * attempting login and having their device activated by RMSDK.
             */
          } else {
            sUserUUID = CloudService.calculateUserUUIDForClassroom(sClassroomID, sStudentName);
            doLogin(sUserUUID, sClassroomID, sStudentName, sPassword);
          }
        }
      }
    };

    // Runs the credential check and login on the UI thread, where dialogs and views may be
    // touched.
    runOnUiThread(activationFinished);

  }

  private void showDialog(String message) {

    // One ProgressDialog is reused until dismissDialog clears it; being non-cancelable, it stays
    // until code dismisses it.
    if (pDialog == null) {
      pDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }
    pDialog.setMessage(message);
    pDialog.setCancelable(false);
    pDialog.show();
    // Remembering the text lets onRestoreInstanceState show the dialog again.
    dialogMessage = message;
  }

  private void dismissDialog() {
    if (pDialog != null) {
      pDialog.dismiss();
      // Nulling pDialog makes the next showDialog build a fresh dialog, and clearing dialogMessage
      // stops a restore from reopening it.
      pDialog = null;
      dialogMessage = null;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Falls back to the general error text when no message has been set.
    if (resultMessage == null) {
      resultMessage = getString(R.string.general_error);
    }
    builder.setMessage(resultMessage);
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setTitle(getString(R.string.general_error));
    builder.setCancelable(false);

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    AlertDialog alert = builder.create();

    return alert;
  }

  /**
   * The activity keeps the dialog built by onCreateDialog, so the message is refreshed here on
   * every show to reflect the latest resultMessage.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    ((AlertDialog) dialog).setMessage(resultMessage);
  }

  /**
   * A null result shows nothing. Otherwise the text is stored for onPrepareDialog and the managed
   * alert is shown.
   */
  private void showResultBox(String result) {
    if (result != null) {
      resultMessage = result;
      showDialog(ONE_BUTTON_ALERT);
    }
  }

  private boolean validateClassroomID(String classroomID) {
    // Accepts 1 to 100 characters, letters or digits only; e.g. Room12 passes and Room 12 fails on
    // the space.
    final int MAX_CLASSROOM_ID_LENGTH = 100;
    return (classroomID != null && classroomID.length() > 0
        && classroomID.length() <= MAX_CLASSROOM_ID_LENGTH && StringUtils
        .isAlphanumeric(classroomID));
  }

  private boolean validateStudentName(String studentName) {
    final int MAX_STUDENT_NAME_LENGTH = 100;
    return (studentName != null && studentName.length() > 0
        && studentName.length() <= MAX_STUDENT_NAME_LENGTH && StringUtils
        .isAlphanumeric(studentName));
  }

  private boolean validatePassword(String password) {
    int minPasswordLength;
    int maxPasswordLength;
    boolean requiresAtLeastOneNumber;
    boolean requiresAlphanumericPassword;
    // Student passwords need 1 to 100 characters of any kind.
    if (etStudentName.isShown()) {
      minPasswordLength = 1;
      maxPasswordLength = 100;
      requiresAtLeastOneNumber = false;
      requiresAlphanumericPassword = false;
    } else {
      /*
       * Teacher password requirements: 6-20 chars, 1+ of which is a number.
       * Alphanumeric only.
       */
      minPasswordLength = 6;
      maxPasswordLength = 20;
      requiresAtLeastOneNumber = true;
      requiresAlphanumericPassword = true;
    }

    boolean result = false;

    // Teacher example: abc123 has 6 characters, a digit, and only letters and digits, so it
    // passes; abcdef fails the digit check and abc12 fails the length.
    if (password != null && password.length() >= minPasswordLength
        && password.length() <= maxPasswordLength) {

      // Check if the password contains any numbers if required.
      if (requiresAtLeastOneNumber) {
        boolean passwordContainsANumber = StringUtils.containsAny(password,
            "0123456789");
        if (!passwordContainsANumber) {
          return result;
        }
      }

      // Check if the password is alphanumeric if required
      if (requiresAlphanumericPassword && !StringUtils.isAlphanumeric(password)) {
        return result;
      }

      result = true;
    }
    return result;
  }
}
