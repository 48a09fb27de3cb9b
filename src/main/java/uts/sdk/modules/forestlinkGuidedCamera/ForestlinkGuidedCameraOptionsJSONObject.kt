/*
 * Callback holder for the JavaScript entry point; a null field means that outcome is not reported.
 */
package uts.sdk.modules.forestlinkGuidedCamera

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ForestlinkGuidedCameraOptionsJSONObject : UTSJSONObject() {
	var success: UTSCallback? = null
	var album: UTSCallback? = null
	var cancel: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
