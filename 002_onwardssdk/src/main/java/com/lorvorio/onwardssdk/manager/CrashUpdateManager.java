/*
 * Installs a process-wide uncaught-exception handler that reports crashes. On a crash it builds a
 * usage report from the stack traces of the throwable and its causes, posts it from a new thread,
 * waits two seconds, then passes the crash on to the handler that was in place before. The report
 * reuses the video-report shape: the video ID is "Crash" and the video URL field carries the
 * stack-trace text.
 */
package com.lorvorio.onwardssdk.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorvorio.onwardssdk.bean.ReportBean;
import com.lorvorio.onwardssdk.http.HttpClient;
import com.lorvorio.onwardssdk.util.IpGetUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class CrashUpdateManager {

    /**
     * Set by catchCrashLog to whatever default handler existed before; the wrapper forwards every
     * crash to it after reporting.
     */
    private static Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    public static void catchCrashLog(Context context) {
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                sendCrashLog(context, e);

                // Give the report thread time to send before the default handler runs.
                try {
                    // This is a fixed two-second wait, not a join on the upload thread, so a
                    // slower request may still be unfinished when the previous handler runs.
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * Only NameNotFoundException from the package lookup is caught here; in that case no report is
     * sent and just the stack trace is printed.
     */
    private static void sendCrashLog(Context context, Throwable tr) {
        try {
            String crashLog = getStackTraceString(tr);
            String deviceType = "Android";
            String deviceModel = Build.MODEL;
            String deviceOS = Build.VERSION.RELEASE;
            String deviceID = Build.ID;
            long timeUTC = System.currentTimeMillis();
            String appID = context.getPackageName();
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String clientIP = IpGetUtil.getIPAddress(context);
            String videoID = "Crash";
            String playbackStatus = "Success";

            ReportBean.UsageReportsBean.VideoBean videoBean = new ReportBean.UsageReportsBean.VideoBean();
            videoBean.setAppID(appID);
            videoBean.setAppVersion(appVersion);
            videoBean.setClientIP(clientIP);
            videoBean.setVideoID(videoID);
            // The URL field is reused to carry the crash log text.
            videoBean.setVideoUrl(crashLog);
            videoBean.setPlaybackStatus(playbackStatus);

            ReportBean.UsageReportsBean usageReportsBean = new ReportBean.UsageReportsBean();
            usageReportsBean.setDeviceType(deviceType);
            usageReportsBean.setDeviceModel(deviceModel);
            usageReportsBean.setDeviceOS(deviceOS);
            usageReportsBean.setDeviceID(deviceID);
            usageReportsBean.setTimeUTC(timeUTC);
            usageReportsBean.setVideo(videoBean);

            final ReportBean reportBean = new ReportBean();
            reportBean.setUsageReports(usageReportsBean);

            // execute() blocks, and the crash may be on the main thread, where Android forbids
            // network calls, so the upload gets its own thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The response is ignored; only an IOException is caught and printed.
                        HttpClient.getApiStores().sendReport(reportBean).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the printStackTrace output of tr and then of each cause in turn, following
     * getCause() until it returns null.
     */
    private static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        try {
            String result = "";
            Throwable t = tr;
            while (t != null) {
                // Any UnknownHostException anywhere in the chain empties the whole result,
                // including text already gathered; for example, an IllegalStateException caused by
                // an UnknownHostException yields "".
                if (t instanceof UnknownHostException) {
                    return "";
                }
                final StringWriter info = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(info);
                t.printStackTrace(printWriter);
                printWriter.flush();
                result += info.toString();
                info.close();
                t = t.getCause();
            }
            return result;
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                return "getStackTraceString oom";
            } else {
                return e.getMessage();
            }
        }
    }
}
