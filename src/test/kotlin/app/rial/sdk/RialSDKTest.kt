/*
 * Unit-tests the SDK's core under Robolectric: the RialSDK singleton's initialization guard,
 * KeystoreManager's persisted signing key and attestation string, and HardwareAttestationManager's
 * signing and integrity results. resetSdk clears the singleton's private fields through
 * reflection, so the guard can be tested no matter what earlier tests initialized. The signature
 * checks sign with one object and verify with a public key obtained separately.
 */
package app.rial.sdk

import androidx.test.core.app.ApplicationProvider
import app.rial.sdk.attestation.AttestationResult
import app.rial.sdk.attestation.DeviceIntegrityResult
import app.rial.sdk.attestation.HardwareAttestationManager
import app.rial.sdk.keystore.KeystoreManager
import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RialSDKTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun gettersThrowBeforeInitializeAndReturnComponentsAfter() {
        // Function references to the four getters, so the same list can be called before and after
        // initialize.
        val getters = listOf(RialSDK::getConfig, RialSDK::getApiClient, RialSDK::getKeystoreManager, RialSDK::getProofGenerator)
        // Clears any state left by other tests, which would otherwise make the getters succeed.
        resetSdk()
        getters.forEach { getter ->
            try {
                getter()
                fail("${getter.name} should throw before initialize")
            } catch (expected: IllegalStateException) {
            }
        }
        val config = RialConfig(apiKey = "test-api-key-123")
        RialSDK.initialize(context, config)
        assertSame(config, RialSDK.getConfig())
        assertTrue(RialSDK.isInitialized())
        // After initialize, every getter must return without throwing.
        getters.forEach { it() }
        assertNotNull(RialSDK.getApiClient().createSyncManager())
    }

    @Test
    fun keystoreManagerMakesKeysOnceAndSigns() {
        val first = KeystoreManager(context)
        val second = KeystoreManager(context)
        // A second manager on the same context exposes the same public key, so the key made by the
        // first is reused.
        assertEquals(first.getPublicKey(), second.getPublicKey())
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(first.getPublicKey().encoded).joinToString("") { "%02x".format(it) }
        // The expected string is "attestation_v1:", the hex SHA-256 of the encoded public key,
        // then ":android:hardware_backed".
        assertEquals("attestation_v1:$fingerprint:android:hardware_backed", first.generateAttestation())
        val data = "commitment".toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(first.getSigningKey()); update(data); sign()
        }
        // The signature made with the first manager's key must verify under the second manager's
        // public key.
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(second.getPublicKey()); update(data); verify(signature)
        })
        val chain = first.getAttestationCertificateChain()
        assertEquals(2, chain.size)
        // verify throws if the leaf certificate was not signed by the second certificate's key.
        chain[0].verify(chain[1].publicKey)
    }

    @Test
    fun hardwareAttestationManagerSignsAndReportsItsKeys() = runBlocking {
        // With no cloud project number, the integrity request at the end must report
        // NotConfigured.
        val manager = HardwareAttestationManager(context, cloudProjectNumber = null)
        assertTrue(manager.initialize() is AttestationResult.Success)
        val hash = "0123456789abcdef".toByteArray()
        val signature = manager.signImageHash(hash)!!
        // getPublicKey returns X.509-encoded key bytes in Base64 with no line wrapping, which are
        // rebuilt here into an EC key.
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(manager.getPublicKey(), Base64.NO_WRAP)))
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey); update(hash); verify(signature)
        })
        assertFalse(manager.hasStrongBox())
        assertEquals("AES", manager.getEncryptionKey()!!.algorithm)
        assertSame(DeviceIntegrityResult.NotConfigured, manager.requestDeviceIntegrity(ByteArray(32)))
    }

    @Test
    fun deviceIntegrityWithACloudProjectNumberEndsInErrorWithoutThePlayStore() = runBlocking {
        val manager = HardwareAttestationManager(context, cloudProjectNumber = 123456789L)
        // With a project number set, the request must end in Error; withTimeout turns a hang into
        // a failure after 10 seconds.
        assertTrue(withTimeout(10_000) { manager.requestDeviceIntegrity(ByteArray(32)) } is DeviceIntegrityResult.Error)
    }

    private fun resetSdk() {
        listOf("configOrNull", "keystoreManagerOrNull", "apiClientOrNull", "proofGeneratorOrNull").forEach {
            // Sets each named private field on the RialSDK object to null; getDeclaredField throws
            // if a name does not match a field.
            RialSDK::class.java.getDeclaredField(it).apply { isAccessible = true }.set(RialSDK, null)
        }
    }
}
