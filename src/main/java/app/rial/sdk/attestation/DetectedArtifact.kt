/*
 * Holds one detected artifact: its type, a confidence value and a description.
 */
package app.rial.sdk.attestation

data class DetectedArtifact(
    val type: ArtifactType,
    val confidence: Float,
    val description: String
)
