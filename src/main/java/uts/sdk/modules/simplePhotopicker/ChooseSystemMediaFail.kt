/*
 * Declares the failure value handed to a picker's fail callback: an IUniError with a numeric error
 * code.
 */
package uts.sdk.modules.simplePhotopicker

import io.dcloud.uniapp.IUniError

interface ChooseSystemMediaFail : IUniError {
    override var errCode: Number;
}
