/*
 * Sets up the OAuth2 client side of single sign-on. It binds the application security, audit-log
 * and SSO properties, then builds two beans. One is a Feign interceptor that relays the OAuth2
 * client context on outgoing Feign calls. The other is a module authority aspect built from the
 * application context, the client's id and the configured module auth path. Because it runs before
 * Spring Boot's OAuth2 auto-configuration, these beans are registered first.
 */
package cn.syvatec.gtc.starter.gscas.config;

import cn.syvatec.gtc.common.properties.security.AppSecurity;
import cn.syvatec.gtc.starter.gscas.annotation.ModuleAuthorityAspect;
import cn.syvatec.gtc.starter.gscas.property.audit.AuditLogProperties;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.security.oauth2.OAuth2AutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2SsoProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.security.OAuth2FeignRequestInterceptor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;

/**
 * @description 单点auto
 **/
@Configuration
@AutoConfigureBefore(OAuth2AutoConfiguration.class)
@EnableOAuth2Client
@EnableConfigurationProperties({AppSecurity.class, AuditLogProperties.class, OAuth2SsoProperties.class})
public class SecurityAutoConfiguration {
    final ApplicationContext applicationContext;
    final AppSecurity appSecurity;
    // Used only to read the client id for the aspect. The interceptor takes its own injected
    // resource details instead.
    final OAuth2ProtectedResourceDetails details;

    public SecurityAutoConfiguration(ApplicationContext applicationContext, AppSecurity appSecurity, OAuth2ProtectedResourceDetails details) {
        this.applicationContext = applicationContext;
        this.appSecurity = appSecurity;
        this.details = details;
    }

    @Bean
    public OAuth2FeignRequestInterceptor oAuth2FeignRequestInterceptor(OAuth2ClientContext oAuth2ClientContext,
                                                                       OAuth2ProtectedResourceDetails resource) {
        // Pairs the client context, which holds the current access token, with the resource
        // details, so outgoing Feign requests can carry that token.
        return new OAuth2FeignRequestInterceptor(oAuth2ClientContext, resource);
    }

    @Bean
    public ModuleAuthorityAspect authorityActuatorAspect() {
        // The client id is read once, when the bean is created, and passed to the aspect along
        // with the module auth path from the properties.
        return new ModuleAuthorityAspect(applicationContext, details.getClientId(), appSecurity.getModuleAuthPath());
    }
}
