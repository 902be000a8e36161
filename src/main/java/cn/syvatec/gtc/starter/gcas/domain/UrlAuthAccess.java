/*
 * Mutable request bean describing one access check: the URL and method, client id, remote address,
 * whether the caller came by session or token, the username, and the request's parameters and
 * body. Setters return this, so a request can be built in one chained expression. Getters follow
 * bean naming, so a default Jackson mapper writes each field under its own name, for example
 * requestParams {a=1} as "requestParams":{"a":"1"}.
 */
package cn.syvatec.gtc.starter.gcas.domain;

import java.util.Map;

/**
 * 账户中心 URL 鉴权请求
 */
public class UrlAuthAccess {
    private String url;
    private String method;
    private String clientId;
    private String remoteAddr;
    /**
     * session or token
     */
    private String authType;
    private String username;
    /**
     * One value per parameter name; a map cannot hold the several values a repeated query
     * parameter may have.
     */
    private Map<String, String> requestParams;
    /**
     * The body as text, not as bytes.
     */
    private String requestBody;

    public String getUrl() {
        return url;
    }

    /**
     * Returning this rather than void is what allows chaining.
     */
    public UrlAuthAccess setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public UrlAuthAccess setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public UrlAuthAccess setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public UrlAuthAccess setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
        return this;
    }

    public String getAuthType() {
        return authType;
    }

    public UrlAuthAccess setAuthType(String authType) {
        this.authType = authType;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public UrlAuthAccess setUsername(String username) {
        this.username = username;
        return this;
    }

    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    public UrlAuthAccess setRequestParams(Map<String, String> requestParams) {
        this.requestParams = requestParams;
        return this;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public UrlAuthAccess setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }
}
