/*
 * Carries one classified network failure; toString yields only the user-facing message.
 */
package app.rial.sdk.network

/**
 * Network error details
 */
data class NetworkError(
    val type: ErrorType,
    val message: String,
    val technicalDetails: String,
    val isRetryable: Boolean,
    val suggestedAction: String
) {
    override fun toString(): String = message
}
