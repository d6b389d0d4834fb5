/*
 * Drives one placement load session: it picks which configured ad-source entries to request,
 * starts each as a MediationLoadTask, and counts results until the session can end. loadAd builds
 * the waiting list and limits, chooses the load mode and interval, then starts the first batch at
 * once or one entry per interval through a queue. Each task's LoadCallback routes its result to
 * onLoadSuccess, onLoadFailed or cancelLoad. These update the shared counters, tell the listener,
 * and refill freed slots from the waiting list. checkFinishStatus decides when the session ends.
 * Adapters that opted in are also sent a price computed from each newly filled ad.
 */
package com.velvatra.core.ad;

import android.text.TextUtils;

import com.velvatra.core.adconfig.PlacementTrackingInfo;
import com.velvatra.core.adconfig.TrackingInfo;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.callback.MediationLoadCallback;
import com.velvatra.core.listener.AdLoadListener;
import com.velvatra.core.mediation.AdSupportMediation;
import com.velvatra.core.policy.PlacementPolicy;
import com.velvatra.core.report.ReportUtils;
import com.velvatra.core.task.TaskManager;
import com.velvatra.core.util.EcpmUtils;
import com.velvatra.core.util.InternalLog;
import com.velvatra.core.util.SdkLog;
import com.velvatra.core.util.ThrowableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * State is shared between task callbacks, posted runnables and the caller. The counters are atomic
 * and the maps concurrent, but the mode, limit and flag fields are plain fields.
 */
public class AdLoader {

  public static final String LOG_TAG = "ad_loader";

  /**
   * Copied from the session in loadAd; getPlacementId reads the session directly instead.
   */
  public String placementId;
  public LoadSession session;
  public AdLoadListener listener;

  /** the number of realRequestCount for this load session, later loadings can happen in this load session. */
  public int realRequestCount;
  /** the target number of realCacheCount for this load session, stop getting more ad if meet cache count. */
  public int realCacheCount;
  /** the total number of valid LoadInfo for this load session. */
  public int totalCount;
  /**
   * adapters waiting for a price notification, keyed by mediation placement id. they are notified once another
   * entry is filled.
   */
  public final Map<String, MCMediationAdapter> waitingAdapters;

  /**
   * Entries not yet started, in start order; loadAd creates it as a synchronized list, so the
   * constructor alone leaves it null and getNextLoadList or checkFinishStatus would fail before
   * loadAd runs.
   */
  public List<MCLoadInfo> waitingLoadInfoList;
  /** object for getting MediationLoadTask */
  public Map<String, MediationLoadTask> loadingEntries;
  /** errors of failed loadings */
  public Map<String, MCAdapterError> failedErrors;

  public int loadMode;// 1:parallel mode 2:mix mode
  /**
   * Tasks started by startAdapterLoad and not yet released by onEntryReleased; compared against
   * realRequestCount to size parallel refills.
   */
  public final AtomicInteger loadingCount = new AtomicInteger();
  /**
   * Entries whose task reported a true load result; compared with realCacheCount to stop loading.
   */
  public final AtomicInteger cachedCount = new AtomicInteger();

  /**
   * In mix mode, the number of entries in the current same-weight group still in flight; while
   * above zero, getNextLoadList returns nothing.
   */
  public int samePriceCount;
  /** whether this load session has finished, default is false */
  public volatile boolean finished;
  /**
   * Set only when a listener actually received onAdLoadFinished, so with no listener a later call
   * can still notify.
   */
  public boolean finishNotified;
  /** whether this load session has timed out, default is false */
  public volatile boolean timedOut;
  /**
   * Set by stopLoading or checkFinishStatus so the timeout failure reaches the listener at most
   * once.
   */
  public boolean timeoutNotified;

  /**
   * Cold-start entries not yet started when loadIntervalMs is non-zero; drained one at a time by
   * startNextLoad.
   */
  public Queue<MCLoadInfo> coldStartQueue = new LinkedList<>();
  /**
   * Gap between queued starts, from initLoadInterval; 0 means every entry in the first batch
   * starts immediately.
   */
  public long loadIntervalMs;
  // cold start first load switch
  public boolean coldStartFirstLoad = false;

  /**
   * One shared instance so both post and runDelayed schedule the same step.
   */
  public final Runnable startNextRunnable = new Runnable() {
    @Override
    public void run() {
      startNextLoad();
    }
  };


  /**
   * Only waitingAdapters exists from here; the other collections come from loadAd or
   * startAdapterLoad, and the listener should be set before loadAd, which can report failure
   * synchronously.
   */
  public AdLoader(LoadSession session) {
    this.session = session;
    waitingAdapters = new ConcurrentHashMap<>(2);
  }

  /**
   * Get list for the next loading cycle.
   * <p>- Parallel Loading</p>
   * <p>- Mix Loading</p>
   *
   * @return List<MCLoadInfo> list of config informations for waiting to start loading.
   */
  public final List<MCLoadInfo> getNextLoadList() {
    //check limitation
    if (timedOut) {
      SdkLog.debug(LOG_TAG, "getNextLoadList, no need to load ads due to timeout, load has finished");
      return null;
    }
    if (finished) {
      SdkLog.debug(LOG_TAG, "getNextLoadList, no need to load next ad, load has finished");
      return null;
    }
    if (waitingLoadInfoList.size() == 0) {
      SdkLog.debug(LOG_TAG, "getNextLoadList, no need to load next ad, waitingLoadInfoList.size()=0");
      return null;
    }
    if (cachedCount.get() >= realCacheCount) {
      SdkLog.debug(LOG_TAG, "getNextLoadList, no need to load next ad, meet cache count" + ", currentCacheNum=" + cachedCount.get()
          + ", cacheCount =" + realCacheCount);
      return null;
    }
    // A mix-mode group must fully release before the next weight level is taken.
    if (loadMode == 2 && samePriceCount > 0) {
      SdkLog.debug(LOG_TAG,"getNextLoadList, no need to load next ad, samePriceRequestTypeNumber > 0"
          + ", samePriceRequestTypeNumber=" + samePriceCount);
      return null;
    }

    List<MCLoadInfo> needLoadList = new ArrayList<>();

    if (loadMode == 1) {
      // cold start first load takes only one entry at a time
      int availableSize = Math.min(realRequestCount - loadingCount.get(), waitingLoadInfoList.size());
      // Example: realRequestCount 3, loadingCount 1, 5 waiting gives 2 slots; during a cold-start
      // first load only 1 is taken.
      if (availableSize > 0) {
        int size = coldStartFirstLoad ? 1 : availableSize;
        for (int i = 0; i < size; i++) {
          MCLoadInfo loadInfo = waitingLoadInfoList.get(i);
          needLoadList.add(loadInfo);
        }
      }
    } else if (loadMode == 2) { // MIX
      // The list was sorted by descending weight in takeColdStartLoadList, so this takes the
      // leading run of equal weights; weights 5, 5, 3 give two entries and samePriceCount goes up
      // by 2.
      double lastWeight = 0;
      for (int i = 0; i < waitingLoadInfoList.size(); i++) {
        MCLoadInfo loadInfo = waitingLoadInfoList.get(i);
        if (lastWeight != loadInfo.getWeight() && lastWeight != 0) {
          break;
        }
        needLoadList.add(loadInfo);
        lastWeight = loadInfo.getWeight();
        samePriceCount++;
      }
    }
    //clear
    if (needLoadList.size() > 0) {
      // removeAll drops every element equal to one taken, so each taken entry leaves the waiting
      // list and is not started again.
      waitingLoadInfoList.removeAll(needLoadList);
    }
    return needLoadList;
  }

  //---------------ColdStart--------------

  public final List<MCLoadInfo> takeColdStartLoadList() {
    // Builds the first batch. It sorts the waiting list in place, so later getNextLoadList calls
    // keep this order.
    List<MCLoadInfo> needLoadList = new ArrayList<>();
    // cold start: entries of mediation id 2 go first
    if (coldStartFirstLoad) {
      // Collections.sort is stable, so entries keep their configured order within the id-2 group
      // and within the rest.
      Collections.sort(waitingLoadInfoList, new Comparator<MCLoadInfo>() {
        @Override
        public int compare(MCLoadInfo o1, MCLoadInfo o2) {
          if (o1.getMediationId() == 2 && o2.getMediationId() != 2){
            return -1;
          }else if (o1.getMediationId() != 2 && o2.getMediationId() == 2){
            return 1;
          }else {
            return 0;
          }
        }
      });
    }

    if (loadMode == 1) {
      // Parallel mode starts up to realRequestCount entries at once; the rest wait for freed
      // slots.
      int size = Math.min(realRequestCount, waitingLoadInfoList.size());
      for (int i = 0; i < size; i++) {
        needLoadList.add(waitingLoadInfoList.get(i));
      }
    } else if (loadMode == 2) { // MIX
      // Mix mode takes every entry sharing the highest weight; weights 3, 5, 5 sort to 5, 5, 3 and
      // both 5s are taken.
      Collections.sort(waitingLoadInfoList, new Comparator<MCLoadInfo>() {
        @Override
        public int compare(MCLoadInfo o1, MCLoadInfo o2) {
          return Double.compare(o2.getWeight(), o1.getWeight());
        }
      });

      double lastWeight = -1;
      for (int i = 0; i < waitingLoadInfoList.size(); i++) {
        MCLoadInfo loadInfo = waitingLoadInfoList.get(i);
        if (lastWeight == loadInfo.getWeight() || lastWeight == -1) {
          needLoadList.add(loadInfo);
          lastWeight = loadInfo.getWeight();
          samePriceCount++;
        }
      }
    }
    //clear
    if (needLoadList.size() > 0) {
      waitingLoadInfoList.removeAll(needLoadList);
    }
    return needLoadList;
  }

  /**
   * With nothing to start, the session ends here as a placement failure carrying whatever errors
   * were gathered.
   */
  public final void startColdStartLoad() {
    MCMediationConfig config = session.mediationConfig;
    List<MCLoadInfo> needLoadList = takeColdStartLoadList();
    //没有需要加载的任务
    if (needLoadList == null || needLoadList.size() <= 0) {
      finished = true;
      final LoadError loadError = new LoadError(MCAdapterError.AD_LOAD_FAILED.getErrorCode(),
          MCAdapterError.AD_LOAD_FAILED.getErrorMessage(), failedErrors);
      ReportUtils.reportPlacementErrorTracking(session.trackingInfo, loadError);
      if (listener != null) {
        listener.onPlacementLoadFailed(loadError);
      }
      notifyLoadFinishedOnce();
      return;
    }
    InternalLog.debug(LOG_TAG, "coldstart needLoadList size = " + needLoadList.size());
    //立即请求所有
    if (loadIntervalMs == 0) {
      // Each started entry's result arrives through LoadCallback, which also drives later refills.
      for (MCLoadInfo loadInfo : needLoadList) {
        MCMediationInfo mediationInfo = config.getMediationInfo(loadInfo.getMediationId());
        startAdapterLoad(mediationInfo, loadInfo);
      }
      return;
    }
    //挨个尝试加载
    coldStartQueue.addAll(needLoadList);
    // The first step is posted rather than run inline, so loadAd returns before any queued entry
    // starts.
    if (!coldStartQueue.isEmpty()) {
      TaskManager.getInstance().post(startNextRunnable, TaskManager.PRIORITY_50);
    }
  }

  /**
   * Runs from the posted or delayed runnable and also from every success or failure callback. Each
   * call starts at most one queued entry, so a quick result starts the next entry before the
   * interval ends.
   */
  public final void startNextLoad() {
    InternalLog.debug(LOG_TAG, "coldstart taskQueue.isEmpty() = " + coldStartQueue.isEmpty());
    // Stops draining once the session has ended or timed out; entries left in the queue are never
    // started.
    if (!coldStartQueue.isEmpty() && !finished && !timedOut) {
      MCLoadInfo loadInfo = coldStartQueue.poll();
      InternalLog.debug(LOG_TAG, "coldstart startloadByQueue getMediationId = " + loadInfo.getMediationId());
      MCMediationInfo mediationInfo =
          session.mediationConfig.getMediationInfo(loadInfo.getMediationId());
      startAdapterLoad(mediationInfo, loadInfo);
      if (!coldStartQueue.isEmpty()) {
        InternalLog.debug(LOG_TAG, "coldstart delay to next getMediationId time = " + loadIntervalMs);
        TaskManager.getInstance()
            .runDelayed(startNextRunnable, loadIntervalMs, TaskManager.PRIORITY_50);
      }
    }
  }

  /**
   * Notify the AdLoadListener that load has finished, Guarantee that the callback will not be notified
   * repeatedly.
   */
  public final void notifyLoadFinishedOnce() {
    // Also needs finished to be set, so calling it early does nothing.
    if (!finishNotified && finished) {
      if (listener != null) {
        finishNotified = true;
        listener.onAdLoadFinished();
      }
    }
  }

  /**
   * Entry point for a session; loadFormat 4 filters out unsupported ad sources before counting.
   */
  public void loadAd(int loadFormat) {
    MCMediationConfig mediationConfig = session.mediationConfig;
    placementId = session.placementId;
    MCLoadConfig params = session.loadConfig;
    List<MCLoadInfo> allLoadInfoList = filterLoadInfoList(params, loadFormat, placementId);

    totalCount = allLoadInfoList.size();
    int policyRequestCount = PlacementPolicy.getRequestCount(session.placementId, params.getRequestCount());
    // A policy count of zero or less means no limit; for example totalCount 6 with policy 4 gives
    // 4, and with policy 0 gives 6.
    realRequestCount = (policyRequestCount <= 0) ? totalCount : Math.min(totalCount, policyRequestCount);
    // Capped at totalCount so the cache target can be met; 5 requested from 3 entries becomes 3.
    realCacheCount = Math.min(totalCount, params.getCacheCount());
    // A synchronized copy, so removals here do not change the config's own list.
    waitingLoadInfoList = Collections.synchronizedList(new ArrayList<>(allLoadInfoList));
    failedErrors = new ConcurrentHashMap<>();

    SdkLog.info(LOG_TAG, "loadAd: " + "devCacheCount=" + params.getCacheCount() + ", devRequestCount="
        + params.getRequestCount() + ", devPlacementTimeout=" + params.getNextAdInterval() + "\n" + "realCacheCount="
        + realCacheCount + ", realRequestCount=" + realRequestCount + ", realPlacementTimeout="
        + params.getNextAdInterval());
    //拿到冷起间隔时间
    loadIntervalMs = initLoadInterval();
    //请求
    startColdStartLoad();
  }

  public void setListener(AdLoadListener listener) {
    this.listener = listener;
  }

  /**
   * Filter the effective list of LoadInfos.
   *
   * @param params LoadConfig for generating LoadInfos.
   * @return List of LoadInfos that fit specific conditions.
   */
  public final List<MCLoadInfo> filterLoadInfoList(MCLoadConfig params, int formatType, String placementId) {
    List<MCLoadInfo> loadInfoList = params.getLoadInfoList();
    List<MCLoadInfo> allLoadInfoList = new ArrayList<>();
    if (loadInfoList != null && loadInfoList.size() > 0) {
      for (MCLoadInfo loadInfo : loadInfoList) {
        // Filtered entries are reported and left out of totalCount, so they never count toward
        // finishing.
        if (4 == formatType) {
          //自动广告，过滤平台
          if (AdSupportMediation.getInstance().isMediationSupported(loadInfo.getMediationId())) {
            //支持此平台加载
            allLoadInfoList.add(loadInfo);
          } else {
            //不支持此平台加载，上报出错
            String logMsg = "[placement] filter mediation id by autoload show start, " +
                "placement id = " + placementId + ", mediation id = " + loadInfo.getMediationId();
            reportFilteredLoad(loadInfo, logMsg, formatType);
          }
        } else {
          allLoadInfoList.add(loadInfo);
        }
      }
    }

    return allLoadInfoList;
  }

  /**
   * Report loading failure to server.
   *
   * @param item      the item to report failure.
   * @param noticeMsg the error reason.
   */
  public final void reportFilteredLoad(MCLoadInfo item, String noticeMsg, int formatType) {
    PlacementTrackingInfo info = session.trackingInfo;
    // This mutates the session's shared tracking info, so later reports using it also carry
    // request type 3.
    info.setRequestType(3);
    LoadError loadError = new LoadError(-5103, noticeMsg);
    ReportUtils.reportLoadErrorTracking(info, null, String.valueOf(item.getMediationId()), true, loadError);
    ReportUtils.reportPlacementRequestTracking(session.trackingInfo, formatType, 4,
        item.getMediationId(), "", "");
  }

  /**
   * Registers and counts the task before starting it, so a result that arrives during startLoad
   * can still find its task.
   */
  public final void startAdapterLoad(MCMediationInfo mediationInfo, MCLoadInfo loadInfo) {
    // create a MediationLoadTask for adapter to load, and add it to map loadingEntries
    MediationLoadTask task = new MediationLoadTask();
    if (loadingEntries == null) {
      loadingEntries = new ConcurrentHashMap<>();
    }
    String taskId = task.taskId;
    loadingEntries.put(taskId, task);
    loadingCount.incrementAndGet();

    // Must run before the request is built because it writes the floor into this entry's server
    // map.
    attachCacheFloor(loadInfo);

    LoadRequest loadRequest = new LoadRequest();
    loadRequest.session = session;
    loadRequest.mediationInfo = mediationInfo;
    loadRequest.loadInfo = loadInfo;
    task.setLoadRequest(loadRequest);
    // The callback carries only the task id; results for an id no longer in loadingEntries are
    // ignored.
    task.callback = new LoadCallback(taskId);
    task.startLoad();
  }

  //---------------Strategy and Policy--------------
  public final long initLoadInterval() {
    //初始化冷启动开关
    coldStartFirstLoad = ColdStartManager.getInstance().isColdStartFirstLoad(placementId);
    InternalLog.debug(LOG_TAG, "coldstart coldStartFirstLoad = " + coldStartFirstLoad);
    long loadCrossTime = 0L;
    // A cold-start first load always runs in parallel mode with the policy interval (default 5000
    // ms); otherwise the session mode is normalized and the cross time is used.
    if (coldStartFirstLoad) {
      loadMode = 1;
      loadCrossTime = PlacementPolicy.getColdStartInterval(placementId, 5000);
    } else {
      loadMode = normalizeLoadMode(session.loadMode);
      loadCrossTime = AdSupportMediation.getInstance().getLoadCrossTime(placementId);
    }
    InternalLog.debug(LOG_TAG, "coldstart loadCrossTime = " + loadCrossTime);
    return loadCrossTime;
  }

  /**
   * Restart loading of the given task.
   */
  public final void restartEntry(MediationLoadTask task) {
    // Only restarts the task; it is not added to loadingEntries again and loadingCount is not
    // changed.
    task.startLoad();
  }

  //---------------Strategy and Policy--------------

  public final void onLoadSuccess(String taskId, CachedAd ad) {
    // Removing first makes a second result for the same task a no-op.
    MediationLoadTask task = loadingEntries.remove(taskId);
    if (task == null) {
      // this task has already returned with result, ignore this loading response.
      return;
    }
    // The filled entry no longer waits for price notifications.
    waitingAdapters.remove(task.getLoadInfo().getPlacementId());
    waitingLoadInfoList.remove(task.getLoadInfo());
    // Order matters: counters and the finished flag are updated before the listener hears of the
    // success, and the slot is released and refilled after.
    onEntryDone(task, ad);
    if (listener != null) {
      listener.onMediationLoadSuccess(ad, finished);
    }
    onEntryReleased(task);
    notifyLoadFinishedOnce();
  }

  /**
   * Same sequence as onLoadSuccess, except the error is recorded and no ad is cached.
   */
  public final void onLoadFailed(String taskId, MCAdapterError error) {
    MediationLoadTask task = loadingEntries.remove(taskId);
    if (task == null) {
      // this task has already returned with result, ignore this loading response.
      return;
    }
    waitingAdapters.remove(task.getLoadInfo().getPlacementId());
    waitingLoadInfoList.remove(task.getLoadInfo());
    // Keyed by placement id, so a repeat id overwrites; checkFinishStatus compares this map's size
    // with totalCount.
    failedErrors.put(task.getPlacementId(), error != null ? error : MCAdapterError.AD_LOAD_FAILED);
    onEntryDone(task, null);
    if (listener != null) {
      listener.onMediationLoadFailed(error, finished);
    }
    onEntryReleased(task);
    notifyLoadFinishedOnce();
  }

  /**
   * Sets timedOut even when nothing is loading, which blocks all later refills and queued starts.
   */
  public void stopLoading(boolean isTimedOut) {
    timedOut = true;
    if (loadingEntries == null || loadingEntries.isEmpty()) {
      return;
    }
    // true marks the timeout failure as already reported, so checkFinishStatus will not send it;
    // false lets the first check after finishing report it.
    timeoutNotified = isTimedOut;
    Iterator<Map.Entry<String, MediationLoadTask>> iterator = loadingEntries.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, MediationLoadTask> entry = iterator.next();
      if (entry == null) continue;
      MediationLoadTask task = entry.getValue();
      if (task == null) continue;
      // finished turns true just before the last task is failed, so only the final failure sees
      // the session as ended.
      finished = !iterator.hasNext();
      task.failWithTimeout();
    }
  }

  /**
   * Unlike onLoadFailed, the task stays in loadingEntries and no error is recorded, so a later
   * result for the same id is still processed.
   */
  public final void cancelLoad(String taskId) {
    MediationLoadTask task = loadingEntries.get(taskId);
    if (task == null) {
      return;
    }
    onEntryDone(task, null);
    onEntryReleased(task);
    notifyLoadFinishedOnce();
  }

  public String getPlacementId() {
    if (session != null) {
      return session.placementId;
    }
    return null;
  }

  /**
   * Whether the load has finished or no entry is loading.
   */
  public boolean isLoadFinished() {
    // Also true before any task has started, since loadingCount is then 0.
    return finished || loadingCount.get() == 0;
  }

  public boolean isTimedOut() {
    return timedOut;
  }

  /**
   * Shared by success, failure and cancel; ad is null for the last two.
   */
  public final void onEntryDone(MediationLoadTask task, CachedAd ad) {
    // A null result counts as not loaded.
    boolean loadResult = task.getLoadResult() != null && task.getLoadResult();
    if (loadResult) {
      cachedCount.incrementAndGet();
    }

    // update the finish state before notifying the filled ad
    checkFinishStatus();
    if (loadResult && listener != null) {
      listener.onAdCached(ad, finished);
    }
  }

  /**
   * Only a task that reports pending frees a slot, so loadingCount and samePriceCount drop at most
   * once per release here.
   */
  public final void onEntryReleased(MediationLoadTask task) {
    if (task.isPending()) {
      loadingCount.decrementAndGet();
      // Freeing the last entry of a mix group brings samePriceCount to 0, which lets
      // getNextLoadList take the next weight level.
      if (loadMode == 2) {
        samePriceCount--;
      }
      // Refills from the waiting list; it returns null once the session has ended, timed out or
      // reached its cache target.
      List<MCLoadInfo> needLoadList = getNextLoadList();
      if (needLoadList != null && needLoadList.size() > 0) {
        for (MCLoadInfo loadInfo : needLoadList) {
          MCMediationInfo mediationInfo =
              session.mediationConfig.getMediationInfo(loadInfo.getMediationId());
          startAdapterLoad(mediationInfo, loadInfo);
        }
      }
      // The released slot may have been the last one in use, e.g. after a cancelled entry.
      if (!finished) {
        checkFinishStatus();
      }
    }
  }

  /**
   * Determine the load session should finish, notify failure if possible.
   */
  public final void checkFinishStatus() {
    // Three outcomes, in priority order: report a timeout once, end with failure when every entry
    // failed, or end when the cache target is met, all results are in, or nothing is left to run.
    if (finished && timedOut && !timeoutNotified) {
      timeoutNotified = true;
      final LoadError loadError = new LoadError(MCAdapterError.AD_LOAD_FAILED.getErrorCode(),
          MCAdapterError.AD_LOAD_FAILED.getErrorMessage(), failedErrors);
      ReportUtils.reportPlacementErrorTracking(session.trackingInfo, loadError);
      if (listener != null) {
        listener.onPlacementLoadFailed(loadError);
      }
    } else if (failedErrors.size() == totalCount) {
      // For example, totalCount 3 with 3 recorded errors ends the session and reports a placement
      // failure.
      finished = true;
      final LoadError loadError = new LoadError(MCAdapterError.AD_LOAD_FAILED.getErrorCode(),
          MCAdapterError.AD_LOAD_FAILED.getErrorMessage(), failedErrors);
      ReportUtils.reportPlacementErrorTracking(session.trackingInfo, loadError);
      if (listener != null) {
        listener.onPlacementLoadFailed(loadError);
      }
    } else {
      // For example, realCacheCount 2 with 2 cached ends the session while other tasks may still
      // be loading.
      if (cachedCount.get() >= realCacheCount) {
        SdkLog.debug(LOG_TAG, "checkFinishStatus, meet cache count, load has finished");
        finished = true;
      }

      // no need to wait all adapters has returned, if cache is full.
      int cachedNum = cachedCount.get();
      int failedNum = failedErrors.size();
      // For example, totalCount 4 with 1 cached and 3 failed ends it even when the cache target is
      // 2.
      if ((failedNum + cachedNum) >= totalCount) {
        finished = true;
      }
      if (waitingLoadInfoList.size() == 0 && loadingCount.get() == 0) {
        SdkLog.debug(LOG_TAG, "checkFinishStatus, no valid requesting num, load has finished");
        finished = true;
      }
    }
  }

  //----------------wait Ad Info------------------
  public final void notifyWaitingAdapters(CachedAd ad) {
    // Only ads carrying MediationAdInfo produce a price, and only when some adapter asked to wait.
    if (waitingAdapters.isEmpty() || !(ad.getAdInfo() instanceof MediationAdInfo)) {
      return;
    }
    MediationAdInfo mediationAdInfo = (MediationAdInfo) ad.getAdInfo();
    MCLoadInfo loadInfo = ad.getAdapter().getLoadInfo();
    Map<String, MCMediationAdapter> waitAdapters;
    // Copying the map lets the loop run without seeing adds or removes made during notification.
    synchronized (waitingAdapters) {
      waitAdapters = new HashMap<>(waitingAdapters);
    }
    for (Map.Entry<String, MCMediationAdapter> entry : waitAdapters.entrySet()) {
      // A failure for one adapter is caught so the others are still notified.
      try {
        String waitMediationPlacementId = entry.getKey();
        MCMediationAdapter waitAdapter = entry.getValue();
        // The adapter that produced this ad is skipped; the others get a price from EcpmUtils
        // using the filled entry's weight and their own.
        if (!TextUtils.equals(mediationAdInfo.getMediationPlacementId(), waitMediationPlacementId)) {
          double waitEcpm = waitAdapter.getLoadInfo().getWeight();
          double nextEcpm = EcpmUtils.calculateNotifyEcpm(mediationAdInfo, loadInfo.getWeight(), waitEcpm);
          InternalLog.debug(LOG_TAG, "ad filled, start to notify price"
                  + ", mediationPlacementId=" + waitMediationPlacementId
                  + ", impEcpm=" + nextEcpm);
          Map<String, Object> params = new HashMap<>();
          params.put("m_n_price", nextEcpm);
          waitAdapter.notifyEvent(1, params);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Gives a mediation id 1 entry a floor price based on the cached ads; other entries, or a
   * session with no cache, are left unchanged.
   */
  public final void attachCacheFloor(MCLoadInfo info) {
    if (info == null) {
      return;
    }
    if (session == null || session.adCache == null) {
      return;
    }

    if (info.getMediationId() != 1) {
      return;
    }

    try {
      String placementId = info.getPlacementId();
      // get top cache
      List<CachedAd> cachedAds = session.adCache.getCachedAds(true);
      // Nothing cached means no floor is set.
      if (cachedAds == null || cachedAds.isEmpty()) {
        return;
      }

      for (CachedAd wrapper : cachedAds) {
        IAdInfo adInfo = wrapper.getAdInfo();
        MCLoadInfo loadInfo = wrapper.getAdapter().getLoadInfo();
        // Only the first cached MediationAdInfo from a different mediation placement sets the
        // floor; the method returns right after.
        if (adInfo instanceof MediationAdInfo && !TextUtils.equals(placementId, adInfo.getMediationPlacementId())) {
          MediationAdInfo mediationAdInfo = (MediationAdInfo) adInfo;
          double adEcpm = EcpmUtils.calculateNotifyEcpm(mediationAdInfo, loadInfo.getWeight(), info.getWeight());
          info.getServerMap().put("m_cache_floor", adEcpm);
          return;
        }
      }
    } catch (Throwable e) {
      ReportUtils.reportCommError("wait cache error",
          e.getMessage() + ", " + ThrowableUtils.formatStackTrace(e.getStackTrace()),
          SdkEnvironment.getInstance().getEnvironmentInfo(), "");
    }
  }

  /**
   * Only 1 and 2 are kept; any other value, such as 0 or 3, becomes parallel mode 1.
   */
  public final int normalizeLoadMode(int realLoadMode) {
    int loadMode = 1;
    switch (realLoadMode) {
      case 1:
      case 2:
        loadMode = realLoadMode;
        break;
    }
    return loadMode;
  }


  /**
   * One instance per task; inner class, so it reaches the loader's state through AdLoader.this.
   */
  public class LoadCallback implements MediationLoadCallback {

    public String taskId;

    public LoadCallback(String taskId) {
      this.taskId = taskId;
    }

    @Override
    public void onAdLoadSuccess(CachedAd ad) {
      // Waiting adapters are notified before this task's own bookkeeping runs.
      notifyWaitingAdapters(ad);
      InternalLog.debug(LOG_TAG, "coldstart onAdLoadSuccess to call startloadByQueue");
      // Lets a result start the next cold-start queue entry without waiting for the delay.
      startNextLoad();
      AdLoader.this.onLoadSuccess(taskId, ad);
    }

    @Override
    public void onAdLoadFailed(MCAdapterError error) {
      InternalLog.debug(LOG_TAG, "coldstart onAdLoadFailed to call startloadByQueue");
      startNextLoad();
      AdLoader.this.onLoadFailed(taskId, error);
    }

    @Override
    public void onAdLoadCanceled() {
      // Cancel bookkeeping runs off the calling thread through SdkEnvironment.
      SdkEnvironment.getInstance().runAsync(new Runnable() {
        @Override
        public void run() {
          AdLoader.this.cancelLoad(taskId);
        }
      });
    }

    @Override
    public void onAdapterLoading(MCMediationAdapter adapter) {
      if (adapter == null) {
        return;
      }
      TrackingInfo trackingInfo = adapter.getTrackingInfo();
      if (trackingInfo != null) {
        // Recorded only when both price notify and wait notify are 1.
        if (trackingInfo.getPriceNotifyEnabled() == 1 && trackingInfo.getWaitNotifyEnabled() == 1) {
          InternalLog.debug(LOG_TAG, "record loading adapter for wait notify"
              + ", mediationPlacementId=" + trackingInfo.getMediationPlacementId()
              + ", " + adapter);
          // Keyed by mediation placement id, so a later adapter with the same id replaces the
          // earlier one.
          waitingAdapters.put(trackingInfo.getMediationPlacementId(), adapter);
        }
      }
    }
  }

}
