/*
 * Keeps a rolling window of price values per unit, taken from the mediation extra map of loaded
 * ads, and persists all windows as one JSON string in shared preferences. The single shared
 * instance reads that string when first created. recordEstimatedPrice appends to a unit's window,
 * trims it to the placement's configured size and saves the whole map again.
 * getAverageEstimatedPrice and getPriceJson read the windows; the remaining methods answer config
 * and eligibility questions for mediation id 4.
 */
package com.velvatra.core.ad;

import android.text.TextUtils;

import com.velvatra.core.adconfig.AdConfig;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.config.PlacementConfig;
import com.velvatra.core.config.PlacementConfigStore;
import com.velvatra.core.util.LogUtil;
import com.velvatra.core.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预估流量预测器
 * 负责记录、存储和管理广告单元的收益历史
 */
public class EstimatedPriceTracker {
    public final String tag = "m";
    public static final String VALUE_MICROS_KEY = "value_micros";
    public static final int MAX_PRICES_PER_UNIT = 50;

    // 存储结构：unitId -> 价格 List
    public final Map<String, List<PriceRecord>> pricesByUnit = new ConcurrentHashMap<>();

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile EstimatedPriceTracker INSTANCE;

    /**
     * 获取单例实例
     */
    public static EstimatedPriceTracker getInstance() {
        if (INSTANCE == null) {
            synchronized (EstimatedPriceTracker.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EstimatedPriceTracker();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Constructing the tracker reads preferences, so the first getInstance call does that read on
     * its calling thread.
     */
    public EstimatedPriceTracker() {
        loadFromStorage();
    }

    /**
     * 记录广告收益
     */
    public synchronized void recordEstimatedPrice(
            int mediationId,
            String placementId,
            String unitId,
            String requestId,
            IAdInfo adInfo
    ) {
        // Only mediation id 4 with a non-empty unit id and non-null ad info is recorded. The
        // stored value is value_micros divided by 1000; for example, 2500000.0 becomes 2500.0.
        LogUtil.info(tag, "mediationId = " + mediationId + " placementId = " + placementId + " unitId = " + unitId);

        if (mediationId != 4) {
            return;
        }

        if (TextUtils.isEmpty(unitId)) {
            return;
        }

        if (adInfo == null) {
            return;
        }

        List<PriceRecord> priceList = pricesByUnit.get(unitId);

        // Works on a copy of the stored list, which replaces the stored one only after a
        // successful add.
        List<PriceRecord> prices = new ArrayList<>();

        if (priceList != null) {
            prices.addAll(priceList);
        }
        Map<String, Object> extraMap = adInfo.getMediationExtraMap();
        if(extraMap != null){
            try{
                Object val = extraMap.get(VALUE_MICROS_KEY);
                if(val == null){
                    return;
                }
                // A value of another type throws ClassCastException here; the catch below swallows
                // it, so nothing is recorded.
                Double value = (Double) val;

                if (value <= 0) {
                    return;
                }
                // A configured size of zero or less falls back to 5. With a limit of 3 and a
                // stored window [a, b, c], the loop drops a and the add gives [b, c, d]. The
                // window never grows past the limit, and a lowered limit trims several entries at
                // once.
                int maxPrices = getMaxPricesForPlacement(placementId);
                if (maxPrices <= 0) {
                    maxPrices = 5; // Defensive fallback
                }

                // 检查是否已达到窗口限制
                while (prices.size() >= maxPrices) {
                    // 移除最旧的价格（列表第一项）
                    prices.remove(0);
                }

                // 添加新的收益
                LogUtil.info(tag,"addEstimatedPrice revenue = " +value/1000.0 + " reqeustId = " + requestId);
                prices.add(new PriceRecord(value / 1000.0, requestId));

                // 更新内存中的 Map
                pricesByUnit.put(unitId, prices);
                // 持久化到存储
                saveToStorage();
            }catch (Throwable ignore){

            }
        }

        // Both hooks run when the extra map is missing or after the try block finishes, but not
        // after the early returns inside it; both are empty here.
        onPricesChanged();
        onPricesReset();
    }

    /**
     * 从存储加载数据
     */
    public final void loadFromStorage() {
        // Expected layout is an object mapping unit id to an array of objects with micros and
        // requestId. A missing micros reads as 0.0 and a missing requestId as an empty string. A
        // parse error stops the loop and is only logged, so units read before it stay loaded.
        try {
            String priceMapJson = PrefsUtil.getString(
                    SdkEnvironment.getInstance().getContext(),
                    "velvatra_est_price_prefs",
                    "est_price_map",
                    ""
            );

            if (!TextUtils.isEmpty(priceMapJson)) {
                JSONObject priceMapObj = new JSONObject(priceMapJson);
                Iterator<String> keys = priceMapObj.keys();


                while (keys.hasNext()) {
                    String unitId = keys.next();
                    LogUtil.debug(tag, "Loading key: " + unitId);

                    JSONArray priceArray = priceMapObj.getJSONArray(unitId);
                    List<PriceRecord> prices = new ArrayList<>();

                    for (int i = 0; i < priceArray.length(); i++) {
                        JSONObject obj = priceArray.getJSONObject(i);
                        double micros = obj.optDouble("micros", 0.0);
                        String requestId = obj.optString("requestId");
                        prices.add(new PriceRecord(micros, requestId));
                    }

                    pricesByUnit.put(unitId, prices);
                    LogUtil.debug(tag, "Loaded " + prices.size() + " items for unit: " + unitId);
                }

                LogUtil.info(tag, "Loaded " + pricesByUnit.size() + " units from local storage");
            }
        } catch (Exception e) {
            LogUtil.error(tag, "Error loading from local storage: " + e.getMessage());
        }
    }

    /**
     * 将数据保存到存储
     */
    public final void saveToStorage() {
        // Writes the whole map at once, replacing the previous string. Keys are sorted so the same
        // content gives the same string. Units with empty lists are left out, although the logged
        // count still includes them.
        try {
            JSONObject priceMapObj = new JSONObject();

            // 遍历排序后的 Key 列表，保存 Entries
            ArrayList<String> sortedKeys = new ArrayList<>(pricesByUnit.keySet());
            Collections.sort(sortedKeys);

            for (String unitId : sortedKeys) {
                List<PriceRecord> prices = pricesByUnit.get(unitId);
                if (prices != null && !prices.isEmpty()) {
                    JSONArray priceArray = new JSONArray();
                    for (PriceRecord p : prices) {
                        JSONObject obj = new JSONObject();
                        obj.put("micros", p.getMicros());
                        obj.put("requestId", p.getRequestId());
                        priceArray.put(obj);
                    }
                    priceMapObj.put(unitId, priceArray);
                    LogUtil.debug(tag, "Saving " + prices.size() + " items for unit: " + unitId);
                }
            }

            PrefsUtil.putString(
                    SdkEnvironment.getInstance().getContext(),
                    "velvatra_est_price_prefs",
                    "est_price_map",
                    priceMapObj.toString()
            );

            LogUtil.info(tag, "Saved " + sortedKeys.size() + " units to local storage");
        } catch (Exception e) {
            LogUtil.error(tag, "Error saving to local storage: " + e.getMessage());
        }
    }

    /**
     * 计算平均预估收益
     */
    public double getAverageEstimatedPrice(String unitId) {
        // Plain mean of the stored values; for example, [2.0, 4.0] gives 3.0. Null entries add
        // nothing but still count in the divisor. An empty or unknown unit, or any error, gives
        // 0.0.
        if (TextUtils.isEmpty(unitId)) {
            return 0.0;
        }

        try {
            // 从 Map 中获取该单元的所有价格列表
            List<PriceRecord> prices = pricesByUnit.get(unitId);
            if (prices != null && !prices.isEmpty()) {
                double totalEstPrice = 0.0;
                for (PriceRecord p : prices) {
                    if (p != null) {
                        totalEstPrice += p.getMicros();
                    }
                }
                LogUtil.info(tag,"getEstimatedPrice totalEstPrice = " + totalEstPrice + " doubles.size() = " + prices.size() );
                return totalEstPrice / prices.size();
            }
        } catch (Throwable e) {
            // 忽略，防止崩溃
        }
        return 0.0;
    }

    /**
     * Returns an object mapping request id to stored value, or an empty string when the unit has
     * no values. Records that share a request id collapse to the later one.
     */
    public String getPriceJson(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            return "";
        }

        List<PriceRecord> prices = pricesByUnit.get(unitId);
        if (prices != null && !prices.isEmpty()) {
            JSONObject resObj = new JSONObject();
            try {
                for (PriceRecord p : prices) {
                    if (p != null) {
                        resObj.put(p.getRequestId(), p.getMicros());
                    }
                }
            } catch (Throwable ignored) {
            }
            return resObj.toString();
        }

        return "";
    }

    /**
     * 获取广告位的请求间隔时间
     * @param placementId 广告位ID
     * @return 请求间隔时间，如果获取失败返回0
     */
    public long getPlacementInterval(String placementId) {
        // Returns 0 for an empty id, a missing config store or an unknown placement.
        if (TextUtils.isEmpty(placementId)) {
            return 0;
        }

        PlacementConfigStore placementStore = SdkEnvironment.getInstance().getPlacementConfigStore();
        if (placementStore != null) {
            PlacementConfig placementConfig = placementStore.get(placementId);
            if (placementConfig != null) {
                return placementConfig.getRequestInterval();
            }
        }

        return 0;
    }

    /**
     * 获取特定广告位的最大缓存价格数量
     */
    public int getMaxPricesForPlacement(String placementId) {
        // Falls back to 5 when the store or the placement config is missing. A configured value of
        // zero or less is passed through and handled by the caller.
        PlacementConfigStore placementStore = SdkEnvironment.getInstance().getPlacementConfigStore();
        if (placementStore != null) {
            PlacementConfig placementConfig = placementStore.get(placementId);
            if (placementConfig != null) {
                return placementConfig.getMaxPriceCount();
            }
        }

        return 5;
    }

    /**
     * 检查广告单元是否为预估流量广告单元
     */
    public boolean isEstimatedPriceAd(AdConfig adUnit) {
        // True only for mediation id 4 with the estimate switch equal to 1; a null unit gives
        // false.
        if (adUnit == null) {
            return false;
        }

        // 检查广告网络 ID
        if (adUnit.getMediationId() != 4) {
            return false;
        }

        // 检查是否启用了预估流量
        return adUnit.getEstPriceSw() == 1;
    }

    /**
     * 检查缓存中的广告单元是否有正收益
     */
    public boolean hasPositiveRevenue(IAdInfo adInfo) {
        // Reads value_micros the same way recordEstimatedPrice does; a missing map or key, a
        // non-Double value, or a value of zero or less all give false.
        if (adInfo == null) {
            return false;
        }

        try {
            Map<String, Object> extraMap = adInfo.getMediationExtraMap();
            if (extraMap == null) {
                return false;
            }

            Object val = extraMap.get(VALUE_MICROS_KEY);
            if (val == null) {
                return false;
            }

            Double value = (Double) val;

            return value > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    public void onPricesChanged() {
    }

    public void onPricesReset() {
    }

    /**
     * Value and request id of one recorded load. As a non-static inner class, each record holds a
     * reference to the tracker.
     */
    public class PriceRecord{
        public String requestId;
        public double micros;

        public PriceRecord(double _micros, String _requestId){
            requestId = _requestId;
            micros = _micros;
        }
        public double getMicros() {
            return micros;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setMicros(double micros) {
            this.micros = micros;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }
    }
}
