// Stand-in for the phone's identifier service, the system class that only some phones carry:
// it gives one random OAID per device and keeps it. On the test classpath only.
package com.android.id.impl;

import android.content.Context;

import java.util.UUID;

public class IdProviderImpl {

    public String getOAID(Context context) {
        android.content.SharedPreferences shared =
                context.getSharedPreferences("device_oaid", Context.MODE_PRIVATE);
        String oaid = shared.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            shared.edit().putString("oaid", oaid).apply();
        }
        return oaid;
    }
}
