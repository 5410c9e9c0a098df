/*
 * Lets this package refer to the one-shot event wrapper as Event.
 */
package extensions

typealias Event<T> = event.Event<T>
