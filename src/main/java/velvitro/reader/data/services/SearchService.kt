/*
 * Catalogue search with facets: a paged search, the list of filters, all values of one filter
 * type, and typeahead suggestions. The fixed faceted and lists parameters in the paths go out with
 * every call of those methods, and each filter map entry adds one query parameter. In getSearch
 * the isForYou flag travels as the save parameter and is dropped when null.
 */
package velvitro.reader.data.services

import pj.SearchFilter
import pj.SearchResult
import pj.SearchSuggestion

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface SearchService {
    /**********************************************
               filters
     **********************************************/

    @GET("/opac/api/v2/records?showExperiences=true&faceted=true&lists=false")
    suspend fun getSearch(
        @Query("patronId") patronId: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("order") ordering: String,
        @Query("limitFacetValues") limitFacetValues: Int,
        @Query("save") isForYou: Boolean?,
        @QueryMap filters: Map<String, String>
    ): SearchResult

    @GET("/opac/api/v2/records/filters?showExperiences=true")
    suspend fun getSearchFilters(
        @Query("locale") locale: String,
        @Query("limitFacetValues")
        limitFacetValues: Int
    ): List<SearchFilter>

    /**
     * A null typeFilter makes Retrofit throw, since path values must not be null. A null patronId
     * is left out, and a null key or value in filtersMap also throws.
     */
    @GET("/opac/api/v2/records/filters/{typeFilter}?showExperiences=true&faceted=true&lists=false")
    suspend fun getAllFilters(
        @Path("typeFilter") typeFilter: String?,
        @Query("patronId") patronId: String?,
        @QueryMap filtersMap: Map<String, String>
    ): SearchFilter

    /**********************************************
     *               search suggestions
     **********************************************/
    @GET("/opac/api/v2/records/suggest?showExperiences=true")
    suspend fun getSearchSuggestions(@Query("query") searchKey: String?, @Query("filter") filter: String?): List<SearchSuggestion>
}
