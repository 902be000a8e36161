package cn.syvatec.gtc.starter.gscas.property.audit;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 审计日志配置
 */
@ConfigurationProperties("app.audit")
public class AuditLogProperties {
}
