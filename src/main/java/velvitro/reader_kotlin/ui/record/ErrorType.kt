/*
 * A plain list of error kinds; the constants have no fields or behavior and carry only their
 * names.
 */
package velvitro.reader_kotlin.ui.record

/** An error the record screen reports with a message (opening or downloading a resource). */
enum class ErrorType {
    OPEN_RESOURCE, DOWNLOAD_IN_PROGRESS, NO_ACCESS, NO_LICENSE, NOT_AVAILABLE, GENERIC, NO_INTERNET_NO_STREAMING
}
