/*
 * Stand-in for CameraX (androidx.camera), which needs a camera device. Only the members the code
 * calls. A bound capture writes a real JPEG to the requested file: a sensor-like frame (an evenly lit
 * scene with per-pixel noise) with the EXIF a camera writes (make, model, original date, orientation).
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.media.ExifInterface
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executor

class ImageCapture private constructor(val captureMode: Int) : UseCase {
    /** The lifecycle this use case is bound to by ProcessCameraProvider, or null. */
    internal var boundTo: LifecycleOwner? = null

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setCaptureMode(mode: Int) = apply { captureMode = mode }
        fun build() = ImageCapture(captureMode)
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: android.net.Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val owner = boundTo
        if (owner == null || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            executor.execute {
                callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            }
            return
        }
        val result = runCatching { writeFrame(options.file) }
        executor.execute {
            result.fold(
                onSuccess = { callback.onImageSaved(OutputFileResults(android.net.Uri.fromFile(options.file))) },
                onFailure = { callback.onError(ImageCaptureException(ERROR_FILE_IO, "Cannot save capture result to specified location", it)) },
            )
        }
    }

    private fun writeFrame(file: File) {
        val random = Random()
        // an evenly lit, dim scene as the sensor sees it: its own noise on every pixel
        val pixels = IntArray(WIDTH * HEIGHT) {
            fun channel(base: Int) = (base + random.nextGaussian() * 9).toInt().coerceIn(0, 255)
            (0xFF shl 24) or (channel(104) shl 16) or (channel(96) shl 8) or channel(84)
        }
        val bitmap = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        bitmap.recycle()
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER)
            setAttribute(ExifInterface.TAG_MODEL, Build.MODEL)
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date()))
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            saveAttributes()
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_FILE_IO = 1
        const val ERROR_INVALID_CAMERA = 4
        private const val WIDTH = 640
        private const val HEIGHT = 480
    }
}

/** A use case that ProcessCameraProvider binds to a lifecycle (stand-in, see ImageCapture.kt). */
interface UseCase

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

/** Stand-in for CameraX's camera selector (see ImageCapture.kt). */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
