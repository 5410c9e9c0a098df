/*
 * Lets this package name the information load type as InformationType.
 */
package information

typealias InformationType = loadtype.InformationLoadType
