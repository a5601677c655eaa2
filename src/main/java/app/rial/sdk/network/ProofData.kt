package app.rial.sdk.network

/**
 * Proof data for verification.
 */
data class ProofData(
    val imageHash: String,
    val commitment: String,
    val signature: String,
    val publicInputs: Map<String, Any>,
    val metadata: Map<String, String>? = null
)
