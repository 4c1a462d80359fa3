/*
 * Serves the HTTP side on loopback. Each request must carry an Authorization header equal to
 * "HMAC-SHA1 akId:" followed by the Base64 HMAC-SHA1, keyed by akSecret, of the method, path, Date
 * header and body joined by newlines; any other value gets 403 before routing. Tokens are random
 * hex strings valid for TOKEN_SECONDS, and each is recorded with its expiry in the map handed to
 * the gateway. Keyword lists are kept in memory under random ids, and GET returns the stored body
 * as it was sent.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud speech service, which can't be had here. On loopback it serves the
 * keyword lists at /asr/custom/keyword_lists and a token service at /token, both checking each
 * request's HMAC-SHA1 signature (see HttpUtil) against the one AccessKey pair it is started with,
 * and on a second port the WebSocket gateway (see Gateway), which takes the tokens issued here.
 * Run it with: java standin.SpeechServiceStandIn httpPort wsPort akId akSecret
 */
public class SpeechServiceStandIn {
    private static final long TOKEN_SECONDS = 3600;

    private final String akId;
    private final String akSecret;
    private final HttpServer http;
    private final Gateway gateway;
    private final Map<String, String> keywordLists = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();

    private SpeechServiceStandIn(int httpPort, int wsPort, String akId, String akSecret) throws Exception {
        this.akId = akId;
        this.akSecret = akSecret;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        gateway = new Gateway(wsPort, tokenExpiry);
    }

    /** Starts the service on the given loopback ports, 0 for any free one. */
    public static SpeechServiceStandIn start(int httpPort, int wsPort, String akId, String akSecret) throws Exception {
        return new SpeechServiceStandIn(httpPort, wsPort, akId, akSecret);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public String tokenUrl() {
        return "http://127.0.0.1:" + httpPort() + "/token";
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        gateway.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String toSign = method + "\n" + path + "\n" + exchange.getRequestHeaders().getFirst("Date") + "\n" + body;
        if (!("HMAC-SHA1 " + akId + ":" + sign(toSign)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 403, error("signature does not match the AccessKey"));
        } else if (path.equals("/token")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            long expireTime = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
            tokenExpiry.put(token, expireTime);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            answer.addProperty("expireTime", expireTime);
            answer(exchange, 200, answer);
        } else if (path.equals("/asr/custom/keyword_lists") && method.equals("POST")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            keywordLists.put(id, body);
            answer(exchange, 200, id(id));
        } else if (path.startsWith("/asr/custom/keyword_lists/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            String list = keywordLists.get(id);
            if (list == null) {
                answer(exchange, 404, error("keyword list " + id + " not found"));
            } else if (method.equals("GET")) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, 200, list);
            } else if (method.equals("PUT")) {
                keywordLists.put(id, body);
                answer(exchange, 200, id(id));
            } else if (method.equals("DELETE")) {
                keywordLists.remove(id);
                answer(exchange, 200, id(id));
            } else {
                answer(exchange, 405, error("method not allowed"));
            }
        } else {
            answer(exchange, 404, error("no such resource"));
        }
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(akSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject id(String id) {
        JsonObject answer = new JsonObject();
        answer.addProperty("keyword_list_id", id);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        SpeechServiceStandIn service = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("speech service stand-in: " + service.tokenUrl() + " " + service.gatewayUrl());
    }
}
