/*
 * Writes every message under the single tag TDGA. Developer errors are always logged, developer
 * info unless verbose logging is off, and internal messages only when TalkingDataGA.DEBUG is true.
 */
package com.tendcloud.tenddata.game;

import android.util.Log;

import com.tendcloud.tenddata.TalkingDataGA;

public final class SdkLogger {

    private static final String logTag = "TDGA";

    static volatile boolean verboseDisabled = false;

    public static void eForDeveloper(String message) {
        Log.e(logTag, message);
    }

    /**
     * Silenced by TalkingDataGA.setVerboseLogDisabled.
     */
    public static void iForDeveloper(String message) {
        if (!verboseDisabled) {
            Log.i(logTag, message);
        }
    }

    public static void dForInternal(String... parts) {
        if (TalkingDataGA.DEBUG) {
            // The parts are joined with nothing between them.
            Log.d(logTag, String.join("", parts));
        }
    }

    public static void eForInternal(String message) {
        if (TalkingDataGA.DEBUG) {
            Log.e(logTag, message);
        }
    }
}
