/*
 * Holds an access expression and the datas that came with its rule, exposing the expression as the
 * ConfigAttribute that GtWebExpressionVoter recognizes and evaluates.
 */
package cn.syvatec.gtc.starter.gscas.expression;

import java.util.Collections;
import java.util.List;

import org.springframework.security.access.ConfigAttribute;

/**
 * 账户中心规则：访问表达式及规则携带的数据
 */
public class SecurityUrlConfig implements ConfigAttribute {
    private final String datas;
    private final String expression;

    public SecurityUrlConfig(String datas, String expression) {
        this.datas = datas;
        this.expression = expression;
    }

    public static List<ConfigAttribute> createList(String datas, String expression) {
        // Collections.singletonList gives an immutable one-element list.
        return Collections.singletonList(new SecurityUrlConfig(datas, expression));
    }

    /**
     * The access expression, evaluated by GtWebExpressionVoter.
     */
    @Override
    public String getAttribute() {
        return expression;
    }

    @Override
    public String toString() {
        // Expression hasUrlAuthority('read') with datas x prints as hasUrlAuthority('read') x;
        // with null datas, only the expression.
        return expression + (datas == null ? "" : " " + datas);
    }
}
