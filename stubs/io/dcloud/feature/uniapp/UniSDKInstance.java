// Stand-in for the uni-app SDK (not served by any registry): the instance that the host gives each module.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The host's Activity. */
    public Context getContext() {
        return context;
    }
}
