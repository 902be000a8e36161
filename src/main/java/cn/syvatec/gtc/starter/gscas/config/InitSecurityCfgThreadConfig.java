/*
 * Keeps this client's URL access rules in step with the account service. At startup a single
 * background thread fetches the rule list for the OAuth2 client id from a randomly picked
 * discovered "account" instance. It turns each rule into an Ant path matcher paired with a Spring
 * Security expression and installs the ordered map into the static request map of
 * SyvatecFilterInvocationSecurityMetadataSource. The fetch repeats one minute after each run ends,
 * until the bean is destroyed. The constructor first writes a shared static flag that the runs
 * read, and a fallback map is built from local settings when no rules arrive.
 */
package cn.syvatec.gtc.starter.gscas.config;

import cn.syvatec.gtc.common.properties.security.AppSecurity;
import cn.syvatec.gtc.starter.gcas.domain.SecurityMetaUrlSource;
import cn.syvatec.gtc.starter.gcas.util.HttpUtils;
import cn.syvatec.gtc.starter.gscas.expression.SyvatecFilterInvocationSecurityMetadataSource;
import cn.syvatec.gtc.starter.gscas.expression.SecurityUrlConfig;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsUtils;

@Configuration
public class InitSecurityCfgThreadConfig {

    /**
     * Catch-all matcher, used only in the fallback map for the accountUIClientID client.
     */
    private static final RequestMatcher ANY_REQUEST = AnyRequestMatcher.INSTANCE;
    /**
     * Sent as the clientId query parameter on every fetch, and also selects which fallback map
     * saveRequestMap builds.
     */
    final String clientId;
    final DiscoveryClient discoveryClient;
    /**
     * Created in securityCfgThreadPool; shutdown relies on it having been assigned.
     */
    private ScheduledExecutorService service;
    protected final Log logger = LogFactory.getLog(InitSecurityCfgThreadConfig.class);

    public InitSecurityCfgThreadConfig(OAuth2ProtectedResourceDetails details, DiscoveryClient discoveryClient, AppSecurity appSecurity) {
        this.discoveryClient = discoveryClient;
        this.clientId = details.getClientId();
        // Looks for the key "authenticated" (any case) whose first value is exactly "false". This
        // class only ever writes false to the flag, and a false flag makes run drop
        // HAS_AUTHENTICATED and DENY rules.
        for (Map.Entry<String, String[]> stringEntry : appSecurity.getAuthorities().entrySet()) {
            if ("authenticated".equalsIgnoreCase(stringEntry.getKey()) && "false".equals(stringEntry.getValue()[0])) {
                SyvatecFilterInvocationSecurityMetadataSource.localAuthenticated = false;
                break;
            }
        }
        // Scheduling comes last, so clientId and the flag are set before the first run, which
        // starts with zero delay.
        securityCfgThreadPool();
    }

    public void securityCfgThreadPool() {
        service = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, the next run starts one minute after the previous one finishes, so a
        // slow HTTP call never overlaps the next fetch on the single thread.
        service.scheduleWithFixedDelay(new AccessInitRunnable(),0,1, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts a run in progress and cancels the pending one.
        service.shutdownNow();
    }

    /**
     * Joins the values into one quoted list. For example, ("A", "B") gives
     * "hasAnyAuthority('A','B')", and no values give "hasAnyAuthority('')".
     */
    private static String hasAnyAuthority(String... authorities) {
        String anyAuthorities = StringUtils.arrayToDelimitedString(authorities, "','");
        return "hasAnyAuthority('" + anyAuthorities + "')";
    }

    /**
     * Same joining as hasAnyAuthority, but with the #oauth2 prefix so the expression checks OAuth2
     * scopes. For example, ("read") gives "#oauth2.hasAnyScope('read')".
     */
    private static String hasAnyScope(String... scopes) {
        String anyAuthorities = StringUtils.arrayToDelimitedString(scopes, "','");
        return "#oauth2.hasAnyScope('" + anyAuthorities + "')";
    }

    /**
     * Same joining again, producing a hasAnyIpAddress expression over the given address patterns.
     */
    private static String hasAnyIpAddress(String... ipAddressExpression) {
        String anyAuthorities = StringUtils.arrayToDelimitedString(ipAddressExpression, "','");
        return "hasAnyIpAddress('" + anyAuthorities + "')";
    }

    public class AccessInitRunnable implements Runnable {
        /**
         * Installs the given map when it has entries. Otherwise it installs a fallback whose form
         * depends on the client id.
         */
        private void saveRequestMap(Map<RequestMatcher, Collection<ConfigAttribute>> requestMap) {
            // For this client, the fallback lets CORS preflight through and requires
            // authentication for every other request.
            if ("accountUIClientID".equals(clientId) && CollectionUtils.isEmpty(requestMap)) {
                Map<RequestMatcher, Collection<ConfigAttribute>> map = new LinkedHashMap<>();
                map.put(CorsUtils::isPreFlightRequest, SecurityUrlConfig.createList(null, "permitAll"));
                map.put(ANY_REQUEST, SecurityUrlConfig.createList(null, "authenticated"));
                SyvatecFilterInvocationSecurityMetadataSource.setRequestMap(map);
                return;
            }
            if (CollectionUtils.isEmpty(requestMap)) {

                // For other clients, the fallback allows preflight and requires authentication on
                // each local scope pattern for any HTTP method. When localScopes is null, the
                // preflight entry is the only one.
                requestMap = new LinkedHashMap<>();
                requestMap.put(CorsUtils::isPreFlightRequest, SecurityUrlConfig.createList(null, "permitAll"));
                if (null != SyvatecFilterInvocationSecurityMetadataSource.localScopes) {
                    for (String localScope : SyvatecFilterInvocationSecurityMetadataSource.localScopes) {
                        requestMap.put(new AntPathRequestMatcher(localScope, null), SecurityUrlConfig.createList(null, "authenticated"));
                    }
                }
                SyvatecFilterInvocationSecurityMetadataSource.setRequestMap(requestMap);
            } else {
                SyvatecFilterInvocationSecurityMetadataSource.setRequestMap(requestMap);
            }
        }


        @Override
        public void run() {
            try {
                // With no registered instances the run ends here, leaving the installed map
                // untouched and installing no fallback.
                List<ServiceInstance> instances = discoveryClient
                        .getInstances("account");
                if (!CollectionUtils.isEmpty(instances)) {
                    Random random = new Random();
                    // nextInt(size) returns 0 to size-1. With 3 instances, any of indexes 0, 1 or
                    // 2 is used, which spreads fetches across instances.
                    int n = random.nextInt(instances.size());
                    ServiceInstance serviceInstance = instances
                            .get(n);
                    String ipAndPort = serviceInstance.getHost() + ":" + serviceInstance.getPort();
                    String requestUrl = "http://".concat(ipAndPort).concat("/account/auth/client/access/config");

                    Map<String, String> query = Maps.newHashMap();
                    query.put("clientId", clientId);
                    String body = HttpUtils.get(requestUrl, query, null);
                    if (logger.isDebugEnabled()) {
                        logger.debug("clientUrlConfig: " + body);
                    }
                    // An empty JSON array yields an empty list and leads to the fallback.
                    List<SecurityMetaUrlSource> sources = JSON.parseArray(body, SecurityMetaUrlSource.class);
                    if (!CollectionUtils.isEmpty(sources)) {
                        Map<RequestMatcher, Collection<ConfigAttribute>> requestMap = new LinkedHashMap<>();
                        // Inserted first, so the preflight rule precedes every fetched rule in the
                        // LinkedHashMap's iteration order. Fetched rules keep the order the
                        // service returned them in.
                        requestMap.put(CorsUtils::isPreFlightRequest, SecurityUrlConfig.createList(null, "permitAll"));
                        for (SecurityMetaUrlSource securityMetaUrlSource : sources) {
                            if ("UNLIMITED".equals(securityMetaUrlSource.getType())) {
                                // UNLIMITED rules pass a null method, so they match every HTTP
                                // method whatever the rule's method says.
                                requestMap.put(new AntPathRequestMatcher(securityMetaUrlSource.getUrl(), null), SecurityUrlConfig.createList(securityMetaUrlSource.getDatas(), "permitAll"));
                            } else if ("HAS_SCOPE".equals(securityMetaUrlSource.getType())) {

                                // Converted to an array for the varargs helper. A null authorities
                                // list throws, and the catch below then keeps the map loaded before.
                                String[] array = securityMetaUrlSource.getAuthorities().toArray(new String[0]);
                                requestMap.put(new AntPathRequestMatcher(securityMetaUrlSource.getUrl(), securityMetaUrlSource.getMethod()), SecurityUrlConfig.createList(securityMetaUrlSource.getDatas(), hasAnyScope(array)));
                            } else if ("HAS_ROLE".equals(securityMetaUrlSource.getType()) || "HAS_ORG".equals(securityMetaUrlSource.getType())) {

                                // HAS_ROLE and HAS_ORG share one branch; both become an authority
                                // check over the rule's authorities list.
                                String[] array = securityMetaUrlSource.getAuthorities().toArray(new String[0]);
                                requestMap.put(new AntPathRequestMatcher(securityMetaUrlSource.getUrl(), securityMetaUrlSource.getMethod()), SecurityUrlConfig.createList(securityMetaUrlSource.getDatas(), hasAnyAuthority(array)));
                            } else if ("HAS_IP".equals(securityMetaUrlSource.getType())) {
                                String[] array = securityMetaUrlSource.getAuthorities().toArray(new String[0]);
                                // Unlike UNLIMITED, this rule and the scope and authority rules
                                // keep the rule's own HTTP method in the matcher.
                                requestMap.put(new AntPathRequestMatcher(securityMetaUrlSource.getUrl(), securityMetaUrlSource.getMethod()), SecurityUrlConfig.createList(securityMetaUrlSource.getDatas(), hasAnyIpAddress(array)));
                            } else if ("HAS_AUTHENTICATED".equals(securityMetaUrlSource.getType())) {
                                // When the local setting turned authentication off, these rules
                                // are skipped entirely.
                                if (SyvatecFilterInvocationSecurityMetadataSource.localAuthenticated) {
                                    requestMap.put(new AntPathRequestMatcher(securityMetaUrlSource.getUrl(), null), SecurityUrlConfig.createList(securityMetaUrlSource.getDatas(), "authenticated"));
                                }
                            } else if ("DENY".equals(securityMetaUrlSource.getType())) {
                                // Skipped under the same flag, so DENY rules do not apply when
                                // local authentication is off. Types not named in any branch are
                                // ignored.
                                if (SyvatecFilterInvocationSecurityMetadataSource.localAuthenticated) {
                                    requestMap.put(new AntPathRequestMatcher(securityMetaUrlSource.getUrl(), null), SecurityUrlConfig.createList(securityMetaUrlSource.getDatas(), "denyAll"));
                                }
                            }
                        }
                        saveRequestMap(requestMap);
                    } else {
                        // Unlike a thrown failure, an empty rule list replaces any map loaded
                        // before with the fallback.
                        saveRequestMap(null);
                    }

                }
            } catch (Exception e) {
                // Any failure, such as a request, parse or data error, keeps the previously
                // loaded map; the fallback is installed only when none has been loaded yet.
                logger.warn("AccessInitRunnable:" + e.getMessage());
                if (!SyvatecFilterInvocationSecurityMetadataSource.isRequestMapLoaded()) {
                    saveRequestMap(null);
                }
            }
        }
    }
}
