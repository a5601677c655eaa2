package app.rial.sdk.crypto

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import app.rial.sdk.attestation.CameraSourceVerifier
import app.rial.sdk.attestation.DeviceIntegrityResult
import app.rial.sdk.attestation.HardwareAttestationManager
import app.rial.sdk.attestation.SourceVerificationResult
import app.rial.sdk.keystore.KeystoreManager
import java.security.MessageDigest
import java.security.Signature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generates proofs for captured images.
 *
 * The proof combines a SHA-256 commitment over the image metadata and verification
 * data with a signature from the keystore signing key.
 */
class ProofGenerator(
    private val context: Context,
    private val keystoreManager: KeystoreManager,
    private val hardwareAttestationManager: HardwareAttestationManager,
    private val cloudProjectNumber: Long?
) {
    private val cameraSourceVerifier = CameraSourceVerifier(context)

    companion object {
        private const val TAG = "ProofGenerator"
    }

    /**
     * Generates a proof for the given image metadata.
     *
     * The proof includes:
     * 1. Commitment to image hash, location, timestamp and verification data
     * 2. Signature over the commitment
     *
     * @param metadata Image metadata including hash, timestamp, and location
     * @return ZKProof containing commitment, signature, and proof data
     */
    suspend fun generateProof(metadata: ImageMetadata, imageUri: Uri? = null): ZKProof = withContext(Dispatchers.Default) {
        // Verify image source if URI provided
        val sourceVerification = imageUri?.let { verifyImageSource(it) }

        // Request device integrity if available
        val deviceIntegrity = requestDeviceIntegrity(metadata.imageHash)

        // Sign image hash with hardware key, made on first use (nothing else initializes this manager)
        hardwareAttestationManager.initialize()
        val hardwareSignature = signWithHardwareKey(metadata.imageHash)

        // Create commitment including all verification data
        val commitment = createCommitment(metadata, deviceIntegrity, hardwareSignature)

        // Sign the commitment with the keystore signing key
        val signature = signCommitment(commitment)

        // Generate ZK proof
        val proof = generateZKProof(commitment, signature, metadata)

        // Extract public inputs including verification results
        val publicInputs = extractPublicInputs(metadata, sourceVerification, deviceIntegrity, hardwareSignature)

        ZKProof(
            commitment = commitment,
            signature = signature,
            proof = proof,
            publicInputs = publicInputs
        )
    }

    /**
     * Verify that the image came from a real camera.
     */
    private fun verifyImageSource(imageUri: Uri): SourceVerificationResult {
        return try {
            val result = cameraSourceVerifier.verifyImageSource(imageUri)
            when (result) {
                is SourceVerificationResult.Valid -> {
                    Log.d(TAG, "Source verification passed (confidence: ${result.confidence})")
                }
                is SourceVerificationResult.Screenshot -> {
                    Log.w(TAG, "Screenshot detected: ${result.reason}")
                }
                is SourceVerificationResult.StockPhoto -> {
                    Log.w(TAG, "Stock photo detected: ${result.reason}")
                }
                is SourceVerificationResult.Suspicious -> {
                    Log.w(TAG, "Suspicious image source: ${result.reason}")
                }
                is SourceVerificationResult.Invalid -> {
                    Log.e(TAG, "Invalid image source: ${result.reason}")
                }
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Source verification failed", e)
            SourceVerificationResult.Invalid("Verification error: ${e.message}")
        }
    }

    /**
     * Request Play Integrity device verification.
     */
    private suspend fun requestDeviceIntegrity(imageHash: String): DeviceIntegrityResult? {
        return try {
            // Hash the image hash for the nonce
            val nonce = MessageDigest.getInstance("SHA-256")
                .digest(imageHash.toByteArray())

            val result = hardwareAttestationManager.requestDeviceIntegrity(nonce)

            when (result) {
                is DeviceIntegrityResult.Success -> {
                    Log.d(TAG, "Device integrity verified successfully")
                }
                is DeviceIntegrityResult.Error -> {
                    Log.e(TAG, "Device integrity check failed: ${result.message}")
                }
                is DeviceIntegrityResult.NotConfigured -> {
                    Log.w(TAG, "Play Integrity not configured")
                }
            }

            result
        } catch (e: Exception) {
            Log.e(TAG, "Device integrity request failed", e)
            null
        }
    }

    /**
     * Sign the image hash with hardware-backed key.
     */
    private fun signWithHardwareKey(imageHash: String): String? {
        return try {
            val signature = hardwareAttestationManager.signImageHash(
                imageHash.toByteArray()
            )

            if (signature != null) {
                val signatureBase64 = Base64.encodeToString(
                    signature,
                    Base64.NO_WRAP
                )
                Log.d(TAG, "Image hash signed with hardware key")
                signatureBase64
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Hardware signing failed", e)
            null
        }
    }

    /**
     * Creates a cryptographic commitment to the image metadata and verification data.
     *
     * Uses SHA-256 over the concatenated data and returns it as lowercase hex.
     */
    private fun createCommitment(
        metadata: ImageMetadata,
        deviceIntegrity: DeviceIntegrityResult?,
        hardwareSignature: String?
    ): String {
        // Combine all metadata into commitment
        val data = buildString {
            append(metadata.imageHash)
            append(metadata.timestamp)
            metadata.location?.let {
                append(it.latitude)
                append(it.longitude)
            }
            metadata.deviceAttestation?.let { append(it) }

            // Include device integrity if available
            deviceIntegrity?.let {
                if (it is DeviceIntegrityResult.Success) {
                    append(it.token)
                }
            }

            // Include hardware signature if available
            hardwareSignature?.let { append(it) }
        }

        val digest = MessageDigest.getInstance("SHA-256")
            .digest(data.toByteArray())

        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Signs the commitment with the keystore signing key.
     */
    private fun signCommitment(commitment: String): String {
        val privateKey = keystoreManager.getSigningKey()

        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(commitment.toByteArray())
        }

        return signature.sign().joinToString("") { "%02x".format(it) }
    }

    /**
     * Generates the proof string from the first 32 characters of the
     * commitment and of the signature.
     */
    private fun generateZKProof(
        commitment: String,
        signature: String,
        metadata: ImageMetadata
    ): String {
        return "zk_proof_v1:${commitment.take(32)}:${signature.take(32)}"
    }

    /**
     * Extracts public inputs that will be revealed to verifiers.
     */
    private fun extractPublicInputs(
        metadata: ImageMetadata,
        sourceVerification: SourceVerificationResult?,
        deviceIntegrity: DeviceIntegrityResult?,
        hardwareSignature: String?
    ): Map<String, Any> = buildMap {
        put("timestamp", metadata.timestamp)
        put("has_location", metadata.location != null)
        put("has_attestation", metadata.deviceAttestation != null)
        put("image_hash", metadata.imageHash)
        put("has_hardware_signature", hardwareSignature != null)
        put("has_device_integrity", deviceIntegrity is DeviceIntegrityResult.Success)

        // Add source verification results
        sourceVerification?.let { result ->
            when (result) {
                is SourceVerificationResult.Valid -> {
                    put("source_verified", true)
                    put("source_confidence", result.confidence)
                }
                is SourceVerificationResult.Screenshot -> {
                    put("source_verified", false)
                    put("source_issue", "screenshot")
                }
                is SourceVerificationResult.StockPhoto -> {
                    put("source_verified", false)
                    put("source_issue", "stock_photo")
                }
                is SourceVerificationResult.Suspicious -> {
                    put("source_verified", false)
                    put("source_issue", "suspicious")
                }
                is SourceVerificationResult.Invalid -> {
                    put("source_verified", false)
                    put("source_issue", "invalid")
                }
            }
        }

        // Add device integrity info
        deviceIntegrity?.let { result ->
            if (result is DeviceIntegrityResult.Success) {
                put("integrity_token", result.token.take(64)) // Truncated to 64 chars
                put("integrity_timestamp", result.timestamp)
            }
        }

        // Add hardware attestation public key
        hardwareAttestationManager.getPublicKey()?.let { publicKey ->
            put("device_public_key", publicKey.take(64)) // Truncated to 64 chars
        }
    }

    /**
     * Verifies a proof: its parts are non-empty, it is for the given image hash, and its signature
     * over the commitment verifies with the keystore's public key.
     */
    suspend fun verifyProof(proof: ZKProof, imageHash: String): Boolean = withContext(Dispatchers.Default) {
        // Verify that commitment is well-formed
        if (proof.commitment.isEmpty()) return@withContext false

        // Verify signature format
        if (proof.signature.isEmpty()) return@withContext false

        // Verify proof structure
        if (proof.proof.isEmpty()) return@withContext false

        // The proof must be for this image
        if (proof.publicInputs["image_hash"] != imageHash) return@withContext false

        // The hex signature must verify over the commitment; a malformed one does not
        try {
            val signature = proof.signature.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(keystoreManager.getPublicKey())
                update(proof.commitment.toByteArray())
                verify(signature)
            }
        } catch (e: Exception) {
            false
        }
    }
}
