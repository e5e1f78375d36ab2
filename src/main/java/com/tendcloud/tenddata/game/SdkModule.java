package com.tendcloud.tenddata.game;

/**
 * The product module on whose behalf a call is made.
 */
public enum SdkModule {
    /**
     * The only value; post passes it when reading the app's ids.
     */
    GAME
}
