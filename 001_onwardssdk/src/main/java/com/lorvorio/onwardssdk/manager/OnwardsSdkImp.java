/*
 * Implements periodic playback reporting. startReport stores the content details and updater,
 * resets the time totals and posts a ReportThread as a Runnable to a main-looper Handler; it is
 * never started as a thread. Each run samples the updater through notifyDataChange, builds a
 * PlayerReport from these fields, sends it asynchronously and re-posts itself after delayTime ms.
 * destroy stops the cycle and hands the accumulated totals to PlayerUpdater.hadDestroy.
 */
package com.lorvorio.onwardssdk.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.lorvorio.onwardssdk.bean.base.PlayerBean;
import com.lorvorio.onwardssdk.bean.base.UserBean;
import com.lorvorio.onwardssdk.bean.report.PlayerReport;
import com.lorvorio.onwardssdk.http.HttpClient;
import com.lorvorio.onwardssdk.updater.PlayerUpdater;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnwardsSdkImp extends OnwardsSdk {

    private static final String TAG = "OnwardsSdkImp";

    private ReportThread mReportThread;
    private PlayerUpdater mPlayerUpdater;

    private Context mContext;
    private int delayTime;
    private String serverUrl;

    private String onwardsSdkKey;
    private String productCode;

    private String contentId;
    private String type;
    private String playbackUrl;
    private boolean isOnline;
    private boolean isFree;
    private UserBean userBean;

    /**
     * Milliseconds accumulated since initData. playLast grows while the previous sample wanted
     * play and pauseLast while it did not; the two buffer totals hold the not-ready share of each.
     */
    private long playLast;
    private long pauseLast;
    private long pauseBufferLast;
    private long waitBufferLast;
    private long playerPosition;
    private boolean isPlayWhenReady;
    private boolean isReady;
    private String playbackState;

    /**
     * Wall-clock time of the last sample. Each changeData charges the gap since then to the
     * totals.
     */
    private long lastCalculateTimeStamp;


    OnwardsSdkImp(Builder builder) {
        delayTime = builder.getDelayTime();
        serverUrl = builder.getServerUrl();
        new CrashUpdateManager(builder);
    }

    @Override
    public void startReport(Context context, String contentId,
                            String type, String playbackUrl,
                            boolean isOnline, boolean isFree, PlayerUpdater playerUpdater) {
        // A null UserBean leaves the user part of every report unset.
        startReport(context, contentId, type, playbackUrl, isOnline, isFree, null, playerUpdater);
    }

    @Override
    public void startReport(Context context, String contentId,
                            String type, String playbackUrl,
                            boolean isOnline,boolean isFree, UserBean userBean,
                            PlayerUpdater playerUpdater) {

        // Stops any earlier ReportThread, handing its totals to the earlier updater, before the
        // fields are replaced and the totals reset.
        destroy();

        this.mContext = context;
        this.contentId = contentId;
        this.type = type;
        this.playbackUrl = playbackUrl;
        this.isOnline = isOnline;
        this.isFree = isFree;
        this.userBean = userBean;
        this.mPlayerUpdater = playerUpdater;

        // Must come after the field assignments, because initData reads meta-data through the new
        // mContext.
        initData();

        mReportThread = new ReportThread();
        mReportThread.startReport();
    }

    @Override
    public void destroy() {
        if (mReportThread != null) {
            mReportThread.stopReport();
            mReportThread = null;
        }
    }

    private void initData() {
        waitBufferLast = 0;
        pauseBufferLast = 0;
        pauseLast = 0;
        playLast = 0;
        lastCalculateTimeStamp = System.currentTimeMillis();
        isPlayWhenReady = false;
        isReady = false;
        playbackState = PlayerBean.S_STATE_IDLE;

        try {
            // metaData is null when the application declares none; the resulting
            // NullPointerException is caught below as well.
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            onwardsSdkKey = appInfo.metaData.getString("OnwardsSdkKey");
            productCode = appInfo.metaData.getString("ProductCode");
        } catch (Exception e) {
            onwardsSdkKey = "";
            productCode = "";
            Log.d(TAG, "Get OnwardsSdkKey/ProductCode error. Do you set OnwardsSdkKey/ProductCode with meta-data on Application?");
            e.printStackTrace();
        }
    }

    @Override
    public void notifyDataChange() {
        if (mPlayerUpdater == null) {
            return;
        }

        boolean playWhenReady = mPlayerUpdater.getPlayWhenReady();
        int playbackState = mPlayerUpdater.getPlaybackState();
        long playerPosition = mPlayerUpdater.getPlayerPosition();

        changeData(playbackState, playWhenReady, playerPosition);
    }

    /**
     * The time since the previous sample is charged using that sample's flags, and only then are
     * the flags replaced. Example: the previous sample wanted play but was buffering, and 3,000 ms
     * have passed, so playLast and waitBufferLast each grow by 3,000. If it had been paused and
     * not ready, pauseLast and pauseBufferLast would grow instead.
     */
    private void changeData(int playbackState, boolean playWhenReady, long playerPosition) {
        long nowTimeStamp = System.currentTimeMillis();
        this.playerPosition = playerPosition;
        switch (playbackState) {
            case PlayerBean.I_STATE_IDLE:
                this.playbackState = PlayerBean.S_STATE_IDLE;
                break;
            case PlayerBean.I_STATE_BUFFERING:
                this.playbackState = PlayerBean.S_STATE_BUFFERING;
                break;
            case PlayerBean.I_STATE_READY:
                this.playbackState = PlayerBean.S_STATE_READY;
                break;
            case PlayerBean.I_STATE_ENDED:
                this.playbackState = PlayerBean.S_STATE_ENDED;
                break;
            // Unknown codes are labelled idle, but isReady below still tests the raw code.
            default:
                this.playbackState = PlayerBean.S_STATE_IDLE;
                break;
        }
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
        isPlayWhenReady = playWhenReady;
        // True for READY (3), ENDED (4) and any unknown code above 2.
        isReady = playbackState > PlayerBean.I_STATE_BUFFERING;
        lastCalculateTimeStamp = nowTimeStamp;
    }

    @Override
    public void setPlaybackUrl(String playbackUrl) {
        // Read only when the next report is built, so the new URL appears from then on.
        this.playbackUrl = playbackUrl;
    }

    /****************************     Report Thread     ****************************/

    class ReportThread extends Thread {

        /**
         * When false, checkRunning sends the totals to hadDestroy and drops the handler.
         */
        private boolean running;

        /**
         * Created on the main looper in startReport and cleared by checkRunning once stopped, so
         * run and report execute on the main thread.
         */
        private Handler mHandler;

        void startReport() {
            if (mHandler == null) {
                mHandler = new Handler(mContext.getMainLooper());
            }
            running = true;
            // Removing first stops a repeated startReport from queueing a second run.
            mHandler.removeCallbacks(this);
            mHandler.post(this);
        }

        /**
         * Delivers the final totals at once, so a restart that follows cannot reset them first.
         */
        void stopReport() {
            running = false;
            checkRunning();
        }

        @Override
        public void run() {
            // Returns without re-posting, so the cycle ends here once stopped or when no updater
            // is set.
            if (!checkRunning() || mPlayerUpdater == null) {
                return;
            }
            mHandler.removeCallbacks(this);
            report();
            mHandler.postDelayed(this, delayTime);
        }

        /**
         * Returns whether reporting continues. When stopped, hadDestroy fires only while the
         * handler is still set, and the handler is then cleared, so later calls deliver nothing
         * more.
         */
        private boolean checkRunning() {
            if (!running) {
                if (mPlayerUpdater != null && mHandler != null) {
                    mPlayerUpdater.hadDestroy(playLast, pauseLast, pauseBufferLast, waitBufferLast);
                }
                if (mHandler != null) {
                    mHandler.removeCallbacks(this);
                    mHandler = null;
                }
                return false;
            }
            return true;
        }

        private void report() {
            // Samples first, so the state and totals in this report include the time up to now.
            notifyDataChange();

            PlayerReport playerReport = new PlayerReport(mContext);
            PlayerBean playerBean = new PlayerBean();
            playerBean.setContentType(type);
            playerBean.setContentID(contentId);
            playerBean.setVideoURL(playbackUrl);
            playerBean.setPlayerStatus(playbackState);
            playerBean.setOnline(isOnline);
            playerBean.setFree(isFree);
            playerBean.setPlaytimeInSec(playerPosition / 1000);
            // Buffer time is both not-ready totals, and duration is all elapsed time whether
            // playing or paused; for example, 20,000 ms playing plus 5,000 ms paused gives 25
            // seconds.
            long bufferTime = waitBufferLast + pauseBufferLast;
            playerBean.setBufferTimeInSec(bufferTime / 1000);
            long duration = playLast + pauseLast;
            playerBean.setContentDurationInSec(duration / 1000);
            playerReport.setPlayerBean(playerBean);
            if (userBean != null) {
                playerReport.setUserBean(userBean);
            }

            // A report built after a stop is dropped, as is one whose player position is -1.
            if (!checkRunning() || playerPosition == -1) {
                return;
            }

            HttpClient.getApiStores(serverUrl).sendPlayerReport(playerReport).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    checkRunning();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    checkRunning();
                }
            });
        }
    }
}
