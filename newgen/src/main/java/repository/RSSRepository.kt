package repository

import model.RSSItem
import remote.DataSource

/** The episodes of a record's RSS feed, read from the server a page at a time. */
class RSSRepository(private val dataSource: DataSource) {
    /** Up to [limit] episodes of the record's feed, starting after the first [offset]. */
    suspend fun getRssItems(recordId: String, limit: Int, offset: Int): List<RSSItem> =
        dataSource.getRssItem(recordId, limit, offset)
}
