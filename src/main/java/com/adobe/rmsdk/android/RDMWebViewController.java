/*
 * Hosts an EPUB book inside an Android WebView. The constructor configures the view, starts a
 * local EpubServer on a background task and loads the bundled reader.html skeleton. Once that page
 * finishes loading, the web client asks ReadiumJSApi to open the default package at its first
 * spine item. Page requests are answered from the package contents, with HTML rewritten through
 * HTMLUtil, and JavaScript calls back through the LauncherUI bridge. Those callbacks reach native
 * code through RDMWebViewListener on the thread that owns mProcessEventsHandler, and evaluateJS
 * pumps that thread's message loop until a script's result comes back by index.
 */
package com.adobe.rmsdk.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.readium.sdk.android.Container;
import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.SpineItem;
import org.readium.sdk.android.launcher.model.OpenPageRequest;
import org.readium.sdk.android.launcher.model.ReadiumJSApi;
import org.readium.sdk.android.launcher.model.ViewerSettings;
import org.readium.sdk.android.launcher.util.EpubServer;
import org.readium.sdk.android.launcher.util.HTMLUtil;

public class RDMWebViewController {

    private static final String TAG = "RMSDK";

    public static final String NATIVELIB_NAME = "rmsdkjni";

    /**
     * Reader assets and book resources are both requested under this prefix, so cleanResourceUrl
     * strips it to get a package-relative path.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/readium-shared-js/";
    private static final String READER_SKELETON = ASSET_PREFIX + "reader.html";

    private Container mContainer;
    private org.readium.sdk.android.Package mPackage;
    private ReadiumJSApi mReadiumJSApi;
    private ViewerSettings mViewerSettings;
    private OpenPageRequest mOpenPageRequestData;
    private WebView mWebview;
    private EpubServer mServer;
    /**
     * Gives each evaluateJS call a distinct key, so a result posted back through setJSRetVal is
     * matched to the call that asked for it.
     */
    private final AtomicInteger mEvalJSIndex = new AtomicInteger(0);

    /**
     * Bound to the looper of the thread that built the controller. runOnUiThread and
     * processEventsFor both work on that thread's queue.
     */
    private Handler mProcessEventsHandler;

    private EpubInterface mEpubInterface;

    /**
     * Opaque handle passed unchanged to every RDMWebViewListener call so native code can find its
     * listener.
     */
    private long mListenerNativePtr;

    /**
     * The calling thread must have a Looper, because new Handler() below binds to it. The book
     * opens at the first spine item, so an empty spine makes get(0) throw.
     */
    RDMWebViewController(WebView webView, Container container, long _listenerNativePtr) {
        Log.d(TAG, "RDMWebViewController contructor");
        mEpubInterface = new EpubInterface();

        mWebview = webView;
        mWebview.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 16) {
            mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }
        // Exposes EpubInterface to page scripts under the name LauncherUI. This is the only path
        // by which JavaScript results and events come back.
        mWebview.addJavascriptInterface(mEpubInterface, "LauncherUI");
        mWebview.setWebChromeClient(new EpubWebChromeClient());
        mWebview.setWebViewClient(new EpubWebViewClient());

        mContainer = container;

        mListenerNativePtr = _listenerNativePtr;

        mPackage = mContainer.getDefaultPackage();

        List<SpineItem> spineItems = mPackage.getSpineItems();
        mOpenPageRequestData = OpenPageRequest.fromIdref(spineItems.get(0).getIdRef());

        // create a thread to fire up the server
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Started off the calling thread. Until this runs, mServer stays null.
                mServer = new EpubServer("localhost", 8080, mPackage, false);
                mServer.startServer();
                return null;
            }
        }).execute();

        // navigate to the empty reader skeleton page
        mWebview.loadUrl(READER_SKELETON);
        
        mViewerSettings = new ViewerSettings(false, 100, 20);
        mProcessEventsHandler = new Handler();
        
        // Every script that ReadiumJSApi produces is handed to loadUrl on the handler's thread,
        // since the WebView must be driven from the thread that owns it.
        mReadiumJSApi = new ReadiumJSApi(new ReadiumJSApi.JSLoader() {
    
            @Override
            public void loadJS(final String js) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl(js);
                    }
                });
            }
    
        });
    }

    /**
     * Runs inline when already on the handler's looper; otherwise it queues the runnable there and
     * returns at once. Callers on other threads therefore cannot rely on the work having finished.
     */
    private void runOnUiThread(Runnable runnable) {
        if (mProcessEventsHandler.getLooper() == Looper. myLooper()) {
            // We are already on the same thread as mProcessEventsHandler
            runnable.run();
        } else {
            mProcessEventsHandler.post(runnable);
        }
    }

    /**
     * Does nothing unless the background task has already assigned mServer. Clearing the field
     * makes repeated calls harmless. The page is blanked before the server stops, so the reader
     * issues no further requests to it.
     */
    public void closeBook() {
        if (mServer != null) {
            mWebview.loadUrl("about:blank");
            mServer.stopServer();
            mServer = null;
        }
    }

    /**
     * Blocks while still processing the current thread's messages, so the bridge callback and
     * WebView work can run. The loop polls 101 times: counter 100 down to 0, with the check after
     * each decrement. Each miss pumps events for 50 ms, giving roughly five seconds before it
     * gives up.
     */
    public String evaluateJS(String js) {
        String retVal;

        int index = mEvalJSIndex.incrementAndGet();
        mReadiumJSApi.evaluateJS(index, js);

        int counter = 100;
        do {
            // remove() both reads and discards the entry, so each index yields its result once.
            retVal = mEpubInterface.getJSRetVal(index);
            if(retVal == null) { // wait for execution to complete
                processEventsFor(50);
            }
            else {
                break;
            }
        } while(--counter >= 0);
        // On timeout the caller gets an empty string rather than null, so a script that
        // legitimately returns "" cannot be told apart from one that timed out.
        if (retVal == null)
        {
            // no result arrived in time
            retVal = "";
        }

        return retVal;
    }

    /**
     * Nested message loop: Looper.loop() dispatches this thread's queued messages until the
     * delayed runnable throws. The exception unwinds out of loop() and is swallowed below. Any
     * exception thrown by another message during the wait also ends the wait early.
     */
    public void processEventsFor(int milliseconds) {
        try {
            if (mProcessEventsHandler == null) {
                // we loop on ourself (the uithread being the main, the readium thread being that of the epub_init
                mProcessEventsHandler = new Handler();
            }

            // the posted runnable throws to break out of Looper.loop() after the delay
            mProcessEventsHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    throw new NullPointerException();
                }
            }, milliseconds);

            Looper.loop();
        }
        catch (Exception e) {
            // this is the destroyed case, we're done with everything.
        }
    }

    private String cleanResourceUrl(String url) {
        String baseUrl = url.replace(ASSET_PREFIX, "");
        if (baseUrl.startsWith(mPackage.getBasePath())) {
            baseUrl = baseUrl.replaceFirst(mPackage.getBasePath(), "");
        }

        // strip off # URLs
        int indexOfSharp = baseUrl.indexOf('#');

        if (indexOfSharp >= 0) {
            baseUrl = baseUrl.substring(0, indexOfSharp);
        }

        return baseUrl;
    }

    public class EpubInterface {

        /**
         * Synchronized because setJSRetVal writes from the bridge thread while evaluateJS reads
         * from the handler's thread.
         */
        private final Map<Integer, String> mJSReturnValues = Collections.synchronizedMap(new HashMap<Integer, String>());

        @JavascriptInterface
        public void onPaginationChanged(final String currentPagesInfo) {
            Log.d(TAG, "onPaginationChanged: " + currentPagesInfo);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RDMWebViewListener.onPageChanged(mListenerNativePtr, currentPagesInfo);
                }
            });
        }

        @JavascriptInterface
        public void onSettingsApplied() {
            Log.d(TAG, "onSettingsApplied");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RDMWebViewListener.onSettingsApplied(mListenerNativePtr);
                }
            });
        }

        @JavascriptInterface
        public void onExternalLinkClicked(final String href)
        {
            Log.d(TAG, "onExternalLinkClicked");
            // Unlike the other callbacks, this starts the viewer activity directly from the bridge
            // thread, using the WebView's context.
            mWebview.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
        }

        @JavascriptInterface
        public void onGenericHostCallback(final String msg)
        {
            Log.d(TAG, "onGenericHostCallback");
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    RDMWebViewListener.onGenericHostCallback(mListenerNativePtr, msg);
                }
            });
        }

        @JavascriptInterface
        public void onReaderInitialized()
        {
            Log.d(TAG, "onReaderInitialized");
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    RDMWebViewListener.onReaderInitialized(mListenerNativePtr);
                }
            });
        }

        @JavascriptInterface
        public void onContentLoaded() {
            Log.d(TAG, "onContentLoaded");
        }

        @JavascriptInterface
        public void onPageLoaded()
        {
            Log.d(TAG, "onPageLoaded");

            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Reported as a page change with empty page info, so native code hears of
                    // every load even without pagination data.
                    RDMWebViewListener.onPageChanged(mListenerNativePtr, "");
                }
            });
        }

        @JavascriptInterface
        public void onIsMediaOverlayAvailable(final String available)
        {
            Log.d(TAG, "onIsMediaOverlayAvailable:" + available);
        }

        @JavascriptInterface
        public void onMediaOverlayStatusChanged(final String status)
        {
            Log.d(TAG, "onMediaOverlayStatusChanged:" + status);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    RDMWebViewListener.onMediaOverlayStatusChanged(mListenerNativePtr, status);

                }
            });
        }

        /**
         * Called by the script that evaluateJS sent, with the same index it was given. An entry
         * that nobody reads stays in the map.
         */
        @JavascriptInterface
        public void setJSRetVal(int index, String jsRetVal) {
            mJSReturnValues.put(index, jsRetVal);
        }

        public String getJSRetVal(int index) {
            return mJSReturnValues.remove(index);
        }

        @JavascriptInterface
        public void getBookmarkData(String bookmarkData) {
        }
    }

    /**
     * Starts playback of full-screen video that the page hands over, and logs its completion and
     * errors.
     */
    public class EpubWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onShowCustomView(View view, final CustomViewCallback callback)
        {
            Log.d(TAG, "here in on ShowCustomView: " + view);
            super.onShowCustomView(view, callback);

            // Only a FrameLayout whose focused child is a VideoView is started here. Any other
            // custom view is left to the default handling above.
            if(view instanceof FrameLayout)
            {
                FrameLayout frame = (FrameLayout) view;

                Log.d(TAG, "frame.getFocusedChild(): " + frame.getFocusedChild());

                if(frame.getFocusedChild() instanceof VideoView)
                {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                    video.start();
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            Log.d(TAG, "Video completed");
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            Log.d(TAG, "MediaPlayer onError: " + what + ", " + extra);

            // Under the MediaPlayer contract, returning false marks the error unhandled, and the
            // player then calls onCompletion, which only logs.
            return false; // don't require onCompletion to run
        }
    }

    public final class EpubWebViewClient extends WebViewClient {

        private static final String HTTP = "http";
        private static final String UTF_8 = "utf-8";

        /**
         * Guards openBook so that it runs once per client, even if the skeleton URL finishes
         * loading again.
         */
        private boolean skeletonPageLoaded = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished: " + url);

            if (skeletonPageLoaded == false && url.equals(READER_SKELETON)) {
                skeletonPageLoaded = true;
                Log.d(TAG, "openPageRequestData: " + mOpenPageRequestData);
                mReadiumJSApi.openBook(mPackage, mViewerSettings, mOpenPageRequestData);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(TAG, "onLoadResource: " + url);


            // Any URL whose cleaned path has package content replaces the WebView's contents with
            // that data. The bytes are decoded with the platform charset, and the manifest's media
            // type is used when the item is listed.
            String baseUrl = cleanResourceUrl(url);
            byte[] data = mPackage.getContent(baseUrl);

            if (data != null && data.length > 0) {
                ManifestItem item = mPackage.getManifestItem(baseUrl);
                String mimeType = item != null ? item.getMediaType() : null;

                mWebview.loadData(new String(data), mimeType, UTF_8);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading: " + url);

            return false;
        }

        /**
         * The file scheme is served from the package. HTML is read fully, has its media URLs
         * rewritten and is served from memory, and annotations.css comes from app assets. Http
         * goes to the default WebViewClient behaviour, and any other scheme is fetched through
         * URLConnection.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d(TAG, "shouldInterceptRequest: " + url);


            WebResourceResponse response;
            Uri uri = Uri.parse(url);

            if (uri.getScheme().equals("file")) {

                String baseUrl = cleanResourceUrl(url);
                try {
                    // Decoding runs after cleaning, so an escaped name such as "my%20page.xhtml"
                    // matches the package entry "my page.xhtml". If decoding fails, the undecoded
                    // path is used.
                    baseUrl = URLDecoder.decode(baseUrl, "UTF-8");
                }
                catch (Exception e) {
                    Log.e(TAG, url + " URLDecoder.decode() failed => " + baseUrl);
                }

                Log.d(TAG, url + " => " + baseUrl);

                InputStream data = mPackage.getInputStream(baseUrl);

                ManifestItem item = mPackage.getManifestItem(baseUrl);
                // Only manifest items flagged as HTML are buffered and rewritten. Other package
                // entries are streamed as returned by getInputStream.
                if (data != null && item != null && item.isHtml()) {

                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = data.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, n);
                        }
                        data.close();
                        String content = new String(bytes.toByteArray());

                        // Fixed token passed to HTMLUtil as the package id when it rewrites media
                        // URLs.
                        String uuid = "PackageUUID";
                        content = HTMLUtil.htmlByReplacingMediaURLsInHTML(content, baseUrl, uuid);
                        data = new ByteArrayInputStream(content.getBytes());
                    } catch (IOException e) {
                        Log.e(TAG, ""+e.getMessage(), e);
                    }
                }
                else if (url.endsWith("static/annotations.css")) {

                    try {
                        data = view.getContext().getAssets().open(
                                "readium-shared-js/static/annotations.css");
                    } catch (IOException e) {
                        Log.e(TAG, ""+e.getMessage(), e);
                    }
                }

                // Paths not in the manifest get a null MIME type, and data may still be null when
                // neither the package nor the assets supplied it.
                String mimeType = item != null ? item.getMediaType() : null;
                response = new WebResourceResponse(mimeType, UTF_8, data);
            } else if (uri.getScheme().equals(HTTP)) {
                // The default WebViewClient returns null here, which lets the WebView load http
                // URLs itself.
                response = super.shouldInterceptRequest(view, url);
            } else {
                try {
                    URL externalUrl = new URL(url);
                    URLConnection c = externalUrl.openConnection();
                    response = new WebResourceResponse(null, UTF_8, c
                            .getInputStream());
                } catch (MalformedURLException e) {
                    Log.e(TAG, ""+e.getMessage(), e);
                    // A failed fetch yields an empty body instead of a null response, so the page
                    // sees an empty resource rather than a network load.
                    response = new WebResourceResponse(null, UTF_8,
                            new ByteArrayInputStream("".getBytes()));
                } catch (IOException e) {
                    Log.e(TAG, ""+e.getMessage(), e);
                    response = new WebResourceResponse(null, UTF_8,
                            new ByteArrayInputStream("".getBytes()));
                }
            }

            return response;
        }
    }
}
