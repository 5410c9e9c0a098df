package entities

/** A search the patron ran, kept on the device: its text, and the type and parameter of a suggestion. */
data class SearchHistory(
    val query: String,
    val textType: String = "",
    val param: String = "",
)

/** A purchase suggestion the patron made for a catalogue record. */
data class PurchaseSuggestion(
    val id: String,
    val recordId: String,
    val isbn: String,
    val title: String,
    val author: String,
    val status: String,
    val date: Long,
)
