/*
 * Builds a Retrofit client on OkHttp whose base URL is the otk value plus the REST path, and
 * exposes session and loan-return calls as RxJava Observables. Every request passes through an
 * interceptor that copies the WebView cookies stored for that root into a Cookie header. Before
 * the OTK session and check-in calls, the login service logs the current user in if it reports no
 * login. Requests go out only when a caller subscribes to the returned Observable.
 */
package es.velvitro.odiloapp.quanerel;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.peldevo.reader.DLReaderApplication;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;

import es.velvitro.odiloapp.login.VelvitroLoginService;

import java.io.IOException;

import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

import rx.Observable;

public class AuthenticationEngine {

    private static final String TAG = "AuthenticationEngine";
    private static final String LIBRARY = "library";
    private static final String RETAIL = "retail";
    public static final String API_KEY = "YOUR_API_KEY";

    private String mAccountId;
    private String mConsumerId;
    private String mUser;
    private String mOtk;
    /**
     * Picks which authorize endpoint authenticate() calls; it is false until setLibraryAccount is
     * called.
     */
    private boolean isLibraryAccount;
    AuthenticationService mAuthenticationService;
    VelvitroLoginService velvitroLoginService = new VelvitroLoginService();

    public AuthenticationEngine(final String user,final String otk){
        mUser = user;
        mOtk = otk;
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.interceptors().add(new AddCookiesInterceptor());
        //actualmente no se utiliza accountId
         final Retrofit.Builder builder = new Retrofit.Builder().baseUrl(mOtk + "/opac/rest/v1/")
         .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
         .addConverterFactory(GsonConverterFactory.create())
         .client(httpClient);
        final Retrofit retrofit = builder.build();
        mAuthenticationService = retrofit.create(AuthenticationService.class);
    }

    public Observable<Response<QuanerelSession>> authenticate() {
        if(isLibraryAccount) {
            Log.d(TAG, "authenticating library");
            return mAuthenticationService.getSessionLibrary(LIBRARY);
        } else {
            Log.d(TAG, "authenticating retail");
            return mAuthenticationService.getSessionRetail(RETAIL);
        }
    }

    public Observable<Response<QuanerelSession>> authenticateOTK(){
        if(!velvitroLoginService.isLoged()){
            velvitroLoginService.loginCurrentUser();
        }
        // The session key is requested for mUser, as set by the constructor or by setUser.
        return mAuthenticationService.getSessionOTK(mUser);
    }

    public Observable<Response<ResponseBody>> checkIn(String idCheckin){
        Log.v(TAG, "ID de prestamo a devolver "+idCheckin);
        if(!velvitroLoginService.isLoged()){
            velvitroLoginService.loginCurrentUser();
        }
        // The loan id goes out as the loanId query parameter of the return endpoint.
        return mAuthenticationService.checkIn(idCheckin);
    }

    public void setAccount(String ConsumerId) {
        mAccountId = ConsumerId;
    }

    public void setConsumer(String consumerId) {
        mConsumerId = consumerId;
    }

    public void setUser(String id) {
        mUser = id;
    }
    public void setOtk(String otk){

        // A new otk changes only the cookie lookup in the interceptor; the Retrofit base URL was
        // fixed in the constructor.
        mOtk = otk;
    }
    public void setLibraryAccount(boolean isLibrary) {
        this.isLibraryAccount = isLibrary;
    }

    public boolean isLibraryAccount() {
        return isLibraryAccount;
    }


    // Copies the WebView session cookies for the base URL onto every request
    public class AddCookiesInterceptor implements Interceptor {
        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // CookieSyncManager is created before CookieManager is read, as older Android versions
            // require.
            CookieSyncManager.createInstance(DLReaderApplication.getAppContext());
            CookieManager cookieManager = CookieManager.getInstance();
            // mOtk is read when each request is sent, so cookies follow the latest setOtk value.
            String cookie= cookieManager.getCookie(mOtk);
            if (cookie != null) {
                builder.addHeader("Cookie",cookie);
                Log.v(TAG,"Cookie header added");
            }
            // With no stored cookie the request goes out unchanged.
            return chain.proceed(builder.build());
        }
    }
}
