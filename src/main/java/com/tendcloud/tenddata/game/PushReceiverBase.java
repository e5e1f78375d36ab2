package com.tendcloud.tenddata.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiverBase extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
