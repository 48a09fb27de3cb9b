// Stand-in for the uni-app SDK (not served by any registry): reflection helpers.
package io.dcloud.common.util;

import android.content.Context;

public class ReflectUtils {
    /** The running application, read from the process's ActivityThread. */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
