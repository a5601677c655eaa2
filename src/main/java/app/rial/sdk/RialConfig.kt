package app.rial.sdk

/**
 * All proofs default on; cloudProjectNumber stays null unless set.
 */
data class RialConfig(
    val apiKey: String,
    val baseUrl: String = "https://zkapi.prover.example",
    val enableLocationProof: Boolean = true,
    val enableTimestampProof: Boolean = true,
    val enableHardwareAttestation: Boolean = true,
    /** Cloud project number passed to hardware attestation */
    val cloudProjectNumber: Long? = null
)
