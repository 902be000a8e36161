package cn.syvatec.gtc.starter.gscas.config.handler;

import org.springframework.security.core.session.SessionRegistryImpl;

/**
 * 会话注册器
 */
public class SyvatecSessionRegistryImpl extends SessionRegistryImpl {
}
