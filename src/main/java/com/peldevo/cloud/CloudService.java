package com.peldevo.cloud;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.peldevo.cloud.stopr.StoprApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.id.uuid.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Request;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * IntentService that runs one SToPR request per Intent on its worker thread; results go both to a
 * registered CloudReceptor, looked up by the EXTRA_RECEPTOR_ID extra, and to a local broadcast
 * whose action tells finished from error.
 */
public class CloudService extends IntentService {
	
	// Binder class
	public class Binder extends android.os.Binder {
	
		/**
		 * Register a {@link CloudReceptor} in order to receive the data requested from SToPR.
		 *
		 * @param receptor The CloudReceptor object which SToPR will callback when questions are answered.
		 * @return A unique identifier for the receptor which should be packaged as an extra in any request Intents
		 * sent to CloudService.
		 */
		public int registerCloudReceptor(CloudReceptor receptor) {
			if(receptor == null) throw new IllegalArgumentException("Null CloudReceptor!");
			
			// The counter is static while the receptors map belongs to each service instance, so
			// IDs keep growing across instances. Zero is skipped because Bundle.getInt returns 0
			// for a missing extra, so an Intent without a receptor ID never matches a registered
			// receptor.
			lastReceptorKey++;
			if(lastReceptorKey == 0) {
				lastReceptorKey++;
			}
			// A receptor is removed after its first callback, so one registration serves one
			// request; register again for every request Intent.
			int receptorID = lastReceptorKey;
			receptors.put(receptorID, receptor);
			return receptorID;
		}
		
		/**
		 * Stage a {@link FulfilledBook} which will be uploaded when it is next practical.
		 * 
		 * @param fulfilledBookID A unique identifier for the fulfilled book that will later be used to obtain the newly
		 * uploaded book.
		 * @param fulfilledBook The book to be uploaded.
		 */
		public void stageFulfilledBook(String fulfilledBookID, FulfilledBook fulfilledBook) {
			if(fulfilledBook == null) throw new IllegalArgumentException("Null FulfilledBook!");

			// A second staging under the same ID replaces the first. The entry stays in the map
			// after upload, so a later upload Intent with the same ID sends it again.
			booksToUpload.put(fulfilledBookID, fulfilledBook);
		}
		
		/**
		 * Stage a {@link ReadingLocation} which will be uploaded when it is next practical.
		 * 
		 * @param fulfilledBookID A unique identifier for the fulfilled book that will later be used to obtain the newly
		 * uploaded location.
		 * @param readingLocation The reading location to be uploaded.
		 */
		public void stageReadingLocation(String fulfilledBookID, ReadingLocation readingLocation) {
			if(readingLocation == null) throw new IllegalArgumentException("Null ReadingLocation!");
			
			// Keyed by book ID, so each book holds at most one pending location and the newest one
			// replaces older ones.
			locationsToUpload.put(fulfilledBookID, readingLocation);
		}
		
		/**
		 * Stage an {@link Annotation} which will be uploaded when it is next practical.
		 * 
		 * @param annotation The annotation to be uploaded.
		 * @return A key returned in the {@link CloudReceptor} callback if the uploaded annotation is successful.
		 */
		public int stageAnnotation(Annotation annotation) {
			if(annotation == null) throw new IllegalArgumentException("Null Annotation!");

			// Same wraparound rule as receptor IDs: zero is skipped. The key is stored as a string
			// because uploadAnnotation reads EXTRA_ANNOTATION_ID with getString; callers must put
			// the returned int into the Intent as a String.
			lastAnnotationKey++;
			if(lastAnnotationKey == 0) {
				lastAnnotationKey++;
			}
			int annotationID = lastAnnotationKey;
			annotationsToUpload.put(Integer.toString(annotationID), annotation);
			return annotationID;
		}
		
		/**
		 * Stage an {@link AccessTokenRequest} which will be sent when the application decides its time is appropriate.  
		 * 
		 * @param request The {@link AccessTokenRequest} to be sent.
		 * @return The request ID of the staged request.
		 */
		public String stageAccessTokenRequest(AccessTokenRequest request) {
			if(request == null) throw new IllegalArgumentException("Null AccessTokenRequest!");
			// Checked at staging time so callers fail at once; acquireAccess checks isComplete
			// again before it sends.
			if(!request.isComplete()) {
				StringBuilder missingAttributes = new StringBuilder();
				for(String attributeName : request.getMissingAttributeNames()) {
					missingAttributes.append(attributeName);
					missingAttributes.append(" ");
				}
				// Drops the trailing space added by the loop, e.g. "a b " becomes "a b". If
				// isComplete is false but the list of missing names is empty, the index here is -1
				// and deleteCharAt throws.
				missingAttributes.deleteCharAt(missingAttributes.length() - 1);
				throw new IllegalArgumentException("AccessTokenRequest is incomplete! Required attributes are missing:" +
						missingAttributes);
			}
			// Requests are keyed by their own request ID, so staging two requests with the same ID
			// keeps only the later one.
			accessTokenRequests.put(request.getRequestID(), request);
			return request.getRequestID();
		}
	}
	
	/**
	 * Return whether the encrypted SSL protocol (i.e. https) is used.
	 *
	 * @return Whether or not SSL is enabled.
	 */
	public static boolean sslIsEnabled() {
		// Process-wide flag read by getUrl on every request; a change affects the requests that
		// follow in every instance.
		return sslEnabled;
	}

	/**
	 * Enable or disable the use of the encrypted SSL protocol (i.e. https).
	 *
	 * @param flag Whether to enable SSL.
	 */
	public static void enableSSL(boolean flag) {
		sslEnabled = flag;
	}
	
	/**
	 * Remove the specified prefix from the uuid if it is present.
	 * 
	 * @param uuid The uuid from which to remove the prefix.
	 * @param prefix The prefix to remove.
	 */
	public static String removePrefix(String uuid, String prefix) {
		String trimmedUUID = uuid;
		// Only one leading copy is stripped, e.g. "urn:uuid:urn:uuid:x" becomes "urn:uuid:x". A
		// null uuid throws.
		if(uuid.startsWith(prefix)) {
			trimmedUUID = uuid.substring(prefix.length());
		}
		
		return trimmedUUID;
	}

	/**
	 * Add the specified prefix to the uuid if it is not present.
	 * @param uuid The uuid to which to add the prefix.
	 * @param prefix The prefix to add.
	 */
	public static String addPrefix(String uuid, String prefix) {
		String prefixedUUID = uuid;
		// Idempotent: a value that already starts with the prefix is returned as is.
		if(!uuid.startsWith(prefix)) {
			prefixedUUID = prefix + uuid;
		}
		
		return prefixedUUID;
	}
	
	/**
	 * Return a unique identifier for the specified user and ebook resource.
	 * <p>
	 * Note that this is a pure function based on a name-based (SHA-1) {@link UUID}.
	 * The return value is deterministic, meaning that calling this function multiple times with the same arguments
	 * will yield the same result.
	 * 
	 * @param userID The user UUID.
	 * @param distributorID The distributor UUID.
	 * @param resourceID The resource identifier.
	 */
	public static String calculateFulfilledBookUUID(String distributorID, String resourceID, String userID) {
		if(TextUtils.isEmpty(distributorID)) throw new IllegalArgumentException("Distributor ID must be non-empty.");
		if(TextUtils.isEmpty(resourceID)) throw new IllegalArgumentException("Resource ID must be non-empty.");
		if(TextUtils.isEmpty(userID)) throw new IllegalArgumentException("User ID must be non-empty.");
		
		// The prefix is removed so that "urn:uuid:X" and "X" give the same seed and the same book
		// UUID. The resource ID is left as it is, so any prefix on it becomes part of the seed.
		distributorID = removePrefix(distributorID, PREFIX_URN_UUID);
		userID = removePrefix(userID, PREFIX_URN_UUID);
		
		// The seed is "distributor&resource&user", in that order. The parameter order differs from
		// the javadoc's @param order. Changing the separator, the order or the namespace changes
		// every computed book UUID.
		String stopr_seed = String.format("%s&%s&%s", distributorID, resourceID, userID);
		UUID namespace = new UUID(STOPR_UUID_NAMESPACE);
		UUID stoprResourceID = UUID.nameUUIDFromString(stopr_seed, namespace, "SHA1");
		
		return stoprResourceID.toString();
	}
	
	/**
	 * Return a unique identifier for the specified user and classroom resource. Note that if {@code studentName}
	 * is null or empty, then the value returned will be equal to the value returned by
	 * {@code calculateUserUUIDForClassroom(classroomID)}.
	 * The studentName value is changed to lowercase before the UUID is calculated.
	 *
	 * <p>
	 * Note that this is a pure function based on a name-based (SHA-1) UUID.
	 * The return value is deterministic, meaning that calling this function multiple times with the same arguments
	 * will yield the same result.
	 *
	 * @param classroomID The classroom ID.
	 * @param studentName The student's name.
	 */
	public static String calculateUserUUIDForClassroom(String classroomID, String studentName) {
		if(TextUtils.isEmpty(classroomID)) throw new IllegalArgumentException("Classroom ID must be non-empty.");
		// A null or empty student name falls back to the classroom-only UUID.
		if(TextUtils.isEmpty(studentName)) {
			return calculateUserUUIDForClassroom(classroomID);
		}
		// The seed is "classroomID~studentname"; only the student name is lowercased, so "Ann" and
		// "ann" match but classroom IDs are case-sensitive. The same "~" join is used as the login
		// username in loginClassroom.
		String seed = String.format("%s~%s", classroomID, studentName.toLowerCase());
		return calculateUserUUIDForClassroom(seed);
	}

	/**
	 * Returns a unique identifier for the specified classroom account. Note that this is a pure function based on a
	 * name-based (SHA-1) UUID. The return value is deterministic, meaning that calling
	 * this function multiple times with the same argument will yield the same result.
	 *
	 * @param classroomID The ID for the classroom account for which to return an ID.
	 */
	public static String calculateUserUUIDForClassroom(String classroomID) {
		if(TextUtils.isEmpty(classroomID)) throw new IllegalArgumentException("Classroom ID must be non-empty.");
		// Uses its own namespace, separate from book UUIDs, so a classroom seed never gives the
		// same UUID as a book seed.
		UUID namespace = new UUID(STOPR_CLASSROOM_UUID_NAMESPACE);
		UUID userID = UUID.nameUUIDFromString(classroomID, namespace, "SHA1");
		return userID.toString();
	}
	
	/**
	 * Build the SToPR URL for the given host, port and path, omitting the port if it is the scheme's default.
	 */
	private static String getUrl(String hostname, int port, String path) {
		String scheme = null;
		int defaultPort;
		
		if(sslIsEnabled()) {
			scheme = "https";
			defaultPort = DEFAULT_HTTPS_PORT;
		}
		else {
			scheme = "http";
			defaultPort = DEFAULT_HTTP_PORT;
		}

		// One leading slash is removed so the "/" in the format does not double, e.g.
		// "/auth/login" becomes "host/auth/login". A null path gives a URL ending in "/".
		if(TextUtils.isEmpty(path)) {
			path = "";
		}
		else if(path.startsWith("/")) {
			path = path.substring(1);
		}

		String url;
		if(port != defaultPort) {
			url = String.format("%s://%s:%d/%s", scheme, hostname, port, path);
		}
		else {
			url = String.format("%s://%s/%s", scheme, hostname, path);
		}
		
		return url;
	}

	public CloudService() {
		super("CloudService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The API key and secret are read once per service instance and are used to OAuth-sign
		// every GET, PUT and POST in the list, upload and download paths.
		stoprApiKey = getString(R.string.cloud_api_key);
		stoprApiSecret = getString(R.string.cloud_api_secret);
		enableSSL(getResources().getBoolean(R.bool.stopr_ssl));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		Log.v(TAG, "Entered onHandleIntent()");

		// An unknown or null action dispatches nothing and ends quietly.
		String action = "";
		if(request != null) {
			action = request.getAction();
		}

		CloudError error = null;
		if(ACTION_REQUEST_TOKEN.equals(action)) {
			error = acquireRequestToken(request);
		}
		else if(ACTION_ACCESS_TOKEN.equals(action)) {
			error = acquireAccessToken(request);
		}
		else if(ACTION_CLASSROOM_LOGIN.equals(action)) {
			error = loginClassroom(request);
		}
		else if(ACTION_LIST_BOOKS.equals(action)) {
			error = listBooks(request);
		}
		else if(ACTION_DOWNLOAD_THUMBNAIL.equals(action)) {
			downloadThumbnail(request);
		}
		else if(ACTION_UPLOAD_BOOK.equals(action)) {
			error = uploadBook(request);
		}
		else if(ACTION_DOWNLOAD_FULFILLMENT_TOKEN.equals(action)) {
			downloadFulfillmentToken(request);
		}
		else if(ACTION_UPLOAD_LOCATION.equals(action)) {
			error = uploadLocation(request);
		}
		else if(ACTION_DOWNLOAD_LOCATIONS.equals(action)) {
			error = listLocations(request);
		}
		else if(ACTION_DOWNLOAD_ANNOTATIONS.equals(action)) {
			error = listAnnotations(request);
		}
		else if(ACTION_DOWNLOAD_SINGLE_ANNOTATION.equals(action)) {
			downloadAnnotation(request);
		}
		else if(ACTION_UPLOAD_ANNOTATION.equals(action)) {
			error = uploadAnnotation(request);
		}

		// A null request cannot reach this point with an error, because no handler runs when the
		// action is empty.
		if(error != null) {
			Bundle extras = request.getExtras();
			// A missing receptor ID reads as 0, which is never registered, so the error is then
			// only broadcast.
			int receptorID = extras.getInt(EXTRA_RECEPTOR_ID);
			CloudReceptor receptor = receptors.get(receptorID);
			if(receptor != null) {
				receptor.receiveError(error, request);
				receptors.remove(receptorID);
			}
		}
		
		Log.v(TAG, "Exiting onHandleIntent()");
	}

	private CloudError acquireRequestToken(Intent request) {
		Log.v(TAG, "Entered acquireRequestToken().");
		
		Bundle extras = request.getExtras();
		String hostname = extras.getString(EXTRA_STOPR_HOST);
		int port = extras.getInt(EXTRA_STOPR_PORT);
		String userUUID = extras.getString(EXTRA_USER_UUID);
		// Boxed here, then unboxed by SparseArray.get and remove.
		Integer receptorID = extras.getInt(EXTRA_RECEPTOR_ID);

		boolean argsValid = !TextUtils.isEmpty(hostname) &&
							port != 0 &&
							!TextUtils.isEmpty(userUUID);

		// The guard is needed because removePrefix throws on null; argsValid was computed earlier,
		// so an empty UUID is still rejected.
		if(userUUID != null) {
			userUUID = removePrefix(userUUID, PREFIX_URN_UUID);
		}

		// Send a request token request to SToPR and receive a token in response
		Intent localBroadcast = new Intent(ACTION_REQUEST_TOKEN_ERROR);
		localBroadcast.putExtra(EXTRA_USER_UUID, userUUID);
		// The error stays non-null, with a generic message, until a token is parsed, so every path
		// that does not succeed reports an error.
		CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
		
		if(!argsValid) {
			Log.e(TAG, "Could not acquire request token. Missing required argument(s).");
			error.setMessage(INVALID_ARGS_ERROR_MESSAGE);
		}
		else {
			// The UUID is inserted into the JSON without escaping, so a quote or backslash in it
			// breaks the payload.
			String jsonPayload = String.format("{\"user_uuid\": \"%s\"}", userUUID);
			String url = getUrl(hostname, port, PATH_REQUEST_TOKEN);
			
			// A plain Request, not an OAuthRequest: this call is made before any access token
			// exists, so it is not signed.
			Request post = new Request(Verb.POST, url);
			post.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			post.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			post.addHeader(HTTP_ACCEPT, ContentType.JSON.mime());
			post.addHeader(HTTP_CONTENT_TYPE, ContentType.JSON.mime());
			post.addPayload(jsonPayload);
	
			Response response = null;
			try {
				response = post.send();
			}
			catch(OAuthConnectionException e) {
				Log.e(TAG, "Error sending request to SToPR.", e);
				error.setException(e);
			}
	
			if(response != null) {
				int code = response.getCode();
				String jsonReply = response.getBody();
				Log.d(TAG, "Received status from SToPR: " + code);
	
				if(200 <= code && code < 300) {
					RequestToken token = null;
					try {
						token = JSONReader.readRequestToken(jsonReply);
					}
					catch(JSONException e) {
						Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", jsonReply), e);
						error.setException(e);
					}
	
					if(token != null) {
						error = null;
						CloudReceptor receptor = receptors.get(receptorID);
						if(receptor != null) {
							receptor.receiveRequestToken(userUUID, token);
							receptors.remove(receptorID);
						}
						localBroadcast.setAction(ACTION_REQUEST_TOKEN_FINISHED);
					}
				}
				else {
					// Replaces the generic error, so the receptor sees the HTTP status and body.
					error = new CloudHttpError(code, jsonReply);
					if(!TextUtils.isEmpty(jsonReply)) {
						Log.e(TAG, "SToPR error: " + jsonReply);
					}
				}

			}
		}
		
		// Sent on every path, including when the arguments are invalid.
		LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcast);
		Log.v(TAG, "Exiting acquireRequestToken().");
		return error;
	}

	/**
	 * Send a staged {@link AccessTokenRequest} to SToPR and hand the received {@link AccessToken} to the receptor.
	 *
	 * @param errorAction  The broadcast Intent that will be sent if an error occurs
	 * @param finishedAction The broadcast Intent that will be sent if no error occurs
	 * @param requestCustomizer An optional HTTP Request customizer; call-backs can occur before send() is called to
	 *                          customize the request and add authorization headers, etc.
	 * @param responseReader A response reader callback (required)
	 */
	private CloudError acquireAccess(Intent intent,
									 String errorAction,
									 String finishedAction,
									 String urlPath,
									 RequestCustomizer requestCustomizer,
									 AccessResponseReader responseReader) {
		Bundle extras = intent.getExtras();
		String hostname = extras.getString(EXTRA_STOPR_HOST);
		int port = extras.getInt(EXTRA_STOPR_PORT);
		String requestID = extras.getString(EXTRA_REQUEST_ID);
		Integer receptorID = extras.getInt(EXTRA_RECEPTOR_ID);

		boolean argsValid = !TextUtils.isEmpty(hostname) &&
							port != 0 &&
							!TextUtils.isEmpty(requestID);

		AccessTokenRequest tokenRequest = null;
		String userUUID = null;
		
		if(argsValid) {
			// The staged request stays in the map after use, so the same request ID can be sent
			// again.
			tokenRequest = accessTokenRequests.get(requestID);
			if(tokenRequest == null) {
				Log.e(TAG, "Could not acquire access token. No AccessTokenRequest staged for request ID " +
						requestID);
				argsValid = false;
			}
			else if(!tokenRequest.isComplete()) {
				Log.e(TAG, String.format("Could not acquire access token. Request ID %s is incomplete.", requestID));
				argsValid = false;
			}
			else {
				userUUID = tokenRequest.getUserUUID();
				// The stripped UUID is written back into the staged request so that toJSON sends
				// it without the prefix.
				userUUID = removePrefix(userUUID, PREFIX_URN_UUID);
				tokenRequest.setUserUUID(userUUID);
				
				// The caller's OS version and device name take priority; Build values fill only
				// the empty ones. Example device name: "MANUFACTURER MODEL".
				if(TextUtils.isEmpty(tokenRequest.getOSVersion())) {
					String osVersion = android.os.Build.VERSION.RELEASE;
					tokenRequest.setOSVersion(osVersion);
				}
				
				if(TextUtils.isEmpty(tokenRequest.getDeviceName())) {
					String deviceName = String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
					tokenRequest.setDeviceName(deviceName);
				}
			}
		}

		// Send an access token request to SToPR and receive a token in response
		Intent localBroadcast = new Intent(errorAction);
		// userUUID is null when validation fails, so the error broadcast then carries a null
		// extra.
		localBroadcast.putExtra(EXTRA_USER_UUID, userUUID);
		CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);

		if(!argsValid) {
			Log.e(TAG, "Could not acquire access token. Missing required argument(s).");
			error.setMessage(INVALID_ARGS_ERROR_MESSAGE);
		}
		else {
			String jsonPayload = null;
			try {
				// Create the access token request to be sent to SToPR
				JSONObject json = tokenRequest.toJSON();
				jsonPayload = json.toString(2);
				// JSONObject escapes "/" as "\/"; this turns the escape back into "/" in the wire
				// payload. toString(2) only adds indentation.
				jsonPayload = jsonPayload.replace("\\/", "/");
			}
			catch(JSONException e) {
				Log.e(TAG, "Error serializing JSON. Has the access token request definition changed?");
				error.setException(e);
			}
			
			String url = getUrl(hostname, port, urlPath);

			Request post = new Request(Verb.POST, url);
			post.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			post.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			post.addHeader(HTTP_ACCEPT, ContentType.JSON.mime());
			post.addHeader(HTTP_CONTENT_TYPE, ContentType.JSON.mime());
			// If serialization failed, the payload is null but the request is still sent; the
			// error stays set with the JSON exception unless a token comes back.
			post.addPayload(jsonPayload);

			if(requestCustomizer != null) {
				// Runs after the standard headers are added and before send, so a customizer can
				// add or override headers such as Authorization.
				requestCustomizer.customize(post, tokenRequest);
			}

			Response response = null;
			try {
				response = post.send();
			}
			catch(OAuthConnectionException e) {
				Log.e(TAG, "Error sending request to SToPR.", e);
				error.setException(e);
			}

			if(response != null) {
				int code = response.getCode();
				Log.d(TAG, "Received status from SToPR: " + code);
				String jsonReply = response.getBody();
				
				if(200 <= code && code < 300) {
					// Receive an access token in the reply from SToPR
					AccessToken token = responseReader.read(error, response);
					if(token != null) {
						error = null;
						CloudReceptor receptor = receptors.get(receptorID);
						if(receptor != null) {
							receptor.receiveAccessToken(userUUID, token);
							receptors.remove(receptorID);
						}
						localBroadcast.setAction(finishedAction);
					}
	
				}
				else {
					// Any status outside 2xx, including a redirect, is a failure here; this path
					// does not follow redirects.
					error = new CloudHttpError(code, jsonReply);
					if(!TextUtils.isEmpty(jsonReply)) {
						Log.e(TAG, "SToPR error: " + jsonReply);
					}
				}
			}
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcast);
		return error;
	}

	/**
	 * Acquire an {@link AccessToken} which can be used to interact with SToPR since it has been authorized.
	 */
	private CloudError acquireAccessToken(Intent request) {
		Log.v(TAG, "Entered acquireAccessToken().");
		AccessResponseReader responseReader = new AccessResponseReader() {
			@Override
			public AccessToken read(CloudError error, Response response) {
				AccessToken token = null;
				String jsonReply = response.getBody();

				try {
					token = JSONReader.readAccessToken(jsonReply);
				}
				catch(JSONException e) {
					Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", jsonReply), e);
					error.setException(e);
				}
				return token;
			}
		};
		CloudError error = acquireAccess(request, ACTION_ACCESS_TOKEN_ERROR, ACTION_ACCESS_TOKEN_FINISHED,
				PATH_ACCESS_TOKEN, null, responseReader);
		Log.v(TAG, "Exiting acquireAccessToken().");
		return error;
	}

	/**
	 * Log in to a classroom account with basic authorization to acquire an {@link AccessToken}.
	 */
	private CloudError loginClassroom(Intent request) {
		Log.v(TAG, "Entered loginClassroom().");
		AccessResponseReader responseReader = new AccessResponseReader() {
			@Override
			public AccessToken read(CloudError error, Response response) {
				// The token comes from the response headers, not the JSON body. A missing header
				// gives a token with a null field instead of an error.
				String tokenKey = response.getHeader("oauth_token");
				String tokenSecret = response.getHeader("oauth_token_secret");
				return new AccessToken(tokenKey, tokenSecret);
			}
		};

		RequestCustomizer customizer = new RequestCustomizer() {
			@Override
			public void customize(Request post, AccessTokenRequest tokenRequest) {
				// This cast assumes the staged request for this request ID is a
				// ClassroomLoginRequest; any other type throws ClassCastException.
				ClassroomLoginRequest loginRequest = (ClassroomLoginRequest)tokenRequest;
				String username = loginRequest.getClassroomID();
				String password = loginRequest.getPassword();
				String studentName = loginRequest.getStudentName();

				if(!TextUtils.isEmpty(studentName)) {
					// Must match the "classroom~student" form used by
					// calculateUserUUIDForClassroom, except that here the student name's case is
					// kept.
					username = username + "~" + studentName;
				}

				// getBytes() uses the platform default charset. NO_WRAP keeps the Base64 on one
				// line, since a line break would split the header.
				byte[] basicAuth_bytes = String.format("%s:%s", username, password).getBytes();
				String basicAuth = Base64.encodeToString(basicAuth_bytes, Base64.NO_WRAP);
				post.addHeader(HTTP_AUTHORIZATION, "Basic " + basicAuth);
			}
		};

		CloudError error = acquireAccess(request, ACTION_CLASSROOM_LOGIN_ERROR, ACTION_CLASSROOM_LOGIN_FINISHED,
				PATH_CLASSROOM_LOGIN, customizer, responseReader);
		Log.v(TAG, "Exiting loginClassroom().");
		return error;
	}
	
	/**
	 * List the resources at the given path on SToPR and pass the JSON reply to the response handler.
	 */
	private CloudError listResources(Intent request,
								String errorAction,
								String finishedAction,
								String urlPath,
								JsonReceiver responseHandler) {
		Bundle extras = request.getExtras();
		String stoprHost = extras.getString(EXTRA_STOPR_HOST);
		int stoprPort = extras.getInt(EXTRA_STOPR_PORT);
		String stoprToken = extras.getString(EXTRA_STOPR_TOKEN);
		String stoprSecret = extras.getString(EXTRA_STOPR_SECRET);
		Integer receptorID = extras.getInt(EXTRA_RECEPTOR_ID);

		boolean argsValid = !TextUtils.isEmpty(stoprHost) &&
							stoprPort != 0 &&
							!TextUtils.isEmpty(stoprToken) &&
							!TextUtils.isEmpty(stoprSecret);

		/* Append a since value to the url, if present */
		Long since = extras.getLong(EXTRA_SINCE);
		// getLong and getInt return 0 when the extra is missing, so zero or a negative value means
		// "not set" and adds no parameter.
		if(since > 0) {
			urlPath = addParameter(urlPath, "since", since.toString());
		}

		/* Append a limit value to the url, if present */
		Integer limit = extras.getInt(EXTRA_LIMIT);
		if(limit > 0) {
			// Parameters are added in the order since, limit, skip; after the first, addParameter
			// joins the rest with "&" only if the path contains "/?".
			urlPath = addParameter(urlPath, "limit", limit.toString());
		}

		/* Append a skip value to the url, if present */
		Integer skip = extras.getInt(EXTRA_SKIP);
		if(skip > 0) {
			urlPath = addParameter(urlPath, "skip", skip.toString());
		}

		Intent localBroadcast = new Intent(errorAction);
		CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);

		if(!argsValid) {
			Log.e(TAG, "Could not list resources. Missing required argument(s).");
			error.setMessage(INVALID_ARGS_ERROR_MESSAGE);
		}
		else {
			String url = getUrl(stoprHost, stoprPort, urlPath);
			
			StoprApi provider = new StoprApi(stoprHost, stoprPort);
			OAuthService stoprService = new ServiceBuilder()
				.provider(provider)
				.apiKey(stoprApiKey)
				.apiSecret(stoprApiSecret)
				.build();
			
			Token accessToken = new Token(stoprToken, stoprSecret);

			OAuthRequest get = new OAuthRequest(Verb.GET, url);
			get.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			get.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			get.addHeader(HTTP_ACCEPT, ContentType.JSON.mime());
			// Redirects are not followed, because a followed request would not carry the OAuth
			// signature; a 3xx reply falls through to the HTTP-error branch.
			get.setFollowRedirects(false);
			// Signing must come after every header and the full URL with its query are set,
			// because the signature covers the URL and its parameters.
			stoprService.signRequest(accessToken, get);

			Response response = null;
			try {
				response = get.send();
			}
			catch(OAuthConnectionException e) {
				Log.e(TAG, "Error sending request to SToPR.", e);
				// The 401 error replaces the generic one, so the receptor can treat a dropped
				// connection as an expired token.
				if(e.getCause() instanceof IOException) {
					// A closed connection is treated as an HTTP error 401 (Unauthorized).
					error = new CloudHttpError(HttpURLConnection.HTTP_UNAUTHORIZED, UNAUTHORIZED_ERROR_MESSAGE);
				}
				error.setException(e);
			}

			if(response != null) {
				int code = response.getCode();
				String jsonReply = response.getBody();
				Log.d(TAG, "Received status from SToPR: " + code);

				if(200 <= code && code < 300) {
					CloudError receptorError = responseHandler.receive(jsonReply, receptorID);
					if(receptorError == null) {
						// A new Intent replaces the error broadcast; unlike the acquire paths, no
						// extras are carried.
						localBroadcast = new Intent(finishedAction);
						error = null;
					}
					else {
						error = receptorError;
					}
				}
				else {
					error = new CloudHttpError(code, jsonReply);
					if(!TextUtils.isEmpty(jsonReply)) {
						Log.e(TAG, "SToPR error: " + jsonReply);
					}
				}
			}
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcast);
		return error;
	}

	/**
	 * Upload an HTTP resource to SToPR
	 *
	 * @param intent A standard intent containing the URL, resource ID, SToPR credentials, etc.
	 * @param successString The string which will later identify success of the upload
	 * @param errorString The string which will later identify errors with the upload
	 * @param method HTTP method to be used, usually POST or PUT, but any method is supported
	 * @param urlPath The path portion of the URL at which the resource will be (over)written
	 * @param jsonResource The JSON representation of the resource to be uploaded
	 * @param responseHandler called to handle a successful response
     */
	private CloudError uploadResource(Intent intent,
											 String successString,
											 String errorString,
											 Verb method,
											 String urlPath,
											 String jsonResource,
											 JsonReceiver responseHandler) {
		Bundle extras = intent.getExtras();
		String stoprHost = extras.getString(EXTRA_STOPR_HOST);
		int stoprPort = extras.getInt(EXTRA_STOPR_PORT);
		String stoprToken = extras.getString(EXTRA_STOPR_TOKEN);
		String stoprSecret = extras.getString(EXTRA_STOPR_SECRET);
		boolean allowOverwrite = extras.getBoolean(EXTRA_ALLOW_OVERWRITE);
		Integer receptorID = extras.getInt(EXTRA_RECEPTOR_ID);

		boolean argsValid = !TextUtils.isEmpty(stoprHost) &&
				stoprPort != 0 &&
				!TextUtils.isEmpty(stoprToken) &&
				!TextUtils.isEmpty(stoprSecret);

		Intent localBroadcast = new Intent(errorString);
		CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);

		if(!argsValid) {
			Log.e(TAG, "Could not upload resource. Invalid argument(s).");
			error.setMessage(INVALID_ARGS_ERROR_MESSAGE);
		}
		else {
			String url = getUrl(stoprHost, stoprPort, urlPath);

			StoprApi provider = new StoprApi(stoprHost, stoprPort);
			OAuthService stoprService = new ServiceBuilder()
					.provider(provider)
					.apiKey(stoprApiKey)
					.apiSecret(stoprApiSecret)
					.build();

			Token accessToken = new Token(stoprToken, stoprSecret);
			boolean readyToSend = true;

			// If allowOverwrite is false, determine whether the resource already exists on the server
			if (!allowOverwrite) {
				OAuthRequest get = new OAuthRequest(Verb.GET, url);
				get.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				get.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				get.addHeader(HTTP_ACCEPT, ContentType.JSON.mime());
				stoprService.signRequest(accessToken, get);

				Response response = null;
				try {
					response = get.send();
				}
				catch(OAuthConnectionException e) {
					Log.e(TAG, "Error sending request to SToPR.", e);
					if(e.getCause() instanceof IOException) {
						// A closed connection is treated as an HTTP error 401 (Unauthorized).
						error = new CloudHttpError(HttpURLConnection.HTTP_UNAUTHORIZED, UNAUTHORIZED_ERROR_MESSAGE);
					}
					error.setException(e);
				}

				if(response != null) {
					int code = response.getCode();
					Log.d(TAG, "Received status from SToPR: " + code);
					String jsonReply;

					if (code == HttpURLConnection.HTTP_OK) {
						// The existing server copy is passed to the handler as if it were the
						// upload reply, so the receptor gets the server's version, not the local
						// one.
						readyToSend = false;  // no need to upload, it already exists on the server
						Log.i(TAG, String.format("Resource at %s is on the server. Overwrite is disabled. Aborting upload.", urlPath));
						jsonReply = response.getBody();
						CloudError receptorError = responseHandler.receive(jsonReply, receptorID);
						if (receptorError == null) {
							localBroadcast = new Intent(successString);
							error = null;
						}
						else {
							error = receptorError;
						}
					}
					/* Note that if the resource is not found (404, typically), it *MUST* continue processing here */
					else {
						jsonReply = response.getBody();
						// This error is provisional: the upload below replaces it with its own
						// result, so a 404 here does not fail the upload.
						error = new CloudHttpError(code, jsonReply);
						if (!TextUtils.isEmpty(jsonReply)) {
							Log.e(TAG, "SToPR error: " + jsonReply);
						}
					}
				}
				else {
					// After a connection failure on the GET, the upload is skipped and the error
					// from the catch block is kept.
					readyToSend = false;  // do not send resource if the response from GET returned early
					Log.e(TAG, "Response not received. Aborting resource upload.");
				}
			}

			if (readyToSend) {
				OAuthRequest upload = new OAuthRequest(method, url);
				upload.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				upload.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				upload.addHeader(HTTP_ACCEPT, ContentType.JSON.mime());
				upload.addHeader(HTTP_CONTENT_TYPE, ContentType.JSON.mime());
				upload.setFollowRedirects(false);
				// A null resource skips the send entirely; the generic or earlier error and the
				// error broadcast remain.
				if(jsonResource != null) {
					upload.addPayload(jsonResource);
					// Signed after the payload is added, so the signature is computed on the
					// finished request.
					stoprService.signRequest(accessToken, upload);

					Response response = null;
					try {
						response = upload.send();
					}
					catch(OAuthConnectionException e) {
						Log.e(TAG, "Error sending request to SToPR.", e);
						if(e.getCause() instanceof IOException) {
							error = new CloudHttpError(HttpURLConnection.HTTP_UNAUTHORIZED, UNAUTHORIZED_ERROR_MESSAGE);
						}
						error.setException(e);
					}

					if(response != null) {
						int code = response.getCode();
						Log.d(TAG, "Received status from SToPR: " + code);

						if(200 <= code && code < 300) {
							String jsonReply = response.getBody();
							CloudError receptorError = responseHandler.receive(jsonReply, receptorID);
							if(receptorError == null) {
								localBroadcast = new Intent(successString);
								error = null;
							}
							else {
								error = receptorError;
							}
						}
						else {
							String jsonReply = response.getBody();
							error = new CloudHttpError(code, jsonReply);
							if(!TextUtils.isEmpty(jsonReply)) {
								Log.e(TAG, "SToPR error: " + jsonReply);
							}
						}
					}
				}
			}
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcast);
		return error;
	}

	/**
	 * Get a list of the {@link FulfilledBook} items for the specified {@link AccessToken}.
	 *
	 * @param request An intent with SToPR host and credential extras
	 */
	private CloudError listBooks(Intent request) {
		Log.v(TAG, "Entered listBooks().");
		JsonReceiver booksHandler = new JsonReceiver() {
			@Override
			public CloudError receive(String jsonReply, int receptorID) {
				CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);

				try {
					List<FulfilledBook> books = JSONReader.readFulfilledBooks(jsonReply);
					error = null;

					for(FulfilledBook book : books) {
						// getMetadata() is dereferenced for every book; a book without metadata
						// throws here, outside the JSONException catch.
						Log.d(TAG, String.format("Found cloud book: %s: %s", book.getUUID(),
								book.getMetadata().getTitle()));
					}

					CloudReceptor receptor = receptors.get(receptorID);
					if(receptor != null) {
						receptor.receiveFulfilledBooks(books);
						receptors.remove(receptorID);
					}
				}
				catch(JSONException e) {
					Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", jsonReply), e);
					error.setException(e);
				}
				return error;
			}
		};

		CloudError error = listResources(request, ACTION_LIST_BOOKS_ERROR, ACTION_LIST_BOOKS_FINISHED,
					PATH_BOOKS_FULFILLED, booksHandler);

		Log.v(TAG, "Exiting listBooks().");
		return error;
	}

	private void downloadThumbnail(Intent request) {
		Log.v(TAG, "Entered downloadThumbnail().");
		
		Bundle extras = request.getExtras();
		final String contentKey = extras.getString(EXTRA_CONTENT_KEY);
		final Integer receptorID = extras.getInt(EXTRA_RECEPTOR_ID);
		
		List<ContentType> expectedTypes = new ArrayList<ContentType>();
		expectedTypes.add(ContentType.JPEG);
		expectedTypes.add(ContentType.GIF);
		expectedTypes.add(ContentType.PNG);
		
		InputStreamReceiver inputReceiver = null;
		ErrorHandler errorHandler = null;
		
		// The receptor is looked up once. With no receptor, the download still runs and broadcasts
		// but its stream is not consumed.
		final CloudReceptor receptor = receptors.get(receptorID);
		if(receptor != null) {
			inputReceiver = new InputStreamReceiver() {
				@Override
				public void receive(ContentType contentType, InputStream responseStream) {
					receptor.receiveThumbnail(contentKey, contentType, responseStream);
					receptors.remove(receptorID);
				}
			};
			
			errorHandler = new ErrorHandler() {
				@Override
				public void error(CloudError error, Intent intent) {
					receptor.receiveError(error, intent);
					receptors.remove(receptorID);
				}
			};
		}
		
		downloadResource(request, ACTION_DOWNLOAD_THUMBNAIL_FINISHED, ACTION_DOWNLOAD_THUMBNAIL_ERROR, expectedTypes,
					inputReceiver, errorHandler);
		
		Log.v(TAG, "Exiting downloadThumbnail().");
	}

	/**
	 * Upload a cloud book to SToPR.
	 *
	 * @param request An intent with a fulfilled book ID extra and SToPR credentials
	 */
	private CloudError uploadBook(Intent request) {
		Log.v(TAG, "Entered uploadBook().");
		CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);

		Bundle extras = request.getExtras();
		final String bookID = extras.getString(EXTRA_FULFILLED_BOOK_ID);
		// argsValid checks only the book ID. Host and credentials are checked later in
		// uploadResource.
		boolean argsValid = !TextUtils.isEmpty(bookID);

		String uuid = null;  // the book UUID
		FulfilledBook book = null;
		if (bookID != null) {
			// Fetch the FulfilledBook from the lookup table
			book = booksToUpload.get(bookID);
			if (book == null) {
				Log.e(TAG, "Cannot upload book. No fulfilled book is staged for " + bookID);
				argsValid = false;
			} else {
				String userUUID = book.getUserUUID();
				String distributor = null;
				if(!TextUtils.isEmpty(userUUID)) {
					userUUID = removePrefix(userUUID, PREFIX_URN_UUID);
					// The stripped UUID is written back into the staged book so that the uploaded
					// JSON carries the plain form.
					book.setUserUUID(userUUID);
				}
				else {
					Log.e(TAG, "Cannot upload book. User UUID was not provided for " + bookID);
					argsValid = false;
				}

				distributor = book.getDistributor();
				// Runs only when the user UUID passed; otherwise this branch logs a second,
				// misleading "Distributor" message.
				if(argsValid && !TextUtils.isEmpty(distributor)) {
					distributor = removePrefix(distributor, PREFIX_URN_UUID);
					book.setDistributor(distributor);
				}
				else {
					Log.e(TAG, "Cannot upload book. Distributor ID was not provided for " + bookID);
					argsValid = false;
				}

				uuid = book.getUUID();
				if (argsValid && TextUtils.isEmpty(uuid)) {
					Log.e(TAG, "Cannot upload book. UUID was not provided for " + bookID);
					argsValid = false;
				}
			}
		}

		if(!argsValid) {
			Log.e(TAG, "Could not upload book. Invalid argument(s).");
			error = new CloudError(INVALID_ARGS_ERROR_MESSAGE);
		}
		else {
			// The book's own UUID, not the staging ID, names the resource, e.g.
			// "books/fulfilled/<uuid>". PUT to this path creates or replaces the book.
			String urlPath = String.format("%s%s", PATH_BOOKS_FULFILLED, uuid);

			// Create the cloud book to be sent to SToPR
			String jsonResource = null;
			try {
				JSONObject json = JSONWriter.writeFulfilledBook(book);
				jsonResource = json.toString(2);
				jsonResource = jsonResource.replace("\\/", "/");
			}
			catch(JSONException e) {
				Log.e(TAG, String.format("Error uploading book for %s -- JSON serialization error", bookID), e);
				// The invalid-arguments error is returned without any broadcast, because
				// uploadResource is never called.
				error = new CloudError(INVALID_ARGS_ERROR_MESSAGE, e);
			}

			if(jsonResource != null) {
				// Handle a successful upload of the book to the cloud
				JsonReceiver responseHandler = new JsonReceiver() {
					@Override
					public CloudError receive(String jsonReply, int receptorID) {
						CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
						FulfilledBook modifiedBook = null;

						try {
							modifiedBook = JSONReader.readFulfilledBook(jsonReply);
						} catch (JSONException e) {
							Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", jsonReply), e);
							error.setException(e);
						}
						if (modifiedBook != null) {
							error = null;
							CloudReceptor receptor = receptors.get(receptorID);
							if (receptor != null) {
								receptor.receiveUploadBookResult(bookID, modifiedBook);
								receptors.remove(receptorID);
							}
						}
						return error;
					}
				};

				error = uploadResource(request, ACTION_UPLOAD_BOOK_FINISHED, ACTION_UPLOAD_BOOK_ERROR,
						Verb.PUT, urlPath, jsonResource, responseHandler);
			}
		}

		Log.v(TAG, "Exiting uploadBook().");
		return error;
	}
	
	/**
	 * Returns true only when the Content-Type matches one of the expected types and the stream was
	 * handed over and closed. The receiver must read the stream fully inside receive, because the
	 * stream is closed right after.
	 */
	private static boolean handleDownloadResponse(Response response,
													List<ContentType> expectedTypes,
													InputStreamReceiver inputReceiver) {
		boolean success = false;
		String contentType = null;
		
		Map<String, String> headers = response.getHeaders();
		for(String header : headers.keySet()) {
			// Header names are compared case-insensitively. The null-key check is needed because
			// HTTP status lines can appear under a null key.
			if(!TextUtils.isEmpty(header) && header.toLowerCase().equals(HTTP_CONTENT_TYPE.toLowerCase())) {
				contentType = headers.get(header).toLowerCase();
				break;
			}
		}

		if(!TextUtils.isEmpty(contentType)) {
			ContentType expectedFormat = null;
			for(ContentType type : expectedTypes) {
				// Uses a substring match, so parameters such as "; charset=utf-8" still match. The
				// first listed type that matches wins.
				if(contentType.contains(type.mime())) {
					expectedFormat = type;
					break;
				}
			}
			if(expectedFormat != null) {
				Log.d(TAG, "Received resource; format: " + contentType);
				InputStream inputStream = response.getStream();
				if(inputReceiver != null) inputReceiver.receive(expectedFormat, inputStream);
				
				try {
					inputStream.close();
				}
				catch(IOException e) {
					Log.w(TAG, "Error closing download input stream.");
				}

				success = true;
			}
			else {
				Log.e(TAG, "Unexpected resource content-type: " + contentType);
			}
		}
		else {
			Log.e(TAG, "SToPR error: content-type not specified");
		}
		
		return success;
	}
	
	/**
	 * Signed GET of a binary or JSON resource at EXTRA_URL_PATH. A 3xx reply is followed once,
	 * unsigned, to its Location. Errors go to the broadcast and to the error handler.
	 */
	private void downloadResource(Intent request,
								String finishedAction,
								String errorAction,
								List<ContentType> expectedTypes,
								InputStreamReceiver inputReceiver,
								ErrorHandler errorHandler) {
		Bundle extras = request.getExtras();
		String stoprHost = extras.getString(EXTRA_STOPR_HOST);
		int stoprPort = extras.getInt(EXTRA_STOPR_PORT);
		String stoprToken = extras.getString(EXTRA_STOPR_TOKEN);
		String stoprSecret = extras.getString(EXTRA_STOPR_SECRET);
		String urlPath = extras.getString(EXTRA_URL_PATH);
		String contentKey = extras.getString(EXTRA_CONTENT_KEY);
		
		boolean argsValid = !TextUtils.isEmpty(stoprHost) &&
							stoprPort != 0 &&
							!TextUtils.isEmpty(stoprToken) &&
							!TextUtils.isEmpty(stoprSecret) &&
							!TextUtils.isEmpty(urlPath) &&
							!TextUtils.isEmpty(contentKey);
		
		Intent localBroadcast = new Intent(errorAction);
		localBroadcast.putExtra(EXTRA_CONTENT_KEY, contentKey);
		CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);

		if(!argsValid) {
			Log.e(TAG, "Could not download resource. Missing required argument(s).");
			error.setMessage(INVALID_ARGS_ERROR_MESSAGE);
		}
		else {
			String url = getUrl(stoprHost, stoprPort, urlPath);
			
			StoprApi provider = new StoprApi(stoprHost, stoprPort);
			OAuthService stoprService = new ServiceBuilder()
				.provider(provider)
				.apiKey(stoprApiKey)
				.apiSecret(stoprApiSecret)
				.build();
			
			Token accessToken = new Token(stoprToken, stoprSecret);
			List<String> allTypes = ContentType.listMimes(expectedTypes);
			
			// JSON is always accepted as well, so the server can send a JSON error body. listMimes
			// must return a mutable list for this add to work.
			if(!allTypes.contains(ContentType.JSON.mime())) {
				allTypes.add(ContentType.JSON.mime());
			}
			String acceptTypes = TextUtils.join(", ", allTypes);
			
			OAuthRequest get = new OAuthRequest(Verb.GET, url);
			get.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			get.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			get.addHeader(HTTP_ACCEPT, acceptTypes);
			get.setFollowRedirects(false);
			stoprService.signRequest(accessToken, get);
			
			Response response = null;
			try {
				response = get.send();
			}
			catch(OAuthConnectionException e) {
				Log.e(TAG, "Error sending request to SToPR.", e);
				if(e.getCause() instanceof IOException) {
					// A closed connection is treated as an HTTP error 401 (Unauthorized).
					error = new CloudHttpError(HttpURLConnection.HTTP_UNAUTHORIZED, UNAUTHORIZED_ERROR_MESSAGE);
				}
				error.setException(e);
			}
			
			if(response != null) {
				int code = response.getCode();
				Log.d(TAG, "Received status from SToPR: " + code);
				
				if(200 <= code && code < 300) {
					// The error is cleared before the type check, so a 2xx reply with the wrong
					// Content-Type sends the error broadcast but does not call the error handler.
					error = null;
					if(handleDownloadResponse(response, expectedTypes, inputReceiver)) {
						localBroadcast.setAction(finishedAction);
					}
				}
				else if(300 <= code && code < 400) {
					/* Follow the redirect manually. */
					String redirectUrl = null;
					Map<String, String> headers = response.getHeaders();
					for(String header : headers.keySet()) {
						if(!TextUtils.isEmpty(header) && header.toLowerCase().equals(HTTP_LOCATION.toLowerCase())) {
							redirectUrl = headers.get(header);
							break;
						}
					}
					
					// When a 3xx reply has no Location header, the generic error stays and is
					// reported.
					if(!TextUtils.isEmpty(redirectUrl)) {
						// The redirect is sent unsigned because its target may be another host
						// whose URL carries its own authorization. Only one hop is followed; a
						// second 3xx is reported as an HTTP error.
						Request redirect = new Request(Verb.GET, redirectUrl);
						redirect.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
						redirect.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
						redirect.addHeader(HTTP_ACCEPT, acceptTypes);
						redirect.setFollowRedirects(false);
						/* The redirect request is sent unsigned. */
						
						Response subResponse = null;
						try {
							subResponse = redirect.send();
						}
						catch(OAuthConnectionException e) {
							Log.e(TAG, "Error sending request to SToPR.", e);
							if(e.getCause() instanceof IOException) {
								// A closed connection is treated as an HTTP error 401 (Unauthorized).
								error = new CloudHttpError(HttpURLConnection.HTTP_UNAUTHORIZED, UNAUTHORIZED_ERROR_MESSAGE);
							}
							error.setException(e);
						}
						
						if(subResponse != null) {
							code = subResponse.getCode();
							
							if(200 <= code && code < 300) {
								if(handleDownloadResponse(subResponse, expectedTypes, inputReceiver)) {
									localBroadcast.setAction(finishedAction);
									error = null;
								}
							}
							else {
								String jsonReply = subResponse.getBody();
								error = new CloudHttpError(code, jsonReply);
								if(!TextUtils.isEmpty(jsonReply)) {
									Log.e(TAG, "SToPR error: " + jsonReply);
								}
							}
						}
					}
				}
				else {
					String jsonReply = response.getBody();
					error = new CloudHttpError(code, jsonReply);
					if(!TextUtils.isEmpty(jsonReply)) {
						Log.e(TAG, "SToPR error: " + jsonReply);
					}
				}
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcast);
		// The broadcast is sent before the handler runs, and the handler runs only when an error
		// is set.
		if(error != null && errorHandler != null) {
			errorHandler.error(error, request);
		}
	}
	
	/**
	 * Download the fulfillment token described by the passed-in URL part.
	 * 
	 * @param request An intent with URL path and content key extras
	 */
	private void downloadFulfillmentToken(Intent request) {
		Log.v(TAG, "Entered downloadFulfillmentToken().");
		Bundle extras = request.getExtras();
		final String contentKey = extras.getString(EXTRA_CONTENT_KEY);
		final Integer receptorID = extras.getInt(EXTRA_RECEPTOR_ID);
		
		List<ContentType> expectedTypes = new ArrayList<ContentType>();
		expectedTypes.add(ContentType.ACSM);
		
		InputStreamReceiver inputReceiver = null;
		ErrorHandler errorHandler = null;
		
		final CloudReceptor receptor = receptors.get(receptorID);
		if(receptor != null) {
			inputReceiver = new InputStreamReceiver() {
				@Override
				public void receive(ContentType contentType, InputStream responseStream) {
					receptor.receiveFulfillmentToken(contentKey, contentType, responseStream);
					receptors.remove(receptorID);
				}
			};
			
			errorHandler = new ErrorHandler() {
				@Override
				public void error(CloudError error, Intent intent) {
					receptor.receiveError(error, intent);
					receptors.remove(receptorID);
				}
			};
		}
		
		downloadResource(request, ACTION_DOWNLOAD_FULFILLMENT_TOKEN_FINISHED, ACTION_DOWNLOAD_FULFILLMENT_TOKEN_ERROR,
						expectedTypes, inputReceiver, errorHandler);
		Log.v(TAG, "Exiting downloadFulfillmentToken().");
	}

	/**
	 * Upload a fulfilled book reading location to SToPR.
	 * 
	 * @param request An intent with URL path and fulfilled book ID extras.
	 */
	private CloudError uploadLocation(Intent request) {
		Log.v(TAG, "Entered uploadLocation().");
		CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
		
		Bundle extras = request.getExtras();
		String urlPath = extras.getString(EXTRA_URL_PATH);
		final String bookID = extras.getString(EXTRA_FULFILLED_BOOK_ID);
		// Host and credentials are validated later in uploadResource.
		boolean argsValid = !TextUtils.isEmpty(urlPath) && !TextUtils.isEmpty(bookID);
		
		ReadingLocation cloudLocation = null;
		
		// Fetch the ReadingLocation from the lookup table
		if(bookID != null) {
			cloudLocation = locationsToUpload.get(bookID);
			if(cloudLocation == null) {
				Log.e(TAG, "Cannot upload location. No reading location is staged for " + bookID);
				argsValid = false;
			}
			else if(TextUtils.isEmpty(cloudLocation.getBookmark())) {
				Log.e(TAG, "Cannot upload reading location. Bookmark is empty.");
				argsValid = false;
			}
		}

		if(!argsValid) {
			Log.e(TAG, "Could not upload reading location. Invalid argument(s).");
			error = new CloudError(INVALID_ARGS_ERROR_MESSAGE);
		}
		else {
			// Create the reading location to be sent to SToPR
			String jsonResource = null;
			try {
				JSONObject json = JSONWriter.writeBookReadingLocation(cloudLocation);
				jsonResource = json.toString(2);
				jsonResource = jsonResource.replace("\\/", "/");
			}
			catch(JSONException e) {
				Log.e(TAG, String.format("Error uploading reading location for %s -- JSON serialization error", bookID), e);
				error = new CloudError(INVALID_ARGS_ERROR_MESSAGE, e);
			}

			if(jsonResource != null) {
				// Upload the location to SToPR
				// Handle a successful upload of the location to the cloud
				JsonReceiver responseHandler = new JsonReceiver() {
					@Override
					public CloudError receive(String jsonReply, int receptorID) {
						CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
						ReadingLocation modifiedLocation = null;
		
						try {
							JSONObject json = new JSONObject(jsonReply);
							// The location may be wrapped in an outer "reading_locations" object
							if(json.has("reading_locations")) {
								json = json.getJSONObject("reading_locations");
							}
							modifiedLocation = JSONReader.readReadingLocation(json);
						}
						catch(JSONException e) {
							Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", jsonReply), e);
							error.setException(e);
						}
						if(modifiedLocation != null) {
							error = null;
							CloudReceptor receptor = receptors.get(receptorID);
							if(receptor != null) {
								receptor.receiveUploadLocationResult(bookID, modifiedLocation);
								receptors.remove(receptorID);
							}
						}
						return error;
					}
				};

				// POST to the caller's path. When overwrite is not allowed, a 200 from a GET on
				// the same path is taken as the result instead.
				error = uploadResource(request, ACTION_UPLOAD_LOCATION_FINISHED, ACTION_UPLOAD_LOCATION_ERROR,
						Verb.POST, urlPath, jsonResource, responseHandler);
			}
		}

		Log.v(TAG, "Exiting uploadLocation().");
		return error;
	}
	
	/**
	 * Get an array of the {@link ReadingLocation} items for the specified book URN.
	 * 
	 * @param request An intent with URL path and content key extras and SToPR credentials
	 */
	private CloudError listLocations(Intent request) {
		Log.v(TAG, "Entered listLocations().");
		final Bundle extras = request.getExtras();
		String urlPath = extras.getString(EXTRA_URL_PATH);
		final String contentKey = extras.getString(EXTRA_CONTENT_KEY);
		// Host and credentials are checked inside listResources. An invalid path or key here
		// returns an error with no broadcast.
		boolean argsValid = !TextUtils.isEmpty(urlPath) && !TextUtils.isEmpty(contentKey);
		
		JsonReceiver locationsHandler = new JsonReceiver() {
			@Override
			public CloudError receive(String jsonReply, int receptorID) {
				CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
				
				try {
					List<ReadingLocation> locations = JSONReader.readReadingLocations(jsonReply);
					error = null;
	
					CloudReceptor receptor = receptors.get(receptorID);
					if(receptor != null) {
						receptor.receiveLocations(contentKey, locations);
						receptors.remove(receptorID);
					}
				}
				catch(JSONException e) {
					Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", jsonReply), e);
					error.setException(e);
				}
				return error;
			}
		};
		
		CloudError error;
		if(argsValid) {
			error = listResources(request, ACTION_DOWNLOAD_LOCATIONS_ERROR,
						ACTION_DOWNLOAD_LOCATIONS_FINISHED, urlPath, locationsHandler);
		}
		else {
			error = new CloudError(INVALID_ARGS_ERROR_MESSAGE);
		}
		
		Log.v(TAG, "Exiting listLocations().");
		return error;
	}

	/**
	 * Get a list of the {@link Annotation} items for the specified book URN.
	 * 
	 * @param request An intent with URL path and content key extras and SToPR credentials
	 */
	private CloudError listAnnotations(Intent request) {
		Log.v(TAG, "Entered listAnnotations().");
		final Bundle extras = request.getExtras();
		String urlPath = extras.getString(EXTRA_URL_PATH);
		final String contentKey = extras.getString(EXTRA_CONTENT_KEY);
		boolean argsValid = !TextUtils.isEmpty(urlPath) && !TextUtils.isEmpty(contentKey);
		
		JsonReceiver annotationsHandler = new JsonReceiver() {
			@Override
			public CloudError receive(String jsonReply, int receptorID) {
				CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
				
				try {
					List<Annotation> annotations = Annotation.fromJSONList(jsonReply);
					error = null;

					CloudReceptor receptor = receptors.get(receptorID);
					if(receptor != null) {
						receptor.receiveAnnotations(contentKey, annotations);
						receptors.remove(receptorID);
					}
				}
				catch(JSONException e) {
					Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", jsonReply), e);
					error.setException(e);
				}
				return error;
			}
		};
		
		CloudError error;
		if(argsValid) {
			error = listResources(request, ACTION_DOWNLOAD_ANNOTATIONS_ERROR,
						ACTION_DOWNLOAD_ANNOTATIONS_FINISHED, urlPath, annotationsHandler);
		}
		else {
			error = new CloudError(INVALID_ARGS_ERROR_MESSAGE);
		}
		
		Log.v(TAG, "Exiting listAnnotations().");
		return error;
	}
	
	/**
	 * Downloads one annotation as JSON. The stream is buffered to a string before parsing because
	 * handleDownloadResponse closes it after receive returns.
	 */
	private void downloadAnnotation(final Intent request) {
		Log.v(TAG, "Entered downloadAnnotation().");
		
		final Bundle extras = request.getExtras();
		final String contentKey = extras.getString(EXTRA_CONTENT_KEY);
		final Integer receptorID = extras.getInt(EXTRA_RECEPTOR_ID);
		
		List<ContentType> expectedTypes = new ArrayList<ContentType>();
		expectedTypes.add(ContentType.JSON);
		
		InputStreamReceiver inputReceiver = null;
		ErrorHandler errorHandler = null;
		
		final CloudReceptor receptor = receptors.get(receptorID);
		if(receptor != null) {
			inputReceiver = new InputStreamReceiver() {
				@Override
				public void receive(ContentType contentType, InputStream responseStream) {
					CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
					Annotation annotation = null;
					
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					String jsonReply = null;
					try {
						// Reads one byte at a time; this is slow for large bodies but the result
						// is simple.
						int data = responseStream.read();
						while(data != -1) {
							outputStream.write(data);
							data = responseStream.read();
						}
						// Uses the platform default charset for the bytes.
						jsonReply = outputStream.toString();
					}
					catch(IOException e) {
						Log.e(TAG, "Error reading annotation input stream.");
						error.setException(e);
					}
					finally {
						try {
							outputStream.close();
						}
						catch(IOException e) {
							Log.w(TAG, "Error closing output stream used to receive annotation.");
						}
					}

					if(!TextUtils.isEmpty(jsonReply)) {
						try {
							annotation = Annotation.fromJSON(jsonReply);
						}
						catch(JSONException e) {
							Log.e(TAG, "Error de-serializing annotation from JSON.");
							error.setException(e);
						}
					}

					if(annotation != null) {
						receptor.receiveAnnotation(contentKey, annotation);
					}
					else {
						// A parse failure is sent straight to the receptor, because
						// downloadResource has already cleared its error and counts the download
						// as a success.
						receptor.receiveError(error, request);
					}
					
					receptors.remove(receptorID);
				}
			};
			
			errorHandler = new ErrorHandler() {
				@Override
				public void error(CloudError error, Intent intent) {
					receptor.receiveError(error, intent);
					receptors.remove(receptorID);
				}
			};
		}
		
		downloadResource(request, ACTION_DOWNLOAD_SINGLE_ANNOTATION_FINISHED, ACTION_DOWNLOAD_SINGLE_ANNOTATION_ERROR,
						expectedTypes, inputReceiver, errorHandler);
		Log.v(TAG, "Exiting downloadAnnotation().");
	}
	
	/**
	 * Upload an annotation object to SToPR.
	 * 
	 * @param request An intent with a cloud annotation object.
	 */
	private CloudError uploadAnnotation(Intent request) {
		Log.v(TAG, "Entered uploadAnnotation().");
		CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
		
		Bundle extras = request.getExtras();
		String urlPath = extras.getString(EXTRA_URL_PATH);
		final String annotationID = extras.getString(EXTRA_ANNOTATION_ID);
		String bookAnnotationURL = extras.getString(EXTRA_BOOK_ANNOTATION_URL);
		// The URL path is optional here: an empty one means "create by POST" to the book
		// annotation URL.
		boolean argsValid = !TextUtils.isEmpty(annotationID);
		
		// Fetch the Annotation from the lookup table
		Annotation cloudAnnotation = null;
		if(!TextUtils.isEmpty(annotationID)) {
			cloudAnnotation = annotationsToUpload.get(annotationID);
			if(cloudAnnotation == null) {
				Log.e(TAG, "Cannot upload annotation. No annotation is staged for " + annotationID);
				argsValid = false;
			} else if (TextUtils.isEmpty(cloudAnnotation.getAnnotationType())) {
				Log.e(TAG, "Cannot upload annotation. Type is empty.");
				argsValid = false;
			} else if (TextUtils.isEmpty(cloudAnnotation.getStartLocation())) {
				Log.e(TAG, "Cannot upload annotation. Start location is empty.");
				argsValid = false;
			}
		}
		
		if(!argsValid) {
			Log.e(TAG, "Could not upload annotation. Invalid argument(s).");
			error = new CloudError(INVALID_ARGS_ERROR_MESSAGE);
		}
		else {
			String jsonResource = null;
			
			// Create the annotation to be sent to SToPR
			try {
				JSONObject json = cloudAnnotation.toJSON();
				jsonResource = json.toString(2);
				jsonResource = jsonResource.replace("\\/", "/");
			}
			catch(JSONException e) {
				Log.e(TAG, String.format("Error uploading annotation for %s -- JSON serialization error", annotationID), e);
				error = new CloudError(INVALID_ARGS_ERROR_MESSAGE, e);
			}

			if(!TextUtils.isEmpty(jsonResource)) {
				// Upload the annotation to SToPR
				JsonReceiver responseHandler = new JsonReceiver() {
					@Override
					public CloudError receive(String jsonReply, int receptorID) {
						CloudError error = new CloudError(GENERIC_ERROR_MESSAGE);
						Annotation modifiedAnnotation = null;

						try {
							JSONObject json = new JSONObject(jsonReply);
							modifiedAnnotation = Annotation.fromJSON(json);
						}
						catch(JSONException e) {
							Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", jsonReply), e);
							error.setException(e);
						}
						if(modifiedAnnotation != null) {
							error = null;
							CloudReceptor receptor = receptors.get(receptorID);
							if(receptor != null) {
								receptor.receiveUploadAnnotationResult(annotationID, modifiedAnnotation);
								receptors.remove(receptorID);
							}
						}
						return error;
					}
				};

				// Upload to PUT URL if present, otherwise POST to the book annotation URL to create it
				Verb method;
				// A PUT URL means the annotation already exists on the server; otherwise it is
				// created by POST to the book's collection.
				if(!TextUtils.isEmpty(urlPath)) {
					method = Verb.PUT;
				} 
				else if (!TextUtils.isEmpty(bookAnnotationURL)) {
					method = Verb.POST;
					urlPath = bookAnnotationURL;
				} 
				else {
					Log.v(TAG, "Book is not a cloud book. Aborting annotation upload.");
					// Neither URL is present: this returns the generic error with no broadcast,
					// and the staged annotation is kept.
					return error;
				}
				error = uploadResource(request, ACTION_UPLOAD_ANNOTATION_FINISHED, ACTION_UPLOAD_ANNOTATION_ERROR,
						method, urlPath, jsonResource, responseHandler);
			}
		}

		Log.v(TAG, "Exiting uploadAnnotation().");
		return error;
	}

	private String addParameter(String url, String name, String value) {
		// Checks only for "/?", so a path with a query but no slash before "?" would get a second
		// "?".
		if (url.contains("/?")) {
			return url + "&" + name + "=" + value;
		}
		return url + "?" + name + "=" + value;

	}
	
	/**
	 * Called once with the final error when a download fails.
	 */
	private interface ErrorHandler {
		public void error(CloudError error, Intent request);
	}
	
	/**
	 * The stream is valid only during the call; the caller closes it afterwards.
	 */
	private interface InputStreamReceiver {
		public void receive(ContentType contentType, InputStream responseStream);
	}
	
	/**
	 * Returns null on success; any other value is treated as the request's error.
	 */
	private interface JsonReceiver {
		public CloudError receive(String jsonReply, int receptorID);
	}

	/**
	 * The AccessResponseReader reacts to the response received from SToPR, reading the {@link AccessToken} from it.
	 */
	private interface AccessResponseReader {
		public AccessToken read(CloudError error, Response response);
	}

	/**
	 * The RequestCustomizer customizes the HTTP request prior to sending. Implement this interface in order to add
	 * additional authorization headers to the request.
	 */
	private interface RequestCustomizer {
		public void customize(Request post, AccessTokenRequest tokenRequest);
	}
	
	public static final String ACTION_REQUEST_TOKEN = "com.peldevo.cloud.ActionRequestToken";
	public static final String ACTION_REQUEST_TOKEN_FINISHED = "com.peldevo.cloud.ActionRequestTokenFinished";
	public static final String ACTION_REQUEST_TOKEN_ERROR = "com.peldevo.cloud.ActionRequestTokenError";

	public static final String ACTION_ACCESS_TOKEN = "com.peldevo.cloud.ActionAccessToken";
	public static final String ACTION_ACCESS_TOKEN_FINISHED = "com.peldevo.cloud.ActionAccessTokenFinished";
	public static final String ACTION_ACCESS_TOKEN_ERROR = "com.peldevo.cloud.ActionAccessTokenError";

	public static final String ACTION_CLASSROOM_LOGIN = "com.peldevo.cloud.ActionClassroomLogin";
	public static final String ACTION_CLASSROOM_LOGIN_FINISHED = "com.peldevo.cloud.ActionClassroomLoginFinished";
	public static final String ACTION_CLASSROOM_LOGIN_ERROR = "com.peldevo.cloud.ActionClassroomLoginError";

	public static final String ACTION_LIST_BOOKS = "com.peldevo.cloud.ActionListBooks";
	public static final String ACTION_LIST_BOOKS_FINISHED = "com.peldevo.cloud.ActionListBooksFinished";
	public static final String ACTION_LIST_BOOKS_ERROR = "com.peldevo.cloud.ActionListBooksError";
	
	public static final String ACTION_DOWNLOAD_THUMBNAIL = "com.peldevo.cloud.ActionGetThumbnail";
	public static final String ACTION_DOWNLOAD_THUMBNAIL_FINISHED = "com.peldevo.cloud.ActionGetThumbnailFinished";
	public static final String ACTION_DOWNLOAD_THUMBNAIL_ERROR = "com.peldevo.cloud.ActionGetThumbnailError";
	
	public static final String ACTION_UPLOAD_BOOK = "com.peldevo.cloud.ActionPutBook";
	public static final String ACTION_UPLOAD_BOOK_FINISHED = "com.peldevo.cloud.ActionPutBookFinished";
	public static final String ACTION_UPLOAD_BOOK_ERROR = "com.peldevo.cloud.ActionPutBookError";
	
	public static final String ACTION_DOWNLOAD_FULFILLMENT_TOKEN = "com.peldevo.cloud.ActionGetFulfillmentToken";
	public static final String ACTION_DOWNLOAD_FULFILLMENT_TOKEN_FINISHED =
			"com.peldevo.cloud.ActionGetFulfillmentTokenFinished";
	public static final String ACTION_DOWNLOAD_FULFILLMENT_TOKEN_ERROR =
			"com.peldevo.cloud.ActionGetFulfillmentTokenError";
	
	public static final String ACTION_UPLOAD_LOCATION = "com.peldevo.cloud.ActionPostReadingLocation";
	public static final String ACTION_UPLOAD_LOCATION_FINISHED =
			"com.peldevo.cloud.ActionPostReadingLocationFinished";
	public static final String ACTION_UPLOAD_LOCATION_ERROR = "com.peldevo.cloud.ActionPostReadingLocationError";

	public static final String ACTION_DOWNLOAD_LOCATIONS = "com.peldevo.cloud.ActionGetReadingLocations";
	public static final String ACTION_DOWNLOAD_LOCATIONS_FINISHED =
			"com.peldevo.cloud.ActionGetReadingLocationsFinished";
	public static final String ACTION_DOWNLOAD_LOCATIONS_ERROR =
			"com.peldevo.cloud.ActionGetReadingLocationsError";

	public static final String ACTION_DOWNLOAD_ANNOTATIONS = "com.peldevo.cloud.ActionGetAnnotations";
	public static final String ACTION_DOWNLOAD_ANNOTATIONS_FINISHED =
			"com.peldevo.cloud.ActionGetAnnotationsFinished";
	public static final String ACTION_DOWNLOAD_ANNOTATIONS_ERROR = "com.peldevo.cloud.ActionGetAnnotationsError";
	
	public static final String ACTION_DOWNLOAD_SINGLE_ANNOTATION = "com.peldevo.cloud.ActionGetSingleAnnotation";
	public static final String ACTION_DOWNLOAD_SINGLE_ANNOTATION_FINISHED =
			"com.peldevo.cloud.ActionGetSingleAnnotationFinished";
	public static final String ACTION_DOWNLOAD_SINGLE_ANNOTATION_ERROR =
			"com.peldevo.cloud.ActionGetSingleAnnotationError";
	
	public static final String ACTION_UPLOAD_ANNOTATION = "com.peldevo.cloud.ActionPostAnnotation";
	public static final String ACTION_UPLOAD_ANNOTATION_FINISHED =
			"com.peldevo.cloud.ActionPostAnnotationFinished";
	public static final String ACTION_UPLOAD_ANNOTATION_ERROR = "com.peldevo.cloud.ActionPostAnnotationError";
	
	/**
	 * Not final, so it can be reassigned; every prefix strip reads the current value.
	 */
	public static String PREFIX_URN_UUID = "urn:uuid:";
	
	public static final String EXTRA_STOPR_HOST = "StoprHost";
	public static final String EXTRA_STOPR_PORT = "StoprPort";
	public static final String EXTRA_STOPR_SECRET = "StoprSecret";
	public static final String EXTRA_STOPR_TOKEN = "StoprToken";

	public static final String EXTRA_REQUEST_ID = "RequestID";
	public static final String EXTRA_USER_UUID = "UserUUID";
	
	public static final String EXTRA_RECEPTOR_ID = "ReceptorID";
	public static final String EXTRA_FULFILLED_BOOK_ID = "FulfilledBookID";
	public static final String EXTRA_CONTENT_TYPE = "ContentType";
	public static final String EXTRA_CONTENT_KEY = "ContentKey";
	public static final String EXTRA_FILE_PATH = "FilePath";
	public static final String EXTRA_ANNOTATION_ID = "AnnotationID";
	public static final String EXTRA_URL_PATH = "UrlPath";
	public static final String EXTRA_ALLOW_OVERWRITE = "AllowOverwrite";
	public static final String EXTRA_BOOK_ANNOTATION_URL = "bookAnnotationURL";

	public static final String EXTRA_SINCE = "since";
	public static final String EXTRA_LIMIT = "limit";
	public static final String EXTRA_SKIP = "skip";
	
	private static final String STOPR_UUID_NAMESPACE = "b54ed53c-f53f-4095-bf1b-c8351f1eba62";
	private static final String STOPR_CLASSROOM_UUID_NAMESPACE = "a3b0c18e-5184-45eb-8de7-48395673edb1";
	private static final String PATH_REQUEST_TOKEN = "auth/request_token/";
	private static final String PATH_ACCESS_TOKEN = "auth/access_token/";
	private static final String PATH_CLASSROOM_LOGIN = "auth/login";
	private static final String PATH_BOOKS_FULFILLED = "books/fulfilled/";
	private static final String HTTP_ACCEPT = "Accept";
	private static final String HTTP_AUTHORIZATION = "Authorization";
	private static final String HTTP_CONTENT_TYPE = "Content-Type";
	private static final String HTTP_LOCATION = "Location";
	private static final String UNAUTHORIZED_ERROR_MESSAGE = "Unauthorized.";
	private static final String GENERIC_ERROR_MESSAGE = "An unknown error occurred.";
	private static final String INVALID_ARGS_ERROR_MESSAGE = "The request was incomplete.";
 	/**
 	 * HTTPS is the default. The setting is static, so it applies across instances.
 	 */
 	private static boolean sslEnabled = true;
 	
	private static int CONNECT_TIMEOUT_MS = 5000;
	private static int READ_TIMEOUT_MS = 60000;

	private static final String TAG = "[DL CloudService]";
	private static int DEFAULT_HTTP_PORT = 80;
	private static int DEFAULT_HTTPS_PORT = 443;

	/**
	 * Shared by all instances; nothing synchronizes it, so IDs are unique only while Binder calls
	 * do not overlap.
	 */
	private static int lastReceptorKey = 0;
	private static int lastAnnotationKey = 0;
	
	private String stoprApiKey;
	private String stoprApiSecret;
	/**
	 * Receptor callbacks are registered on binder threads and read on the worker thread, and
	 * SparseArray is not synchronized.
	 */
	private SparseArray<CloudReceptor> receptors = new SparseArray<CloudReceptor>();
	private HashMap<String, FulfilledBook> booksToUpload = new HashMap<String, FulfilledBook>();
	private HashMap<String, ReadingLocation> locationsToUpload = new HashMap<String, ReadingLocation>();
	private HashMap<String, Annotation> annotationsToUpload = new HashMap<String, Annotation>();
	private HashMap<String, AccessTokenRequest> accessTokenRequests = new HashMap<String, AccessTokenRequest>();
}
