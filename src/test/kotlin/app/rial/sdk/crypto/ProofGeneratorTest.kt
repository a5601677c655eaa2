/*
 * Checks that generateProof signs a commitment with the keystore's key and fills the public inputs
 * from capture metadata, and that verifyProof rejects any proof whose parts don't fit together.
 * The first test checks the signature on its own with java.security and the keystore's public key.
 */
package app.rial.sdk.crypto

import androidx.test.core.app.ApplicationProvider
import app.rial.sdk.RialConfig
import app.rial.sdk.RialSDK
import app.rial.sdk.capturePhoto
import app.rial.sdk.startedActivity
import java.security.Signature
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProofGeneratorTest {
    @Test
    fun generateProofSignsACommitmentToThePhoto() = runBlocking {
        val capture = capturePhoto(startedActivity())
        val proof = RialSDK.getProofGenerator().generateProof(capture.metadata, capture.imageUri)

        assertTrue(proof.commitment.matches(Regex("[0-9a-f]{64}")))
        // The signature is hex, two characters per byte.
        val signature = proof.signature.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The signed data is the UTF-8 bytes of the hex commitment string, not the 32 bytes that
        // string encodes.
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(RialSDK.getKeystoreManager().getPublicKey()); update(proof.commitment.toByteArray()); verify(signature)
        })
        // The proof string joins a fixed prefix with the first 32 hex characters of the commitment
        // and of the signature.
        assertEquals("zk_proof_v1:${proof.commitment.take(32)}:${proof.signature.take(32)}", proof.proof)
        assertEquals(capture.metadata.imageHash, proof.publicInputs["image_hash"])
        assertEquals(false, proof.publicInputs["has_location"])
        assertEquals(true, proof.publicInputs["source_verified"])
        assertEquals(true, proof.publicInputs["has_hardware_signature"])
    }

    @Test
    fun verifyProofAcceptsOnlyASignedProofOfTheGivenImage() = runBlocking {
        RialSDK.initialize(ApplicationProvider.getApplicationContext(), RialConfig(apiKey = "test-api-key-123"))
        val generator = RialSDK.getProofGenerator()
        val hash = "ab".repeat(32)
        // No location or attestation is given; only the timestamp and the hash are set.
        val proof = generator.generateProof(ImageMetadata(1_700_000_000_000, null, null, hash))
        assertTrue(generator.verifyProof(proof, hash))
        assertFalse(generator.verifyProof(proof, "cd".repeat(32)))
        // A hand-built proof whose fields have the right shape, and copies of the real proof with
        // one part swapped or emptied, must all fail against the same hash.
        val forged = ZKProof("c".repeat(64), "30", "zk_proof_v1:c:3", mapOf("image_hash" to hash))
        listOf(forged, proof.copy(commitment = "c".repeat(64)), proof.copy(commitment = ""), proof.copy(signature = ""), proof.copy(proof = ""))
            .forEach { assertFalse(generator.verifyProof(it, hash)) }
    }
}
