package com.velvatra.core.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;

public class InitTest extends StrategyTestBase {

    @Test
    public void initWithGoodIdAndKeyGetsTheServersStrategy() throws Exception {
        Heard heard = new Heard();
        VELVATRA.init(context, "demo-app", "demo-key", heard);

        MCInitResult result = heard.await();
        assertTrue(result.getErrorMsg(), result.isSuccess());
        // The stored strategy is the server's, tagged with source "server", and the request the
        // server saw carries the app id and key.
        assertEquals("server", new JSONObject(VELVATRA.getMediationConfig()).getString("source"));
        JSONObject request = server.requests().get(0);
        assertEquals("demo-app", request.getString("app_id"));
        assertEquals("demo-key", request.getString("app_key"));
        // Waits and idles once more, so a second post would have arrived before the count is
        // checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the listener hears once", 1, heard.results.size());
    }

    @Test
    public void validationFailuresReachTheListenerAndRequestNothing() {
        Heard noContext = new Heard();
        Heard noId = new Heard();
        Heard noKey = new Heard();
        VELVATRA.init(null, "demo-app", "demo-key", noContext);
        VELVATRA.init(context, "", "demo-key", noId);
        VELVATRA.init(context, "demo-app", null, noKey);

        // Each error is expected right after init returns, with no looper idling, and nothing is
        // sent to the server.
        assertEquals("init, context = null", noContext.results.get(0).getErrorMsg());
        assertEquals("Failed to request strategy, because app id is empty", noId.results.get(0).getErrorMsg());
        assertEquals("Failed to request strategy, because app key is empty", noKey.results.get(0).getErrorMsg());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void wrongKeyWithoutLocalStrategyFailsWithTheReason() throws Exception {
        Heard heard = new Heard();
        // The server answers 403; with no asset path, which the base class resets, that status
        // reaches the listener.
        VELVATRA.init(context, "demo-app", "wrong-key", heard);

        MCInitResult result = heard.await();
        assertEquals("strategy request failed: http status 403", result.getErrorMsg());
    }

    @Test
    public void unreachableServerFallsBackToTheLocalStrategy() throws Exception {
        int closedPort;
        // Binding port 0 and closing it gives a port with no listener, so the connection is
        // refused quickly instead of timing out.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(SdkCore.STRATEGY_URL_PROPERTY, "http://127.0.0.1:" + closedPort + "/strategy");
        VELVATRA.setLocalStrategyAssetPath(context, "local-strategy.json");
        Heard heard = new Heard();
        VELVATRA.init(context, "demo-app", "demo-key", heard);

        MCInitResult result = heard.await();
        assertTrue(result.getErrorMsg(), result.isSuccess());
        // The asset's JSON carries source "local", so this shows the fallback was used.
        assertEquals("local", new JSONObject(VELVATRA.getMediationConfig()).getString("source"));
    }

    @Test
    public void slowServerEndsAtTheWait() throws Exception {
        // The server's 5000 ms delay is far past the 300 ms wait, so the answer comes from the
        // timeout; finishing in under 3000 ms shows the slow answer was not awaited.
        server.setDelayMillis(5000);
        VELVATRA.setTimeoutForWaitingSetting(300);
        long started = System.currentTimeMillis();
        Heard heard = new Heard();
        VELVATRA.init(context, "demo-app", "demo-key", heard);

        MCInitResult result = heard.await();
        assertEquals("strategy request timed out after 300 ms", result.getErrorMsg());
        assertTrue(System.currentTimeMillis() - started < 3000);
    }

    @Test
    public void startBeforeInitFailsAndRequestsNothing() throws Exception {
        Heard heard = new Heard();
        // A fresh SdkCore has no context, so start fails before it builds a request.
        new SdkCore().start(heard);

        assertEquals("start, the sdk is not initialized: call init first", heard.await().getErrorMsg());
        assertTrue(server.requests().isEmpty());
    }
}
