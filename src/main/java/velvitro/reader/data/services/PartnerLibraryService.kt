/*
 * Declares the Retrofit suspend calls for reading progress, device registration and book
 * annotations. Each path starts with a slash, so it resolves from the host root of the base URL.
 * Calls that return a model or Unit throw on a non-2xx status. postAnnotation returns the Response
 * instead, so its caller must read the status itself.
 */
package velvitro.reader.data.services

import pj.DeviceRegistration
import pj.LastReading

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import uj.Annotation

interface PartnerLibraryService {
    /**********************************************
      in: actions for update last uses
    **********************************************/
    @GET("/lastReadings/v3/{libraryId}/{userId}")
    suspend fun getLastReading(
        @Path("libraryId") libraryId: String,
        @Path("userId") patronId: String,
        @Query("bookIds") bookIds: List<String>?
    ): List<LastReading>

    @POST("/api/v2/devices")
    suspend fun postRegistrationDevice(@Body registrationDevice: DeviceRegistration?): Unit

    @POST("/lastReadings/v3")
    suspend fun postLastUses(@Body lastReading: LastReading?): Unit

    @GET("/api/v3/libraries/{libraryId}/users/{userId}/books/{resourceId}/annotations")
    suspend fun getAnnotationsFromBookId(
        @Path("libraryId") libraryId: String,
        @Path("userId") userId: String,
        @Path("resourceId") bookId: String
    ): List<Annotation>

    /**
     * Returning Response<Unit> turns a failing status into an unsuccessful response rather than an
     * exception.
     */
    @POST("/api/v3/annotations")
    suspend fun postAnnotation(@Body annotation: Annotation?): Response<Unit>

    @PUT("/api/v3/annotations/{annotationId}")
    suspend fun putAnnotation(
        @Path("annotationId") annotationId: String,
        @Body annotation: Annotation?
    ): Unit

    @DELETE("/api/v3/annotations/{annotationId}")
    suspend fun deleteAnnotation(@Path("annotationId") annotationId: String): Unit
}
