/*
 * Shared base for the tests that boot HostApplication with MockMvc, pointing the starter at the
 * AccountCenter stub. Each test starts from a reset stub, with no canned answers and no recorded
 * requests, and an empty rule list, so rules from one test never reach the next in the shared
 * context. loadRules sets the stub's answer and then runs the access loader at once on the test
 * thread. login walks the two-step code flow and returns the session that now holds the sign-in.
 */
package cn.syvatec.gtc.starter.gscas;

import cn.syvatec.gtc.starter.gscas.config.InitSecurityCfgThreadConfig;
import cn.syvatec.gtc.starter.gscas.host.HostApplication;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.util.UriComponentsBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Base of the tests that start the host with the starter; the servers it calls are {@link AccountCenter}.
 */
@SpringBootTest(classes = HostApplication.class)
@AutoConfigureMockMvc
public abstract class HostTest {
    protected static final AccountCenter ACCOUNT = AccountCenter.SERVER;

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected InitSecurityCfgThreadConfig initConfig;

    @DynamicPropertySource
    static void accountCenter(DynamicPropertyRegistry registry) {
        // The value is read through the stub's url method, so every call the host makes to
        // account.url lands on the stub.
        registry.add("account.url", ACCOUNT::url);
    }

    @BeforeEach
    void noRules() {
        ACCOUNT.answers.clear();
        ACCOUNT.lastRequests.clear();
        // Clearing the maps alone would leave the last test's rules installed; reloading an empty
        // list replaces them.
        loadRules("[]");
    }

    /**
     * Answers the rule list and loads it now, as the scheduled run does.
     */
    protected void loadRules(String rules) {
        // The loader asks the stub for this path; the tests later check the clientId it sent
        // there.
        ACCOUNT.answers.put("/account/auth/client/access/config", rules);
        // Running the inner runnable directly means the rules are installed by the time loadRules
        // returns, with no wait on the schedule.
        initConfig.new AccessInitRunnable().run();
    }

    /**
     * Signs in through the login path as a browser does: redirect to the sign-in server, back with a code.
     */
    protected MockHttpSession login(String user) throws Exception {
        // The token is named after the user, e.g. "token-dave", so a later test can tell which
        // sign-in a token came from.
        ACCOUNT.answers.put("/oauth/token", "{\"access_token\":\"token-" + user + "\",\"token_type\":\"bearer\"}");
        ACCOUNT.answers.put("/oauth/check_token", "{\"active\":true,\"user_name\":\"" + user
                + "\",\"client_id\":\"demo\",\"scope\":[\"read\"],\"authorities\":[\"ROLE_USER\"]}");
        MockHttpSession session = new MockHttpSession();
        // The first /login has no code, so it answers with a redirect to the sign-in server whose
        // query carries the state kept in this session.
        String signIn = mvc.perform(get("/login").session(session)).andReturn().getResponse().getRedirectedUrl();
        String state = UriComponentsBuilder.fromUriString(signIn).build().getQueryParams().getFirst("state");
        // The second call must use the same session so the returned state matches the stored one;
        // code c1 is then exchanged at /oauth/token.
        mvc.perform(get("/login").param("code", "c1").param("state", state).session(session))
                .andExpect(status().is3xxRedirection());
        return session;
    }
}
