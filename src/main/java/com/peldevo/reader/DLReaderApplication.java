package com.peldevo.reader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adobe.rmsdk.android.RMSDKJavaBridge;
import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.AccessTokenOperation;
import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.ClassroomLoginOperation;
import com.peldevo.cloud.ClassroomLoginRequest;
import com.peldevo.cloud.CloudAdapter;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.CloudHttpError;
import com.peldevo.cloud.CloudReceptor;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.DownloadAnnotationOperation;
import com.peldevo.cloud.RequestToken;
import com.peldevo.cloud.RequestTokenOperation;
import com.peldevo.cloud.RestrictedCloudOperation;
import com.peldevo.cloud.StoprAccessTokenRequest;
import com.peldevo.cloud.UploadAnnotationOperation;
import com.peldevo.cloud.VectorClock;
import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMLicenseMetadata;
import com.peldevo.reader.jni.RMLocation;
import com.peldevo.reader.jni.RMLog;
import com.peldevo.reader.jni.RMSDK_JNI;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Application class for the Reader application. 
 */
public class DLReaderApplication extends Application{
	/** The tag to use for logging. */
	private static final String TAG = "DL Reader [DLReaderApplication]";
	
	/** The current book. */
	public RMBook currentBook;
	
	// application method overrides
	// ---------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
				
        DLReaderApplication.context = getApplicationContext();
        
		// These fields are static, so each is created only if it is still null; a second onCreate
		// in the same process reuses the existing queues and executors.
		if (DLReaderApplication.queue == null) {
			DLReaderApplication.queue = new LinkedBlockingQueue<Runnable>();
		}
		
		if (DLReaderApplication.executor == null) {
			// Core and maximum pool size of 1 puts every RMSDK call on a single worker thread, so
			// RMSDK is never entered from two threads at once. The thumbnail and fulfillment
			// executors below are built on top of this one and hand their work to it, so it must
			// exist before they do.
			DLReaderApplication.executor = new PausableExecutor(1,1,0,TimeUnit.NANOSECONDS,queue);
		}

		if (DLReaderApplication.thumbnailQueue == null) {
			DLReaderApplication.thumbnailQueue = new LinkedBlockingQueue<Runnable>();
		}
		
		if (DLReaderApplication.thumbnailExecutor == null) {
			// Thumbnail tasks are queued here but run on the RMSDK executor, so pausing this
			// executor holds back thumbnail work without ever blocking RMSDK operations.
			DLReaderApplication.thumbnailExecutor = new ThumbnailExecutor(1,1,0,TimeUnit.NANOSECONDS,thumbnailQueue, DLReaderApplication.executor);
		}
		
		if (DLReaderApplication.fulfillmentQueue == null) {
			DLReaderApplication.fulfillmentQueue = new LinkedBlockingQueue<Runnable>();
		}
		
		if (DLReaderApplication.fulfillmentExecutor == null) {
			// Fulfillment tasks are queued here but run on the RMSDK executor in the same way, so
			// they can be paused separately from vital RMSDK work.
			DLReaderApplication.fulfillmentExecutor = new FulfillmentExecutor(1,1,0,TimeUnit.NANOSECONDS,fulfillmentQueue, DLReaderApplication.executor);
		}
		
		if (DLReaderApplication.dm == null) {
			// The display metrics are captured once and later passed to the JNI layer when RMSDK
			// is created.
			DLReaderApplication.dm = getResources().getDisplayMetrics();
		}		
		
    }

	// internal constants
	// ---------------------------------------------------------------------------------
	/** Int denoting that the user has not accepted the EULA. */
	static final int NO_EULA_VERSION = 0;

	/** Key of the shared pref indicating the current date the EULA was accepted. */
	static final String PREF_DATE_ACCEPTED_PRIVACY_EULA = "privacyAcceptDate";

	/** Key of the shared preference that gets set once the user accepts the EULA. */
	static final String PREF_ACCEPTED_PRIVACY_EULA = "privacyPolicy";
	
	/** Key of the shared preference that contains the integer that indicates which EULA was accepted. */
	static final String EULA_VERSION = "eulaVersion";

	/** Application shared preferences key. */
	public static final String ACSM_PREFERENCES_NAME = "acsmPreferences";

	/** Application shared preferences key. */
	public static final String SHARED_PREFERENCES_NAME = "viewerPreferences";
	
	/** Version of the thumbnail cache */
	public static final String THUMBNAIL_VERSION_NAME = "thumbnailVersion";

    /** Activation type name */
    public static final String ACTIVATION_TYPE_NAME = "activationType";
	
	/** The current version of the thumbnail cache */
	public static final int THUMBNAIL_VERSION = 2;
	
	/** Display metrics for the phone the app is running on. */
	private static DisplayMetrics dm = null;
	
	/** Static reference to the application context. */
	private static Context context;
	
    /** The instance of the JNI layer from which we access RMSDK. */
	private static RMSDK_JNI m_jni;
	
	/** The queue for runnables executing RMSDK operations. */
	private static LinkedBlockingQueue<Runnable> queue;

	/** The working queue for the thumbnail executor */
	private static LinkedBlockingQueue<Runnable> thumbnailQueue;

	/** The working queue for the fulfillment executor */
	private static LinkedBlockingQueue<Runnable> fulfillmentQueue;
	
	/** The executor which will execute RMSDK operations. */
	private static PausableExecutor executor;
	
	/** A thread pool executor for thumbnail generation tasks. Note that this executor dispatches actual thumbnail generation tasks to DLReaderApplication.executor to be run. */
	private static ThumbnailExecutor thumbnailExecutor;
	
	/** A thread pool executor for fulfillment tasks. Note that this executor dispatches actual fulfillment tasks to DLReaderApplication.executor to be run. */
	private static FulfillmentExecutor fulfillmentExecutor;
	
	// public methods
	// ---------------------------------------------------------------------------------
	
	/**
	 * Copy a file from one location to another.
	 *
	 * @param sourceFilePath File to copy.
	 * @param destinationFilePath Location to copy the file to.
	 * @throws IOException if there is a problem reading or writing the file.
	 */
	public void copyFile(String sourceFilePath, String destinationFilePath)
			throws IOException {
		// Both paths must be non-empty; an empty path is rejected before any file is opened.
		if ((TextUtils.isEmpty(sourceFilePath)) || (TextUtils.isEmpty(destinationFilePath))) {
			throw new IllegalArgumentException("Source and destination paths must be non-empty.");
		}
		File sourceFile = new File(sourceFilePath);
		File destinationFile = new File(destinationFilePath);
		InputStream in;
		OutputStream out;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destinationFile);
			
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// The loop stops on the first read that returns 0 or less, meaning end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException ex) {
			Log.e(TAG, String.format("Could not copy file %s -- file not found.",
					sourceFilePath), ex);
			// The error is logged here and rethrown, so the caller still sees the original
			// exception.
			throw ex;
		} catch (IOException ex) {
			Log.e(TAG, String.format("Error copying file %s to %s.",
					sourceFilePath, destinationFilePath), ex);
			throw ex;
		}
	}

	/**
	 * Gets a value indicating whether the RMSDK system is initialized.
	 * @return True if the JNI layer has been created, false otherwise.
	 */
	private boolean isRMSDKInitialized() {
		return DLReaderApplication.m_jni != null;
	}
	
	/** 
	 * Initialize the RMSDK system. If RMSDK is already initialized, the call will be ignored.
	 */
	public void initializeRMSDK() {
		if (!isRMSDKInitialized()) {
			// These values are read on the calling thread, then captured by the runnable, which
			// only passes them on to RMSDK.
			final String appID = getApplicationInfo().packageName;
			StorageUtil util = new StorageUtil(this);
			final String xmlFileStoragePath = util.getXMLFileStoragePath();
			final String fulfilledBookPath = util.getFulfilledBookPath();
			
			// perform RMSDK initialization on the RMSDK executor thread
			Runnable initialization = new Runnable() {
				public void run() {
					// The bridge is initialized before the JNI layer is constructed, and this
					// happens on every run of the task, even when m_jni already exists.
					RMSDKJavaBridge.initialize(DLReaderApplication.this.getApplicationContext());	
					// Two callers can both see m_jni as null before the first initialization task
					// has run. Checking again here, on the single RMSDK thread, makes sure the JNI
					// layer is created and initialized only once.
					if (DLReaderApplication.m_jni == null) {
						DLReaderApplication.m_jni = new RMSDK_JNI(DLReaderApplication.this.getApplicationContext(), DLReaderApplication.dm);
						DLReaderApplication.m_jni.initRMSDK(DLReaderApplication.this.getString(R.string.app_name), appID, getString(R.string.clientOS), Locale.getDefault().getLanguage(), xmlFileStoragePath, fulfilledBookPath);
					}
				}
			};			
			// call initialization synchronously
			Future<?> initialized = DLReaderApplication.submitRMSDKOperation(initialization);
			try {
				// This blocks the caller until initialization has finished on the RMSDK thread. An
				// interruption or a failure inside the task is only printed, so m_jni can stay
				// null, and the next call to this method will try again.
				initialized.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Submit a task relating to any RMSDK operation.
	 *
	 * @param r The task to run.
	 * @return The future for the submitted task.
	 */
	public static Future<?> submitRMSDKOperation(Runnable r) {
		return DLReaderApplication.executor.submit(r);
	}
	
	/**
	 * Submit a task relating to any RMSDK operation.
	 *
	 * @param c The task to run.
	 * @return The future holding the task's result.
	 */
	public static <T> Future<T> submitRMSDKOperation(Callable<T> c) {
		return DLReaderApplication.executor.submit(c);
	}
	
	/**
	 * Submit a thumbnail generation task.
	 *
	 * @param r The task to run.
	 * @return The future for the submitted task.
	 */
	public static Future<?> submitThumbnailOperation(Runnable r) {
		return DLReaderApplication.thumbnailExecutor.submit(r);
	}
	
	/**
	 * Pause thumbnail updating tasks. Note that a currently-executing thumbnail update operation may continue until it completes.
	 */
	private static void pauseThumbnailExecution() {
		DLReaderApplication.thumbnailExecutor.pause();
	}
	
	/**
	 * Resume thumbnail updating tasks.
	 */
	private static void resumeThumbnailExecution() {
		DLReaderApplication.thumbnailExecutor.resume();
	}

	
	/**
	 * Submit a fulfillment task.
	 *
	 * @param r The task to run.
	 * @return The future for the submitted task.
	 */
	public static Future<?> submitFulfillmentOperation(Runnable r) {
		return DLReaderApplication.fulfillmentExecutor.submit(r);
	}
	
	/**
	 * Pause fulfillment tasks. Note that a currently-executing fulfillment operation may continue until it completes.
	 */
	private static void pauseFulfillmentExecution() {
		DLReaderApplication.fulfillmentExecutor.pause();
	}
	
	/**
	 * Resume fulfillment tasks.
	 */
	private static void resumeFulfillmentExecution() {
		DLReaderApplication.fulfillmentExecutor.resume();
	}

	/**
	 * Pause all non-vital executors. Note that currently-executing tasks may continue until those tasks complete.
	 */
	public static void pauseNonVitalExecutors() {
		DLReaderApplication.pauseThumbnailExecution();
		DLReaderApplication.pauseFulfillmentExecution();
	}
	
	/**
	 * Resume all non-vital executors.
	 */
	public static void resumeNonVitalExecutors() {
		DLReaderApplication.resumeThumbnailExecution();
		DLReaderApplication.resumeFulfillmentExecution();
	}
	
	/**
	 * Asynchronously acquire a new access token.
	 *
	 * This method should be executed on the UI thread, because it spawns an
	 * instance of CloudService.
	 *
	 * @param userUUID The user ID for which to acquire a new access token.
	 * @param followUpOperation Operation to perform after acquiring the access token.
	 * @param followUpRetriesRemaining Number of retries remaining for the post-acquisition operation.
	 */
	private void acquireRequestToken(final String userUUID,
			final RestrictedCloudOperation followUpOperation,
			final int followUpRetriesRemaining,
            final CloudReceptor responseHandler,
            final CloudReceptor errorHandler) {
		Context context = getApplicationContext();
		CloudContentAdapter receptor;
		// Without a follow-up operation, a plain adapter is used; it only stores the token, and
		// nothing is chained after it.
		if (followUpOperation != null) {
			receptor = new CloudContentAdapter(this) {
				public void receiveRequestToken(String userUUID, RequestToken requestToken) {
					super.receiveRequestToken(userUUID, requestToken);
					// The second argument asks for the access-token request that goes with the
					// request token just received. A null result ends the chain quietly, without
					// calling any handler.
					StoprAccessTokenRequest accessTokenRequest = getAccessTokenRequest(userUUID, true);
					if (accessTokenRequest != null) {
						// start a sub-operation to acquire an access token
						DLReaderApplication.this.acquireAccessToken(
								accessTokenRequest,
								followUpOperation,
								followUpRetriesRemaining,
                                responseHandler,
                                errorHandler);
					}
				}
				// Errors from the request-token step go only to the caller's error handler; no
				// retry is attempted at this stage.
				@Override
				public void receiveError(CloudError error, Intent operationIntent) {
                    if (errorHandler != null) {
                        errorHandler.receiveError(error, operationIntent);
                    }
				}
			};
		} else {
			receptor = new CloudContentAdapter(this);
		}
		String host = getString(R.string.stopr_host);
		int port = getResources().getInteger(R.integer.stopr_port);
		RequestTokenOperation requestTokenOp = new RequestTokenOperation(context, receptor, userUUID);
		requestTokenOp.setStoprEndpoint(host, port);
		Intent intent = new Intent(context, CloudService.class);
		// The operation object is also the service connection, so binding to CloudService is what
		// actually starts the request.
		context.bindService(intent, requestTokenOp, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Asynchronously acquire an access token.
	 *
	 * This method should be executed on the UI thread, as it spawns an instance
	 * of CloudService.
	 *
	 * @param accessTokenRequest Payload to send when requesting an access token.
	 * @param followUpOperation Operation to perform after acquiring the access token.
	 * @param followUpRetriesRemaining Number of retries remaining for the post-acquisition operation.
	 */
	private void acquireAccessToken(StoprAccessTokenRequest accessTokenRequest,
			final RestrictedCloudOperation followUpOperation,
			final int followUpRetriesRemaining,
            final CloudReceptor responseHandler,
            final CloudReceptor errorHandler) {
		Context context = getApplicationContext();
		CloudContentAdapter receptor;
		if (followUpOperation != null) {
			receptor = new CloudContentAdapter(this) {
				@Override
				public void receiveAccessToken(String userUUID, AccessToken accessToken) {
					super.receiveAccessToken(userUUID, accessToken);
					// A null token means acquisition failed, and in that case the follow-up
					// operation is dropped.
					if (accessToken != null) {
						RMLog.d(TAG, String.format("Starting follow-up operation for %s", userUUID));
						// if an access token was successfully acquired, perform
						// the follow-up operation
						DLReaderApplication.this.submitCloudOperation(followUpOperation,
								userUUID,
								followUpRetriesRemaining,
                                responseHandler,
                                errorHandler);
					}
				}
                @Override
                public void receiveError(CloudError error, Intent operationIntent) {
                    if (errorHandler != null) {
                        errorHandler.receiveError(error, operationIntent);
                    }
                }
			};
		} else {
			receptor = new CloudContentAdapter(this);
		}
		
		// With no request payload nothing is bound, so the chain ends and no handler is called.
		if (accessTokenRequest != null) {
			String host = getString(R.string.stopr_host);
			int port = getResources().getInteger(R.integer.stopr_port);
			AccessTokenOperation accessTokenOp = new AccessTokenOperation(context, receptor, accessTokenRequest);
			accessTokenOp.setStoprEndpoint(host, port);
	
			Intent intent = new Intent(context, CloudService.class);
			context.bindService(intent, accessTokenOp, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Asynchronously acquire an access token for a classroom user. This will be
	 * done by looking up the user name and password previously saved by
	 * AccountManager. For classroom mode, the username and password are
	 * classroom ID and user name, respectively.
	 *
	 * @param userUUID The user ID for which to acquire a new access token.
	 * @param followUpOperation Operation to perform after acquiring the access token.
	 * @param followUpRetriesRemaining Number of retries remaining for the post-acquisition operation.
	 */
	private void acquireClassroomToken(final String userUUID,
			final RestrictedCloudOperation followUpOperation,
			final int followUpRetriesRemaining,
            final CloudReceptor responseHandler,
            final CloudReceptor errorHandler) {
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(getClassroomAccountType());
		// Exactly one classroom account must exist. With zero or several accounts nothing is
		// requested and the follow-up operation never runs.
		if (accounts.length != 1) {
			RMLog.d(TAG, "No classroom login credentials found; could not acquire new access token.");
		} else {
			Account account = accounts[0];
			String accountName = account.name;
			// The account name has the form classroomID~userName. For example, "C42~ana" gives
			// classroom "C42" and user "ana". When there is no "~", userName stays null.
			StringTokenizer tokenizer = new StringTokenizer(accountName, "~");
			String classroomID = tokenizer.nextToken();
            String userName = null;
            if (tokenizer.hasMoreTokens()) {
                userName = tokenizer.nextToken();
            }
			String password = accountManager.getPassword(account);
			CloudContentAdapter loginOperationReceptor;
			if (followUpOperation != null) {
				loginOperationReceptor = new CloudContentAdapter(this) {
					@Override
					public void receiveAccessToken(String userUUID, AccessToken accessToken) {
						super.receiveAccessToken(userUUID, accessToken);
						if (accessToken != null) {
							RMLog.d(TAG, String.format("Starting follow-up operation for %s", userUUID));
							// if an access token was successfully acquired, perform
							// the follow-up operation
							DLReaderApplication.this.submitCloudOperation(followUpOperation,
									userUUID,
									followUpRetriesRemaining,
									responseHandler,
                                    errorHandler);
						}
					}
				};
			} else {
				loginOperationReceptor = new CloudContentAdapter(this);
			}
			// The follow-up operation is started only from the receptor of this login request, and
			// only once it yields a non-null access token.
			this.classroomLogin(userUUID, classroomID, userName, password, loginOperationReceptor, errorHandler);
		}
	}
	
	/**
	 * Asynchronously perform a restricted operation, acquiring a new access token if necessary.
	 *
	 * @param operation Sanitized cloud operation to perform.
	 * @param userUUID ID of the user for whom to perform the operation.
	 */
	public void submitCloudOperation(RestrictedCloudOperation operation, String userUUID) {
		// With zero retries, a 401 response is passed straight to the error handler.
		submitCloudOperation(operation, userUUID, 0);
	}

	/**
	 * Asynchronously perform a restricted operation, acquiring a new access token if necessary.
	 *
	 * @param operation Sanitized cloud operation to perform.
	 * @param userUUID ID of the user for whom to perform the operation.
	 * @param retries Number of retries allowed after an initial "401 Unauthorized" response.
	 */
	public void submitCloudOperation(final RestrictedCloudOperation operation,
			final String userUUID,
			final int retries) {
		submitCloudOperation(operation, userUUID, retries, null, null);
	}
	
	/**
	 * Asynchronously perform a restricted operation, acquiring a new access token if necessary.
	 *
	 * @param operation Sanitized cloud operation to perform.
	 * @param userUUID ID of the user for whom to perform the operation.
	 * @param retries Number of retries allowed after an initial "401 Unauthorized" response.
	 */
	public void submitCloudOperation(final RestrictedCloudOperation operation,
			final String userUUID,
			final int retries,
            final CloudReceptor responseHandler,
            final CloudReceptor errorHandler) {
        if (operation != null) {
            Context context = getApplicationContext();
			operation.setContext(context);

            CloudReceptorStack receptorStack = new CloudReceptorStack();
			// The caller's response handler is pushed first and this method's own adapter second.
			// The adapter's receiveError is what decides whether a 401 is retried.
			receptorStack.push(responseHandler);
			CloudContentAdapter mainReceptor = new CloudContentAdapter(this) {
				@Override
				public void receiveError(CloudError error, Intent operationIntent) {
					boolean deliverError = true;
					// A 401 means the stored token may be stale. The token is removed under the
					// same urn-uuid-prefixed key used for the lookup below, so the retry cannot
					// find it and has to acquire a fresh one.
					if ((error instanceof CloudHttpError) && (((CloudHttpError) error).getStatusCode() == 401)) {
						// unauthorized response -- access token may be invalid
						String uuid = CloudService.addPrefix(userUUID, CloudService.PREFIX_URN_UUID);
						RMLog.w(TAG, String.format("Stored access token for user %s may be invalid -- removing it.", uuid));
						AccessTokenStore.removeToken(context, uuid);
						// Each retry lowers the count by one. For example, retries=1 allows one
						// fresh-token attempt, and a second 401 then goes to the error handler.
						if (retries > 0) {
							RMLog.i(TAG, "Attempting to retry operation with a new access token.");
							DLReaderApplication.this.submitCloudOperation(operation,
									userUUID,
									retries - 1,
                                    responseHandler,
                                    errorHandler);
							// The error is held back while a retry is pending, so the caller hears
							// about it at most once, from the final attempt.
							deliverError = false;
						}
					}
					if ((deliverError) && (errorHandler != null)) {
						errorHandler.receiveError(error, operationIntent);
					}
				}
			};
			receptorStack.push(mainReceptor);
			operation.setCloudReceptor(receptorStack);
			String host = getString(R.string.stopr_host);
			int port = getResources().getInteger(R.integer.stopr_port);
			operation.setStoprEndpoint(host, port);
			// The token store is keyed by the prefixed form of the user ID, and the same form must
			// be used when a token is removed.
			String uuid = CloudService.addPrefix(userUUID, CloudService.PREFIX_URN_UUID);
			AccessToken accessToken = AccessTokenStore.getToken(context, uuid);
			// With a stored token the operation runs at once. Without one, the token is acquired
			// first and the operation is resubmitted with the same retry count once a token
			// arrives.
			if (accessToken != null) {
				operation.setStoprAccessToken(accessToken);
				Intent intent = new Intent(context, CloudService.class);
				context.bindService(intent, operation, Context.BIND_AUTO_CREATE);
			} else {
                RMLog.i(TAG, String.format("Could not find access token for user ID: %s", uuid));
				// Outside classroom mode a token comes from the request-token/access-token
				// exchange; in classroom mode it comes from a login built from the stored account.
				if (!this.isClassroomMode()) {
					this.acquireRequestToken(uuid,
						operation,
						retries,
                        responseHandler,
                        errorHandler);
				} else {
					this.acquireClassroomToken(uuid,
                        operation,
                        retries,
                        responseHandler,
                        errorHandler);
				}
			}
		}
	}

	/**
	 * Determine whether the phone is connected to a network.
	 *
	 * @return True if the phone is connected to the internet, false otherwise.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = 
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting also counts as online.
	    return ((netInfo != null) && (netInfo.isConnectedOrConnecting()));
	}
	
	public boolean isAuthProviderSelectable() {
		return getResources().getBoolean(R.bool.allow_auth_provider_selection);
	}
	
	public boolean isReflowAllowed() {
		return getResources().getBoolean(R.bool.allow_reflow);
	}
	
	public boolean isCloudEnabled() {
		String cloudHost = getString(R.string.stopr_host);
		// An empty host string turns cloud features off.
		if (cloudHost == null || cloudHost.length() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
    /**
     * Format an error message.
     *
     * @param errorMessage The error message (with parameters) to format.
     * 
     * @return The formatted error message.
     */
    public String formatErrorMessage(String errorMessage) {
        // go through the passed errorMessage and parse it for IDs, if they exist. if not, then we're done. if they do, start to work on it.
        String formattedErrorMessage = null;
        // A blank space stays as the type when the first component is empty, so the 'M' check
        // below does not match and the message is still formatted.
        char messageType = ' ';

        if(!TextUtils.isEmpty(errorMessage)) {
            // Any message that contains STREAM_ERROR is replaced by a single fixed identifier, and
            // all of its parameters are dropped.
            if(errorMessage.contains("STREAM_ERROR")) {
                // special case!
                errorMessage = "E_STREAM_ERROR";
            }
            String[] errorComponents = errorMessage.split(" ");
            
            if (errorComponents == null || errorComponents.length == 0){
            	formattedErrorMessage = findLocalizedErrorMessage("DL_UNPARSEABLE_ERROR");            	
            } else {
               String firstErrorComponent =  errorComponents[0];
                if (!TextUtils.isEmpty(firstErrorComponent)) {
                    // the first character of the first component gives the message type
                    messageType = firstErrorComponent.charAt(0);  
                }
            	// Messages of type 'M' produce a null result, so callers get no text for them.
            	if (messageType == 'M') {
            		return formattedErrorMessage;
            	}
	
                for (int i = 1; i < errorComponents.length; i++) { 
                    String errorComponent = errorComponents[i];
                    if(!TextUtils.isEmpty(errorComponent)) {
                        char parsedMessageType = errorComponent.charAt(0);
                        // there could be a situation in which the id is the first part of the error string, since we want to be safe and localize whatever we can, check handle that
                        if((errorComponent.indexOf("_") == 1) &&  (parsedMessageType == 'M' || parsedMessageType == 'W' || parsedMessageType == 'E' || parsedMessageType == 'F') && (errorComponent.length() > 3)) {
                            errorComponent = findLocalizedErrorMessage(errorComponent.substring(2));
                            errorComponents[i] = errorComponent;                        }
                    }
                }
    	
                // another check to see if the first part begins with with a prefix and handle localization (this is the actual id we want)
                
                String id = firstErrorComponent;
    	
                // only strip the two-character prefix when the component is longer than three characters
                if(firstErrorComponent.length() > 3) {
                    // The two-character type prefix is removed before the lookup. For example,
                    // "E_NO_LICENSE" becomes "NO_LICENSE". An id of three characters or fewer is
                    // used as it is, as the format string itself.
                    id = id.substring(2);
                    id = findLocalizedErrorMessage(id);
                }

                // now format the message using the remaining components as arguments
           
               formattedErrorMessage = String.format(id, (errorComponents.length > 1 ? errorComponents[1] : null), (errorComponents.length > 2 ? errorComponents[2] : null), (errorComponents.length > 3 ? errorComponents[3] : null), (errorComponents.length > 4 ? errorComponents[4] : null), (errorComponents.length > 5 ? errorComponents[5] : null), (errorComponents.length > 6 ? errorComponents[6] : null),(errorComponents.length > 7 ? errorComponents[7] : null), (errorComponents.length > 8 ? errorComponents[8] : null));
            }
        }
        
        return formattedErrorMessage;
    }

    /**
     * Looks up a string from a given identifier.
     *
     * @param identifier The incoming identifier to look up.
     * 
     * @return The localized string looked up from the identifier.
     * 
     */
    private String findLocalizedErrorMessage(String identifier) {
    	String result = null;
        Field field = null;
        int fieldID = 0; 
        try {
            // The identifier has to match the name of a field in R.string exactly. A missing field
            // falls through to the general error text.
            field = R.string.class.getField(identifier);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (field != null) {
        	try {
        		fieldID = field.getInt(null);
        	} catch (IllegalArgumentException e) {
        		e.printStackTrace();
        	} catch (IllegalAccessException e) {
        		e.printStackTrace();
        	}
        	// If reading the field fails, fieldID stays 0 and is still passed to getString.
        	result = getString(fieldID);
        } else {
        	RMLog.d("DL Reader", "Error code needs a localized message: " + identifier);
			result = getString(R.string.general_error); 
        }
		return result;
    }
    
    /**
     * Given a {@link Collection} of error messages (with formatting parameters),
     * find and return the most severe error message. Assume the messages are in
     * no particular order.
     *
     * @param errorMessages Collection of error messages to check for severity.
     * @return The most severe error message in the {@link Collection},
     * or <code>null</code> if there are no messages available
     */
    public String getMostSevereError(Collection<String> errorMessages) {
    	// Severity is the letter's position in "MWEF", so F (3) ranks above E (2), which ranks
    	// above W (1), which ranks above M (0).
    	int severity = 0;
    	String result = null;
    	for (String message: errorMessages) {
    		// Messages shorter than three characters, and those that do not start with M, W, E or
    		// F, are skipped. An empty collection, or one with only such messages, returns null.
    		if (message.length() >= 3) {
	    		char messageTypeChar = message.charAt(0);
	            int messageType = "MWEF".indexOf(messageTypeChar);
	            if (messageType >= 0) {
	            	// Using ">=" means a later message of the same severity replaces an earlier
	            	// one. For example, {"W_A", "E_B", "E_C"} returns "E_C".
	            	if ((result == null) || (messageType >= severity)) {
	            		severity = messageType;
	            		result = message;
	            	}
	            }
    		}
    	}
    	return result;
    }
	
	/**
	 * Removes a book specified by the given cloud UUID. Removes the book from the filesystem and the database.
	 *
	 * @param cloudUUID Cloud UUID of the book to remove.
	 * @return False if deleting a file failed, true otherwise.
	 */
	public boolean removeBook(String cloudUUID) {
		boolean returnValue = true;
		String bookFilepath = null;
		Uri bookToRemoveUri = null;
		String thumbnailFilepath = null;
		int cloudStatus = 0;

		Uri booksUri = DLReaderDataCommon.Books.getContentURI(this);
		String[] projection = {
				"_id",
				"file_name",
				"thumbnail_url",
				"cloud_status"
		};
		String selection = String.format("%s=?", "cloud_uuid");
		String[] selectionArgs = {cloudUUID};
		Cursor cursor = getContentResolver().query(booksUri, projection, selection, selectionArgs, null);
		// Nothing is removed, and true is returned, unless exactly one book has this cloud UUID.
		if ((cursor != null) && (cursor.getCount() == 1)) {
			cursor.moveToFirst();
			String bookFilename = cursor.getString(cursor.getColumnIndex("file_name"));		
			StorageUtil util = new StorageUtil(DLReaderApplication.this);
			bookFilepath = util.getBookPathFromFilename(bookFilename);
			cloudStatus = cursor.getInt(cursor.getColumnIndex("cloud_status"));
			thumbnailFilepath = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			bookToRemoveUri = ContentUris.withAppendedId(booksUri, id);
			
			returnValue = this.removeBook(bookToRemoveUri, bookFilepath, thumbnailFilepath, cloudStatus);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		return returnValue;
	}
	
	/**
	 * Remove a book from the device and/or database. Depending on the operating mode
	 * (either cloud mode or classroom mode), the book in question may be wholly removed
	 * from the database, or those properties which link it to the cloud may be nulled.
	 *
	 * @param bookContentUri Content URI corresponding to a particular book record in the database.
	 * @param bookFilepath Filepath of the book to remove.
	 * @param thumbnailFilepath Filepath of the book's thumbnail, or null.
	 * @param cloudStatus The integer status code of the book. Outside classroom mode, the record is deleted for code 0, updated for code 2 and left unchanged otherwise.
	 * @return False if deleting a file failed, true otherwise.
	 */
	public boolean removeBook(Uri bookContentUri, String bookFilepath, String thumbnailFilepath, int cloudStatus) {
		boolean returnValue = true;
		File removedBookFile = new File(bookFilepath);

		// Delete thumbnail as well
		if (thumbnailFilepath != null) {
			// The thumbnail is deleted only when the whole record is going away. Status 2 outside
			// classroom mode keeps the record, so its thumbnail is kept as well.
			if ((cloudStatus == 0) || this.isClassroomMode()) {
				File removedThumbnailFile = new File(thumbnailFilepath);
				try {
					if (removedThumbnailFile.exists()) {
						// The result of delete() is not checked; only an exception sets the return
						// value to false.
						removedThumbnailFile.delete();
					}
				} catch (Exception ex) {
					returnValue = false;
				}
			}
		}

		// Delete the book
		try {
			if (removedBookFile.exists()) {
				removedBookFile.delete();
			}
		} catch (Exception ex) {
			returnValue = false;
		}		
		// remove any database records
		if (this.isClassroomMode()) {
			// Classroom mode always deletes the record, whatever the cloud status.
			this.getContentResolver().delete(bookContentUri, null, null);
		} else {
			switch (cloudStatus) {
				case 2:
					// Keep the record, clearing its file name and setting its cloud status to 1.
					ContentValues newValues = new ContentValues();
					// Status 2 becomes 1 and the file name is cleared, so the record stays with no
					// local file.
					newValues.put("cloud_status", Integer.valueOf(1));
					newValues.putNull("file_name");
					this.getContentResolver().update(bookContentUri, newValues, null, null);
					break;
				case 0:
					this.getContentResolver().delete(bookContentUri, null, null);
					break;
				default:
					break;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Update a bookmark/annotation database record.
	 *
	 * @param contentURL The URL describing the database table and row to update.
	 * @param updatedValues The new values for the record.
	 * @param selection The where clause for database updates
	 * @param selectionArgs Any selection parameters for database updates.
	 * @return The number of database records modified by the update operation.
	 * @throws NullPointerException if updatedValues is null.
	 */		
	public int updateDatabaseRecord(Uri contentURL, ContentValues updatedValues, String selection, String[] selectionArgs) throws NullPointerException {
		return this.getContentResolver().update(contentURL, updatedValues, selection, selectionArgs);
	}
	
	/**
	 * Return the ContentValues from a highlight record
	 *
	 * @param bookID The ID of the book.
	 * @param startLocation Beginning of highlighted region.
	 * @param endLocation End of highlighted region.
	 * @return ContentValues from a highlight record in question.
	 */		
	public ContentValues getHighlightRecord(String bookID, String startLocation, String endLocation) {
		Uri highlightsRecordURL = DLReaderDataCommon.Bookmarks.getContentURI(this);
		String[] returningColumns = {
				"content",
				"note",
				"date_last_modified",
				"page_number",
				"vclock"
		};
		String where = String.format(
				"(%s=?) AND (%s=?) AND (%s=?) AND (%s=?) AND (%s=?)",
				"book_id",
				"bookmark_type",
				"start_location",
				"end_location",
				"cloud_deletion_is_pending");
		String[] selectionArgs = {
				bookID,
				"highlight",
				startLocation,
				endLocation,
				Integer.toString(0)
		};
		Cursor cursor = this.getContentResolver().query(highlightsRecordURL, returningColumns, where, selectionArgs, null);
		ContentValues returnValue = new ContentValues();
		// The result is empty unless exactly one highlight matches. Rows already marked for cloud
		// deletion never match.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(cursor, returnValue);
		}
		cursor.close();
		return returnValue;
	}
	
	/**
	 * Update a bookmark/annotation database record at the given start and end
	 * locations with the given content, note, and style.
	 *
	 * @param bookID ID of the book for which to update a bookmark/annotation.
	 * @param bookmarkType The type of bookmark.
	 * @param content The new content of the bookmark (may be null).
	 * @param note The new note on the bookmark (may be null).
	 * @param originalStartLocation The original starting location of the bookmark.
	 * @param originalEndLocation The original ending location of the bookmark.
	 * @param newStartLocation The new starting location of the bookmark. If this value is unchanging, it has the same value as 'originalStartLocation'.
	 * @param newEndLocation The new ending location of the bookmark. If this value is unchanging, it has the same value as 'originalEndLocation'. This variable may be null, in which case the ending location is left unchanged.
	 * @param vclock New vclock to update the bookmark data.
	 * @return True if at least one record was updated, false otherwise.
	 */	
	public boolean updateBookmarkRecord(String bookID, String bookmarkType,			
			String content, String note,
			String originalStartLocation, String originalEndLocation,
			String newStartLocation, String newEndLocation,
			VectorClock vclock) {
		boolean returnValue = false;
		
		Uri bookmarksUri = DLReaderDataCommon.Bookmarks.getContentURI(this);
        String selection = null;
        String[] selectionArgs = null;

        // set up the query
        if (bookmarkType.equals("bookmark")) {
            selection = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)",
            		"book_id",
            		"bookmark_type",
            		"start_location",
            		"cloud_deletion_is_pending");
            selectionArgs = new String[]{
            		bookID,
            		bookmarkType,
            		originalStartLocation,
            		Integer.toString(0)
            };
        } else if (bookmarkType.equals("highlight")) {
            selection = String.format(
            		"(%s=?) AND (%s=?) AND (%s=?) AND (%s=?) AND (%s=?)",
            		"book_id",
            		"bookmark_type",
            		"start_location",
            		"end_location",
            		"cloud_deletion_is_pending");
            selectionArgs = new String[] {
            		bookID,
            		bookmarkType,
            		originalStartLocation,
            		originalEndLocation,
            		Integer.toString(0)
            };
        }
        // The modification time is always set, even when no other field changes.
        Long now = Long.valueOf(System.currentTimeMillis());
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("date_last_modified", now);
        if (content != null) {
    		updatedValues.put("content", content);
    	}
		// newStartLocation must not be null, or equals() throws. A start location that has not
		// changed is left out of the update.
		if (!(newStartLocation.equals(originalStartLocation))) {
			updatedValues.put("start_location", newStartLocation);
		}
		// A null newEndLocation leaves the stored end location as it is.
		if ((newEndLocation != null) && !(newEndLocation.equals(originalEndLocation))) {
			updatedValues.put("end_location", newEndLocation);
		}
		if (note != null) {
			updatedValues.put("note", note);
		}
		if (vclock != null) {
			CloudContentAdapter adapter = new CloudContentAdapter(this);
			String deviceAndAppID = adapter.getDeviceAndAppID();
			// The clock is advanced for this device before it is saved, so the caller's
			// VectorClock object changes as well.
			vclock.incrementKey(deviceAndAppID);
			updatedValues.put("vclock", vclock.toJSON().toString());
			RMLog.d(TAG, "Updating annotation with vclock: " + vclock.toJSON());
		}
		
        int nUpdates = this.updateDatabaseRecord(bookmarksUri, updatedValues, selection, selectionArgs);
        if (nUpdates > 0) {
        	returnValue = true;
        }
		return returnValue;
	}
	
	/**
	 * Update a bookmark/annotation database record at the given start and end
	 * locations with the given content, note, and style.
	 *
	 * @param bookID ID of the book for which to update a bookmark/annotation.
	 * @param bookmarkType The type of bookmark.
	 * @param content The new content of the bookmark (may be null).
	 * @param note The new note on the bookmark (may be null).
	 * @param startLocation The starting location, used as both the original and the new value.
	 * @param endLocation The ending location, used as both the original and the new value.
	 * @param vclock New vclock to update the bookmark data.
	 * @return True if at least one record was updated, false otherwise.
	 */		
	public boolean updateBookmarkRecord(String bookID, String bookmarkType,
			String content, String note, String startLocation, String endLocation,
			VectorClock vclock) {
		// Original and new locations are the same here, so only content, note, vclock and the
		// timestamp can change.
		return this.updateBookmarkRecord(bookID, bookmarkType,
				content, note,
				startLocation, endLocation,
				startLocation, endLocation,
				vclock);
		
	}
	
	/**
	 * Prune invalid bookmarks for a book. Use this to remove bookmarks or annotations
	 * refering to pages that can no longer be accessed.
	 *
	 * @param bookID Identifier of the book for which bookmarks may be pruned.
	 * @param book The book in question.
	 * @return The number of records removed.
	 */
	public int pruneInvalidBookmarks(String bookID, RMBook book) {
		int nUpdated = 0;
		Uri bookmarksUri = DLReaderDataCommon.Bookmarks.getContentURI(this);
	    String[] projection = {
	    		"start_location",
	    		"end_location",
	    		"bookmark_type"};
	    String selection = String.format("(%s=?)",
	    		"book_id");
	    String[] selectionArgs = {String.valueOf(bookID)};

	    Cursor cursor = null;
	    try {
		    cursor = this.getContentResolver().query(
		    		bookmarksUri,
		    		projection,
		    		selection,
		    		selectionArgs,
		    		null);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Error querying bookmarks for book ID: " + bookID, ex);
	    	// If the query fails, zero is returned and nothing is deleted.
	    	return nUpdated;
	    }

	    while (cursor != null && cursor.moveToNext()) {
	    	boolean deleteThisBookmark = true;
	    	boolean isNormalBookmark = false;

	    	String startLocationBookmark = cursor.getString(cursor.getColumnIndex(
	    			"start_location"));
			String endLocationBookmark = cursor.getString(cursor.getColumnIndex(
	    			"end_location"));
			String bookmarkType = cursor.getString(cursor.getColumnIndex(
	    			"bookmark_type"));

			if (!(TextUtils.isEmpty(startLocationBookmark))) {
				RMLocation loc = null;
				try {
					// A location only counts as valid when RMSDK resolves it. Any exception counts
					// as unresolvable. Each resolved location is released in finally so it is not
					// leaked.
					loc = book.getLocationFromBookmark(startLocationBookmark);
					if (loc != null) {
						// Confirmed as a good bookmark
						isNormalBookmark = true;
					}
				} catch (Exception ex) {
					// an unresolvable location counts as invalid
				} finally {
					if (loc != null) {
						loc.release();
					}
				}
			}

			boolean isHighlightOrAnnotation = false;
			if (!(TextUtils.isEmpty(endLocationBookmark))) {
				RMLocation loc = null;
				try {
					loc = book.getLocationFromBookmark(endLocationBookmark);
					if (loc != null) {
						// Confirmed as a good bookmark
						isHighlightOrAnnotation = true;
					}
				} catch (Exception ex) {
					// an unresolvable location counts as invalid
				} finally {
					if (loc != null) {
						loc.release();
					}
				}
			}

			String where = null;
			String[] whereValues = null;

			// Bookmarks need a valid start location, while highlights need both a valid start and
			// a valid end location. Any other type is left as it is.
			if (bookmarkType.equals("bookmark")) {
				if (isNormalBookmark) {
					deleteThisBookmark = false;
				} else {
					// Remove the book's records at the unresolvable start location
					where = String.format("(%s=?) AND (%s=?)",
							"book_id",
							"start_location");
					whereValues = new String[2];
					whereValues[0] = bookID;
					whereValues[1] = startLocationBookmark;
				}
			} else if (bookmarkType.equals("highlight")) {
				if (isNormalBookmark && isHighlightOrAnnotation) {
					deleteThisBookmark = false;
				} else {
					// Remove the book's records at the unresolvable start and end locations
					where = String.format("(%s=?) AND (%s=?) AND (%s=?)",
							"book_id",
							"start_location",
							"end_location");
					whereValues = new String[3];
					whereValues[0] = bookID;
					whereValues[1] = startLocationBookmark;
					whereValues[2] = endLocationBookmark;
				}
			}

			if (deleteThisBookmark && where != null) {
				nUpdated += this.getContentResolver().delete(bookmarksUri,
						where,
						whereValues);
			}
	    }
	    if (cursor != null) {
	    	cursor.close();
	   	}
	    if (nUpdated > 0) {
	    	RMLog.i(TAG, String.format("Removed %d invalid bookmark(s)", nUpdated));
	    }
	    return nUpdated;
	}

	/**
	 * Given an input stream (e.g. from an HTTP response) and a file path,
	 * download the file from the stream to the given file.
	 *
	 * @param filepath File to download to.
	 * @param inputStream Stream to read from.
	 * @return True if the file successfully downloaded, false otherwise.
	 */
	static public boolean downloadFileFromStream(String filepath, InputStream inputStream) {
		final int CHUNK_SIZE = 1024;
		boolean fileSuccessfullyWritten = false;
        FileOutputStream outputStream = null;
        try {
			outputStream = new FileOutputStream(filepath);
			byte[] buffer = new byte[CHUNK_SIZE];
			int length = 0; 
			// Only -1 ends the copy. A read that returns 0 bytes keeps the loop going.
			while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			// This is set only after the whole stream has been written. A partly written file
			// stays on disk, but false is returned.
			fileSuccessfullyWritten = true;
		} catch (FileNotFoundException ex) {
            ex.printStackTrace();
		} catch (IOException ex) {
            ex.printStackTrace();
        } finally {
        	// The output stream is closed on every path. The input stream is left for the caller
        	// to close.
        	if (outputStream != null) {
        		try {
        			outputStream.close();
        		} catch (IOException ex) {
        			ex.printStackTrace();
        		}
        	}
        }
		return fileSuccessfullyWritten;
	}
	
	/**
	 * Check whether the file system has a /mnt directory.
	 *
	 * @return True if /mnt exists, false otherwise.
	 */
	public boolean fileSysHasMnt() {
		boolean returnValue = false;
		File directory = new File("/mnt");
		returnValue = directory.exists();
		return returnValue;
	}
	
	/**
	 * Extract the file name from a path, i.e. everything after the last '/'.
	 *
	 * @param filepath Path of the book file.
	 * @return The file name part of the path.
	 * @throws IllegalArgumentException If there is no '/' character in the
	 * provided path, meaning it cannot be parsed.
	 */
	public static String getBookFilenameFromPath(String filepath) throws IllegalArgumentException {
		int filenameIndex   = filepath.lastIndexOf('/');
		// Only '/' is treated as a separator. For example, "/a/b.epub" gives "b.epub".
		if (filenameIndex > -1) {
			return filepath.substring(filenameIndex + 1);
		} else {
			throw new IllegalArgumentException("filepath should be formatted as an absolute path.");
		}
	}
	
	/**
	 * Gather fulfillment information related to the book for the purposes of
	 * uploading it into the database.
	 *
	 * @param fileUrl File URL pointing the book to fulfull.
	 * @param dpi Desired resolution for pagelength calculation.
	 * @return A {@code ContentValues} object containing the fulfillment info for the book.
	 */
	public ContentValues gatherFulfillmentInfo(String fileUrl, float dpi) {
		ContentValues fulfillmentValues = new ContentValues();
		
		RMBook book = new RMBook(fileUrl, dpi);
		/* Load the book */
		book.load();
		if (book.isLoaded()) {
			RMLicenseMetadata[] licenseMetadata = book.getMetadataForLicenses();
			// Only a book with exactly one license gets fulfillment data. Otherwise the values
			// come back empty, without even has_drm.
			if (licenseMetadata.length == 1) {
				RMLicenseMetadata metadata = licenseMetadata[0];
				String fulfillmentID = metadata.getFulfillmentID();
				String distributorID = metadata.getDistributorID();
				String resourceID = metadata.getResourceID();
				String userUUID = metadata.getUserID();
				if (this.isClassroomMode()) {
					// In classroom mode the user ID taken from the license is replaced by the
					// synthetic classroom user ID.
					userUUID = this.classroomUserUUID();
				}
				
				// If this book has been encrypted, then the fulfillment ID,
				// distributor ID, resource ID, and user UUID will exist.
				if (!(TextUtils.isEmpty(fulfillmentID) ||
						TextUtils.isEmpty(distributorID) ||
						TextUtils.isEmpty(resourceID) ||
						TextUtils.isEmpty(userUUID))) {
					// The book UUID is computed from the bare user ID, and the same bare ID is
					// what gets stored in cloud_user_id.
					userUUID = CloudService.removePrefix(userUUID, CloudService.PREFIX_URN_UUID);
					String fulfilledBookUUID = CloudService.calculateFulfilledBookUUID(distributorID, resourceID, userUUID);
					fulfillmentValues.put("fulfillment_id", fulfillmentID);
					fulfillmentValues.put("distributor_id", distributorID);
					fulfillmentValues.put("resource_id", resourceID);
					fulfillmentValues.put("cloud_user_id", userUUID);
					fulfillmentValues.put("cloud_uuid", fulfilledBookUUID);
					fulfillmentValues.put("has_drm", "1");
				} else {
					// A book with one license but no complete license data is recorded as having
					// no DRM.
					fulfillmentValues.put("has_drm", "0");
				}
			} else {
				Log.w(TAG, "Unexpected number of licenses for book at " + fileUrl);
			}
		} else {
			Log.w(TAG, "Unable to load fulfillment data for book at " + fileUrl);
			// A book that cannot be loaded is recorded as having DRM.
			fulfillmentValues.put("has_drm", "1");
		}
		// The book is closed whether or not it loaded.
		book.close();
		
		return fulfillmentValues;
	}
	
	/**
	 * Get the API key associated with online dictionary
	 *
	 * @return key associated with the online dictionary
	 */	
	public String getOnlineDictionaryLookupAPIKey() {
		return this.getResources().getString(R.string.online_dictionary_key);
	}
	
	/**
	 * Get URL of online dictionary
	 *
	 * @return URL of online dictionary
	 */	
	public String getOnlineDictionaryURL() {
		return this.getResources().getString(R.string.online_dictionary_url);
	}
	
	/**
	 * Returns whether the app is configured for classroom mode.
	 *
	 * @return True if the app is built for classroom mode, false otherwise.
	 */
	public Boolean isClassroomMode() {
		return this.getResources().getBoolean(R.bool.classroom_mode);
	}
	
	/**
	 * Check if the user is currently logged in to a classroom
	 *
	 * @return True if logged into a classroom account
	 */
	public Boolean isLoggedInToClassroom() {
		AccountManager accountManager = AccountManager.get(this.getBaseContext());
		String accountName = this.getClassroomAccountType();
		Account[] accounts = accountManager.getAccountsByType(accountName);
		// Any number of accounts above zero counts as logged in, although token acquisition and
		// classroomUserUUID require exactly one.
		return accounts.length > 0;
	}
	
	/**
	 * Get the account type for classroom mode
	 *
	 * @return The account type associated with classroom mode.
	 */
	public String getClassroomAccountType() {
		return this.getResources().getString(R.string.classroom_account_name);
	}
	
	/**
	 * Check if user is still logged in to classroom. If they have logged out of
	 * an external classroom application, yank them from the reader to keep them
	 * synced.
	 *
	 * @param currentActivity Activity currently hosting the reader.
	 */
	public void checkForClassroomLogout(Activity currentActivity) {
		if (!(isLoggedInToClassroom())) {
			ClassroomLogoutTask logoutTask = new ClassroomLogoutTask(this);
			// Local logout is started before the reader activity is swapped for the login screen.
			logoutTask.execute(true);
	    	Intent loginIntent = new Intent(currentActivity, LoginActivity.class);
	    	currentActivity.startActivity(loginIntent);
	    	currentActivity.finish();
		}
	}
	
    /**
     * Asynchronously attempt to log the student into a classroom.
     *
     * @param userUUID User ID to assign to the student (ignored for
     * non-student entities, but must be provided regardless).
     * @param classroomID Code associated with the classroom.
     * @param studentName Name of the student logging in to the
     * classroom, or <code>null</code> if a teacher or administrator is
     * logging in.
     * @param password Password for the classroom, teacher,
     * administrator, or individual student.
     * @param responseHandler Object to receive the results of this operation.
     */
	public void classroomLogin(final String userUUID,
			final String classroomID,
			final String studentName,
			final String password,
			final CloudReceptor responseHandler,
			final CloudReceptor errorHandler) {
		// populate the login request payload with all user-provided information
		ClassroomLoginRequest loginRequest = new ClassroomLoginRequest();
		loginRequest.setClassroomID(classroomID);
        loginRequest.setStudentName(studentName);
		loginRequest.setPassword(password);
		loginRequest.setUserUUID(userUUID);
		byte[] fingerprint = DRMProcessorClient.getInstance().getDeviceFingerprint();
		// NO_WRAP keeps the encoded fingerprint on a single line, without line breaks.
		String encodedFingerprint = Base64.encodeToString(fingerprint, Base64.NO_WRAP);
		loginRequest.setDeviceID(encodedFingerprint);
		loginRequest.setApplicationID(this.getPackageName());
		loginRequest.setApplicationVersion(this.getResources().getString(R.string.productVersionNum));
		loginRequest.setApplicationName(this.getResources().getString(R.string.app_name));
		loginRequest.setRequestID("classroomLogin");
		
		// connection information
		String host = this.getString(R.string.stopr_host);
		int port = this.getResources().getInteger(R.integer.stopr_port);
		CloudReceptorStack receptorStack = new CloudReceptorStack();
		receptorStack.push(responseHandler);

		
		// With no error handler, the default adapter handles errors; otherwise errors go only to
		// the given handler.
		if (null == errorHandler) {
			receptorStack.push(new CloudContentAdapter(this));
		} else {
			receptorStack.push(new CloudContentAdapter(this) {
				@Override
				public void receiveError(CloudError error, Intent operationIntent) {
					errorHandler.receiveError(error, operationIntent);
				}
			});
		}
		
		ClassroomLoginOperation operation = new ClassroomLoginOperation(this, receptorStack, loginRequest);
		operation.setStoprEndpoint(host, port);
		Intent intent = new Intent(this, CloudService.class);
		this.bindService(intent, operation, Context.BIND_AUTO_CREATE);
	}
	
    /**
     * Asynchronously attempt to log into a classroom without a student name.
     *
     * @param userUUID User ID to assign to the student.
     * @param classroomID Code associated with the classroom.
     * @param password Password for the classroom, teacher,
     * administrator, or individual student.
     * @param responseHandler Object to receive the results of this operation.
     */	
	public void classroomLogin(final String userUUID,
			final String classroomID,
			final String password,
			final CloudReceptor responseHandler,
			final CloudReceptor errorHandler) {
		// The student name is passed as null, which in classroomLogin means a teacher or
		// administrator login.
		this.classroomLogin(userUUID,
				classroomID,
				null,
				password,
				responseHandler,
				errorHandler);
	}
	
    /**
     * Remove the files in the books directory and its thumbnails folder.
     */	
	public void clearBooksDirectory() {
		StorageUtil util = new StorageUtil(this);
		String fulfilledBookPath = util.getFulfilledBookPath();
		// Thumbnails are removed first. Subdirectories of the books directory, including the
		// thumbnails folder itself, are kept.
		File directory = new File(fulfilledBookPath + "/" + "thumbnails");
		File[] files = directory.listFiles();
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		directory = new File(fulfilledBookPath);
		files = directory.listFiles();
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
				   files[i].delete();
				}
			}			
		}
	}

    /**
	 * Return the synthetic user UUID for classroom mode. This method will return
	 * a non-null string value only when a student is logged in. If no student is
	 * logged in, then an error will be logged and a <code>null</code> return value
	 * will be issued.
	 *
	 * @return The student UUID for classroom mode.
	 */
	public String classroomUserUUID() {
		String userUUID = null;
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(this.getClassroomAccountType());
		// Exactly one classroom account is required, just as in token acquisition.
		if (accounts.length == 1) {
			Account account = accounts[0];
			String accountName = account.name;
			StringTokenizer tokenizer = new StringTokenizer(accountName, "~");
			// An account name without "~" gives a classroom-only user ID. With "~", the user ID is
			// built from both the classroom and the user name.
			if (tokenizer.hasMoreTokens()) {
				String classroomID = tokenizer.nextToken();
				if (tokenizer.hasMoreTokens()) {
					String userName = tokenizer.nextToken();
					userUUID = CloudService.calculateUserUUIDForClassroom(classroomID, userName);
				} else {
					userUUID = CloudService.calculateUserUUIDForClassroom(classroomID);
				}
			} else {
				RMLog.w(TAG, "Account has empty name. Cannot synthesize a user ID for the cloud.");
			}
		} else {
			Log.w(TAG, "Not logged in to classroom. Cannot synthesize a user ID for the cloud.");
		}
		return userUUID;
	}

	/**
	 * Upload a single annotation to the cloud. This call will be performed
	 * asynchronously, requesting a new access token as necessary.
	 *
	 * @param annotation Annotation object to upload.
	 * @param userID ID of the user who owns the annotation.
	 * @param bookAnnotationURL Server URL pointing to a particular bookAnnotation resource.
	 */
	public void uploadAnnotationToCloud(Annotation annotation, String userID, String bookAnnotationURL) {
		// An empty user ID means no upload is attempted.
		if (!TextUtils.isEmpty(userID)) {
			final UploadAnnotationOperation uploadOperation = new UploadAnnotationOperation(annotation, bookAnnotationURL);
			// One retry with a fresh token is allowed after a 401, and no success handler is
			// given.
			this.submitCloudOperation(uploadOperation, userID, 1, null, new CloudAdapter() {
				@Override
				public void receiveError(CloudError error, Intent operationIntent) {
					if (error instanceof CloudHttpError) {
						// If the server responds "409 Conflict", then try
						// downloading the corresponding annotation (only retry
						// once).
						CloudHttpError httpError = (CloudHttpError) error;
						// A 409 starts a download of the server copy with one retry, so server
						// data wins over local data. Other errors end here without being passed
						// on.
						if (httpError.getStatusCode() == 409) {
							/* Start another operation to download the annotation
							 * and prefer server data over local data */
							String cloudURL = annotation.getCloudURL();
							String uuidInLocalDB = annotation.getUuid();
							DownloadAnnotationOperation downloadOperation = new DownloadAnnotationOperation(cloudURL, uuidInLocalDB);
							DLReaderApplication.this.submitCloudOperation(downloadOperation, userID, 1);
						}
					}
				}
			});
		} else {
			RMLog.w(TAG, "The user id is empty. This is probably not a cloud book. Aborting annotation upload.");
		}
	}
	
    /**
     * Collect the annotations matching the given locations (and optionally a
     * specific database ID) for upload to the cloud.
     * 
     * @param startLocationBookmark Start location of the annotation you are looking for.
     * @param endLocationBookmark End Location of the annotation you are looking for.
     * @param bookID ID of the book you are looking for annotations in.
     * @param isDeletion Whether the flag should be set to indicate that the annotation has been deleted in the database.
     * @param annotationID ID of the annotation in the database table
     * @return List of annotations found that need to be uploaded to cloud.
     */
	public List<ReaderAnnotation> getAnnotationsToUpload(String startLocationBookmark,
			String endLocationBookmark,
			String bookID,
			boolean isDeletion,
			String annotationID) {
		// Assemble the list of annotations to upload
		boolean isHighlight = true;
		List<ReaderAnnotation> annotations = new ArrayList<ReaderAnnotation>();
		// A missing end location means a plain bookmark, so the end location is neither matched
		// nor copied.
		if (TextUtils.isEmpty(endLocationBookmark)) {
			isHighlight = false;
		}
		
		// Query the DB for updated bookmarks
		Uri bookmarksUrl = DLReaderDataCommon.Bookmarks.getContentURI(this);
		String where = String.format("(%s=?) AND (%s=?)",
				"book_id",
				"start_location");
		List<String> selectionArgList = new ArrayList<String>();
		selectionArgList.add(bookID);
		selectionArgList.add(startLocationBookmark);
		if (isHighlight) {
			selectionArgList.add(endLocationBookmark);
			where += String.format(" AND (%s=?)", "end_location");
		}
		// An annotation ID, when given, narrows the match to that single row.
		if (!TextUtils.isEmpty(annotationID)) {
			selectionArgList.add(annotationID);
			where += String.format(" AND (%s=?)", "_id");
		}
		String[] selectionArgs = new String[selectionArgList.size()];
		selectionArgList.toArray(selectionArgs);
		String[] returningColumns = {
				"bookmark_type",
				"start_location",
				"end_location",
				"color",
				"note",
				"date_last_modified",
				"vclock",
				"content",
				"cloud_uuid",
				"page_number",
				"cloud_url",
				"_id"
		};
		
		Cursor cursor = null;
		try {
			cursor = this.getContentResolver().query(bookmarksUrl, returningColumns, where, selectionArgs, null);
		} catch (Exception ex) {
			if (isHighlight) {
				Log.e(TAG, "Error querying for annotations in range " + startLocationBookmark + "-" + endLocationBookmark, ex);
			} else {
				Log.e(TAG, "Error querying for annotations with a start location of " + startLocationBookmark, ex);
			}
		}
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ReaderAnnotation annotationToUpload = new ReaderAnnotation();
				annotationToUpload.setAnnotationType(cursor.getString(cursor.getColumnIndex("bookmark_type")));
				annotationToUpload.setStartLocation(cursor.getString(cursor.getColumnIndex("start_location")));
				if (isHighlight) {
					annotationToUpload.setEndLocation(cursor.getString(cursor.getColumnIndex("end_location")));
				}
				
				// If the color in the database is not right, then fall back to a default color
				String annotationColor = cursor.getString(cursor.getColumnIndex("color"));
				// An empty or black color is replaced by the highlight color from resources. The
				// mask drops the alpha byte, so for example 0xFFFFEB3B becomes "#FFEB3B".
				if (TextUtils.isEmpty(annotationColor) || annotationColor.equals("#000000")) {
					int color = this.getResources().getColor(R.color.textHighlightColor);
					annotationColor = String.format("#%06X", 0xFFFFFF & color);
				}
				annotationToUpload.setColor(annotationColor);
				annotationToUpload.setNotes(cursor.getString(cursor.getColumnIndex("note")));
				annotationToUpload.setDateModified(cursor.getLong(cursor.getColumnIndex("date_last_modified")));
				annotationToUpload.setSelectedText(cursor.getString(cursor.getColumnIndex("content")));
				annotationToUpload.setDeleted(isDeletion);
				annotationToUpload.setUuid(cursor.getString(cursor.getColumnIndex("cloud_uuid")));
				annotationToUpload.setStartPageNumber(cursor.getDouble(cursor.getColumnIndex("page_number")));
				annotationToUpload.setCloudURL(cursor.getString(cursor.getColumnIndex("cloud_url")));
				String vclockJSON = cursor.getString(cursor.getColumnIndex("vclock"));
				try {
					// If the stored vclock cannot be parsed, the error is logged and the
					// annotation is still added without a clock.
					annotationToUpload.setVclock(VectorClock.fromJSON(vclockJSON));
				} catch (JSONException ex) {
					Log.e(TAG, String.format("Error parsing json object %s", vclockJSON), ex);
				}
				annotationToUpload.setID(cursor.getInt(cursor.getColumnIndex("_id")));
				annotations.add(annotationToUpload);
			}
			cursor.close();
		}
		return annotations;
	}
	
	/**
	 * Get the current application context.
	 *
	 * @return The context of this application.
	 */
	public static Context getAppContext() {
		// This returns null until onCreate has run.
		return DLReaderApplication.context;
	}
}
