package pf

/** The status body the platform answers deletions and updates with. */
data class StatusResponse(val status: String = "", val message: String = "")
