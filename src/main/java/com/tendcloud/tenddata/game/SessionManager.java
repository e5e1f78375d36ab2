package com.tendcloud.tenddata.game;

import java.util.UUID;

/**
 * The running session: its id and start time, null and 0 while none runs.
 */
public final class SessionManager {

    static volatile String sessionId = null;
    static volatile long startTime = 0;

    public static void startSession() {
        sessionId = UUID.randomUUID().toString();
        // Set before recording so the start event carries it. A start at 1000 ms and an end at
        // 5000 ms give a duration of 4000.
        startTime = System.currentTimeMillis();
        SdkDispatcher.record("session_start", SdkDispatcher.fields("start", startTime));
    }

    /**
     * Records the session's end with its length in milliseconds, then clears it.
     */
    static void endSession() {
        if (sessionId == null) {
            return;
        }
        SdkDispatcher.record("session_end",
                SdkDispatcher.fields("duration", System.currentTimeMillis() - startTime));
        // Cleared only after recording, so session_end still carries the ending session's id.
        sessionId = null;
        startTime = 0;
    }
}
