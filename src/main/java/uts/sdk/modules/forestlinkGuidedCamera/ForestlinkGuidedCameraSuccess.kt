/*
 * Result payload for a captured photo, holding its temporary file path.
 */
package uts.sdk.modules.forestlinkGuidedCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ForestlinkGuidedCameraSuccess (
	@JsonNotNull
	var tempFilePath: String
) : UTSObject() {
}
