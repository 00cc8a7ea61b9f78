package com.lorvorio.onwardssdk.bean.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Report type plus the device and app data sent with every report. The values are read once when
 * the report is built; the Context itself is not kept.
 */
public abstract class BaseReport {

    private String reportType;
    private String deviceType;
    private String deviceModel;
    private String deviceOS;
    private String deviceID;
    private long timeUTC;
    private String appID;
    private String appVersion;

    public BaseReport(Context context) {
        reportType = reportType();
        deviceType = "Android";
        deviceModel = Build.MODEL;
        deviceOS = Build.VERSION.RELEASE;
        deviceID = Build.ID;
        timeUTC = System.currentTimeMillis();
        appID = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(appID, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected abstract String reportType();
}
