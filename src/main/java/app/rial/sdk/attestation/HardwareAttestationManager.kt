package app.rial.sdk.attestation

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.tasks.await

/**
 * Manages hardware attestation and cryptographic operations for the RIAL SDK.
 *
 * This class provides:
 * - Hardware-backed key generation (StrongBox when available)
 * - EC signing key creation
 * - AES-256-GCM encryption key creation
 * - Digital signature operations
 * - Play Integrity API integration
 *
 * Security features:
 * - Uses Android Keystore for hardware-backed security
 * - StrongBox when available (dedicated security chip)
 * - Keys never leave secure hardware
 * - User authentication not required (passive capture mode)
 */
class HardwareAttestationManager(
    private val context: Context,
    private val cloudProjectNumber: Long?
) {
    /**
     * The Android keystore is backed by the system, so it takes no stream or password, but it must
     * still be loaded before any alias lookup or key use.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
        load(null)
    }

    private val integrityManager: IntegrityManager =
        IntegrityManagerFactory.create(context)

    companion object {
        private const val TAG = "HardwareAttestation"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val SIGNING_KEY_ALIAS = "rial_camera_signing_key"
        private const val ENCRYPTION_KEY_ALIAS = "rial_camera_encryption_key"
    }

    /**
     * Initialize hardware attestation and create the signing and encryption keys
     * if they don't exist yet.
     */
    suspend fun initialize(): AttestationResult {
        // Any failure in either key creation becomes a Failure result. If the signing key was
        // created before the encryption key failed, it stays, and the next call creates only the
        // missing key.
        return try {
            // Create hardware-backed signing key if it doesn't exist
            if (!keyStore.containsAlias(SIGNING_KEY_ALIAS)) {
                // The alias check makes repeat calls reuse the keys already stored instead of
                // replacing them.
                createSigningKey()
            }

            // Create hardware-backed encryption key if it doesn't exist
            if (!keyStore.containsAlias(ENCRYPTION_KEY_ALIAS)) {
                createEncryptionKey()
            }

            Log.d(TAG, "Hardware attestation initialized successfully")
            AttestationResult.Success("Hardware attestation ready")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize hardware attestation", e)
            AttestationResult.Failure("Initialization failed: ${e.message}")
        }
    }

    /**
     * Request Play Integrity token to verify device authenticity.
     *
     * @param nonce Unique nonce to prevent replay attacks
     * @return DeviceIntegrityResult with integrity token or error
     */
    suspend fun requestDeviceIntegrity(nonce: ByteArray): DeviceIntegrityResult {
        // With no project number, Play Integrity is never contacted and no error is logged.
        if (cloudProjectNumber == null) {
            return DeviceIntegrityResult.NotConfigured.also {
                Log.w(TAG, "Cloud project number not configured, skipping Play Integrity check")
            }
        }

        return try {
            // Play Integrity takes the nonce web-safe (URL_SAFE: "-" and "_" for "+" and "/"), and
            // NO_WRAP keeps it on one line with no line breaks.
            val nonceString = Base64.encodeToString(nonce, Base64.URL_SAFE or Base64.NO_WRAP)

            val integrityTokenRequest = IntegrityTokenRequest.builder()
                .setNonce(nonceString)
                .setCloudProjectNumber(cloudProjectNumber)
                .build()

            // await suspends until the Task finishes. A failed Task throws here, and the catch
            // below turns that into an Error result.
            val integrityTokenResponse: IntegrityTokenResponse =
                integrityManager.requestIntegrityToken(integrityTokenRequest).await()

            val token = integrityTokenResponse.token()

            // Only the first 50 characters of the token go to the log.
            Log.d(TAG, "Integrity token received: ${token.take(50)}...")

            DeviceIntegrityResult.Success(
                token = token,
                timestamp = System.currentTimeMillis()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Play Integrity request failed", e)
            // An exception with a null message is reported as "Unknown error".
            DeviceIntegrityResult.Error(e.message ?: "Unknown error")
        }
    }

    /**
     * Sign an image hash using hardware-backed private key.
     *
     * Uses SHA256withECDSA algorithm with hardware TEE/StrongBox.
     *
     * @param imageHash SHA-256 hash of the image data
     * @return ECDSA signature (suitable for verification with public key), or null on failure
     */
    fun signImageHash(imageHash: ByteArray): ByteArray? {
        return try {
            // A missing alias, or an entry that isn't a private key, gives null here. That throws,
            // so the method returns null.
            val privateKey = keyStore.getKey(SIGNING_KEY_ALIAS, null) as? PrivateKey
                ?: throw IllegalStateException("Signing key not found")

            // SHA256withECDSA hashes its input again, so a verifier must run SHA256withECDSA over
            // the same hash bytes, not over the raw image. This only works because the key allows
            // the SHA-256 digest.
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initSign(privateKey)
                update(imageHash)
            }

            // The ECDSA signature is DER-encoded, so its length changes slightly from one
            // signature to the next.
            val signedHash = signature.sign()

            Log.d(TAG, "Image hash signed successfully (${signedHash.size} bytes)")
            signedHash
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sign image hash", e)
            null
        }
    }

    /**
     * Get the public key for the signing key in Base64 format.
     *
     * This can be shared with servers to verify signatures.
     *
     * @return Public key in Base64 format
     */
    fun getPublicKey(): String? {
        return try {
            // getCertificate returns null for a missing alias. The null access below then throws
            // and is caught, so the method returns null.
            val certificate = keyStore.getCertificate(SIGNING_KEY_ALIAS)
            // The encoded form is the X.509 SubjectPublicKeyInfo DER structure.
            Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get public key", e)
            null
        }
    }

    /**
     * Check if hardware is backed by StrongBox.
     *
     * StrongBox is a dedicated security chip that provides stronger security
     * than TEE. Not available on all devices.
     *
     * Tries to generate a StrongBox-backed test key; any failure means
     * StrongBox is not available.
     *
     * @return true if StrongBox is available, false otherwise
     */
    fun hasStrongBox(): Boolean {
        return try {
            // The same fixed alias is used on every call, so a later probe overwrites an earlier
            // leftover test key.
            val testKey = "test_strongbox_key"
            val keyGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                KEYSTORE_PROVIDER
            )
            keyGenerator.initialize(
                KeyGenParameterSpec.Builder(
                    testKey,
                    KeyProperties.PURPOSE_SIGN
                )
                    .setIsStrongBoxBacked(true)
                    .build()
            )
            keyGenerator.generateKeyPair()
            // The test key is removed so the probe leaves nothing behind. Any failure before this
            // point, including an unavailable StrongBox, ends in false.
            keyStore.deleteEntry(testKey)
            true
        } catch (e: Exception) {
            // Covers StrongBoxUnavailableException and all other failures
            false
        }
    }

    /**
     * Create hardware-backed ECDSA key pair for image signing.
     *
     * Uses an EC key with StrongBox when available.
     */
    private fun createSigningKey() {
        try {
            val keyGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                KEYSTORE_PROVIDER
            )

            // Each probe generates and deletes a throwaway key. It runs once for each key created
            // here.
            val useStrongBox = hasStrongBox()

            Log.d(TAG, "Creating signing key (StrongBox: $useStrongBox)")

            // The only digest allowed is SHA-256. Signing with any other digest algorithm fails at
            // initSign.
            val parameterSpec = KeyGenParameterSpec.Builder(
                SIGNING_KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setIsStrongBoxBacked(useStrongBox)
                .setUserAuthenticationRequired(false) // Passive capture, no user auth
                .build()

            keyGenerator.initialize(parameterSpec)
            keyGenerator.generateKeyPair()

            Log.d(TAG, "Signing key created successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create signing key", e)
            // The exception is rethrown so initialize() can report a Failure instead of going on
            // with no signing key.
            throw e
        }
    }

    /**
     * Create hardware-backed AES-256-GCM encryption key.
     *
     * Uses AES/GCM/NoPadding with 256-bit key size.
     */
    private fun createEncryptionKey() {
        try {
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE_PROVIDER
            )

            val useStrongBox = hasStrongBox()

            // GCM needs no padding, so NONE is required here. Randomized encryption stays at its
            // default, so the Cipher picks the IV and callers must store it with the ciphertext.
            val parameterSpec = KeyGenParameterSpec.Builder(
                ENCRYPTION_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setIsStrongBoxBacked(useStrongBox)
                .setUserAuthenticationRequired(false)
                .build()

            keyGenerator.init(parameterSpec)
            keyGenerator.generateKey()

            Log.d(TAG, "Encryption key created successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create encryption key", e)
            throw e
        }
    }

    /**
     * Get the hardware-backed encryption key.
     */
    fun getEncryptionKey(): SecretKey? {
        return try {
            // A missing alias, or an entry that isn't a secret key, returns null without logging.
            keyStore.getKey(ENCRYPTION_KEY_ALIAS, null) as? SecretKey
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get encryption key", e)
            null
        }
    }
}
