/*
 * Decides access affirmatively: one granting vote is enough, and a denial counts only when no
 * voter grants.
 */
package cn.syvatec.gtc.starter.gscas.expression;

import java.util.List;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.AffirmativeBased;

/**
 * 任一投票通过即放行
 */
public class GtAccessDecisionManager extends AffirmativeBased {
    public GtAccessDecisionManager(List<AccessDecisionVoter<?>> decisionVoters) {
        super(decisionVoters);
    }
}
