/*
 * Stand-in for CameraX's ProcessCameraProvider (see androidx/camera/core/ImageCapture.kt): binds use
 * cases to a lifecycle, and unbinds them when that lifecycle is destroyed.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /**
     * The selector is ignored and nothing is returned here, unlike CameraX, whose bindToLifecycle
     * chooses a camera by the selector and returns it as a Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        check(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to bind to a destroyed lifecycle" }
        useCases.forEach { useCase ->
            (useCase as? ImageCapture)?.boundTo = owner
            (useCase as? Preview)?.streaming = true
            bound += useCase
        }
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = unbind(*useCases)
        })
    }

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach {
            (it as? ImageCapture)?.boundTo = null
            (it as? Preview)?.streaming = false
        }
        bound -= useCases.toSet()
    }

    fun unbindAll() = unbind(*bound.toTypedArray())

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
