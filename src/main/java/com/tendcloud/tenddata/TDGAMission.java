/*
 * Reports mission start, completion and failure to the dispatcher and tracks the active mission
 * id. onBegin marks the start on the current account, and onCompleted or onFailed later measure
 * play time from that mark and clear the active id. With no current account the duration sent is 0
 * and no start mark is stored.
 */
package com.tendcloud.tenddata;

import com.tendcloud.tenddata.game.AccountStore;
import com.tendcloud.tenddata.game.SdkDispatcher;
import com.tendcloud.tenddata.game.SdkLogger;
import com.tendcloud.tenddata.game.SdkModule;

public final class TDGAMission {

    /**
     * Id of the mission begun last, or empty after completion or failure. TDGAAccount.setLevel
     * reads it to tag level-change events.
     */
    public static String currentMissionId = "";

    public static enum MissionStatus {
        START(1), COMPLETED(2), FAILED(3);

        public final int index;

        MissionStatus(int statusType) {
            index = statusType;
        }

        public int index() {
            return index;
        }
    }

    /**
     * The start event always carries a duration of 0. The id is then persisted, and the account's
     * start mark is stored so the end event can measure elapsed play time.
     */
    public static void onBegin(String missionId) {
        if (!SdkDispatcher.isReady()) {
            SdkLogger.eForDeveloper("TDGAMission.onBegin()#SDK not initialized. ");
            return;
        }
        SdkLogger.iForDeveloper("TDGAMission.onBegin()# missionId:" + missionId);
        SdkDispatcher.dispatchMission(missionId, "", TDGAAccount.currentAccount,
                MissionStatus.START, 0, SdkModule.GAME);

        AccountStore.setMissionId(missionId);

        if (TDGAAccount.currentAccount != null) {
            TDGAAccount.currentAccount.markMissionStart(missionId);
        }
        currentMissionId = missionId;
    }

    public static void onCompleted(String missionId) {
        if (!SdkDispatcher.isReady()) {
            SdkLogger.eForDeveloper("TDGAMission.onCompleted()#SDK not initialized. ");
            return;
        }
        SdkLogger.iForDeveloper("TDGAMission.onCompleted()# missionId:" + missionId);
        // Play time since this mission's start mark; it is 0 when no account is set.
        long delta =
                TDGAAccount.currentAccount == null ? 0 : TDGAAccount.currentAccount
                        .getMissionDuration(missionId);
        SdkDispatcher.dispatchMission(missionId, "", TDGAAccount.currentAccount,
                MissionStatus.COMPLETED, delta, SdkModule.GAME);
        // Clears the active id both in memory and in the store, so later level changes carry an
        // empty mission id.
        currentMissionId = "";
        AccountStore.setMissionId(currentMissionId);
    }

    public static void onFailed(String missionId, String failedCause) {
        if (!SdkDispatcher.isReady()) {
            SdkLogger.eForDeveloper("TDGAMission.onFailed#SDK not initialized. ");
            return;
        }
        SdkLogger.iForDeveloper("TDGAMission.onFailed()# missionId:" + missionId + " cause:"
                + failedCause);
        // Measured the same way as for completion; failedCause is forwarded as given.
        long delta =
                TDGAAccount.currentAccount == null ? 0 : TDGAAccount.currentAccount
                        .getMissionDuration(missionId);
        SdkDispatcher.dispatchMission(missionId, failedCause, TDGAAccount.currentAccount,
                MissionStatus.FAILED, delta, SdkModule.GAME);
        currentMissionId = "";
        AccountStore.setMissionId(currentMissionId);
    }

}
