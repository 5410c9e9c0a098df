package filtermodel

/** A search filter: the field ([type]), the value sought and the text it is shown with. */
data class SearchFilter(val type: String, val value: String, val name: String = value)
