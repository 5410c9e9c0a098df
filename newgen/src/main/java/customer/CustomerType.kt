package customer

typealias CustomerType = configuration.CustomerType
