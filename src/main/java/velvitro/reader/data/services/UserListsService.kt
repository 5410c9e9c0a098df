/*
 * Manages patron reading lists: fetch one list or a page of a patron's lists, query public lists,
 * create and edit lists, and add or remove records. Create, edit and add send their entries from a
 * map as form fields.
 */
package velvitro.reader.data.services

import pj.RecordListResult
import pj.UserList

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import com.google.gson.JsonArray

interface UserListsService {
    @GET("/opac/api/v2/lists/{listId}")
    suspend fun getList(@Path("listId") listId: Int): UserList?

    @GET("/opac/api/v2/patrons/{userId}/lists?showExperiences=true")
    suspend fun getUserLists(@Path("userId") patronId: String, @Query("offset") offset: Int, @Query("limit") limit: Int): List<UserList>

    /**
     * This POST pages public lists through the offset and limit query parameters while the JSON
     * array goes as the body. The reply is declared as Any?.
     */
    @POST("/opac/api/v2/lists")
    suspend fun getPublicList(@Query("offset") offset: Int, @Query("limit") limit: Int, @Body queryDTO: JsonArray?
    ): Any?

    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{patronId}/lists")
    suspend fun postUserList(@Path("patronId") patronsId: String, @FieldMap paramsMap: HashMap<String, Any>): UserList

    @FormUrlEncoded
    @POST("/opac/api/v2/patrons/{patronsId}/lists/{listId}")
    suspend fun postRecordToList(@Path("patronsId") patronsId: String?, @Path("listId") listId: Int, @FieldMap paramsMap: HashMap<String, String>?): RecordListResult

    /**
     * resourcesIds is a single string sent as the ids query parameter, so several records must
     * already be combined into it.
     */
    @DELETE("/opac/api/v2/patrons/{patronsId}/lists/{listId}/items")
    suspend fun deleteRecordsFromList(@Path("patronsId") patronsId: String, @Path("listId") listId: Int, @Query("ids") resourcesIds: String): Unit

    /**
     * Removes one record, whose id is an Int in the path, and returns a RecordListResult rather
     * than Unit.
     */
    @DELETE("/opac/api/v2/patrons/{patronsId}/lists/{listId}/items/{recordId}")
    suspend fun deleteRecordFromList(@Path("patronsId") patronsId: String, @Path("listId") listId: Int, @Path("recordId") recordId: Int): RecordListResult

    /**
     * Edits the list with the map entries as form fields. Retrofit turns each Any value into a
     * string through its converter.
     */
    @FormUrlEncoded
    @PUT("/opac/api/v2/patrons/{patronId}/lists/{listId}")
    suspend fun putUserList(@Path("patronId") patronId: String, @Path("listId") listId: Int, @FieldMap paramsMap: HashMap<String, Any>): UserList?

    @DELETE("/opac/api/v2/patrons/{patronId}/lists/{listId}")
    suspend fun deleteUserList(@Path("patronId") patronId: String, @Path("listId") listId: Int): UserList?
}
