/*
 * Serves as the root object for web security expressions, adding checks for IP ranges,
 * account-center access, and module or URL authorities. The constructor captures the username,
 * normalised auth path, request path, method, client address and request, so each instance serves
 * one request. isAccountAuthenticated posts a description of the request to a random "account"
 * service instance found through discovery. The module and URL checks query the auth path with the
 * OAuth2 rest template, and verifyAuthority decides from the returned map. On success it stores
 * the granted authorities as request attributes. Anonymous users skip the remote checks and fall
 * back to ordinary authority matching.
 */
package cn.syvatec.gtc.starter.gscas.expression;

import cn.syvatec.gtc.feign.common.util.ObjectMapperUtils;
import cn.syvatec.gtc.starter.gcas.domain.UrlAuthAccess;
import cn.syvatec.gtc.starter.gcas.util.ClientIpUtils;
import cn.syvatec.gtc.starter.gcas.util.HttpUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.expression.WebSecurityExpressionRoot;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class GtWebSecurityExpressionRoot extends WebSecurityExpressionRoot {
    protected final Log logger = LogFactory.getLog(GtWebSecurityExpressionRoot.class);
    /**
     * Default auth type sent to the account center; isAccountAuthenticated replaces it with
     * "token" for client-only OAuth2 authentications.
     */
    private static final String AUTH_TYPE = "session";
    private DiscoveryClient discoveryClient;
    private OAuth2RestTemplate template;
    private String username;
    private String requestPath;
    private String url;
    private String clientId;
    private String method;
    private String remoteAddr;

    public final HttpServletRequest httpServletRequest;

    public GtWebSecurityExpressionRoot(Authentication authentication, FilterInvocation filterInvocation, OAuth2RestTemplate template, String authPath, String clientId, DiscoveryClient discoveryClient) {
        super(authentication, filterInvocation);
        this.username = authentication.getName();
        this.template = template;
        this.clientId = clientId;
        
        if (authPath != null && authPath.lastIndexOf("/") != authPath.length()-1){
            url = authPath + "/";
        } else {
            url = authPath;
        }
        // Path is servlet path plus path info, e.g. "/api" and "/users/1" give "/api/users/1";
        // path info is only added when the servlet path is present.
        StringBuilder path = new StringBuilder();
        if(filterInvocation.getHttpRequest().getServletPath()!=null){
            path.append(filterInvocation.getHttpRequest().getServletPath());
            if(filterInvocation.getHttpRequest().getPathInfo()!=null){
                path.append(filterInvocation.getHttpRequest().getPathInfo());
            }
        }
        this.method = filterInvocation.getHttpRequest().getMethod();
        this.requestPath = path.toString();
        this.remoteAddr = ClientIpUtils.getRemoteHost(filterInvocation.getRequest());
        this.discoveryClient = discoveryClient;
        this.httpServletRequest = filterInvocation.getHttpRequest();
    }

    /**
     * Returns true at the first address or CIDR range that matches; IpAddressMatcher tests the
     * servlet remote address, not the remoteAddr field resolved by ClientIpUtils.
     */
    public boolean hasAnyIpAddress(String... ipAddress) {
        for (String ip : ipAddress) {
            boolean res = new IpAddressMatcher(ip).matches(this.request);
            if (res) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when no account instance is registered, when the response map is null, or when
     * it has no code. Returns false when the code is not 0 or when anything throws.
     */
    public boolean isAccountAuthenticated() {
        UrlAuthAccess access = new UrlAuthAccess();
        access.setUrl(this.requestPath)
                .setMethod(this.method)
                .setClientId(this.clientId)
                .setRemoteAddr(this.remoteAddr)
                .setAuthType(AUTH_TYPE)
                .setUsername(this.username)
                .setRequestParams(getRequestParams(this.httpServletRequest));


        try {
            // The body is read through the wrapper so the account center also sees the payload of
            // the request being checked.
            RequestReaderHttpServletRequestWrapper wrapper = new RequestReaderHttpServletRequestWrapper(this.httpServletRequest);
            access.setRequestBody(wrapper.getBody());
            if (this.authentication instanceof OAuth2Authentication && ((OAuth2Authentication) this.authentication).isClientOnly()) {
                // 鉴权方式为 token 模式
                access.setAuthType("token");
            }

            List<ServiceInstance> instances = discoveryClient.getInstances("account");
            if (CollectionUtils.isEmpty(instances)) {
                // 如果账户中心服务不存在，直接跳过
                return true;
            }

            // Spreads calls across instances; with three instances nextInt(3) picks index 0, 1 or
            // 2.
            Random random = new Random();
            int n = random.nextInt(instances.size());
            ServiceInstance serviceInstance = instances.get(n);
            String ipAndPort = serviceInstance.getHost() + ":" + serviceInstance.getPort();
            String requestUrl = "http://".concat(ipAndPort).concat("/account/auth/url/access");
            String body = HttpUtils.postJsonParams(requestUrl, ObjectMapperUtils.toJson(access));
            JSONObject json = JSON.parseObject(body);
            Map map = json.getInnerMap();
            if (map == null) {
                // 账户中心没有数据，跳过账户校验
                return true;
            }

            if (map.get("code") == null) {
                logger.warn("Account Authenticated fail: " + body);
                return true;
            }

            // Compared with the Integer 0 by equals, so only a numeric zero code from the parsed
            // JSON counts as success.
            if (!map.get("code").equals(0)) {
                logger.warn("Account Authenticated fail: " + body);
                return false;
            }

        } catch (Exception e) {
            // 记录异常日志，校验失败则拒绝访问
            logger.warn("isAccountAuthenticated", e);
            return false;
        }

        return true;
    }

    /**
     * Single-valued parameters are stored as-is and multi-valued ones as a JSON array string, e.g.
     * ids=1&ids=2 gives "[\"1\",\"2\"]".
     */
    private Map<String, String> getRequestParams(HttpServletRequest request) {
        Map<String, String> map = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(request.getParameterMap())) {
            request.getParameterMap().forEach((k, v) -> {
                if (v.length == 1) {
                    map.put(k, v[0]);
                } else {
                    // 多值参数序列化为 JSON 数组
                    map.put(k, JSON.toJSONString(v));
                }
            });
        }
        return map;
    }


    public boolean hasModuleAuthority(String authority) {
        // For the anonymous principal the argument is matched against its granted authorities
        // instead of being sent to the auth service.
        if ("anonymousUser".equals(this.username)) return hasAnyAuthority(authority);
        if (this.moduleAuth(authority)) return true;
        return false;
    }

    public boolean hasUrlAuthority(String authority) {
        if ("anonymousUser".equals(this.username)) return hasAnyAuthority(authority);
        if (this.urlAuth(authority)) return true;
        return false;
    }


    public boolean hasAnyUrlAuthority(String... authorities) {
        if ("anonymousUser".equals(this.username)) return hasAnyAuthority(authorities);
        // With no arguments the call passes if the auth service returns any non-empty root
        // authority for the path.
        if(authorities.length==0){
            return this.urlAuth("");
        }
        for (String authority : authorities) {
            if (this.urlAuth(authority))
                return true;
        }
        return false;
    }

    public boolean hasAnyModuleAuthority(String... authorities) {
        if ("anonymousUser".equals(this.username)) return hasAnyAuthority(authorities);
        for (String authority : authorities) {
            if (this.moduleAuth(authority))
                return true;
        }
        return false;
    }

    private boolean urlAuth(String authority) {
        if (null == template || null == this.url) return false;
        StringBuilder builder = new StringBuilder(this.url);
        builder.append("auth/menu/url-authority?username={username}")
                .append("&path={path}")
                .append("&clientId={clientId}")
                .append("&method={method}");
        // The template variables are filled in order from username, request path, client id and
        // method.
        Map<String, String> authorityCode = template.getForObject(builder.toString(), Map.class, this.username, this.requestPath, this.clientId, this.method);
        if (CollectionUtils.isEmpty(authorityCode))
            return false;
        return this.verifyAuthority(authority, authorityCode);
    }

    private boolean moduleAuth(String authority) {
        if (null == template || null == this.url) return false;

        // "order:add,edit" yields module "order" and operations "add,edit"; without a colon the
        // operation string stays empty, so any non-empty root grants access.
        String[] args = authority.split(":");
        if (args.length < 1)
            return false;
        String moduleCode = args[0];
        String optStr = "";
        if (args.length > 1) {
            optStr = args[1];
        }

        Map<String, String> authorityCode = template.getForObject(this.url + "auth/menu/module-authority?username={username}&moduleCode={moduleCode}&clientId={clientId}", Map.class, this.username, moduleCode, this.clientId);
        if (CollectionUtils.isEmpty(authorityCode))
            return false;
        return this.verifyAuthority(optStr, authorityCode);
    }

    /**
     * An empty root denies; "all:all" grants regardless of the requested operations. Otherwise
     * each requested operation must appear in the comma-separated root, e.g. root "add,view" with
     * "add,edit" fails on "edit".
     */
    private boolean verifyAuthority(String optStr, Map<String, String> authority) {

        if (StringUtils.isEmpty(authority.get("root")))
            return false;

        if ("all:all".equals(authority.get("root"))) {
            // Request attributes expose the granted root and element authorities to later
            // processing of the same request.
            super.request.setAttribute("currentAuthority", authority.get("root"));
            super.request.setAttribute("elementAuthorities", authority.get("elements"));
            return true;
        }

        Set<String> opts = StringUtils.commaDelimitedListToSet(optStr);
        if (!CollectionUtils.isEmpty(opts)) {
            for (String opt : opts) {
                if (!StringUtils.commaDelimitedListToSet(authority.get("root")).contains(opt))
                    return false;
            }
        }
        super.request.setAttribute("currentAuthority", authority.get("root"));
        super.request.setAttribute("elementAuthorities", authority.get("elements"));
        return true;
    }

}
