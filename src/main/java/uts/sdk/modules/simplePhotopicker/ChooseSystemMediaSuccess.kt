package uts.sdk.modules.simplePhotopicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 选择系统相册媒体文件的返回值
 */
open class ChooseSystemMediaSuccess (
    /**
     * 返回临时文件列表数组
     */
    @JsonNotNull
    var tempFiles: UTSArray<ChooseSystemMediaTempFile>,
    /**
     * 图片的本地文件路径列表
     */
    var filePaths: UTSArray<String>? = null,
    /**
     * 文件类型
     */
    @JsonNotNull
    var type: String
): UTSObject()
