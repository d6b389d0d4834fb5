/*
 * Keeps the SDK's settings in one shared instance and turns them into a strategy request. start
 * captures the settings, the persisted privacy choices and the device fields as a JSON body on the
 * caller's thread. One pool thread then POSTs that body while another limits how long the request
 * may take. The answer, or a local asset when the server fails, becomes the strategy text in
 * mediationConfig, which getMediationConfig returns and showMediationDebugger reads to pick a
 * network class. initWithoutStart must run before start, because start needs its context, and the
 * listener's result is posted to the main looper.
 */
package com.velvatra.core.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velvatra.core.api.AdFilterConfig;
import com.velvatra.core.api.MCDebuggerConfig;
import com.velvatra.core.api.MCDevPrivacyConfig;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCMediationCustomHandler;
import com.velvatra.core.api.MCMediationSwitchListener;
import com.velvatra.core.api.VELVATRA;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The singleton behind every VELVATRA call: keeps the settings, requests the strategy from the
 * strategy server and opens the mediation debugger that the strategy names.
 */
public class SdkCore {
    /**
     * Tag for every log line written here; debug lines also need logDebug to be set.
     */
    private static final String TAG = "velvatra";
    private static final boolean CN_SDK = false;

    /** The system property that points the strategy request at another server. */
    public static final String STRATEGY_URL_PROPERTY = "velvatra.strategy.url";
    /**
     * Used when the system property is unset; the property is read again at each start, so a later
     * start can be pointed elsewhere.
     */
    private static final String DEFAULT_STRATEGY_URL = "https://strategy.velvatra.com/v1/strategy";
    /**
     * The default for waitMillis; see start for how the wait limits both the connection and the
     * whole request.
     */
    private static final long DEFAULT_WAIT_MILLIS = 5000L;

    /**
     * The private preferences file that keeps do-not-sell and consent for later instances; stored
     * reads them back.
     */
    private static final String PREFS_NAME = "velvatra_sdk";
    private static final String PREF_DO_NOT_SELL = "do_not_sell";
    private static final String PREF_USER_CONSENT = "has_user_consent";

    /**
     * Created eagerly; the package-private constructor lets tests make fresh instances that hold
     * none of this one's in-memory state.
     */
    private static final SdkCore INSTANCE = new SdkCore();
    /**
     * Each start uses two threads, one that waits and one that does the HTTP work; a cached pool
     * adds threads as needed, so the inner submit never queues behind the outer task. Daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "velvatra-strategy");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The application context from initWithoutStart; it is null until then, and start reports that
     * as an error.
     */
    private Context context;
    private String appId;
    private String appKey;

    private String userId;
    private String channel;
    private String subChannel;
    private Map<String, Object> customRule;
    private boolean logDebug;
    /**
     * These boxed flags stay null until set, and a null leaves its key out of the request.
     */
    private Boolean muted;
    private Boolean doNotSell;
    private Boolean hasUserConsent;
    private Boolean ageRestrictedUser;
    private Boolean privacySettingEnable;
    /**
     * Always sent as a number, and it is VELVATRA.UNKNOWN until set.
     */
    private int personalizedAdState = VELVATRA.UNKNOWN;
    /**
     * Keys removed from the request's device object; an empty set sends all four fields.
     */
    private Set<String> deniedDeviceInfo = Collections.emptySet();
    /**
     * Read once per start, so a change reaches only later starts.
     */
    private long waitMillis = DEFAULT_WAIT_MILLIS;
    private String localStrategyAssetPath;
    private MCDebuggerConfig debuggerConfig;
    private MCMediationCustomHandler mediationCustomHandler;

    // Kept for the ad formats, which read them.
    private AdFilterConfig adFilterConfig;
    private MCMediationSwitchListener mediationSwitchListener;
    private MCDevPrivacyConfig devPrivacyConfig;
    private final Map<String, Boolean> autoLoadDisabled = new HashMap<>();

    /**
     * Written on a pool thread and read from others, hence volatile; it is null until a strategy
     * arrives, and a failed start keeps the last one.
     */
    private volatile String mediationConfig;

    SdkCore() {
    }

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the context first so that start, which checks it, can go on.
     */
    public void init(Context context, String appId, String appKey, MCInitListener listener) {
        initWithoutStart(context, appId, appKey);
        start(listener);
    }

    public void initWithoutStart(Context context, String appId, String appKey) {
        // A null context throws a NullPointerException here; keeping the application context
        // avoids holding on to a shorter-lived one.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        debug("init, app id = " + appId);
    }

    /**
     * Requests the strategy off the main thread and tells the listener once, on the main thread.
     * When the server gives no good answer within the wait, the local strategy asset stands in.
     */
    public void start(MCInitListener listener) {
        // initWithoutStart never ran on this instance, so the listener hears the error and nothing
        // is requested.
        if (context == null) {
            String error = "start, the sdk is not initialized: call init first";
            Log.e(TAG, error);
            notifyListener(listener, MCInitResult.create(error));
            return;
        }
        String url = System.getProperty(STRATEGY_URL_PROPERTY, DEFAULT_STRATEGY_URL);
        // Built on the caller's thread, so the request holds the settings as they were at this
        // call.
        byte[] body = buildStrategyRequest().toString().getBytes(StandardCharsets.UTF_8);
        // Copied so that the lambdas keep this start's wait even if the wait is set again in the
        // meantime.
        long wait = waitMillis;
        debug("requesting strategy from " + url);
        EXECUTOR.execute(() -> {
            // The same wait limits connect and read separately, so the request alone could run to
            // about twice the wait; the get below stops waiting once the wait has passed. With a
            // 300 ms wait, the listener hears of the timeout at about 300 ms.
            Future<String> answer = EXECUTOR.submit(() -> requestStrategy(url, body, (int) wait));
            String error;
            try {
                finish(answer.get(wait, TimeUnit.MILLISECONDS), null, listener);
                return;
            } catch (TimeoutException e) {
                // Interrupts the request thread; anything it returns later is dropped.
                answer.cancel(true);
                error = "strategy request timed out after " + wait + " ms";
            } catch (ExecutionException e) {
                // The cause is the IOException from requestStrategy, so a 403 answer reads
                // "strategy request failed: http status 403".
                error = "strategy request failed: " + e.getCause().getMessage();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which was cleared when get threw.
                Thread.currentThread().interrupt();
                error = "strategy request interrupted";
            }
            // All three failures try the local asset before reporting.
            finishWithLocalStrategy(error, listener);
        });
    }

    private JSONObject buildStrategyRequest() {
        SharedPreferences prefs = prefs(context);
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("os_version", Build.VERSION.RELEASE);
        device.put("package_name", context.getPackageName());
        // Names that are not among the four keys are ignored; denying model, for example, still
        // sends brand, os_version and package_name.
        device.keySet().removeAll(deniedDeviceInfo);
        JSONObject request = new JSONObject();
        try {
            // A null value leaves its key out: the setting was never made.
            request.put("app_id", appId)
                    .put("app_key", appKey)
                    .put("user_id", userId)
                    .put("channel", channel)
                    .put("sub_channel", subChannel)
                    .put("custom_rule", customRule == null ? null : new JSONObject(customRule))
                    .put("do_not_sell", stored(doNotSell, prefs, PREF_DO_NOT_SELL))
                    .put("age_restricted", ageRestrictedUser)
                    .put("has_user_consent", stored(hasUserConsent, prefs, PREF_USER_CONSENT))
                    .put("personalized_state", personalizedAdState)
                    .put("privacy_setting_enable", privacySettingEnable)
                    .put("device", new JSONObject(device));
        } catch (JSONException e) {
            // Keys put before the failing one stay in the object, and that partial request is
            // still sent.
            Log.e(TAG, "building the strategy request failed", e);
        }
        return request;
    }

    private static Boolean stored(Boolean value, SharedPreferences prefs, String key) {
        // The in-memory value wins; otherwise a persisted value is used if its key exists;
        // otherwise the result is null and the key is left out. After setDoNotSell(ctx, true) in
        // an earlier instance, a fresh instance's null becomes TRUE.
        return value != null || !prefs.contains(key) ? value : Boolean.valueOf(prefs.getBoolean(key, false));
    }

    private static String requestStrategy(String url, byte[] body, int timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each timeout applies to one phase: the connect, then every single read.
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Only 200 counts as success; any other status, other 2xx codes included, becomes an
            // IOException that carries the status.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return checkedStrategy(in);
            }
        } finally {
            // Runs on both the success path and the error path, releasing the connection.
            connection.disconnect();
        }
    }

    private void finishWithLocalStrategy(String error, MCInitListener listener) {
        String path = localStrategyAssetPath;
        // A null or empty path means there is no fallback, so the server's error is reported as it
        // stands.
        if (!TextUtils.isEmpty(path)) {
            try (InputStream in = context.getAssets().open(path)) {
                String strategy = checkedStrategy(in);
                // A usable asset turns the failure into a success; the server's error is logged
                // only when debug is on.
                debug(error + ", using the local strategy " + path);
                finish(strategy, null, listener);
                return;
            } catch (IOException e) {
                // Adds the asset's own failure, so both reasons reach the listener.
                error += "; local strategy " + path + " unusable: " + e.getMessage();
            }
        }
        Log.e(TAG, error);
        finish(null, error, listener);
    }

    /** Reads a strategy: the text of one JSON object. */
    private static String checkedStrategy(InputStream in) throws IOException {
        // Decodes only after all bytes are read, so a multi-byte UTF-8 character split across two
        // 4096-byte reads stays whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        String text = out.toString("UTF-8");
        try {
            // Parsed only to check that the text is one JSON object; an array or broken text
            // fails. The original text is returned, not a re-serialised copy.
            new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("the strategy is not a JSON object");
        }
        return text;
    }

    private void finish(String strategy, String error, MCInitListener listener) {
        // A failure passes null here and leaves any earlier strategy in place.
        if (strategy != null) {
            mediationConfig = strategy;
            debug("strategy ready");
        }
        // A null error makes a success result.
        notifyListener(listener, MCInitResult.create(error));
    }

    private static void notifyListener(MCInitListener listener, MCInitResult result) {
        if (listener != null) {
            // Posted to the main looper whichever thread finishes, so listeners always hear on the
            // main thread; a null listener is skipped.
            new Handler(Looper.getMainLooper()).post(() -> listener.onMediationInitFinished(result));
        }
    }

    private void debug(String message) {
        if (logDebug) {
            Log.d(TAG, message);
        }
    }

    /**
     * Opens the debugger of the mediation network that the current strategy names for the index:
     * the strategy's "mediations" object maps each index to the network's debugger class.
     */
    public void showMediationDebugger(int mediationIndex, String authCode) {
        // Read once so that the lookup uses a single strategy even if a start replaces it
        // meanwhile.
        String strategy = mediationConfig;
        if (strategy == null) {
            Log.e(TAG, "showMediationDebugger, there is no strategy yet: call init first");
            return;
        }
        String network;
        try {
            // The index is used as a string key, so index 1 looks up "1" in mediations; a missing
            // object or key throws, and that is only logged.
            network = new JSONObject(strategy).getJSONObject("mediations").getString(String.valueOf(mediationIndex));
        } catch (JSONException e) {
            Log.e(TAG, "showMediationDebugger, the strategy names no mediation for index " + mediationIndex);
            return;
        }
        try {
            // The named class needs a public static showMediationDebugger(Context, String,
            // MCDebuggerConfig), since invoke is given null as its target. Missing classes or
            // methods, and exceptions thrown inside the method, are logged rather than thrown. The
            // config passed is null if it was never set.
            Class.forName(network)
                    .getMethod("showMediationDebugger", Context.class, String.class, MCDebuggerConfig.class)
                    .invoke(null, context, authCode, debuggerConfig);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "showMediationDebugger, cannot open the debugger of " + network, e);
        }
    }

    /**
     * The raw strategy text, or null before the first successful start.
     */
    public String getMediationConfig() {
        return mediationConfig;
    }

    public void setUserId(String uid) {
        this.userId = uid;
    }

    public String getUserId() {
        return userId;
    }

    public void setLogDebug(boolean logDebug) {
        this.logDebug = logDebug;
    }

    public boolean isLogDebug() {
        return logDebug;
    }

    public void setCustomRule(Map<String, Object> customParam) {
        this.customRule = customParam;
    }

    public void setAdFilterConfig(AdFilterConfig adFilterConfig) {
        this.adFilterConfig = adFilterConfig;
    }

    public void setMediationSwitchListener(MCMediationSwitchListener mediationSwitchListener) {
        this.mediationSwitchListener = mediationSwitchListener;
    }

    public void setMuted(boolean mute) {
        this.muted = mute;
    }

    /**
     * Returns null until setMuted has been called.
     */
    public Boolean isMuted() {
        return muted;
    }

    public void setSubChannel(String subChannel) {
        this.subChannel = subChannel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean isCnSDK() {
        return CN_SDK;
    }

    public void setDebuggerConfig(MCDebuggerConfig debuggerConfig) {
        this.debuggerConfig = debuggerConfig;
    }

    public void setDevPrivacyConfig(MCDevPrivacyConfig devPrivacyConfig) {
        this.devPrivacyConfig = devPrivacyConfig;
    }

    /** Names the device fields that strategy requests leave out, in place of those named before. */
    public void deniedUploadDeviceInfo(String... devInfos) {
        // Replaces the earlier set rather than adding to it; no arguments or a null array clear
        // it.
        this.deniedDeviceInfo = devInfos == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(devInfos));
    }

    public void setTimeoutForWaitingSetting(long timeout) {
        // Takes effect from the next start.
        this.waitMillis = timeout;
    }

    public void setMediationObjectCustomHandler(MCMediationCustomHandler customHandler) {
        this.mediationCustomHandler = customHandler;
    }

    public MCMediationCustomHandler getMediationObjectCustomHandler() {
        return mediationCustomHandler;
    }

    public void setDoNotSell(Context context, boolean isDoNotSell) {
        this.doNotSell = isDoNotSell;
        // apply writes in the background; the given context lets this be called before init, and a
        // later instance reads the value back through stored.
        prefs(context).edit().putBoolean(PREF_DO_NOT_SELL, isDoNotSell).apply();
    }

    public void setIsAgeRestrictedUser(boolean isAgeRestrictedUser) {
        this.ageRestrictedUser = isAgeRestrictedUser;
    }

    public void setHasUserConsent(Context context, boolean hasConsent) {
        this.hasUserConsent = hasConsent;
        // Follows the same pattern as setDoNotSell: the value is kept in memory now and in
        // preferences for a later instance.
        prefs(context).edit().putBoolean(PREF_USER_CONSENT, hasConsent).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPersonalizedAdState(int personalizedAdState) {
        this.personalizedAdState = personalizedAdState;
    }

    public void setAutoLoadDisabled(String adId, boolean disabled) {
        // A later call for the same id overwrites the earlier flag.
        autoLoadDisabled.put(adId, disabled);
    }

    /** The asset is read through the app's context from init. */
    public void setLocalStrategyAssetPath(Context context, String assetJsonPath) {
        // A null or empty path turns the fallback off; the path is read only when a start fails,
        // so it can change between starts.
        this.localStrategyAssetPath = assetJsonPath;
    }

    public void setPrivacySettingEnable(boolean value) {
        this.privacySettingEnable = value;
    }
}
