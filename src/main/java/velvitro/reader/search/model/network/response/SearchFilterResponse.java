package velvitro.reader.search.model.network.response;

/**
 * A search filter of the library as the platform sends it, kept in the preferences as JSON.
 */
public class SearchFilterResponse {
}
