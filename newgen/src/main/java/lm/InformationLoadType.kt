/*
 * Lets code in this package use loadtype.InformationLoadType by its simple name.
 */
package lm

typealias InformationLoadType = loadtype.InformationLoadType
