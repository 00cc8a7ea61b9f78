package com.lorvorio.onwardssdk.updater;

/**
 * Implemented by the app: the SDK samples the player through it, and hands it the final totals
 * (milliseconds) once reporting stops.
 */
public interface PlayerUpdater {

    boolean getPlayWhenReady();

    /**
     * One of the PlayerBean.I_STATE_* values.
     */
    int getPlaybackState();

    /**
     * Position in milliseconds; -1 skips the upload of the current tick.
     */
    long getPlayerPosition();

    void hadDestroy(long playLast, long pauseLast, long pauseBufferLast, long waitBufferLast);
}
