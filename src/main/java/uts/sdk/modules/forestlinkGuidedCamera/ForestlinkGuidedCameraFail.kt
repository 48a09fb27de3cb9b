/*
 * Error payload handed to the fail and complete callbacks, with a numeric code and a message.
 */
package uts.sdk.modules.forestlinkGuidedCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ForestlinkGuidedCameraFail (
	@JsonNotNull
	var errCode: Number,
	@JsonNotNull
	var errMsg: String
) : UTSObject() {
}
