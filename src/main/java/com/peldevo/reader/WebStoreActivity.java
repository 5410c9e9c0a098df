/*
 * Shows a library web store in a WebView and turns links to .acsm, .epub and .pdf books into local
 * files, which are then opened in LibraryActivity. The URL comes from the launching or a new
 * Intent (extras STORE_URL, TITLE, IS_EXTERNAL), or else from the saved libraryUrl preference.
 * External links are downloaded directly; other URLs are loaded into the page through LoadURLTask,
 * with optional Basic authorization headers. WebStoreActivityClient checks page links and finished
 * pages: it removes books on x-dlreader delete links, sends some hosts and audio downloads to
 * other activities, and starts DownloadFileTask for book files, while the shared progressBar and
 * lastErrorMessage fields tie loading, downloads and error dialogs together.
 */
package com.peldevo.reader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.uicomponents.Drawer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * WebStoreActivity 
 * 
 * Shows the library web store in a WebView and downloads the books (.acsm, .epub, .pdf) linked from it.
 */
public class WebStoreActivity extends Activity 
{
	private static final String TAG = "DL Reader [WebStoreActivity]";
	
    // Internal URL Schemes 
    public static final String DL_READER_SCHEME = "x-dlreader";
    public static final String DL_READER_SCHEME_VERB_DELETE = "delete";
    
	/**
	 * Intent extra keys read by onCreate and onNewIntent: the URL to open, the title bar text, and
	 * whether the URL is a file to download rather than a page to show.
	 */
	public static final String IS_EXTERNAL = "is_external";
	public static final String STORE_URL = "store_url";
	public static final String TITLE = "title";
	
	public static final String READ_BOOK = "read_book";

	private StorageUtil storage;
	private LinearLayout container;
	private TextView titlebarTextView;
	private WebView mWebView;
	private WebStoreActivityClient mWebClient;
	private WebStoreActivityChromeClient mChromeClient;
	DLReaderApplication dlreader;
	DownloadFileTask downloadFile;
	private SharedPreferences viewerPreferences;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the OK-only box for 0 (its default
	 * case) and the Refresh/Cancel box for 1.
	 */
	public final static int ONE_BUTTON_ALERT = 0;
	public final static int TWO_BUTTON_ALERT = 1;

	//autenticacion de url
	private HashMap<String, String> httpHeader;

	/** 
	 *  Connection retry dialog box
	 */
	public String lastErrorMessage = null;

	/**
	 * Current store URL. It starts as the libraryUrl preference, is replaced by any STORE_URL
	 * extra, and is passed on as backUrl when a link opens WebViewXWalkActivity.
	 */
	private String store_link;
	/**
	 * One dialog shared by page loading (spinner) and downloads (bar). Whichever path creates it
	 * first fixes its style, and only onPostExecute and onDestroy set it back to null so the next
	 * user builds a fresh one.
	 */
	public ProgressDialog progressBar;

	private Drawer drawer;

	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A custom title feature must be requested before setContentView, and its layout set after
		// it; swapping these calls makes the framework throw.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.webstore);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.library_titlebar);
        dlreader = ((DLReaderApplication) getApplication());

        container = (LinearLayout) findViewById(R.id.container);
        mWebView = (WebView) findViewById(R.id.webView);
		titlebarTextView = (TextView) findViewById(R.id.titlebar_text);


		drawer = new Drawer(this, (DrawerLayout) findViewById(R.id.drawer_layout_webstore),
				(ListView) findViewById(R.id.left_drawer),
				(ImageView)findViewById(R.id.view_logo_image));

		drawer.create();

		this.storage = new StorageUtil(getApplicationContext());
		viewerPreferences = this.getSharedPreferences("viewerPreferences", MODE_PRIVATE);



        // Fallback URL, used when the intent carries no STORE_URL extra.
        store_link = viewerPreferences.getString("libraryUrl", "");

        if (mWebView != null) 
        {			
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            
            // enable HTML5 support
            mWebView.getSettings().setDomStorageEnabled(true);                     
            
            mWebView.getSettings().setAllowFileAccess(true);
            
            //enable Cacheing
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            
            if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= 19)
                WebView.setWebContentsDebuggingEnabled(true);

            mWebClient = new WebStoreActivityClient();
            mWebView.setWebViewClient(mWebClient);
    		mChromeClient = new WebStoreActivityChromeClient(); 
    		mWebView.setWebChromeClient(mChromeClient);    			
    			
    		// On recreation the WebView's saved back/forward history is restored in place of
    		// reading the intent again, so the page is not reloaded from the start.
    		if (savedInstanceState != null){
                mWebView.restoreState(savedInstanceState);
            }
            else
    		{
        		// Get the launching Intent for the WebStore URL
        		Intent launchIntent = getIntent();

        		boolean isExternal = false;
        		
        		// De-reference the intent so it doesn't attach upon activity rotation
        		setIntent(new Intent());
        		
        		if (launchIntent != null)
        		{
        			String urlToLoad = launchIntent.getExtras().getString(STORE_URL);
           			String titlebarText = launchIntent.getExtras().getString(TITLE);
           			titlebarTextView.setText(titlebarText);	
           			if (urlToLoad != null)
           			{
               			store_link = urlToLoad;
           				isExternal = launchIntent.getExtras().getBoolean(IS_EXTERNAL);
           			}
        		}

				// The headers are built before LoadURLTask posts a loadUrl that reads them.
				httpHeader = makeHTTPHeader();

				this.lastErrorMessage = getString(R.string.general_error);
                
           		// An external URL is only acted on when it resolves to one of the three book
           		// extensions; any other extension means nothing is loaded or downloaded.
           		if (isExternal)
           		{
           			String extension = getExtension(store_link);
           			if (extension != null && (extension.toLowerCase().endsWith(".acsm") || extension.toLowerCase().endsWith(".epub") || extension.toLowerCase().endsWith(".pdf")))
               		{
           				// make sure we have a writable external storage location
               			if (storage.isWritable())
            			{	
               				DownloadFileTask downloadFile = new DownloadFileTask();
                   			downloadFile.execute(new String[] {store_link, extension});
            			}
            			else
            			{
            				showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));
            			}
               		}
           		}
	            else 
	            {
               		// Without a network the store is not loaded and the dialog with the Refresh
               		// button is shown instead.
               		if (dlreader.isOnline()) {	
               		    LoadURLTask loadURL = new LoadURLTask();
               		    loadURL.execute(store_link);
               		} else {
               			showErrorBox(getString(R.string.no_network_access));
               		}
	            } 
            }
        }
	}
	
    // Check for a classroom logout whenever the activity comes back to the foreground
    public void onResume()
    {
    	super.onResume();
    	if (dlreader.isClassroomMode())
    	{
    		dlreader.checkForClassroomLogout(this);
    	}
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
		
	@Override
	public void onNewIntent(Intent pintent)
	{
		// De-reference the intent so it doesn't attach upon activity rotation
		
		final Intent intent = pintent;
		setIntent(new Intent());
		// Same routing as the fresh-start path of onCreate. Here IS_EXTERNAL is read before the
		// null check and a missing STORE_URL leaves the current page alone.
		String urlToLoad = intent.getExtras().getString(STORE_URL);
		String titlebarText = intent.getExtras().getString(TITLE);
		titlebarTextView.setText(titlebarText);	
		boolean isExternal = intent.getExtras().getBoolean(IS_EXTERNAL);
		if (urlToLoad != null)
		{
			store_link = urlToLoad;
			
       		if (isExternal)
       		{
       			String extension = getExtension(store_link);
       			if (extension != null && (extension.toLowerCase().endsWith(".acsm") || extension.toLowerCase().endsWith(".epub") || extension.toLowerCase().endsWith(".pdf")))
           		{
       				// make sure we have a writable external storage location
           			if (storage.isWritable())
        			{	
           				DownloadFileTask downloadFile = new DownloadFileTask();
               			downloadFile.execute(new String[] {store_link, extension});
               		}
            		else
            		{
            			showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));
            		}
           		}
       		}
       		else
       		{
           		if (dlreader.isOnline()) 
           		{	
           			LoadURLTask loadURL = new LoadURLTask();
           		    loadURL.execute(store_link);
           		} 
           		else 
           		{
           			showErrorBox(getString(R.string.no_network_access));
           		}
            } 
       		
		}
		
	}

	
	/**
	 * Loads a URL into the WebView. The background step does no work of its own; it only posts
	 * loadUrl back to the WebView's thread, because WebView methods must run there, and it skips
	 * null or empty URLs.
	 */
	public class LoadURLTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... occured_url) {
			final String urlToLoad = occured_url[0];
			
			if(!TextUtils.isEmpty(urlToLoad) ){
				Log.v("WEBVIEW",urlToLoad);
				mWebView.post(new Runnable() {
					public void run() {
						mWebView.loadUrl(urlToLoad, httpHeader);
					}
				});
			}
			
			return null;
		}

	}

	/**
	 * Downloads a book URL (params: URL, extension with dot) into the book storage folder and
	 * returns the local path, or null on failure. The UI-thread callbacks drive progressBar, and
	 * onPostExecute opens the file in LibraryActivity.
	 */
	public class DownloadFileTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() 
		{
			// A page-load spinner may still be held in progressBar, in which case that dialog is
			// reused as is.
			if (progressBar == null)
			{
				progressBar = new ProgressDialog(WebStoreActivity.this);
				progressBar.setMessage(getString(R.string.downloading));
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setCancelable(false);
			}
			progressBar.show();
		}

		@Override
		public void onProgressUpdate(Integer... progress) 
		{
			if (progressBar == null)
			{
				progressBar = new ProgressDialog(WebStoreActivity.this);
				progressBar.setMessage(getString(R.string.downloading));
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setCancelable(false);
				progressBar.show();
			}
			if (progressBar != null)
				progressBar.setProgress(progress[0].intValue());
		}

		@Override
		protected String doInBackground(String... dl_info) 
		{
			String filename = null;
			HttpURLConnection yc = null;
			InputStream input = null;
			URL url = null;

			// Checked again in the background because storage may have changed since the caller
			// tested it.
			if (!storage.isWritable())
			{
				showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));
				return null;
			}
			
			try {
				url = new URL(dl_info[0]);
				String tmpExtension = dl_info[1];
				
		        yc = (HttpURLConnection)url.openConnection();
				
		        // Downloads under restrictedFiles get the cookies the WebView holds for the
		        // library URL, so the request carries the same session as the page.
		        if (url.toString().contains("restrictedFiles")){
		        	CookieSyncManager.createInstance(DLReaderApplication.getAppContext());
					CookieManager cm = CookieManager.getInstance();

					String cookie = cm.getCookie(viewerPreferences.getString("libraryUrl", ""));

					yc.setRequestProperty("Cookie", cookie);
				}

				// For a path such as /files/My%20Book.epub, decoding gives /files/My Book.epub,
				// and the step below keeps My Book.epub.
				filename = URLDecoder.decode(url.getPath(), "US-ASCII");
				String tmp = filename;
				
				// check if local filename already exists - first get local filename
				// Get file name (strip any paths or URL parameters)
				tmp = tmp.substring(tmp.lastIndexOf("/")+1);

				File tmpFile = new File(storage.getBookStorageFolder() + "/" + tmp);			
								
				// check for weblink having something askew in the file - ends with the correct extension everything else is skeptical
				if( tmp.length() > 0 && !tmpFile.exists() && tmp.endsWith(tmpExtension) )
				{	
					filename = storage.getBookStorageFolder() + "/" + tmp;		
				}
				else
				{
					filename = storage.getBookStorageFolder() + "/" + UUID.randomUUID().toString()+ tmpExtension;
				}
				
				RMLog.d(TAG, "downloading book from url=" + url.toString() + ", file=" + filename);
				
				// Content length as reported by the server; it is the divisor for the percentage
				// below.
				int fileLength = yc.getContentLength();
				input = yc.getInputStream();
				int count = 0;
				float total = 0;
				byte data[] = new byte[1024];
				
				
				FileOutputStream output = new FileOutputStream(filename);
				
				// read in buffer from the stream
				while ((count = input.read(data,0,data.length)) != -1) 
				{
			         output.write(data, 0, count);
			         total += count;
			         // updating progress bar on UI thread
			         publishProgress((int) (total/fileLength*100));
				}
				
				// write to file
				output.flush();
				output.close();

				RMLog.d(TAG, "downloadBook complete");
			} catch (MalformedURLException e) {
				e.printStackTrace();
				filename = null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				filename = null;
			} catch (IOException e) {
				e.printStackTrace();
				if (filename != null) {
					new File(filename).delete();
				}
				filename = null;
			} finally {
				try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (yc != null) {
                    yc.disconnect();
                }
			}

			return filename;
		}

		@Override
        protected void onPostExecute(String newFileName){
			// Clears the field guard so handleCustomURL can start another download.
			downloadFile = null;
			if (progressBar != null)
			{
				try {
					progressBar.dismiss();
				} 
				catch (IllegalArgumentException e) {
					RMLog.d(TAG, "onPostExecute leaked a ProgressDialog");
				} finally {
					progressBar = null;	
				}
			}
			if(newFileName != null)
			{
				File newFile = new File(newFileName);
				if (newFile.exists())
				{
					// The new file is opened through LibraryActivity with ACTION_VIEW and a file
					// URI, and this store is closed. If the path no longer exists, nothing is
					// shown.
					Intent intent = new Intent(dlreader, LibraryActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.fromFile(newFile));
					startActivity(intent);
					finish();
				}
			}
			// handle error
			else
				showErrorBox(getString(R.string.STREAM_ERROR));
		}
	}
	
	/**
	 * Removes the book with the given id through the application object on a background thread;
	 * the Boolean result is not read.
	 */
	public class RemoveBookTask extends AsyncTask<String, Integer, Boolean>
	{	
		@Override
		protected Boolean doInBackground(String... bookIDs) 
		{
			return dlreader.removeBook(bookIDs[0]);
		}
	}

	@Override
	public void onDestroy()
	{
		if (this.progressBar != null)
		{	
			// Dismissed here so that no dialog window is left attached to a destroyed activity.
			this.progressBar.dismiss();
			this.progressBar = null;
		}
		// Detaches the WebView and the other children from the layout before the activity goes
		// away.
		container.removeAllViews();
		Log.v("Webview","Destruimos webview");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.mWebView != null){
			// Stores the WebView history in the bundle that onCreate passes to restoreState.
			this.mWebView.saveState(outState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back first walks the WebView history, and only leaves the activity when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.mWebView != null && this.mWebView.canGoBack()){
			mWebView.goBack();
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/** Override the activity callbacks onCreateDialog and onPrepareDialog
	 *  in order to implement the error/caution alert.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(getString(R.string.general_error));
		// The message is also set again in onPrepareDialog, because showDialog reuses a dialog
		// once it has been created with its first text.
		builder.setMessage(lastErrorMessage);

		switch (id) 
		{
		default:
			builder.setCancelable(false);		
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			break;
		// The Refresh button reloads the current page, so this box is meant for network failures.
		case TWO_BUTTON_ALERT:
			builder.setPositiveButton(getString(R.string.refresh), new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	mWebView.reload();
	            }
	        });
			builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	dialog.dismiss();
	            }
	        });
			break;
		}

		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		AlertDialog eBox = (AlertDialog) dialog;
		// Runs before every showDialog, so a cached dialog shows the latest message from
		// showErrorBox.
		eBox.setMessage(lastErrorMessage);
	}	

	private HashMap<String, String> makeHTTPHeader()
	{
		HashMap<String, String>  headers = new HashMap<String, String>();


		// Authorization is added only in classroom mode, and only when exactly one account of the
		// configured type exists; zero or several accounts leave the map empty.
		if(dlreader.isClassroomMode())
		{
			AccountManager manager = AccountManager.get(getBaseContext());
			String categoryName = getResources().getString(R.string.classroom_account_name);
			Account[] accounts = manager.getAccountsByType(categoryName);
			if(accounts.length == 1)
			{
				Account acc = accounts[0];
				RMLog.d(TAG, "Login account found for: " + acc);
				String username = acc.name;
				String password = manager.getPassword(acc);
				String usernamePassword = username + ":" + password;
				String encoding = null;
				try{
					// NO_WRAP keeps the Base64 text on one line, since a line break would split
					// the header. For user:pw the header becomes Basic dXNlcjpwdw==.
					encoding = Base64.encodeToString(usernamePassword.getBytes("UTF-8"), Base64.NO_WRAP);
					String basicAuth = "Basic " + encoding;
					headers.put("Authorization", basicAuth);
				}catch(UnsupportedEncodingException e){
				}

			}else{

				Log.e(TAG,"Login account not found, HTTP header will not have authorization info");

			}

		}

		return headers;
	}


	/**
	 * Shows the error dialog; a missing network gets the dialog with the refresh button.
	 */
	private void showErrorBox(String message)
	{
		lastErrorMessage = message;
		// The choice is made by comparing message text: only the no-network string gets the
		// Refresh dialog. The other dialog id is removed first so that only one kind of box stays
		// cached.
		if (message.equals(getString(R.string.no_network_access))){
			removeDialog(ONE_BUTTON_ALERT);
			showDialog(TWO_BUTTON_ALERT);
		}else{
			removeDialog(TWO_BUTTON_ALERT);
			showDialog(ONE_BUTTON_ALERT);
		}

	}

	/**
	 * Return the extension (including the dot) for the given URL string
	 * Use Content-type header/MIME type if set
	 * Else use URL path extension if present in URL path
	 * @param urlString
	 * @return extension or null if not found
	 */
	public static String getExtension(String urlString) {
		String extension = null;
		try {
			URL url = new URL(urlString);
			// A malformed URL string yields null rather than an exception.
			extension = getExtension(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return extension;
	}

	/**
	 * Return the extension (including the dot) for the given URL
	 * Use Content-type header/MIME type if set
	 * Else use URL path extension if present in URL path
	 * (the path alone where this thread may not reach the network, as the UI thread)
	 * @param url
	 * @return extension or null if not found
	 */
	public static String getExtension(URL url) {
		String extension = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			// The MIME type and the final path are only checked when the server answers 200 with a
			// positive Content-Length; errors and unknown lengths fall through to the plain string
			// check below.
			if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getContentLength() > 0) {

				// try MIME type
				String mimeType = conn.getHeaderField("Content-Type");
				if (mimeType == null) {
					mimeType = conn.getContentType();
				}
				if (mimeType != null) {
					// The MIME type must match exactly, so a value with parameters appended, such
					// as a charset, falls through to the path check.
					if (mimeType.equals(RMBook.RMMimeTypes.ACSM.toString()) || mimeType.equals(RMBook.RMMimeTypes.ACSMNOXML.toString())) {
						extension = ".acsm";
					} else if (mimeType.equals(RMBook.RMMimeTypes.EPUB.toString())) {
						extension = ".epub";
					} else if (mimeType.equals(RMBook.RMMimeTypes.PDF.toString())) {
						extension = ".pdf";
					}
				}

				// check extension in URL path
				if (extension == null) {
					// Uses the connection's URL, which can differ from the argument once redirects
					// are followed, and its path excludes the query string.
					String path = conn.getURL().getPath();
					if (path.endsWith(".acsm")) {
						extension = ".acsm";
					} else if (path.endsWith(".epub")) {
						extension = ".epub";
					} else if (path.endsWith(".pdf")) {
						extension = ".pdf";
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// last attempt try to see if extension is in URL path
		if (extension == null) {
			String path = url.toString();
			if (path.endsWith(".acsm")) {
				extension = ".acsm";
			} else if (path.endsWith(".epub")) {
				extension = ".epub";
			} else if (path.endsWith(".pdf")) {
				extension = ".pdf";
			}
		}

		return extension;
	}

	/* Accepts a query string in the form of param1=val1&param2=val2..etc */
	public static Map<String, String> getQueryMap( String query ) 
	{
		// Each pair needs a name and a value around '='. For a=1&b=2 the map is {a=1, b=2}; for
		// a=1=2 only 1 is kept, and a later duplicate name overwrites an earlier one.
		String[] params = query.split( "&" );
		Map<String, String> map = new HashMap<String, String>();

		for( String param : params )
		{
			String name = param.split( "=" )[0];
			String value = param.split( "=" )[1];
			map.put( name, value );
		}
		return map;
	}

	private class WebStoreActivityClient extends WebViewClient 
	{
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{	  
			// Reuses the held dialog when there is one, so page loads do not stack new spinners.
			if (progressBar == null)
			{
				progressBar = new ProgressDialog(WebStoreActivity.this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
				progressBar.setIndeterminate(false);
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.setMessage(getString(R.string.loading) + "...");
			}
			progressBar.show();
	    }

	    @Override	    
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
	    {
	    	String curURL = view.getUrl();
	    	if (curURL != null)
	    		RMLog.d(TAG, "onReceivedSslError called for " + curURL);
	    	// Cancelling makes the WebView stop loading the page that failed certificate checks.
	    	handler.cancel();
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	    	RMLog.d(TAG, String.format("shouldOverrideUrlLoading called for %s", url));
	    	// Returning true stops the WebView from loading the URL itself; false lets it
	    	// navigate.
	    	return handleCustomURL(url);
	    }

	    @Override
	    public void onPageFinished(WebView view, String pUrl) 
	    {
	    	RMLog.d(TAG, "onPageFinished called for " + view.getUrl());
	    	if (progressBar != null)
	    		progressBar.dismiss();
	    	// Runs the same checks on the finished URL, so links that redirected past
	    	// shouldOverrideUrlLoading are still caught; the result is ignored here.
	    	handleCustomURL(pUrl);
	    	
	    	// free extra memory to minimize leaks
	    	mWebView.freeMemory();
	    }
	    
	    /**
	     * Inspects the target URL for any custom handling 
	     * @param pUri
	     * @return true if the URL was handled here, false otherwise
	     */
	    private boolean handleCustomURL(String pUri)
	    {
	    	URI theUri = null;
	    	boolean weHandled = false;
	    	try 
	    	{
				theUri = new URI(pUri);
			} 
	    	catch (URISyntaxException e) 
			{
				e.printStackTrace();
			} 
	    			
	    	if (theUri != null)
	    	{
	    		if (theUri.getScheme().contentEquals(DL_READER_SCHEME))
	    		{
	    			String path = theUri.getPath();
	    			if (path != null)
	    			{
	    				// For /book/abc/delete the split gives ["", "book", "abc", "delete"]:
	    				// exactly 4 parts with an empty first part and book second, so abc is the
	    				// id deleted.
	    				String[] components = path.split("/");
	    				if (components[components.length - 1].contentEquals(DL_READER_SCHEME_VERB_DELETE))
	    				{
		    				if (components.length == 4 && components[0].contentEquals("") && components[1].contentEquals("book"))
		    				{
			    				deleteBookByCloudUUID(components[2]);
			    				weHandled = true;
		    				}
		    				else
		    					weHandled = true;
	    				}
	    			}
	    		}
	    		else
	    		{
	    		    URL theUrl = null;
					try {
						theUrl = theUri.toURL();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

					if(theUrl != null) {
						// Matching hosts open in WebViewXWalkActivity with this store as the back
						// URL, and this WebView does not navigate.
						if(theUrl.getHost().contains("nubereader")) {
							Intent intent = new Intent(WebStoreActivity.this, WebViewXWalkActivity.class);
							intent.putExtra("urlToLoad",theUrl.toString());
							intent.putExtra("backUrl",store_link);
							startActivity(intent);
							weHandled = true;
						} else if ((theUrl.toString()).contains("TIPO_AUDIO") && (theUrl.toString()).contains("action=download")){

							Intent intent = new Intent(WebStoreActivity.this, LibraryActivity.class);
							intent.putExtra("quanerel.resource_url", theUrl.toString());
							startActivity(intent);
							finish();
							Log.v("url recurso",theUrl.toString());
							weHandled = true;
						}else {
							// This call opens its own connection to find the type, so each checked
							// link costs an extra request.
							String extension = getExtension(theUrl);
							Log.v(TAG, "Extension: " + extension);
							if (extension != null) {
								if (extension.toLowerCase().endsWith(".acsm") || extension.toLowerCase().endsWith(".epub") || extension.toLowerCase().endsWith(".pdf")) {
									weHandled = downloadFile(theUrl.toString(), extension);
								}else if(extension.toLowerCase().endsWith(".json")){
									Log.i(TAG, theUrl.toString());
									weHandled = true;
								}
							} else {
								// An unknown type lets the WebView load the URL normally; only a
								// lost network changes that, by showing the Refresh dialog.
								if (!dlreader.isOnline()) {
									showErrorBox(getString(R.string.no_network_access));
								}
							}
						}
					}
	    		}
	    	}
	    	
	    		return weHandled;
	    	}

		private boolean downloadFile(String url,String extension){
			if (storage.isWritable()) {
				// Only one page-triggered download runs at a time; further book links are ignored
				// until onPostExecute clears the field.
				if(downloadFile==null){
					downloadFile = new DownloadFileTask();
					downloadFile.execute(new String[] {url, extension});
				}

			} else {
				showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));
			}
			// Always true, so the WebView does not navigate to a book link even when storage is
			// not writable and nothing is started.
			return true;
		}

	    /**
	     * Deletes a book from the file system and from the library
	     */
	    private boolean deleteBookByCloudUUID(String theUUID)
	    {
    		if (storage.isWritable())
    		{
    			RemoveBookTask removeBook = new RemoveBookTask();
    			// Removal runs off the UI thread; the caller does not use this method's result.
    			removeBook.execute(new String[] {theUUID});
    		}
    		else
    		{
    			showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));
    		}
    		
	    	return true;
	    }
	}
	
	private class WebStoreActivityChromeClient extends WebChromeClient
	{
		public void onProgressChanged(WebView view, int progress) 
		{
			// Activities and WebViews measure progress with different scales.
			// The progress meter will automatically disappear when we reach 100%
			WebStoreActivity.this.setProgress(progress * 100);
		}
	}

}
