/*
 * Stores agent events in a local database and decides which ones go out at once, using rules from
 * SdkSettingsManager. cacheRequest runs the whole path: a disabled check, a timestamp, a filter
 * check, the save, and then possibly an immediate upload. Both rule maps go from ad type to a list
 * of numeric load ids. pendingSend stays true after the first immediate event until reset, and
 * every later trySend passes it to the reporter.
 */
package com.velvatra.core.requestcache;

import android.text.TextUtils;

import com.velvatra.core.adconfig.AgentEvent;
import com.velvatra.core.database.AgentEventDao;
import com.velvatra.core.database.DatabaseHelper;
import com.velvatra.core.record.AgentEventRecord;
import com.velvatra.core.settings.SdkSettingsManager;
import com.velvatra.core.report.AgentEventReporter;
import com.velvatra.core.util.DebugLog;

import java.util.List;
import java.util.Map;

public class RequestCache extends BaseRequestCache<AgentEvent> {
    public final String logTag = "a";

    /**
     * Set when an event matches the immediate rules; cleared only by reset.
     */
    public boolean pendingSend = false;

    @Override
    public void trySend() {
        if (isDisabled()) {
            return;
        }

        AgentEventReporter sender = new AgentEventReporter();
        // A new reporter is built on each call, and the only state it gets from this cache is the
        // pendingSend flag.
        sender.upload(pendingSend);
    }

    @Override
    public boolean isDisabled() {
        return SdkSettingsManager.getInstance().isAgentEventDisabled();
    }

    @Override
    public void cacheRequest(AgentEvent agentEvent) {
        if (isDisabled()) {
            return;
        }

        // The timestamp is set before filtering, so even events that are then dropped have their
        // timestamp field changed.
        agentEvent.timestamp = String.valueOf(System.currentTimeMillis());
        if (isFilterNoSend(agentEvent)) {
            return;
        }

        saveRequest(agentEvent);
        // Only events that were filtered through and saved can trigger an upload, so the upload
        // always includes this event's row.
        if (needSendImmediately(agentEvent)) {
            this.pendingSend = true;
            trySend();
        }
    }

    @Override
    public void saveRequest(AgentEvent agentEvent) {
        if (isDisabled()) {
            return;
        }
        try {
            AgentEventRecord record = new AgentEventRecord();
            record.content = agentEvent.toJson().toString();
            DebugLog.log(logTag, "save request:" + record.describe());
            // Empty serialized content is not stored; any exception during serializing or
            // inserting is swallowed, and the event is lost without a trace.
            if (!TextUtils.isEmpty(record.content)) {
                AgentEventDao.getInstance(DatabaseHelper.getInstance(tag)).insert(record);
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public boolean needSendImmediately(AgentEvent agentEvent) {
        Map<String, List<Integer>> rules = SdkSettingsManager.getInstance().getSettings().getAgentEventImmediateRules();
        final String adType = agentEvent.adType;
        final String adLoadId = agentEvent.adLoadId;
        if (adLoadId == null || adLoadId.isEmpty()) {
            DebugLog.log(logTag, "needSendImmediately: false");
            return false;
        }
        int id;
        // A non-numeric adLoadId, such as "abc", means no immediate send.
        try {
            id = Integer.valueOf(adLoadId);
        } catch (NumberFormatException e) {
            return false;
        }
        if (!rules.containsKey(adType)) {
            return false;
        }
        List<Integer> adLoadIds = rules.get(adType);
        boolean value = adLoadIds.contains(id);
        DebugLog.log(logTag, "needSendImmediately:" + value);
        return value;
    }

    @Override
    public boolean isFilterNoSend(AgentEvent agentEvent) {
        Map<String, List<Integer>> rules = SdkSettingsManager.getInstance().getSettings().getAgentEventFilterRules();
        final String adType = agentEvent.adType;
        final String adLoadId = agentEvent.adLoadId;
        int id;
        try {
            if (adLoadId == null || adLoadId.isEmpty()) {
                DebugLog.log(logTag, "isFilterNoSend: false");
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
        DebugLog.log(logTag, "isFilterNoSend: false");
        return false;
    }

    @Override
    public void reset() {
        this.pendingSend = false;
    }
}
