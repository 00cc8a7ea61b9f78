/*
 * Measures how the playback time of one video splits between playing, pausing and buffering, and
 * posts a usage report when playback ends. startReport sets the title and URL and resets the
 * counters; each later onPlayerStateChanged call charges the time since the previous call to the
 * state recorded at that previous call. stopReport forces an end. Whenever the state is
 * STATE_ENDED, the totals are sent on a background thread along with device and app details.
 */
package com.lorvorio.onwardssdk.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lorvorio.onwardssdk.bean.ReportBean;
import com.lorvorio.onwardssdk.http.HttpClient;
import com.lorvorio.onwardssdk.util.IpGetUtil;

import java.io.IOException;

public class OnwardsSdk {

    private static final String TAG = "OnwardsSdk";

    /**
     * Used at send time for the package version and the client IP.
     */
    private Context mContext;

    /**
     * Read from the application's meta-data in the constructor; both become "" if reading fails.
     */
    private String onwardsSdkKey;
    private String productCode;

    /**
     * True when the last reported state was above STATE_BUFFERING.
     */
    private boolean isReady;
    private boolean isPlayWhenReady;
    /**
     * States are compared by number: a state greater than 2 counts as ready, so both 3 and 4 stop
     * the buffer counters.
     */
    static final int STATE_BUFFERING = 2;
    static final int STATE_ENDED = 4;

    private String title, url;

    /**
     * Time of the last accounting step; it is also sent as the report time.
     */
    private long lastCalculateTimeStamp;
    /**
     * Millisecond accumulators: play and pause split the elapsed time, and each buffer counter is
     * the not-ready part of one of them.
     */
    private long pauseLast;
    private long playLast;
    private long pauseBufferLast;
    private long waitBufferLast;

    public OnwardsSdk(Context context) {
        mContext = context;

        try {
            // A missing meta-data bundle causes a NullPointerException, which the generic catch
            // below handles.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            onwardsSdkKey = appInfo.metaData.getString("OnwardsSdkKey");
            productCode = appInfo.metaData.getString("ProductCode");
        } catch (Exception e) {
            onwardsSdkKey = "";
            productCode = "";
            Log.d(TAG, "Get OnwardsSdkKey/ProductCode error. Do you set OnwardsSdkKey/ProductCode with meta-data on Application?");
            e.printStackTrace();
        }
    }

    /**
     * Must run before the first state change; otherwise lastCalculateTimeStamp is 0, and the first
     * interval equals the whole epoch time.
     */
    public void startReport(String title, String url) {
        this.title = title;
        this.url = url;
        initData();
    }

    /**
     * Starts the player as paused and not ready, so time before the first state change counts as
     * pause and pause-buffer.
     */
    private void initData() {
        waitBufferLast = 0;
        pauseBufferLast = 0;
        pauseLast = 0;
        playLast = 0;
        lastCalculateTimeStamp = System.currentTimeMillis();
        isPlayWhenReady = false;
        isReady = false;
    }

    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        long nowTimeStamp = System.currentTimeMillis();
        // Example: startReport at 0, then (true, 2) at 1000 gives pause 1000 and pauseBuffer 1000;
        // (true, 3) at 4000 adds play 3000 and waitBuffer 3000; (true, 4) at 10000 makes play 9000
        // and sends the report.
        long dStamp = nowTimeStamp - lastCalculateTimeStamp;

        if (isPlayWhenReady) {
            playLast += dStamp;
            if (!isReady) {
                waitBufferLast += dStamp;
            }
        } else {
            pauseLast += dStamp;
            if (!isReady) {
                pauseBufferLast += dStamp;
            }
        }
        // The new state is recorded only after the interval has been charged to the old one.
        isPlayWhenReady = playWhenReady;
        isReady = playbackState > STATE_BUFFERING;
        lastCalculateTimeStamp = nowTimeStamp;

        // Counters are not reset after sending, so any later ENDED call reports the cumulative
        // totals again.
        if (playbackState == STATE_ENDED) {
            sendReport();
        }
    }

    public void stopReport() {
        // Keeps the current play flag, so the final interval is charged to the current state
        // before the report is sent.
        onPlayerStateChanged(isPlayWhenReady, STATE_ENDED);
    }

    private void sendReport() {
        try {
            String deviceType = "Android";
            String deviceModel = Build.MODEL;
            String deviceOS = Build.VERSION.RELEASE;
            String deviceID = Build.ID;
            String appID = mContext.getPackageName();
            String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            String clientIP = IpGetUtil.getIPAddress(mContext);
            String playbackStatus = "Success";

            ReportBean.UsageReportsBean.VideoBean videoBean = new ReportBean.UsageReportsBean.VideoBean();
            videoBean.setAppID(appID);
            videoBean.setAppVersion(appVersion);
            videoBean.setClientIP(clientIP);
            // The title is sent as the video ID, and the URL as the video URL.
            videoBean.setVideoID(title);
            videoBean.setVideoUrl(url);
            videoBean.setPlaybackStatus(playbackStatus);
            videoBean.setPlayLast(playLast);
            videoBean.setPauseLast(pauseLast);
            videoBean.setPauseBufferLast(pauseBufferLast);
            videoBean.setWaitBufferLast(waitBufferLast);

            ReportBean.UsageReportsBean usageReportsBean = new ReportBean.UsageReportsBean();
            usageReportsBean.setDeviceType(deviceType);
            usageReportsBean.setDeviceModel(deviceModel);
            usageReportsBean.setDeviceOS(deviceOS);
            usageReportsBean.setDeviceID(deviceID);
            // After the final accounting step this value is the end time of the session.
            usageReportsBean.setTimeUTC(lastCalculateTimeStamp);
            usageReportsBean.setVideo(videoBean);

            final ReportBean reportBean = new ReportBean();
            reportBean.setUsageReports(usageReportsBean);

            // Runs the blocking execute() on a new thread so that the caller's thread does not
            // wait for the network.
            new Thread() {
                @Override
                public void run() {
                    try {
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
}
