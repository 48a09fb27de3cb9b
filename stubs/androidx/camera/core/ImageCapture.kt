// Stand-in for CameraX (not served by any registry reachable here): still capture of the stand-in camera,
// which "takes" a plain placeholder JPEG (one solid grey frame).
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Still capture that writes one fixed 64 by 48 grey JPEG into the requested file, where CameraX
 * saves a camera frame; flashMode changes nothing here.
 */
class ImageCapture private constructor() : UseCase() {
    var flashMode: Int = FLASH_MODE_OFF

    /** Writes the picture into the given file, then reports on the executor; fails while the camera is closed. */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val file = outputFileOptions.file
        if (boundLifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Camera is closed", null)) }
            return
        }
        try {
            val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            executor.execute { callback.onImageSaved(OutputFileResults(Uri.fromFile(file))) }
        } catch (e: IOException) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_FILE_IO, "Cannot save capture to $file", e)) }
        }
    }

    /**
     * Unlike CameraX, these setters ignore their arguments.
     */
    class Builder {
        fun setCaptureMode(captureMode: Int) = this
        fun setResolutionSelector(resolutionSelector: ResolutionSelector) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_OFF = 2
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
