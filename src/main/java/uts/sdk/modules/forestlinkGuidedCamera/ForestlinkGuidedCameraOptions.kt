package uts.sdk.modules.forestlinkGuidedCamera

import io.dcloud.uts.UTSObject

/**
 * 打开 Forestlink 引导相机时使用的回调选项。
 */
open class ForestlinkGuidedCameraOptions (
	var success: ((res: ForestlinkGuidedCameraSuccess) -> Unit)? = null,
	var album: (() -> Unit)? = null,
	var cancel: (() -> Unit)? = null,
	var fail: ((err: ForestlinkGuidedCameraFail) -> Unit)? = null,
	var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
