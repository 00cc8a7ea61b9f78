/*
 * Checks the builder API of OnwardsSdk against a MockWebServer that answers every request with an
 * empty JSON object. Time moves only by idling Robolectric's main looper, and takeReport reads the
 * received JSON bodies in arrival order. Player takes the app's side: tests set its fields, the
 * SDK samples them, and hadDestroy records what it is given. The tests cover report timing, the
 * user block, state labels, URL changes, the -1 position rule, totals on destroy or on a second
 * start, and crash reports.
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
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvorio.onwardssdk.bean.base.PlayerBean;
import com.lorvorio.onwardssdk.bean.base.UserBean;
import com.lorvorio.onwardssdk.updater.PlayerUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OnwardsSdkTest {

    /**
     * Report interval in milliseconds; tests idle by this amount to bring the next periodic report
     * due.
     */
    private static final int DELAY = 10000;

    /**
     * JUnit makes a new instance for each test, so each test gets its own server and player.
     */
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Player player = new Player();
    private OnwardsSdk sdk;

    /** The app's side: a player whose state the test sets. */
    static class Player implements PlayerUpdater {
        boolean playWhenReady;
        int state = PlayerBean.I_STATE_IDLE;
        long position;
        /**
         * Held in the order hadDestroy gives them: play, pause, pause-buffer, wait-buffer.
         */
        long[] totals;
        /**
         * Lets the tests check that hadDestroy runs exactly once.
         */
        int destroyCalls;

        public boolean getPlayWhenReady() { return playWhenReady; }
        public int getPlaybackState() { return state; }
        public long getPlayerPosition() { return position; }
        public void hadDestroy(long playLast, long pauseLast, long pauseBufferLast, long waitBufferLast) {
            totals = new long[] {playLast, pauseLast, pauseBufferLast, waitBufferLast};
            destroyCalls++;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Answers every path alike, so a report sent anywhere still gets a 200 with a JSON body;
        // the path is checked in takeReport instead.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        // server.url("/") ends in "/", as the Retrofit base URL requires.
        sdk = new OnwardsSdk.Builder().setServerUrl(server.url("/").toString()).setDelayTime(DELAY).build();
    }

    @After
    public void tearDown() throws IOException {
        // Clears the handler the crash test installs, so it cannot reach later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        server.shutdown();
    }

    private void start(UserBean user) {
        sdk.startReport(context, "c1", "movie", "http://video/1.m3u8", true, false, user, player);
        // idle(0) runs the tasks already due, which sends the report made at start.
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reports arrive over the network, off the test thread, so this blocks up to 5 s for the next
     * request.
     */
    private JsonObject takeReport() throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no report arrived", request);
        // Reports are posted to the base URL itself.
        assertEquals("/", request.getPath());
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    private void assertNoReport() throws InterruptedException {
        // Absence can only be checked for a while: 300 ms with no request counts as none.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reportsAtOnceAndEveryDelay() throws Exception {
        // This overload takes no user, and the report then has no userReport key.
        sdk.startReport(context, "c1", "movie", "http://video/1.m3u8", true, false, player);
        idle(0);
        JsonObject report = takeReport();
        assertEquals("PlayerReport", report.get("reportType").getAsString());
        assertEquals("Android", report.get("deviceType").getAsString());
        assertEquals(context.getPackageName(), report.get("appID").getAsString());
        assertFalse(report.has("userReport"));
        JsonObject playerBean = report.getAsJsonObject("playerReport");
        assertEquals("c1", playerBean.get("contentID").getAsString());
        assertEquals("movie", playerBean.get("contentType").getAsString());
        assertEquals("http://video/1.m3u8", playerBean.get("videoURL").getAsString());
        assertTrue(playerBean.get("isOnline").getAsBoolean());

        // Boundary check: nothing arrives at 9999 ms, and the second report arrives at exactly
        // 10000 ms.
        idle(DELAY - 1);
        assertNoReport();
        idle(1);
        assertEquals("c1", takeReport().getAsJsonObject("playerReport").get("contentID").getAsString());
    }

    @Test
    public void userDataRidesInEveryReport() throws Exception {
        UserBean user = new UserBean();
        user.setUserID("u7");
        user.setTerritory("SG");
        start(user);
        // The first takeReport drops the start report; the user block is then checked in the
        // periodic one, showing it is sent past the first report.
        idle(DELAY);
        takeReport();
        JsonObject userReport = takeReport().getAsJsonObject("userReport");
        assertEquals("u7", userReport.get("userID").getAsString());
        assertEquals("SG", userReport.get("territory").getAsString());
    }

    @Test
    public void notifyDataChangeShowsInTheNextReport() throws Exception {
        // Worked numbers: 2000 ms buffering then 8000 ms ready give bufferTimeInSec 2 and
        // contentDurationInSec 10. Position 15999 ms gives playtimeInSec 15, so seconds are cut,
        // not rounded.
        start(null);
        takeReport();
        player.playWhenReady = true;
        player.state = PlayerBean.I_STATE_BUFFERING;
        sdk.notifyDataChange();
        idle(2000);
        player.state = PlayerBean.I_STATE_READY;
        player.position = 15999;
        sdk.notifyDataChange();
        idle(DELAY - 2000);
        JsonObject playerBean = takeReport().getAsJsonObject("playerReport");
        assertEquals("Playing", playerBean.get("playerStatus").getAsString());
        assertEquals(2, playerBean.get("bufferTimeInSec").getAsLong());
        assertEquals(DELAY / 1000, playerBean.get("contentDurationInSec").getAsLong());
        assertEquals(15, playerBean.get("playtimeInSec").getAsLong());
    }

    @Test
    public void stateLabels() throws Exception {
        start(null);
        takeReport();
        // State 9 matches none of the defined constants and is labelled Idle, like I_STATE_IDLE.
        // States change here without notifyDataChange, so the sample taken at each tick decides
        // the label.
        int[] states = {PlayerBean.I_STATE_BUFFERING, PlayerBean.I_STATE_READY, PlayerBean.I_STATE_ENDED, 9, PlayerBean.I_STATE_IDLE};
        String[] labels = {"Buffering", "Playing", "Ended", "Idle", "Idle"};
        for (int i = 0; i < states.length; i++) {
            player.state = states[i];
            idle(DELAY);
            assertEquals(labels[i], takeReport().getAsJsonObject("playerReport").get("playerStatus").getAsString());
        }
    }

    @Test
    public void laterReportsCarryTheNewUrl() throws Exception {
        start(null);
        takeReport();
        sdk.setPlaybackUrl("http://video/2.m3u8");
        idle(DELAY);
        assertEquals("http://video/2.m3u8", takeReport().getAsJsonObject("playerReport").get("videoURL").getAsString());
    }

    @Test
    public void positionMinusOneSkipsTheUploadOnly() throws Exception {
        // Position -1 suppresses the report made at start but does not stop reporting: the next
        // tick, with position 1000, uploads.
        player.position = -1;
        start(null);
        assertNoReport();
        player.position = 1000;
        idle(DELAY);
        takeReport();
    }

    @Test
    public void destroyStopsAndHandsOverTotalsChargedByState() throws Exception {
        start(null);
        takeReport();
        idle(1000);                               // paused, not ready: pause and pause-buffer
        player.state = PlayerBean.I_STATE_READY;
        sdk.notifyDataChange();
        idle(2000);                               // paused, ready: pause only
        player.playWhenReady = true;
        player.state = PlayerBean.I_STATE_BUFFERING;
        sdk.notifyDataChange();
        idle(3000);                               // playing, not ready: play and wait-buffer
        player.state = PlayerBean.I_STATE_READY;
        sdk.notifyDataChange();
        idle(3500);                               // playing, ready: play only
        sdk.notifyDataChange();
        // After destroy, three full delays bring only one hadDestroy call and no further report.
        sdk.destroy();
        idle(DELAY * 3);
        assertEquals(1, player.destroyCalls);
        // Worked totals: play 3000 + 3500 = 6500, pause 1000 + 2000 = 3000, pause-buffer 1000,
        // wait-buffer 3000.
        assertEquals(6500, player.totals[0]);
        assertEquals(3000, player.totals[1]);
        assertEquals(1000, player.totals[2]);
        assertEquals(3000, player.totals[3]);
        assertNoReport();
    }

    @Test
    public void secondStartHandsTheFirstPlayerItsTotals() throws Exception {
        // playWhenReady is true while the state is still idle, so the 3000 ms below count toward
        // play.
        player.playWhenReady = true;
        start(null);
        takeReport();
        idle(3000);
        sdk.notifyDataChange();
        Player next = new Player();
        // A second start ends the first session: the first player gets its totals once, and the
        // new player has not been destroyed after a full delay.
        sdk.startReport(context, "c2", "movie", "http://video/2.m3u8", true, false, next);
        idle(DELAY);
        assertEquals(1, player.destroyCalls);
        assertEquals(3000, player.totals[0]);
        assertEquals(0, next.destroyCalls);
    }

    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // Installed before catchCrashLog so there is a handler for the crash to be passed on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashUpdateManager.catchCrashLog(context);
        // Built with a cause, to check that the detail also holds the cause's trace.
        RuntimeException crash = new IllegalStateException("outer", new IOException("inner"));
        crashOnThread(crash);
        JsonObject report = takeReport();
        assertEquals("CrashReport", report.get("reportType").getAsString());
        String detail = report.get("crashDetail").getAsString();
        assertTrue(detail, detail.contains("IllegalStateException: outer"));
        assertTrue(detail, detail.contains("Caused by: java.io.IOException: inner"));
        // The very same Throwable is passed on after the report.
        assertSame(crash, handedOn[0]);

        // With an UnknownHostException in the cause chain, a report is still sent, but its
        // crashDetail is empty.
        crashOnThread(new RuntimeException("net", new IOException(new UnknownHostException("host"))));
        assertEquals("", takeReport().get("crashDetail").getAsString());
    }

    /**
     * Throws on a new thread so the default handler receives it; join returns only after that
     * handler finishes, since it runs on the dying thread.
     */
    private static void crashOnThread(RuntimeException crash) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
    }
}
