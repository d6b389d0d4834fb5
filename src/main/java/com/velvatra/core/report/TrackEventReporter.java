/*
 * Reads one batch of stored track events and sends the event objects over HTTP, the socket, or
 * both, chosen by the app setting's switch type. Every HTTP request is built with retries disabled
 * and the HTTP listener attached before it starts. Both callbacks work on the events field set by
 * the latest upload call. Success deletes those rows and counts an upload success, while failure
 * sets their status to 0 and counts a failure, each only when events is non-null.
 */
package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.ad.SdkEnvironment;
import com.velvatra.core.adconfig.AdError;
import com.velvatra.core.db.DbHelper;
import com.velvatra.core.db.TrackEventDao;
import com.velvatra.core.event.TrackEvent;
import com.velvatra.core.http.BaseHttpRequest;
import com.velvatra.core.http.HttpLoadListener;
import com.velvatra.core.http.TrackEventRequest;
import com.velvatra.core.log.LogUtil;
import com.velvatra.core.setting.AppSetting;
import com.velvatra.core.setting.SettingManager;
import com.velvatra.core.socket.SocketManager;
import com.velvatra.core.socket.SocketRequest;
import com.velvatra.core.socket.TrackSocketRequest;
import com.velvatra.core.upload.UploadConfigManager;
import com.velvatra.core.upload.UploadStatistics;

import java.util.List;

/**
 * Uploads stored track events over HTTP, socket or both, depending on the app setting.
 */
public class TrackEventReporter {
    public final String tag = "c";
    public Context context;
    /**
     * Set by each upload call and read by both callbacks when a response arrives.
     */
    public List<TrackEvent> events;

    public TrackEventReporter() {
        context = SdkEnvironment.getInstance().getContext();

    }

    public void upload(boolean sync) {

        if (!SdkEnvironment.getInstance().isReportEnabled()) {
            return;
        }
        // The query is limited to the configured track batch size, and the sync flag is passed
        // through.
        events = TrackEventDao.getInstance(DbHelper.getInstance(context)).query(UploadConfigManager.getInstance().getConfig().getTrackEventBatchSize(), sync);

        if (events == null || events.isEmpty()) {
            return;
        }
        LogUtil.log(tag, "trackEventRequestInfos:" + events.size());
        final AppSetting globalSetting = SettingManager.getInstance(context).getSetting(SdkEnvironment.getInstance().getAppId());
        // Without an app setting the batch is sent over HTTP with switch type 0.
        if (globalSetting == null) {
            BaseHttpRequest client = new TrackEventRequest(context, 0, events);
            // Retries are turned off for every track upload request.
            client.retryEnabled = false;
            client.listener = httpCallback;
            client.start(0);
            return;
        }

        switch (globalSetting.getTcpSwitchType()) {
            // Type 1 sends over the socket only, to the mix protocol domain.
            case 1:
                SocketRequest socket = new TrackSocketRequest(events);
                socket.type = 1;
                socket.domain = globalSetting.getMixProtocolDomain();
                SocketManager.getInstance().send(socket, socketCallback);
                break;
            // Type 2 sends the same batch over HTTP and over the socket; each channel's callback
            // deletes or resets the same rows, so a success on one channel and a failure on the
            // other both act on that batch.
            case 2:
                BaseHttpRequest httpClient = new TrackEventRequest(context, globalSetting.getTcpSwitchType(), events);
                httpClient.retryEnabled = false;
                httpClient.listener = httpCallback;
                httpClient.start(0);
                SocketRequest socketClient = new TrackSocketRequest(events);
                // The socket request is marked type 2 here, while the HTTP request gets the type
                // through its constructor.
                socketClient.type = 2;
                socketClient.domain = globalSetting.getMixProtocolDomain();
                SocketManager.getInstance().send(socketClient, socketCallback);
                break;
            // Any other switch type, including 0, uses HTTP only.
            default:
                BaseHttpRequest request = new TrackEventRequest(context, globalSetting.getTcpSwitchType(), events);
                request.retryEnabled = false;
                request.listener = httpCallback;
                request.start(0);
        }
    }

    public HttpLoadListener httpCallback = new HttpLoadListener() {
        @Override
        public void onLoadStart(int request) {

        }

        @Override
        public void onLoadFinish(int request, Object result) {
            // Both the deletion and the success count depend on events being non-null.
            if (events != null) {
                TrackEventDao.getInstance(DbHelper.getInstance(context)).delete(events);
                UploadStatistics.getInstance().onUploadSuccess("tk");
            }
            LogUtil.log(tag, "http onLoadFinish:");
        }

        @Override
        public void onLoadCanceled(int request) {

        }

        @Override
        public void onLoadError(int request, String errorInfo, AdError errorCode) {
            LogUtil.log(tag, "http onLoadError:");
            if (events != null) {
                // Failed rows are kept, with their status set back to 0.
                TrackEventDao.getInstance(DbHelper.getInstance(context)).updateStatus(events, 0);
                UploadStatistics.getInstance().onUploadFailure("tk");
            }
        }
    };

    /**
     * Handles responses the same way as the HTTP listener and is used for type 1 and type 2
     * uploads.
     */
    public SocketRequest.Callback socketCallback = new SocketRequest.Callback() {
        @Override
        public void onSuccess(Object response) {
            LogUtil.log(tag, "socket onSuccess:");
            if (events != null) {
                TrackEventDao.getInstance(DbHelper.getInstance(context)).delete(events);
                UploadStatistics.getInstance().onUploadSuccess("tk");
            }
        }

        @Override
        public void onError(Throwable error) {
            LogUtil.log(tag, "socket onError:");
            if (events != null) {
                TrackEventDao.getInstance(DbHelper.getInstance(context)).updateStatus(events, 0);
                UploadStatistics.getInstance().onUploadFailure("tk");
            }
        }
    };
}
