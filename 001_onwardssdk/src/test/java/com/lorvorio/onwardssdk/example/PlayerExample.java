/*
 * Walks one session through the builder API against the report server named by -Dreport.server. It
 * fakes the app's package data and sets up crash capture, then starts reporting with a user and a
 * SmallPlayer. It moves the player from idle through buffering to ready, swaps the URL, crashes a
 * thread and destroys the SDK. Robolectric's main looper is paused, so the SDK's timed work runs
 * only inside pass().
 */
package com.lorvorio.onwardssdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lorvorio.onwardssdk.bean.base.PlayerBean;
import com.lorvorio.onwardssdk.bean.base.UserBean;
import com.lorvorio.onwardssdk.manager.CrashUpdateManager;
import com.lorvorio.onwardssdk.manager.OnwardsSdk;
import com.lorvorio.onwardssdk.updater.PlayerUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * An app's use of the builder API, run under Robolectric (the Android host here) against the
 * report server given by -Dreport.server; the README has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /** A small player that the SDK samples. */
    static class SmallPlayer implements PlayerUpdater {
        /**
         * The SDK reads these fields when it samples the player, so a change shows at the next
         * tick or at notifyDataChange.
         */
        boolean playWhenReady;
        int state = PlayerBean.I_STATE_IDLE;
        long position;

        public boolean getPlayWhenReady() { return playWhenReady; }
        public int getPlaybackState() { return state; }
        public long getPlayerPosition() { return position; }
        /**
         * Prints the four totals, in milliseconds, that the SDK hands over when reporting stops.
         */
        public void hadDestroy(long playLast, long pauseLast, long pauseBufferLast, long waitBufferLast) {
            System.out.println("hadDestroy: playLast=" + playLast + " pauseLast=" + pauseLast
                    + " pauseBufferLast=" + pauseBufferLast + " waitBufferLast=" + waitBufferLast);
        }
    }

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // What the app's manifest would give; Robolectric reads none under plain Maven.
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.versionName = "1.0";
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("OnwardsSdkKey", "example-key");
        app.applicationInfo.metaData.putString("ProductCode", "example");
        // Android always has a default handler; the crash reaches it after the report.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("App's handler got " + e));

        // The tests expect one report at start and then one every delay, so the 11 s idled below
        // should bring reports at about 0, 5 and 10 s.
        OnwardsSdk sdk = new OnwardsSdk.Builder()
                .setServerUrl(System.getProperty("report.server", "http://127.0.0.1:8090/"))
                .setDelayTime(5000)
                .build();
        // Comes after the app's handler is installed, as in the tests, which expect the crash
        // report to be sent and the crash then passed to that handler.
        CrashUpdateManager.catchCrashLog(context);

        UserBean user = new UserBean();
        user.setUserID("user-1");
        user.setTerritory("SG");
        SmallPlayer player = new SmallPlayer();
        // Content ID, content type and URL come first, then true, which the tests see as isOnline
        // in the report.
        sdk.startReport(context, "episode-1", "movie", "http://video.example/1.m3u8", true, false, user, player);
        pass(1000);

        // Playing but not ready: the tests charge this time to both play and wait-buffer, here
        // 2000 ms.
        player.playWhenReady = true;
        player.state = PlayerBean.I_STATE_BUFFERING;
        sdk.notifyDataChange();
        pass(2000);
        // Ready at position 2000 ms; from here the time counts as play only.
        player.state = PlayerBean.I_STATE_READY;
        player.position = 2000;
        sdk.notifyDataChange();
        pass(3000);

        // Reports made after this call carry the new URL.
        sdk.setPlaybackUrl("http://video.example/1-hd.m3u8");
        // This is set without notifyDataChange, so the new position is picked up by the next
        // sample.
        player.position = 7000;
        pass(5000);

        // join waits until the thread has ended, and by then its uncaught handler has already run.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        crashing.start();
        crashing.join();

        sdk.destroy();
        // pass(0) runs whatever is already due on the main looper without moving the clock.
        pass(0);
    }

    /** Lets ms of the main looper's time pass. */
    private static void pass(long ms) {
        // idleFor moves Robolectric's main-looper clock forward and runs each task that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
