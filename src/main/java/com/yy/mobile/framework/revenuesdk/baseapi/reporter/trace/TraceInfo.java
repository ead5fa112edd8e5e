/*
 * Mutable record of one traced flow. apptime is fixed at creation and the other fields are set
 * before TraceReport logs it. The fields are package-private so TraceReport reads them directly,
 * and an unset completetime logs as 0.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace;

/**
 * desc:一次上报的数据
 */
public class TraceInfo {
    long apptime;
    long completetime;
    String result;
    String returncode;

    TraceInfo(long apptime) {
        this.apptime = apptime;
    }

    public long getApptime() {
        return apptime;
    }

    public void setCompletetime(long completetime) {
        this.completetime = completetime;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }
}
