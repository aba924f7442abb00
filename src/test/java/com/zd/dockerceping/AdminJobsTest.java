/*
 * Boots the whole application under the test and admin profiles with an embedded Kafka broker,
 * whose address takes the place of spring.kafka.bootstrap-servers, and lays out the package of
 * task 9 before the context starts. The test reads the topics the start-up task publishes to with
 * a plain string consumer. It checks that the only records are one progress event and one
 * authorization request, each keyed with the task id. It then checks that in admin mode /msg
 * answers with a fixed text pointing at the system log rather than the latest message.
 */
package com.zd.dockerceping;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The admin profile against spring-kafka-test's embedded broker.
 */
@SpringBootTest
@AutoConfigureMockMvc
@EmbeddedKafka(bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@ActiveProfiles({"test", "admin"})
class AdminJobsTest {

    @Autowired
    private EmbeddedKafkaBroker broker;
    @Autowired
    private MockMvc mvc;

    @DynamicPropertySource
    static void taskDirs(DynamicPropertyRegistry registry) throws IOException {
        // Task id 9 is where the record keys PROGRESS_9 and NEED_AUTH_9 get their suffix.
        TaskPackage.layout(registry, "9");
    }

    @Test
    void startupTaskEventsArePublishedUnderTheTaskId() throws Exception {
        // topic/key -> value of the latest record
        Map<String, String> seen = new HashMap<>();
        // The group is "reader" and auto-commit is off. The consumer starts at the earliest
        // offset, so it still sees the records that the start-up task sent before it subscribed.
        Map<String, Object> props = KafkaTestUtils.consumerProps("reader", "false", broker);
        try (Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(
                props, new StringDeserializer(), new StringDeserializer()).createConsumer()) {
            // All three topics are read, including "wrong", so that a stray record there shows up
            // as an extra key and fails containsOnlyKeys.
            consumer.subscribe(List.of("msg", "progress", "wrong"));
            long deadline = System.currentTimeMillis() + 20_000;
            // The map holds one entry per topic/key pair, so a repeated record does not end the
            // loop early. The loop stops at two distinct pairs, or after 20 seconds of 500 ms
            // polls, in which case the assertions below report what is missing.
            while (seen.size() < 2 && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    // A later record with the same topic and key overwrites the earlier one, so
                    // the checks below see only the latest value.
                    seen.put(record.topic() + "/" + record.key(), record.value());
                }
            }
        }
        assertThat(seen).containsOnlyKeys("progress/PROGRESS_9", "msg/NEED_AUTH_9")
                        .containsEntry("progress/PROGRESS_9", "正在解压缩");
        assertThat(seen.get("msg/NEED_AUTH_9")).endsWith("请根据指纹文件进行授权");

        mvc.perform(get("/msg")).andExpect(jsonPath("$.data").value("当前为admin模式，请查看系统日志"));
    }

}
