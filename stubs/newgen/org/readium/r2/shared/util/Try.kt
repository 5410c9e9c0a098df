/* Stand-in for the Readium Kotlin toolkit 2.x (readium-shared, org.readium.r2.shared.util.Try). */
package org.readium.r2.shared.util

/** A result: a success value or a failure. */
sealed class Try<out S, out F : Throwable> {
    class Success<S>(val value: S) : Try<S, Nothing>()
    class Failure<F : Throwable>(val exception: F) : Try<Nothing, F>()

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): S? = (this as? Success)?.value
    fun exceptionOrNull(): F? = (this as? Failure)?.exception

    companion object {
        fun <S> success(value: S): Try<S, Nothing> = Success(value)
        fun <F : Throwable> failure(exception: F): Try<Nothing, F> = Failure(exception)
    }
}
