package app.rial.sdk.attestation

/**
 * Result of setting up hardware attestation.
 */
sealed class AttestationResult {
    data class Success(val message: String) : AttestationResult()
    data class Failure(val error: String) : AttestationResult()
}
