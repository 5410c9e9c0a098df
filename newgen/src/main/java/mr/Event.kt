/*
 * Gives this package the name Event for event.Event, the same type.
 */
package mr

typealias Event<T> = event.Event<T>
