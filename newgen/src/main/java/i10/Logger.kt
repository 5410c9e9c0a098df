package i10

typealias Logger = timber.log.Timber
