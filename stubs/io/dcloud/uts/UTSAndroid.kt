// Stand-in for the uni-app UTS runtime (not served by any registry): the Android side that UTS plug-ins call.
// The host sets the current activity and hands on permission and activity results.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import io.dcloud.common.util.ReflectUtils

object UTSAndroid {
    private const val PERMISSION_REQUEST_CODE = 0x5754
    private var uniActivity: Activity? = null
    private val activityResultHandlers = ArrayList<(Number, Number, Intent?) -> Unit>()
    private var permissionResult: ((Array<out String>, IntArray) -> Unit)? = null

    /** Host side: the activity the plug-ins run in, or null. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = ReflectUtils.getApplicationContext()

    /**
     * success(allGranted, granted) once every permission is granted; fail(doNotAskAgain, denied) when
     * any is refused. Asks Android for what is not yet granted.
     */
    fun requestSystemPermission(
        context: Activity,
        requestPermission: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit,
    ) {
        if (requestPermission.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            success(true, requestPermission)
            return
        }
        permissionResult = { permissions, grantResults ->
            val granted = UTSArray<String>()
            val denied = UTSArray<String>()
            permissions.forEachIndexed { i, permission ->
                if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted.push(permission) else denied.push(permission)
            }
            if (denied.isEmpty()) {
                success(true, granted)
            } else {
                fail(denied.any { !context.shouldShowRequestPermissionRationale(it) }, denied)
            }
        }
        context.requestPermissions(requestPermission.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    /** Host side: each permission result of the activity. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST_CODE) return
        val result = permissionResult ?: return
        permissionResult = null
        result(permissions, grantResults)
    }

    fun onAppActivityResult(callback: (Number, Number, Intent?) -> Unit) {
        activityResultHandlers.add(callback)
    }

    fun offAppActivityResult(callback: (Number, Number, Intent?) -> Unit) {
        activityResultHandlers.remove(callback)
    }

    /** Host side: each activity result goes to every registered handler. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ArrayList(activityResultHandlers).forEach { it(requestCode, resultCode, data) }
    }
}
