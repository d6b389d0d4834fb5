/*
 * Stores tracking events in a local database and decides which ones to drop or upload at once,
 * keyed by the ad format set through setFormatKey. The format key serves as the rule-map key and
 * is also passed to toJson, so it must be set before cacheRequest. cacheRequest checks disabled
 * and filter rules, saves the event, and on a match with the immediate rules sets pendingSend and
 * calls trySend. Unlike the agent-event cache, it does not timestamp events.
 */
package com.velvatra.core.requestcache;

import android.text.TextUtils;

import com.velvatra.core.adconfig.TrackingInfo;
import com.velvatra.core.database.DatabaseHelper;
import com.velvatra.core.database.TrackingDao;
import com.velvatra.core.record.TrackingRecord;
import com.velvatra.core.settings.SdkSettingsManager;
import com.velvatra.core.report.TrackEventReporter;
import com.velvatra.core.util.DebugLog;

import java.util.List;
import java.util.Map;

public class TypedRequestCache extends BaseRequestCache<TrackingInfo> {
    /**
     * Turned into a string to look up rules, so 3 looks up "3"; after reset it is -1 and looks up
     * "-1".
     */
    public int formatKey;
    public final String logTag = "c";
    public boolean pendingSend = false;

    @Override
    public void trySend() {
        if (isDisabled()) {
            return;
        }

        TrackEventReporter sender = new TrackEventReporter();
        // A new reporter is built on each send, and it gets only the pendingSend flag from this
        // cache.
        sender.upload(pendingSend);
    }

    @Override
    public boolean isDisabled() {
        return SdkSettingsManager.getInstance().isTrackingDisabled();
    }

    @Override
    public void reset() {
        this.formatKey = -1;
        this.pendingSend = false;
    }

    @Override
    public void cacheRequest(TrackingInfo payload) {
        // The short-circuit skips rule lookup entirely while tracking is disabled.
        if (isDisabled() || isFilterNoSend(payload)) {
            return;
        }

        saveRequest(payload);
        if (needSendImmediately(payload)) {
            this.pendingSend = true;
            trySend();
        }
    }

    @Override
    public void saveRequest(TrackingInfo payload) {
        if (isDisabled()) {
            return;
        }
        try {
            TrackingRecord record = new TrackingRecord();
            // The serialized form depends on formatKey, so the same payload can be stored
            // differently under different formats.
            record.content = payload.toJson(this.formatKey).toString();
            DebugLog.log(logTag, "save request:" + record.describe());
            if (!TextUtils.isEmpty(record.content)) {
                TrackingDao.getInstance(DatabaseHelper.getInstance(tag)).insert(record);
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public boolean needSendImmediately(TrackingInfo payload) {
        Map<String, List<Integer>> rules = SdkSettingsManager.getInstance().getSettings().getTrackingImmediateRules();
        final String adType = "" + this.formatKey;
        final String adLoadId = payload.getAdLoadId();
        int id;
        try {
            if (adLoadId == null || adLoadId.isEmpty()) {
                return false;
            }
            id = Integer.valueOf(adLoadId);
            if (!rules.containsKey(adType)) {
                return false;
            }
            List<Integer> adLoadIds = rules.get(adType);
            boolean value = adLoadIds.contains(id);
            DebugLog.log(logTag, "needSendImmediately: " + value);
            return value;
        } catch (Throwable e) {

        }
        return false;
    }

    @Override
    public boolean isFilterNoSend(TrackingInfo payload) {
        Map<String, List<Integer>> rules = SdkSettingsManager.getInstance().getSettings().getTrackingFilterRules();
        final String adType = "" + this.formatKey;
        final String adLoadId = payload.getAdLoadId();
        int id;
        try {
            if (adLoadId == null || adLoadId.isEmpty()) {
                return false;
            }
            id = Integer.valueOf(adLoadId);
            if (!rules.containsKey(adType)) {
                return false;
            }
            List<Integer> adLoadIds = rules.get(adType);
            boolean value = adLoadIds.contains(id);
            DebugLog.log(logTag, "isFilterNoSend: " + value);
            return value;
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * Chooses the rule set and the JSON form for every later payload until reset or the next call.
     */
    public void setFormatKey(int formatKey) {
        this.formatKey = formatKey;
    }
}
