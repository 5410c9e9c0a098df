package searchtype

/** The search field's type: the same concept as the search screen's models.SearchTypeUi. */
typealias SearchType = models.SearchTypeUi
