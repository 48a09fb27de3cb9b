/*
 * Lets the user pick images through Android's system picker and copies each chosen image into an
 * app cache directory. The result is reported through success, fail and complete callbacks. On
 * Android 13 and later the PICK_IMAGES photo picker is tried first; otherwise, or when it cannot
 * be resolved, ACTION_OPEN_DOCUMENT is used. chooseSystemMedia checks the options, picks an
 * intent, registers a result handler and records the request in module-level pending state, so
 * only one request can be in flight at a time. The handler ignores other request codes, collects
 * distinct URIs from the result Intent, takes persistable read permission for document-picker
 * results, copies each image and then dispatches. dispatchSuccess and dispatchFailure clear the
 * pending state and unregister the handler before calling callbacks. Rejections made before launch
 * call emitFailure directly and leave the state untouched.
 */
package uts.sdk.modules.simplePhotopicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.ReadableByteChannel

/**
 * Messages keyed by the numeric codes this file passes to buildError.
 */
val ERROR_MESSAGES: Map<Number, String> = Map<Number, String>(_uA(
    _uA(1101001, "User cancelled"),
    _uA(1101005, "Permission denied"),
    _uA(1101006, "Failed to save selected image"),
    _uA(2101010, "Android system photo picker is unavailable")
))
/**
 * Intent action and count extra for the system photo picker; the extra is only set when more than
 * one image is allowed.
 */
val PHOTO_PICKER_ACTION: String = "android.provider.action.PICK_IMAGES"
val PHOTO_PICKER_MAX_EXTRA: String = "android.provider.extra.PICK_IMAGES_MAX"
val CACHE_DIRECTORY_NAME: String = "simple-photopicker"
val DEFAULT_IMAGE_EXTENSION: String = ".jpg"
/**
 * Equal to Int.MAX_VALUE; passed as the byte count to transferFrom, so at most this many bytes are
 * copied per image.
 */
val MAX_COPY_BYTES: Number = 2147483647
/**
 * Request code the result handler matches; activity results carrying any other code are ignored.
 */
val REQUEST_CODE_CHOOSE_SYSTEM_IMAGE: Number = 52011
val LOG_TAG: String = "UniPhotoPickerUpload"

/**
 * Kept so clearPendingState can unregister the exact function instance that was passed to
 * onAppActivityResult.
 */
var pendingActivityResultHandler: ((Number, Number, Intent?) -> Unit)? = null

/**
 * Non-null while a picker request is in flight; chooseSystemMedia rejects new calls while it is
 * set.
 */
var pendingOptions: ChooseSystemMediaOptions? = null

/**
 * True when the launched intent is ACTION_OPEN_DOCUMENT; set by buildLaunchIntent or the launch
 * fallback, and read by persistReadPermissionIfNeeded.
 */
var pendingUsesOpenDocument = false

/**
 * All-null options, so a null caller argument still runs the normal path but has no callbacks to
 * fire.
 */
fun buildDefaultOptions(): ChooseSystemMediaOptions {
    return ChooseSystemMediaOptions(null, null, null, null, null, null, null, null)
}

/**
 * A blank or whitespace-only customMessage leaves the error's default errMsg in place.
 */
fun buildError(code: Number, customMessage: String?): ChooseSystemMediaFailImpl {
    val error = ChooseSystemMediaFailImpl(code)
    val message = normalizeText(customMessage)
    if (message.length > 0) {
        error.errMsg = message
    }
    return error
}

fun normalizeText(value: String?): String {
    if (value == null) {
        return ""
    }
    return value.trim()
}

/**
 * Clamps the requested count into 1..20 and treats null as 1; for example 0 becomes 1, 35 becomes
 * 20 and 5 stays 5.
 */
fun normalizeCount(value: Number?): Number {
    val count: Number = if (value == null) 1 else value
    if (count <= 0) {
        return 1
    }
    if (count >= 20) {
        return 20
    }
    return count
}

/**
 * A missing or empty list matches only "album", so picking from the album is the default; entries
 * are trimmed first, so " camera " matches "camera".
 */
fun includesSourceType(options: ChooseSystemMediaOptions?, sourceType: String): Boolean {
    val sourceTypeList = options?.sourceType
    if (sourceTypeList == null || numberEquals(sourceTypeList.length, 0)) {
        return sourceType == "album"
    }

    var i: Number = 0
    while (i < sourceTypeList.length) {
        if (normalizeText(sourceTypeList[i]) == sourceType) {
            return true
        }
        i++
    }

    return false
}

/**
 * True only when camera is requested without album: ["camera"] gives true, while
 * ["camera","album"] and null both give false.
 */
fun requiresCameraOnly(options: ChooseSystemMediaOptions?): Boolean {
    return includesSourceType(options, "camera") && includesSourceType(options, "album") == false
}

fun clearPendingState() {
    // Unregisters the handler before clearing the reference, so a stale handler cannot act on
    // later activity results.
    if (pendingActivityResultHandler != null) {
        UTSAndroid.offAppActivityResult(pendingActivityResultHandler!!)
        pendingActivityResultHandler = null
    }

    pendingOptions = null
    pendingUsesOpenDocument = false
}

/**
 * Calls fail and then complete with the same error object; it clears no state, so it suits
 * rejections made before a request is registered.
 */
fun emitFailure(options: ChooseSystemMediaOptions?, error: ChooseSystemMediaFailImpl) {
    if (options != null && options.fail != null) {
        options.fail!!(error)
    }
    if (options != null && options.complete != null) {
        options.complete!!(error)
    }
}

fun dispatchFailure(options: ChooseSystemMediaOptions?, error: ChooseSystemMediaFailImpl) {
    clearPendingState()
    emitFailure(options, error)
}

fun dispatchSuccess(options: ChooseSystemMediaOptions?, result: ChooseSystemMediaSuccess) {
    // State is cleared before user callbacks run, so a callback can start a new pick without
    // hitting the "in progress" rejection.
    clearPendingState()
    if (options != null && options.success != null) {
        options.success!!(result)
    }
    if (options != null && options.complete != null) {
        options.complete!!(result)
    }
}

fun buildPhotoPickerIntent(maxCount: Number): Intent {
    val intent = Intent(PHOTO_PICKER_ACTION)
    intent.type = "image/*"
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    // A count of 1 leaves the extra unset, which keeps the picker in single-selection mode.
    if (maxCount > 1) {
        intent.putExtra(PHOTO_PICKER_MAX_EXTRA, normalizePhotoPickerCount(maxCount).toInt())
    }

    return intent
}

fun buildOpenDocumentIntent(maxCount: Number): Intent {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.type = "image/*"
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    // No upper limit is passed to the document picker, so maxCount only switches multi-select on
    // or off here.
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
    return intent
}

/**
 * On API 33 and later, lowers the count to MediaStore.getPickImagesMaxLimit when that limit is
 * smaller, so 20 with a limit of 10 gives 10; a thrown error leaves the count unchanged.
 */
fun normalizePhotoPickerCount(maxCount: Number): Number {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        try {
            val maxLimit = MediaStore.getPickImagesMaxLimit()
            if (maxLimit > 0 && maxCount > maxLimit) {
                return maxLimit
            }
        } catch (error: Throwable) {
        }
    }

    return maxCount
}

/**
 * Returns false both when no activity handles the intent and when resolution throws.
 */
fun canResolveIntent(activity: Activity, intent: Intent): Boolean {
    try {
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            return true
        }
    } catch (error: Throwable) {
    }
    return false
}

/**
 * Sets pendingUsesOpenDocument as a side effect to match the intent it returns; returns null when
 * neither picker resolves.
 */
fun buildLaunchIntent(activity: Activity, maxCount: Number): Intent? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val photoPickerIntent = buildPhotoPickerIntent(maxCount)
        if (canResolveIntent(activity, photoPickerIntent)) {
            pendingUsesOpenDocument = false
            return photoPickerIntent
        }
    }

    val openDocumentIntent = buildOpenDocumentIntent(maxCount)
    if (canResolveIntent(activity, openDocumentIntent)) {
        pendingUsesOpenDocument = true
        return openDocumentIntent
    }

    return null
}

/**
 * Removes duplicates by comparing trimmed string forms, and skips null or blank URIs; the first
 * occurrence is kept, so order is preserved.
 */
fun pushUri(list: UTSArray<Uri>, uri: Uri?) {
    if (uri == null) {
        return
    }

    val normalizedUri = normalizeText(uri.toString())
    if (normalizedUri.length == 0) {
        return
    }

    var i: Number = 0
    while (i < list.length) {
        if (normalizeText(list[i].toString()) == normalizedUri) {
            return
        }
        i++
    }

    list.push(uri)
}

/**
 * Reads both data and every clipData item, since a selection may arrive in either; a URI present
 * in both places is kept once.
 */
fun collectSelectedUris(data: Intent?): UTSArray<Uri> {
    val uris: UTSArray<Uri> = UTSArray<Uri>()
    if (data == null) {
        return uris
    }

    pushUri(uris, data.data)

    val clipData = data.clipData
    if (clipData != null) {
        var i: Number = 0
        while (i < clipData.getItemCount()) {
            pushUri(uris, clipData.getItemAt(i.toInt()).uri)
            i++
        }
    }

    return uris
}

/**
 * "IMG.PNG" gives ".png"; a trailing dot, as in "photo.", and a name with no dot both give an
 * empty string.
 */
fun extractExtension(fileName: String): String {
    val normalized = normalizeText(fileName)
    val dotIndex = normalized.lastIndexOf(".")
    if (dotIndex > -1 && !numberEquals(dotIndex, normalized.length - 1)) {
        return normalized.substring(dotIndex).toLowerCase()
    }

    return ""
}

/**
 * Substring checks run in order and the first match wins; an unrecognised type such as
 * "image/svg+xml" falls back to ".jpg".
 */
fun extensionFromMimeType(mimeType: String): String {
    val normalizedMimeType = normalizeText(mimeType).toLowerCase()
    if (normalizedMimeType.indexOf("png") >= 0) {
        return ".png"
    }
    if (normalizedMimeType.indexOf("webp") >= 0) {
        return ".webp"
    }
    if (normalizedMimeType.indexOf("gif") >= 0) {
        return ".gif"
    }
    if (normalizedMimeType.indexOf("bmp") >= 0) {
        return ".bmp"
    }
    if (normalizedMimeType.indexOf("heic") >= 0) {
        return ".heic"
    }
    if (normalizedMimeType.indexOf("heif") >= 0) {
        return ".heif"
    }
    if (normalizedMimeType.indexOf("jpeg") >= 0 || normalizedMimeType.indexOf("jpg") >= 0) {
        return ".jpg"
    }

    return DEFAULT_IMAGE_EXTENSION
}

/**
 * Built only from the URI's last path segment, with no resolver query: "primary:DCIM/a.png" gives
 * "a.png" and "image:42" gives "42".
 */
fun queryDisplayName(uri: Uri): String {
    val path = normalizeText(uri.lastPathSegment)
    if (path.length == 0) {
        return ""
    }

    val slashIndex = path.lastIndexOf("/")
    if (slashIndex >= 0 && slashIndex < path.length - 1) {
        return path.substring(slashIndex + 1)
    }

    val colonIndex = path.lastIndexOf(":")
    if (colonIndex >= 0 && colonIndex < path.length - 1) {
        return path.substring(colonIndex + 1)
    }

    return path
}

/**
 * Tries external cache, then external files, then internal cache; a failing step falls through to
 * the next one.
 */
fun resolvePickerCacheRoot(): File? {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return null
    }
    try {
        val externalCacheDir: File? = context.getExternalCacheDir()
        if (externalCacheDir != null) {
            return externalCacheDir
        }
    } catch (error: Throwable) {
    }
    try {
        val externalFilesDir: File? = context.getExternalFilesDir(null)
        if (externalFilesDir != null) {
            return externalFilesDir
        }
    } catch (error: Throwable) {
    }
    try {
        return context.getCacheDir()
    } catch (error: Throwable) {
    }

    return null
}

fun buildTargetFile(uri: Uri, index: Number): File? {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return null
    }

    val cacheRoot = resolvePickerCacheRoot()
    if (cacheRoot == null) {
        return null
    }

    val targetDirectory = File(cacheRoot, CACHE_DIRECTORY_NAME)
    // Existence is checked again after mkdirs fails, because the directory may have been created
    // concurrently; mkdirs returns false for an existing directory.
    if (!targetDirectory.exists() && !targetDirectory.mkdirs() && !targetDirectory.exists()) {
        return null
    }

    val displayName = queryDisplayName(uri)
    val mimeType = normalizeText(context.getContentResolver().getType(uri))
    // An extension in the display name wins over the MIME type; a name like "42" has none, so
    // "image/png" gives ".png".
    var extension = extractExtension(displayName)
    if (extension.length <= 0) {
        extension = extensionFromMimeType(mimeType)
    }

    // The millisecond timestamp plus the batch index keeps names distinct within one selection,
    // for example pick_<millis>_1.png.
    val fileName = "pick_${Date.now().toString(10)}_${index.toString(10)}${extension}"
    return File(targetDirectory, fileName)
}

/**
 * Returns null when there is no context, no target file, no input stream, a failed copy or an
 * empty copy; any leftover target file is then deleted.
 */
fun copyUriToTempFile(uri: Uri, index: Number): ChooseSystemMediaTempFile? {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return null
    }

    val targetFile = buildTargetFile(uri, index)
    if (targetFile == null) {
        return null
    }

    val displayName = queryDisplayName(uri)
    var inputStream: InputStream? = null
    var outputStream: FileOutputStream? = null
    var sourceChannel: ReadableByteChannel? = null
    var targetChannel: FileChannel? = null
    var tempFile: ChooseSystemMediaTempFile? = null

    try {
        inputStream = context.getContentResolver().openInputStream(uri)
        if (inputStream != null) {
            outputStream = FileOutputStream(targetFile)
            sourceChannel = Channels.newChannel(inputStream)
            targetChannel = outputStream!!.getChannel()
            // A single transferFrom from position 0; whether anything was copied is judged
            // afterwards from the file length.
            targetChannel!!.transferFrom(sourceChannel, 0, MAX_COPY_BYTES.toLong())
            outputStream!!.flush()

            val size: Number = targetFile.length()
            // A zero-byte copy counts as a failure, so buildSuccessResult skips that image.
            if (size > 0) {
                Log.i(LOG_TAG, "copyUriToTempFile success path=${targetFile.getAbsolutePath()} size=${size}")
                tempFile = ChooseSystemMediaTempFile(
                    targetFile.getAbsolutePath(),
                    "image",
                    size,
                    if (displayName.length > 0) displayName else targetFile.getName()
                )
            }
        }
    } catch (error: Throwable) {
        Log.e(LOG_TAG, "copyUriToTempFile failed path=${targetFile.getAbsolutePath()}")
    }

    try {
        if (tempFile == null && targetFile.exists()) {
            targetFile.delete()
        }
    } catch (error: Throwable) {
    }

    // Each close has its own try, so one failing close does not skip the rest; closing a channel
    // and its stream twice is tolerated.
    try {
        if (sourceChannel != null) {
            sourceChannel!!.close()
        }
    } catch (error: Throwable) {
    }
    try {
        if (targetChannel != null) {
            targetChannel!!.close()
        }
    } catch (error: Throwable) {
    }
    try {
        if (inputStream != null) {
            inputStream!!.close()
        }
    } catch (error: Throwable) {
    }
    try {
        if (outputStream != null) {
            outputStream!!.close()
        }
    } catch (error: Throwable) {
    }

    return tempFile
}

fun persistReadPermissionIfNeeded(data: Intent?, uris: UTSArray<Uri>) {
    // Runs only for document-picker results that actually returned URIs.
    if (!pendingUsesOpenDocument || data == null || numberEquals(uris.length, 0)) {
        return
    }

    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return
    }

    // takePersistableUriPermission accepts only grant bits, so the result flags are masked to the
    // read bit, and read is requested even when the result carried none.
    var flags = data.getFlags() and Intent.FLAG_GRANT_READ_URI_PERMISSION
    if (flags <= 0) {
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    }

    var i: Number = 0
    while (i < uris.length) {
        try {
            // Failures are ignored per URI, so one URI that cannot be persisted does not stop the
            // others.
            context.getContentResolver().takePersistableUriPermission(uris[i], flags)
        } catch (error: Throwable) {
        }
        i++
    }
}

/**
 * Failed copies are dropped silently, and null is returned only when every copy fails: with 3 URIs
 * and 1 failure, 2 files come back in their original order.
 */
fun buildSuccessResult(uris: UTSArray<Uri>): ChooseSystemMediaSuccess? {
    val tempFiles: UTSArray<ChooseSystemMediaTempFile> = UTSArray<ChooseSystemMediaTempFile>()
    val tempFilePaths: UTSArray<String> = UTSArray<String>()

    var i: Number = 0
    while (i < uris.length) {
        // The loop index goes into the file name, so it is the position in the URI list, not in
        // the result list.
        val copyResult = copyUriToTempFile(uris[i], i)
        if (copyResult != null) {
            tempFiles.push(copyResult)
            tempFilePaths.push(copyResult.tempFilePath)
        }
        i++
    }

    if (numberEquals(tempFiles.length, 0)) {
        return null
    }

    return ChooseSystemMediaSuccess(tempFiles, tempFilePaths, "image")
}

fun createActivityResultHandler(
    options: ChooseSystemMediaOptions?
): (Number, Number, Intent?) -> Unit {
    // Returns early for other request codes without clearing state, so the handler stays
    // registered for its own result.
    return fun(requestCode: Number, resultCode: Number, data: Intent?) {
        if (!numberEquals(requestCode, REQUEST_CODE_CHOOSE_SYSTEM_IMAGE)) {
            return
        }

        // pendingOptions is normally the same object that chooseSystemMedia captured into options.
        val runtimeOptions = if (pendingOptions != null) pendingOptions else options
        // Any result other than RESULT_OK is reported as a user cancellation.
        if (!numberEquals(resultCode, Activity.RESULT_OK)) {
            dispatchFailure(runtimeOptions, buildError(1101001, null))
            return
        }

        val uris = collectSelectedUris(data)
        // A successful result with no usable URIs is also reported as a cancellation.
        if (numberEquals(uris.length, 0)) {
            dispatchFailure(runtimeOptions, buildError(1101001, null))
            return
        }

        persistReadPermissionIfNeeded(data, uris)

        val result = buildSuccessResult(uris)
        if (result == null) {
            dispatchFailure(
                runtimeOptions,
                buildError(1101006, "Failed to copy the selected image into app cache")
            )
            return
        }

        dispatchSuccess(runtimeOptions, result)
    }
}

/**
 * Every pre-launch rejection uses emitFailure and returns without touching the pending state.
 */
val chooseSystemMedia: (options: ChooseSystemMediaOptions?) -> Unit = fun(options: ChooseSystemMediaOptions?) {
    val runtimeOptions = if (options != null) options else buildDefaultOptions()
    if (requiresCameraOnly(runtimeOptions)) {
        emitFailure(
            runtimeOptions,
            buildError(2101010, "Camera source is not supported by the Android system picker")
        )
        return
    }

    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        emitFailure(runtimeOptions, buildError(2101010, "Current Android activity is unavailable"))
        return
    }

    // Allows one request at a time; a second call fails immediately while the first one's result
    // is outstanding.
    if (pendingOptions != null) {
        emitFailure(
            runtimeOptions,
            buildError(2101010, "Another system picker request is still in progress")
        )
        return
    }

    val maxCount = normalizeCount(runtimeOptions.count)
    val intent = buildLaunchIntent(activity, maxCount)
    if (intent == null) {
        emitFailure(
            runtimeOptions,
            buildError(2101010, "No available Android system image picker was found")
        )
        return
    }

    // The handler and pending state are registered before launch so that the result cannot arrive
    // unhandled.
    val handler = createActivityResultHandler(runtimeOptions)
    pendingOptions = runtimeOptions
    pendingActivityResultHandler = handler
    UTSAndroid.onAppActivityResult(handler)

    try {
        activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_SYSTEM_IMAGE.toInt())
    } catch (error: Throwable) {
        // If the photo picker fails to launch, the document picker is tried once; a successful
        // fallback returns and leaves the handler registered.
        if (!pendingUsesOpenDocument) {
            val fallbackIntent = buildOpenDocumentIntent(maxCount)
            if (canResolveIntent(activity, fallbackIntent)) {
                try {
                    pendingUsesOpenDocument = true
                    activity.startActivityForResult(fallbackIntent, REQUEST_CODE_CHOOSE_SYSTEM_IMAGE.toInt())
                    return
                } catch (fallbackError: Throwable) {
                }
            }
        }

        // dispatchFailure is used here because the handler was already registered and must be
        // removed.
        dispatchFailure(
            runtimeOptions,
            buildError(2101010, "Failed to open Android system image picker")
        )
        return
    }
}

/**
 * Forwards unchanged to chooseSystemMedia.
 */
val chooseSystemImage: (options: ChooseSystemMediaOptions?) -> Unit = fun(options: ChooseSystemMediaOptions?) {
    chooseSystemMedia(options)
}

/**
 * Opens the Android system photo picker.
 * @param options The parameters for selecting system media.
 */
fun chooseSystemMediaByJs(options: ChooseSystemMediaOptionsJSONObject?) {
    // Copies the JS object's fields into options and wraps each callback so its null check happens
    // at call time; a null argument becomes null, which chooseSystemMedia replaces with defaults.
    chooseSystemMedia(if (options != null) ChooseSystemMediaOptions(
        options.count,
        options.mediaType,
        options.sourceType,
        options.sizeType,
        options.pageOrientation,
        { res ->
            if (options.success != null) {
                options.success!!.invoke(res)
            }
        },
        { err ->
            if (options.fail != null) {
                options.fail!!.invoke(err)
            }
        },
        { res ->
            if (options.complete != null) {
                options.complete!!.invoke(res)
            }
        }
    ) else null)
}

/**
 * Opens the Android system image picker.
 * @param options The parameters for selecting images.
 */
fun chooseSystemImageByJs(options: ChooseSystemMediaOptionsJSONObject?) {
    // Same wrapping as chooseSystemMediaByJs, routed through chooseSystemImage.
    chooseSystemImage(if (options != null) ChooseSystemMediaOptions(
        options.count,
        options.mediaType,
        options.sourceType,
        options.sizeType,
        options.pageOrientation,
        { res ->
            if (options.success != null) {
                options.success!!.invoke(res)
            }
        },
        { err ->
            if (options.fail != null) {
                options.fail!!.invoke(err)
            }
        },
        { res ->
            if (options.complete != null) {
                options.complete!!.invoke(res)
            }
        }
    ) else null)
}
