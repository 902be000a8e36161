/*
 * Starts a context of its own with each app.security.authorities switch set against its default,
 * then checks the opposite of what StarterTest sees. The three security headers are written with
 * their values, a POST without a CSRF token is sent to the configured denied page, and a CORS
 * preflight is no longer redirected to sign in.
 */
package cn.syvatec.gtc.starter.gscas;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

/**
 * The app.security.authorities switches, each set against its default (StarterTest checks the defaults).
 */
@TestPropertySource(properties = {"app.security.authorities.xssProtection=true",
        "app.security.authorities.xssProtectionBlock=true", "app.security.authorities.frameOption=true",
        "app.security.authorities.contentTypeOption=true", "app.security.authorities.csrf=true",
        "app.security.authorities.preFlight=false", "app.security.authorities.accessDeniedPage=/denied"})
class SwitchesTest extends HostTest {

    @Test
    void headersCsrfPreflightAndDeniedPage() throws Exception {
        mvc.perform(get("/hello").with(user("bob")))
                .andExpect(header().string("X-XSS-Protection", "1; mode=block"))
                .andExpect(header().string("X-Frame-Options", "DENY"))
                .andExpect(header().string("X-Content-Type-Options", "nosniff"));
        // With csrf on, a POST lacking a token is refused and forwarded to the accessDeniedPage
        // value.
        mvc.perform(post("/hello").with(user("bob"))).andExpect(forwardedUrl("/denied"));
        // With preFlight false the preflight is answered without a redirect, the reverse of
        // StarterTest.
        mvc.perform(options("/hello").header("Origin", "http://app.test").header("Access-Control-Request-Method", "GET"))
                .andExpect(result -> assertThat(result.getResponse().getRedirectedUrl()).isNull());
    }
}
