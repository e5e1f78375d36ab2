package com.tendcloud.tenddata.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The current account id, mission id and each account's game server, kept in the app's
 * preferences so that they last across restarts.
 */
public final class AccountStore {

    private static final String storeName = "tdga_account_store";
    private static final String accountIdKey = "account_id";
    private static final String missionIdKey = "mission_id";
    private static final String gameServerKey = "game_server_";

    /**
     * Needs SdkDispatcher.init to have run first, since it goes through
     * SdkContext.applicationContext.
     */
    private static SharedPreferences preferences() {
        return SdkContext.applicationContext.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when no account id is stored.
     */
    public static String currentAccountId() {
        return preferences().getString(accountIdKey, "");
    }

    public static void setAccountId(String id) {
        // apply() writes to disk in the background, but reads in this process see the new value at
        // once.
        preferences().edit().putString(accountIdKey, id).apply();
    }

    public static void setMissionId(String missionId) {
        preferences().edit().putString(missionIdKey, missionId).apply();
    }

    /**
     * Returns the game server stored for the account, or "" when none is.
     */
    public static String loadGameServer(String id) {
        // The key ends in the id's MD5 in hex, so it is "game_server_" plus 32 characters whatever
        // the id's length.
        return preferences().getString(gameServerKey + StringHasher.hash(id), "");
    }

    public static void storeGameServer(String id, String gameServer) {
        // Must hash exactly as loadGameServer does, or the two never meet.
        preferences().edit().putString(gameServerKey + StringHasher.hash(id), gameServer).apply();
    }
}
