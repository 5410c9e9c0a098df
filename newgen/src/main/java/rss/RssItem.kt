package rss

/** An episode of a record's RSS feed; `feedUrl` is the feed it was read from (summary: the description unless given). */
data class RssItem(
    val rhid: String,
    val title: String,
    val description: String,
    val date: String,
    val mediaUrl: String,
    val duration: Long,
    val feedUrl: String,
    val subtitle: String = "",
    val summary: String = description,
)
