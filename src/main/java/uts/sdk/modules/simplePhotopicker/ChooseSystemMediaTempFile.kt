package uts.sdk.modules.simplePhotopicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 单个临时文件对象
 */
open class ChooseSystemMediaTempFile (
    /**
     * 临时文件路径
     */
    @JsonNotNull
    var tempFilePath: String,
    /**
     * 文件类型：如png
     */
    @JsonNotNull
    var fileType: String,
    /**
     * 临时文件大小
     */
    var size: Number? = null,
    /**
     * 文件名称：如avatar.png
     */
    var name: String? = null
): UTSObject()
