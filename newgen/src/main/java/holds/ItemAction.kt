package holds

/** What the patron did with a physical copy. */
enum class ItemAction { HOLD, CANCEL_HOLD }
