/*
 * Runs a local HTTP server for tests that stands in for the account center and sign-in server.
 * Each request records its raw query and body under its path; if a test has put an answer for that
 * path it returns that answer with 200, otherwise an empty 404.
 */
package cn.syvatec.gtc.starter.gscas;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-test account center and sign-in server: answers each path with the JSON a test put for it, 404 otherwise.
 */
public class AccountCenter {
    /**
     * Created and started when the class loads, so every test in the JVM shares one server and one
     * pair of maps.
     */
    public static final AccountCenter SERVER = new AccountCenter();

    /**
     * Path to JSON answer; a test puts the answer before making the call it serves.
     */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Path to the raw query, a space and the body of the latest request there; a newer call to the
     * same path overwrites it.
     */
    public final Map<String, String> lastRequests = new ConcurrentHashMap<>();
    private final HttpServer server;

    private AccountCenter() {
        try {
            // Port 0 lets the system pick a free port; backlog 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request with no query stores the text null before the space, for example null
            // {"b":2}.
            lastRequests.put(path, exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = answers.get(path);
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Length -1 tells the server no body follows, which is the case for every 404.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * The actual bound port is read here, since it is only known after binding.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
