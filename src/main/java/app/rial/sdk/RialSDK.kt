/*
 * Holds the SDK's configuration and shared components as process-wide singleton state, created
 * together by initialize and read back through getters that throw IllegalStateException until
 * then. initialize must run before any getter, and calling it again replaces every component.
 */
package app.rial.sdk

import android.content.Context
import app.rial.sdk.api.RialApiClient
import app.rial.sdk.attestation.HardwareAttestationManager
import app.rial.sdk.crypto.ProofGenerator
import app.rial.sdk.keystore.KeystoreManager

object RialSDK {

    private var configOrNull: RialConfig? = null
    private var keystoreManagerOrNull: KeystoreManager? = null
    private var apiClientOrNull: RialApiClient? = null
    private var proofGeneratorOrNull: ProofGenerator? = null

    /**
     * The keystore manager must be assigned before the proof generator is built, since it is
     * passed on with a non-null assertion; the attestation manager is kept only inside the proof
     * generator.
     */
    fun initialize(context: Context, config: RialConfig) {
        configOrNull = config
        keystoreManagerOrNull = KeystoreManager(context)
        // With the application's context the client detects offline, caches proofs and syncs them
        apiClientOrNull = RialApiClient(config, context.applicationContext)
        // Both the attestation manager and the proof generator receive cloudProjectNumber, which
        // may be null.
        val attestationManager = HardwareAttestationManager(
            context,
            cloudProjectNumber = config.cloudProjectNumber
        )
        proofGeneratorOrNull = ProofGenerator(
            context = context,
            keystoreManager = keystoreManagerOrNull!!,
            hardwareAttestationManager = attestationManager,
            cloudProjectNumber = config.cloudProjectNumber
        )
    }

    fun getConfig(): RialConfig {
        return configOrNull ?: throw IllegalStateException(
            "RialSDK not initialized. Call initialize() first."
        )
    }

    fun getApiClient(): RialApiClient {
        return apiClientOrNull ?: throw IllegalStateException(
            "RialSDK not initialized."
        )
    }

    fun getKeystoreManager(): KeystoreManager {
        return keystoreManagerOrNull ?: throw IllegalStateException(
            "RialSDK not initialized."
        )
    }

    fun getProofGenerator(): ProofGenerator {
        return proofGeneratorOrNull ?: throw IllegalStateException(
            "RialSDK not initialized."
        )
    }

    /**
     * Checks only the config, which initialize assigns first.
     */
    fun isInitialized(): Boolean = configOrNull != null
}
