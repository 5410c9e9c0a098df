/*
 * Gives analytics.Analytics two names in the tracking package.
 */
package tracking

typealias Analytics = analytics.Analytics

typealias AnalyticsTracker = analytics.Analytics
