/*
 * Turns one JSON object into a mutable holder of ad settings: ids, weight, price, caps, pacing,
 * request limits and an embedded content string. fromJson reads each field with optInt, optDouble
 * or optLong, using the key names held in AdConfigKeys, and puts a fixed fallback in place of any
 * missing key. It then calls parseContent, which stores the raw content string and, when that
 * string is not empty, a parsed JSONObject of it as well. Callers read the result through the
 * plain getters.
 */
package com.velvatra.core.adconfig;

import android.text.TextUtils;

import com.velvatra.core.utils.JsonUtil;

import org.json.JSONObject;

public class AdConfig {

    public int mediationId;

    public double impWeight;

    public int unitId;

    public int accId;

    /**
     * Unlike the fields above, fromJson reads this one with optInt and no explicit fallback, so a
     * missing key leaves it at 0.
     */
    public int adType;
    public int estPriceSw;
    public double ecpm;
    public double ecpmCny;
    /**
     * Stays null when content is missing or empty; otherwise it holds either the parsed object or
     * an empty JSONObject.
     */
    public JSONObject contentJson;
    public String content;
    public int capsDaily;
    public int capsHourly;
    public int pacing;
    public int reqCapNum;
    public long reqCapInterval;

    /**
     * Holds the JSON key names. Every getter returns the current static value at each call, so
     * fromJson and parseContent look up whatever string the matching field holds at that moment.
     */
    public static class AdConfigKeys {

        public static String mediationId = "mediation_id";

        public static String impWeight = "imp_weight";

        public static String unitId = "unit_id";

        public static String accId = "acc_id";

        public static String adType = "ad_type";
        public static String content = "content";
        public static String ecpm = "ecpm";
        public static String ecpmCny = "ecpm_cny";
        public static String estPriceSw = "est_price_sw";
        public static String capsDaily = "caps_d";
        public static String capsHourly = "caps_h";
        public static String pacing = "pacing";
        public static String reqCapNum = "req_cap_num";
        public static String reqCapIntvl = "req_cap_intvl";

        public static String getAccIdKey() {
            return accId;
        }

        public static String getAdTypeKey() {
            return adType;
        }

        public static String getCapsDailyKey() {
            return capsDaily;
        }

        public static String getCapsHourlyKey() {
            return capsHourly;
        }

        public static String getContentKey() {
            return content;
        }

        public static String getEcpmCnyKey() {
            return ecpmCny;
        }

        public static String getEcpmKey() {
            return ecpm;
        }

        public static String getEstPriceSwKey() {
            return estPriceSw;
        }

        public static String getImpWeightKey() {
            return impWeight;
        }

        public static String getMediationIdKey() {
            return mediationId;
        }

        public static String getPacingKey() {
            return pacing;
        }

        public static String getReqCapIntvlKey() {
            return reqCapIntvl;
        }

        public static String getReqCapNumKey() {
            return reqCapNum;
        }

        public static String getUnitIdKey() {
            return unitId;
        }
    }

    public int getAccId() {
        return this.accId;
    }

    public int getAdType() {
        return this.adType;
    }

    public int getCapsDaily() {
        return this.capsDaily;
    }

    public int getCapsHourly() {
        return this.capsHourly;
    }

    public String getContent() {
        return this.content;
    }

    public JSONObject getContentJson() {
        return this.contentJson;
    }

    /**
     * Serialises the parsed content through JsonUtil, not the raw content string, so it reflects
     * what parseContent produced.
     */
    public String getContentJsonString() {
        return JsonUtil.toJsonString(this.contentJson);
    }

    public double getEcpm() {
        return this.ecpm;
    }

    public double getEcpmCny() {
        return this.ecpmCny;
    }

    public int getEstPriceSw() {
        return this.estPriceSw;
    }

    public double getImpWeight() {
        return this.impWeight;
    }

    public int getMediationId() {
        return this.mediationId;
    }

    public int getPacing() {
        return this.pacing;
    }

    public long getReqCapInterval() {
        return this.reqCapInterval;
    }

    public int getReqCapNum() {
        return this.reqCapNum;
    }

    public int getUnitId() {
        return this.unitId;
    }

    public void setAccId(int accId) {
        this.accId = accId;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setCapsDaily(int capsDaily) {
        this.capsDaily = capsDaily;
    }

    public void setCapsHourly(int capsHourly) {
        this.capsHourly = capsHourly;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentJson(JSONObject contentJson) {
        this.contentJson = contentJson;
    }

    public void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    public void setEcpmCny(double ecpmCny) {
        this.ecpmCny = ecpmCny;
    }

    public void setEstPriceSw(int estPriceSw) {
        this.estPriceSw = estPriceSw;
    }

    public void setImpWeight(double impWeight) {
        this.impWeight = impWeight;
    }

    public void setMediationId(int mediationId) {
        this.mediationId = mediationId;
    }

    public void setPacing(int pacing) {
        this.pacing = pacing;
    }

    public void setReqCapInterval(long reqCapInterval) {
        this.reqCapInterval = reqCapInterval;
    }

    public void setReqCapNum(int reqCapNum) {
        this.reqCapNum = reqCapNum;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    // Stores the raw content string and, if present, its parsed JSON (empty JSON when parsing fails).
    public static void parseContent(JSONObject json, AdConfig adConfig) {
        // optString with no fallback returns an empty string for a missing key, so content becomes
        // "" rather than null.
        String contentString = json.optString(AdConfigKeys.getContentKey());
        adConfig.setContent(contentString);
        try {
            // On empty content this returns before any parse, so contentJson keeps its earlier
            // value, which is null on an AdConfig fresh from fromJson.
            if (TextUtils.isEmpty(contentString)) {
                return;
            }
            // Example: content "{\"a\":1}" yields an object with a=1, while content "abc" throws
            // in the constructor and reaches the catch below.
            adConfig.setContentJson(new JSONObject(contentString));
        } catch (Throwable ignored) {
            // Because Throwable is caught here, non-empty content always leaves contentJson
            // non-null, even when it does not parse.
            adConfig.setContentJson(new JSONObject());
        }
    }

    /**
     * Returns null only for null input. Otherwise it returns a config whose missing keys take
     * these fallbacks: -1 for the ids, caps, pacing and request limits, 1.0 for impWeight, 0.0 for
     * both ecpm values, 2 for estPriceSw and 0 for adType.
     */
    public static AdConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        AdConfig adConfig = new AdConfig();
        // If any step throws, the object is still returned. Fields set before that step keep their
        // parsed values, and later ones stay at Java defaults, 0 or null.
        try {
            adConfig.setMediationId(json.optInt(AdConfigKeys.getMediationIdKey(), -1));
            adConfig.setImpWeight(json.optDouble(AdConfigKeys.getImpWeightKey(), 1.0d));
            adConfig.setUnitId(json.optInt(AdConfigKeys.getUnitIdKey(), -1));
            adConfig.setAccId(json.optInt(AdConfigKeys.getAccIdKey(), -1));
            adConfig.setAdType(json.optInt(AdConfigKeys.getAdTypeKey()));
            adConfig.setEcpm(json.optDouble(AdConfigKeys.getEcpmKey(), 0.0d));
            adConfig.setEcpmCny(json.optDouble(AdConfigKeys.getEcpmCnyKey(), 0.0d));
            // Fallback is 2 instead of the -1 used for most other integer fields.
            adConfig.setEstPriceSw(json.optInt(AdConfigKeys.getEstPriceSwKey(), 2));
            adConfig.setCapsDaily(json.optInt(AdConfigKeys.getCapsDailyKey(), -1));
            adConfig.setCapsHourly(json.optInt(AdConfigKeys.getCapsHourlyKey(), -1));
            adConfig.setPacing(json.optInt(AdConfigKeys.getPacingKey(), -1));
            adConfig.setReqCapNum(json.optInt(AdConfigKeys.getReqCapNumKey(), -1));
            // Read as a long, unlike the other request and cap settings, which are ints.
            adConfig.setReqCapInterval(json.optLong(AdConfigKeys.getReqCapIntvlKey(), -1L));
            // Runs last, so content and contentJson are filled in only after every numeric field
            // has been set.
            parseContent(json, adConfig);
        } catch (Throwable ignored) {
        }
        return adConfig;
    }
}
