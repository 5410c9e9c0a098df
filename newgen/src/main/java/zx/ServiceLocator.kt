package zx

/** Koin's Java-side lookup (inject/get by class), under the name the app's views use. */
typealias ServiceLocator = org.koin.java.KoinJavaComponent
