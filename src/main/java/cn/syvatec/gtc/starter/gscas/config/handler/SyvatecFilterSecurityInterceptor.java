/*
 * Authorizes each request as a servlet filter through Spring Security's interceptor steps. It
 * marks the request with an attribute so a later pass skips the check, runs beforeInvocation
 * against its metadata source, passes the request down the chain, and then finishes the
 * invocation.
 */
package cn.syvatec.gtc.starter.gscas.config.handler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.access.intercept.InterceptorStatusToken;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;

/**
 * 按账户中心规则鉴权的过滤器，每个请求只执行一次
 */
public class SyvatecFilterSecurityInterceptor extends AbstractSecurityInterceptor implements Filter {
    /**
     * Class-qualified attribute name, so it will not clash with other request attributes.
     */
    private static final String FILTER_APPLIED = SyvatecFilterSecurityInterceptor.class.getName() + ".APPLIED";
    private FilterInvocationSecurityMetadataSource securityMetadataSource;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A request already checked, for example on a forward through the chain again, goes
        // straight on.
        if (request.getAttribute(FILTER_APPLIED) != null) {
            chain.doFilter(request, response);
            return;
        }
        // Marked before the check, so any nested pass through this filter is skipped too.
        request.setAttribute(FILTER_APPLIED, Boolean.TRUE);
        // Throws AccessDeniedException or an authentication exception on refusal, so the chain is
        // never reached.
        InterceptorStatusToken token = super.beforeInvocation(new FilterInvocation(request, response, chain));
        try {
            chain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws, so the security context changed by beforeInvocation
            // is put back.
            super.finallyInvocation(token);
        }
        // Reached only when the chain completes normally; there is no returned object to inspect,
        // hence null.
        super.afterInvocation(token, null);
    }

    @Override
    public Class<?> getSecureObjectClass() {
        return FilterInvocation.class;
    }

    @Override
    public SecurityMetadataSource obtainSecurityMetadataSource() {
        return securityMetadataSource;
    }

    public void setSecurityMetadataSource(FilterInvocationSecurityMetadataSource securityMetadataSource) {
        this.securityMetadataSource = securityMetadataSource;
    }
}
