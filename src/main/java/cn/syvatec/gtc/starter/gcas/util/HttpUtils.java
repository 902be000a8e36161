/*
 * Makes blocking HTTP GET and JSON POST calls through one shared java.net.http client and returns
 * the response body as a string.
 */
package cn.syvatec.gtc.starter.gcas.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * 简单 HTTP 调用，返回响应体
 */
public final class HttpUtils {
    /**
     * Bounds both the connection setup and each whole request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private HttpUtils() {
    }

    public static String get(String url, Map<String, String> query, Map<String, String> headers) throws IOException, InterruptedException {
        // fromHttpUrl rejects any URL that is not http or https.
        UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(url);
        if (query != null) {
            query.forEach(uri::queryParam);
        }
        // encode() percent-encodes query values, so a path value of /r&d is sent as /r%26d.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri.encode().build().toUri()).timeout(TIMEOUT).GET();
        if (headers != null) {
            headers.forEach(request::header);
        }
        return send(request);
    }

    public static String postJsonParams(String url, String json) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    private static String send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // The body is returned whatever the status, so a 404 with no content yields an empty
        // string rather than an exception.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
