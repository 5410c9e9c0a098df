package velvitro.reader.data.exceptions

/** The server refused a request because too many were sent in a short time. */
class TooManyRequestException(message: String? = null) : Exception(message)
