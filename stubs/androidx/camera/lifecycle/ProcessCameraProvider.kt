// Stand-in for CameraX (not served by any registry reachable here): the process's camera provider over a
// stand-in device with a back camera that has a flash unit; a test or the example can take either away.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /** The camera bound now, or null. */
    var camera: Camera? = null
        private set
    private val bound = ArrayList<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        if (!hasBackCamera) throw IllegalArgumentException("No available camera can be found")
        useCases.forEach { it.boundLifecycle = lifecycleOwner.lifecycle }
        bound.addAll(useCases)
        return Camera(hasFlashUnit).also { camera = it }
    }

    fun unbindAll() {
        bound.forEach { it.boundLifecycle = null }
        bound.clear()
        camera = null
    }

    companion object {
        /** The stand-in device. */
        @JvmField
        var hasBackCamera = true
        @JvmField
        var hasFlashUnit = true

        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
