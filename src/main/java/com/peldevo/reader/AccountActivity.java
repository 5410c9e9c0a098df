/*
 * Drives the account screen that activates the device for DRM with a library login, or deactivates
 * it. onCreate refreshes activation records through DLReaderApplication.submitRMSDKOperation,
 * loads libraries and login credentials, then shows either the activated or the not-activated half
 * of a ViewSwitcher. Activation builds a "libraryCode:USERNAME" id and hands it to
 * DRMProcessorClient; a one-shot listener calls activationFinished, which moves to the UI thread
 * and either stores the login in the shared viewerPreferences or retries once after
 * loginAsExternalUser. Deactivation reports to deactivationFinished, which may chain into
 * startDestroyActivations before it clears cloud book data and restarts this activity.
 */
package com.peldevo.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.peldevo.reader.jni.RMActivationRecord;
import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.quanerel.QuanerelApiClient;
import es.velvitro.odiloapp.library.LibrariesLoader;
import es.velvitro.odiloapp.library.Library;
import es.velvitro.odiloapp.library.LibraryService;
import es.velvitro.odiloapp.library.PartnerLibraryLoader;
import es.velvitro.odiloapp.login.LoginCredential;
import es.velvitro.odiloapp.login.LoginCredentialLoader;
import es.velvitro.odiloapp.login.LoginCredentialService;
import es.velvitro.odiloapp.login.LoginCredentialsLayout;
import es.velvitro.odiloapp.login.VelvitroLoginService;
import es.velvitro.odiloapp.preferences.Preferences;
import es.velvitro.odiloapp.provider.DLReaderDataCommon;
import es.velvitro.odiloapp.uicomponents.Drawer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

/**
 * Main activity class for activating and deactivating the reader.
 */
public class AccountActivity extends FragmentActivity {
	
	/**
	 * Keys into viewerPreferences, written by insertPreferences and removed by removePreferences;
	 * being public, they can also be read outside this class.
	 */
	public static final String KEY_PREF_PASSWORD = "password";
	public static final String KEY_PREF_LIBRARY_NAME = "libraryName";
	public static final String KEY_PREF_LIBRARY_ID = "libraryId";
	public static final String KEY_PREF_LIBRARY_URL = "libraryUrl";
	public static final String KEY_PREF_USER = "user";
	
	private static final String TAG = "DL Reader [AccountActivity]";
	/**
	 * Ids passed to Activity.showDialog(int): ONE_BUTTON_ALERT is the error box and
	 * TWO_BUTTON_ALERT the deactivation confirmation; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int ONE_BUTTON_ALERT = 1;
	private static final int TWO_BUTTON_ALERT = 2;
	/**
	 * Matched as a substring of the most severe activation error so that the invalid-user message
	 * is shown instead of the generic one.
	 */
	public static final String USER_PASSWORD_INVALID_ERROR = "User/password invalid";
	/**
	 * Static and public, so all instances and other classes share one preferences handle; they are
	 * assigned in onCreate and stay null until the first AccountActivity is created.
	 */
	public static SharedPreferences viewerPreferences = null;
	public static SharedPreferences.Editor viewerPreferencesEditor = null;
	public static final String VELVITRO_AUTH_PROVIDER = "Velvitro";
	/**
	 * AUTHPROVIDERS is the preference key of a single string holding account types joined by
	 * AUTHPROVIDER_DELIMITER, for example "A;B".
	 */
	public static final String AUTHPROVIDERS = "authproviders";
	public static final String AUTHPROVIDER_DELIMITER = ";";
	private ArrayList<String>authProviderList = null;
    private Spinner sAuthProvider;
    private ViewSwitcher switcher;
    private TextView tvUsername;
    private TextView tvAuthProvider;
    private TextView tvAccountTypeLabel_notActivated;
    private TextView tvAccountTypeLabel_activated;
   	private ProgressDialog pDialog;
	private String resultMessage;
	/**
	 * Password read from preferences when the device is already activated, then passed to
	 * startDeactivation from the confirmation dialog.
	 */
	private String userPassword;
	private Button registerButton;
	private String defaultAuthProvider;
	private SimpleCursorAdapter authProviderAdapter;
	private String selectedAuthProviderMethod;
	DLReaderApplication dlreader;
	private Drawer drawer;
	private TextView titlebar;
	private VelvitroLoginService velvitroLoginService;
	private LoginCredentialService loginCredentialService;
	private LoginCredentialsLayout loginCredentialsLayout;
	private LibraryService libraryService;
	/**
	 * True once loginAsExternalUser has retried activation; activationButtonOnClick resets it, so
	 * each button press allows at most one retry.
	 */
	private boolean loginAsExternalUserTried;
	private TextView termsTextView;
	private CheckBox termsCheckBox;
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // must be before setContent
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        setContentView(R.layout.account);
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.library_titlebar );
        defaultAuthProvider = getString(R.string.auth_provider);
        dlreader = ((DLReaderApplication)getApplication());
        
        // Initialize the RMSDK.
        dlreader.initializeRMSDK();
       
        // First thing we start with an updateActivations
        Runnable updateActivations = new Runnable() {
			@Override
			public void run() {
				DRMProcessorClient.getInstance().updateActivationRecords();
			}
		};
		// The refresh goes through submitRMSDKOperation, and get() blocks onCreate until it ends,
		// so isDeviceActivated below sees current records; failures are only printed and the
		// screen still loads.
		Future<?> updateActivationsFuture = DLReaderApplication.submitRMSDKOperation(updateActivations);
		try {
			updateActivationsFuture.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

        // Init velvitro stuff
        velvitroLoginService = new VelvitroLoginService();
        loginCredentialService = new LoginCredentialService(this, new LoginCredentialLoader());
		// Both services load before render, because loginCredentialsForDefaultLibrary reads the
		// default library from libraryService and its credential fields from
		// loginCredentialService.
		loginCredentialService.load();
		libraryService = new LibraryService(this, new LibrariesLoader(), new PartnerLibraryLoader());
		libraryService.load();
        loginCredentialsLayout = new LoginCredentialsLayout(this, (LinearLayout) findViewById(R.id.login_credentials_layout));
        loginCredentialsLayout.render(loginCredentialsForDefaultLibrary());

        sAuthProvider = (Spinner) findViewById(R.id.account_spinner_authprovider);
        switcher = (ViewSwitcher) findViewById(R.id.account_viewswitcher);
        tvUsername = (TextView) findViewById(R.id.username_display_field);
        tvAuthProvider = (TextView) findViewById(R.id.vendorid_display_field);
        tvAccountTypeLabel_notActivated = (TextView) findViewById(R.id.account_type_not_activated_label);
    	tvAccountTypeLabel_notActivated.setText(getString(R.string.library).toUpperCase());
    	tvAccountTypeLabel_activated = (TextView) findViewById(R.id.account_type_activated_label);
    	termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);
    	termsTextView = (TextView) findViewById(R.id.termsTextView);
    	termsTextView.setText(generateTermsText());
    	termsTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountActivity.this, WebViewActivity.class);
				intent.putExtra("url", getString(R.string.termsUrl));
				AccountActivity.this.startActivity(intent);
			}
		});
      
        // Construct drawer after the other views
        drawer = new Drawer(this,(DrawerLayout) findViewById(R.id.drawer_layout_account),
		    	(ListView) findViewById(R.id.left_drawer),
		    	(ImageView) findViewById(R.id.view_logo_image));
		drawer.create();
        
        titlebar = (TextView) findViewById(R.id.titlebar_text);
        titlebar.setText(this.getString(R.string.account));
        // renderLibraries needs sAuthProvider and the not-activated label to be found above, since
        // it may hide both.
        renderLibraries();

        // Preferences must be assigned before the view switch below, because both views and
        // userPassword read them.
        viewerPreferences = this.getSharedPreferences("viewerPreferences",MODE_PRIVATE);
        viewerPreferencesEditor = viewerPreferences.edit();
        
        // Show an active account or prompt the user to activate
        if (DRMProcessorClient.getInstance().isDeviceActivated() ) {
			List<RMActivationRecord> activations = DRMProcessorClient.getInstance().getActivationsWithCredentials();
			switchToActivatedView(activations);
			// userPassword is loaded only here; in the deactivated branch it stays null.
			userPassword = viewerPreferences.getString(KEY_PREF_PASSWORD, "");
		} else {
			switchToDeactivatedView();
		}
	}
	
	/**
	 * Builds the HTML "terms1 <font color="#RRGGBB">terms2</font>". For an opaque color such as
	 * 0xFF3366CC, toHexString gives "ff3366cc", and substring(2) drops the alpha pair to leave
	 * "3366cc".
	 */
	private Spanned generateTermsText() {
    	String t = getString( R.string.terms1 );
    	t += " <font color=\"#";
    	t += Integer.toHexString( getResources().getColor(R.color.app_background_color) ).substring( 2 );
    	t += "\">";
    	t += getString( R.string.terms2 );
    	t += "</font>";
		return Html.fromHtml( t );
	}

    /**
     * @return login credentials for the default library
     */
	private List<LoginCredential> loginCredentialsForDefaultLibrary() {
		// Returns the credential fields for the default library code, so the login form can be
		// rendered before any spinner selection is made.
		Library defaultLibrary = libraryService.defaultLibrary();
		return loginCredentialService.get(defaultLibrary.getCode());
	}

	private void renderLibraries() {
		// The spinner positions index this same list, which startActivation and insertPreferences
		// look up again through getSelectedItemPosition, so getLibraries must keep its order
		// between calls.
		List<Library> libraries = libraryService.getLibraries();
		ArrayAdapter<Library> adapter = new ArrayAdapter<Library>(this, android.R.layout.simple_spinner_item, libraries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sAuthProvider.setAdapter(adapter);
        sAuthProvider.setOnItemSelectedListener(new AuthProviderSelectedListener());
        // A non-empty libraryUrl resource hides the library spinner and its label; activation then
        // uses whatever position the hidden spinner holds.
        if (StringUtils.isNotEmpty(getString(R.string.libraryUrl))){
        	sAuthProvider.setVisibility(View.GONE);
    		tvAccountTypeLabel_notActivated.setVisibility(View.GONE);
        }
		// The partner spinner starts with the default library's partners, and
		// AuthProviderSelectedListener replaces them whenever a library is picked.
		refreshPartnerLibraries(libraryService.defaultLibrary().getPartners());
	}

	// Orientation change/activity close
	@Override
	public void onSaveInstanceState( Bundle saveBundle )
	{
		// Saved so that onRestoreInstanceState can bring back the last error text and the
		// auth-provider choice, for example after a rotation.
		saveBundle.putString( "lastResultMessage", resultMessage );
		saveBundle.putString( "selectedAuthProviderMethod",selectedAuthProviderMethod);
		RMLog.d(TAG, "Saving auth provider method: " + selectedAuthProviderMethod);
		super.onSaveInstanceState( saveBundle );
	}
	
	@Override
	public void onRestoreInstanceState( final Bundle savedBundle )
	{
		super.onRestoreInstanceState( savedBundle );

		resultMessage = savedBundle.getString( "lastResultMessage" );
		selectedAuthProviderMethod = savedBundle.getString( "selectedAuthProviderMethod" );
		// Restoring needs the adapter's cursor; without one, the saved method stays in the field
		// and the spinner selection is left unchanged.
		if (!TextUtils.isEmpty(selectedAuthProviderMethod)) {
			Cursor cursor = authProviderAdapter.getCursor();
			if (cursor != null) {
				restoreAuthProviderSelection(cursor, selectedAuthProviderMethod);
			} else {
				RMLog.d(TAG, "Cursor is not available! Loader has not finished loading.");
			}
		}
	}
	
	/**
	 * Walks the cursor from the first row and compares its "method" column; on the first match it
	 * selects that row's position and returns true. It returns false for an empty cursor or when
	 * nothing matches, and leaves the cursor on the matched or last row.
	 */
	private boolean restoreAuthProviderSelection(Cursor cursor, final String methodSelection) {
		boolean result = false;
		RMLog.d(TAG, "Restoring selected auth provider method: " + selectedAuthProviderMethod);
		if (cursor.moveToFirst()) {
			do {
				String method = cursor.getString(cursor.getColumnIndex("method"));
				if (methodSelection.equals(method)) {
					sAuthProvider.setSelection(cursor.getPosition());
					return true;
				}
			} while (cursor.moveToNext());
		}
		
		return result;
	}
	
	public void activationButtonOnClick( View v ) {
		// The checks run in order: blank fields, unchecked terms, unwritable storage, then
		// offline. The first check that fails shows its message, and activation does not start.
		hideKeyboard(v);
		String username = loginCredentialsLayout.getUserName();
		String password = loginCredentialsLayout.getUserPassword();

		if (username.equals("") || password.equals("")) {
			showResultBox(getString(R.string.blank_username_or_pw));
		} else if (!termsCheckBox.isChecked()) {
			showResultBox(getString(R.string.terms_no_accept));
		} else {
			StorageUtil storage = new StorageUtil(dlreader.getApplicationContext());
			if (!storage.isWritable()){
				showResultBox(getString(R.string.ext_storage_not_writable));			
			} else {
				if (dlreader.isOnline()) {
					// Cleared on every press so that activationFinished may retry once through
					// loginAsExternalUser.
					loginAsExternalUserTried = false;
					startActivation(username, password, sAuthProvider.getSelectedItemPosition());
				} else
					showResultBox( "" + getString( R.string.no_network_access ) );
			}
		}
	}

	public void goToUrl(View v) {
		// The view tag holds an index as text. Values above 2 open AboutActivity, 0 and 1 pick
		// from account_url_array, and 2 appends a fixed path to the libraryUrl resource. A
		// non-numeric tag throws NumberFormatException.
		int urlIndex = Integer.parseInt((String)v.getTag());
		if (urlIndex > 2){
			Intent intent = new Intent(this, AboutActivity.class);
			this.startActivity(intent);
		} else {
			String url;
			if (urlIndex < 2){
				url = getResources().getStringArray(R.array.account_url_array)[urlIndex];
			} else {
				url = getResources().getString(R.string.libraryUrl) + "/opac/?client=app#4"; 
			}
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", url);
			this.startActivity(intent);
		}
	}
	
	
	public void deactivationButtonOnClick( View v ) {
		// Only shows the managed confirmation dialog; deactivation starts from its positive
		// button.
		showDialog( TWO_BUTTON_ALERT );
	}
	
	public void startActivation(final String username, final String password, final int selectedItemPosition) {
		// The progress dialog stays up until activationFinished dismisses it, including across the
		// external-login retry.
		showDialog(getString(R.string.activating));
		List<Library> libraries = libraryService.getLibraries();
		String codeILS = libraries.get(selectedItemPosition).getCode();
		// Example: library code "LIB1" and user "ana" give "LIB1:ANA"; only the user part is
		// upper-cased.
		final String userAuth = codeILS + ":" + username.toUpperCase(); 
		Runnable startActivationRunnable = new Runnable() {
			@Override
			public void run() {
				// The listener is registered before activateDevice, so its callback cannot be
				// missed. It unregisters itself after handing the result to activationFinished, so
				// each attempt reacts only once.
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onActivationFinished(Set<String> errorMessage) {
						activationFinished(username, password, selectedItemPosition, errorMessage);
						DRMProcessorClient.getInstance().unregisterListener(this);
					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener);
				DRMProcessorClient.getInstance().activateDevice(userAuth, password, AccountActivity.VELVITRO_AUTH_PROVIDER);
			}
		};
		DLReaderApplication.submitRMSDKOperation(startActivationRunnable);
	}
	
	/**
	 * Saves the login and the selected library's name, URL and code in one commit. It then asks
	 * QuanerelApiClient for a session and stores it under "quanerel.session" only when the session
	 * is non-empty.
	 */
	private void insertPreferences(String username, String password, int selectedItemPosition){
		List<Library> libraries = libraryService.getLibraries();
		Library selectedLibrary = libraries.get(selectedItemPosition);
		viewerPreferencesEditor.putString(KEY_PREF_USER, username);
		viewerPreferencesEditor.putString(KEY_PREF_PASSWORD, password);
		viewerPreferencesEditor.putString(KEY_PREF_LIBRARY_NAME, selectedLibrary.getName());
		viewerPreferencesEditor.putString(KEY_PREF_LIBRARY_URL, selectedLibrary.getUrl());
		viewerPreferencesEditor.putString(KEY_PREF_LIBRARY_ID, selectedLibrary.getCode());
		viewerPreferencesEditor.commit();
		
		QuanerelApiClient quanerelApiClient = new QuanerelApiClient(); 
		String faSessionId = quanerelApiClient.getSession();
		 if (!faSessionId.equals("")){
		    viewerPreferencesEditor.putString("quanerel.session",faSessionId).commit();
	    }
	}
	
	/**
	 * Removes only the five login keys; AUTHPROVIDERS and the session entry stay.
	 */
	private void removePreferences(){
		viewerPreferencesEditor.remove(KEY_PREF_USER);
		viewerPreferencesEditor.remove(KEY_PREF_PASSWORD);
		viewerPreferencesEditor.remove(KEY_PREF_LIBRARY_NAME);
		viewerPreferencesEditor.remove(KEY_PREF_LIBRARY_URL);
		viewerPreferencesEditor.remove(KEY_PREF_LIBRARY_ID);
		viewerPreferencesEditor.commit();
	}
	
	/**
	 * Activation attempt has finished
	 */
	protected void activationFinished(final String username, final String password, final int selectedItemPosition, Set<String> errorMessages) {
		// Copied so the posted Runnable works on its own set; a null input stays null.
		final Set<String> errorsClone = errorMessages == null ? null : new HashSet<String>(errorMessages);
		if (errorMessages != null && !errorMessages.isEmpty()) {
			// Log any errors returned.
			for (String errorMessage : errorMessages) {
				Log.e(TAG, "Device activation error returned: " + errorMessage);
			}
		}
		// Handle the result on the UI thread.
		Runnable activationFinished = new Runnable() {
			@Override
			public void run() {		
				// Any activation record with credentials counts as success, whatever errors were
				// reported.
				List<RMActivationRecord> activations = DRMProcessorClient.getInstance().getActivationsWithCredentials();
				if ( null != activations && !activations.isEmpty() ) {
		    		dismissDialog();
		    		// Activate joined accounts
		    		Runnable activateJoinedAccounts = new Runnable() {
						
						@Override
						public void run() {
							DRMProcessorClient.getInstance().activateJoinedAccounts();
							
						}
					};
					// The join is submitted without waiting; only the refresh submitted after it
					// is awaited.
					DLReaderApplication.submitRMSDKOperation(activateJoinedAccounts);
		    		
		    		// Update activation records again after the joining
					Future<?> future = DLReaderApplication.submitRMSDKOperation(new Runnable() {
						@Override
						public void run() {
							DRMProcessorClient.getInstance().updateActivationRecords();
						}
					});
					
					try {
						// get() holds the UI thread until the refresh has run; failures are
						// printed and the success path carries on.
						future.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
		    	    
		        	// Preferences are written only on success; the failure branch removes them.
		        	insertPreferences(username, password, selectedItemPosition);
					
					//update the loans's tokens
					String[] projection = null;
					// Produces "(cloud_status=?) OR (cloud_status=?)", bound to 0 and 2, which
					// selects books in either state.
					String whereClause = String.format("(%s=?) OR (%s=?)", "cloud_status", "cloud_status");
					String[]  whereArgs = new String[] { 
							String.valueOf(0), 
							String.valueOf(2)};
					Cursor cloudFileCursor = getContentResolver().query( DLReaderDataCommon.Books.getContentURI(AccountActivity.this), projection, whereClause, whereArgs, null);
					boolean more = cloudFileCursor.moveToFirst();
					String operatorURL;
					String resourceID;
					while (more){

						operatorURL = cloudFileCursor.getString( cloudFileCursor.getColumnIndex( "operator_url" ) );
						resourceID = cloudFileCursor.getString( cloudFileCursor.getColumnIndex( "resource_id" ) );
						// Rows with no operator URL are skipped and get no token update.
						if (null != operatorURL){
							Log.v("OPERATORURL ", operatorURL);
						}
						
						if (null != operatorURL) {
							DRMProcessorClient.getInstance().updateLoanToken(operatorURL, resourceID);
						}
						
						more = cloudFileCursor.moveToNext();
					}
					cloudFileCursor.close();
		        	
		    		String[] menuOptions = getResources().getStringArray( R.array.main_menu_options );
		    		Preferences appPrefs = new Preferences(AccountActivity.this);
		    		StorageUtil storage = new StorageUtil( dlreader.getApplicationContext() );
		    		// If the book folder holds exactly one entry, the drawer opens the catalog URL
		    		// under the first menu title; otherwise LibraryActivity starts. In both cases
		    		// this activity finishes.
		    		if ((new File(storage.getBookStorageFolder().getAbsolutePath())).listFiles().length == 1){
		    		    drawer.openPage(appPrefs.getCatalogUrl(), menuOptions[0]);
		    		} else {
		    		    Intent intent = new Intent(AccountActivity.this, LibraryActivity.class) ;
		    		    AccountActivity.this.startActivity(intent);
		    		}
		    		finish();
				} else if (!loginAsExternalUserTried) {
					// On the first failure, log in through velvitroLoginService and activate
					// again; the progress dialog stays up during the retry.
					loginAsExternalUser(username, password, selectedItemPosition);
				} else {
					// On the second failure, dismiss the dialog, clear the saved login and report
					// the most severe error.
					dismissDialog();			
		        	removePreferences();
					
			   	    String formattedErrorMsg = null;
			   	    // If there is no error set at all, no message is shown.
			   	    if (null != errorsClone) {
			   	    	String mostSevereMessage = dlreader.getMostSevereError(errorsClone);
			   			formattedErrorMsg = dlreader.formatErrorMessage(mostSevereMessage);
		   			
		        		// There are three outcomes. A null format means an INFO-level error, which
		        		// is only logged. The generic text is narrowed to the invalid-credentials
		        		// message when the error contains USER_PASSWORD_INVALID_ERROR, and
		        		// otherwise becomes a general activation error. Any other formatted text
		        		// is shown as it is.
		        		if (formattedErrorMsg == null) {
		        			RMLog.w(TAG, String.format("Activation failed, but most severe error was INFO level: %s", mostSevereMessage));
		        		} else if ( formattedErrorMsg.equals(getString(R.string.general_error))){
		           		// Check here for specific errors to display to the user.
		        			if (mostSevereMessage.contains(AccountActivity.USER_PASSWORD_INVALID_ERROR)) {
		        				showResultBox( getString(R.string.user_pass_invalid));
		        			} else {
		        				showResultBox( getString(R.string.general_activation_error));
		        			}
		        		} else {
		               		showResultBox(formattedErrorMsg);
		        		}
			   	    }
				}
			}
		};

		runOnUiThread(activationFinished);
	
	}
	
	/**
	 * Login as external user and start activation again
	 */
	private void loginAsExternalUser(String username, String password, int selectedItemPosition) {
		// Sets the user, the password and the selected library's URL, calls loginAndSaveCookie,
		// then restarts activation with the same arguments.
		List<Library> libraries = libraryService.getLibraries();
		Library selectedLibrary = libraries.get(selectedItemPosition);	
		velvitroLoginService.setUser(username);
		velvitroLoginService.setPassword(password);
		velvitroLoginService.setLibraryUrl(selectedLibrary.getUrl());
		velvitroLoginService.loginAndSaveCookie();
		startActivation(username, password, selectedItemPosition);
		// Set after resubmitting, so the next failure report goes to the error branch instead of
		// retrying again.
		loginAsExternalUserTried = true;
	}
	
	public void startDeactivation( final String password )
	{
		showDialog(this.getString(R.string.deactivating));
		Runnable startDeactivation = new Runnable() { 
			@Override
			public void run() {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onDeactivationFinished(Set<String> errorMessage) {
						deactivationFinished(errorMessage);
						DRMProcessorClient.getInstance().unregisterListener(this);
					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener); 
				List<RMActivationRecord> activations = DRMProcessorClient.getInstance().getActivationsWithCredentials();
				// Only the first record with credentials is deactivated here; any remaining
				// records are handled by deactivationFinished.
				if(!activations.isEmpty()) {
					//first activationrecord
					Library library = libraryService.getCurrentLibrary(viewerPreferences.getString(KEY_PREF_LIBRARY_URL, ""));
					String codeILS = viewerPreferences.getString(KEY_PREF_LIBRARY_ID, library.getCode());
					// Same "code:USERNAME" shape as in activation, but the user part comes from
					// the activation record, not from the form.
					final String userAuth = codeILS + ":" + activations.get(0).getUsername(); 
					boolean deactivationWasStarted = DRMProcessorClient.getInstance().deactivateDevice(activations.get(0), userAuth, password);
					// If deactivateDevice does not start, no callback will arrive, so the dialog
					// is dismissed and the listener removed here.
					if ( !deactivationWasStarted ) {
						Log.e(TAG, "Failed to initiate device deactivation.");
						dismissDialog();
						DRMProcessorClient.getInstance().unregisterListener(drmListener);
					}
				}
			}
		};
		DLReaderApplication.submitRMSDKOperation(startDeactivation); 
	}
	
	/**
	 * Reports to deactivationFinished just as startDeactivation does, so a destroy result takes
	 * the same success and failure paths.
	 */
	public void startDestroyActivations() {
		showDialog(this.getString(R.string.deactivating));
		Runnable startDestroyActivations = new Runnable() {
			@Override
			public void run() {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onActivationDestructionFinished(Set<String> errorMessage) {
						deactivationFinished(errorMessage);
						DRMProcessorClient.getInstance().unregisterListener(this);
					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener);
				DRMProcessorClient.getInstance().destroyDeviceActivations();				
			}
		};
		DLReaderApplication.submitRMSDKOperation(startDestroyActivations);
	}

	/**
	 * deactivation attempt called back.
	 */
	protected void deactivationFinished(Set<String> errorMessages) {
		// If the error list is empty then everything was good.
		if (errorMessages.isEmpty()) {
			// The saved login is cleared even when joined records remain.
			removePreferences();
			// Still being activated means the deactivated record was joined with others. The
			// destroy step is started on the UI thread because it shows a progress dialog, and its
			// callback re-enters this method.
			if (DRMProcessorClient.getInstance().isDeviceActivated()) {
				// A set of activations were deactivated, but others remain.
				// We will attempt to destroy remaining ones.
				Runnable destroyRemainingActivations = new Runnable() {
					@Override
					public void run() {
						startDestroyActivations();
					}
				};
				runOnUiThread(destroyRemainingActivations);
				
				RMLog.i(TAG, "Deactivation succeeded, but account was joined. Remaining records are scheduled for destruction.");
			} else {
				Runnable updateUIForDeactivation = new Runnable() {
					@Override
					public void run() {
						dismissDialog();
						// Restarting this activity in a new, cleared task runs onCreate again,
						// which then finds no activation and shows the deactivated view.
						Intent intent = new Intent(AccountActivity.this, AccountActivity.class);
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
						AccountActivity.this.startActivity( intent );
						finish();
					}
				};
				// These content changes run on the thread that delivered the callback, before the
				// UI Runnable is posted.
				ContentResolver res = getContentResolver();
				
				// Remove cloud book records; they're inaccessible without credentials.
				int recordsDeleted = res.delete( DLReaderDataCommon.Books.getContentURI(this), String.format("%s=?", "cloud_status"), 
						new String[] { String.valueOf(1) });
				if (recordsDeleted > 0) {
					RMLog.i(TAG, String.format("Removed %d cloud book record(s).", recordsDeleted));
				}
				
				// Rows at cloud_status 2 are kept but reset to 0, with cloud_date_last_modified
				// set to null.
				ContentValues cv = new ContentValues();
				cv.put("cloud_status", Integer.valueOf(0));
				cv.putNull("cloud_date_last_modified");
				int recordsUpdated = res.update(DLReaderDataCommon.Books.getContentURI(this), cv, 
						String.format("%s=?", "cloud_status"), 
						new String[] { String.valueOf(2) });
				if (recordsUpdated > 0) {
					RMLog.i(TAG, String.format("Updated %d cloud book record(s).", recordsUpdated));
				}
				
				
				// Clear any reading locations.
				int locationRecordsDeleted = res.delete(
						DLReaderDataCommon.ReadingLocations.getContentURI(this) , null, 	null);
				if (locationRecordsDeleted > 0) {
					RMLog.i(TAG, String.format("Removed %d reading location records(s).", locationRecordsDeleted));
				}
				// Clear out access tokens store.
				AccessTokenStore.clearTokens(this);
				runOnUiThread( updateUIForDeactivation );
			}
		} else {			
			// errorMessages is non-empty in this branch, so the copy is always made before it is
			// handed to the UI thread.
			final Set<String> errorsClone = errorMessages == null ? null : new HashSet<String>(errorMessages);
			if (errorMessages != null && !errorMessages.isEmpty()) {
				// Log any errors returned.
				for (String errorMessage : errorMessages) {
					Log.e(TAG, "Device deactivation error returned: " + errorMessage);
				}
			}
			Runnable deactivationFailed = new Runnable() {
				@Override 
				public void run() {
			   	    // Stop waiting dialog
					dismissDialog();
		
					// Same triage as for activation failures, except that the generic text becomes
					// deactivation_failed and there is no credential check.
					if (null != errorsClone && !errorsClone.isEmpty() ) {
						// Show only the most severe error.
				   	   String mostSevereMessage = dlreader.getMostSevereError(errorsClone);
			
				       String formattedErrorMsg = dlreader.formatErrorMessage( mostSevereMessage);
			           if (formattedErrorMsg == null) {
			        	   RMLog.w(TAG, String.format("Deactivation failed, but most severe error was INFO level: %s", mostSevereMessage));
			           } else if ( formattedErrorMsg.equals(getString(R.string.general_error))){
			           		showResultBox(getString(R.string.deactivation_failed));
			           }
			           else
			           		showResultBox( formattedErrorMsg);			
					}
				}
			};
			// Run this in the UI thread.
			runOnUiThread(deactivationFailed);
		}
	}
	
	private void showDialog( String message )
	{
		// One progress dialog is reused while it is showing; dismissDialog sets it to null, so the
		// next call builds a new one. Cancel is off, so the user has to wait for the callback.
		if (pDialog == null) {
			pDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}
		pDialog.setMessage( message );
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	private void dismissDialog()
	{
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity.showDialog(int) creates the dialog for each id once and then reuses it;
		// onPrepareDialog refreshes the message each time.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		// Falls back to the generic error text when no result message has been set.
		if (resultMessage == null)
			resultMessage = getString(R.string.general_error);
		
		builder.setMessage(resultMessage);
		
		switch ( id ) {
			case TWO_BUTTON_ALERT:
				builder.setTitle(getString(R.string.deactivate_device));
				builder.setMessage(getString(R.string.deactivate_warning));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
			
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				builder.setPositiveButton(R.string.deactivate, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Uses the password loaded in onCreate.
						AccountActivity.this.startDeactivation(AccountActivity.this.userPassword);
					}
				});
				
				return builder.create();
				
			case ONE_BUTTON_ALERT:
			default:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.general_error));
				builder.setCancelable(false);
				
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				return builder.create();
		}
	}
	
    /**
     * Called every time that the dialog is opened
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
         // The confirmation keeps its fixed warning. Every other id gets the latest resultMessage,
         // because the cached dialog would otherwise keep showing its first message.
         switch(id) {
         case TWO_BUTTON_ALERT:
                 break;
         default:
                 // Set resultMessage as the dialog's message
                 ((AlertDialog) dialog).setMessage(resultMessage);
         }
    }
	
	private void showResultBox(String result) {
		// A null input is ignored. Otherwise the text is stored before showDialog, so
		// onCreateDialog and onPrepareDialog pick it up.
		if ( result != null ) {
			resultMessage = result;
			showDialog( ONE_BUTTON_ALERT );
		}
	}
	
	private void switchToDeactivatedView() {
		// The switcher has two children and showNext toggles between them, so it moves only when
		// the target layout is not already the one shown.
		if (switcher.getCurrentView() != (View) findViewById(R.id.device_not_activated_layout)) {
			switcher.showNext();
		}
		clearAllEditTexts();
		drawer.hideDrawer();

		// add default auth provider to auth provider list if not found
		String authProviderListString = viewerPreferences.getString(AUTHPROVIDERS, defaultAuthProvider);
		// contains is a substring test. Example: with the stored value "A;B" and default "C", the
		// string "A;B;C" is written and then read back.
		if (!authProviderListString.contains(defaultAuthProvider)) {
			RMLog.i(TAG, String.format("Default account type [%s] not found; adding it to account type data.", defaultAuthProvider));
			updateAuthProviderList(defaultAuthProvider);
			authProviderListString = viewerPreferences.getString(AUTHPROVIDERS, defaultAuthProvider);
		}	    	
		// A lone default gives a one-item list; otherwise the string is split and sorted, so "B;A"
		// becomes [A, B]. The "other" entry is always added last.
		if (authProviderListString.equals(defaultAuthProvider)) {
			authProviderList = new ArrayList<String>(2);
			authProviderList.add(defaultAuthProvider);
		} else {
			String[] sortedAuthProviderList = authProviderListString.split(AUTHPROVIDER_DELIMITER);
			Arrays.sort(sortedAuthProviderList); 
			authProviderList = new ArrayList<String>(Arrays.asList(sortedAuthProviderList));           
		}
		authProviderList.add(getString(R.string.other));	
		sAuthProvider = (Spinner) findViewById(R.id.account_spinner_authprovider);
		registerButton = (Button) findViewById(R.id.register_button);
		// The register button is made visible only when canRegister is true; it is never hidden
		// here.
		if ( getResources().getBoolean(R.bool.canRegister)){
			registerButton.setVisibility(View.VISIBLE);
		}
		if ( !dlreader.isAuthProviderSelectable() ){
			sAuthProvider.setVisibility(View.GONE);
    		tvAccountTypeLabel_notActivated.setVisibility(View.GONE);
		}
	}
	
	private void switchToActivatedView(List<RMActivationRecord> activations ) {	
		if (switcher.getCurrentView() != (View) findViewById(R.id.device_activated_layout)) {
			switcher.showNext();
		}
		clearAllEditTexts();
		
		// Expects at least one record. The name shown comes from that record, and the library name
		// comes from preferences, which is empty if absent.
		RMActivationRecord firstActivation = activations.get( 0 );
		tvUsername.setText(firstActivation.getUsername());
		tvAuthProvider.setText(viewerPreferences.getString(KEY_PREF_LIBRARY_NAME, ""));
        if ( !dlreader.isAuthProviderSelectable() ){
        	tvAuthProvider.setVisibility(View.GONE);
    		tvAccountTypeLabel_activated.setVisibility(View.GONE);
		}
	}
	
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void updateAuthProviderList(final String authProviderToAdd) {
	    String authProviderListString = viewerPreferences.getString(AUTHPROVIDERS, defaultAuthProvider);
	    String newListString;
	    // Both branches append the new entry to the stored string, so a default of "A" plus "B"
	    // gives "A;B". Duplicates are not checked.
	    if (authProviderListString.equals(defaultAuthProvider))
	        newListString = defaultAuthProvider+AUTHPROVIDER_DELIMITER+authProviderToAdd;
	    else
	        newListString = authProviderListString +AUTHPROVIDER_DELIMITER+authProviderToAdd;
	    viewerPreferencesEditor.putString(AUTHPROVIDERS, newListString);
	    viewerPreferencesEditor.commit();
	}

	private class AuthProviderViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue( View view, Cursor cursor, int columnIndex )
		{
			boolean result = false;
			
			// Only the text1 view is bound. It gets the column text, and the row's "method" value
			// as its tag, which AuthProviderSelectedListener reads. Returning false lets the
			// adapter bind the other views itself.
			if (cursor != null && view.getId() == android.R.id.text1 ) {
				TextView textView = (TextView)view;
				textView.setText( cursor.getString( columnIndex ) );
				textView.setTag( cursor.getString(cursor.getColumnIndex("method")) );
				result = true;
			}
			
			return result;
		}
	}
	
	private void clearAllEditTexts() {
		loginCredentialsLayout.clear();
	}
	
	private void refreshPartnerLibraries(List<Library> partners) {
		Spinner partnerLibrarySpinner = (Spinner) findViewById(R.id.account_spinner_partnerlibrary);
		// An empty partner list hides the spinner; otherwise a new adapter and listener replace
		// the old ones.
		if (partners.isEmpty()) {
			partnerLibrarySpinner.setVisibility(View.GONE);
		} else {
			ArrayAdapter<Library> adapter = new ArrayAdapter<Library>(this, android.R.layout.simple_spinner_item, partners);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        partnerLibrarySpinner.setAdapter(adapter);
	        partnerLibrarySpinner.setOnItemSelectedListener(new PartnerLibrarySelectedListener());
	        partnerLibrarySpinner.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	private class PartnerLibrarySelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Choosing a partner replaces the login fields with that partner's credential layout.
			Library selectedPartner = (Library) parent.getSelectedItem();
			List<LoginCredential> credentials = loginCredentialService.get(selectedPartner.getCode());
			loginCredentialsLayout.render(credentials);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}
	
	private class AuthProviderSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Stores the selected view's tag for onSaveInstanceState, then re-renders the
			// credential fields and the partner spinner for the chosen library.
			selectedAuthProviderMethod = (String)view.getTag();
			Library selectedLibrary = (Library) parent.getSelectedItem();
			List<LoginCredential> credentials = loginCredentialService.get(selectedLibrary.getCode());
			loginCredentialsLayout.render(credentials);
			refreshPartnerLibraries(selectedLibrary.getPartners());
			RMLog.d(TAG, String.format("Item selected: %d %s", id, selectedAuthProviderMethod));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Cleared so that a later save stores no method.
			selectedAuthProviderMethod = null;
			RMLog.d(TAG, "Nothing selected." );
		}
		
	}
}
