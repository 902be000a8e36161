/*
 * Enforces @ModuleAuthority as advice that runs before the annotated method. It takes the current
 * servlet request, wraps it as a FilterInvocation, builds an expression handler from the stored
 * client id and module path, and asks the resulting expression root whether the current
 * authentication holds the annotation's value.
 */
package cn.syvatec.gtc.starter.gscas.annotation;

import cn.syvatec.gtc.starter.gscas.expression.GtWebSecurityExpressionHandler;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.FilterInvocation;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 校验 @ModuleAuthority 标注方法的模块权限
 */
@Aspect
public class ModuleAuthorityAspect {
    private final ApplicationContext applicationContext;
    private final String clientId;
    private final String moduleAuthPath;

    public ModuleAuthorityAspect(ApplicationContext applicationContext, String clientId, String moduleAuthPath) {
        this.applicationContext = applicationContext;
        this.clientId = clientId;
        this.moduleAuthPath = moduleAuthPath;
    }

    @Before("@annotation(moduleAuthority)")
    public void checkAuthority(ModuleAuthority moduleAuthority) {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so an annotated method called outside a web request fails here.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        // The no-op chain only satisfies the constructor; just the request and response are read.
        FilterInvocation fi = new FilterInvocation(attributes.getRequest(), attributes.getResponse(), (request, response) -> { });
        // A new handler is built for each call; the DiscoveryClient bean must exist or getBean
        // throws.
        GtWebSecurityExpressionHandler handler = new GtWebSecurityExpressionHandler(applicationContext, moduleAuthPath,
                clientId, applicationContext.getBean(DiscoveryClient.class));
        // For example, an anonymous authentication holding m1:read passes m1:read but not m2:read.
        if (!handler.createSecurityExpressionRoot(SecurityContextHolder.getContext().getAuthentication(), fi)
                .hasAnyModuleAuthority(moduleAuthority.value())) {
            // Throwing here stops the annotated method before it starts.
            throw new AccessDeniedException("No module authority " + moduleAuthority.value());
        }
    }
}
