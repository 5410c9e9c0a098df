package ep

/** When the bookshelf downloads a new loan: always at once, never (the reader downloads by hand), or asks each time. */
enum class DownloadMode { ALWAYS, NEVER, ASK }
