/*
 * Stand-in for the SDK's server (receipt check, pay log, metrics), which is not here: an HTTP
 * server on loopback, on the JDK's com.sun.net.httpserver, that tests start and hand to the start.
 * It answers a receipt check from what it is sent: accepted when the receipt's data names the
 * request's SKU and a transaction id it has not seen, refused with the reason otherwise. Other
 * requests are accepted. It keeps every request that it got.
 */
package ru.pelraro.mrgsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MRGSServer {
    private final HttpServer server;
    private final Set<String> seenTransactions = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private MRGSServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static MRGSServer start() throws IOException {
        return new MRGSServer();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The requests got for an action, in the order they came.
     */
    public List<JSONObject> getRequests(String action) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject request : requests) {
            if (action.equals(request.optString("action"))) {
                result.add(request);
            }
        }
        return result;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            answer = "bankCheckReceipt".equals(request.optString("action"))
                    ? checkReceipt(request.getJSONObject("params")) : "{\"status\":\"ok\"}";
        } catch (JSONException e) {
            answer = "not a request: " + e.getMessage();
        }
        if (!answer.startsWith("{")) {
            status = 400;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The accepted answer names the transaction; a refusal is the reason, in plain text.
     */
    private String checkReceipt(JSONObject params) throws JSONException {
        String sku = params.optString("sku");
        String transactionId = params.optString("transaction_id");
        JSONObject data = new JSONObject(new JSONObject(params.getString("receipt")).getString("data"));
        if (!sku.equals(data.optString("productId"))) {
            return "receipt is not for " + sku;
        }
        if (!seenTransactions.add(transactionId)) {
            return "transaction " + transactionId + " was checked before";
        }
        return "{\"status\":\"ok\",\"transaction_id\":" + JSONObject.quote(transactionId) + "}";
    }
}
