/*
 * Two names for the same analytics.Analytics type, usable interchangeably.
 */
package ww

typealias Analytics = analytics.Analytics

typealias AnalyticsTracker = analytics.Analytics
