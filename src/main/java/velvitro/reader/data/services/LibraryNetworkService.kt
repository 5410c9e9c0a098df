/*
 * Declares one GET that fetches a single loan by checkout id and sends the patron id as a query
 * parameter.
 */
package velvitro.reader.data.services

import pj.Loan
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface LibraryNetworkService {

    @GET("/opac/api/v2/checkouts/{checkoutId}")
    suspend fun getLoanByCheckoutId(
        @Path("checkoutId") checkoutId: String,
        @Query("patronId") patronId: String): Loan
}
