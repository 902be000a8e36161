/*
 * Servlet filter that rejects requests carrying an underscore-prefixed parameter whose first value
 * is not a numeric millisecond timestamp within five minutes of the server clock. A rejection is
 * an IllegalArgumentException thrown out of the filter, so the rest of the chain is never called;
 * otherwise the request passes on unchanged. The check runs only when the request has parameters
 * and a RedisTemplate was supplied.
 */
package cn.syvatec.gtc.starter.gscas.config.handler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 *
 * 重要操作xss拦截
 *
 */
public class XssTimeFilter extends OncePerRequestFilter {
    /**
     * When null, doFilterInternal skips every check and just continues the chain.
     */
    private RedisTemplate redisTemplate;
    public XssTimeFilter(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public static boolean isNumeric(String str){
        // Walks from the last character to the first; a sign, point or space gives false, so
        // negative or fractional timestamps are rejected by the caller.
        int i = str.length();
        while (--i >= 0){
            if (!Character.isDigit(str.charAt(i))){
                return false;
            }
        }
        return true;
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse httpServletResponse,
            FilterChain filterChain)
            throws ServletException, IOException {

        Map<String,String[]> params = request.getParameterMap();
        // getParameterMap covers both query-string and form parameters.
        if (!CollectionUtils.isEmpty(params) && redisTemplate != null) {
            StringBuilder kb = new StringBuilder();
            Set<String> keys = params.keySet();
            for(String k : keys){
                // Only names starting with "_" are checked, and only their first value; all other
                // parameters are ignored.
                if (k.startsWith("_") && params.get(k) != null && params.get(k).length > 0) {
                    String timeFlag = params.get(k)[0];
                    if (isNumeric(timeFlag)) {
                        long time = Long.parseLong(timeFlag);
                        long nowTime = System.currentTimeMillis();
                        // 时间戳参数须在当前时间前后5分钟内
                        if (time < nowTime - 5 * 60 * 1000L || time > nowTime + 5 * 60 * 1000L) {
                            throw new IllegalArgumentException("不支持的非法跨站请求");
                        }
                    } else {
                        throw new IllegalArgumentException("不支持的非法跨站请求");
                    }
                }
            }

            if (kb.length() > 1) {
                String csrfV = kb.toString();
                StringBuilder sb = new StringBuilder();
                Cookie[] cookies = request.getCookies();
                if (cookies != null) {
                    for(Cookie cookie : cookies) {
                        String v = cookie.getValue();
                        if (!StringUtils.isEmpty(v)) {
                            sb.append(v);
                        }
                    }
                }

                String key = sb.toString();
                if (!StringUtils.isEmpty(key)) {
                    String csrfKey = "csrf:".concat(key);

                    Object o = redisTemplate.opsForValue().get(csrfKey);
                    if(StringUtils.isEmpty(o)){
                        redisTemplate.opsForValue().set(csrfKey, csrfV, 30, TimeUnit.MINUTES);
                    } else {
                        String hv = o.toString();
                        if (!csrfV.equals(hv)) {
                            throw new IllegalArgumentException("不支持的跨站请求");
                        }
                    }
                }
            }
        }
        // Reached only when no checked parameter threw.
        filterChain.doFilter(request, httpServletResponse);
    }
}
