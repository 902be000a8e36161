/*
 * Mutable bean for one URL access rule: path, HTTP method, rule type, a list of authorities and a
 * datas string, each exposed by a plain getter and setter.
 */
package cn.syvatec.gtc.starter.gcas.domain;

import java.util.List;

/**
 * 账户中心下发的 URL 访问规则
 */
public class SecurityMetaUrlSource {
    private String url;
    private String method;
    /**
     * UNLIMITED, HAS_SCOPE, HAS_ROLE, HAS_ORG, HAS_IP, HAS_AUTHENTICATED or DENY
     */
    private String type;
    /**
     * Kept as the list the setter receives; null until set.
     */
    private List<String> authorities;
    /**
     * Carried as an unparsed string; this class gives it no structure.
     */
    private String datas;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(List<String> authorities) {
        this.authorities = authorities;
    }

    public String getDatas() {
        return datas;
    }

    public void setDatas(String datas) {
        this.datas = datas;
    }
}
