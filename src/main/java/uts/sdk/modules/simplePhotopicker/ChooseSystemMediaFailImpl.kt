/*
 * Builds a picker failure from a code alone; the subject is fixed and the message comes from
 * ERROR_MESSAGES.
 */
package uts.sdk.modules.simplePhotopicker

import io.dcloud.uniapp.UniError

open class ChooseSystemMediaFailImpl(code: Number) : UniError(), ChooseSystemMediaFail {
    override lateinit var errCode: Number;
    init {
        setErrSubject("uni-chooseSystemImage");
        errCode = code;
        // A code with no entry in ERROR_MESSAGES gets the message "Unknown error".
        setErrMsg(ERROR_MESSAGES[code] ?: "Unknown error");
    }
}
