// Stand-in for CameraX (not served by any registry reachable here): a plain stand-in camera device,
// no real preview or sensor.
package androidx.camera.core

import androidx.lifecycle.Lifecycle

/** A bound camera; one flash unit (a torch) when the stand-in device has one. */
class Camera internal constructor(hasFlashUnit: Boolean) {
    val cameraInfo = CameraInfo(hasFlashUnit)
    val cameraControl = CameraControl()
}

class CameraInfo internal constructor(private val flashUnit: Boolean) {
    fun hasFlashUnit(): Boolean = flashUnit
}

class CameraControl internal constructor() {
    var torchOn = false
        private set

    fun enableTorch(torch: Boolean) {
        torchOn = torch
    }
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** What a camera is bound to do; it runs only while the lifecycle it is bound to is started. */
abstract class UseCase {
    var boundLifecycle: Lifecycle? = null
        internal set
}
