/*
 * Names the kinds of failure an error can be sorted into; the enum holds no classifying logic.
 */
package app.rial.sdk.network

/**
 * Classified error types
 */
enum class ErrorType {
    NO_INTERNET,
    TIMEOUT,
    CONNECTION_FAILED,
    CONNECTION_RESET,
    SSL_ERROR,
    IO_ERROR,
    BAD_REQUEST,
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    RATE_LIMITED,
    SERVER_ERROR,
    UNKNOWN
}
