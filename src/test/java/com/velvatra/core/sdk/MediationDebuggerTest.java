/*
 * Checks that showMediationDebugger hands the auth code, config and init context to the network
 * class that the server's strategy names. It also checks that nothing opens without a strategy or
 * for an index the strategy lacks.
 */
package com.velvatra.core.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvatra.core.api.MCDebuggerConfig;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.stubs.NetworkDebugger;

import org.junit.Before;
import org.junit.Test;

public class MediationDebuggerTest extends StrategyTestBase {

    @Before
    public void forgetEarlierOpens() {
        // NetworkDebugger records into static fields that outlive each test, so they are cleared
        // first.
        NetworkDebugger.lastContext = null;
        NetworkDebugger.lastAuthCode = null;
        NetworkDebugger.lastConfig = null;
    }

    @Test
    public void theStrategysNetworkIsHandedTheAuthCodeAndConfig() throws Exception {
        MCDebuggerConfig config = new MCDebuggerConfig();
        VELVATRA.setDebuggerConfig(config);
        Heard heard = new Heard();
        VELVATRA.init(context, "demo-app", "demo-key", heard);
        MCInitResult result = heard.await();
        assertTrue(result.getErrorMsg(), result.isSuccess());

        VELVATRA.showMediationDebugger(1, "auth-42");

        assertEquals("auth-42", NetworkDebugger.lastAuthCode);
        assertSame(config, NetworkDebugger.lastConfig);
        // The SDK keeps the application context, which is the same object the test passed in.
        assertSame(context, NetworkDebugger.lastContext);
    }

    @Test
    public void noStrategyOrAnIndexItLacksOpensNothing() throws Exception {
        new SdkCore().showMediationDebugger(1, "auth-42");
        assertNull(NetworkDebugger.lastAuthCode);

        Heard heard = new Heard();
        VELVATRA.init(context, "demo-app", "demo-key", heard);
        heard.await();
        // Index 2 is absent from the server's strategy, so nothing opens.
        VELVATRA.showMediationDebugger(2, "auth-42");
        assertNull(NetworkDebugger.lastAuthCode);
    }
}
