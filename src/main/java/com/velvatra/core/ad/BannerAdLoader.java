/*
 * Drives one banner placement. Loads arrive through onAdLoaded and onAdLoadFailed. A matching
 * cached result is then taken out of the cache manager, its adapter becomes the current one, and
 * its banner view replaces the contents of the MCAdView on the UI thread. Further loads are paced
 * in two ways: a RefreshTimer tick sets refreshDue and calls bannerRefreshHanlder, and a listener
 * is registered on the placement's RefreshInfo. Both paths end in loadBannerType, which loads only
 * while refreshDue is set and the view is in view. refreshMode is read from the placement config
 * in createLoadSession; when it is 2, the listener and the post-load refresh steps do nothing.
 */
package com.velvatra.core.ad;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.adconfig.AdStat;
import com.velvatra.core.adconfig.LoadResponse;
import com.velvatra.core.adconfig.TrackingInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.config.PlacementConfig;
import com.velvatra.core.refresh.RefreshInfo;
import com.velvatra.core.refresh.RefreshManager;
import com.velvatra.core.timer.RefreshTimer;
import com.velvatra.core.util.EventLog;
import com.velvatra.core.util.LogUtil;

public class BannerAdLoader extends BaseAdLoader {
    /**
     * Adapter that was current before the last swap in applyCachedAd; it is destroyed on the UI
     * thread once the new banner is attached.
     */
    public MCMediationAdapter previousAdapter;
    /**
     * Result last found by loadCachedAd, or null when the cache had no match; applyCachedAd
     * removes it from the cache manager before showing it.
     */
    public AdResult cachedAd;
    public MCAdInfo adInfo;
    public MCLoadInfo loadInfo;
    public MCBannerSize bannerSize = MCBannerSize.BANNER;
    /**
     * Null until startAutoRefresh or stopAutoRefresh runs while there is no adapter;
     * createLoadSession passes it on as is, so null means no choice was made.
     */
    public Boolean autoRefreshEnabled;
    /**
     * Created once by registerRefreshListener; a non-null value means registration is done.
     */
    public RefreshInfo.OnRefreshListener refreshListener;
    public MCAdView adView;
    /**
     * Copied from the placement config on each createLoadSession; the value 2 turns off
     * listener-driven loads and the refresh steps in onAdLoaded.
     */
    public int refreshMode;
    /**
     * Refresh type read from RefreshInfo when the listener is registered; onAdLoaded and
     * onAdLoadFailed branch on it.
     */
    public int refreshType;

    public BannerAdLoader(Context applicationContext, String placementId, MCAdFormat adFormat, MCAdView adView) {
        super(applicationContext, placementId, adFormat);
        this.adView = adView;
        // Each tick marks a refresh as due before calling the handler, because loadBannerType
        // skips loading while refreshDue is false.
        this.refreshTimer = new RefreshTimer(new RefreshTimer.Callback() {
            @Override
            public void onTimeUp() {
                refreshDue = true;
                LogUtil.info("AutoLoad", "time up");
                bannerRefreshHanlder();
            }
        });
        refreshTimer.setPlacementId(placementId);
    }

    @Override
    public boolean isFullScreenAd() {
        return false;
    }

    @Override
    public void pauseRefresh() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    /**
     * Synchronized so that concurrent load callbacks register at most one listener. If
     * RefreshManager has no info for the placement yet, nothing is stored and the next load
     * callback tries again.
     */
    public final synchronized void registerRefreshListener() {
        if (refreshListener == null) {
            RefreshInfo info = RefreshManager
                    .getInstance()
                    .getRefreshInfo(placementId);
            if (info != null) {
                refreshType = info.getRefreshType();
                refreshListener = new RefreshInfo.OnRefreshListener() {
                    @Override
                    public void onRefresh(int type) {
                        if (refreshMode == 2) {
                            return;
                        }
                        loadBannerType(type);
                    }
                };
                info.setRefreshListener(refreshListener);
            }
        }
    }

    /**
     * Runs on each timer tick, after refreshDue is set. For refresh type 2 it first shows a cached
     * ad (passing true, so the lookup gets false) and then restarts the timer after the load
     * attempt. For any other type this method does not restart the timer.
     */
    public final void bannerRefreshHanlder() {
        int bannerRefreshType = RefreshManager.getInstance().getRefreshType(placementId);
        LogUtil.info("AutoLoad", "bannerRefreshHanlder bannerRefreshType : " + bannerRefreshType );
        if (bannerRefreshType == 2) {
            applyCachedAd(true);
        }
        loadBannerType(bannerRefreshType);
        if (bannerRefreshType == 2) {
            if (refreshTimer != null) {
                refreshTimer.start();
            }
        }
    }

    public void setBannerSize(MCBannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    /**
     * Goes straight to the current adapter once one exists. Before that, the choice is kept in
     * autoRefreshEnabled for the next load session. Formats that are not ad views are ignored.
     */
    public void startAutoRefresh() {
        if (!adFormat.isAdViewAd()) {
            return;
        }

        if (currentAdapter != null) {
            currentAdapter.startAutoRefresh();
        } else {
            autoRefreshEnabled = true;
        }
    }

    /**
     * Mirror of startAutoRefresh, storing false when there is no adapter yet.
     */
    public void stopAutoRefresh() {
        if (!adFormat.isAdViewAd()) {
            return;
        }
        if (currentAdapter != null) {
            currentAdapter.stopAutoRefresh();
        } else {
            autoRefreshEnabled = false;
        }
    }

    /**
     * Looks up the cache under the cache manager's key, passing the inverse of checkActivity. On a
     * hit, adInfo is always replaced, but loadInfo only when the result has an adapter. On a miss,
     * cachedAd is cleared and the other fields keep their earlier values.
     */
    public final void loadCachedAd(boolean checkActivity) {
        AdResult foundAd = findCachedAd(cacheManager.getCacheKey(), !checkActivity);
        if (foundAd != null) {
            cachedAd = foundAd;
            adInfo = cachedAd.getAdInfo();
            MCMediationAdapter adapter = cachedAd.getAdapter();
            if (adapter != null) {
                loadInfo = adapter.getLoadInfo();
            }
        } else {
            cachedAd = null;
        }
    }

    /**
     * The found result is removed from the cache before use, so the same entry is not picked
     * again. The adapter swap happens on the calling thread; destroying the old adapter, laying
     * out the view and notifying the listener happen later on the UI thread.
     */
    public final void applyCachedAd(boolean checkActivity) {
        loadCachedAd(checkActivity);
        if (cachedAd == null) {
            return;
        }
        EventLog.log("velvatra", "remove cache, " + cachedAd);
        cacheManager.remove(cachedAd);
        // A cached ad without an adapter has no banner to show: it is dropped and the current
        // banner stays.
        if (cachedAd.getAdapter() == null) {
            return;
        }
        previousAdapter = currentAdapter;
        currentAdapter = cachedAd.getAdapter();
        attachAdapter(currentAdapter);
        // The runnable keeps this call's adapters and info, so a later call before it runs does not
        // change what it destroys and shows.
        final MCMediationAdapter oldAdapter = previousAdapter;
        final MCMediationAdapter newAdapter = currentAdapter;
        final MCLoadInfo shownLoadInfo = loadInfo;
        final MCAdInfo shownAdInfo = adInfo;
        SdkEnvironment.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old adapter is destroyed before the new view is attached; any failure there
                // is swallowed so the new banner is still shown.
                try {
                    if (oldAdapter != null) {
                        oldAdapter.destroy();
                    }
                } catch (Throwable ignore) {
                }

                View bannerView = newAdapter.getBannerView();
                EventLog.log("velvatra_api", "[callback] onAdLoaded, mcAdView=" + BannerAdLoader.this.adView + ", bannerView=" + bannerView);
                // No params or width 0 becomes MATCH_PARENT; a height of 0 or less becomes
                // WRAP_CONTENT. For example, 320x50 is kept, and width 0 with height 0 becomes
                // MATCH_PARENT x WRAP_CONTENT.
                int adWidth = bannerView.getLayoutParams() != null ? bannerView.getLayoutParams().width : 0;
                adWidth = adWidth != 0?adWidth:RelativeLayout.LayoutParams.MATCH_PARENT;
                int adHeight = bannerView.getLayoutParams() != null ? bannerView.getLayoutParams().height : 0;
                adHeight = adHeight > 0?adHeight:RelativeLayout.LayoutParams.WRAP_CONTENT;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                bannerView.setLayoutParams(params);
                // Clearing first leaves the new banner as the only child of the ad view.
                adView.removeAllViews();
                adView.addView(bannerView, params);
                notifyAdLoaded(shownLoadInfo, shownAdInfo, null);
            }
        });
    }

    /**
     * Posted to the UI thread, and delivered only when the listener implements MCAdViewAdListener;
     * other listeners are skipped.
     */
    @Override
    public void onAdExpanded(MCAdInfo adInfo) {
        EventLog.log("velvatra_api", "[callback] onAdExpanded, " + adInfo);
        SdkEnvironment.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && adListener instanceof MCAdViewAdListener) {
                    ((MCAdViewAdListener) adListener).onAdExpanded(adInfo);
                }
            }
        });
    }

    /**
     * Same routing as onAdExpanded, for the collapse event.
     */
    @Override
    public void onAdCollapsed(MCAdInfo adInfo) {
        EventLog.log("velvatra_api", "[callback] onAdCollapsed, " + adInfo);
        SdkEnvironment.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && adListener instanceof MCAdViewAdListener) {
                    ((MCAdViewAdListener) adListener).onAdCollapsed(adInfo);
                }
            }
        });
    }

    /**
     * Set by a timer tick or by onAdLoaded, and cleared by loadBannerType just before it loads, so
     * each due refresh triggers at most one load.
     */
    public boolean refreshDue;
    public RefreshTimer refreshTimer;

    /**
     * Loads only when a refresh is due and the ad view exists and is in view. When the view is not
     * visible, refreshDue stays true, so the next call made while visible loads at once.
     */
    public final void loadBannerType(int refreshType) {
        if (refreshDue) {
            if (adView == null || !adView.isInView()) { // check visibility
                EventLog.log("velvatra", "not visible, no need to load banner!");
                return;
            }

            refreshDue = false;
            loadAd(refreshType);
        } else {
            LogUtil.info("velvatra", "not yet time to load banner!");
        }
    }

    /**
     * Adds the banner size and the auto-refresh choice to the base session, and records
     * refreshMode from the placement config for the refresh checks that follow.
     */
    @Override
    public LoadSession createLoadSession(MCMediationConfig mediationConfig, AdStat adConfig, PlacementConfig placementConfig) {
        LoadSession loadSession = super.createLoadSession(mediationConfig, adConfig, placementConfig);
        loadSession.bannerSize = this.bannerSize;
        loadSession.autoRefresh = this.autoRefreshEnabled; // nullable

        this.refreshMode = placementConfig.getRefreshMode();
        return loadSession;
    }

    /**
     * Registers the refresh listener on the first result. Unless the track type is 2, a cached ad
     * is shown right away without the activity check; a missing TrackingInfo counts as track type
     * 0. Then, unless refreshMode is 2, refresh type 2 with track type 0 forces an immediate
     * further load, and a stopped timer is restarted.
     */
    @Override
    public void onAdLoaded(LoadResponse loadResponse, MCLoadInfo loadInfo, AdResult adResult, MCAdInfo adInfo, MCNativeAd nativeAd) {
        registerRefreshListener();
        int trackType = 0;
        TrackingInfo trackingInfo = loadResponse.getTrackingInfo();
        if (trackingInfo != null) {
            trackType = trackingInfo.getTrackType();
        }
        if (trackType != 2) {
            applyCachedAd(false);
        }
        if (refreshMode != 2) {
            if (refreshType == 2 && trackType == 0) {
                refreshDue = true;
                loadBannerType(this.refreshType);
            }
            if (refreshTimer != null && refreshTimer.isStopped()) {
                refreshTimer.start();
            }
        }
    }

    /**
     * Keeps the timer running after a failure. With ads still in the cache and a refresh type
     * other than 2, a cached ad is shown instead of reporting the failure. The failure is passed
     * to the base class only when the cache is empty.
     */
    @Override
    public void onAdLoadFailed(MCError error) {
        registerRefreshListener();
        if (refreshTimer != null && !refreshTimer.isRunning()) {
            refreshTimer.start();
        }

        if (!cacheManager.isEmpty()) {
            if (refreshType != 2) {
                applyCachedAd(false);
            }
        } else {
            super.onAdLoadFailed(error);
        }
    }

    /**
     * Base teardown runs first, then the timer is stopped so no later tick starts a load.
     */
    @Override
    public synchronized void destroy() {
        super.destroy();
        if (refreshTimer != null) {
            LogUtil.info("velvatra", "stop refresh timer");
            refreshTimer.stop();
        }
    }
}
