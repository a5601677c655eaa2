package app.rial.sdk.network

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * Retry manager with exponential backoff and circuit breaker pattern.
 *
 * Features:
 * - Exponential backoff with jitter
 * - Configurable retry policies
 * - Circuit breaker pattern that blocks requests after repeated failures
 */
class RetryManager(
    private val maxRetries: Int = 3,
    private val initialDelayMs: Long = 1000,
    private val maxDelayMs: Long = 30000,
    private val backoffMultiplier: Double = 2.0
) {
    /**
     * These instances are shared, so every caller using one also shares its failure count and
     * circuit state.
     */
    companion object {
        private const val TAG = "RetryManager"

        /**
         * Default retry manager with standard configuration.
         */
        val DEFAULT = RetryManager()

        /**
         * Aggressive retry configuration.
         */
        val AGGRESSIVE = RetryManager(
            maxRetries = 5,
            initialDelayMs = 500
        )

        /**
         * Conservative retry configuration.
         */
        val CONSERVATIVE = RetryManager(
            maxRetries = 2,
            initialDelayMs = 2000
        )
    }

    // Circuit breaker state, shared by the threads that use one instance: the count changes under
    // this instance's lock
    @Volatile private var consecutiveFailures = 0
    @Volatile private var circuitOpen = false
    @Volatile private var circuitOpenTime = 0L
    private val circuitResetTimeMs = 60000L // 1 minute

    /**
     * Execute an operation with retry and backoff.
     *
     * @param operation The suspending operation to execute
     * @param shouldRetry Function to determine if an error should trigger retry
     * @param onRetry Optional callback when retry happens
     * @return Result containing the operation result or last error
     */
    suspend fun <T> executeWithRetry(
        operation: suspend () -> T,
        shouldRetry: (Exception) -> Boolean = { true },
        onRetry: ((attempt: Int, delayMs: Long, error: Exception) -> Unit)? = null
    ): Result<T> {
        // Check circuit breaker
        if (circuitOpen) {
            // The window must be strictly exceeded, so a call exactly 60 000 ms after opening is
            // still blocked.
            if (System.currentTimeMillis() - circuitOpenTime > circuitResetTimeMs) {
                // Reset circuit breaker
                Log.i(TAG, "Circuit breaker reset - attempting request")
                // consecutiveFailures is not cleared here, so one more failed call pushes it past
                // the threshold and reopens the circuit at once.
                circuitOpen = false
            } else {
                Log.w(TAG, "Circuit breaker open - request blocked")
                // A blocked call returns without running the operation even once.
                return Result.failure(CircuitBreakerOpenException("Too many consecutive failures. Please wait."))
            }
        }

        var lastException: Exception? = null

        // The range is inclusive, so there are maxRetries + 1 attempts: 4 with the defaults.
        for (attempt in 0..maxRetries) {
            try {
                val result = operation()
                // Success - reset failure counter
                consecutiveFailures = 0
                return Result.success(result)
            } catch (e: CancellationException) {
                // A cancelled caller is no failed attempt
                throw e
            } catch (e: Exception) {
                lastException = e
                Log.w(TAG, "Attempt ${attempt + 1}/${maxRetries + 1} failed: ${e.message}")

                // A failure is counted once per call, on the last attempt or on a non-retryable
                // error, not once per attempt.
                if (attempt < maxRetries && shouldRetry(e)) {
                    // Calculate delay with exponential backoff and jitter
                    val baseDelay = initialDelayMs * backoffMultiplier.pow(attempt)
                    // With defaults, attempt 0 waits 1000–1199 ms and attempt 2 waits 4000–4799
                    // ms; maxDelayMs caps the total at 30 000.
                    val jitter = Random.nextLong(0, (0.2 * baseDelay).toLong())
                    val delay = min((baseDelay + jitter).toLong(), maxDelayMs)

                    Log.i(TAG, "Retrying in ${delay}ms (attempt ${attempt + 2}/${maxRetries + 1})")
                    onRetry?.invoke(attempt + 1, delay, e)

                    delay(delay)
                } else {
                    // Max retries reached or error is not retryable
                    synchronized(this) { consecutiveFailures++ }

                    // Check if we should open circuit breaker
                    if (consecutiveFailures >= 5) {
                        Log.e(TAG, "Opening circuit breaker after $consecutiveFailures consecutive failures")
                        // This opens after five consecutive failed calls; any success in between
                        // restarts the count.
                        circuitOpen = true
                        circuitOpenTime = System.currentTimeMillis()
                    }

                    break
                }
            }
        }

        // lastException is null only when the loop never runs, which needs a negative maxRetries.
        return Result.failure(lastException ?: Exception("Unknown error"))
    }

    /**
     * Execute with retry and return detailed result.
     */
    suspend fun <T> executeWithRetryResult(
        operation: suspend () -> T,
        shouldRetry: (Exception) -> Boolean = { true },
        onRetry: ((attempt: Int, delayMs: Long, error: Exception) -> Unit)? = null
    ): RetryResult<T> {
        val result = executeWithRetry(operation, shouldRetry, onRetry)
        return result.fold(
            onSuccess = { RetryResult.Success(it) },
            onFailure = { error ->
                if (error is CircuitBreakerOpenException) {
                    RetryResult.CircuitBreakerOpen(error.message ?: "Circuit breaker open")
                } else {
                    // The count is the configured maximum, even when shouldRetry stopped the
                    // retries earlier.
                    RetryResult.Failed(error as Exception, maxRetries + 1)
                }
            }
        )
    }

    /**
     * Calculate delay for a specific attempt number.
     */
    fun calculateDelay(attempt: Int): Long {
        // There is no jitter here, so this is the smallest delay executeWithRetry would wait.
        val baseDelay = initialDelayMs * backoffMultiplier.pow(attempt)
        return min(baseDelay.toLong(), maxDelayMs)
    }

    /**
     * Reset the circuit breaker manually.
     */
    fun reset() {
        consecutiveFailures = 0
        circuitOpen = false
        circuitOpenTime = 0L
    }

    /**
     * Check if circuit breaker is currently open.
     */
    fun isCircuitOpen(): Boolean = circuitOpen

    /**
     * Get time remaining until circuit breaker resets.
     */
    fun getCircuitResetTimeRemaining(): Long {
        // The circuit closes only inside executeWithRetry, so it can stay open after the window
        // has elapsed.
        if (!circuitOpen) return 0
        val elapsed = System.currentTimeMillis() - circuitOpenTime
        return maxOf(0, circuitResetTimeMs - elapsed)
    }
}
