/*
 * Handles a session that was expired by concurrent-session control. It replies with a notice and a
 * one-second refresh, and sends back every cookie in the request as expired, so the browser drops
 * the old session cookies and reloads.
 */
package cn.syvatec.gtc.starter.gscas.config;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.web.session.SessionInformationExpiredEvent;
import org.springframework.security.web.session.SessionInformationExpiredStrategy;
import org.springframework.util.StringUtils;

public class SyvatecSessionInformationExpiredStrategy implements SessionInformationExpiredStrategy {
    protected final Log logger = LogFactory.getLog(SyvatecSessionInformationExpiredStrategy.class);

    @Override
    public void onExpiredSessionDetected(SessionInformationExpiredEvent event) throws IOException, ServletException {
        HttpServletResponse response = event.getResponse();
        HttpServletRequest request = event.getRequest();

        //尝试刷新
        response.setHeader("Refresh", "1");
        // The refresh header is set before the body is written, while the response is still
        // uncommitted.
        response.getWriter().println("This session has been expired (possibly due to multiple concurrent " + "logins being attempted as the same user).");

        // `getCookies` returns null when the request has no cookies. In that case nothing is
        // deleted.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if(logger.isDebugEnabled()){
                    logger.debug("delete cookie:"+cookie.getName());
                }
                // A max age of 0 tells the browser to delete the cookie.
                cookie.setMaxAge(0);
                // A request cookie does not carry its path, so one is set here. The context path
                // is used, or "/" when it is empty, so the path can match the original cookie and
                // the browser replaces it.
                cookie.setPath(StringUtils.hasLength(request.getContextPath()) ? request.getContextPath() : "/");
                response.addCookie(cookie);
            }
        }

        // Commits the status, headers and deletion cookies to the client along with the notice
        // text.
        response.flushBuffer();
    }
}
