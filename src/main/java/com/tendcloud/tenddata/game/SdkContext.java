package com.tendcloud.tenddata.game;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Read from callers' threads and from the sender thread, hence the volatile and atomic fields.
 */
public final class SdkContext {

    /**
     * The application context kept by SdkDispatcher.init; null before it.
     */
    public static volatile Context applicationContext = null;

    /**
     * Set once TDGAAccount has loaded the stored account.
     */
    public static final AtomicBoolean accountLoaded = new AtomicBoolean(false);
}
