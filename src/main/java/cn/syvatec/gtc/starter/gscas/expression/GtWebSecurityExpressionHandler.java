/*
 * Creates the expression root for access expressions, keeping the OAuth2 handler's #oauth2
 * support. For each evaluation it builds a GtWebSecurityExpressionRoot from the authentication and
 * request, the account-center path, the client id, the discovery client and, when the context has
 * one, the user-info rest template. It copies its own permission evaluator and role hierarchy onto
 * the root.
 */
package cn.syvatec.gtc.starter.gscas.expression;

import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateFactory;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.provider.expression.OAuth2WebSecurityExpressionHandler;
import org.springframework.security.web.FilterInvocation;

/**
 * OAuth2 表达式处理器（支持 #oauth2.），根对象为 GtWebSecurityExpressionRoot
 */
public class GtWebSecurityExpressionHandler extends OAuth2WebSecurityExpressionHandler {
    private final ApplicationContext applicationContext;
    private final String authPath;
    private final String clientId;
    private final DiscoveryClient discoveryClient;

    public GtWebSecurityExpressionHandler(ApplicationContext applicationContext, String authPath, String clientId, DiscoveryClient discoveryClient) {
        this.applicationContext = applicationContext;
        this.authPath = authPath;
        this.clientId = clientId;
        this.discoveryClient = discoveryClient;
        // Setting the context lets expressions refer to beans by name.
        setApplicationContext(applicationContext);
    }

    @Override
    public GtWebSecurityExpressionRoot createSecurityExpressionRoot(Authentication authentication, FilterInvocation fi) {
        // getIfAvailable yields null when no factory bean exists; the root then gets a null
        // template instead of failing here.
        UserInfoRestTemplateFactory factory = applicationContext.getBeanProvider(UserInfoRestTemplateFactory.class).getIfAvailable();
        OAuth2RestTemplate template = factory == null ? null : factory.getUserInfoRestTemplate();
        // A new root per call, so no request state is shared between evaluations.
        GtWebSecurityExpressionRoot root = new GtWebSecurityExpressionRoot(authentication, fi, template, authPath, clientId, discoveryClient);
        root.setPermissionEvaluator(getPermissionEvaluator());
        // A fresh trust resolver tells anonymous and remember-me authentications apart for
        // expressions such as isAnonymous().
        root.setTrustResolver(new AuthenticationTrustResolverImpl());
        root.setRoleHierarchy(getRoleHierarchy());
        return root;
    }
}
