// Stand-in for the uni-app SDK (not served by any registry): a JavaScript callback handed to a module.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls JavaScript once; the callback is released afterwards. */
    void invoke(Object data);

    /** Calls JavaScript and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
