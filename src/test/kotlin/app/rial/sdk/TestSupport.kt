package app.rial.sdk

import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import app.rial.sdk.capture.CaptureResult
import app.rial.sdk.capture.ImageCapture
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs [block] on the main thread, as an app's lifecycle scope does, turning the main looper until it ends. */
fun <T> onMain(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main).async { block() }
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1)
    }
    return runBlocking { result.await() }
}

/** A started activity, the LifecycleOwner the camera binds to. */
fun startedActivity(): ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

/** Initializes RialSDK with [config] and takes a photo through ImageCapture and the camera stand-in. */
fun capturePhoto(
    activity: ComponentActivity,
    name: String = "photo.jpg",
    config: RialConfig = RialConfig(apiKey = "test-api-key-123"),
): CaptureResult {
    RialSDK.initialize(activity, config)
    return onMain { ImageCapture(activity).captureImage(File(activity.cacheDir, name)) }
}

/** Writes a [width]x[height] gray image, pixel (x, y) at level [level], as PNG (or JPEG). */
fun grayImage(file: File, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, level: (Int, Int) -> Int): File {
    val pixels = IntArray(width * height) { i ->
        val g = level(i % width, i / width).coerceIn(0, 255)
        (0xFF shl 24) or (g shl 16) or (g shl 8) or g
    }
    file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(format, 95, it) }
    return file
}
