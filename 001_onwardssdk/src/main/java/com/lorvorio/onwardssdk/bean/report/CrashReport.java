/*
 * Crash report body posted by CrashUpdateManager. It carries the stack-trace text and supplies the
 * fixed type label "CrashReport" through reportType.
 */
package com.lorvorio.onwardssdk.bean.report;

import android.content.Context;

import com.lorvorio.onwardssdk.bean.base.BaseReport;
import com.lorvorio.onwardssdk.bean.base.UserBean;

public class CrashReport extends BaseReport {

    private UserBean userReport;

    /**
     * Holds the output of CrashUpdateManager.getStackTraceString, which is empty when the cause
     * chain holds an UnknownHostException.
     */
    private String crashDetail;

    public CrashReport(Context context) {
        super(context);
    }

    @Override
    protected String reportType() {
        return "CrashReport";
    }

    public String getCrashDetail() {
        return crashDetail;
    }

    public void setCrashDetail(String crashDetail) {
        this.crashDetail = crashDetail;
    }

    public UserBean getUserBean() {
        return userReport;
    }

    public void setUserBean(UserBean userReport) {
        this.userReport = userReport;
    }
}
