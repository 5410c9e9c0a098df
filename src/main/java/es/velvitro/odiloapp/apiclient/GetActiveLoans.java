package es.velvitro.odiloapp.apiclient;

import android.content.Context;
import android.util.Log;

import es.velvitro.odiloapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Logs in with the user's credentials, then fetches the active loans as XML using the same client
 * so that session state carries over.
 */
public class GetActiveLoans {

	private static final String TAG = GetActiveLoans.class.getName();
	private Context context;
	private String library;
	private String user;
	private String password;
	public GetActiveLoans(Context context, String library, String user, String password){
		this.context = context;
		this.library  = library;
		this.user = user;
		this.password = password;
	}

	public String execute() {
		// Stays "" on any failure or non-200 status, so callers cannot tell an error from an empty
		// answer.
		String responseTxt = "";
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(library + context.getString(R.string.login_service_path) + getUrlParams());
			HttpResponse response = httpClient.execute(request);
			if(response.getStatusLine().getStatusCode()==200){
				// Only runs after a 200 login; the loans request depends on the session that login
				// set up. The login answer is read to its end so the client can send the next request.
				EntityUtils.consume(response.getEntity());
				request = new HttpGet(library + context.getString(R.string.activeLoansPath));
				request.addHeader("Accept","application/xml");
				response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode()==200)
					responseTxt = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			// Every exception, network failures included, is swallowed here and yields "".
			Log.e(TAG, "Error", e);
		}
		return responseTxt;
	}

	private String getUrlParams() throws UnsupportedEncodingException {
		// Credentials are encoded so that special characters cannot alter the query
		return "?user=" + URLEncoder.encode(String.valueOf(user), "UTF-8")
				+ "&pass=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
	}
}
