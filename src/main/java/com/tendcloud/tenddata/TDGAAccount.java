/*
 * Holds the player account for game analytics and keeps its profile in a SharedPreferences file
 * for each account. setAccount picks or creates the shared currentAccount, loads the saved fields,
 * and sends a switch event when the id changes. The setters then save the profile and notify the
 * dispatcher. Play time is an accumulated total plus the time since lastTickTime;
 * updateGameDuration folds that time into the total, and stored marks are subtracted from the
 * total to give mission and level-up durations. Calls need the SDK initialized and an application
 * context present in SdkContext.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tendcloud.tenddata.game.AccountStore;
import com.tendcloud.tenddata.game.SdkContext;
import com.tendcloud.tenddata.game.SdkDispatcher;
import com.tendcloud.tenddata.game.SdkLogger;
import com.tendcloud.tenddata.game.SdkModule;
import com.tendcloud.tenddata.game.SdkState;
import com.tendcloud.tenddata.game.SessionManager;
import com.tendcloud.tenddata.game.StringHasher;

import java.util.concurrent.atomic.AtomicLong;

public final class TDGAAccount implements Cloneable {

    /**
     * The account that setAccount last selected. It is null until the first setAccount call loads
     * it and is replaced whenever a different id is set; TDGAMission reads it directly.
     */
    public static TDGAAccount currentAccount = null;

    private static final String accountIdKey = "accountId";
    private static final String userLevelKey = "userLevel";
    private static final String genderKey = "gender";
    private static final String accountNameKey = "accountName";
    private static final String ageKey = "age";
    private static final String accountTypeKey = "accountType";
    private static final String accountFileName = "account_file";
    private static final String levelupDurationKey = "levelup_duration";
    private static final String gameDurationKey = "game_duration";
    private static final String missionDurationKey = "mission_duration";
    private static final int DEFAULT_LEVEL = 0;

    /**
     * Pair passed to notifyAccountSwitch: the account being left and the one taking over. It is
     * used for id changes and for game server changes, where both are clones of the same account.
     */
    public static class AccountSwitchEvent {
        public TDGAAccount lastAccount;
        public TDGAAccount newAccount;
    }

    /**
     * index() codes are not ordinals: they jump from 6 to 11, so use index() when a numeric code
     * is needed. Values are persisted by name(), not by index.
     */
    public enum AccountType {
        ANONYMOUS(0), REGISTERED(1), SINA_WEIBO(2), QQ(3), QQ_WEIBO(4), ND91(5), WEIXIN(6), TYPE1(
                11), TYPE2(
                12), TYPE3(13), TYPE4(14), TYPE5(15), TYPE6(16), TYPE7(17), TYPE8(18), TYPE9(
                19), TYPE10(20);

        private final int index;

        AccountType(int accountType) {
            index = accountType;
        }

        public int index() {
            return index;
        }
    }

    /**
     * Persisted by name(); index() gives the numeric code, 0 to 2.
     */
    public enum Gender {
        UNKNOW(0), MALE(1), FEMALE(2);

        private final int index;

        Gender(int genderType) {
            index = genderType;
        }

        public int index() {
            return index;
        }
    }

    private String accountId = "";
    private AccountType accountType = AccountType.ANONYMOUS;
    private String accountName = "";
    private int level = DEFAULT_LEVEL;
    private Gender gender = Gender.UNKNOW;
    private int age = 0;
    private String gameServer = "";

    /**
     * Play time in milliseconds that has already been folded in; the time since lastTickTime is
     * not yet included. It is changed through compare-and-set loops.
     */
    private AtomicLong gameDuration = new AtomicLong();
    /**
     * Wall-clock start of the interval not yet added to gameDuration. It is 0 until loadAccount or
     * updateGameDuration stamps it.
     */
    private long lastTickTime = 0;

    /**
     * Returns null without side effects when the SDK is not initialized or id is empty. Otherwise
     * it returns the account that is now current, after saving its profile and recording id as the
     * current account id.
     */
    public static TDGAAccount setAccount(String id) {
        TDGAAccount account;
        if (!SdkState.initialized) {
            SdkLogger.eForDeveloper("TDGAAccount.setAccount()#SDK not initialized. ");
            return null;
        }
        if (TextUtils.isEmpty(id)) {
            SdkLogger.eForDeveloper("TDGAAccount.setAccount()#accountid is null, please check it.");
            return null;
        }
        SdkLogger.iForDeveloper("TDGAAccount.setAccount()#accountid:" + id);
        // Loads the persisted current account once: accountLoaded blocks a reload, and the class
        // lock keeps two concurrent first calls from both loading.
        synchronized (TDGAAccount.class) {
            if (currentAccount == null && !SdkContext.accountLoaded.get()) {
                currentAccount =
                        TDGAAccount.getTDGAccount(SdkContext.applicationContext);
                SdkContext.accountLoaded.set(true);
            }
        }
        // The loaded account has no id because nothing was stored, so it adopts this id instead of
        // being replaced, and a created event is sent.
        if (TextUtils.isEmpty(currentAccount.accountId)) {
            currentAccount.accountId = id;
            account = currentAccount;
            SdkDispatcher.notifyAccountCreated(currentAccount, SdkModule.GAME);

        } else if (id.equals(currentAccount.accountId)) {
            account = currentAccount;

        } else {
            // A different id loads that account's saved profile with its game server. The old
            // account's running time is folded into its stored total before it stops being
            // current.
            String gameServer = AccountStore.loadGameServer(id);
            TDGAAccount tdAccount =
                    TDGAAccount.loadAccount(SdkContext.applicationContext, id, gameServer);

            currentAccount.updateGameDuration();

            AccountSwitchEvent event = new AccountSwitchEvent();
            event.lastAccount = currentAccount;
            event.newAccount = tdAccount;

            account = tdAccount;
            currentAccount = account;
            SdkDispatcher.notifyAccountSwitch(event, SdkModule.GAME);
        }
        // An empty stored id means this is the first account, so the id is stored and a session is
        // started. The id is written again below for the other cases.
        if (AccountStore.currentAccountId().length() == 0) {
            AccountStore.setAccountId(id);
            SessionManager.startSession();
        }

        TDGAAccount.saveAccount(SdkContext.applicationContext, account);
        AccountStore.setAccountId(id);
        return account;
    }

    /**
     * Builds the account whose id is stored in AccountStore, with its saved game server and
     * profile. An empty stored id yields a blank account.
     */
    public static TDGAAccount getTDGAccount(Context context) {
        String id = AccountStore.currentAccountId();
        String gameServer = AccountStore.loadGameServer(id);
        return loadAccount(context, id, gameServer);
    }

    /**
     * Fields missing from the file keep the class defaults. The CAS loop sets gameDuration to the
     * stored total, and touchTimestamp starts timing from now, so time before loading is not
     * counted.
     */
    private static TDGAAccount loadAccount(Context context, String id, String gameServer) {
        SharedPreferences shared = openPreferences(context, id, gameServer);
        TDGAAccount account = new TDGAAccount();
        account.accountId = id;
        account.gameServer = gameServer;
        if (null != shared) {
            // Enum fields are stored by name(), so a stored name that no longer matches a constant
            // makes valueOf throw IllegalArgumentException.
            account.accountType =
                    AccountType.valueOf(shared.getString(accountTypeKey, AccountType.ANONYMOUS
                            .name()));
            account.accountName = shared.getString(accountNameKey, "");
            account.level = shared.getInt(userLevelKey, DEFAULT_LEVEL);
            account.age = shared.getInt(ageKey, 0);
            account.gender =
                    Gender.valueOf(shared.getString(genderKey, Gender.UNKNOW.name()));
            long value = shared.getLong(gameDurationKey, 0);
            long old;
            do {
                old = account.gameDuration.get();
            } while (!account.gameDuration.compareAndSet(old, value));
            account.touchTimestamp();
        }
        return account;
    }

    /**
     * Writes profile fields only. The total and the duration marks use their own keys written
     * elsewhere, so a save never resets them. apply() updates memory at once and writes to disk in
     * the background.
     */
    private static void saveAccount(Context context, TDGAAccount account) {
        SharedPreferences shared =
                openPreferences(context, account.accountId, account.gameServer);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            editor.putString(accountIdKey, account.accountId);
            editor.putString(accountTypeKey, account.accountType.name());
            editor.putString(accountNameKey, account.accountName);
            editor.putInt(userLevelKey, account.level);
            editor.putInt(ageKey, account.age);
            editor.putString(genderKey, account.gender.name());
            editor.apply();
        }
    }

    /**
     * The file name is the hashed id, a '|' and a fixed suffix, so each id gets its own private
     * preferences file.
     */
    private static SharedPreferences openPreferences(Context context, String id, String gameServer) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(StringHasher.hash(id)).append("|").append(accountFileName);
        return context.getSharedPreferences(fileName.toString(),
                Context.MODE_PRIVATE);
    }

    protected TDGAAccount() {

    }

    public final String getAccountId() {
        return this.accountId;
    }

    public final AccountType getAccountType() {
        return this.accountType;
    }

    /**
     * A null type is logged and ignored, with no save and no event.
     */
    public final void setAccountType(AccountType type) {
        if (type == null) {
            SdkLogger.eForDeveloper("TDGAAccount.setAccountType() -> accountType can't be null");
            return;
        }
        SdkLogger.iForDeveloper("TDGAAccount.setAccountType()#accountType:" + type);
        this.accountType = type;
        saveAndNotify();
    }

    public final String getAccountName() {
        return this.accountName;
    }

    public final void setAccountName(String name) {
        if (name != null) {
            SdkLogger.iForDeveloper("TDGAAccount.setAccountName()#setAccountName:" + name);
        }
        this.accountName = name;
        saveAndNotify();
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * An unchanged level returns with no event. The level-up duration is measured before saving,
     * and the event carries the old level, the new level and the current mission id.
     */
    public final void setLevel(int level) {
        if (this.level == level) {
            return;
        }
        SdkLogger.iForDeveloper("TDGAAccount.setLevel()#setLevel:" + level);
        int oldLevel = this.level;
        this.level = level;
        long levelUpDuration = getLevelUpDuration();

        TDGAAccount.saveAccount(SdkContext.applicationContext, this);
        SdkDispatcher.notifyLevelChanged(this, oldLevel, level, TDGAMission.currentMissionId,
                levelUpDuration,
                SdkModule.GAME);
    }

    public final Gender getGender() {
        return this.gender;
    }

    public final void setGender(Gender gender) {
        if (gender == null) {
            SdkLogger.eForDeveloper("TDGAAccount.setGender() -> gender can't be null");
            return;
        }
        SdkLogger.iForDeveloper("TDGAAccount.setGender()#setGender:" + gender);
        this.gender = gender;

        saveAndNotify();
    }

    public final int getAge() {
        return this.age;
    }

    /**
     * An unchanged age is ignored, so no save or change event is sent.
     */
    public final void setAge(int age) {
        if (this.age == age) {
            return;
        }
        SdkLogger.iForDeveloper("TDGAAccount.setAge()#age:" + age);
        this.age = age;
        saveAndNotify();
    }

    public final String getGameServer() {
        return this.gameServer;
    }

    /**
     * Empty or unchanged values are ignored. Replacing a non-empty server snapshots the account
     * first and reports a switch from that snapshot to the updated account. Setting the first
     * server stores it and sends a server-set event instead. Any exception is caught and printed,
     * so callers see no failure.
     */
    public final void setGameServer(String gameServer) {
        try {
            if (!TextUtils.isEmpty(gameServer) && !gameServer.equals(this.gameServer)) {
                SdkLogger.iForDeveloper("TDGAAccount.setGameServer()#gameServer:" + gameServer);
                String lastGameServer = this.gameServer;
                if (!TextUtils.isEmpty(lastGameServer)) {
                    TDGAAccount lastAccount = (TDGAAccount) this.clone();
                    this.gameServer = gameServer;
                    onGameServerChanged(lastAccount);
                } else {
                    this.gameServer = gameServer;
                    saveGameServer();
                    SdkDispatcher.notifyGameServerSet(TDGAAccount.currentAccount, SdkModule.GAME);
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the time since lastTickTime to gameDuration, persists the total, then restamps
     * lastTickTime so the same interval is never added twice. Does nothing when TalkingDataGA has
     * no context.
     */
    public final void updateGameDuration() {

        SdkLogger.dForInternal("TDGAAccount.updateGameDuration() called.");
        Context context = TalkingDataGA.getContext();
        if (context == null) {
            SdkLogger.eForInternal("TalkingDataGA.getContext() == null.");
            return;
        }
        long old;
        long value;
        do {
            old = gameDuration.get();
            value = computeGameDuration();
        } while (!gameDuration.compareAndSet(old, value));

        SharedPreferences shared = openPreferences(context, accountId, gameServer);
        SharedPreferences.Editor editor = shared.edit();
        editor.putLong(gameDurationKey, gameDuration.get());
        editor.apply();
        touchTimestamp();
    }

    /**
     * Stores the current total play time under a key built from the mission id; getMissionDuration
     * subtracts this start mark later.
     */
    final void markMissionStart(String missionId) {

        Context context = TalkingDataGA.getContext();

        if (context == null) {
            SdkLogger.dForInternal("TalkingDataGA.getContext() == null.");
            return;
        }
        long value = computeGameDuration();

        SdkLogger.dForInternal("TDGAAccount.setMissionStart() called. missionId=", missionId,
                "   gameduration=",
                String.valueOf(value));

        SharedPreferences shared = openPreferences(context, accountId, gameServer);
        SharedPreferences.Editor editor = shared.edit();
        editor.putLong(missionDurationKey + "_" + missionId, value);
        editor.apply();
    }

    /**
     * Returns play time since the mission's start mark; for example, a mark of 40000 ms and a
     * total of 100000 ms give 60000. With no mark the default of 0 returns the whole total, and
     * with no application context it returns 0.
     */
    final long getMissionDuration(String missionId) {

        SdkLogger.dForInternal("TDGAAccount.getMissionDuration() called. missionId=" + missionId);

        if (SdkContext.applicationContext == null) {
            SdkLogger.dForInternal("TalkingDataGA.getContext() == null.");
            return 0;
        }
        long current = computeGameDuration();

        SharedPreferences shared =
                openPreferences(SdkContext.applicationContext, accountId, gameServer);
        long value = shared.getLong(missionDurationKey + "_" + missionId, 0);
        return current - value;
    }

    /**
     * Total play time, computed without changing state: the folded total plus the time since
     * lastTickTime, or plus 0 if the clock reads earlier. Example: gameDuration 60000,
     * lastTickTime 1000 and now 4000 give 63000.
     */
    private long computeGameDuration() {
        long now = System.currentTimeMillis();
        return gameDuration.get() + ((now > lastTickTime) ? (now - lastTickTime) : 0);
    }

    private void touchTimestamp() {
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Shallow copy used for switch-event snapshots. The copy shares the same gameDuration
     * AtomicLong instance.
     */
    @Override
    public Object clone() {
        Object object = null;
        try {
            object = super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println("Cloning not allowed.");
            object = this;
        }
        return object;
    }

    /**
     * Returns play time since the previous level-up mark and moves the mark to now. Example: a
     * mark of 120000 and a total of 300000 return 180000 and store 300000. Before any level-up the
     * mark is 0, so the whole total is returned.
     */
    private long getLevelUpDuration() {

        SdkLogger.dForInternal("TDGAAccount.getLevelUpDuration() called.");
        Context context = TalkingDataGA.getContext();
        if (context == null) {
            SdkLogger.dForInternal("TalkingDataGA.getContext() == null.");
            return 0;
        }
        long now = computeGameDuration();

        SharedPreferences shared = openPreferences(context, accountId, gameServer);
        long last = shared.getLong(levelupDurationKey, 0);

        SharedPreferences.Editor editor = shared.edit();
        editor.putLong(levelupDurationKey, now);
        editor.apply();

        return now - last;
    }

    /**
     * Common tail of the profile setters: persist the profile, then tell the dispatcher the
     * account changed.
     */
    private void saveAndNotify() {
        TDGAAccount.saveAccount(SdkContext.applicationContext, this);
        SdkDispatcher.notifyAccountChanged(this, SdkModule.GAME);
    }

    /**
     * lastAccount was cloned before the change. The new side is cloned as well, so later changes
     * to this account's profile fields do not alter the event.
     */
    private void onGameServerChanged(TDGAAccount lastAccount) {
        try {

            saveGameServer();

            AccountSwitchEvent event = new AccountSwitchEvent();
            event.lastAccount = lastAccount;
            event.newAccount = (TDGAAccount) this.clone();
            SdkDispatcher.notifyAccountSwitch(event, SdkModule.GAME);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the server for this id in AccountStore, where setAccount and getTDGAccount look it
     * up, then saves the profile.
     */
    private void saveGameServer() {
        AccountStore.storeGameServer(accountId, gameServer);
        TDGAAccount.saveAccount(SdkContext.applicationContext, this);
    }

}
