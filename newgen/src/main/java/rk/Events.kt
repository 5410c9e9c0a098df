/*
 * Gives rk code local names for the domain's event types.
 */
package rk

typealias Event = velvitro.reader.domain.events.Event
typealias EventDay = velvitro.reader.domain.events.EventItem
typealias ReminderType = velvitro.reader.domain.events.ReminderTime
