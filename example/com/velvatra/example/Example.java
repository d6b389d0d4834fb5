/*
 * The example: an app's part in using the SDK, run under Robolectric (the host), against the strategy
 * server stand-in from stubs/ on this machine. Run it with: mvn -q test -Dtest=Example
 */
package com.velvatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.sdk.SdkCore;
import com.velvatra.stubs.StrategyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StrategyServer server = new StrategyServer();
        System.setProperty(SdkCore.STRATEGY_URL_PROPERTY, server.url());
        try {
            Context app = RuntimeEnvironment.getApplication();
            VELVATRA.setUserId("user-1");
            VELVATRA.setChannel("example");
            VELVATRA.setLogDebug(true);

            AtomicReference<MCInitResult> heard = new AtomicReference<>();
            VELVATRA.init(app, "demo-app", "demo-key", heard::set);
            // The host's part: Robolectric runs the main looper's work only when it is idled.
            for (int i = 0; i < 1000 && heard.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            MCInitResult result = heard.get();
            System.out.println("init: " + (result == null ? "no answer"
                    : result.isSuccess() ? "success" : "failed, " + result.getErrorMsg()));
            System.out.println("mediation config: " + VELVATRA.getMediationConfig());
            VELVATRA.showMediationDebugger(1);
        } finally {
            server.stop();
        }
    }
}
