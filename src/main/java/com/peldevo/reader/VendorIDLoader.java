/*
 * Downloads an XML document by HTTP GET from the URI given at construction and turns each
 * signInMethod element into a ContentValues holding method, type, node_ID and display_name.
 * loadInBackground sends the request, and parseResponse wraps the response body in a pull parser
 * and hands it to readAuthenticationServiceInfo. That method descends through readSignInMethods to
 * readSignInMethod and passes any other element to skip. deliverResult caches the list in
 * vendorIDs so that onStartLoading can hand it back without a new request, and a null result makes
 * every later start load again.
 */
package com.peldevo.reader;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.peldevo.reader.jni.RMLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VendorIDLoader extends AsyncTaskLoader<List<ContentValues>> {

	private static final String TAG = "DL Reader [VendorIDLoader]";

	/**
	 * The Vendor IDs loaded from the webservice, one {@link ContentValues} of attributes per Vendor ID.
	 */
	private List<ContentValues> vendorIDs;

	/**
	 *	The URL of the webservice call from which to load the Vendor IDs.
	 */
	private String webserviceUri;
	
	/**
	 * These are compared with the raw names the parser reports, because parseResponse turns
	 * namespace processing off.
	 */
	private static final String TAG_AUTH_SERVICE_INFO = "authenticationServiceInfo";
	private static final String TAG_SIGN_IN_METHODS= "signInMethods";
	private static final String TAG_SIGN_IN_METHOD = "signInMethod";
	private static final String ATTRIBUTE_NODE_ID = "nodeId";
	private static final String ATTRIBUTE_METHOD = "method";
	private static final String ATTRIBUTE_TYPE = "type";
		
	public VendorIDLoader(Context context, String webserviceUri) {
		super(context);
		this.webserviceUri = webserviceUri;
	}
	
	@Override
	public List<ContentValues> loadInBackground() {
		// This stays null when the URI is empty, when the request or parse throws, or when no
		// entry is found, so failures reach the caller as a null list rather than as an exception.
		List<ContentValues> result = null;
		if (!TextUtils.isEmpty(webserviceUri)) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(webserviceUri);
			
			try {
				// This call blocks and runs on the loader's background thread.
				final HttpResponse response = httpClient.execute(getRequest);
				if (response != null) {
					result = parseResponse(response);
				}
			} catch (ClientProtocolException e) {
				Log.w(TAG, "Error querying for Vendor IDs.", e);
			} catch (IOException e) {
				Log.w(TAG, "Unable to parse webservice response for authentication provider info.", e);
			} catch (XmlPullParserException e) {
				Log.w(TAG, "Unable to parse webservice response for authentication provider info.", e);
			}
		}
		return result;
	}
	
	@Override
	public void deliverResult(List<ContentValues> vendorIDs) {
		// The list is stored even while the loader is stopped, so the next onStartLoading can
		// deliver it; a null list is stored as well.
		this.vendorIDs = vendorIDs;
		if (isStarted()) {
			super.deliverResult(vendorIDs);
		}
	}

	@Override
	protected void onStartLoading() {
		// Reusing the cache avoids a network round trip; a null cache, whether from a failed load
		// or no load yet, forces a fresh request.
		if (this.vendorIDs != null) {
			super.deliverResult(this.vendorIDs);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// If a load is in flight, its result goes to onCanceled instead of deliverResult.
		cancelLoad();
	}

	@Override
	public void onCanceled(List<ContentValues> vendorIDs) {
		super.onCanceled(vendorIDs);
	}

	@Override
	protected void onReset() {
		super.onReset();
		
		// Ensure the loader is stopped
		onStopLoading();
	}
	
	/**
	 * Parses the HTTP response from the Webserver Authentication Extension.
	 * @param httpResponse
	 * @throws XmlPullParserException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private static List<ContentValues> parseResponse(HttpResponse httpResponse) throws XmlPullParserException, IllegalStateException, IOException {
		// A null response gives a null list.
		List<ContentValues> vendorIDs = null;
		if (httpResponse != null) {
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream inputStream = null;
			try {
				inputStream = httpEntity.getContent();
				
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect the encoding from the document itself.
				parser.setInput(inputStream, null);
				// This moves past the prolog to the root start tag. If the root is not
				// authenticationServiceInfo, the require in readAuthenticationServiceInfo throws,
				// and loadInBackground catches and logs the error.
				parser.nextTag();
				vendorIDs = readAuthenticationServiceInfo(parser);
			}finally {
				if (inputStream != null) {
					// The body stream is closed whether or not parsing throws.
					inputStream.close();
				}
			}
		}
		
		return vendorIDs;
	}
	

	/**
	 * Reads the authenticationServiceInfo element
	 * @param parser
	 * @return A List of Vendor IDs parsed from providers
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static List<ContentValues> readAuthenticationServiceInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<ContentValues> vendorIDs = null;
		
		parser.require(XmlPullParser.START_TAG, null, TAG_AUTH_SERVICE_INFO);
		// This loop stops at the root's end tag, because every child start tag is consumed up to
		// its own end tag by readSignInMethods or skip.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(TAG_SIGN_IN_METHODS)) {
				List<ContentValues> providers = readSignInMethods(parser);
				if (providers != null) {
					// The first non-null list is adopted as it is and later ones are appended to
					// it, so several signInMethods blocks merge in document order. If none yields
					// an entry, the result is null.
					if (vendorIDs == null) {
						vendorIDs = providers;
					} else {
						vendorIDs.addAll(providers);
					}
				}
			} else {
				skip(parser);
			}
		}
		
		return vendorIDs;
	}
	
	private static List<ContentValues> readSignInMethods(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The list is created only when the first entry arrives, so a signInMethods element with
		// no usable entries returns null rather than an empty list.
		List<ContentValues> vendorIDs = null;
		
		parser.require(XmlPullParser.START_TAG, null, TAG_SIGN_IN_METHODS);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(TAG_SIGN_IN_METHOD)) {
				final ContentValues id = readSignInMethod(parser);
				// An entry without a method attribute comes back as null and is left out.
				if (id != null) {
					if (vendorIDs == null) {
						vendorIDs = new ArrayList<ContentValues>();
					}
					vendorIDs.add(id);
				}
			} else {
				skip(parser);
			}
		}
		return vendorIDs;
	}
	
	private static ContentValues readSignInMethod(XmlPullParser parser) throws IOException, XmlPullParserException {
		ContentValues vendorInfo = null;
		
		parser.require(XmlPullParser.START_TAG, null, TAG_SIGN_IN_METHOD);
		// We require the method attribute to have a value
		final String method = parser.getAttributeValue(null, ATTRIBUTE_METHOD);
		if (TextUtils.isEmpty(method)) {
			final String warningMsg = String.format("Required attribute %s not found for %s!", ATTRIBUTE_METHOD,
					TAG_SIGN_IN_METHOD);
			RMLog.w(TAG, warningMsg);
			// This moves to the element's end tag. Non-whitespace text inside the element makes
			// nextTag throw, and a child element makes the require at the end throw; either ends
			// the whole parse.
			parser.nextTag();
		} else {
			// Gather the Vendor ID
			vendorInfo = new ContentValues();
			vendorInfo.put("method", method);
			// Get the rest of the attributes
			final String type = parser.getAttributeValue(null, ATTRIBUTE_TYPE);
			// type and nodeID may be null when the attribute is absent, and they are stored as
			// null.
			vendorInfo.put("type", type);
			final String nodeID = parser.getAttributeValue(null, ATTRIBUTE_NODE_ID);
			vendorInfo.put("node_ID", nodeID);
		
			// Try to use the element's text as the display name
			String displayName = readText(parser);
			// TextUtils.isEmpty catches only null or zero-length text, so whitespace-only text is
			// kept as the name. For example, a self-closing entry with method m gets the display
			// name m.
			if (TextUtils.isEmpty(displayName)) {
				// The text is empty, just use the method
				displayName = method;
				// A child element here makes the END_TAG require below throw.
				if (parser.getEventType() != XmlPullParser.END_TAG) {
					parser.nextTag();
				}
			}
			vendorInfo.put("display_name", displayName);
			final String infoMsg = String.format("Received Vendor ID: %s, %s, %s, %s", displayName, method, type, nodeID);
			RMLog.d(TAG, infoMsg);
		}
		
		// The parser must end on this element's closing tag so that the next call in
		// readSignInMethods reaches the next sibling.
		parser.require(XmlPullParser.END_TAG, null, TAG_SIGN_IN_METHOD);
		return vendorInfo;
	}
	
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = null;
		// Text is taken only when it is the very next event. Otherwise the result is null and the
		// parser is left on that event, either the end tag or a child start tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// This moves from the text to the element's end tag, which readSignInMethod requires.
			// Text followed by a child element returns START_TAG here, and that require fails.
			parser.nextTag();
		}
		return result;
	}
	
	private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Callers must be positioned on a start tag.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// depth counts elements still open. For a sequence a, b, /b, /a, depth goes 1, 2, 1, 0,
		// and the loop stops on a's end tag so the caller's next call moves on to the sibling.
		int depth = 1;
		while (depth != 0) {
			// Text and other events leave depth unchanged.
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
}
