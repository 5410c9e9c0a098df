/*
 * Lets this package name the one-shot event wrapper simply as Event.
 */
package events

typealias Event<T> = event.Event<T>
