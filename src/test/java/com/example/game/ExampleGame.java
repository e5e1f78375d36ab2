/*
 * Plays one short game session through the public SDK so that its events reach whatever collection
 * server -Dcollector.url names. It builds a Robolectric activity and points the manifest meta-data
 * at that server. It then runs init and resume, account setup, a mission, item, charge and reward
 * calls, a global key and a custom event, and finally pause and kill post the queue. It asserts
 * nothing; what it produces is what the server receives.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.tendcloud.tenddata.game.SdkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * A short example game under Robolectric, as the README runs it with the collection server's URL
 * in -Dcollector.url.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * An empty activity is enough, since the SDK only needs an activity to pass to init, onResume
     * and onPause.
     */
    public static class GameActivity extends Activity {
    }

    @Test
    public void play() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The host app's manifest meta-data with the server's URL.
        Bundle metaData = new Bundle();
        // Without the property the value is null, so serverUrl finds no URL and nothing is posted.
        metaData.putString(SdkDispatcher.SERVER_URL_KEY, System.getProperty("collector.url"));
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;

        // init must come first, because calls made before it are dropped with an error log.
        TalkingDataGA.init(activity, "example-app", "example-store");
        TalkingDataGA.onResume(activity);
        TDGAAccount account = TDGAAccount.setAccount("player-1");
        account.setAccountName("Ann");
        account.setAge(27);
        account.setLevel(2);
        account.setGameServer("eu-1");
        TDGAMission.onBegin("tutorial");
        TDGAMission.onCompleted("tutorial");
        TDGAItem.onPurchase("sword", 1, 100);
        TDGAItem.onUse("sword", 1);
        TDGAVirtualCurrency.onChargeRequest("order-1", "gems-60", 0.99, "USD", 60, "card");
        TDGAVirtualCurrency.onChargeSuccess("order-1");
        TDGAVirtualCurrency.onReward(10, "daily bonus");
        TalkingDataGA.setGlobalKV("channel", "example");
        TalkingDataGA.onEvent("shop_opened", Collections.<String, Object>singletonMap("tab", "weapons"));
        // onPause posts the queued events; onKill then records session_end and posts again on the
        // same sender thread.
        TalkingDataGA.onPause(activity);
        TalkingDataGA.onKill();
        // The batches are posted off this thread.
        Thread.sleep(3000);
    }
}
