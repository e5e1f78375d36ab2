/*
 * Static entry point that forwards initialization, lifecycle, event, global key-value and device
 * id calls to SdkDispatcher, tagging each with SdkModule.GAME. The overloads without a Context use
 * the application context stored in SdkContext. The other classes here drop their calls while the
 * SDK reports not ready.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tendcloud.tenddata.game.SdkContext;
import com.tendcloud.tenddata.game.SdkDispatcher;
import com.tendcloud.tenddata.game.SdkModule;

import java.util.Map;

public final class TalkingDataGA {
  public static final int PLATFORM_TYPE_NATIVE = 0;
  public static final int PLATFORM_TYPE_COCOS2DX = 1;
  public static final int PLATFORM_TYPE_UNITY = 2;
  public static final int PLATFORM_TYPE_AIR = 3;
  public static final int PLATFORM_TYPE_PHONEGAP = 4;
  public static final boolean DEBUG = false;

  /**
   * Platform code taken from the PLATFORM_TYPE constants; it defaults to native (0) and is a
   * public static field callers may assign.
   */
  public static int sPlatformType = PLATFORM_TYPE_NATIVE;

  private static final String logTag = "TDGA";

  public static void setVerboseLogDisabled() {
    SdkDispatcher.disableVerboseLog();
  }

  public static Context getContext() {
    return SdkDispatcher.getContext();
  }

  public static String getAppId(Context context) {
    return SdkDispatcher.getAppId(context, SdkModule.GAME);
  }

  public static String getPartnerId(Context context) {
    return SdkDispatcher.getPartnerId(context, SdkModule.GAME);
  }

  public static void onResume(Activity activity) {
    SdkDispatcher.onResume(activity, SdkModule.GAME);
  }

  protected static void initWithActivity(Activity activity, String appId, String partnerId) {
    SdkDispatcher.initWithActivity(activity, appId, partnerId, SdkModule.GAME);
  }

  public static void onPause(Activity activity) {
    SdkDispatcher.onPause(activity, SdkModule.GAME);
  }

  /**
   * Logs a debug line and always returns null.
   */
  public static String callNullMethod() {
    Log.d(logTag, "null method called");
    return null;
  }

  public static void onKill() {
    SdkDispatcher.onKill(SdkModule.GAME);
  }

  public static void setGlobalKV(String key, Object value) {
    SdkDispatcher.setGlobalKV(key, value, SdkModule.GAME);
  }

  public static void removeGlobalKV(String key) {
    SdkDispatcher.removeGlobalKV(key, SdkModule.GAME);
  }

  public static void onEvent(String eventId) {
    // Sends the event with null data through the application context overload.
    onEvent(eventId, null);
  }

  public static void onEvent(Context context, String eventId, Map<String, Object> eventData) {
    SdkDispatcher.onEvent(context, eventId, eventData, SdkModule.GAME);
  }

  public static void onEvent(String eventId, Map<String, Object> eventData) {
    onEvent(SdkContext.applicationContext, eventId, eventData);
  }

  public static String getDeviceId(Context context) {
    return SdkDispatcher.getDeviceId(context, SdkModule.GAME);
  }

  /**
   * Returns null when no application context is stored; otherwise delegates to the Context
   * overload.
   */
  public static String getDeviceId() {
    String deviceId = null;
    if (SdkContext.applicationContext != null) {
      deviceId = TalkingDataGA.getDeviceId(SdkContext.applicationContext);
    }
    return deviceId;
  }

  /**
   * Synchronized on the class, so concurrent init calls run one at a time.
   */
  public static synchronized void init(Context context, String appId, String partnerId) {
    SdkDispatcher.init(context, appId, partnerId, SdkModule.GAME);
  }

  public static void setPushDisabled() {
    SdkDispatcher.disablePush();
  }

  public static String getOAID(Context context) {
    return SdkDispatcher.getOAID(context, SdkModule.GAME);
  }

  /**
   * Returns null when no application context is stored; otherwise delegates to the Context
   * overload.
   */
  public static String getOAID() {
    String oaid = null;
    if (SdkContext.applicationContext != null) {
      oaid = TalkingDataGA.getOAID(SdkContext.applicationContext);
    }
    return oaid;
  }
}
