/*
 * Reads and uploads usage statistics under the Admin REST path: per-user summaries for ebooks,
 * video, SCORM and audio, plus batches of events recorded offline. The upload calls return
 * Response<Unit>, so the caller decides from the status whether a batch was accepted. A null user
 * is left out of the query.
 */
package velvitro.reader.data.services

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import vj.AudioStatsOffline
import vj.EbookStats
import vj.EbookStatsOffline
import vj.StatsSummary

interface StatisticsService {

    /**
     * Ebook stats have their own EbookStats type, while video, SCORM and audio share StatsSummary.
     */
    @GET("/Admin/rest/v1/StatisticsExternal/readings/stats")
    suspend fun getStatisticsEbook(@Query("user") user: String?): EbookStats

    @GET("/Admin/rest/v1/StatisticsExternal/video/stats")
    suspend fun getStatisticsVideo(@Query("user") user: String?): StatsSummary

    @GET("/Admin/rest/v1/StatisticsExternal/scorm/stats")
    suspend fun getStatisticsScorm(@Query("user") user: String?): StatsSummary

    @GET("/Admin/rest/v1/StatisticsExternal/audio/stats")
    suspend fun getStatisticsAudio(@Query("user") user: String?): StatsSummary

    @POST("/Admin/rest/v1/StatisticsExternal/audio/stats_offline")
    suspend fun postAudioEventsOffLine(@Body statsEvents: AudioStatsOffline?): Response<Unit>

    /**
     * Video offline events use the AudioStatsOffline body type, the same as the audio upload
     * above.
     */
    @POST("/Admin/rest/v1/StatisticsExternal/video/stats_offline")
    suspend fun postVideoEventsOffLine(@Body statsEvents: AudioStatsOffline?): Response<Unit>

    @POST("/Admin/rest/v1/StatisticsExternal/readings/stats_offline")
    suspend fun postEBookEventsOffLine(@Body statsOfflineArray: EbookStatsOffline?): Response<Unit>
}
