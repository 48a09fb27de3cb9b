// Stand-in for the uni-app UTS runtime (not served by any registry): base of the errors handed to fail callbacks.
package io.dcloud.uniapp;

public class UniError {
    private String errSubject;
    private String errMsg;

    public void setErrSubject(String errSubject) {
        this.errSubject = errSubject;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
