/*
 * Models the three outcomes of a retried call; because the hierarchy is sealed, the when in fold
 * covers every case with no else branch.
 */
package app.rial.sdk.network

/**
 * Result type for retry operations.
 */
sealed class RetryResult<out T> {
    data class Success<T>(val value: T) : RetryResult<T>()
    /**
     * executeWithRetryResult fills attempts with maxRetries + 1 even when a non-retryable error
     * ended the loop sooner.
     */
    data class Failed(val exception: Exception, val attempts: Int) : RetryResult<Nothing>()
    data class CircuitBreakerOpen(val message: String) : RetryResult<Nothing>()

    fun isSuccess(): Boolean = this is Success

    fun getOrNull(): T? = when (this) {
        is Success -> value
        else -> null
    }

    /**
     * Also null for CircuitBreakerOpen, which carries only a message.
     */
    fun exceptionOrNull(): Exception? = when (this) {
        is Failed -> exception
        else -> null
    }

    inline fun <R> fold(
        onSuccess: (T) -> R,
        onFailed: (Failed) -> R,
        onCircuitOpen: (CircuitBreakerOpen) -> R
    ): R = when (this) {
        is Success -> onSuccess(value)
        is Failed -> onFailed(this)
        is CircuitBreakerOpen -> onCircuitOpen(this)
    }
}
