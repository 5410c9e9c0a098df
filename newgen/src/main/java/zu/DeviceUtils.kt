/*
 * Makes device.DeviceUtils reachable under this package's name, as the very same type.
 */
package zu

typealias DeviceUtils = device.DeviceUtils
