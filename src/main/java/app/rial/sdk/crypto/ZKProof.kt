package app.rial.sdk.crypto

/**
 * Zero-knowledge proof
 */
data class ZKProof(
    val commitment: String,      // ZK commitment
    val signature: String,       // Device signature
    val proof: String,           // ZK proof
    val publicInputs: Map<String, Any>  // Public inputs
)
