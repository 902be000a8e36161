/*
 * Checks how rules answered by the account center become access expressions, and what the loader
 * keeps when the answer is empty or bad. Most checks ask the metadata source directly for a path
 * and method; a few confirm the outcome through MockMvc. One test flips a static flag and resets
 * it so the shared context stays usable.
 */
package cn.syvatec.gtc.starter.gscas;

import cn.syvatec.gtc.common.properties.security.AppSecurity;
import cn.syvatec.gtc.starter.gscas.config.InitSecurityCfgThreadConfig;
import cn.syvatec.gtc.starter.gscas.expression.SyvatecFilterInvocationSecurityMetadataSource;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.web.FilterInvocation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The rule types of the account center and the fallbacks of InitSecurityCfgThreadConfig.
 */
class RulesTest extends HostTest {
    static final String DENY_ADMIN = "[{\"url\":\"/admin/**\",\"type\":\"DENY\"}]";

    @Autowired
    DiscoveryClient discoveryClient;
    @Autowired
    SyvatecFilterInvocationSecurityMetadataSource metadataSource;

    @Test
    void ruleTypesGiveTheirExpressions() throws Exception {
        loadRules("[{\"url\":\"/admin/**\",\"method\":\"POST\",\"type\":\"HAS_ROLE\",\"authorities\":[\"ROLE_A\"]},"
                + "{\"url\":\"/admin/**\",\"type\":\"DENY\"},{\"url\":\"/api/**\",\"type\":\"UNKNOWN\"},"
                + "{\"url\":\"/hello\",\"type\":\"HAS_AUTHENTICATED\"}]");
        assertThat(attributes("/admin/x", "POST")).hasToString("[hasAnyAuthority('ROLE_A')]");
        assertThat(attributes("/admin/x", "GET")).hasToString("[denyAll]");
        // A rule with no method matches any method, here PUT, and an UNKNOWN type yields no
        // attributes at all.
        assertThat(attributes("/hello", "PUT")).hasToString("[authenticated]");
        assertThat(attributes("/api/x", "GET")).isNull();
        // Role A does not help on GET, because GET hits the denyAll rule.
        mvc.perform(get("/admin/x").with(user("bob").roles("A"))).andExpect(status().isForbidden());
    }

    @Test
    void emptyAnswerInstallsTheFallbackAndAFailureKeepsTheRules() throws Exception {
        // Neither unparseable text nor a HAS_SCOPE rule without authorities replaces rules already
        // loaded, so denyAll survives each.
        for (String failure : new String[]{"not json", "[{\"url\":\"/x\",\"type\":\"HAS_SCOPE\"}]"}) {
            loadRules(DENY_ADMIN);
            loadRules(failure);
            assertThat(attributes("/admin/x", "GET")).hasToString("[denyAll]");
        }
        // An empty list does replace them: the path has no attributes and a signed-in user gets
        // 200.
        loadRules("[]");
        assertThat(attributes("/admin/x", "GET")).isNull();
        mvc.perform(get("/admin/x").with(user("bob"))).andExpect(status().isOk());
    }

    @Test
    void accountUiClientFallsBackToAuthenticated() {
        // For this client id the empty list set in the setup becomes authenticated for every path,
        // e.g. "/any".
        newConfig("accountUIClientID", Map.of()).new AccessInitRunnable().run();
        assertThat(attributes("/any", "GET")).hasToString("[authenticated]");
    }

    @Test
    void authenticatedFalseSkipsDenyAndAuthenticatedRules() {
        try {
            // Building the config with authenticated set to "false" clears the static
            // localAuthenticated flag, after which the DENY rule is skipped.
            newConfig("demo", Map.of("authenticated", new String[]{"false"}));
            loadRules(DENY_ADMIN);
            assertThat(attributes("/admin/x", "GET")).isNull();
        } finally {
            // The flag is static, so it is set back even if the check fails, or it would skip DENY
            // rules in every later test.
            SyvatecFilterInvocationSecurityMetadataSource.localAuthenticated = true;
        }
    }

    /**
     * Builds a config outside Spring with the given client id and authorities, reusing the real
     * discovery client.
     */
    private InitSecurityCfgThreadConfig newConfig(String clientId, Map<String, String[]> authorities) {
        AuthorizationCodeResourceDetails details = new AuthorizationCodeResourceDetails();
        details.setClientId(clientId);
        AppSecurity appSecurity = new AppSecurity();
        appSecurity.setAuthorities(authorities);
        return new InitSecurityCfgThreadConfig(details, discoveryClient, appSecurity);
    }

    private Object attributes(String path, String method) {
        return metadataSource.getAttributes(new FilterInvocation(path, method));
    }
}
