package com.tendcloud.tenddata.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushServiceBase extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
