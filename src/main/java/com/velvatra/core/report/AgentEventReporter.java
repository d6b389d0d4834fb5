/*
 * Reads one batch of stored agent events and sends their content strings as a single batched
 * request over HTTP or socket. The batch is then deleted on success, or its status is set back to
 * 0 on failure. upload stores the batch in the events field, and the socket and HTTP callbacks act
 * on whatever batch that field holds when they run. Nothing is sent when reporting is disabled or
 * the query returns no events.
 */
package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.ad.SdkEnvironment;
import com.velvatra.core.adconfig.AdError;
import com.velvatra.core.db.AgentEventDao;
import com.velvatra.core.db.DbHelper;
import com.velvatra.core.event.AgentEvent;
import com.velvatra.core.http.AgentEventRequest;
import com.velvatra.core.http.HttpLoadListener;
import com.velvatra.core.log.LogUtil;
import com.velvatra.core.setting.AppSetting;
import com.velvatra.core.setting.SettingManager;
import com.velvatra.core.socket.AgentSocketRequest;
import com.velvatra.core.socket.SocketManager;
import com.velvatra.core.socket.SocketRequest;
import com.velvatra.core.upload.UploadConfigManager;
import com.velvatra.core.upload.UploadStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads stored agent events over HTTP or socket, depending on the app setting.
 */
public class AgentEventReporter {
    public final String tag = "b";
    public Context context;
    /**
     * Batch from the most recent upload call; each call replaces it, with null or an empty list
     * when nothing is queued.
     */
    public List<AgentEvent> events;


    public AgentEventReporter() {
        context = SdkEnvironment.getInstance().getContext();
    }


    public void upload(boolean sync) {
        if (!SdkEnvironment.getInstance().isReportEnabled()) {
            return;
        }
        // The batch size comes from the upload config, and the sync flag is passed straight to the
        // query.
        events = AgentEventDao.getInstance(DbHelper.getInstance(context)).query(UploadConfigManager.getInstance().getConfig().getAgentEventBatchSize(), sync);
        if (events == null || events.isEmpty()) {
            return;
        }
        LogUtil.log(tag, "agentEventRequestInfos:" + events.size());
        // Only each event's content string goes into the request.
        final ArrayList<String> list = new ArrayList<>();
        for (AgentEvent event : events) {
            list.add(event.content);
        }

        final AppSetting globalSetting = SettingManager.getInstance(context).getSetting(SdkEnvironment.getInstance().getAppId());
        // Without an app setting the events still go out over HTTP, using switch type 0.
        if (globalSetting == null) {
            AgentEventRequest request = new AgentEventRequest(context, 0, list);
            request.batch = true;
            request.start(0, httpCallback);
            return;
        }

        LogUtil.log(tag, "getTcpSwitchType:" + globalSetting.getTcpSwitchType());
        // Switch type 1 sends over the socket to the mix protocol domain; any other value falls
        // through to HTTP with that type.
        if (globalSetting.getTcpSwitchType() == 1) {
            AgentSocketRequest socketRequest = new AgentSocketRequest(list);
            socketRequest.type = 1;
            socketRequest.domain = globalSetting.getMixProtocolDomain();
            socketRequest.batch = true;
            SocketManager.getInstance().send(socketRequest, socketCallback);
            return;
        }
        AgentEventRequest request = new AgentEventRequest(context, globalSetting.getTcpSwitchType(), list);
        request.batch = true;
        request.start(0, httpCallback);

    }

    /**
     * Success deletes the batch from the database, and the success statistic is recorded even when
     * events is null.
     */
    public SocketRequest.Callback socketCallback = new SocketRequest.Callback() {
        @Override
        public void onSuccess(Object response) {
            LogUtil.log(tag, "socket onSuccess:");
            if (events != null) {
                AgentEventDao.getInstance(DbHelper.getInstance(context)).delete(events);
            }
            UploadStatistics.getInstance().onUploadSuccess("da");
        }

        @Override
        public void onError(Throwable error) {
            LogUtil.log(tag, "socket onError:");
            if (events != null) {
                // On failure the rows are kept and their status is set to 0 instead of being
                // deleted.
                AgentEventDao.getInstance(DbHelper.getInstance(context)).updateStatus(events, 0);
                UploadStatistics.getInstance().onUploadFailure("da");
            }
        }
    };

    public HttpLoadListener httpCallback = new HttpLoadListener() {
        @Override
        public void onLoadStart(int request) {

        }

        // Follows the socket callback: on finish it deletes the batch and counts a success, and on
        // error it resets the status to 0; start and cancel do nothing.
        @Override
        public void onLoadFinish(int request, Object result) {
            LogUtil.log(tag, "http onLoadFinish:");
            if (events != null) {
                AgentEventDao.getInstance(DbHelper.getInstance(context)).delete(events);
            }
            UploadStatistics.getInstance().onUploadSuccess("da");
        }

        @Override
        public void onLoadCanceled(int request) {

        }

        @Override
        public void onLoadError(int request, String errorInfo, AdError errorCode) {
            LogUtil.log(tag, "http onLoadError:");
            if (events != null) {
                AgentEventDao.getInstance(DbHelper.getInstance(context)).updateStatus(events, 0);
                UploadStatistics.getInstance().onUploadFailure("da");
            }
        }
    };
}
