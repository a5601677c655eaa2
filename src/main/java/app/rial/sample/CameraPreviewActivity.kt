/*
 * Hosts the camera preview screen under a dark theme and hands its outcome back to the launching
 * caller as an activity result. A capture returns RESULT_OK with the image file's absolute path
 * and, when present, a gallery URI string as extras. A cancel returns RESULT_CANCELED with no
 * data. Either path finishes the activity.
 */
package app.rial.sample

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import app.rial.sample.ui.theme.RialColors
import java.io.File

/**
 * Camera Preview Activity
 * Shows the camera preview screen and returns the captured image
 */
class CameraPreviewActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = RialColors.Primary,
                    background = RialColors.BackgroundDark,
                    surface = RialColors.SurfaceDark,
                )
            ) {
                CameraPreviewScreen(
                    onCaptureComplete = { capturedFile: File, galleryUri: Uri? ->
                        // Return result with file path AND optional gallery URI
                        val resultIntent = Intent().apply {
                            // Callers read the result by these exact extra keys, so renaming
                            // either key here breaks them.
                            putExtra("captured_image_path", capturedFile.absolutePath)
                            // The gallery extra is left out entirely when no URI exists, so
                            // callers must treat a missing key as none.
                            galleryUri?.let {
                                putExtra("gallery_uri", it.toString())
                            }
                        }
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    },
                    onCancel = {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                )
            }
        }
    }
}
