/*
 * Checks that settings made through VELVATRA reach the strategy request and their getters, that
 * denied device fields are dropped, and that persisted privacy choices reach a fresh instance. The
 * singleton keeps the values set here after each test, and StrategyTestBase resets only the asset
 * path, the wait and the denied fields.
 */
package com.velvatra.core.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvatra.core.api.MCMediationCustomHandler;
import com.velvatra.core.api.VELVATRA;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class SettingsTest extends StrategyTestBase {

    @Test
    public void settingsReachTheStrategyRequestAndTheGetters() throws Exception {
        MCMediationCustomHandler handler = new MCMediationCustomHandler() {
        };
        VELVATRA.setUserId("user-7");
        VELVATRA.setChannel("store");
        VELVATRA.setSubChannel("spring");
        // The map becomes a nested custom_rule object in the request.
        VELVATRA.setCustomRule(Map.of("level", 3));
        VELVATRA.setIsAgeRestrictedUser(true);
        VELVATRA.setPersonalizedAdState(VELVATRA.NONPERSONALIZED);
        VELVATRA.setPrivacySettingEnable(true);
        VELVATRA.setMuted(true);
        VELVATRA.setLogDebug(true);
        VELVATRA.setMediationObjectCustomHandler(handler);
        Heard heard = new Heard();
        VELVATRA.init(context, "demo-app", "demo-key", heard);
        heard.await();

        JSONObject request = server.requests().get(0);
        assertEquals("user-7", request.getString("user_id"));
        assertEquals("store", request.getString("channel"));
        assertEquals("spring", request.getString("sub_channel"));
        assertEquals(3, request.getJSONObject("custom_rule").getInt("level"));
        assertTrue(request.getBoolean("age_restricted"));
        assertEquals(VELVATRA.NONPERSONALIZED, request.getInt("personalized_state"));
        assertTrue(request.getBoolean("privacy_setting_enable"));
        // The device object is checked through package_name, which comes from the context.
        assertEquals(context.getPackageName(), request.getJSONObject("device").getString("package_name"));
        assertEquals("user-7", VELVATRA.getUserId());
        assertTrue(VELVATRA.isLogDebug());
        // isMuted is boxed, so it is compared with Boolean.TRUE.
        assertEquals(Boolean.TRUE, VELVATRA.isMuted());
        assertSame(handler, VELVATRA.getMediationObjectCustomHandler());
    }

    @Test
    public void deniedDeviceFieldIsLeftOutOfTheRequest() throws Exception {
        // Only model is denied, so the other three device fields stay.
        VELVATRA.deniedUploadDeviceInfo("model");
        Heard heard = new Heard();
        VELVATRA.init(context, "demo-app", "demo-key", heard);
        heard.await();

        JSONObject device = server.requests().get(0).getJSONObject("device");
        assertFalse(device.has("model"));
        assertTrue(device.has("brand"));
        assertTrue(device.has("os_version"));
        assertTrue(device.has("package_name"));
    }

    @Test
    public void doNotSellAndConsentSetWithAContextHoldForALaterStart() throws Exception {
        VELVATRA.setDoNotSell(context, true);
        VELVATRA.setHasUserConsent(context, false);
        // A new SdkCore has none of the in-memory values, as after the app restarts.
        SdkCore restarted = new SdkCore();
        Heard heard = new Heard();
        restarted.init(context, "demo-app", "demo-key", heard);
        heard.await();

        JSONObject request = server.requests().get(0);
        // The fresh instance's own flags are null, so both values come from the preferences;
        // consent false is still sent because its key exists.
        assertTrue(request.getBoolean("do_not_sell"));
        assertFalse(request.getBoolean("has_user_consent"));
    }
}
