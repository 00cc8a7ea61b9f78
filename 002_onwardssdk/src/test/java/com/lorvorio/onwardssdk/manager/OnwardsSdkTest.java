/*
 * Checks the plain API of OnwardsSdk. A session starts with a title and URL, is fed player state
 * changes, and ends in one usage report POSTed to "/video" when the state reaches ended or
 * stopReport is called. The base URL is static, so setUp points it at a fresh MockWebServer before
 * each test builds its SDK. Time moves by idling the main looper, and network and Wi-Fi state come
 * from Robolectric's shadows.
 */
package com.lorvorio.onwardssdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvorio.onwardssdk.http.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OnwardsSdkTest {

    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Its shadow sets the active network, which decides whether a client IP is found and from
     * where.
     */
    private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);

    @Before
    public void setUp() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        // Must run before the SDK sends anything, since the URL is read when each ApiStores is
        // built.
        HttpClient.setBaseUrl(server.url("/").toString());
        // Gives the app a version name, which the report must carry as appVersion.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.0";
    }

    @After
    public void tearDown() throws IOException {
        Thread.setDefaultUncaughtExceptionHandler(null);
        server.shutdown();
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private JsonObject takeVideo() throws InterruptedException {
        return takeUsageReport().getAsJsonObject("video");
    }

    /**
     * Blocks up to 5 s for the next request, checks its "/video" path and returns the usageReports
     * object.
     */
    private JsonObject takeUsageReport() throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no report arrived", request);
        assertEquals("/video", request.getPath());
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject().getAsJsonObject("usageReports");
    }

    @Test
    public void endedStatePostsOneUsageReportWithTotalsByState() throws Exception {
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 20}));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);

        // The SDK takes only the Context; the app ID, version and IP in the report all come from
        // it.
        OnwardsSdk sdk = new OnwardsSdk(context);
        sdk.startReport("Title 1", "http://video/1.mp4");
        pass(1000);                               // paused, not ready: pause and pause-buffer
        sdk.onPlayerStateChanged(true, OnwardsSdk.STATE_BUFFERING);
        pass(2000);                               // playing, not ready: play and wait-buffer
        // 3 is the ready state here.
        sdk.onPlayerStateChanged(true, 3);
        pass(3000);                               // playing, ready: play only
        sdk.onPlayerStateChanged(false, 3);
        pass(4000);                               // paused, ready: pause only
        // The shadow clock's time at the ended change, which the report's timeUTC must match.
        long endedAt = ShadowSystem.currentTimeMillis();
        sdk.onPlayerStateChanged(false, OnwardsSdk.STATE_ENDED);

        JsonObject report = takeUsageReport();
        assertEquals("Android", report.get("deviceType").getAsString());
        assertEquals(endedAt, report.get("timeUTC").getAsLong());
        JsonObject video = report.getAsJsonObject("video");
        assertEquals(context.getPackageName(), video.get("appID").getAsString());
        assertEquals("2.0", video.get("appVersion").getAsString());
        assertEquals("192.168.1.20", video.get("clientIP").getAsString());
        assertEquals("Title 1", video.get("videoID").getAsString());
        assertEquals("http://video/1.mp4", video.get("videoUrl").getAsString());
        assertEquals("Success", video.get("playbackStatus").getAsString());
        // Worked totals: play 2000 + 3000 = 5000, pause 1000 + 4000 = 5000, pause-buffer 1000,
        // wait-buffer 2000.
        assertEquals(5000, video.get("playLast").getAsLong());
        assertEquals(5000, video.get("pauseLast").getAsLong());
        assertEquals(1000, video.get("pauseBufferLast").getAsLong());
        assertEquals(2000, video.get("waitBufferLast").getAsLong());
        // Reaching ended sends exactly one report.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopReportChargesTheOpenIntervalAndKeepsPlayWhenReady() throws Exception {
        // No active network, so clientIP stays null and Gson leaves the key out.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        OnwardsSdk sdk = new OnwardsSdk(context);
        sdk.startReport("Title 2", "http://video/2.mp4");
        sdk.onPlayerStateChanged(true, 3);
        pass(1500);
        // stopReport charges the 1500 ms still open when it is called.
        sdk.stopReport();
        JsonObject video = takeVideo();
        assertEquals(1500, video.get("playLast").getAsLong());
        assertFalse(video.has("clientIP"));

        // The player state outlives stopReport and the totals are not reset: another 1000 ms of
        // playing gives 2500, and pause stays 0.
        pass(1000);
        sdk.stopReport();
        video = takeVideo();
        assertEquals(2500, video.get("playLast").getAsLong());
        assertEquals(0, video.get("pauseLast").getAsLong());
    }

    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // Installed before catchCrashLog so there is a handler to pass the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashUpdateManager.catchCrashLog(context);
        RuntimeException crash = new IllegalStateException("outer", new IOException("inner"));
        crashOnThread(crash);
        // Crash reports reuse the usage shape: videoID is "Crash", and videoUrl holds the stack
        // trace with its causes.
        JsonObject video = takeVideo();
        assertEquals("Crash", video.get("videoID").getAsString());
        String detail = video.get("videoUrl").getAsString();
        assertTrue(detail, detail.contains("IllegalStateException: outer"));
        assertTrue(detail, detail.contains("Caused by: java.io.IOException: inner"));
        assertSame(crash, handedOn[0]);

        // An UnknownHostException in the cause chain still sends a report, but with an empty
        // videoUrl.
        crashOnThread(new RuntimeException("net", new IOException(new UnknownHostException("host"))));
        assertEquals("", takeVideo().get("videoUrl").getAsString());
    }

    /**
     * join returns only after the uncaught handler, which runs on the dying thread, has finished.
     */
    private static void crashOnThread(RuntimeException crash) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
    }
}
