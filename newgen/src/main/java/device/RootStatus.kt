package device

/** Whether the device was found rooted; UNKNOWN when the check could not decide. */
enum class RootStatus { NOT_ROOTED, ROOTED, UNKNOWN }
