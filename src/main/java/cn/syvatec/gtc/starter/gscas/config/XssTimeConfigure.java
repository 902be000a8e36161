/*
 * Registers XssTimeFilter as a servlet filter, backed by a RedisTemplate this class builds for
 * itself instead of taking one from the context. The configuration is active unless
 * filter.xss.time.enabled is set to a value other than true. The template is created once in the
 * constructor from the connection factory, and the filter bean receives that single instance.
 */
package cn.syvatec.gtc.starter.gscas.config;

import cn.syvatec.gtc.starter.gscas.config.handler.XssTimeFilter;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 请求时间戳校验过滤器配置
 */
@Configuration
@ConditionalOnProperty(prefix = "filter.xss.time", name = "enabled", havingValue = "true", matchIfMissing = true)
public class XssTimeConfigure implements BeanClassLoaderAware {

    private ClassLoader classLoader;
    private RedisConnectionFactory redisConnectionFactory;
    private RedisTemplate xssTimeRedisTemplate;

    /**
     * String serializers for keys and hash keys, JDK serialization for values; afterPropertiesSet
     * finishes the setup that Spring would otherwise do for a bean.
     */
    private RedisTemplate<Object, Object> xssTimeRedisTemplate() {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisTemplate.setDefaultSerializer(new JdkSerializationRedisSerializer());
        redisTemplate.setConnectionFactory(this.redisConnectionFactory);
        redisTemplate.setBeanClassLoader(this.classLoader);
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }

    public XssTimeConfigure(ObjectProvider<RedisConnectionFactory> redisConnectionFactory) {
        // getObject throws if no RedisConnectionFactory bean is available, so this configuration
        // then fails at startup.
        this.redisConnectionFactory = redisConnectionFactory.getObject();
        this.xssTimeRedisTemplate = xssTimeRedisTemplate();
    }

    /**
     * xss过滤器
     */
    @Bean("syvatecXssTimeFilter")
    public FilterRegistrationBean syvatecXssTimeFilter() {
        // No URL patterns are set, so Spring Boot maps the filter to every request.
        return new FilterRegistrationBean(new XssTimeFilter(xssTimeRedisTemplate));
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
