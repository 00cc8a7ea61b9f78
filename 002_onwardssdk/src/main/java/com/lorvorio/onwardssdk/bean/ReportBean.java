/*
 * Gson writes these fields by name, so the JSON is {"usageReports": {device fields, timeUTC,
 * "video": {...}}}, and renaming a field changes the wire format. Only setters exist because the
 * body is written and never read back. Gson leaves out null fields, which is how a report without
 * a client IP loses its clientIP key.
 */
package com.lorvorio.onwardssdk.bean;

/**
 * Body of every report: usage reports and crash reports alike.
 */
public class ReportBean {

    /**
     * The only top-level key; if it were left null, Gson would send just {}.
     */
    private UsageReportsBean usageReports;

    public void setUsageReports(UsageReportsBean usageReports) {
        this.usageReports = usageReports;
    }

    public static class UsageReportsBean {

        private String deviceType;
        private String deviceModel;
        private String deviceOS;
        private String deviceID;
        /**
         * Milliseconds since the epoch; the tests expect the time of the ended state change.
         */
        private long timeUTC;
        private VideoBean video;

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public void setDeviceOS(String deviceOS) {
            this.deviceOS = deviceOS;
        }

        public void setDeviceID(String deviceID) {
            this.deviceID = deviceID;
        }

        public void setTimeUTC(long timeUTC) {
            this.timeUTC = timeUTC;
        }

        public void setVideo(VideoBean video) {
            this.video = video;
        }

        /**
         * Times are milliseconds. Crash reports set none of them.
         */
        public static class VideoBean {

            private String appID;
            private String appVersion;
            /**
             * Null when the device has no active connection, and then absent from the JSON.
             */
            private String clientIP;
            /**
             * Crash reports put "Crash" here and the stack trace in videoUrl, as the tests show.
             */
            private String videoID;
            private String videoUrl;
            /**
             * For example "Success" for a session that reached its ended state.
             */
            private String playbackStatus;
            /**
             * Each of these four is a running total for one player state; the tests show
             * stopReport does not reset them.
             */
            private long playLast;
            private long pauseLast;
            private long pauseBufferLast;
            private long waitBufferLast;

            public void setAppID(String appID) {
                this.appID = appID;
            }

            public void setAppVersion(String appVersion) {
                this.appVersion = appVersion;
            }

            public void setClientIP(String clientIP) {
                this.clientIP = clientIP;
            }

            public void setVideoID(String videoID) {
                this.videoID = videoID;
            }

            public void setVideoUrl(String videoUrl) {
                this.videoUrl = videoUrl;
            }

            public void setPlaybackStatus(String playbackStatus) {
                this.playbackStatus = playbackStatus;
            }

            public void setPlayLast(long playLast) {
                this.playLast = playLast;
            }

            public void setPauseLast(long pauseLast) {
                this.pauseLast = pauseLast;
            }

            public void setPauseBufferLast(long pauseBufferLast) {
                this.pauseBufferLast = pauseBufferLast;
            }

            public void setWaitBufferLast(long waitBufferLast) {
                this.waitBufferLast = waitBufferLast;
            }
        }
    }
}
