/*
 * Stand-in for the SDK's strategy server, an outside service that can't be had here: a small HTTP
 * server on 127.0.0.1 that answers a strategy request with the strategy kept for that app id when the
 * request's key matches, and an error status otherwise. The strategies are the JSON files beside this
 * class, strategy-<app id>.json, each holding the app's key and its strategy. It keeps the requests it
 * was sent, for a reader. On the test and example class path only, not in the library.
 */
package com.velvatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StrategyServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private volatile long delayMillis;

    public StrategyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/strategy", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/strategy";
    }

    /** Makes every answer wait this long, as a slow server would. */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public List<JSONObject> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try (InputStream body = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(read(body));
            requests.add(request);
            Thread.sleep(delayMillis);
            JSONObject kept = kept(request.optString("app_id"));
            if (kept == null) {
                status = 404;
                answer = "{\"error\":\"unknown app id\"}";
            } else if (!kept.getString("app_key").equals(request.optString("app_key"))) {
                status = 403;
                answer = "{\"error\":\"wrong app key\"}";
            } else {
                status = 200;
                answer = kept.getJSONObject("strategy").toString();
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":\"malformed request\"}";
        } catch (InterruptedException e) {
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject kept(String appId) throws IOException, JSONException {
        try (InputStream in = StrategyServer.class.getResourceAsStream("strategy-" + appId + ".json")) {
            return in == null ? null : new JSONObject(read(in));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
