/*
 * Carries the message and raw body of an error response and parses the body once, at construction,
 * into error.
 */
package velvitro.reader.utils.network.exceptions

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * A request the platform answered with an error status. [body] is the error body; the platform's
 * JSON error in it (`{"typeError": …, "message": …}`) becomes [error].
 */
class ResponseException(message: String?, val body: String?) : Exception(message) {

    val error: ResponseError = parse(body)

    data class ResponseError(val typeError: String = "", val message: String = "")

    private companion object {
        // A null or empty body gives ResponseError() with both fields "". A body Gson can't read
        // as that object, such as plain text, becomes the message with typeError "".
        fun parse(body: String?): ResponseError = try {
            body?.let { Gson().fromJson(it, ResponseError::class.java) } ?: ResponseError()
        } catch (e: JsonParseException) {
            ResponseError(message = body ?: "")
        }
    }
}
