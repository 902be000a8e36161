/*
 * Wires OAuth2 single sign-on into an HttpSecurity. It builds a client authentication filter for
 * the SSO login path, gives it the user-info rest template and token services from the context,
 * and makes the login path the entry point for unauthenticated requests. Adding the filter is left
 * to a nested configurer, which runs when HttpSecurity builds, so it can read the session strategy
 * that is shared by then.
 */
package cn.syvatec.gtc.starter.gscas.config;

import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2SsoProperties;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.client.filter.OAuth2ClientAuthenticationProcessingFilter;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

/**
 * 单点登录：登录路径上换取令牌并认证，未登录时转到登录路径
 */
public class SsoSecurityConfigurer {
    private final ApplicationContext applicationContext;

    public SsoSecurityConfigurer(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void configure(HttpSecurity http) throws Exception {
        // Each getBean here throws if the bean is absent, which stops configuration.
        OAuth2SsoProperties sso = applicationContext.getBean(OAuth2SsoProperties.class);
        // The filter acts only on requests to the login path.
        OAuth2ClientAuthenticationProcessingFilter filter = new OAuth2ClientAuthenticationProcessingFilter(sso.getLoginPath());
        // The rest template performs the code-for-token exchange against the sign-in server.
        filter.setRestTemplate(applicationContext.getBean(UserInfoRestTemplateFactory.class).getUserInfoRestTemplate());
        // Token services turn the obtained access token into an Authentication.
        filter.setTokenServices(applicationContext.getBean(ResourceServerTokenServices.class));
        // Lets the filter publish authentication success events through the context.
        filter.setApplicationEventPublisher(applicationContext);
        // apply defers adding the filter until the build, instead of adding it now.
        http.apply(new ClientAuthenticationConfigurer(filter));
        // An unauthenticated request is redirected to the login path, which the filter above then
        // handles.
        http.exceptionHandling().authenticationEntryPoint(new LoginUrlAuthenticationEntryPoint(sso.getLoginPath()));
    }

    /**
     * Adds the filter once session management has shared its strategy, so a login registers the session.
     */
    private static class ClientAuthenticationConfigurer extends SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity> {
        private final OAuth2ClientAuthenticationProcessingFilter filter;

        ClientAuthenticationConfigurer(OAuth2ClientAuthenticationProcessingFilter filter) {
            this.filter = filter;
        }

        @Override
        public void configure(HttpSecurity http) {
            filter.setSessionAuthenticationStrategy(http.getSharedObject(SessionAuthenticationStrategy.class));
            // Placed right after the pre-authenticated filter in the chain.
            http.addFilterAfter(filter, AbstractPreAuthenticatedProcessingFilter.class);
        }
    }
}
