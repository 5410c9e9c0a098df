package pk

typealias Configuration2 = configuration.Configuration
