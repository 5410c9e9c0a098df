package quanerel

import records.FindAwayDataInfo

/** The audiobook service's ids for playing a title (licence, account, content). */
typealias QuanerelLicense = FindAwayDataInfo

/**
 * An audiobook of the Quanerel service as the device keeps it: its id, the licence to play it (null
 * until it is fetched) and its chapters in playing order.
 */
data class QuanerelInfo(
    val id: String,
    val license: QuanerelLicense?,
    val chapters: List<Chapter>
) {
    /** duration in ms; part and chapterNumber name the chapter to the audio engine. */
    data class Chapter(
        val title: String?,
        val duration: Long,
        val part: Int,
        val chapterNumber: Int
    )
}
