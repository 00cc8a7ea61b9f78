/*
 * Public entry point. Builder collects a server URL and a report interval, defaulting to a fixed
 * URL and 15,000 ms, and build returns an OnwardsSdkImp configured from them. Callers then use
 * startReport to begin periodic player reports, notifyDataChange when player state changes, and
 * destroy to stop.
 */
package com.lorvorio.onwardssdk.manager;

import android.content.Context;

import com.lorvorio.onwardssdk.bean.base.UserBean;
import com.lorvorio.onwardssdk.updater.PlayerUpdater;

public abstract class OnwardsSdk {

    /**
     * Milliseconds between reports, used as the postDelayed interval.
     */
    private static final int DELAY_TIME = 15 * 1000;
    private static final String SERVER_URL = "https://report-server.example";

    OnwardsSdk() {
    }

    /**
     * use default bean data
     */
    public abstract void startReport(Context context, String contentId,
                            String type, String playbackUrl,
                            boolean isOnline, boolean isFree, PlayerUpdater playerUpdater);

    /**
     * use customized user data
     */
    public abstract void startReport(Context context, String contentId,
                            String type, String playbackUrl,
                            boolean isOnline, boolean isFree, UserBean userBean, PlayerUpdater playerUpdater);

    /**
     * Stops periodic reporting and hands the final totals to PlayerUpdater.hadDestroy at once.
     */
    public abstract void destroy();

    /**
     * Samples the current PlayerUpdater and folds the time since the previous sample into the
     * totals. It does nothing until startReport has set an updater.
     */
    public abstract void notifyDataChange();

    public abstract void setPlaybackUrl(String playbackUrl);

    public static final class Builder {

        private String serverUrl;
        private int delayTime;

        public Builder() {
            delayTime = DELAY_TIME;
            serverUrl = SERVER_URL;
        }

        int getDelayTime() {
            return delayTime;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public Builder setDelayTime(int delayTime) {
            this.delayTime = delayTime;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /**
         * Building also sets the crash-report server URL, because the OnwardsSdkImp constructor
         * creates a CrashUpdateManager.
         */
        public OnwardsSdk build() {
            return new OnwardsSdkImp(this);
        }
    }
}
