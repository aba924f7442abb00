/*
 * Under the admin profile, implements LogService by logging locally and publishing events to
 * Kafka, keyed by an event prefix joined to the configured task id. Progress goes to the progress
 * topic and wrong reports to the wrong topic. Error, auth and done events go to the message topic,
 * while trace and info only log.
 */
package com.zd.dockerceping.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Profile("admin")
@Service
public class AdminLogService implements LogService {
    private static final Logger LOG = LoggerFactory.getLogger(AdminLogService.class);

    @Value("${my.msg-topic}")
    private String msgTopic;

    @Value("${my.progress-topic}")
    private String progressTopic;

    @Value("${my.wrong-topic}")
    private String wrongTopic;

    @Value("${my.task-id}")
    private String taskId;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Override
    public void trace(String log) {
        if (LOG.isTraceEnabled())
            LOG.trace(log);
    }

    @Override
    public void error(String log) {
        LOG.error(log);
        // With a task id of 42 the key is ERROR_42. Kafka's default partitioner hashes keys, so
        // one event type for one task always lands in the same partition.
        kafkaTemplate.send(msgTopic, "ERROR_" + taskId, log);
    }

    @Override
    public void needAuth(String log) {
        info(log);
        kafkaTemplate.send(msgTopic, "NEED_AUTH_" + taskId, log);
    }

    @Override
    public void authOk(String log) {
        info(log);
        kafkaTemplate.send(msgTopic, "AUTH_OK_" + taskId, log);
    }


    @Override
    public void progress(String log) {
        if (LOG.isTraceEnabled())
            LOG.trace(log);
        kafkaTemplate.send(progressTopic, "PROGRESS_" + taskId, log);
    }

    @Override
    public void doneFull(String log) {
        info(log);
        kafkaTemplate.send(msgTopic, "DONE_FULL_" + taskId, log);
    }

    @Override
    public void doneSimple(String log) {
        info(log);
        kafkaTemplate.send(msgTopic, "DONE_SIMPLE_" + taskId, log);
    }

    @Override
    public String userMsg() {
        // Returns a fixed text, since this mode keeps no per-task message for /msg.
        return "当前为admin模式，请查看系统日志";
    }

    @Override
    public void info(String log) {
        if (LOG.isInfoEnabled())
            LOG.info(log);
    }

    @Override
    public void wrong(String log) {
        trace(log);
        kafkaTemplate.send(wrongTopic, "WRONG_" + taskId, log);
    }

}
