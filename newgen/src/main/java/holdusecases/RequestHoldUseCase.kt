/*
 * Places a hold and reports the outcome as a value instead of throwing.
 */
package holdusecases

import errors.ErrorText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import library.Hold
import remote.DataSource
import velvitro.reader.utils.network.exceptions.ResponseException

/**
 * Places a hold on a record (of one issue date, [externalId], when given) for the signed-in
 * patron, asked from [from]. The platform takes no terms, so [terms] is not sent.
 */
class RequestHoldUseCase(private val dataSource: DataSource) {
    /**
     * Success carries the hold the call returned; OnError carries the error's text.
     */
    sealed class RequestHoldResult {
        data class Success(val hold: Hold) : RequestHoldResult()
        data class OnError(val error: ErrorText, val responseException: ResponseException? = null) : RequestHoldResult()
    }

    /**
     * Any error of the request becomes OnError with its message; the ResponseException is kept
     * only when the error is one.
     */
    operator fun invoke(recordId: String, externalId: String?, terms: String?, from: String): Flow<RequestHoldResult> =
        flow<RequestHoldResult> { emit(RequestHoldResult.Success(dataSource.requestHold(recordId, externalId, from))) }
            .catch { emit(RequestHoldResult.OnError(ErrorText.of(it), it as? ResponseException)) }
}
