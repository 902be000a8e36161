package cn.syvatec.gtc.common.properties.security;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * app.security.* settings of the host application.
 */
@ConfigurationProperties("app.security")
public class AppSecurity {
    /**
     * Switches such as preFlight, csrf, authenticated, each with its values.
     */
    private Map<String, String[]> authorities = new LinkedHashMap<>();
    /**
     * Resource server rules: #oauth2.&lt;key&gt; applies to the ant patterns of the value.
     */
    private Map<String, String[]> resources = new LinkedHashMap<>();
    /**
     * Ant patterns that bypass Spring Security.
     */
    private String[] ignores = new String[0];
    /**
     * Base URL of the account center's menu API.
     */
    private String moduleAuthPath;

    public Map<String, String[]> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(Map<String, String[]> authorities) {
        this.authorities = authorities;
    }

    public Map<String, String[]> getResources() {
        return resources;
    }

    public void setResources(Map<String, String[]> resources) {
        this.resources = resources;
    }

    public String[] getIgnores() {
        return ignores;
    }

    public void setIgnores(String[] ignores) {
        this.ignores = ignores;
    }

    public String getModuleAuthPath() {
        return moduleAuthPath;
    }

    public void setModuleAuthPath(String moduleAuthPath) {
        this.moduleAuthPath = moduleAuthPath;
    }
}
