/*
 * Opens the native guided camera once a host activity exists and camera permission is granted,
 * then routes each outcome to the caller's callbacks. In each case complete runs after the
 * specific callback: success and fail pass their payload object, while album and cancel pass a
 * small object naming the action. The JavaScript entry point wraps its callback object into typed
 * options and goes through the same flow.
 */
package uts.sdk.modules.forestlinkGuidedCamera

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import uts.forestlinkguidedcamera.android.ForestlinkGuidedCameraNative

/**
 * 当前设备未授予拍照权限。
 */
val CAMERA_PERMISSION_ERROR: Number = 7101001

/**
 * Forestlink 内置相机创建或打开失败。
 */
val CAMERA_OPEN_ERROR: Number = 7101002

/**
 * With no activity the permission request cannot run, so the open error is reported at once.
 */
val openForestlinkGuidedCamera: (options: ForestlinkGuidedCameraOptions) -> Unit = fun(options: ForestlinkGuidedCameraOptions): Unit {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		val error = ForestlinkGuidedCameraFail(CAMERA_OPEN_ERROR, "Unable to open the Forestlink camera.")
		options.fail?.invoke(error)
		options.complete?.invoke(error)
		return
	}
	// Denial in the first lambda and any call of the second lambda both report the same permission
	// error.
	UTSAndroid.requestSystemPermission(activity, _uA("android.permission.CAMERA"), { allRight, _ ->
		if (!allRight) {
			val error = ForestlinkGuidedCameraFail(CAMERA_PERMISSION_ERROR, "Camera permission is required to take a photo.")
			options.fail?.invoke(error)
			options.complete?.invoke(error)
			return@requestSystemPermission
		}
		ForestlinkGuidedCameraNative.open(
			activity,
			{ tempFilePath ->
				val result = ForestlinkGuidedCameraSuccess(tempFilePath)
				options.success?.invoke(result)
				options.complete?.invoke(result)
			},
			{
				options.album?.invoke()
				// complete gets an action marker here, since album and cancel carry no result
				// payload.
				options.complete?.invoke(_uO("action" to "album"))
			},
			{
				options.cancel?.invoke()
				options.complete?.invoke(_uO("action" to "cancel"))
			},
			{ message ->
				val error = ForestlinkGuidedCameraFail(CAMERA_OPEN_ERROR, message)
				options.fail?.invoke(error)
				options.complete?.invoke(error)
			}
		)
	}, { _, _ ->
		val error = ForestlinkGuidedCameraFail(CAMERA_PERMISSION_ERROR, "Camera permission is required to take a photo.")
		options.fail?.invoke(error)
		options.complete?.invoke(error)
	})
}

/**
 * 将 JavaScript 传入的回调对象转换为 ForestlinkGuidedCameraOptions 后打开相机。
 */
fun openForestlinkGuidedCameraByJs(options: ForestlinkGuidedCameraOptionsJSONObject): Unit {
	openForestlinkGuidedCamera(ForestlinkGuidedCameraOptions(
		success = { result: ForestlinkGuidedCameraSuccess ->
			options.success?.invoke(result)
		},
		album = {
			options.album?.invoke()
		},
		cancel = {
			options.cancel?.invoke()
		},
		fail = { error: ForestlinkGuidedCameraFail ->
			options.fail?.invoke(error)
		},
		complete = { result: Any ->
			options.complete?.invoke(result)
		}
	))
}
