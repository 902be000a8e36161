/*
 * Runs each starter feature through the host's full filter chain with MockMvc, against the account
 * center stub set up by HostTest. Tests cover the sign-in redirect and code exchange, rules from
 * the account center, scope and IP expressions, module authority checks, bearer tokens on resource
 * paths, default headers and ignored paths, the authorize redirect, expired sessions, the request
 * timestamp check and Feign token relay. Each test loads its own rules or stub answers and relies
 * on the base reset for the rest.
 */
package cn.syvatec.gtc.starter.gscas;

import feign.RequestTemplate;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.security.OAuth2FeignRequestInterceptor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * One test for each feature of the starter, through the host's filter chain.
 */
class StarterTest extends HostTest {
    @Autowired
    SessionRegistry sessionRegistry;
    @Autowired
    OAuth2FeignRequestInterceptor oAuth2FeignRequestInterceptor;

    @Test
    void browserSignsInThroughTheLoginPath() throws Exception {
        // With no session, a protected path sends the browser to the local login path.
        mvc.perform(get("/hello")).andExpect(redirectedUrl("http://localhost/login"));
        MockHttpSession session = login("alice");
        mvc.perform(get("/hello").session(session)).andExpect(status().isOk());
        // The code from the callback reaches the token endpoint in the request body.
        assertThat(ACCOUNT.lastRequests.get("/oauth/token")).contains("code=c1");
    }

    @Test
    void rulesFromTheAccountCenterAreEnforced() throws Exception {
        loadRules("[{\"url\":\"/hello\",\"type\":\"UNLIMITED\"},"
                + "{\"url\":\"/admin/**\",\"method\":\"GET\",\"type\":\"HAS_ROLE\",\"authorities\":[\"ROLE_ADMIN\"]}]");
        // The rule request names the host's client, "demo".
        assertThat(ACCOUNT.lastRequests.get("/account/auth/client/access/config")).startsWith("clientId=demo");
        mvc.perform(get("/hello").with(user("bob"))).andExpect(status().isOk());
        // bob has no ADMIN role, so the GET role rule refuses him; roles("ADMIN") supplies
        // ROLE_ADMIN and passes.
        mvc.perform(get("/admin/x").with(user("bob"))).andExpect(status().isForbidden());
        mvc.perform(get("/admin/x").with(user("ann").roles("ADMIN"))).andExpect(status().isOk());
    }

    @Test
    void rootExpressionsAndOAuth2InARule() throws Exception {
        loadRules("[{\"url\":\"/admin/**\",\"method\":\"GET\",\"type\":\"HAS_SCOPE\",\"authorities\":[\"read\"]},"
                + "{\"url\":\"/hello\",\"method\":\"GET\",\"type\":\"HAS_IP\",\"authorities\":[\"10.0.0.0/8\"]}]");
        // alice's token check reports scope read, which meets HAS_SCOPE; bob, built with user(),
        // has no OAuth2 scope and is refused.
        mvc.perform(get("/admin/x").session(login("alice"))).andExpect(status().isOk());
        mvc.perform(get("/admin/x").with(user("bob"))).andExpect(status().isForbidden());
        mvc.perform(get("/hello").with(user("bob"))).andExpect(status().isForbidden());
        mvc.perform(get("/hello").with(user("bob")).with(r -> {
            r.setRemoteAddr("10.1.2.3");
            return r;
        })).andExpect(status().isOk());
    }

    @Test
    void moduleAuthorityIsCheckedBeforeTheMethod() throws Exception {
        MockHttpSession session = login("alice");
        // The stub grants "read,write" under root, which covers the read in "m1:read", so the
        // method runs.
        ACCOUNT.answers.put("/account/auth/menu/module-authority", "{\"root\":\"read,write\"}");
        mvc.perform(get("/module").session(session)).andExpect(content().string("module"));
        // The module code sent is the part of "m1:read" before the colon.
        assertThat(ACCOUNT.lastRequests.get("/account/auth/menu/module-authority"))
                .startsWith("username=alice&moduleCode=m1&clientId=demo");
        ACCOUNT.answers.put("/account/auth/menu/module-authority", "{\"root\":\"write\"}");
        // With only write granted, the call is refused before the method body runs.
        mvc.perform(get("/module").session(session)).andExpect(status().isForbidden());
    }

    @Test
    void bearerTokenOnAResourcePathNeedsTheScope() throws Exception {
        ACCOUNT.answers.put("/oauth/check_token", "{\"active\":true,\"client_id\":\"demo\",\"scope\":[\"read\"]}");
        mvc.perform(get("/api/x").header("Authorization", "Bearer t1")).andExpect(status().isOk());
        ACCOUNT.answers.put("/oauth/check_token", "{\"active\":true,\"client_id\":\"demo\",\"scope\":[\"write\"]}");
        mvc.perform(get("/api/x").header("Authorization", "Bearer t2")).andExpect(status().isForbidden());
        mvc.perform(get("/write/x").header("Authorization", "Bearer t2")).andExpect(status().isOk());
        // A resource path without a token gets 401 rather than a login redirect.
        mvc.perform(get("/api/x")).andExpect(status().isUnauthorized());
    }

    @Test
    void defaultHeadersAndIgnores() throws Exception {
        // By default none of these response headers is written; SwitchesTest turns them on.
        mvc.perform(get("/hello").with(user("bob")))
                .andExpect(header().doesNotExist("X-XSS-Protection"))
                .andExpect(header().doesNotExist("X-Frame-Options"))
                .andExpect(header().doesNotExist("X-Content-Type-Options"))
                .andExpect(header().doesNotExist("Cache-Control"));
        // The public path gets a 404 from the host instead of a login redirect, so security lets
        // it pass without a user.
        mvc.perform(get("/public/x")).andExpect(status().isNotFound());
        // By default a CORS preflight is treated like any other request and redirected to sign in.
        mvc.perform(options("/hello").header("Origin", "http://app.test").header("Access-Control-Request-Method", "GET"))
                .andExpect(redirectedUrl("http://localhost/login"));
    }

    @Test
    void authorizeSendsALoggedInUserOn() throws Exception {
        // A signed-in user goes straight to redirect_uri; an anonymous one is sent to login first.
        mvc.perform(get("/authorize").param("redirect_uri", "http://app.test/back").with(user("bob")))
                .andExpect(redirectedUrl("http://app.test/back"));
        mvc.perform(get("/authorize").param("redirect_uri", "http://app.test/back"))
                .andExpect(redirectedUrl("http://localhost/login"));
    }

    @Test
    void expiredSessionGetsTheExpiredAnswer() throws Exception {
        MockHttpSession session = login("carol");
        // Expiring carol's sessions in the registry makes her next request get Refresh 1, the
        // expired message and every cookie cleared with max age 0.
        sessionRegistry.getAllSessions("carol", false).forEach(SessionInformation::expireNow);
        mvc.perform(get("/hello").session(session).cookie(new Cookie("c", "v")))
                .andExpect(header().string("Refresh", "1"))
                .andExpect(content().string(containsString("This session has been expired")))
                .andExpect(cookie().maxAge("c", 0));
    }

    @Test
    void staleTimestampIsRefused() throws Exception {
        mvc.perform(get("/hello").param("_", String.valueOf(System.currentTimeMillis())).with(user("bob")))
                .andExpect(status().isOk());
        // A stale "_" value makes the timestamp filter throw, and the exception leaves perform
        // instead of becoming a status.
        assertThrows(IllegalArgumentException.class, () -> mvc.perform(get("/hello").param("_", "123").with(user("bob"))));
    }

    @Test
    void feignCallsCarryTheSessionToken() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(login("dave"));
        // The interceptor finds the session's token through the thread-bound request, so the
        // signed-in request is bound first.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            RequestTemplate template = new RequestTemplate();
            oAuth2FeignRequestInterceptor.apply(template);
            assertThat(template.headers().get("Authorization")).containsExactly("Bearer token-dave");
        } finally {
            // Reset in finally so the bound request does not leak into other tests on this thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
