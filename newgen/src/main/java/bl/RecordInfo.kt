/*
 * Package bl's name for records.RecordInfo; both refer to one class.
 */
package bl

typealias RecordInfo = records.RecordInfo
