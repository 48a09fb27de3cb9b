package uts.sdk.modules.simplePhotopicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 选择系统相册媒体文件的参数
 */
open class ChooseSystemMediaOptions (
    /**
     * 允许的最大选择个数
     */
    var count: Number? = null,
    /**
     * 相册可支持的媒体文件类型
     */
    var mediaType: UTSArray<String>? = null,
    /**
     * 选择图片的来源
     */
    var sourceType: UTSArray<String>? = null,
    /**
     * 选择的图片的尺寸
     */
    var sizeType: UTSArray<String>? = null,
    /**
     * 页面方向
     */
    var pageOrientation: String? = null,
    /**
     * 可选，接口调用成功的回调函数
     */
    var success: ((res: ChooseSystemMediaSuccess) -> Unit)? = null,
    /**
     * 可选，接口调用失败的回调函数
     */
    var fail: ((res: ChooseSystemMediaFail) -> Unit)? = null,
    /**
     * 可选，接口调用结束的回调函数（调用成功、失败都会执行）
     */
    var complete: ((res: Any) -> Unit)? = null
): UTSObject()
