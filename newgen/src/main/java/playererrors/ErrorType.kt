package playererrors

/** The player's error, under the name this package gives it. */
typealias ErrorType = player.PlayerError
