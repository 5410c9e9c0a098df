/*
 * Two names in this package for the same device.DeviceUtils type.
 */
package mp

typealias DeviceUtils = device.DeviceUtils

typealias DeviceHelper = device.DeviceUtils
