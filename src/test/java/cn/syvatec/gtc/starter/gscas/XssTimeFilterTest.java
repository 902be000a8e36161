/*
 * Checks the request timestamp filter directly, with no Spring context, plus one context runner
 * for its on/off property. Each check builds a fresh GET with one parameter and runs the filter;
 * passing means no exception.
 */
package cn.syvatec.gtc.starter.gscas;

import cn.syvatec.gtc.starter.gscas.config.XssTimeConfigure;
import cn.syvatec.gtc.starter.gscas.config.handler.XssTimeFilter;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The bounds of the request timestamp filter and its switch.
 */
class XssTimeFilterTest {
    private static final long MINUTE = 60_000L;
    /**
     * The RedisTemplate has no connection factory set.
     */
    private final XssTimeFilter filter = new XssTimeFilter(new RedisTemplate<>());

    @Test
    void timestampMustBeANumberWithinFiveMinutes() throws Exception {
        long now = System.currentTimeMillis();
        // Values four minutes either side of now pass; the test name puts the limit at five
        // minutes.
        filter("_t", String.valueOf(now - 4 * MINUTE));
        filter("_t", String.valueOf(now + 4 * MINUTE));
        // A parameter named "t" is not checked, so even non-numeric text passes.
        filter("t", "abc");
        // Six minutes either side, non-numeric text and -1 are all refused with
        // IllegalArgumentException.
        for (String stale : new String[]{String.valueOf(now - 6 * MINUTE), String.valueOf(now + 6 * MINUTE), "abc", "-1"}) {
            assertThrows(IllegalArgumentException.class, () -> filter("_t", stale), stale);
        }
    }

    @Test
    void switchedOffByProperty() {
        // With the property false, the configuration registers no syvatecXssTimeFilter bean.
        new ApplicationContextRunner().withUserConfiguration(XssTimeConfigure.class)
                .withPropertyValues("filter.xss.time.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean("syvatecXssTimeFilter"));
    }

    private void filter(String name, String value) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
        request.addParameter(name, value);
        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
    }
}
