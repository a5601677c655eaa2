/*
 * Shows a full-screen CameraX back-camera preview with a shutter button and a cancel button, and
 * saves each shot as a JPEG in the app cache. When the PreviewView is first created, the preview
 * and a remembered ImageCapture are bound to the composition's lifecycle owner. Every shutter
 * press then goes through that same ImageCapture instance. After a successful save, saveToGallery
 * tries to copy the file into the media store, and onCaptureComplete receives the cache file
 * together with the gallery Uri or null. A failed shot only sets the error text shown above the
 * buttons, and both system back and the close button call onCancel.
 */
package app.rial.sample

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import app.rial.sample.ui.theme.RialSpacing
import java.io.File

/**
 * The camera's preview with a shutter and a cancel button. The photo is written to the cache and,
 * where the device allows it, copied to the gallery.
 */
@Composable
internal fun CameraPreviewScreen(onCaptureComplete: (File, Uri?) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so that the instance bound to the camera in the factory below is the same one
    // takePicture is called on after recompositions; a fresh instance would not be bound.
    val imageCapture = remember {
        // MAXIMIZE_QUALITY favours image quality over shutter latency.
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build()
    }
    // Null means no message is shown. Only the capture error callback sets this, and nothing here
    // resets it, so a message stays until the screen leaves composition.
    val error = remember { mutableStateOf<String?>(null) }
    // Routes the system back gesture to onCancel, so back behaves the same as the close button.
    BackHandler(onBack = onCancel)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs when the view is first created, so the camera binding below happens
        // once for this view, not on every recomposition.
        AndroidView(
            factory = { viewContext ->
                PreviewView(viewContext).also { previewView ->
                    val preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
                    // getInstance returns a future, and get() waits for the process-wide provider
                    // to be ready before binding.
                    val cameraProvider = ProcessCameraProvider.getInstance(viewContext).get()
                    // Clears earlier bindings on the shared provider, so only this preview and
                    // imageCapture are bound afterwards.
                    cameraProvider.unbindAll()
                    // Binding to lifecycleOwner means CameraX opens and closes the camera as that
                    // lifecycle starts and stops.
                    cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(RialSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(RialSpacing.md),
        ) {
            // Only present after a failed capture, because error stays null otherwise.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(RialSpacing.xxl), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onCancel) {
                    Icon(Icons.Default.Close, contentDescription = "Cancel", tint = Color.White)
                }
                // Each press names a new cache file after the current time in milliseconds, so
                // earlier shots are not overwritten.
                FilledIconButton(
                    onClick = {
                        val file = File(context.cacheDir, "rial_${System.currentTimeMillis()}.jpg")
                        imageCapture.takePicture(
                            ImageCapture.OutputFileOptions.Builder(file).build(),
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                // Runs on the main thread because of getMainExecutor, so the
                                // gallery copy in saveToGallery also runs there before
                                // onCaptureComplete is called.
                                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                    LogManager.i("Camera", "Photo captured: ${file.name}")
                                    // The Uri is null when the media store insert returns null or
                                    // anything in saveToGallery throws; the cache file is reported
                                    // either way.
                                    onCaptureComplete(file, saveToGallery(context, file))
                                }

                                // On failure onCaptureComplete is not called, so the caller keeps
                                // this screen open and only the message changes.
                                override fun onError(exception: ImageCaptureException) {
                                    LogManager.e("Camera", "Capture failed: ${exception.message}", exception)
                                    error.value = "Capture failed: ${exception.message}"
                                }
                            },
                        )
                    },
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primary),
                    modifier = Modifier.size(72.dp),
                ) {
                    Icon(Icons.Default.CameraAlt, contentDescription = "Take photo", modifier = Modifier.size(36.dp))
                }
            }
        }
    }
}

/** Copies the photo into the gallery; null where the device's media store does not take it. */
private fun saveToGallery(context: Context, file: File): Uri? = try {
    // The gallery entry reuses the cache file's name, is typed as JPEG, and is placed under
    // Pictures/Rial through RELATIVE_PATH.
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Rial")
    }
    // If insert returns null, the whole expression is null and nothing is copied. Otherwise the
    // cache file's bytes are streamed into the new entry, and also returns that entry's Uri.
    context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.also { uri ->
        context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
} catch (e: Exception) {
    // Any exception from the insert, the stream open or the copy is only logged as a warning; the
    // photo stays in the cache and the caller receives null.
    LogManager.w("Camera", "Not saved to gallery: ${e.message}")
    null
}
