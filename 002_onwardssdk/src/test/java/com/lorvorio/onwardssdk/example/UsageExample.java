package com.lorvorio.onwardssdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lorvorio.onwardssdk.http.HttpClient;
import com.lorvorio.onwardssdk.manager.CrashUpdateManager;
import com.lorvorio.onwardssdk.manager.OnwardsSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * An app's use of the plain API, run under Robolectric (the Android host here) against the
 * report server given by -Dreport.server; the README has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageExample {

    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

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

        HttpClient.setBaseUrl(System.getProperty("report.server", "http://127.0.0.1:8090/"));
        CrashUpdateManager.catchCrashLog(context);
        OnwardsSdk sdk = new OnwardsSdk(context);

        sdk.startReport("Episode 1", "http://video.example/1.mp4");
        sdk.onPlayerStateChanged(true, STATE_BUFFERING);
        pass(1500);
        sdk.onPlayerStateChanged(true, STATE_READY);
        pass(4000);
        sdk.onPlayerStateChanged(false, STATE_READY);
        pass(2000);
        sdk.onPlayerStateChanged(true, STATE_READY);
        pass(3000);
        sdk.onPlayerStateChanged(true, STATE_ENDED);

        sdk.startReport("Episode 2", "http://video.example/2.mp4");
        sdk.onPlayerStateChanged(true, STATE_READY);
        pass(2500);
        sdk.stopReport();

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        crashing.start();
        crashing.join();
    }

    /** Lets ms of the main looper's time pass. */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
