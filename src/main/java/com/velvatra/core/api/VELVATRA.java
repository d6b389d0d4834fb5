/*
 * Exposes the SDK as static methods that almost all forward their arguments unchanged to the
 * SdkCore singleton, so no state is kept here. Only the two init variants inspect their arguments.
 * They check context, app id and app key in that order and stop at the first bad one. They log the
 * problem and, for init, report it to the listener instead of calling SdkCore.
 */
package com.velvatra.core.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velvatra.core.sdk.SdkCore;

import java.util.Map;

/**
 * UNKNOWN, NONPERSONALIZED and PERSONALIZED are plain public int values 2, 1 and 0, and nothing in
 * this class reads them.
 */
public class VELVATRA {
    public static final int UNKNOWN = 2;
    public static final int NONPERSONALIZED = 1;
    public static final int PERSONALIZED = 0;

    /**
     * Returns a fixed literal; the value is not read from SdkCore.
     */
    public static String getSDKVersionName() {
        return "3.8.11";
    }

    /**
     * Same as the four-argument init with a null listener, so a bad argument is only logged.
     */
    public static void init(Context context, String appId, String appKey) {
        init(context, appId, appKey, null);
    }

    /**
     * TextUtils.isEmpty is true for both null and zero-length strings, so a null app id fails the
     * same check as an empty one. Each failure hands onMediationInitFinished an MCInitResult
     * carrying the log text and returns without touching SdkCore. A null listener just gets no
     * callback.
     */
    @Deprecated
    public static void init(Context context, String appId, String appKey, MCInitListener initListener) {
        // Example: init(null, badId, badKey, listener) stops here, so the listener only hears
        // about the context even though the id and key are also invalid.
        if (context == null) {
            Log.e("velvatra", "init, context = null");
            if (initListener != null) {
                initListener.onMediationInitFinished(MCInitResult.create("init, context = null"));
            }
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e("velvatra", "Failed to request strategy, because app id is empty");
            if (initListener != null) {
                initListener.onMediationInitFinished(MCInitResult.create("Failed to request strategy, because app id is empty"));
            }
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            Log.e("velvatra", "Failed to request strategy, because app key is empty");
            if (initListener != null) {
                initListener.onMediationInitFinished(MCInitResult.create("Failed to request strategy, because app key is empty"));
            }
            return;
        }
        // Reached only after all three checks pass; the listener is passed on to SdkCore as given.
        SdkCore.getInstance().init(context, appId, appKey, initListener);
    }

    /**
     * Runs the same three checks as init but has no listener, so a log line is the only sign of a
     * bad argument. On success it calls SdkCore.initWithoutStart, not SdkCore.init.
     */
    @Deprecated
    public static void initWithoutStart(Context context, String appId, String appKey) {
        if (context == null) {
            Log.e("velvatra", "init, context = null");
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e("velvatra", "Failed to request strategy, because app id is empty");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            Log.e("velvatra", "Failed to request strategy, because app key is empty");
            return;
        }
        SdkCore.getInstance().initWithoutStart(context, appId, appKey);
    }

    public static void setUserId(String uid) {
        SdkCore.getInstance().setUserId(uid);
    }

    public static void setLogDebug(boolean logDebug) {
        SdkCore.getInstance().setLogDebug(logDebug);
    }

    public static void setCustomRule(Map<String, Object> customParam) {
        SdkCore.getInstance().setCustomRule(customParam);
    }

    public static void setAdFilterConfig(AdFilterConfig adFilterConfig) {
        SdkCore.getInstance().setAdFilterConfig(adFilterConfig);
    }

    /**
     * Passes an empty auth code to the two-argument form.
     */
    public static void showMediationDebugger(int mediationIndex) {
        showMediationDebugger(mediationIndex, "");
    }

    public static void showMediationDebugger(int mediationIndex, String authCode) {
        SdkCore.getInstance().showMediationDebugger(mediationIndex, authCode);
    }

    public static void setMediationSwitchListener(MCMediationSwitchListener mediationSwitchListener) {
        SdkCore.getInstance().setMediationSwitchListener(mediationSwitchListener);
    }

    public static void setMuted(boolean mute) {
        SdkCore.getInstance().setMuted(mute);
    }

    public static void setSubChannel(String subChannel) {
        SdkCore.getInstance().setSubChannel(subChannel);
    }

    public static void setChannel(String channel) {
        SdkCore.getInstance().setChannel(channel);
    }

    public static String getUserId() {
        return SdkCore.getInstance().getUserId();
    }

    public static boolean isLogDebug() {
        return SdkCore.getInstance().isLogDebug();
    }

    /**
     * Returns the boxed Boolean from SdkCore as is; this method does not convert it to a
     * primitive.
     */
    public static Boolean isMuted() {
        return SdkCore.getInstance().isMuted();
    }

    public static boolean isCnSDK() {
        return SdkCore.getInstance().isCnSDK();
    }

    public static void setDebuggerConfig(MCDebuggerConfig debuggerConfig) {
        SdkCore.getInstance().setDebuggerConfig(debuggerConfig);
    }

    public static void setDevPrivacyConfig(MCDevPrivacyConfig devPrivacyConfig) {
        SdkCore.getInstance().setDevPrivacyConfig(devPrivacyConfig);
    }

    /**
     * The varargs arrive as one array that is passed on unchanged; a call with no arguments passes
     * a zero-length array.
     */
    public static void deniedUploadDeviceInfo(String... devInfos) {
        SdkCore.getInstance().deniedUploadDeviceInfo(devInfos);
    }

    /**
     * The timeout is forwarded as given, with no unit or range check here.
     */
    public static void setTimeoutForWaitingSetting(long timeout) {
        SdkCore.getInstance().setTimeoutForWaitingSetting(timeout);
    }

    public static void setMediationObjectCustomHandler(MCMediationCustomHandler customHandler) {
        SdkCore.getInstance().setMediationObjectCustomHandler(customHandler);
    }

    public static MCMediationCustomHandler getMediationObjectCustomHandler() {
        return SdkCore.getInstance().getMediationObjectCustomHandler();
    }

    /**
     * Takes a listener like init but checks nothing before handing it to SdkCore.start.
     */
    @Deprecated
    public static void start(MCInitListener initListener) {
        SdkCore.getInstance().start(initListener);
    }

    public static void setDoNotSell(Context context, boolean isDoNotSell) {
        SdkCore.getInstance().setDoNotSell(context, isDoNotSell);
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser) {
        SdkCore.getInstance().setIsAgeRestrictedUser(isAgeRestrictedUser);
    }

    public static void setHasUserConsent(Context context, boolean hasConsent) {
        SdkCore.getInstance().setHasUserConsent(context, hasConsent);
    }

    /**
     * The int is forwarded without any range check in this class.
     */
    public static void setPersonalizedAdState(int personalizedAdState) {
        SdkCore.getInstance().setPersonalizedAdState(personalizedAdState);
    }

    public static void setAutoLoadDisabled(String adId, boolean disabled) {
        SdkCore.getInstance().setAutoLoadDisabled(adId, disabled);
    }

    public static void setLocalStrategyAssetPath(Context context, String assetJsonPath) {
        SdkCore.getInstance().setLocalStrategyAssetPath(context, assetJsonPath);
    }

    public static void setPrivacySettingEnable(boolean value) {
        SdkCore.getInstance().setPrivacySettingEnable(value);
    }

    public static String getMediationConfig() {
        return SdkCore.getInstance().getMediationConfig();
    }

}
