/*
 * Stand-in for CameraX's PreviewView (see androidx/camera/core/ImageCapture.kt): a view that shows a
 * plain placeholder frame while the camera streams, and black otherwise.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    init {
        setBackgroundColor(Color.BLACK)
        contentDescription = "Camera preview"
    }

    val surfaceProvider = Preview.SurfaceProvider { streaming ->
        post { setBackgroundColor(if (streaming) STREAM_COLOR else Color.BLACK) }
    }

    private companion object {
        val STREAM_COLOR = Color.rgb(58, 74, 66)
    }
}
