package app.rial.example

import androidx.activity.ComponentActivity
import app.rial.sdk.RialConfig
import app.rial.sdk.RialSDK
import app.rial.sdk.attestation.CameraSourceVerifier
import app.rial.sdk.capture.ImageCapture
import app.rial.sdk.onMain
import app.rial.sdk.steganography.LSBSteganography
import app.rial.standin.BackendServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The short SDK example: the SDK calls that the sample app does not make, as an app makes them, under
 * Robolectric against the backend and camera stand-ins. Its name does not end in Test, so only this
 * command runs it:
 *
 *     mvn -B -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        val apiKey = "example-api-key-123"
        val backend = BackendServer(listOf(apiKey))
        val baseUrl = backend.start()
        try {
            // a started activity: the LifecycleOwner the camera binds to
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            RialSDK.initialize(activity, RialConfig(apiKey = apiKey, baseUrl = baseUrl))
            println("RialSDK.initialize: isInitialized=${RialSDK.isInitialized()}, baseUrl=${RialSDK.getConfig().baseUrl}")

            // the camera calls back on the main thread, so the capture runs there
            val photo = File(activity.cacheDir, "IMG_0001.jpg")
            val capture = onMain { ImageCapture(activity).captureImage(photo) }
            println("ImageCapture.captureImage: $capture")

            runBlocking {
                val proof = RialSDK.getProofGenerator().generateProof(capture.metadata, capture.imageUri)
                println("ProofGenerator.generateProof: $proof")
                val submitted = RialSDK.getApiClient().submitProof(photo, proof)
                println("RialApiClient.submitProof: $submitted")
                println("RialApiClient.verifyProof: ${RialSDK.getApiClient().verifyProof(submitted.proofId!!)}")

                val marked = File(activity.cacheDir, "IMG_0001_marked.png")
                println("LSBSteganography.embedData: ${LSBSteganography.embedData(photo, "proof ${submitted.proofId}", marked)}")
                println("LSBSteganography.extractData: ${LSBSteganography.extractData(marked)}")

                val verifier = CameraSourceVerifier(activity)
                println("CameraSourceVerifier.verifyImageSource: ${verifier.verifyImageSource(capture.imageUri)}")
                println("CameraSourceVerifier.detectPhysicalArtifacts: ${verifier.detectPhysicalArtifacts(capture.imageUri)}")
            }
        } finally {
            backend.stop()
        }
    }
}
