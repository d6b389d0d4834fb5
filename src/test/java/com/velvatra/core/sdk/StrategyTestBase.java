package com.velvatra.core.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.stubs.StrategyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the strategy stand-in for each test and points the SDK at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StrategyTestBase {
    protected StrategyServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new StrategyServer();
        System.setProperty(SdkCore.STRATEGY_URL_PROPERTY, server.url());
        context = RuntimeEnvironment.getApplication();
        // The singleton outlives a test: settings that change a start go back to their defaults.
        VELVATRA.setLocalStrategyAssetPath(context, null);
        VELVATRA.setTimeoutForWaitingSetting(5000);
        VELVATRA.deniedUploadDeviceInfo();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(SdkCore.STRATEGY_URL_PROPERTY);
    }

    /** Records what it hears, and that it hears on the main thread. */
    protected static class Heard implements MCInitListener {
        final List<MCInitResult> results = new CopyOnWriteArrayList<>();

        @Override
        public void onMediationInitFinished(MCInitResult result) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(result);
        }

        /** Runs the main looper until the listener has heard, and returns what it heard first. */
        MCInitResult await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10_000;
            while (results.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertFalse("the listener heard nothing", results.isEmpty());
            return results.get(0);
        }
    }
}
