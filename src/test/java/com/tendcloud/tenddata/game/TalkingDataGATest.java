/*
 * Checks the SDK end to end under Robolectric against a local HTTP server that records each posted
 * body. Each test first resets the static SDK state, points the app's manifest meta-data at that
 * server and builds an activity. The test then drives the public classes and reads the result
 * through received, which waits for the background sender. Helpers pick the events of one kind out
 * of a batch and search Robolectric's captured log for the TDGA tag. The server's response code
 * comes from answer, so a test can make a send fail.
 */
package com.tendcloud.tenddata.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.zenrofen.push.service.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TalkingDataGATest {

    private static HttpServer server;
    /**
     * Holds the posted bodies in arrival order; the server's thread fills it and received drains
     * it.
     */
    private static final BlockingQueue<String> batches = new LinkedBlockingQueue<String>();
    /**
     * Read on the server's thread when a request arrives, hence volatile; it is 200 unless a test
     * changes it.
     */
    private static volatile int answer = 200;

    private Application app;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which setUp reads back to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The code is read before the body is queued, so once a test sees the batch through
            // received it can change answer without affecting that response.
            int code = answer;
            try (InputStream in = exchange.getRequestBody()) {
                batches.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // The SDK keeps its state in static fields, so each test puts them back to the values they
        // have before any init.
        SdkState.initialized = false;
        SdkContext.applicationContext = null;
        SdkContext.accountLoaded.set(false);
        SdkLogger.verboseDisabled = false;
        SessionManager.sessionId = null;
        TDGAAccount.currentAccount = null;
        // Cleared under the same class lock that record and post use.
        synchronized (SdkDispatcher.class) {
            SdkDispatcher.queue.clear();
        }
        batches.clear();
        answer = 200;
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(SdkDispatcher.SERVER_URL_KEY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // serverUrl reads this meta-data through the package manager, so every post goes to the
        // local server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private JSONObject pause() throws Exception {
        TalkingDataGA.onPause(activity);
        return received();
    }

    private static JSONObject received() throws Exception {
        // Waits up to 10 seconds for the sender thread; null means nothing was posted in that
        // time.
        String batch = batches.poll(10, TimeUnit.SECONDS);
        assertNotNull("no batch reached the server", batch);
        return new JSONObject(batch);
    }

    /**
     * Returns the data objects of the matching events, in the order they were recorded.
     */
    private static List<JSONObject> ofKind(JSONObject batch, String kind) throws Exception {
        JSONArray events = batch.getJSONArray("events");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < events.length(); i++) {
            if (kind.equals(events.getJSONObject(i).getString("kind"))) {
                found.add(events.getJSONObject(i).getJSONObject("data"));
            }
        }
        return found;
    }

    /**
     * ShadowLog captures android.util.Log calls, and TDGA is the tag SdkLogger writes under.
     */
    private static boolean logged(int type, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TDGA")) {
            if (item.type == type && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void callsBeforeInitAreDroppedWithAnErrorLog() throws Exception {
        // The test expects each of these calls to log an error and queue nothing.
        TDGAItem.onPurchase("sword", 1, 10);
        TalkingDataGA.onEvent("early");
        TalkingDataGA.onResume(activity);
        assertNull(TDGAAccount.setAccount("p1"));
        assertNull(TalkingDataGA.getContext());
        assertTrue(logged(Log.ERROR, "TDGAItem.onPurchase()#SDK not initialized"));
        // record's log text ends with the kind, here event, followed by the not-initialized
        // message.
        assertTrue(logged(Log.ERROR, "event#SDK not initialized"));

        TalkingDataGA.init(app, "app-1", "partner-1");
        assertSame(app, TalkingDataGA.getContext());
        assertEquals("app-1", TalkingDataGA.getAppId(app));
        assertEquals("partner-1", TalkingDataGA.getPartnerId(app));
        TalkingDataGA.onResume(activity);
        // Only session_start arrives, which shows that nothing from before init was kept.
        JSONArray events = pause().getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("session_start", events.getJSONObject(0).getString("kind"));
    }

    @Test
    public void deviceIdsAreMadeOnceAndKept() {
        assertNull(TalkingDataGA.getDeviceId());
        assertNull(TalkingDataGA.getOAID());
        TalkingDataGA.init(app, "app-1", "partner-1");
        String deviceId = TalkingDataGA.getDeviceId();
        assertNotNull(deviceId);
        assertEquals(deviceId, TalkingDataGA.getDeviceId(app));
        String oaid = TalkingDataGA.getOAID();
        assertNotNull(oaid);
        assertEquals(oaid, TalkingDataGA.getOAID(app));
    }

    @Test
    public void sessionRunsFromResumeToKillAndBatchesCarryTheApp() throws Exception {
        // Protected, for the engine wrappers in the public package.
        Method initWithActivity = TalkingDataGA.class.getDeclaredMethod("initWithActivity",
                Activity.class, String.class, String.class);
        initWithActivity.setAccessible(true);
        // initWithActivity already starts the session, so the onResume below adds nothing and the
        // batch holds one event.
        initWithActivity.invoke(null, activity, "app-1", "partner-1");
        TalkingDataGA.onResume(activity);
        JSONObject batch = pause();
        assertEquals("app-1", batch.getString("appId"));
        assertEquals("partner-1", batch.getString("partnerId"));
        assertEquals(TalkingDataGA.getDeviceId(), batch.getString("deviceId"));
        assertEquals(TalkingDataGA.PLATFORM_TYPE_NATIVE, batch.getInt("platformType"));
        JSONArray events = batch.getJSONArray("events");
        assertEquals(1, events.length());
        String sessionId = events.getJSONObject(0).getString("sessionId");

        // The test expects the session_end duration to equal this 4000 ms exactly, so the time the
        // session code reads must follow the clock this call advances.
        SystemClock.sleep(4000);
        TalkingDataGA.onKill();
        // session_end is recorded before endSession clears the id, so it carries the same
        // sessionId as session_start.
        JSONObject end = received().getJSONArray("events").getJSONObject(0);
        assertEquals("session_end", end.getString("kind"));
        assertEquals(sessionId, end.getString("sessionId"));
        assertEquals(4000, end.getJSONObject("data").getLong("duration"));
    }

    @Test
    public void failedSendKeepsTheEventsForTheNextSend() throws Exception {
        TalkingDataGA.init(app, "app-1", "partner-1");
        // A 500 answer makes post keep the event, so it is sent again at the next pause.
        answer = 500;
        TalkingDataGA.onEvent("kept");
        assertEquals(1, ofKind(pause(), "event").size());
        answer = 200;
        // The second batch holds the kept event again and is answered 200, which trims it from the
        // queue.
        assertEquals("kept", ofKind(pause(), "event").get(0).getString("id"));
        TalkingDataGA.onEvent("next");
        List<JSONObject> sent = ofKind(pause(), "event");
        // Only the new event remains, so the successful post removed exactly what it had sent.
        assertEquals(1, sent.size());
        assertEquals("next", sent.get(0).getString("id"));
    }

    @Test
    public void accountIsKeptPerIdAndSwitched() throws Exception {
        TalkingDataGA.init(app, "app-1", "partner-1");
        // The test expects an empty id to give no account.
        assertNull(TDGAAccount.setAccount(""));
        TDGAAccount first = TDGAAccount.setAccount("p1");
        first.setAccountType(TDGAAccount.AccountType.TYPE1);
        first.setAccountName("Ann");
        first.setGender(TDGAAccount.Gender.FEMALE);
        first.setAge(30);
        first.setGameServer("s1");
        assertSame(first, TDGAAccount.setAccount("p1"));
        // The clock moves 5000 ms here, the value later expected as the level_changed duration.
        SystemClock.sleep(5000);
        TDGAAccount second = TDGAAccount.setAccount("p2");
        assertEquals(TDGAAccount.Gender.UNKNOW, second.getGender());
        SystemClock.sleep(7000);
        TDGAAccount back = TDGAAccount.setAccount("p1");
        assertEquals("Ann", back.getAccountName());
        assertEquals("s1", back.getGameServer());
        assertEquals(TDGAAccount.AccountType.TYPE1, back.getAccountType());
        back.setLevel(2);
        back.setGameServer("s2");

        JSONObject batch = pause();
        assertEquals(1, ofKind(batch, "session_start").size());
        assertEquals("p1", ofKind(batch, "account_created").get(0).getJSONObject("account")
                .getString("accountId"));
        // lastAccount carries p1's fields as set above, as the index numbers account() reads from
        // the enums.
        JSONObject switched = ofKind(batch, "account_switch").get(0);
        JSONObject last = switched.getJSONObject("lastAccount");
        assertEquals(11, last.getInt("accountType"));
        assertEquals(2, last.getInt("gender"));
        assertEquals(30, last.getInt("age"));
        assertEquals("p2", switched.getJSONObject("newAccount").getString("accountId"));
        // The third switch event is expected to show the game server moving from s1 to s2.
        JSONObject moved = ofKind(batch, "account_switch").get(2);
        assertEquals("s1", moved.getJSONObject("lastAccount").getString("gameServer"));
        assertEquals("s2", moved.getJSONObject("newAccount").getString("gameServer"));
        JSONObject level = ofKind(batch, "level_changed").get(0);
        assertEquals(0, level.getInt("oldLevel"));
        assertEquals(2, level.getInt("newLevel"));
        assertEquals(5000, level.getLong("duration"));
    }

    @Test
    public void missionsCarryStatusAndPlayTime() throws Exception {
        TalkingDataGA.init(app, "app-1", "partner-1");
        TDGAAccount.setAccount("p1");
        TDGAMission.onBegin("m1");
        SystemClock.sleep(3000);
        TDGAMission.onCompleted("m1");
        TDGAMission.onBegin("m2");
        SystemClock.sleep(1000);
        TDGAMission.onFailed("m2", "boss");
        // Four mission events are expected in call order: begin m1, complete m1, begin m2 and fail
        // m2. The durations are the 3000 and 1000 ms the clock was moved.
        List<JSONObject> missions = ofKind(pause(), "mission");
        assertEquals(4, missions.size());
        assertEquals(1, missions.get(0).getInt("status"));
        assertEquals(0, missions.get(0).getLong("duration"));
        assertEquals(2, missions.get(1).getInt("status"));
        assertEquals(3000, missions.get(1).getLong("duration"));
        assertEquals("p1", missions.get(1).getJSONObject("account").getString("accountId"));
        assertEquals(3, missions.get(3).getInt("status"));
        assertEquals("boss", missions.get(3).getString("failedCause"));
        assertEquals(1000, missions.get(3).getLong("duration"));
    }

    @Test
    public void itemsArePurchasedAndUsed() throws Exception {
        TalkingDataGA.init(app, "app-1", "partner-1");
        TDGAItem.onPurchase("sword", 2, 9.5);
        TDGAItem.onUse("sword", 1);
        JSONObject batch = pause();
        JSONObject purchase = ofKind(batch, "item_purchase").get(0);
        assertEquals("sword", purchase.getString("item"));
        assertEquals(2, purchase.getInt("itemNumber"));
        assertEquals(9.5, purchase.getDouble("priceInVirtualCurrency"), 0);
        assertEquals(1, ofKind(batch, "item_use").get(0).getInt("itemNumber"));
    }

    @Test
    public void chargesAreSentOncePerOrderAndRewardsRecorded() throws Exception {
        TalkingDataGA.init(app, "app-1", "partner-1");
        // The repeated request for o1 is expected to be recorded once, and the success for the
        // unknown order o2 to go out with an empty iapId.
        TDGAVirtualCurrency.onChargeRequest("o1", "gems", 6, "USD", 60, "card");
        TDGAVirtualCurrency.onChargeRequest("o1", "gems", 6, "USD", 60, "card");
        TDGAVirtualCurrency.onChargeSuccess("o1");
        TDGAVirtualCurrency.onChargeSuccess("o2");
        TDGAVirtualCurrency.onReward(5, "daily");
        JSONObject batch = pause();
        List<JSONObject> charges = ofKind(batch, "charge");
        assertEquals(3, charges.size());
        assertEquals(1, charges.get(0).getInt("status"));
        assertEquals(2, charges.get(1).getInt("status"));
        assertEquals("gems", charges.get(1).getString("iapId"));
        assertEquals(60, charges.get(1).getDouble("virtualCurrencyAmount"), 0);
        assertEquals("o2", charges.get(2).getString("orderId"));
        assertEquals("", charges.get(2).getString("iapId"));
        assertEquals("daily", ofKind(batch, "reward").get(0).getString("reason"));
    }

    @Test
    public void customEventsCarryTheirDataAndTheGlobalKeyValues() throws Exception {
        TalkingDataGA.init(app, "app-1", "partner-1");
        TalkingDataGA.setGlobalKV("channel", "web");
        // record copies the global pairs at each call, so removing channel afterwards changes only
        // the second event.
        TalkingDataGA.onEvent("open", Collections.<String, Object>singletonMap("door", "red"));
        TalkingDataGA.removeGlobalKV("channel");
        TalkingDataGA.onEvent("close");
        JSONArray events = pause().getJSONArray("events");
        JSONObject open = events.getJSONObject(0);
        assertEquals("web", open.getJSONObject("globalKV").getString("channel"));
        // onEvent puts the map under data in its own fields, and record nests that object under
        // data again.
        assertEquals("red", open.getJSONObject("data").getJSONObject("data").getString("door"));
        assertFalse(events.getJSONObject(1).getJSONObject("globalKV").has("channel"));
    }

    @Test
    public void verboseLogCanBeTurnedOff() {
        TalkingDataGA.init(app, "app-1", "partner-1");
        TDGAItem.onUse("sword", 1);
        // Info messages appear until setVerboseLogDisabled sets the flag that iForDeveloper
        // checks.
        assertTrue(logged(Log.INFO, "TDGAItem.onUse()"));
        ShadowLog.clear();
        TalkingDataGA.setVerboseLogDisabled();
        TDGAItem.onUse("sword", 1);
        assertFalse(logged(Log.INFO, "TDGAItem.onUse()"));
        assertNull(TalkingDataGA.callNullMethod());
    }

    @Test
    public void pushMessagesShowNotificationsUntilPushIsTurnedOff() {
        Intent push = new Intent(PushReceiverBase.ACTION_PUSH_MESSAGE)
                .putExtra(PushReceiverBase.EXTRA_TITLE, "Daily bonus")
                .putExtra(PushReceiverBase.EXTRA_TEXT, "Come back for 10 gems");
        // This is before init; isPushDisabled reads the preferences through the receiver's
        // context, so the message goes through.
        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is run with the intent the receiver started, which carries the title and
        // text.
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Daily bonus", shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        TalkingDataGA.init(app, "app-1", "partner-1");
        // disablePush stores the flag only after init, hence the init call first.
        TalkingDataGA.setPushDisabled();
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver now returns before starting any service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
