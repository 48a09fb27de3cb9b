// Stand-in for the uni-app SDK (not served by any registry): runtime permission requests.
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    /** Asks Android; the result comes back to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
