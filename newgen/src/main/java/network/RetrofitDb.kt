/*
 * Builds three Retrofit instances over two OkHttp clients and hands out service proxies from them.
 * plainClient only applies per-call timeouts. client is derived from it with newBuilder, so it
 * shares plainClient's connection pool and runs applyTimeouts first, then authorize. The QuaneRel
 * instance uses plainClient and so never gets a token. Each accessor calls create again, so every
 * call returns a new proxy.
 */
package network

import app.prefs.HandlePreferences
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.create
import velvitro.reader.data.services.*

/**
 * The Retrofit services of the data layer. The library platform's services resolve against
 * [baseUrl], the media player's (`media/…` paths) against [mediaBaseUrl], the audiobook service's
 * against [quaneRelBaseUrl]. Requests to the platform and the media player carry the stored
 * session token; the `CONNECT_TIMEOUT`/`READ_TIMEOUT`/`WRITE_TIMEOUT` headers some services set
 * (milliseconds) become that call's timeouts and are not sent.
 */
class RetrofitDb(
    baseUrl: String,
    mediaBaseUrl: String,
    quaneRelBaseUrl: String,
    private val handlePreferences: HandlePreferences,
) {
    private val plainClient = OkHttpClient.Builder().addInterceptor(::applyTimeouts).build()
    // Interceptors run in the order they are added, so the timeout headers are removed before the
    // token is set.
    private val client = plainClient.newBuilder().addInterceptor(::authorize).build()

    // Retrofit rejects a base URL whose path does not end in '/', which would make this
    // constructor throw.
    private val platform = retrofit(baseUrl, client)
    private val media = retrofit(mediaBaseUrl, client)
    private val quaneRel = retrofit(quaneRelBaseUrl, plainClient)

    fun deactivateService(): ActivationService = platform.create()
    fun annotationsService(): AnnotationsService = platform.create()
    fun bookClubService(): BookClubService = platform.create()
    fun bookClubSessionService(): BookClubSessionService = platform.create()
    fun careerPlanService(): CareerPlanService = platform.create()
    fun challengesService(): ChallengesService = platform.create()
    fun eventsService(): EventsService = platform.create()
    fun favoriteService(): FavoriteService = platform.create()
    fun followService(): FollowService = platform.create()
    fun historyService(): HistoryService = platform.create()
    fun holdService(): HoldService = platform.create()
    fun lastReadingService(): LastReadingService = platform.create()
    fun libraryNetworkService(): LibraryNetworkService = platform.create()
    fun libraryService(): LibraryService = platform.create()
    fun mediaService(): MediaService = media.create()
    fun notificationsService(): NotificationsService = platform.create()
    fun nubePlayerService(): NubePlayerService = media.create()
    fun onboardingService(): OnboardingService = platform.create()
    fun partnerLibraryService(): PartnerLibraryService = platform.create()
    fun patronsService(): PatronsService = platform.create()
    fun quaneRelService(): QuaneRelService = quaneRel.create()
    fun recordService(): RecordService = platform.create()
    fun retrofitService(): RetrofitService = platform.create()
    fun searchService(): SearchService = platform.create()
    fun statisticsService(): StatisticsService = platform.create()
    fun suggestionsService(): SuggestionsService = platform.create()
    fun userGroupsService(): UserGroupsService = platform.create()
    fun userListService(): UserListsService = platform.create()

    private fun retrofit(url: String, client: OkHttpClient) = Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /** Adds the stored access token unless the request already carries an Authorization. */
    private fun authorize(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Read on every request, so a token saved after login or refresh is used without
        // rebuilding the clients.
        val token = handlePreferences.token()?.accessToken()
        // A missing or empty token, or an Authorization the service set itself, sends the request
        // unchanged.
        if (token.isNullOrEmpty() || request.header(AUTHORIZATION) != null) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header(AUTHORIZATION, "Bearer $token").build())
    }

    private fun applyTimeouts(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var timed = chain
        // A header "READ_TIMEOUT: 60000" gives this call a 60-second read timeout; a value that is
        // not an Int is ignored.
        request.header(CONNECT_TIMEOUT)?.toIntOrNull()?.let { timed = timed.withConnectTimeout(it, TimeUnit.MILLISECONDS) }
        request.header(READ_TIMEOUT)?.toIntOrNull()?.let { timed = timed.withReadTimeout(it, TimeUnit.MILLISECONDS) }
        request.header(WRITE_TIMEOUT)?.toIntOrNull()?.let { timed = timed.withWriteTimeout(it, TimeUnit.MILLISECONDS) }
        // The timeout headers are always stripped, unparsable ones too, so the server never sees
        // them.
        val sent = request.newBuilder()
            .removeHeader(CONNECT_TIMEOUT).removeHeader(READ_TIMEOUT).removeHeader(WRITE_TIMEOUT)
            .build()
        // Proceeding on timed makes the new timeouts apply to this call only.
        return timed.proceed(sent)
    }

    private companion object {
        const val AUTHORIZATION = "Authorization"
        const val CONNECT_TIMEOUT = "CONNECT_TIMEOUT"
        const val READ_TIMEOUT = "READ_TIMEOUT"
        const val WRITE_TIMEOUT = "WRITE_TIMEOUT"
    }
}
