package com.tendcloud.tenddata.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrofen.push.service.PushService;

/**
 * Takes a push message broadcast by the push channel and has PushService show it, unless push
 * has been turned off.
 */
public class PushReceiverBase extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tendcloud.tenddata.game.PUSH_MESSAGE";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the flag through the given context, so turning push off holds even in a process
        // where init never ran.
        if (!ACTION_PUSH_MESSAGE.equals(intent.getAction())
                || SdkDispatcher.isPushDisabled(context)) {
            return;
        }
        // Only title and text are passed on, and a missing extra reaches PushService as null.
        Intent message = new Intent(context, PushService.class);
        message.putExtra(EXTRA_TITLE, intent.getStringExtra(EXTRA_TITLE));
        message.putExtra(EXTRA_TEXT, intent.getStringExtra(EXTRA_TEXT));
        context.startService(message);
    }
}
