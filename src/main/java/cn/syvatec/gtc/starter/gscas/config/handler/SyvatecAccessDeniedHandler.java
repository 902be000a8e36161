package cn.syvatec.gtc.starter.gscas.config.handler;

import org.springframework.security.web.access.AccessDeniedHandlerImpl;

/**
 * 无权访问时转到 app.security.authorities.accessDeniedPage
 */
public class SyvatecAccessDeniedHandler extends AccessDeniedHandlerImpl {
}
