/*
 * Runs a price comparison for a group of ad results through PriceCompareManager, either to hand
 * the group back to a caller under a timeout or only to record the outcome. execute wraps the
 * caller in a OnceCallback so that only the first of timeout, data or error counts, and it
 * delivers at once when no comparison is made. executeWithTimeout schedules a timeout task on
 * TaskScheduler before sending, and its listener cancels that task if it has not run yet. Both
 * request paths build the same JSON body with buildRequestBody, and a null body stops the request.
 * reportCompare sends that body but only records timing and results through TrackHelper.
 */
package com.velvatra.core.bidding;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.ad.AdResult;
import com.velvatra.core.adconfig.TrackingInfo;
import com.velvatra.core.compare.PriceCompareManager;
import com.velvatra.core.task.Task;
import com.velvatra.core.task.TaskScheduler;
import com.velvatra.core.track.TrackHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiddingReporter {

    public final Context context;


    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * reporter.
     */
    public static volatile BiddingReporter instance;

    public BiddingReporter(Context context) {
        this.context = context;
    }

    /**
     * Creates the reporter on the first call only; the Context passed then is kept, and contexts
     * passed on later calls are ignored.
     */
    public static BiddingReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (BiddingReporter.class) {
                if (instance == null) {
                    instance = new BiddingReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Passes on only the first outcome (data, timeout or error) it receives.
     */
    public class OnceCallback implements BiddingCallback {
        /**
         * Flips once from false to true through compareAndSet, and only the method that wins the
         * flip acts, so a response that arrives after the timeout has fired is dropped.
         */
        public AtomicBoolean delivered = new AtomicBoolean(false);
        public BiddingRequest info;
        public BiddingCallback callback;

        public OnceCallback(BiddingRequest info, BiddingCallback callback) {
            this.info = info;
            this.callback = callback;
        }

        public void onData(Object data) {
            if (delivered.compareAndSet(false, true)) {
                List<AdResult> infoList = info.adResults;
            }

        }

        public void onTimeout() {
            if (delivered.compareAndSet(false, true)) {
                deliver();
            }

        }

        public void onError(String error) {
            if (delivered.compareAndSet(false, true)) {
                deliver();
            }

        }

        /**
         * Wraps the request's own adResults list, unchanged, with STATUS_TIMEOUT; execute also
         * calls this directly when no comparison is made.
         */
        public void deliver() {
            onResult(new BiddingResult(BiddingResult.STATUS_TIMEOUT, info.adResults));
        }

        @Override
        public void onResult(BiddingResult result) {
            // The caller's callback may be null, and the result is then discarded.
            if (callback == null) return;
            callback.onResult(result);
        }

        public final AdResult selectItem(List<AdResult> infoList, Object data) {
            return null;
        }

    }

    public void execute(BiddingRequest info, BiddingCallback callback) {
        OnceCallback onceCallback = new OnceCallback(info, callback);
        // Comparison is skipped if the setting disables it or the request does not need it; the
        // caller then gets the unchanged list on this thread.
        if (!info.setting.isCompareEnabled() || !info.needCompare) {
            onceCallback.deliver();
        } else {
            // Every compare outcome goes into the same OnceCallback, which keeps only the first
            // one.
            executeWithTimeout(info, new CompareCallback() {
                @Override
                public void onError(String errorInfo) {
                    onceCallback.onError(errorInfo);
                }

                @Override
                public void onData(Object data) {
                    onceCallback.onData(data);
                }

                @Override
                public void onTimeout() {
                    onceCallback.onTimeout();
                }
            });
        }
    }

    public final void executeWithTimeout(BiddingRequest info, CompareCallback callback) {
        // Set by the timeout task when it runs; the listeners read it to decide whether the task
        // still needs cancelling.
        AtomicBoolean timeoutFlag = new AtomicBoolean(false);
        Task timeoutTask = new Task() {
            @Override
            public void run() {
                timeoutFlag.set(true);
                if (callback != null) {
                    callback.onTimeout();
                }
            }
        };
        long timeout = info.setting.getCompareTimeout();
        // The timeout is scheduled before the body is built, so it starts counting even if the
        // request is never sent.
        scheduleTask(timeout, timeoutTask);

        JSONObject body = buildRequestBody(info.placementId, info.groupId, info.adResults);
        // No request is sent on a null body, but the timeout scheduled above still fires and
        // reports onTimeout to the callback.
        if (body == null) {
            return;
        }
        PriceCompareManager.getInstance(context).registerListener(info.groupId, new PriceCompareManager.Listener() {
            @Override
            public void onSuccess(String invokeId, String responseMsg, Long groupRequestTime, Long groupResultTime, Long sdkResultTime, String sdkResultMsg) {
                // The task is cancelled only while the timeout has not run; the data is forwarded
                // either way, and after a timeout the OnceCallback in execute ignores it.
                if (!timeoutFlag.get()) {
                    cancelTask(timeoutTask);
                }
                if (callback != null) {
                    callback.onData(responseMsg);
                }
            }

            @Override
            public void onFailure(String invokeId, String code, String message) {
                if (!timeoutFlag.get()) {
                    cancelTask(timeoutTask);
                }
                if (callback != null) {
                    // Only the failure code is passed on, not the message.
                    callback.onError(code);
                }
            }
        });
        PriceCompareManager.getInstance(context).request(info.placementId, info.groupId, body);
    }


    /**
     * Returns null instead of throwing if anything fails while building, such as a null results
     * list or an AdResult with no adapter or tracking info; an empty list gives an empty
     * price_list array.
     */
    public final JSONObject buildRequestBody(String placementId, String groupId, List<AdResult> results) {

        try {
            JSONObject body = new JSONObject();
            body.put("pl_id", placementId);
            body.put("price_cp_id", groupId);

            JSONArray nwInfos = new JSONArray();
            for (AdResult result : results) {
                JSONObject obj = new JSONObject();

                TrackingInfo trackingInfo = result.getAdapter().getTrackingInfo();
                obj.put("req_id", trackingInfo.getRequestId());
                obj.put("mediation_pl_id", trackingInfo.getMediationPlacementId());
                obj.put("nw_firm_id", trackingInfo.getNetworkFirmId());
                obj.put("unit_id", trackingInfo.getUnitId());
                obj.put("mediation_id", trackingInfo.getMediationId());

                // Entries with mediation id 4 carry m_track_id and no bid_price; all other entries
                // carry the bid price.
                if (trackingInfo.getMediationId() == 4) {
                    obj.put("m_track_id", trackingInfo.getMediationTrackId());
                } else {
                    double price = trackingInfo.getBidPrice();
                    // Non-positive prices are sent as 0: for example, -1.5 becomes 0 while 2.3
                    // stays 2.3.
                    obj.put("bid_price", price > 0 ? price : 0);
                }

                nwInfos.put(obj);
            }
            body.put("price_list", nwInfos);

            return body;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public void reportCompare(BiddingRequest info) {
        // Taken before the body is built and passed as the start time of every tracked result.
        long startTime = System.currentTimeMillis();
        JSONObject body = buildRequestBody(info.placementId, info.groupId, info.adResults);
        if (body == null) {
            return;
        }
        PriceCompareManager.getInstance(context).registerListener(info.groupId, new PriceCompareManager.Listener() {
            @Override
            public void onSuccess(String invokeId, String responseMsg, Long groupRequestTime, Long groupResultTime, Long sdkResultTime, String sdkResultMsg) {
                try {
                    // An empty response is ignored and nothing is tracked.
                    if (TextUtils.isEmpty(responseMsg)) return;
                    // Timing is tracked only when all three timestamps are present.
                    if (groupRequestTime != null && groupResultTime != null && sdkResultTime != null) {
                        TrackHelper.trackTiming("compare", invokeId, groupRequestTime, groupResultTime, sdkResultTime);
                    }
                    JSONObject response = new JSONObject(responseMsg);
                    CompareResult compareResult = CompareResult.parse(response);
                    // If the parsed price list is missing or empty, no result is tracked.
                    if (compareResult == null || compareResult.getPriceList() == null || compareResult.getPriceList().isEmpty()) {
                        return;
                    }
                    // Uses the current time as the end time when the group result time is missing.
                    TrackHelper.trackCompareResult(1, info.groupId, compareResult, 3, info.setting.getCompareTimeout(), startTime,
                            groupResultTime != null ? groupResultTime : System.currentTimeMillis(), info.adResults);
                } catch (Throwable t) {
                    // Any exception while handling the response goes to onFailure, with the
                    // exception message as the code and sdkResultMsg as the message.
                    onFailure(invokeId, t.getMessage(), sdkResultMsg);
                }
            }

            @Override
            public void onFailure(String invokeId, String code, String message) {
                TrackHelper.trackFailure("compare", "", code, message, invokeId, "", "");
                // A failure records a result with no compare data and no ad results, ending at the
                // current time.
                TrackHelper.trackCompareResult(1, info.groupId, null, 2, info.setting.getCompareTimeout(), startTime, System.currentTimeMillis(),
                        null);


            }
        });
        PriceCompareManager.getInstance(context).request(info.placementId, info.groupId, body);
    }

    public final void scheduleTask(long delay, Task task) {
        // Passes the compare timeout from the setting to TaskScheduler unchanged.
        TaskScheduler.getInstance().schedule(task, delay);
    }

    public final void cancelTask(Task task) {
        TaskScheduler.getInstance().cancel(task);
    }
}
