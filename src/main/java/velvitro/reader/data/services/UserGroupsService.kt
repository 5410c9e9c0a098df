/*
 * Fetches a patron's groups as one UserGroup result.
 */
package velvitro.reader.data.services

import pj.UserGroup

import retrofit2.http.GET
import retrofit2.http.Path

interface UserGroupsService {
    @GET("/opac/api/v2/group/{userId}/groups")
    suspend fun getUserGroups(@Path("userId") patronId: String): UserGroup
}
