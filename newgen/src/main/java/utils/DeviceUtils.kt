/*
 * Makes device.DeviceUtils reachable under the utils package name.
 */
package utils

typealias DeviceUtils = device.DeviceUtils
