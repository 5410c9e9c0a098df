/*
 * Declares the calls for a reader's annotations on one book. The GET lists annotations by library,
 * user and resource, and POST, PUT and DELETE work on single annotations by id. The paths have no
 * leading slash, so Retrofit resolves them against the base URL's path rather than the host root.
 */
package velvitro.reader.data.services

import pf.StatusResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import uj.Annotation

interface AnnotationsService {

    @GET("api/v3/libraries/{libraryId}/users/{userId}/books/{resourceId}/annotations")
    suspend fun getAnnotations(
        @Path("libraryId") libraryId: String,
        @Path("userId") userId: String,
        @Path("resourceId") resourceId: String
    ): List<Annotation>


    @POST("api/v3/annotations")
    suspend fun postAnnotation(
        @Body body: Annotation
    ): Annotation


    /**
     * Returns the server's StatusResponse rather than the deleted annotation.
     */
    @DELETE("api/v3/annotations/{annotationId}")
    suspend fun deleteAnnotation(
        @Path("annotationId") annotationId: String
    ): StatusResponse


    @PUT("api/v3/annotations/{annotationId}")
    suspend fun updateAnnotation(
        @Path("annotationId") annotationId: String,
        @Body body: Annotation
    ): Annotation
}
