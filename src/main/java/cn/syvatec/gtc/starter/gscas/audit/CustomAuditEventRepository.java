/*
 * Sends audit-event maps to the log service named "log-app", either as a RabbitMQ message or as an
 * HTTP POST to one discovered instance. add checks the index, passes the map through
 * LogClassifyAnalysis.collect, then uses RabbitMQ whenever a RabbitTemplate was supplied and HTTP
 * otherwise. Failures while collecting or sending are logged as warnings and never reach the
 * caller.
 */
package cn.syvatec.gtc.starter.gscas.audit;

import cn.syvatec.gtc.feign.common.util.ObjectMapperUtils;
import cn.syvatec.gtc.starter.gcas.util.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.CorrelationData;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 将事件数据发送到ES中
 */
public class CustomAuditEventRepository {
    /**
     * 日志应用服务名称
     */
    public static final String LOG_APP_SERVICE_ID = "log-app";

    private static final Logger logger = LoggerFactory.getLogger(CustomAuditEventRepository.class);
    private DiscoveryClient discoveryClient;

    /**
     * May be null; add then takes the HTTP path through discoveryClient.
     */
    private RabbitTemplate rabbitTemplate;

    public CustomAuditEventRepository(DiscoveryClient discoveryClient, RabbitTemplate rabbitTemplate) {
        this.discoveryClient = discoveryClient;
        this.rabbitTemplate = rabbitTemplate;
    }

    public void add(String index, String id, Map<String, Object> data) {
        // Sits outside the try, so a null or empty index throws IllegalArgumentException to the
        // caller.
        Assert.hasLength(index, "参数缺索引值");
        try {
            data = LogClassifyAnalysis.collect(data);
            if (rabbitTemplate != null) {
                rabbitMqsend(index, id, data);
            } else {
                httpSend(index, id, data);
            }
        } catch (Exception e) {
            logger.warn("add", e);
        }
    }

    private void httpSend(String index, String id, Map<String, Object> data) {
        List<ServiceInstance> instances = discoveryClient.getInstances(LOG_APP_SERVICE_ID);
        // With no registered instance nothing is sent and nothing is logged.
        if (!CollectionUtils.isEmpty(instances)) {
            Random random = new Random();
            // Uniform pick among the instances, e.g. three instances give n of 0, 1 or 2.
            int n = random.nextInt(instances.size());
            ServiceInstance serviceInstance = instances.get(n);
            String ipAndPort = serviceInstance.getHost() + ":" + serviceInstance.getPort();

            // E.g. host h, port 8080, index "audit", id "42" gives path /rest/v1/customs on h:8080
            // with query index=audit&id=42; a null or empty id drops the id part.
            String requestUrl = "http://".concat(ipAndPort).concat("/rest/v1/customs").concat("?index=").concat(index).concat(StringUtils.isEmpty(id) ? "" : "&id=".concat(id));
            HttpUtils.postJsonParams(requestUrl, ObjectMapperUtils.toJson(data));
        }
    }

    /**
     * 发送记录数据到mq
     */
    private void rabbitMqsend(String index, String id, Map<String, Object> data) {
        // This map is serialized as the message body, and the data is a JSON string nested inside
        // it; id is included only when non-empty.
        Map<String, String> log = new HashMap<>();
        if (!StringUtils.isEmpty(id)) {
            log.put("id", id);
        }

        log.put("index", index);
        log.put("operate", "save");
        log.put("jsonData", ObjectMapperUtils.toJson(data));

        CorrelationData correlationData = new CorrelationData(UUID.randomUUID().toString());
        // Exchange "es.record.produce" with routing key "es" matches the binding that
        // EsRecordProduceConfig declares to queue "es.record.queue"; each message carries a fresh
        // random correlation id.
        rabbitTemplate.convertAndSend("es.record.produce", "es", ObjectMapperUtils.toJson(log), correlationData);
    }
}
