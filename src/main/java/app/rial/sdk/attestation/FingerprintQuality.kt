/*
 * Quality grades that FingerprintInfo reports, declared from LOW up to HIGH.
 */
package app.rial.sdk.attestation

enum class FingerprintQuality {
    LOW,
    MEDIUM,
    HIGH
}
