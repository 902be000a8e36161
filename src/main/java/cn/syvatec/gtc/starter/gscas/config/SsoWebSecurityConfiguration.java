/*
 * Configures Spring Security for an OAuth2 SSO web application and adds support for the /authorize
 * endpoint. It builds a custom filter security interceptor whose access decision manager holds one
 * expression voter, and inserts it ahead of the standard FilterSecurityInterceptor.
 * configure(HttpSecurity) then reads switches from the app.security authorities map and applies
 * URL rules, CSRF and response headers, access-denied handling and session control, with the SSO
 * configurer applied last. configure(WebSecurity) removes the configured ignore patterns from the
 * security filter chain. Method security with pre/post and secured annotations is enabled.
 */
package cn.syvatec.gtc.starter.gscas.config;

import cn.syvatec.gtc.common.properties.security.AppSecurity;
import cn.syvatec.gtc.starter.gscas.config.handler.SyvatecAccessDeniedHandler;
import cn.syvatec.gtc.starter.gscas.config.handler.SyvatecFilterSecurityInterceptor;
import cn.syvatec.gtc.starter.gscas.config.handler.SyvatecSessionRegistryImpl;
import cn.syvatec.gtc.starter.gscas.endpoint.OtherAppAuthorizationEndpoint;
import cn.syvatec.gtc.starter.gscas.expression.GtAccessDecisionManager;
import cn.syvatec.gtc.starter.gscas.expression.GtWebExpressionVoter;
import cn.syvatec.gtc.starter.gscas.expression.GtWebSecurityExpressionHandler;
import cn.syvatec.gtc.starter.gscas.expression.SyvatecFilterInvocationSecurityMetadataSource;
import cn.syvatec.gtc.starter.gscas.property.audit.AuditLogProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2SsoCustomConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2SsoProperties;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.cors.CorsUtils;

/**
 * 参考 WebSecurityConfigurerAdapter 配置
 * <p>
 * 添加 /authorize 接口的支持
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true, securedEnabled = true)
@Order(Ordered.LOWEST_PRECEDENCE - 7)
@AutoConfigureBefore(OAuth2SsoCustomConfiguration.class)
public class SsoWebSecurityConfiguration extends WebSecurityConfigurerAdapter {

    final Logger logger = LoggerFactory.getLogger(SsoWebSecurityConfiguration.class);
    final ApplicationContext applicationContext;
    final OAuth2SsoProperties sso;
    final AppSecurity appSecurity;
    final OAuth2ProtectedResourceDetails details;
    final AuditLogProperties log;
    /**
     * Not final, unlike the other collaborators; it is handed to both the expression handler and
     * the voter so that expressions can look up service instances.
     */
    DiscoveryClient discoveryClient;

    public SsoWebSecurityConfiguration(ApplicationContext applicationContext,
                                       OAuth2SsoProperties sso,
                                       AppSecurity appSecurity,
                                       OAuth2ProtectedResourceDetails details, AuditLogProperties log,
                                       DiscoveryClient discoveryClient) {
        this.applicationContext = applicationContext;
        this.sso = sso;
        this.appSecurity = appSecurity;
        this.details = details;
        this.log = log;
        this.discoveryClient = discoveryClient;
    }

    /**
     * Not a bean method, so each call builds a new handler from the application context, the
     * module auth path, the OAuth2 client id and the discovery client.
     */
    public GtWebSecurityExpressionHandler webSecurityExpressionHandler() {
        return new GtWebSecurityExpressionHandler(super.getApplicationContext(), appSecurity.getModuleAuthPath(), details.getClientId(), discoveryClient);
    }

    /**
     * The voter evaluates each request's access expressions through the handler built above.
     */
    public GtWebExpressionVoter webExpressionVoter() {
        GtWebExpressionVoter webExpressionVoter = new GtWebExpressionVoter();
        webExpressionVoter.setDiscoveryClient(discoveryClient);
        webExpressionVoter.setExpressionHandler(webSecurityExpressionHandler());
        return webExpressionVoter;
    }

    /**
     * The list holds exactly one voter, so every decision made by this manager rests on expression
     * evaluation alone.
     */
    public AccessDecisionManager accessDecisionManager() {
        List<AccessDecisionVoter<? extends Object>> decisionVoters = new ArrayList<>();
        decisionVoters.add(webExpressionVoter());
        return new GtAccessDecisionManager(decisionVoters);
    }

    /**
     * Joins the metadata source bean and a fresh decision manager; the authentication manager is
     * set later in configure, because it comes from the HttpSecurity shared objects.
     */
    private SyvatecFilterSecurityInterceptor createFilterSecurityInterceptor() {
        SyvatecFilterSecurityInterceptor securityInterceptor = new SyvatecFilterSecurityInterceptor();
        // Inside a @Configuration class this call to a @Bean method returns the container's single
        // instance rather than a new object.
        securityInterceptor.setSecurityMetadataSource(syvatecFilterInvocationSecurityMetadataSource());
        securityInterceptor.setAccessDecisionManager(accessDecisionManager());
        return securityInterceptor;
    }

    @Bean
    public SyvatecFilterInvocationSecurityMetadataSource syvatecFilterInvocationSecurityMetadataSource() {
        return new SyvatecFilterInvocationSecurityMetadataSource();
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {

        // 要求所有请求必须认证
        Boolean anyAuthenticated = true;
        // Defaults: preflight requests stay under authentication unless configured false, and
        // CSRF, XSS protection, frame options and content-type options stay off unless configured
        // true.
        boolean preFlight = true;
        boolean csrf = false;
        boolean xssProtection = false;
        boolean xssProtectionBlock = false;
        boolean frameOption = false;
        boolean contentTypeOption = false;
        String accessDeniedPage = null;

        SyvatecFilterSecurityInterceptor filterSecurityInterceptor = createFilterSecurityInterceptor();
        // Without this the interceptor would have no authentication manager for re-authenticating
        // requests it checks.
        filterSecurityInterceptor.setAuthenticationManager(http.getSharedObject(AuthenticationManager.class));

        // Runs before the standard interceptor, so the custom metadata and voter are checked
        // first; the standard interceptor still applies the authorizeRequests rules built below.
        http.addFilterBefore(filterSecurityInterceptor, FilterSecurityInterceptor.class);
        // Keys match case-insensitively, and for a boolean key one matching value is enough, e.g.
        // csrf = ["no", "true"] turns CSRF on. Keys that match none of the names are ignored.
        for (Map.Entry<String, String[]> entry : appSecurity.getAuthorities().entrySet()) {
            try {
                if ("preFlight".equalsIgnoreCase(entry.getKey())) {
                    for( String value:entry.getValue()){
                        if ("false".equals(value)) {
                            preFlight = false;
                            break;
                        }
                    }
                    continue;
                }
                if ("csrf".equalsIgnoreCase(entry.getKey())) {
                    for( String value:entry.getValue()){
                        if ("true".equals(value)) {
                            csrf = true;
                            break;
                        }
                    }
                    continue;
                }
                if ("xssProtection".equalsIgnoreCase(entry.getKey())) {
                    for( String value:entry.getValue()){
                        if ("true".equals(value)) {
                            xssProtection = true;
                            break;
                        }
                    }
                    continue;
                }
                if ("xssProtectionBlock".equalsIgnoreCase(entry.getKey())) {
                    for( String value:entry.getValue()){
                        if ("true".equals(value)) {
                            xssProtectionBlock = true;
                            break;
                        }
                    }
                    continue;
                }
                if ("frameOption".equalsIgnoreCase(entry.getKey())) {
                    for( String value:entry.getValue()){
                        if ("true".equals(value)) {
                            frameOption = true;
                            break;
                        }
                    }
                    continue;
                }
                if ("contentTypeOption".equalsIgnoreCase(entry.getKey())) {
                    for( String value:entry.getValue()){
                        if ("true".equals(value)) {
                            contentTypeOption = true;
                            break;
                        }
                    }
                    continue;
                }
                // The first non-blank value becomes the access-denied page; later values are not
                // read.
                if ("accessDeniedPage".equalsIgnoreCase(entry.getKey())) {
                    for( String value:entry.getValue()){
                        if(StringUtils.isNotBlank(value)){
                            accessDeniedPage = value;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A failing entry, such as one with a null value array, is logged and skipped;
                // flags already set by other entries keep their values.
                logger.error("app.security.authorities has wrong key or values [{}]", e.getLocalizedMessage());
            }
        }
        // Registered before anyRequest because URL rules are matched in order and the catch-all
        // rule must come last.
        http.authorizeRequests()
                .antMatchers("/authorize")
                .authenticated()
                .and();
        // With preFlight set to false, CORS preflight requests are let through without
        // authentication so browsers can complete cross-origin calls.
        if (!preFlight) {
            http.authorizeRequests()
                    .requestMatchers(CorsUtils::isPreFlightRequest)
                    .permitAll()
                    .and();
        }

        // anyAuthenticated is fixed to true above, so every request not matched earlier requires
        // authentication.
        if (anyAuthenticated != null && anyAuthenticated) {
            http.authorizeRequests().anyRequest().authenticated();
        }

        if (!csrf) {
            http.csrf().disable();
        }

        // The block flag only has an effect when XSS protection is enabled; otherwise the header
        // is switched off entirely.
        if (xssProtection) {
            http.headers().xssProtection().xssProtectionEnabled(true).block(xssProtectionBlock);
        } else {
            http.headers().xssProtection().disable();
        }

        if (!contentTypeOption) {
            http.headers().contentTypeOptions().disable();
        }

        if (!frameOption) {
            http.headers().frameOptions().disable();
        }
        // The handler is the shared bean, so setting its error page changes it for every user of
        // that bean.
        if(StringUtils.isNotBlank(accessDeniedPage)) {
            SyvatecAccessDeniedHandler syvatecAccessDeniedHandler =  syvatecAccessDeniedHandler();
            syvatecAccessDeniedHandler.setErrorPage(accessDeniedPage);
            //设置默认403页面
            http.exceptionHandling().accessDeniedHandler(syvatecAccessDeniedHandler);
        }
        // 禁用默认的 Cache-Control 响应头
        http.headers().cacheControl().disable();

        //-----------------会话控制-----------------
        // 在Spring Security框架中，如果使用者没有配置如何创建session，默
        // 认即为SessionCreationPolicy.IF_REQUIRED
        http.sessionManagement()
                .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
                // 不限制同一用户的会话数
                .maximumSessions(-1)
                // 当前session过期或被踢掉的策略
                .expiredSessionStrategy(new SyvatecSessionInformationExpiredStrategy())
                // session注册器
                .sessionRegistry(sessionRegistry());

        // sso 配置放在最后
        new SsoSecurityConfigurer(applicationContext).configure(http);
    }

    /**
     * Exposed as a bean so the same instance is configured in configure(HttpSecurity) and
     * available to other components.
     */
    @Bean
    public SyvatecAccessDeniedHandler syvatecAccessDeniedHandler() {
        return new SyvatecAccessDeniedHandler();
    }

    @Bean
    public OtherAppAuthorizationEndpoint otherAppAuthorizationEndpoint() {
        return new OtherAppAuthorizationEndpoint();
    }

    /**
     * sessionRegistry
     *
     * @return session注册器
     */
    @Bean
    public SessionRegistry sessionRegistry() {
        // The same registry is passed to session management, which tracks sessions per user;
        // maximumSessions(-1) means it never expires sessions for exceeding a count.
        return new SyvatecSessionRegistryImpl();
    }

    @Override
    public void configure(WebSecurity web) throws Exception {
        // If reading or applying the ignore patterns throws, the error is logged and no paths are
        // ignored, so every path stays behind the filter chain.
        try {
            web.ignoring().antMatchers(appSecurity.getIgnores());
        } catch (Exception e) {
            logger.error("app.security.ignores has wrong values [{}]", e.getLocalizedMessage());
        }
    }

}
