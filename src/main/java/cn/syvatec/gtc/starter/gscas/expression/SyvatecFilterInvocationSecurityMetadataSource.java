package cn.syvatec.gtc.starter.gscas.expression;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 账户中心下发的 URL 规则，由 InitSecurityCfgThreadConfig 定时刷新
 */
public class SyvatecFilterInvocationSecurityMetadataSource implements FilterInvocationSecurityMetadataSource {
    /**
     * Cleared by app.security.authorities.authenticated: false; HAS_AUTHENTICATED and DENY rules are then skipped.
     */
    public static volatile boolean localAuthenticated = true;
    /**
     * Ant patterns that the fallback map keeps authenticated.
     */
    public static volatile String[] localScopes;

    private static volatile Map<RequestMatcher, Collection<ConfigAttribute>> requestMap = Collections.emptyMap();

    public static void setRequestMap(Map<RequestMatcher, Collection<ConfigAttribute>> map) {
        requestMap = map;
    }

    public static boolean isRequestMapLoaded() {
        return !requestMap.isEmpty();
    }

    /**
     * The attributes of the first rule whose matcher matches, else null: the host's own rules decide.
     */
    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) {
        HttpServletRequest request = ((FilterInvocation) object).getRequest();
        for (Map.Entry<RequestMatcher, Collection<ConfigAttribute>> entry : requestMap.entrySet()) {
            if (entry.getKey().matches(request)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return FilterInvocation.class.isAssignableFrom(clazz);
    }
}
