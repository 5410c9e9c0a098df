package visibility

/** Which optional items of the "more" menu show. */
data class ShowItems(val introduction: Boolean = false)
