/*
 * Tests GtWebSecurityExpressionRoot against the stub account center. Each test puts canned JSON
 * for the URL-authority or URL-access path, builds a root over the shared mock POST /menu request
 * with an alice, anonymous or other authentication, and checks both the root's answers and what
 * was sent. JUnit creates a new instance per test by default, so each test gets its own request
 * object.
 */
package cn.syvatec.gtc.starter.gscas;

import cn.syvatec.gtc.starter.gscas.expression.GtWebSecurityExpressionRoot;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.web.FilterInvocation;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The answers of GtWebSecurityExpressionRoot against the account center.
 */
class ExpressionRootTest extends HostTest {
    private static final String URL_AUTHORITY = "/account/auth/menu/url-authority";
    private static final String URL_ACCESS = "/account/auth/url/access";

    @Autowired
    DiscoveryClient discoveryClient;

    /**
     * Settings made in one test, such as parameters or content, do not carry into another because
     * the field is re-created per instance.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/menu");

    @Test
    void urlAuthorityNeedsEveryOptInTheRoot() {
        // The ampersand checks that the path is percent-encoded in the outgoing query.
        request.setServletPath("/r&d");
        GtWebSecurityExpressionRoot root = root(new TestingAuthenticationToken("alice", "p"));
        // The answer grants read and write on the URL and lists add as its element authorities.
        ACCOUNT.answers.put(URL_AUTHORITY, "{\"root\":\"read,write\",\"elements\":\"add\"}");
        // Both opts appear in the root, so this is granted.
        assertThat(root.hasUrlAuthority("read,write")).isTrue();
        // The elements value is stored on the request as an attribute for later use.
        assertThat(request.getAttribute("elementAuthorities")).isEqualTo("add");
        // The expected query shows the order username, path, clientId, method and the encoding of
        // & as %26; clientId demo comes from the root() helper.
        assertThat(ACCOUNT.lastRequests.get(URL_AUTHORITY)).startsWith("username=alice&path=/r%26d&clientId=demo&method=POST");
        // The test expects false even though read is granted: one comma-separated argument is
        // checked as a whole, and delete is not in the root.
        assertThat(root.hasAnyUrlAuthority("read,delete")).isFalse();
        ACCOUNT.answers.put(URL_AUTHORITY, "{\"root\":\"readonly\"}");
        // readonly does not grant read, so opts are matched as whole tokens, not as substrings.
        assertThat(root.hasUrlAuthority("read")).isFalse();
        ACCOUNT.answers.put(URL_AUTHORITY, "{\"root\":\"all:all\"}");
        // An all:all root grants any opt, even one not listed.
        assertThat(root.hasUrlAuthority("delete")).isTrue();
        ACCOUNT.answers.put(URL_AUTHORITY, "{}");
        // An empty answer with no argument yields false.
        assertThat(root.hasAnyUrlAuthority()).isFalse();
    }

    @Test
    void anonymousUserHasOnlyItsOwnAuthorities() {
        // An anonymous token carrying m1:read should be decided from that authority alone.
        GtWebSecurityExpressionRoot root = root(new AnonymousAuthenticationToken("k", "anonymousUser",
                AuthorityUtils.createAuthorityList("m1:read")));
        assertThat(root.hasModuleAuthority("m1:read")).isTrue();
        assertThat(root.hasAnyModuleAuthority("m2:read")).isFalse();
        // Shows the account center's module-authority path was not called for this anonymous user.
        assertThat(ACCOUNT.lastRequests).doesNotContainKey("/account/auth/menu/module-authority");
    }

    @Test
    void accountAuthenticatedFollowsTheCode() {
        // The parameter and body are expected to reach the access request.
        request.addParameter("a", "1");
        request.setContent("{\"b\":2}".getBytes());
        // Code 0 means allowed.
        ACCOUNT.answers.put(URL_ACCESS, "{\"code\":0}");
        assertThat(root(new TestingAuthenticationToken("alice", "p")).isAccountAuthenticated()).isTrue();
        // A TestingAuthenticationToken is reported as authType session, and the raw body is sent
        // as an escaped JSON string.
        assertThat(ACCOUNT.lastRequests.get(URL_ACCESS)).contains("\"username\":\"alice\"", "\"authType\":\"session\"",
                "\"requestParams\":{\"a\":\"1\"}", "\"requestBody\":\"{\\\"b\\\":2}\"");
        // Any non-zero code, here 403, means refused.
        ACCOUNT.answers.put(URL_ACCESS, "{\"code\":403}");
        assertThat(root(new TestingAuthenticationToken("alice", "p")).isAccountAuthenticated()).isFalse();
        // A reply that is not JSON counts as refused rather than throwing.
        ACCOUNT.answers.put(URL_ACCESS, "not json");
        assertThat(root(new TestingAuthenticationToken("alice", "p")).isAccountAuthenticated()).isFalse();
        // JSON without a code counts as allowed.
        ACCOUNT.answers.put(URL_ACCESS, "{\"msg\":\"no code\"}");
        assertThat(root(new TestingAuthenticationToken("alice", "p")).isAccountAuthenticated()).isTrue();
    }

    private GtWebSecurityExpressionRoot root(Authentication authentication) {
        OAuth2RestTemplate template = new OAuth2RestTemplate(new AuthorizationCodeResourceDetails(),
                new DefaultOAuth2ClientContext(new DefaultOAuth2AccessToken("t")));
        FilterInvocation fi = new FilterInvocation(request, new MockHttpServletResponse(), new MockFilterChain());
        // The account-center base is the stub's URL plus /account, so the root's calls reach the
        // paths the tests answer.
        return new GtWebSecurityExpressionRoot(authentication, fi, template, ACCOUNT.url() + "/account", "demo", discoveryClient);
    }
}
