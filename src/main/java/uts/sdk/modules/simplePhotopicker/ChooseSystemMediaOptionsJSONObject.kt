/*
 * Holds the same eight picker options as ChooseSystemMediaOptions, but as a UTSJSONObject whose
 * fields all start null.
 */
package uts.sdk.modules.simplePhotopicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ChooseSystemMediaOptionsJSONObject () : UTSJSONObject() {
    var count: Number? = null
    var mediaType: UTSArray<String>? = null
    var sourceType: UTSArray<String>? = null
    var sizeType: UTSArray<String>? = null
    var pageOrientation: String? = null
    /**
     * Unlike the typed function fields in ChooseSystemMediaOptions, the three callbacks here are
     * untyped UTSCallback values.
     */
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
