/*
 * Stand-in for the hosted web app's server, which is outside code: a small working replacement
 * that answers what the app calls, on 127.0.0.1 only, signed with the key given at its start.
 * GET /api/health answers the x-automa-proof-nonce header with the proof headers, POST
 * /api/auth/local-token gives a session token for the right key, and every other path is a small
 * page that tells whether the request carried the key's session cookie.
 * Start: java stubs/server/AutomaServer.java <port> <key>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AutomaServer {
    private final HttpServer http;
    private final String key;
    /** This run's id, sent as x-automa-run and bound into the v2 proof. */
    private final String run = randomHex(16);

    /** Starts serving on 127.0.0.1:[port] (0 picks a free port) with [key]. */
    public AutomaServer(int port, String key) throws IOException {
        this.key = key;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/health", this::health);
        http.createContext("/api/auth/local-token", this::token);
        http.createContext("/", this::page);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void health(HttpExchange exchange) throws IOException {
        String nonce = exchange.getRequestHeaders().getFirst("x-automa-proof-nonce");
        if (nonce != null) {
            exchange.getResponseHeaders().add("x-automa-run", run);
            exchange.getResponseHeaders().add("x-automa-proof", hmac(nonce));
            exchange.getResponseHeaders().add("x-automa-proof-v2", hmac(nonce + ":" + port() + ":" + run));
        }
        send(exchange, 200, "application/json", "{\"status\":\"ok\",\"localSecretRequired\":true}");
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String secret = field(body, "secret");
        String claimed = field(body, "run");
        boolean ok = "POST".equals(exchange.getRequestMethod()) && key.equals(secret)
                && (claimed == null || claimed.equals(run));
        if (ok) {
            send(exchange, 200, "application/json", "{\"token\":\"" + randomHex(32) + "\"}");
        } else {
            send(exchange, 401, "application/json", "{\"error\":\"wrong key\"}");
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        boolean signedIn = cookies.contains("paperclip_local_secret=" + key);
        send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><title>Automa</title><h1>Automa</h1><p>"
                + exchange.getRequestURI().getPath().replace("<", "&lt;") + "</p><p>"
                + (signedIn ? "Signed in" : "Not signed in") + "</p>");
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/AutomaServer.java <port> <key>");
            System.exit(2);
        }
        AutomaServer server = new AutomaServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("serving on " + server.url());
    }
}
