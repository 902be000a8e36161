package cn.syvatec.gtc.starter.gcas.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * 客户端 IP
 */
public final class ClientIpUtils {
    private ClientIpUtils() {
    }

    /**
     * The first address of X-Forwarded-For when a proxy set it, else the peer's address.
     */
    public static String getRemoteHost(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
