/*
 * Retrofit interface of four GET endpoints relative to the client's base URL, each returning an
 * Observable of the full Response so callers can inspect the status. The two authorize calls fix
 * account_id in the path and add account_type as a query.
 */
package es.velvitro.odiloapp.quanerel;

import com.squareup.okhttp.ResponseBody;

import retrofit.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface AuthenticationService {
    @GET("authorize?account_id=demoretail")
    Observable<Response<QuanerelSession>> getSessionRetail(@Query("account_type") String account_type);

    @GET("authorize?account_id=4444")
    Observable<Response<QuanerelSession>> getSessionLibrary(@Query("account_type") String account_type);

    @GET("LoanService/quanerel/session-key/{username}")
    Observable<Response<QuanerelSession>> getSessionOTK(@Path("username") String username);

    @GET("LoanService/Return_Loan")
    Observable<Response<ResponseBody>> checkIn(@Query("loanId") String loanId);

}
