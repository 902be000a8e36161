/*
 * Turns each entry of the configured resource map into an OAuth2 resource-server rule: the entry's
 * value gives the ant path patterns and its key gives the expression that guards them. The rules
 * are added to the `HttpSecurity` that Spring passes to `configure`, so only requests matching
 * these patterns go through this security chain.
 */
package cn.syvatec.gtc.starter.gscas.config;

import cn.syvatec.gtc.common.properties.security.AppSecurity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.security.oauth2.OAuth2AutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;

/**
 * @description 资源保护，单点接收认证信息
 **/
@Configuration
@AutoConfigureBefore(OAuth2AutoConfiguration.class)
@EnableResourceServer
@Order(Ordered.LOWEST_PRECEDENCE - 5)
public class ResourceSecurityConfiguration extends ResourceServerConfigurerAdapter {
    final Logger logger = LoggerFactory.getLogger(ResourceSecurityConfiguration.class);

    final AppSecurity appSecurity;

    public ResourceSecurityConfiguration(AppSecurity appSecurity) {
        this.appSecurity = appSecurity;
    }

    @Override
    public void configure(HttpSecurity http) throws Exception {
        // Entries are handled one by one. A failure is caught per entry, so a bad entry is logged
        // and the remaining entries are still applied.
        appSecurity.getResources().forEach((k, v) -> {
            try {
                // The same patterns are used twice. They are added to the request matchers, so the
                // chain claims these paths, and then bound to an access rule. For example, the key
                // "hasScope('read')" becomes the expression "#oauth2.hasScope('read')".
                http.requestMatchers().antMatchers(v)
                        .and().authorizeRequests().antMatchers(v).access("#oauth2.".concat(k));
            } catch (Exception e) {
                // Only the exception message is logged. The entry that failed is skipped without
                // stopping startup.
                logger.error("app.security.resources has wrong key or values [{}]",
                        e.getLocalizedMessage());
            }
        });
    }
}
