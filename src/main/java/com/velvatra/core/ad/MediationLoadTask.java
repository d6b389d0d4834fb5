/*
 * Runs one mediation ad-source load for a LoadRequest and turns its outcome into at most one
 * success or failure callback. setLoadRequest must come before startLoad, since it sets the soft
 * timeout used there. startLoad either answers from a matching cached result, rejects the load
 * through one of three rate limiters, or hands the parameters to the MediationManager for the
 * mediation id. Results come back through MediationLoadCallback. The timer marks the task as timed
 * out and notifies the callback, but a later result is still accepted and reported with the
 * timeout flag.
 */
package com.velvatra.core.ad;

import android.text.TextUtils;

import com.velvatra.core.adconfig.AdCache;
import com.velvatra.core.adconfig.AdConfig;
import com.velvatra.core.adconfig.AdStat;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.limit.LoadRecorder;
import com.velvatra.core.limit.PlacementLoadLimiter;
import com.velvatra.core.limit.SourceLoadLimiter;
import com.velvatra.core.limit.UnitLoadLimiter;
import com.velvatra.core.listener.MediationLoadListener;
import com.velvatra.core.report.ErrorReporter;
import com.velvatra.core.report.StatReporter;
import com.velvatra.core.stats.event.LoadSources;
import com.velvatra.core.stats.event.StatKeys;
import com.velvatra.core.task.ScheduledTask;
import com.velvatra.core.task.TaskScheduler;
import com.velvatra.core.util.EventLog;
import com.velvatra.core.util.LogUtil;
import com.velvatra.core.util.StatHelper;

import java.util.List;

public class MediationLoadTask {
    public String taskId;
    public static final String TAG = "velvatra_ad_task";
    public Boolean loadResult; // null is pending status
    /**
     * Held so that cancelShortTimeout can remove the pending timer once a result arrives.
     */
    public ScheduledTask timeoutRunnable;
    public long timeoutMillis;
    public boolean timedOut; // exceed timeoutMillis
    public LoadRequest loadRequest;
    /**
     * Wraps callback; it is created in startLoad, so it is null before then.
     */
    public MediationLoadCallback listener;
    public MediationLoadListener callback;

    public MediationLoadTask() {
        // Current time in milliseconds, then an underscore, then this object's hash code; for
        // example, a time of 1000 and a hash of 42 give 1000_42.
        taskId = System.currentTimeMillis() + "_" + hashCode();
    }

    public MCLoadInfo getLoadInfo() {
        return loadRequest.loadInfo;
    }

    /**
     * Returns an empty string when the request has no load info; loadRequest itself must already
     * be set.
     */
    public String getPlacementId() {
        MCLoadInfo mcLoadInfo = loadRequest.loadInfo;
        if (mcLoadInfo != null) {
            return mcLoadInfo.getPlacementId();
        }
        return "";
    }

    /**
     * @return true: loaded successfully, false: loaded failed, null means the status is pending
     */
    public Boolean getLoadResult() {
        return loadResult;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * thread-safe method
     */
    public final synchronized void onTimeout() {
        // Synchronized with onLoadSuccess and onLoadFailed, so the timeout is ignored once a
        // result is recorded; a result arriving after the timeout is still taken.
        if (loadResult != null) {
            return; // already returned, no need to handle timeout
        }
        LogUtil.error(TAG,
            "the placement 's load has timeout, " + loadRequest.loadInfo
        );
        this.timedOut = true;
        if (callback != null) {
            callback.onTimeout(); // on timeout
        }
    }

    /**
     * Schedules onTimeout after timeoutMillis on the shared TaskScheduler; the delay comes from
     * setLoadRequest.
     */
    public final void startShortTimeout() {
        timeoutRunnable = new ScheduledTask() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        LogUtil.error(TAG,
            "startShortTimeout, timeout=" + timeoutMillis + ", " + loadRequest.loadInfo
        );
        TaskScheduler.getInstance().schedule(timeoutRunnable, timeoutMillis, false);
    }

    public final void cancelShortTimeout() {
        if (timeoutRunnable != null) {
            TaskScheduler.getInstance().cancel(timeoutRunnable);
        }
    }

    public boolean isPending() {
        return loadResult == null || !timedOut;
    }

    public void startLoad() {
        // The timer starts before any early exit; the cached and limiter exits both reach
        // onLoadSuccess or onLoadFailed, which cancel it.
        startShortTimeout();
        LoadSession session = loadRequest.session;

        LoadParams loadParams = new LoadParams();
        loadParams.requestInfo = loadRequest.requestInfo;
        loadParams.loadInfo = loadRequest.loadInfo;
        loadParams.placementId = session.placementId;
        loadParams.loadMode = session.loadMode;

        loadParams.bannerSize = session.bannerSize;
        loadParams.autoRefresh = session.autoRefresh;
        loadParams.extras = session.extras;
        loadParams.settings = session.settings;
        loadParams.groupId = session.groupId;
        loadParams.initiator = session.initiator;
        loadParams.adCache = session.adCache;

        // This stat is the one the wrapper passes to the result handlers, and the reports below
        // fill it in.
        AdStat stat = session.stat.copy();
        listener = new MediationLoadCallback(callback, stat);
        loadParams.listener = listener;
        loadParams.loadTag = session.loadTag;
        AdResult cachedAd = null;
        // A cached result with the same placement id can answer the load only when the initiator
        // is 2. It is delivered as a success with no load report, limiter check or network load.
        // An error during the lookup is swallowed and the real load goes ahead.
        try {
            cachedAd = findMatchingAd(loadParams.loadInfo, session.adCache, loadParams.initiator);
            LogUtil.info("loadrealtime", "can load real time : " + (cachedAd == null));
            if (cachedAd != null) {
                if (listener != null) {
                    listener.onAdLoaded(cachedAd);
                }
                return;
            }
        } catch (Throwable ignore) {
        }
        StatHelper.fillUnitInfo(stat, loadRequest.loadInfo.getMediationUnitInfo());
        loadParams.stat = stat;
        StatReporter.getInstance(session.placementId).report(1, stat.copy());

        EventLog.track(stat, StatKeys.PHASE_REQUEST, StatKeys.EVENT_LOAD_START, "");

        AdConfig adConfig = loadRequest.loadInfo.getMediationUnitInfo();
        MCLoadInfo loadInfo = loadRequest.loadInfo;
        MCAdapterError error;
        // The three limiters run in order: unit, placement, then source. Each returns -1 to allow;
        // the first other value becomes the stat's limit reason and fails the load with the same
        // adapter error before any network request.
        int source = LoadSources.codeOf(loadRequest.session.loadMode);
        int limitReason = UnitLoadLimiter.getInstance().check(SdkEnvironment.getInstance().getContext(), adConfig, loadRequest.session.groupId, source);
        if (limitReason != -1) {
            error = new MCAdapterError(0, "",3, "The adSource load too many times within the specified time period.");
            stat.setLimitReason(limitReason);
            if (listener != null) {
                listener.onAdLoadFailed(error);
            }
            return;
        }
        limitReason = PlacementLoadLimiter.getInstance(SdkEnvironment.getInstance().getContext()).check(loadRequest.session.groupId,adConfig, source);
        if (limitReason != -1) {
            error = new MCAdapterError(0, "",3, "The adSource load too many times within the specified time period.");
            stat.setLimitReason(limitReason);
            if (listener != null) {
                listener.onAdLoadFailed(error);
            }
            return;
        }
        limitReason = SourceLoadLimiter.getInstance().check(loadRequest.session.loadMode,adConfig);
        if (limitReason != -1) {
            error = new MCAdapterError(0, "",3, "The adSource load too many times within the specified time period.");
            stat.setLimitReason(limitReason);
            if (listener != null) {
                listener.onAdLoadFailed(error);
            }
            return;
        }
        // Only a load that reaches the MediationManager is recorded in LoadRecorder, with the
        // level and source passed as strings.
        MediationManager mediationManager = MediationManager.get(loadRequest.loadInfo.getMediationId());
        mediationManager.load(loadParams);
        LoadRecorder.getInstance(SdkEnvironment.getInstance().getContext())
                .record(adConfig.getAdSourceId(), adConfig.getUnitId(), loadInfo.getMediationId(), adConfig.getLevel()+"", source+"");
    }

    /**
     * Sits between the mediation layer and the outer callback, so every outcome goes through the
     * task's synchronized handlers, where only the first one is kept.
     */
    public class MediationLoadCallback implements MediationLoadListener {
        public MediationLoadListener delegate;
        public AdStat stats;

        public MediationLoadCallback(MediationLoadListener listener, AdStat stat) {
            delegate = listener;
            stats = stat;
        }

        @Override
        public void onAdapterReady(MCMediationAdapter adapter) {
            if (delegate != null) {
                delegate.onAdapterReady(adapter);
            }
        }

        /**
         * load success
         */
        @Override
        public void onAdLoaded(AdResult adResult) {
            onLoadSuccess(delegate, adResult, stats);
        }

        /**
         * load failed
         */
        @Override
        public void onAdLoadFailed(MCAdapterError error) {
            // Tags the error with this task's mediation id before it is handled.
            if (error != null) {
                MCLoadInfo mcLoadInfo = loadRequest.loadInfo;
                if (mcLoadInfo != null) {
                    error.setMediationId(mcLoadInfo.getMediationId());
                }
            }
            onLoadFailed(delegate, error, stats);
        }

        // on timeout
        @Override
        public void onTimeout() {
            MediationLoadTask.this.onTimeout();
        }
    }

    /**
     * thread-safe method
     */
    public final synchronized void onLoadSuccess(MediationLoadListener listener, AdResult adResult, AdStat stat) {
        // Only the first outcome is taken. A success after the soft timeout is still delivered,
        // with the timeout flag set on the stat before it is reported.
        if (loadResult != null) {
            return;
        }

        cancelShortTimeout();
        if (timedOut) {
            stat.setTimedOut(1);
        }
        loadResult = true;
        StatReporter.getInstance(loadRequest.session.placementId).report(2, stat);

        EventLog.track(stat, StatKeys.PHASE_RESULT, StatKeys.EVENT_LOAD_SUCCESS, "");
        if (listener != null) {
            listener.onAdLoaded(adResult);
        }
    }

    /**
     * thread-safe method
     */
    public final synchronized void onLoadFailed(MediationLoadListener listener, MCAdapterError error, AdStat stat) {
        // Same first-outcome guard as onLoadSuccess. The failure is sent to ErrorReporter with
        // code -5104 and the stat's load id before the listener hears of it.
        if (loadResult != null) {
            return;
        }

        cancelShortTimeout();
        if (timedOut) {
            stat.setTimedOut(1);
        }
        loadResult = false;
        EventLog.track(stat, StatKeys.PHASE_RESULT, StatKeys.EVENT_LOAD_FAIL, String.valueOf(error));

        String errMsg = "load mediation failed, mediation id = " + loadRequest.loadInfo.getMediationId();
        ErrorInfo errorInfo = new ErrorInfo(-5104, errMsg);
        ErrorReporter.report(stat, error, String.valueOf(stat.getLoadId()), false, errorInfo);

        if (listener != null) {
            listener.onAdLoadFailed(error);
        }
    }

    /**
     * Goes through the wrapper, so it does nothing before startLoad and is ignored once a result
     * is recorded.
     */
    public void failWithTimeout() {
        if (listener != null) {
            listener.onAdLoadFailed(new MCAdapterError(0, "mediation load timeout"));
        }
    }

    public void setLoadRequest(LoadRequest loadRequest) {
        this.loadRequest = loadRequest;
        // The soft timeout is the mediation config's next-ad interval, so this must run before
        // startLoad.
        timeoutMillis = loadRequest.session.mediationConfig.getNextAdInterval();
    }

    public void setCallback(MediationLoadListener callback) {
        this.callback = callback;
    }

    public final AdResult findMatchingAd(MCLoadInfo loadInfo, AdCache cache, int initiator) {
        // Skips the lookup unless the initiator is 2 and a cache exists. Otherwise it returns the
        // first result, in list order, whose mediation placement id equals the load's placement
        // id.
        if (initiator != 2 || cache == null) {
            return null; // no need to find
        }
        List<AdResult> cachedAds = cache.getAdResults();
        if (cachedAds != null && !cachedAds.isEmpty()) {
            for (int i = 0; i < cachedAds.size(); i++) {
                AdResult cachedAd = cachedAds.get(i);
                if (TextUtils.equals(cachedAd.getAdInfo().getMediationPlacementId(), loadInfo.getPlacementId())) {
                    return cachedAd; // found
                }
            }
        }
        return null;
    }
}
