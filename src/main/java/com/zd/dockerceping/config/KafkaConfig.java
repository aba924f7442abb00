/*
 * Declares the three topics named by the my.msg-topic, my.progress-topic and my.wrong-topic
 * properties as NewTopic beans, which Spring Kafka's admin creates at startup when they are
 * missing. AdminLogService sends to topics named by these same properties, and a missing property
 * fails startup.
 */
package com.zd.dockerceping.config;

import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.TopicBuilder;

@Configuration
public class KafkaConfig {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaConfig.class);

    @Value("${my.msg-topic}")
    private String msgTopic;

    @Value("${my.progress-topic}")
    private String progressTopic;

    @Value("${my.wrong-topic}")
    private String wrongTopic;

    @Bean
    public NewTopic kafkaMsgTopic() {
        // Two partitions and a replication factor of one, the same for all three topics.
        return TopicBuilder.name(msgTopic)
                .partitions(2)
                .replicas(1)
                .build();
    }

    @Bean
    public NewTopic kafkaProgressTopic() {
        return TopicBuilder.name(progressTopic)
                .partitions(2)
                .replicas(1)
                .build();
    }

    @Bean
    public NewTopic kafkaWrongTopic() {
        return TopicBuilder.name(wrongTopic)
                .partitions(2)
                .replicas(1)
                .build();
    }

}
