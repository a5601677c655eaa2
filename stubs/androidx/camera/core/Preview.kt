/*
 * Stand-in for CameraX's Preview use case (see ImageCapture.kt): streams to its surface provider
 * while bound to a lifecycle.
 */
package androidx.camera.core

class Preview private constructor() : UseCase {
    private var surfaceProvider: SurfaceProvider? = null
    internal var streaming = false
        set(value) {
            field = value
            surfaceProvider?.onStreamingChanged(value)
        }

    class Builder {
        fun build() = Preview()
    }

    /** Receives the camera's frames; here only whether frames are streaming. */
    fun interface SurfaceProvider {
        fun onStreamingChanged(streaming: Boolean)
    }

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        provider?.onStreamingChanged(streaming)
    }
}
