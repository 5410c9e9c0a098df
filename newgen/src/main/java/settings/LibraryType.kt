package settings

/** The library's customer type, under the name the search screen reads it. */
typealias LibraryType = configuration.CustomerType
