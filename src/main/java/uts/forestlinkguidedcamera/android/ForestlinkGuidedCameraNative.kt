/*
 * Shows a full-screen camera dialog over the given activity, with a live back-camera preview, a
 * dashed guide overlay, and Back, shutter, Album and flash controls. open moves all work onto the
 * UI thread and uses the shared active flag to refuse a second dialog while one is open. It builds
 * the views, then waits for the camera provider and binds preview and capture to the activity's
 * lifecycle or to a fallback owner. Every exit goes through finishOnce or the dismiss listener,
 * which unbind the camera, stop the fallback owner, clear active and fire exactly one outcome
 * callback. A captured photo is saved as a JPEG under the app's files directory and reported as a
 * file URI string.
 */
package uts.forestlinkguidedcamera.android

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File

object ForestlinkGuidedCameraNative {
    /**
     * Shared across calls: set when a dialog opens and cleared by finishOnce or the dismiss
     * listener. It is read and written only inside runOnUiThread and main-thread callbacks.
     */
    private var active = false

    fun open(
        activity: Activity,
        onCapture: (String) -> Unit,
        onAlbum: () -> Unit,
        onCancel: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Views are created and active is checked and set here without other locking, so the whole
        // body runs on the UI thread.
        activity.runOnUiThread {
            // A second open while a dialog is showing reports an error and leaves the existing
            // dialog and its callbacks untouched.
            if (active) {
                onError("Forestlink camera is already open.")
                return@runOnUiThread
            }
            active = true

            // Activities that are not lifecycle owners get a fallback owner driven by the dialog.
            val fallbackOwner = if (activity is LifecycleOwner) null else CameraLifecycleOwner()
            // The !! cannot fail, because fallbackOwner is non-null exactly when the activity is
            // not a LifecycleOwner.
            val lifecycleOwner = (activity as? LifecycleOwner) ?: fallbackOwner!!
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
            }
            val root = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
            val previewView = PreviewView(activity).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            }
            root.addView(previewView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Added after the preview so the guide box is drawn on top of the camera image.
            root.addView(GuideOverlayView(activity), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            val hint = TextView(activity).apply {
                text = "Put photo in the dashed box"
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = Gravity.CENTER
                setShadowLayer(4f, 0f, 1f, Color.BLACK)
            }
            // Sits 112dp above the bottom edge, just clear of the 104dp control bar added below.
            root.addView(hint, FrameLayout.LayoutParams(MATCH_PARENT, activity.dp(48)).apply {
                gravity = Gravity.BOTTOM
                bottomMargin = activity.dp(112)
            })

            val bar = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(20))
                setBackgroundColor(Color.argb(190, 0, 0, 0))
            }
            val back = activity.controlText("Back")
            val shutter = View(activity).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.WHITE)
                    setStroke(activity.dp(5), Color.argb(150, 255, 255, 255))
                }
            }
            val album = activity.controlText("Album")
            // Back and Album have zero width and weight 1, so they split the leftover width and
            // keep the 72dp shutter centred. For example, a 360dp bar with 20dp side padding gives
            // each (320 − 72) / 2 = 124dp.
            bar.addView(back, LinearLayout.LayoutParams(0, activity.dp(64), 1f))
            bar.addView(shutter, LinearLayout.LayoutParams(activity.dp(72), activity.dp(72)))
            bar.addView(album, LinearLayout.LayoutParams(0, activity.dp(64), 1f))
            root.addView(bar, FrameLayout.LayoutParams(MATCH_PARENT, activity.dp(104)).apply {
                gravity = Gravity.BOTTOM
            })

            // Hidden until the bound camera reports a flash unit; its label is filled in by
            // updateFlash.
            val flashButton = activity.controlText("").apply {
                textSize = 14f
                visibility = View.GONE
                setPadding(activity.dp(14), 0, activity.dp(14), 0)
                background = GradientDrawable().apply {
                    cornerRadius = activity.dp(20).toFloat()
                    setColor(Color.argb(150, 0, 0, 0))
                }
            }
            root.addView(flashButton, FrameLayout.LayoutParams(WRAP_CONTENT, activity.dp(40)).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = activity.dp(20)
                rightMargin = activity.dp(20)
            })
            dialog.setContentView(root)

            // These locals are captured by the listeners below. finished makes the outcome
            // callbacks fire at most once, and the provider, capture and camera stay null until
            // the provider listener binds the camera.
            var finished = false
            var cameraProvider: ProcessCameraProvider? = null
            var capture: ImageCapture? = null
            var camera: Camera? = null
            var flashMode = FlashMode.AUTO
            // The back key dismisses the dialog, which reaches onCancel through the dismiss
            // listener; touches outside the dialog are ignored.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)

            // finished is set before dismiss(), so the dismiss listener that dismiss() triggers
            // sees it and does not also call onCancel. active is cleared before the action runs,
            // so a callback can call open again without getting the already-open error.
            fun finishOnce(action: () -> Unit) {
                if (finished) return
                finished = true
                cameraProvider?.unbindAll()
                fallbackOwner?.stop()
                dialog.dismiss()
                active = false
                action()
            }

            // ON sets the capture flash to off and lights the torch instead, so the light stays on
            // through both preview and shot. AUTO uses automatic capture flash with the torch off,
            // and OFF turns both off. Before binding, only the label changes.
            fun updateFlash() {
                flashButton.text = flashMode.label
                capture?.flashMode = if (flashMode == FlashMode.AUTO) ImageCapture.FLASH_MODE_AUTO else ImageCapture.FLASH_MODE_OFF
                camera?.cameraControl?.enableTorch(flashMode == FlashMode.ON)
            }

            back.setOnClickListener { finishOnce(onCancel) }
            album.setOnClickListener { finishOnce(onAlbum) }
            flashButton.setOnClickListener {
                flashMode = flashMode.next()
                updateFlash()
            }
            // Taps are ignored until capture is bound. The shutter is disabled after the first tap
            // and never re-enabled, because every outcome of the shot closes the dialog.
            shutter.setOnClickListener {
                val imageCapture = capture ?: return@setOnClickListener
                shutter.isEnabled = false
                // Saved in an app-private subfolder, with the current time in milliseconds making
                // each file name unique.
                val outputDir = File(activity.filesDir, "forestlink-guided-camera")
                // If the folder cannot be created, the dialog closes with onError instead of
                // attempting a capture.
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    finishOnce { onError("Unable to prepare photo storage.") }
                    return@setOnClickListener
                }
                val outputFile = File(outputDir, "forestlink_${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(outputFile).build(),
                    ContextCompat.getMainExecutor(activity),
                    object : ImageCapture.OnImageSavedCallback {
                        // Runs on the main executor. If the dialog was already dismissed, finished
                        // is true and the saved photo is never reported.
                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                            finishOnce { onCapture(Uri.fromFile(outputFile).toString()) }
                        }

                        override fun onError(exception: ImageCaptureException) {
                            finishOnce { onError.invoke("Unable to take the photo. Please try again.") }
                        }
                    },
                )
            }
            // Handles closes that bypass finishOnce, such as the back key, by reporting onCancel.
            // After a finishOnce dismissal it repeats the cleanup, but finished is already true,
            // so no second callback fires.
            dialog.setOnDismissListener {
                cameraProvider?.unbindAll()
                fallbackOwner?.stop()
                active = false
                if (!finished) {
                    finished = true
                    onCancel()
                }
            }

            dialog.show()
            dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
            // The fallback owner starts only after the dialog is shown, and both cleanup paths
            // stop it again.
            fallbackOwner?.start()

            val providerFuture = ProcessCameraProvider.getInstance(activity)
            providerFuture.addListener({
                // The provider may arrive after the user has already closed the dialog; binding is
                // skipped in that case.
                if (finished) return@addListener
                try {
                    val provider = providerFuture.get()
                    cameraProvider = provider
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    // Targets 1920x1080, falling back to the closest lower size and then a higher
                    // one. The rotation comes from the preview's display, or from the activity's
                    // default display if the view is not yet attached.
                    val imageCapture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setResolutionSelector(ResolutionSelector.Builder().setResolutionStrategy(
                            ResolutionStrategy(Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER),
                        ).build())
                        .setTargetRotation((previewView.display ?: activity.windowManager.defaultDisplay).rotation)
                        .build()
                    capture = imageCapture
                    // Clears any use cases already bound to this process-wide provider before
                    // binding preview and capture to the back camera.
                    provider.unbindAll()
                    val boundCamera = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                    // Without a flash unit, camera stays null, the flash button stays hidden and
                    // updateFlash is never called, so the capture keeps its builder's default
                    // flash mode.
                    if (boundCamera.cameraInfo.hasFlashUnit()) {
                        camera = boundCamera
                        flashButton.visibility = View.VISIBLE
                        updateFlash()
                    }
                } catch (e: Throwable) {
                    // Any failure, whether getting the provider, building the use cases or binding
                    // (for example, no back camera), closes the dialog with onError.
                    finishOnce { onError("Unable to start the Forestlink camera. Please check camera access and try again.") }
                }
            }, ContextCompat.getMainExecutor(activity))
        }
    }

    private fun Activity.controlText(label: String) = TextView(this).apply {
        text = label
        setTextColor(Color.WHITE)
        textSize = 16f
        gravity = Gravity.CENTER
    }

    /**
     * Converts dp to pixels and truncates toward zero; at density 2.75, 48dp becomes 132px.
     */
    private fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
