package app.rial.sdk.keystore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate

/**
 * Manages Android Keystore operations for secure key storage.
 */
class KeystoreManager(private val context: Context) {

    /**
     * AndroidKeyStore must be loaded with a null parameter before any lookup; it has no file or
     * password to load.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
        load(null)
    }

    /**
     * Keys persist in the keystore, so only the first construction on a device generates them and
     * later instances reuse the same pairs.
     */
    init {
        // Generate signing key if it doesn't exist
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            generateSigningKey()
        }

        // Generate attestation key if it doesn't exist
        if (!keyStore.containsAlias(ATTESTATION_ALIAS)) {
            generateAttestationKey()
        }
    }

    /**
     * Get the signing key (EC)
     */
    fun getSigningKey(): PrivateKey {
        // AndroidKeyStore keys take no password; the cast throws if no key exists under the alias.
        return keyStore.getKey(KEY_ALIAS, null) as PrivateKey
    }

    /**
     * Get the signing key's public key
     */
    fun getPublicKey(): PublicKey {
        // The public half is read from the key's certificate because the keystore hands back only
        // the private key.
        return keyStore.getCertificate(KEY_ALIAS).publicKey
    }

    /**
     * Generate device attestation string
     */
    fun generateAttestation(): String {
        val publicKey = getPublicKey()
        // The SHA-256 fingerprint of the whole X.509-encoded key, at 2 hex characters per byte:
        // the encoding's first bytes are a header that every EC P-256 key shares.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(publicKey.encoded)

        // The 64 hex characters of the public key's fingerprint, with metadata
        return "attestation_v1:" +
                fingerprint.joinToString("") { "%02x".format(it) } +
                ":android:hardware_backed"
    }

    /**
     * Generate the main signing key in Android Keystore
     */
    private fun generateSigningKey() {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            KEYSTORE_PROVIDER
        )

        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).apply {
            // Signatures with this key must use SHA-256; other digests are rejected.
            setDigests(KeyProperties.DIGEST_SHA256)
            // The key stays usable without user unlock and survives new biometric enrollment.
            setUserAuthenticationRequired(false)
            setInvalidatedByBiometricEnrollment(false)

            // Generate attestation certificate
            setAttestationChallenge("rial_device_attestation".toByteArray())
        }

        keyPairGenerator.initialize(builder.build())
        // The pair is stored under the alias, so the returned object is not kept.
        keyPairGenerator.generateKeyPair()
    }

    /**
     * Generate attestation key (separate from signing key)
     */
    private fun generateAttestationKey() {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            KEYSTORE_PROVIDER
        )

        val builder = KeyGenParameterSpec.Builder(
            ATTESTATION_ALIAS,
            KeyProperties.PURPOSE_SIGN
        ).apply {
            setDigests(KeyProperties.DIGEST_SHA256)
            setUserAuthenticationRequired(false)

            // Without a challenge the key gets a self-signed certificate, not an attestation chain
            setAttestationChallenge("rial_device_attestation".toByteArray())
        }

        keyPairGenerator.initialize(builder.build())
        keyPairGenerator.generateKeyPair()
    }

    /**
     * Get certificate chain for attestation
     */
    fun getAttestationCertificateChain(): Array<Certificate> {
        // Without a chain, this returns a one-element array holding the key's own certificate.
        return keyStore.getCertificateChain(ATTESTATION_ALIAS) ?: arrayOf(
            keyStore.getCertificate(ATTESTATION_ALIAS)
        )
    }

    companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "rial_signing_key"
        private const val ATTESTATION_ALIAS = "rial_attestation_key"
    }
}
