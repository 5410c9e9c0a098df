/*
 * Gives stats.StatsHelper a name in this package, with no code of its own.
 */
package qt

typealias StatsHelper = stats.StatsHelper
