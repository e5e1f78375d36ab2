/*
 * Collects SDK calls as timestamped JSON events and posts them in batches to a server named in the
 * host app's manifest. init stores the application context and the ids, then sets
 * SdkState.initialized; until both the context and the flag are set, the session, push and record
 * paths log an error and do nothing. Every notify, dispatch and item call goes through record,
 * which appends to the shared queue under the class lock. onPause and onKill hand the queue to one
 * background thread, which posts a copy and trims the queue only after a successful answer.
 */
package com.tendcloud.tenddata.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps what init was given, records each event in a queue and posts the queue to the
 * collection server.
 */
public final class SdkDispatcher {

    /**
     * Name of the host app's manifest meta-data that gives the collection server's URL.
     */
    public static final String SERVER_URL_KEY = "com.tendcloud.tenddata.game.SERVER_URL";

    /**
     * One private preferences file holds the app id, the partner id, the device id and the push
     * flag under the keys below.
     */
    private static final String preferencesName = "tdga_sdk";
    private static final String appIdKey = "app_id";
    private static final String partnerIdKey = "partner_id";
    private static final String deviceIdKey = "device_id";
    private static final String pushDisabledKey = "push_disabled";
    /**
     * getOAID loads this class by name; on a phone without it the lookup fails and getOAID returns
     * null.
     */
    private static final String oaidProviderClass = "com.android.id.impl.IdProviderImpl";

    /**
     * Recorded events waiting to be sent; guarded by the class lock.
     */
    static final List<JSONObject> queue = new ArrayList<JSONObject>();
    /**
     * Copied into every recorded event. Like the queue, it changes only under the class lock,
     * through the synchronized setters.
     */
    private static final Map<String, Object> globalKV = new HashMap<String, Object>();
    /**
     * A single thread, so posts run one at a time in the order send queued them, and two posts
     * never trim the queue at once.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Both parts must hold, and checkReady tests this before a session, push or record step goes
     * ahead.
     */
    public static boolean isReady() {
        return SdkState.initialized && SdkContext.applicationContext != null;
    }

    public static synchronized void init(Context context, String appId, String partnerId,
            SdkModule module) {
        // The application context is kept rather than the activity, so this static field never
        // holds an activity.
        SdkContext.applicationContext = context.getApplicationContext();
        // apply writes to disk in the background, but reads through the same preferences see the
        // new values at once.
        preferences(context).edit().putString(appIdKey, appId).putString(partnerIdKey, partnerId)
                .apply();
        // The flag is set after the context, so once isReady sees the flag it also finds a context
        // to use.
        SdkState.initialized = true;
        SdkLogger.iForDeveloper("TalkingDataGA.init()# appId:" + appId + " partnerId:" + partnerId);
    }

    public static void initWithActivity(Activity activity, String appId, String partnerId,
            SdkModule module) {
        // init has to run first, because onResume needs isReady to start the first session.
        init(activity, appId, partnerId, module);
        onResume(activity, module);
    }

    public static Context getContext() {
        return SdkContext.applicationContext;
    }

    public static String getAppId(Context context, SdkModule module) {
        // Returns null until init has stored an id.
        return preferences(context).getString(appIdKey, null);
    }

    public static String getPartnerId(Context context, SdkModule module) {
        return preferences(context).getString(partnerIdKey, null);
    }

    /**
     * Made once per install and kept in the preferences.
     */
    public static synchronized String getDeviceId(Context context, SdkModule module) {
        SharedPreferences shared = preferences(context);
        String deviceId = shared.getString(deviceIdKey, null);
        // The method is synchronized so that two first callers cannot each make and store a
        // different id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            shared.edit().putString(deviceIdKey, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Asks the phone's identifier service, which only some phones carry; null where there is none.
     */
    public static String getOAID(Context context, SdkModule module) {
        try {
            Class<?> provider = Class.forName(oaidProviderClass);
            // Any failure, from a missing class to an exception thrown inside the provider, is
            // caught below and becomes null.
            return (String) provider.getMethod("getOAID", Context.class)
                    .invoke(provider.getDeclaredConstructor().newInstance(), context);
        } catch (Throwable e) {
            SdkLogger.dForInternal("getOAID() failed: ", String.valueOf(e));
            return null;
        }
    }

    /**
     * Starts a session when none runs.
     */
    public static void onResume(Activity activity, SdkModule module) {
        if (!checkReady("TalkingDataGA.onResume()")) {
            return;
        }
        // A running session is kept, so a second onResume adds no session_start event.
        if (SessionManager.sessionId == null) {
            SessionManager.startSession();
        }
    }

    public static void onPause(Activity activity, SdkModule module) {
        if (!checkReady("TalkingDataGA.onPause()")) {
            return;
        }
        if (TDGAAccount.currentAccount != null) {
            TDGAAccount.currentAccount.updateGameDuration();
        }
        send();
    }

    public static void onKill(SdkModule module) {
        if (!checkReady("TalkingDataGA.onKill()")) {
            return;
        }
        // session_end is recorded before send so that it goes out in the posted batch; with no
        // running session, endSession records nothing.
        SessionManager.endSession();
        send();
    }

    public static synchronized void setGlobalKV(String key, Object value, SdkModule module) {
        globalKV.put(key, value);
    }

    public static synchronized void removeGlobalKV(String key, SdkModule module) {
        globalKV.remove(key);
    }

    public static void onEvent(Context context, String eventId, Map<String, Object> eventData,
            SdkModule module) {
        // new JSONObject(eventData) copies the map at this point, so later changes to the map
        // leave the event as recorded; a null map gives an empty data object.
        record("event", fields("id", eventId, "data",
                eventData == null ? new JSONObject() : new JSONObject(eventData)));
    }

    public static void purchaseItem(String item, int itemNumber, double priceInVirtualCurrency,
            SdkModule module) {
        record("item_purchase", fields("item", item, "itemNumber", itemNumber,
                "priceInVirtualCurrency", priceInVirtualCurrency));
    }

    public static void useItem(String item, int itemNumber, SdkModule module) {
        record("item_use", fields("item", item, "itemNumber", itemNumber));
    }

    public static void dispatchMission(String missionId, String failedCause, TDGAAccount account,
            TDGAMission.MissionStatus status, long duration, SdkModule module) {
        // Enums go out as their index() numbers. A null account gives null, which fields leaves
        // out of the event.
        record("mission", fields("missionId", missionId, "failedCause", failedCause,
                "account", account(account), "status", status.index(), "duration", duration));
    }

    public static void dispatchCharge(String orderId, String iapId, double currencyAmount,
            String currencyType, double virtualCurrencyAmount, String paymentType,
            TDGAVirtualCurrency.ChargeStatus status, SdkModule module) {
        record("charge", fields("orderId", orderId, "iapId", iapId, "currencyAmount",
                currencyAmount, "currencyType", currencyType, "virtualCurrencyAmount",
                virtualCurrencyAmount, "paymentType", paymentType, "status", status.index()));
    }

    public static void dispatchReward(double virtualCurrencyAmount, String reason,
            SdkModule module) {
        record("reward", fields("virtualCurrencyAmount", virtualCurrencyAmount, "reason", reason));
    }

    public static void notifyAccountCreated(TDGAAccount account, SdkModule module) {
        record("account_created", fields("account", account(account)));
    }

    public static void notifyAccountChanged(TDGAAccount account, SdkModule module) {
        record("account_changed", fields("account", account(account)));
    }

    public static void notifyGameServerSet(TDGAAccount account, SdkModule module) {
        record("game_server_set", fields("account", account(account)));
    }

    public static void notifyLevelChanged(TDGAAccount account, int oldLevel, int newLevel,
            String missionId, long duration, SdkModule module) {
        record("level_changed", fields("account", account(account), "oldLevel", oldLevel,
                "newLevel", newLevel, "missionId", missionId, "duration", duration));
    }

    public static void notifyAccountSwitch(TDGAAccount.AccountSwitchEvent event,
            SdkModule module) {
        record("account_switch", fields("lastAccount", account(event.lastAccount),
                "newAccount", account(event.newAccount)));
    }

    public static void disableVerboseLog() {
        SdkLogger.verboseDisabled = true;
    }

    /**
     * Kept in the preferences, so that it holds in a process where init never ran.
     */
    public static void disablePush() {
        // The flag is stored only after init; a call before init logs an error and push stays on.
        if (checkReady("TalkingDataGA.setPushDisabled()")) {
            preferences(SdkContext.applicationContext).edit().putBoolean(pushDisabledKey, true)
                    .apply();
        }
    }

    /**
     * Uses the caller's context because SdkContext.applicationContext can still be null when a
     * broadcast arrives.
     */
    static boolean isPushDisabled(Context context) {
        return preferences(context).getBoolean(pushDisabledKey, false);
    }

    /**
     * Adds the event with its kind, time, session id and the global key-values to the queue;
     * dropped with an error log before init.
     */
    static synchronized void record(String kind, JSONObject data) {
        // The caller text ends with the kind, so a dropped custom event logs
        // "SdkDispatcher.record() event#SDK not initialized. ".
        if (checkReady("SdkDispatcher.record() " + kind)) {
            // new JSONObject(globalKV) takes a snapshot of the pairs, so a later removeGlobalKV
            // leaves this event's copy alone. Before onResume, sessionId is null and is left out.
            queue.add(fields("kind", kind, "time", System.currentTimeMillis(), "sessionId",
                    SessionManager.sessionId, "globalKV", new JSONObject(globalKV), "data", data));
        }
    }

    /**
     * Builds a JSON object from alternating names and values; a null value leaves its name out.
     */
    static JSONObject fields(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            // Names and values are read in pairs. An odd count reads past the end and throws
            // ArrayIndexOutOfBoundsException, and a name that is not a String throws
            // ClassCastException.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, from a null name or a NaN or infinite number, reaches the caller of
            // record as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static JSONObject account(TDGAAccount account) {
        if (account == null) {
            return null;
        }
        return fields("accountId", account.getAccountId(), "accountType",
                account.getAccountType().index(), "accountName", account.getAccountName(),
                "level", account.getLevel(), "gender", account.getGender().index(), "age",
                account.getAge(), "gameServer", account.getGameServer());
    }

    /**
     * Logs when the SDK is not ready but still returns the state, so callers only need to return
     * on false.
     */
    private static boolean checkReady(String caller) {
        if (!isReady()) {
            SdkLogger.eForDeveloper(caller + "#SDK not initialized. ");
        }
        return isReady();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Posts the queue, off the calling thread, as one batch; the sent events leave the queue only
     * on a 2xx answer.
     */
    private static void send() {
        // The context is read on the calling thread when send is called; the post itself runs
        // later on the sender thread.
        final Context context = SdkContext.applicationContext;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                post(context);
            }
        });
    }

    private static void post(Context context) {
        List<JSONObject> batch;
        synchronized (SdkDispatcher.class) {
            // A copy is posted so that record can keep appending during the network call. The copy
            // is taken when the task runs, so an event recorded after send but before that point
            // travels in this batch, and a later post may find the queue empty.
            batch = new ArrayList<JSONObject>(queue);
        }
        String url = serverUrl(context);
        // With no events or no configured URL nothing is sent, and the queue stays as it is until
        // a post succeeds.
        if (batch.isEmpty() || url == null) {
            return;
        }
        try {
            // Each post carries the ids and the platform type once, with the events as an array;
            // getDeviceId makes the device id here if none exists yet.
            byte[] body = fields("appId", getAppId(context, SdkModule.GAME), "partnerId",
                    getPartnerId(context, SdkModule.GAME), "deviceId",
                    getDeviceId(context, SdkModule.GAME), "platformType",
                    TalkingDataGA.sPlatformType, "events", new JSONArray(batch)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 10 000 ms each to connect and to read. A timeout is an IOException, so the
            // events stay queued.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Integer division accepts 200 to 299: 204 / 100 is 2, while 500 / 100 is 5, which
            // keeps the events.
            if (code / 100 == 2) {
                synchronized (SdkDispatcher.class) {
                    // Only the first batch.size() entries are dropped, so events appended during
                    // the post stay. This holds because the queue changes only by appends and by
                    // this trim, and the single sender thread runs the trims one at a time.
                    queue.subList(0, batch.size()).clear();
                }
            } else {
                SdkLogger.eForDeveloper("send failed with HTTP " + code);
            }
        } catch (IOException e) {
            // MalformedURLException and connection errors are IOExceptions as well, so in those
            // cases the events also stay queued.
            SdkLogger.eForDeveloper("send failed: " + e);
        }
    }

    private static String serverUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or a missing entry gives null, which stops post before it
            // builds a request.
            return info.metaData == null ? null : info.metaData.getString(SERVER_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
