package app.rial.sdk.attestation

/**
 * Result of a Play Integrity request.
 */
sealed class DeviceIntegrityResult {
    /** The integrity token, and when it was received (epoch millis). */
    data class Success(val token: String, val timestamp: Long) : DeviceIntegrityResult()
    data class Error(val message: String) : DeviceIntegrityResult()
    /** No cloud project number is configured, so Play Integrity is not asked. */
    object NotConfigured : DeviceIntegrityResult()
}
