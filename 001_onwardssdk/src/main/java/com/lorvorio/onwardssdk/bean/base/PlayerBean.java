/*
 * Holds one player snapshot for a PlayerReport: what is playing, a status label, three time counts
 * in seconds and two flags. OnwardsSdkImp.changeData turns the integer state codes from
 * PlayerUpdater.getPlaybackState into the matching string labels, and any other code becomes the
 * idle label.
 */
package com.lorvorio.onwardssdk.bean.base;

public class PlayerBean {

    /**
     * Order matters. changeData treats any code above I_STATE_BUFFERING (READY or ENDED) as ready,
     * so renumbering these changes that test.
     */
    public static final int I_STATE_IDLE = 1;
    public static final int I_STATE_BUFFERING = 2;
    public static final int I_STATE_READY = 3;
    public static final int I_STATE_ENDED = 4;

    /**
     * These strings are sent as playerStatus. Note that READY is labelled "Playing".
     */
    public static final String S_STATE_IDLE = "Idle";
    public static final String S_STATE_BUFFERING = "Buffering";
    public static final String S_STATE_READY = "Playing";
    public static final String S_STATE_ENDED = "Ended";

    private String contentType;
    private String contentID;
    private String playerStatus;
    /**
     * OnwardsSdkImp.report fills this with the player position in milliseconds divided by 1000, so
     * 12,999 ms gives 12.
     */
    private long playtimeInSec;
    private long bufferTimeInSec;
    /**
     * Filled from the wall time spent playing plus paused, not from the media length.
     */
    private long contentDurationInSec;
    private String videoURL;
    private boolean isOnline;
    private boolean isFree;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentID() {
        return contentID;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public String getPlayerStatus() {
        return playerStatus;
    }

    public void setPlayerStatus(String playerStatus) {
        this.playerStatus = playerStatus;
    }

    public long getBufferTimeInSec() {
        return bufferTimeInSec;
    }

    public void setBufferTimeInSec(long bufferTimeInSec) {
        this.bufferTimeInSec = bufferTimeInSec;
    }

    public long getPlaytimeInSec() {
        return playtimeInSec;
    }

    public void setPlaytimeInSec(long playtimeInSec) {
        this.playtimeInSec = playtimeInSec;
    }

    public long getContentDurationInSec() {
        return contentDurationInSec;
    }

    public void setContentDurationInSec(long contentDurationInSec) {
        this.contentDurationInSec = contentDurationInSec;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }
}
