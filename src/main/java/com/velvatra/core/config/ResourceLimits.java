/*
 * Holds two process-wide resource thresholds and refreshes them from a JSON config whose "st_ext"
 * value is itself a JSON string, then pushes both values to MediationUtilsManager.
 */
package com.velvatra.core.config;

import android.text.TextUtils;

import com.velvatra.core.ad.SdkEnvironment;
import com.varbto.utils.api.MediationUtilsManager;

import org.json.JSONObject;

public class ResourceLimits {

    public static ResourceLimits INSTANCE;
    public int highConsumptionThreshold = 50;
    public long minMemoryThresholdMB = 0L;

    /**
     * Creates the shared instance lazily on first call; the second null check inside the lock
     * stops two racing callers from both constructing one.
     */
    public static ResourceLimits getInstance() {
        if (INSTANCE == null) {
            synchronized (ResourceLimits.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ResourceLimits();
                }
            }
        }
        return INSTANCE;
    }

    public void loadExtConfig(JSONObject configJson) {
        if (configJson != null) {
            try {
                String extConfig = configJson.optString("st_ext");
                // A missing "st_ext" key yields an empty string, so nothing changes; malformed
                // nested JSON throws and is swallowed below, keeping earlier values.
                if (!TextUtils.isEmpty(extConfig)) {
                    JSONObject extJson = new JSONObject(extConfig);
                    highConsumptionThreshold = extJson.optInt("h_c_t", 50);
                    minMemoryThresholdMB = extJson.optLong("m_m_t", 0L);
                    MediationUtilsManager.getInstance(SdkEnvironment.getInstance().getContext()).setHighConsumptionThreshold(highConsumptionThreshold);
                    MediationUtilsManager.getInstance(SdkEnvironment.getInstance().getContext()).setMinMemoryThresholdMB(minMemoryThresholdMB);
                }
            } catch (Throwable t) {
            }
        }
    }
}
