/*
 * Pins down how AdConfig.fromJson reads one unit from JSON: each known key goes into its getter,
 * absent keys get fixed fallbacks, and the content string is kept raw as well as parsed into an
 * object.
 */
package com.velvatra.core.adconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    @Test
    public void fromJsonReadsAUnitWithContent() throws Exception {
        // req_cap_intvl is above the int range, so its check shows that the interval is held as a
        // long; content is JSON inside a string.
        JSONObject unit = new JSONObject()
                .put("mediation_id", 1).put("imp_weight", 0.5).put("unit_id", 11).put("acc_id", 12)
                .put("ad_type", 3).put("ecpm", 1.5).put("ecpm_cny", 10.5).put("est_price_sw", 1)
                .put("caps_d", 20).put("caps_h", 5).put("pacing", 30).put("req_cap_num", 4)
                .put("req_cap_intvl", 6_000_000_000L).put("content", "{\"slot\":\"abc\"}");

        AdConfig config = AdConfig.fromJson(unit);

        assertEquals(1, config.getMediationId());
        assertEquals(0.5, config.getImpWeight(), 0);
        assertEquals(11, config.getUnitId());
        assertEquals(12, config.getAccId());
        assertEquals(3, config.getAdType());
        assertEquals(1.5, config.getEcpm(), 0);
        assertEquals(10.5, config.getEcpmCny(), 0);
        assertEquals(1, config.getEstPriceSw());
        assertEquals(20, config.getCapsDaily());
        assertEquals(5, config.getCapsHourly());
        assertEquals(30, config.getPacing());
        assertEquals(4, config.getReqCapNum());
        assertEquals(6_000_000_000L, config.getReqCapInterval());
        // The string content is parsed, and its object form prints back as the same text.
        assertEquals("abc", config.getContentJson().getString("slot"));
        assertEquals("{\"slot\":\"abc\"}", config.getContentJsonString());
    }

    @Test
    public void absentKeysTakeTheirFallbacksAndNoContentGivesNone() {
        // An empty unit gives weight 1.0 and est_price_sw 2, -1 for ids, caps, pacing and request
        // caps, and 0 for the ad type.
        AdConfig config = AdConfig.fromJson(new JSONObject());

        assertEquals(1.0, config.getImpWeight(), 0);
        assertEquals(2, config.getEstPriceSw());
        assertEquals(-1, config.getMediationId());
        assertEquals(-1, config.getUnitId());
        assertEquals(-1, config.getAccId());
        assertEquals(-1, config.getCapsDaily());
        assertEquals(-1, config.getCapsHourly());
        assertEquals(-1, config.getPacing());
        assertEquals(-1, config.getReqCapNum());
        assertEquals(-1L, config.getReqCapInterval());
        assertEquals(0, config.getAdType());
        // With no content there is no object, and its string form is empty rather than null.
        assertNull(config.getContentJson());
        assertEquals("", config.getContentJsonString());
    }

    @Test
    public void malformedContentGivesAnEmptyObject() throws Exception {
        // Unparsable content does not fail the whole unit: the raw text stays readable, the object
        // is empty, and other keys such as unit_id still load.
        AdConfig config = AdConfig.fromJson(new JSONObject().put("content", "not json").put("unit_id", 11));

        assertEquals("not json", config.getContent());
        assertEquals(0, config.getContentJson().length());
        assertEquals("{}", config.getContentJsonString());
        assertEquals(11, config.getUnitId());
    }
}
