/*
 * Logs a user into the library web service with a form POST and copies the returned cookies into
 * the WebView cookie store. Credentials and the base URL come from the setters or from shared
 * preferences. Both paths run logIn and then saveCookie. The cookie list that logIn fills is the
 * state that saveCookie and isLoged read.
 */
package es.velvitro.odiloapp.login;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.peldevo.reader.DLReaderApplication;

import es.velvitro.odiloapp.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class VelvitroLoginService {
	
    private String password, user, libraryUrl;
    private List<Cookie> cookies;
    private SharedPreferences preferences;

    public VelvitroLoginService(){
        cookies = new ArrayList<Cookie>();
        preferences = DLReaderApplication.getAppContext().getSharedPreferences("viewerPreferences", 0);
    }

    public void loginAndSaveCookie(){
        logIn();
        saveCookie();
    }

    public void loginCurrentUser(){
        // Missing preference values become empty strings and replace any values set through the
        // setters.
        user = preferences.getString("user", "");
        password = preferences.getString("password", "");
        libraryUrl = preferences.getString("libraryUrl", "");
        loginAndSaveCookie();

    }

    private void logIn(){
    	// Falls back to the stored URL when none was set, so setUser and setPassword are enough on
    	// their own.
    	if (StringUtils.isEmpty(libraryUrl)) {
    		libraryUrl = preferences.getString("libraryUrl", "");    		
    	}
        String loginServicePath = getContextString(R.string.login_service_path);
        DefaultHttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            // The URL is the base library URL with the configured login path appended, and the
            // form sends the fields user and pass.
            HttpPost request = new HttpPost(libraryUrl + loginServicePath);
            request.setEntity(new UrlEncodedFormEntity(getParams()));
            HttpResponse httpResponse = httpClient.execute(request);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	// Only a 200 response replaces the cookie list. On other statuses or on
            	// exceptions, cookies from an earlier login remain, so isLoged can still be true.
            	cookies = httpClient.getCookieStore().getCookies();
            }
        } catch (Exception e) {
            Log.e(VelvitroLoginService.class.getName(), "Error al conectar con la biblioteca", e);
        } finally {
            if(httpClient != null){
                // Runs on success and failure alike to release the client's connections.
                httpClient.getConnectionManager().shutdown();
            }
        }

    }

    private void saveCookie() {
        if(isLoged()){
            CookieSyncManager.createInstance(DLReaderApplication.getAppContext());
            CookieManager cookieManager = CookieManager.getInstance();

            try{
                for (Cookie cookie : cookies) {
                    // Writes each cookie as name=value with its domain as the URL key, so
                    // attributes such as path or expiry are not carried over.
                    cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
                }
            } catch(Throwable e){
                Log.e(VelvitroLoginService.class.getName(), "Error al settear la cookie",e);
            }
        }

    }

    private String getContextString(int reference){
        return DLReaderApplication.getAppContext().getString(reference);
    }

    private List<NameValuePair> getParams() {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("user", user));
        params.add(new BasicNameValuePair("pass", password));
        return params;
    }

    public boolean isLoged(){
    	boolean isLoged = false;

        // Scans every cookie and returns true when any is named JSESSIONID, and false for an empty
        // list.
        for (Cookie cookie : cookies) {
            if ("JSESSIONID".equals(cookie.getName())){
            	isLoged = true;
            }
        }

        return isLoged;
    }

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLibraryUrl(String libraryUrl) {
		this.libraryUrl = libraryUrl;
	}
	
}
