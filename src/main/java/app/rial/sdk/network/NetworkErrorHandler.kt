/*
 * Turns network failures into NetworkError values that carry a category, a user-facing message,
 * technical details, a retry flag and a suggested action. handleError classifies thrown exceptions
 * by their runtime type, and handleHttpError classifies response status codes. getNetworkStatus
 * reads the active network's transports from ConnectivityManager, and isNetworkAvailable is
 * derived from it. The only state held is the Context, so the methods are independent and can be
 * called in any order.
 */
package app.rial.sdk.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Handles network errors and provides user-friendly error messages
 */
class NetworkErrorHandler(private val context: Context) {
    
    companion object {
        /**
         * Log tag used for the error entry that handleError writes on every call.
         */
        private const val TAG = "NetworkErrorHandler"
    }

    /**
     * Get user-friendly error message from exception
     */
    fun handleError(exception: Exception): NetworkError {
        // Every exception is logged at error level with its full stack trace before it is
        // classified, so the technical cause survives even when callers show only the short
        // message.
        Log.e(TAG, "Network error occurred: ${exception.javaClass.simpleName}", exception)
        
        // The order of the branches matters because UnknownHostException, SocketTimeoutException,
        // ConnectException and SSLException are all IOException subclasses. The broad IOException
        // branch has to stay after them, or it would catch these exceptions first and they would
        // never reach their specific types.
        return when (exception) {
            is UnknownHostException -> {
                // A failed host lookup is treated as lost connectivity and marked retryable, since
                // it often clears once a connection returns.
                NetworkError(
                    type = ErrorType.NO_INTERNET,
                    message = "Unable to reach server. Please check your internet connection.",
                    technicalDetails = "DNS resolution failed: ${exception.message}",
                    isRetryable = true,
                    suggestedAction = "Check WiFi or mobile data connection"
                )
            }
            
            is SocketTimeoutException -> {
                // Timeouts are retryable because the server may simply be slow under load.
                NetworkError(
                    type = ErrorType.TIMEOUT,
                    message = "Request timed out. The server may be busy.",
                    technicalDetails = "Socket timeout: ${exception.message}",
                    isRetryable = true,
                    suggestedAction = "Try again in a few moments"
                )
            }
            
            is ConnectException -> {
                // A refused connection usually means nothing is listening on the server side, so
                // it is retryable later rather than immediately.
                NetworkError(
                    type = ErrorType.CONNECTION_FAILED,
                    message = "Could not connect to server.",
                    technicalDetails = "Connection refused: ${exception.message}",
                    isRetryable = true,
                    suggestedAction = "Server may be down. Try again later."
                )
            }
            
            is SSLException -> {
                // This is the only exception branch marked not retryable, because a TLS failure is
                // not expected to clear on its own when the request is repeated.
                NetworkError(
                    type = ErrorType.SSL_ERROR,
                    message = "Secure connection failed.",
                    technicalDetails = "SSL/TLS error: ${exception.message}",
                    isRetryable = false,
                    suggestedAction = "Contact support if this persists"
                )
            }
            
            is IOException -> {
                // A connection reset is recognised only by the text "ECONNRESET" inside the
                // exception message. A null message falls back to false through the elvis
                // operator, so the exception is classified as a generic IO_ERROR instead of
                // throwing.
                when {
                    (exception.message?.contains("ECONNRESET") ?: false) -> {
                        NetworkError(
                            type = ErrorType.CONNECTION_RESET,
                            message = "Connection was interrupted.",
                            technicalDetails = "Connection reset: ${exception.message}",
                            isRetryable = true,
                            suggestedAction = "Please try again"
                        )
                    }
                    else -> {
                        NetworkError(
                            type = ErrorType.IO_ERROR,
                            message = "Network communication error.",
                            technicalDetails = "I/O error: ${exception.message}",
                            isRetryable = true,
                            suggestedAction = "Check your connection and try again"
                        )
                    }
                }
            }
            
            else -> {
                // Any exception that is not an IOException ends up here, for example an
                // IllegalStateException. The class name is added to technicalDetails because the
                // category alone does not identify the cause.
                NetworkError(
                    type = ErrorType.UNKNOWN,
                    message = "An unexpected error occurred.",
                    technicalDetails = "${exception.javaClass.simpleName}: ${exception.message}",
                    isRetryable = true,
                    suggestedAction = "Please try again"
                )
            }
        }
    }

    /**
     * Get user-friendly message for HTTP status codes
     */
    fun handleHttpError(statusCode: Int, responseBody: String?): NetworkError {
        // A null responseBody is replaced by a default reason phrase in technicalDetails. For
        // example, handleHttpError(404, null) gives "HTTP 404: Not Found". Codes that match no
        // branch fall to UNKNOWN, and their retry flag is statusCode >= 500. So a 302 is not
        // retryable, while a 600 is. Codes from 500 to 599 never reach that fallback because the
        // range branch above catches them.
        return when (statusCode) {
            // Client errors other than 408 and 429 are not retryable, because sending the same
            // request again would fail the same way.
            400 -> NetworkError(
                type = ErrorType.BAD_REQUEST,
                message = "Invalid request. Please check your input.",
                technicalDetails = "HTTP 400: ${responseBody ?: "Bad Request"}",
                isRetryable = false,
                suggestedAction = "Verify the data and try again"
            )
            
            401 -> NetworkError(
                type = ErrorType.UNAUTHORIZED,
                message = "Authentication required. Please sign in.",
                technicalDetails = "HTTP 401: ${responseBody ?: "Unauthorized"}",
                isRetryable = false,
                suggestedAction = "Sign in and try again"
            )
            
            403 -> NetworkError(
                type = ErrorType.FORBIDDEN,
                message = "Access denied. You don't have permission.",
                technicalDetails = "HTTP 403: ${responseBody ?: "Forbidden"}",
                isRetryable = false,
                suggestedAction = "Contact support if you believe this is an error"
            )
            
            404 -> NetworkError(
                type = ErrorType.NOT_FOUND,
                message = "Resource not found.",
                technicalDetails = "HTTP 404: ${responseBody ?: "Not Found"}",
                isRetryable = false,
                suggestedAction = "The requested item may have been deleted"
            )
            
            // The 408 and 429 branches ignore responseBody and use a fixed detail string, so any
            // body the server sent is dropped.
            408 -> NetworkError(
                type = ErrorType.TIMEOUT,
                message = "Request timed out.",
                technicalDetails = "HTTP 408: Request Timeout",
                isRetryable = true,
                suggestedAction = "Try again"
            )
            
            // The 30-second wait is only suggested text. No delay is enforced here.
            429 -> NetworkError(
                type = ErrorType.RATE_LIMITED,
                message = "Too many requests. Please wait a moment.",
                technicalDetails = "HTTP 429: Rate Limited",
                isRetryable = true,
                suggestedAction = "Wait 30 seconds before retrying"
            )
            
            in 500..599 -> NetworkError(
                type = ErrorType.SERVER_ERROR,
                message = "Server error. We're working on it.",
                technicalDetails = "HTTP $statusCode: ${responseBody ?: "Server Error"}",
                isRetryable = true,
                suggestedAction = "Try again in a few minutes"
            )
            
            else -> NetworkError(
                type = ErrorType.UNKNOWN,
                message = "Unexpected response from server.",
                technicalDetails = "HTTP $statusCode: ${responseBody ?: "Unknown"}",
                isRetryable = statusCode >= 500,
                suggestedAction = "Please try again"
            )
        }
    }

    /**
     * Check if network is available
     */
    fun isNetworkAvailable(): Boolean {
        // Only OFFLINE counts as unavailable. UNKNOWN transports count as available, and so does a
        // network that has a transport but no working internet.
        return getNetworkStatus() != NetworkStatus.OFFLINE
    }

    /**
     * Get current network type
     */
    fun getNetworkStatus(): NetworkStatus {
        // activeNetwork requires the ACCESS_NETWORK_STATE permission. When there is no active
        // network, getNetworkCapabilities returns null, which the next block maps to OFFLINE.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        
        return when {
            capabilities == null -> NetworkStatus.OFFLINE
            // The transports are tested in this order, so a network that reports both WiFi and
            // cellular is labelled WIFI. A transport outside these three, such as a VPN reported
            // alone, falls through to UNKNOWN.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkStatus.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkStatus.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkStatus.ETHERNET
            else -> NetworkStatus.UNKNOWN
        }
    }
}
