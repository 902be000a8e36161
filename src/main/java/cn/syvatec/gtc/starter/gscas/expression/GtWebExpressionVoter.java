/*
 * Votes on a request by evaluating the expression of the first SecurityUrlConfig among its
 * attributes with the configured expression handler, granting on true and denying on false.
 * Without such an attribute it abstains, leaving the decision to other voters. The handler must be
 * set before the first vote, or vote throws NullPointerException.
 */
package cn.syvatec.gtc.starter.gscas.expression;

import java.util.Collection;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.expression.EvaluationContext;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.expression.ExpressionUtils;
import org.springframework.security.access.expression.SecurityExpressionHandler;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;

/**
 * 对 SecurityUrlConfig 规则求值投票
 */
public class GtWebExpressionVoter implements AccessDecisionVoter<FilterInvocation> {
    private SecurityExpressionHandler<FilterInvocation> expressionHandler;
    private DiscoveryClient discoveryClient;

    @Override
    public int vote(Authentication authentication, FilterInvocation fi, Collection<ConfigAttribute> attributes) {
        // Only the first supported attribute counts; it returns at once, so any later ones are
        // ignored.
        for (ConfigAttribute attribute : attributes) {
            if (supports(attribute)) {
                // A fresh evaluation context per vote, bound to this authentication and request.
                EvaluationContext ctx = expressionHandler.createEvaluationContext(authentication, fi);
                // An expression that does not yield a boolean makes evaluateAsBoolean throw
                // IllegalArgumentException instead of voting.
                boolean granted = ExpressionUtils.evaluateAsBoolean(
                        expressionHandler.getExpressionParser().parseExpression(attribute.getAttribute()), ctx);
                return granted ? ACCESS_GRANTED : ACCESS_DENIED;
            }
        }
        // For example, an attribute list holding only ordinary ConfigAttributes ends here.
        return ACCESS_ABSTAIN;
    }

    @Override
    public boolean supports(ConfigAttribute attribute) {
        return attribute instanceof SecurityUrlConfig;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return FilterInvocation.class.isAssignableFrom(clazz);
    }

    public void setExpressionHandler(SecurityExpressionHandler<FilterInvocation> expressionHandler) {
        this.expressionHandler = expressionHandler;
    }

    public void setDiscoveryClient(DiscoveryClient discoveryClient) {
        this.discoveryClient = discoveryClient;
    }
}
