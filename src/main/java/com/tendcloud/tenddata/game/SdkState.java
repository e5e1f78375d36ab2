/*
 * Holds the init flag that SdkDispatcher.isReady checks together with the stored context.
 */
package com.tendcloud.tenddata.game;

public final class SdkState {

    /**
     * Set by SdkDispatcher.init.
     */
    public static volatile boolean initialized = false;
}
