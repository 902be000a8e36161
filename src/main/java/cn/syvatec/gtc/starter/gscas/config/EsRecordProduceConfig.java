/*
 * Declares the RabbitMQ topology used by the log publisher: a direct exchange "es.record.produce",
 * a durable queue "es.record.queue" and a binding between them on routing key "es". Each bean
 * method also declares its object on the broker right away through RabbitAdmin, so the topology
 * exists as soon as these beans are created.
 */
package cn.syvatec.gtc.starter.gscas.config;

import cn.syvatec.gtc.starter.gcas.config.RabbitMqConfig;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * ES记录交换机与队列
 */
@Configuration
@AutoConfigureAfter(RabbitMqConfig.class)
public class EsRecordProduceConfig {
    @Autowired
    RabbitAdmin rabbitAdmin;

    @Bean("esDirectExchange")
    DirectExchange esDirectExchange() {
        DirectExchange exchange = new DirectExchange("es.record.produce");
        rabbitAdmin.declareExchange(exchange);
        return exchange;
    }

    @Bean("esRecordQueue")
    Queue produceQueue() {
        // Arguments: durable true, exclusive false, auto-delete false, no extra arguments.
        Queue queue = new Queue("es.record.queue", true, false, false, null);
        rabbitAdmin.declareQueue(queue);
        return queue;
    }

    @Bean("esRecordBinding")
    Binding bindingProduceQueue() {
        // Calls to the other bean methods go through the configuration proxy and return the
        // existing beans instead of building new objects.
        Binding binding = BindingBuilder.bind(produceQueue()).to(esDirectExchange()).with("es");
        rabbitAdmin.declareBinding(binding);
        return binding;
    }
}
