/*
 * Gathers most of the app's REST calls against the catalogue backend as Retrofit suspend
 * functions. These cover configuration and footer, login and logout, invitations, checkouts,
 * purchase suggestions, favorites, records and search, ranking, book club, badges and RSS item
 * pages. Several endpoints are declared as Kotlin overloads that hit the same URL and differ in
 * the headers, form fields or body they send, so callers pick a variant by the arguments they
 * have. Methods returning Response keep HTTP failures as values, while the others throw on a
 * non-2xx status.
 */
package velvitro.reader.data.services

import ak.Configuration

import dk.Record

import okhttp3.RequestBody
import okhttp3.ResponseBody

import pj.Badge
import pj.CarrouselItem
import pj.Checkout
import pj.ClientLibrary
import pj.ExternalLinkEvent
import pj.Favorite
import pj.FavoritesPage
import pj.FooterLink
import pj.ForwardedInvitation
import pj.Invitation
import pj.InvitationRequest
import pj.InvitationResponse
import pj.MediaInfo
import pj.Patron
import pj.Ranking
import pj.RecordDetail
import pj.RecordInfo
import pj.RefreshedToken
import pj.RssPage
import pj.ScoreDetail
import pj.SearchResult
import pj.TokenResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

import com.google.gson.JsonObject

import wj.Suggestion

interface RetrofitService {
    /**********************************************
     *               config
     **********************************************/
    @GET("/opac/api/v2/configuration")
    suspend fun getConfiguration(@Query("locale") locale: String): Configuration?

    @GET("/opac/api/v2/configuration")
    suspend fun getConfigurationWithSessions(@Query("locale") locale: String, @Query("patronId") patronId: String?): Configuration

    @GET
    suspend fun getCustomURL(@Url url: String, @Query("format") format: String, @Query("redirect") redirect: String, @Query("extractUrl") extractUrl: String): JsonObject

    /**
     * Only the locale is sent, and the reply is a list of FooterLink.
     */
    @GET("/opac/api/v2/footer")
    suspend fun getFooter(@Query("locale") locale: String): List<FooterLink>

    /********************************************************
     *              clientLibraryBuilder
     ********************************************************/

    @GET("/ClientId/byApp")
    suspend fun getClientLibrariesFilter(@Query("app") app: String?): List<ClientLibrary>

    /**********************************************
    *                 LOGIN / LOGOUT              *
    **********************************************/

    @GET("/opac/api/v2/login/external")
    suspend fun getExternalLoginUrl(
        @Query("type") type: String?,
        @Query("callback") callback: String?,
        @Query("client") client: String?
    ): Response<ResponseBody>

    /**
     * This parameterless logout returns the raw Response, so a failed status does not throw and
     * the caller must check isSuccessful.
     */
    @GET("/opac/api/v2/logout")
    suspend fun logout(): Response<ResponseBody>

    /**
     * This overload passes both tokens as query parameters. Kotlin callers that omit client send
     * client=app, because the default is filled in before Retrofit sees the call.
     */
    @GET("/opac/api/v2/logout")
    suspend fun logout(
        @Query("access_token") access_token: String,
        @Query("refresh_token") refresh_token: String,
        @Query("client") client: String = "app"
    ): Response<ResponseBody>

    /**
     * The username and card id travel as the X-Username and X-Forwarded-For headers, type and
     * client go in the query, and the code object is the JSON body.
     */
    @POST("/opac/api/v2/login/external")
    suspend fun postExternalLogin(
        @Header("X-Username") username: String,
        @Header("X-Forwarded-For") cardId: String,
        @Query("type") type: String,
        @Query("client") client: String,
        @Body code: JsonObject
    ): Patron

    /**
     * The refresh token is sent as a query parameter next to a JSON body, and the reply is parsed
     * as a RefreshedToken.
     */
    @POST("/opac/api/v2/login/external/refresh")
    suspend fun postRefreshExternalToken(
        @Query("client") client: String,
        @Query("refresh_token") refreshToken: String,
        @Body code: JsonObject
    ): RefreshedToken

    /**
     * Sends the given JSON as a PUT to the patron resource, the same URL PatronsService uses for
     * profile updates. The reply is parsed as a Patron.
     */
    @PUT("/opac/api/v2/patrons/{patronId}")
    suspend fun putDeleteAccount(@Path("patronId") patronId: String, @Body data: JsonObject): Patron

    /**
     * In this raw-body variant of the login POST, the caller builds the RequestBody and its
     * content type. The overloads below send form fields instead.
     */
    @POST("/opac/api/v2/login")
    suspend fun loginOtkWithLibrary(@Body libraryLogin: RequestBody): Patron

    /**
     * The login as a form: the user's identifier and password, and the library chosen when the
     * user belongs to several.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/login")
    suspend fun loginOtk(@Field("username") username: String, @Field("password") password: String): Patron

    /**
     * This form variant adds the library field to username and password. All three are non-null,
     * so all three are always sent.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/login")
    suspend fun loginOtkWithLibrary(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("library") library: String
    ): Patron

    /**
     * The external login of the given type with its fields in the body; jwt is left out when null.
     */
    @POST("/opac/api/v2/login/external")
    suspend fun postExternalLogin(
        @Query("type") type: String,
        @Query("jwt") jwt: String?,
        @Body code: JsonObject
    ): Patron

    /**
     * uid, date and hmac are required query parameters, while a null pw is left out of the URL.
     */
    @POST("/opac/api/v2/login/remote")
    suspend fun loginRemote(
        @Query("uid") uid: String,
        @Query("date") date: String,
        @Query("hmac") hmac: String,
        @Query("pw") pw: String?
    ): Patron

    /**
     * A GET whose only input is the code query parameter, which is dropped when null. The reply
     * body is discarded.
     */
    @GET("/opac/api/v2/code/validate")
    suspend fun notifyValidateCode(
        @Query("code") code: String?
    ): Unit

    /**
     * A null credentials value leaves out the Authorization header, and a null grantType leaves
     * out the form field. The request is still sent in both cases.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/token")
    suspend fun refreshToken(
        @Header("Authorization") credentials: String?,
        @Field("grant_type") grantType: String?
    ): TokenResponse?

    /**********************************************
    *                 invitation
    **********************************************/

    @POST("/opac/api/v2/invitations")
    suspend fun sendInvitation(@Body invitation: InvitationRequest): InvitationResponse

    @GET("/opac/api/v2/invitations")
    suspend fun getInvitations(): List<Invitation>

    /**
     * invitationId is an Int, placed in the path.
     */
    @GET("/opac/api/v2/invitations/forward/{invitationId}")
    suspend fun forwardInvitation(@Path("invitationId") invitationId: Int): ForwardedInvitation

    /**
     * Success is read from the Response status, not from an exception. A null identifier leaves
     * the form with no fields.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/login/forgot")
    suspend fun sendRecoverPass(@Field("identifier") identifier: String?): Response<Unit>

    /**********************************************
     *               checkouts
     **********************************************/
    @FormUrlEncoded
    @POST("/opac/api/v2/checkouts/{checkoutId}/renew")
    suspend fun postCheckOutRenew(@Field("patronId") patronId: String?, @Path("checkoutId") checkOutId: Int): Checkout

    /**
     * This overload adds the OAuth-Token header. A null token omits the header, making the call
     * identical to the overload above.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/checkouts/{checkoutId}/renew")
    suspend fun postCheckOutRenew(@Header("OAuth-Token") tokenAccess: String?, @Field("patronId") patronId: String?, @Path("checkoutId") checkOutId: Int): Checkout

    /**
     * Here checkoutId is a String, while the renew calls take it as an Int. A null patronId is
     * dropped from the query.
     */
    @GET("/opac/api/v2/checkouts/{checkoutId}")
    suspend fun getCheckoutById(@Path("checkoutId") checkoutId: String, @Query("patronId") patronId: String?): Checkout

    /**
     * A null profileId makes Retrofit throw before sending, because path values must not be null.
     */
    @GET("/opac/api/v2/patrons/{userId}/checkouts")
    suspend fun getCheckoutLoans(@Path("userId") profileId: String?): List<Checkout>

    /**
     * Same shape and null rule as getCheckoutLoans, but under the patron's library path.
     */
    @GET("/opac/api/v2/patrons/{userId}/library")
    suspend fun getLibraryLoans(@Path("userId") profileId: String?): List<Checkout>

    /**
     * A checkout with its form fields (patronId, from, an optional issueDate) in a map, with or
     * without the OAuth token header; the Rss forms check out one item of the record.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/checkout")
    suspend fun postCheckoutLoan(@Header("OAuth-Token") tokenAccess: String?, @Path("recordId") recordId: String, @FieldMap fields: Map<String, String>): Checkout

    /**
     * In this overload without the OAuth-Token header, each map entry becomes a form field, and a
     * null key or value in the map makes Retrofit throw.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/checkout")
    suspend fun postCheckoutLoan(@Path("recordId") recordId: String, @FieldMap fields: Map<String, String>): Checkout

    /**
     * Checks out the item rhid of the record. Unlike the plain checkout, the item id sits in the
     * path, and the same map rules for fields apply.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/items/{rhid}/checkout")
    suspend fun postCheckoutLoanRss(@Header("OAuth-Token") tokenAccess: String?, @Path("recordId") recordId: String, @Path("rhid") rhid: String, @FieldMap fields: Map<String, String>): Checkout

    /**
     * Header-less form of postCheckoutLoanRss, with the same path and field map.
     */
    @FormUrlEncoded
    @POST("/opac/api/v2/records/{recordId}/items/{rhid}/checkout")
    suspend fun postCheckoutLoanRss(@Path("recordId") recordId: String, @Path("rhid") rhid: String, @FieldMap fields: Map<String, String>): Checkout

    /**********************************************
     *            purchase suggestions
     **********************************************/
    @GET("/opac/api/v2/patrons/{userId}/suggestions")
    suspend fun getPurchaseSuggestions(@Path("userId") patronId: String): List<Suggestion>

    /**
     * Same endpoint as SuggestionsService.deletePurchaseSuggestion, but this version takes the id
     * as an Int.
     */
    @DELETE("/opac/api/v2/patrons/{userId}/suggestions/{id}")
    suspend fun deletePurchaseSuggestion(@Path("userId") patronId: String, @Path("id") id: Int): Suggestion

    /**********************************************
     *            favorites
     **********************************************/
    @GET("/opac/api/v2/patrons/{patronId}/paginated-favorites?showExperiences=true")
    suspend fun getFavorites(@Path("patronId") patronId: String, @Query("offset") offset: Int, @Query("limit") limit: Int): FavoritesPage?

    @DELETE("/opac/api/v2/patrons/{patronId}/favorites")
    suspend fun deleteFavoriteRecord(@Path("patronId") patronId: String, @Query("resourceId") recordId: String): List<Favorite>

    /**
     * Same DELETE URL as deleteFavoriteRecord but without the resourceId query, so the missing
     * filter is the only difference between the two requests.
     */
    @DELETE("/opac/api/v2/patrons/{patronId}/favorites")
    suspend fun deleteAllFavorites(@Path("patronId") patronId: String): List<Favorite>

    /**********************************************
     *            RECORDS
     **********************************************/
    @GET("/opac/api/v2/records/{recordId}/info")
    suspend fun getRecordMediaInfo(@Path("recordId") id: String?,  @Query("format") format: String?, @Query("rssRhId") rhid: String?): List<MediaInfo>

    /**
     * An empty paramsMap sends no extra query parameters; a null key or value inside the map makes
     * Retrofit throw.
     */
    @GET("/opac/api/v2/records/{recordId}/info")
    suspend fun getRecordInfo(@Path("recordId") recordId: String?, @QueryMap paramsMap: HashMap<String, String>): RecordInfo?

    @GET("/opac/api/v2/records/{recordId}")
    suspend fun getRecordBook(@Path("recordId") id: String?): RecordDetail

    /**
     * A page of the catalogue search for a text, of one type, optionally only available or free
     * titles.
     */
    @GET("/opac/api/v2/records?showExperiences=true")
    suspend fun getSearchByFilter(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("query") query: String,
        @Query("type") type: String,
        @Query("available") available: Boolean,
        @Query("free") free: Boolean,
        @Query("order") ordering: String
    ): SearchResult

    /**
     * showExperiences=true is fixed in the path. A null patronId is left out of the query, while
     * locale is always sent.
     */
    @GET("/opac/api/v2/records/collections?showExperiences=true")
    suspend fun getCarrousel(@Query("patronId") patronId: String?, @Query("locale") locale: String): List<CarrouselItem>

    /**
     * showExperiences is a parameter here, chosen by the caller. The reply is a plain list of
     * Record rather than a SearchResult page.
     */
    @GET("/opac/api/v2/records")
    suspend fun getLearningExperiencesAssociated(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("showExperiences") showExperiences: Boolean,
        @Query("query") query: String
    ): List<Record>

    /**
     * The event is posted as JSON, and a null event makes Retrofit throw before sending. The reply
     * is parsed as a Boolean.
     */
    @POST("/opac/api/v2/records/statistics/generic")
    suspend fun postExternalLink(@Body externalLinkEvent: ExternalLinkEvent?): Boolean

    /**********************************************
    *               total_ranking
    **********************************************/
    @GET("/opac/api/v2/patrons/{patronId}/ranking")
    suspend fun getRanking(@Path("patronId") patronId: String?): Ranking

    /**
     * month is optional and is dropped from the query when null, while patronId fills the userId
     * placeholder.
     */
    @GET("/opac/api/v2/patrons/{userId}/scoreDetail")
    suspend fun getScoreDetail(@Path("userId") patronId: String?, @Query("month") month: String?): ScoreDetail

    /**********************************************
    *               BOOK CLUB                     *
    **********************************************/

    @GET("/opac/api/v2/login/bookclub")
    suspend fun getURLBookClub(@Query("patronId") patronId: String): Response<ResponseBody>

    /**
     * token is sent in the OAuth-Token header.
     */
    @GET("/opac/api/v2/auth/token/{userId}")
    suspend fun getBookClubToken(@Path("userId") patronId: String?, @Header("OAuth-Token") token: String): String

    /*************************************************
     *               BADGES                          *
     *************************************************/
    @GET("/opac/api/v2/patrons/{userId}/badges")
    suspend fun getBadges(@Path("userId") patronId: String?): List<Badge>

    /**
     * The patron's picture, as the image bytes.
     */
    @GET("/opac/api/v2/patrons/{userId}/picture")
    suspend fun getUserPicture(@Path("userId") patronId: String): ResponseBody

    /**
     * Gets a page of RSS items for a record.
     */
    @GET("/opac/api/v2/records/{recordId}/items")
    suspend fun getRssItems(
        @Path("recordId") resourceId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): RssPage
}
