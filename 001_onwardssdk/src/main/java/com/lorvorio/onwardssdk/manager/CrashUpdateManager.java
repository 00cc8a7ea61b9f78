/*
 * Installs a process-wide uncaught-exception handler that posts the crash's stack trace to the
 * report server and then passes the exception on to the handler installed before it. The server
 * URL is a static field written by the package-private constructor, which the OnwardsSdkImp
 * constructor runs. Crashes therefore go to the URL of whichever builder was built last, and the
 * field stays null before any build.
 */
package com.lorvorio.onwardssdk.manager;

import android.content.Context;

import com.lorvorio.onwardssdk.bean.report.CrashReport;
import com.lorvorio.onwardssdk.http.HttpClient;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class CrashUpdateManager {

    private static Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    private static String serverUrl;

    CrashUpdateManager(OnwardsSdk.Builder builder) {
        serverUrl = builder.getServerUrl();
    }

    public static void catchCrashLog(Context context) {
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                sendCrashLog(context, e);
                try {
                    // The upload runs on its own thread, so this pause gives it two seconds to
                    // send before the crash is passed on.
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    private static void sendCrashLog(Context context, Throwable tr) {

        CrashReport crashReport = new CrashReport(context);
        crashReport.setCrashDetail(getStackTraceString(tr));

        new Thread() {
            @Override
            public void run() {
                try {
                    HttpClient.getApiStores(serverUrl)
                            .sendCrashReport(crashReport)
                            .execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Concatenates the printed stack trace of the throwable and of each of its causes in turn. If
     * any throwable in the chain is an UnknownHostException, everything gathered so far is dropped
     * and the result is empty. If printing itself fails, the result is that failure's message, or
     * a fixed text for OutOfMemoryError.
     */
    private static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        try {
            String detail = "";
            for (Throwable t = tr; t != null; t = t.getCause()) {
                if (t instanceof UnknownHostException) {
                    detail = "";
                    break;
                }

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                pw.flush();
                detail = detail.concat(sw.toString());
                sw.close();
            }
            return detail;
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                return "getStackTraceString oom";
            } else {
                return e.getMessage();
            }
        }
    }
}
