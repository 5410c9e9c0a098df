package pk

/** One way to sign in to a library: its label, the login type the server knows it by and its page. */
data class ClientLoginOption(val name: String, val type: String, val url: String)
