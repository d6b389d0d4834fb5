/*
 * Manages native ads: it receives load results and ad-event callbacks, and forwards them to the
 * MCNativeAdListener set on it. Every listener notification is wrapped in a Runnable handed to
 * SdkEnvironment's post. The Runnable reads adListener when it runs, not when the callback
 * arrives. A finished request moves through onRequestFinished, which fills the adapter and removes
 * the result from adCache, and then onAdLoaded, which renders template ads itself and leaves other
 * ads for the caller. The caller renders those through renderAdView or registerClickableViews. The
 * synchronized render, register and destroy methods share the handler's lock with setAdListener.
 */
package com.velvatra.core.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.core.adconfig.AdRequest;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.report.ErrorReporter;
import com.velvatra.core.util.Logger;
import com.velvatra.core.util.StackTraceUtil;
import com.velvatra.nativead.api.MCNativeAdExListener;
import com.velvatra.nativead.api.MCNativeAdListener;

import java.util.List;

public class NativeAdHandler extends BaseAdLoader {
    /**
     * Read inside each posted Runnable, so a listener swapped by setAdListener before the task
     * runs is the one notified; null means events are dropped.
     */
    public MCNativeAdListener adListener;

    public NativeAdHandler(Context context, String placement, MCAdFormat adFormat) {
        super(context, placement, adFormat);
    }

    public synchronized void setAdListener(MCNativeAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void onAdClose(final MCAdInfo adInfo) {
        Logger.log("velvatra_api", "[callback] onAdClose, " + adInfo);
        SdkEnvironment.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Copying to a local keeps the null check and the call on the same reference even
                // if setAdListener runs between them.
                MCNativeAdListener listener = adListener;
                if (listener != null) {
                    listener.onAdHidden(adInfo);
                }
            }
        });
    }

    @Override
    public void onAdShow(final MCAdInfo adInfo) {
        Logger.log("velvatra_api", "[callback] onAdShow, " + adInfo);
        SdkEnvironment.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MCNativeAdListener listener = adListener;
                if (listener != null) {
                    listener.onAdDisplayed(adInfo);
                }
            }
        });
    }

    @Override
    public void onAdVideoEnd(final MCAdInfo adInfo) {
        Logger.log("velvatra_api", "[callback] notifyAdVideoEnd, " + adInfo);
        SdkEnvironment.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MCNativeAdListener listener = adListener;
                // Video events reach only listeners that also implement MCNativeAdExListener; a
                // plain MCNativeAdListener never hears about them.
                if (listener != null && listener instanceof MCNativeAdExListener) {
                    ((MCNativeAdExListener) listener).onAdVideoEnd(adInfo);
                }
            }
        });
    }

    @Override
    public void onRequestFinished(AdRequest request, final MCLoadInfo loadInfo, final AdResult result, final MCAdInfo adInfo, final MCNativeAd nativeAd) {
        // Marked filled on the calling thread before the posted work runs, so the result already
        // counts as filled while the adapter is still being prepared.
        result.filled = true;
        SdkEnvironment.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    final MCMediationAdapter adapter = result.getAdapter();
                    // Only a mediation id of 1 gets fillNativeAd; any other id goes straight to
                    // caching and notification without it.
                    boolean isNativeAd = loadInfo.getMediationId() == 1;
                    if (isNativeAd && adapter != null) {
                        // A failure in fillNativeAd is reported with its formatted stack trace and
                        // the session id, but the load still carries on to onAdLoaded.
                        try {
                            adapter.fillNativeAd();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ErrorReporter.reportError("unexpected error: fillNativeAd()", e.getMessage() + ", " + StackTraceUtil.format(e.getStackTrace()), SdkEnvironment.getInstance().getSessionId(), "");
                        }
                    }
                    // The adapter is stored in the inherited field before the result leaves
                    // adCache, and then passed to setAdapter, so the handler holds it once the
                    // cache no longer does.
                    NativeAdHandler.this.adapter = adapter;
                    Logger.log("velvatra", "remove cache, " + result);
                    adCache.remove(result);

                    setAdapter(NativeAdHandler.this.adapter);
                    // onAdLoaded posts its own task, so the listener is told in a second posted
                    // Runnable after this one finishes.
                    NativeAdHandler.this.onAdLoaded(loadInfo, adInfo, nativeAd);

                } catch (Throwable e) {
                    e.printStackTrace();
                }


            }
        });
    }

    @Override
    public void onAdVideoStart(final MCAdInfo adInfo) {
        Logger.log("velvatra_api", "[callback] onAdVideoStart, " + adInfo);

        SdkEnvironment.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MCNativeAdListener listener = adListener;
                if (listener != null && listener instanceof MCNativeAdExListener) {
                    ((MCNativeAdExListener) listener).onAdVideoStarted(adInfo);
                }
            }
        });
    }

    @Override
    public void onReset() {

    }

    /**
     * Clears mcNativeAdView, renders nativeAd into it, links the two, and registers the view's
     * clickable views. A null view, a missing or expired ad, or a template ad with skipTemplate
     * true ends it early with only a log. Any exception, including a null adInfo, is logged, and
     * its stack trace is printed only in debug logging.
     */
    public synchronized void renderAdView(MCNativeAdView mcNativeAdView, MCAdInfo adInfo, boolean skipTemplate) {
        try {
            Logger.log("velvatra_api", "[call] render ad view, mcNativeAdView=" + mcNativeAdView);
            if (mcNativeAdView == null) {
                Logger.log("failed to render native ad. `adView` to render cannot be null.");
                return;
            }
            MCNativeAd nativeAd = adInfo.getNativeAd();
            if (nativeAd == null || nativeAd.isExpired()) {
                Logger.log("Failed to render native ad. Could not retrieve MCNativeAd. The ad may have already been destroyed.");
                return;
            }
            // onAdLoaded already renders template ads into the view it delivers, so callers pass
            // true to avoid rendering that ad a second time.
            if (skipTemplate && nativeAd.isTemplateNativeAd()) {
                Logger.log("velvatra_api", "already render template ad view, do nothing");
                return;
            }

            // Old children are removed first, so a reused view does not keep another ad's content
            // under the new one.
            mcNativeAdView.removeAllViews();
            mcNativeAdView.render(nativeAd);
            nativeAd.setNativeAdView(mcNativeAdView);
            // Interaction is prepared only after setNativeAdView, so the ad is already bound to
            // this view when its clickable views are registered.
            nativeAd.prepareForInteraction(mcNativeAdView.getClickableViews(), mcNativeAdView);
        } catch (Throwable e) {
            Logger.log("render error: " + e.getMessage());
            if (VELVATRA.isLogDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the caller pick which views respond to clicks inside its own container, without
     * rendering anything. It uses the same null, expired and exception handling as renderAdView.
     */
    public synchronized void registerClickableViews(List<View> clickableViews, ViewGroup container, MCAdInfo adInfo) {
        try {
            Logger.log("velvatra_api", "[call] registerClickableViews, container: " + container + ", clickableViews: " + clickableViews);
            if (container == null) {
                Logger.log("velvatra_api", "failed to register clickable views. `container` to register cannot be null.");
                return;
            }
            MCNativeAd nativeAd = adInfo.getNativeAd();
            if (nativeAd == null || nativeAd.isExpired()) {
                Logger.log("velvatra_api", "Failed to register clickable views. Could not retrieve MCNativeAd. The ad may have already been destroyed.");
                return;
            }
            nativeAd.prepareForInteraction(clickableViews, container);
        } catch (Throwable e) {
            Logger.log("register clickable views error: " + e.getMessage());
            if (VELVATRA.isLogDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAdLoaded(final MCLoadInfo loadInfo, final MCAdInfo adInfo, final MCNativeAd nativeAd) {
        SdkEnvironment.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MCNativeAdListener listener = adListener;
                if (listener != null) {
                    // Template ads arrive as a ready view built with the handler's context;
                    // skipTemplate is false so the template check in renderAdView does not skip
                    // the render.
                    if (nativeAd.isTemplateNativeAd()) {
                        MCNativeAdView mcNativeAdView = new MCNativeAdView(context);
                        renderAdView(mcNativeAdView, adInfo, false);
                        Logger.log("velvatra_api", "[callback] onAdLoaded, " + loadInfo);
                        listener.onAdLoaded(mcNativeAdView, adInfo);
                    } else {
                        Logger.log("velvatra_api", "[callback] onAdLoaded, " + loadInfo);
                        // Non-template ads come with a null view, and the caller must render or
                        // register views for them itself.
                        listener.onAdLoaded(null, adInfo);
                    }
                }
            }
        });
    }

    @Override
    public void onAdLoadFailed(final MCError mcError) {
        Logger.log("[callback] onAdLoadFailed, " + mcError);
        SdkEnvironment.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MCNativeAdListener listener = adListener;
                if (listener != null) {
                    listener.onAdLoadFailed(mcError);
                }
            }
        });
    }

    @Override
    public void onAdClick(final MCAdInfo mcAdInfo) {
        Logger.log("velvatra_api", "[callback] onAdClick, " + mcAdInfo);

        SdkEnvironment.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MCNativeAdListener listener = adListener;
                if (listener != null) {
                    listener.onAdClicked(mcAdInfo);
                }
            }
        });
    }

    /**
     * Hands the ad back to adCache; nothing here detaches it from any view it was rendered into.
     */
    public synchronized void destroyAd(MCNativeAd mcNativeAd) {
        adCache.release(mcNativeAd);
    }


    @Override
    public boolean isNativeAd() {
        return true;
    }
}
