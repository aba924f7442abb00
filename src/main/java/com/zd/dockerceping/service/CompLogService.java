/*
 * Under the company profile, implements LogService by logging locally and remembering the latest
 * message for the configured task id, which userMsg returns for /msg. needAuth, authOk, progress
 * and doneFull go through info, while doneSimple and wrong go through trace. As a result, every
 * recording method overwrites the stored message.
 */
package com.zd.dockerceping.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("company")
@Service
public class CompLogService implements LogService {
    private static final Logger LOG = LoggerFactory.getLogger(CompLogService.class);

    /**
     * Keyed only by the single taskId field, so it holds at most one entry, the most recent
     * message.
     */
    private final Map<String, String> taskMsgMap = new ConcurrentHashMap<>();

    @Value("${my.task-id}")
    private String taskId;

    @Override
    public void trace(String log) {
        if (LOG.isTraceEnabled())
            LOG.trace(log);
        // The message is stored even when trace logging is off, so a trace-level message still
        // becomes the one userMsg shows.
        taskMsgMap.put(taskId, log);
    }

    @Override
    public void error(String log) {
        LOG.error(log);
        taskMsgMap.put(taskId, log);
    }

    @Override
    public void needAuth(String log) {
        info(log);
    }

    @Override
    public void authOk(String log) {
        info(log);
    }

    @Override
    public void progress(String log) {
        info(log);
    }

    @Override
    public void doneSimple(String log) {
        trace(log);
    }

    @Override
    public void doneFull(String log) {
        info(log);
    }

    @Override
    public String userMsg() {
        return taskMsgMap.getOrDefault(taskId, "");
    }

    @Override
    public void info(String log) {
        if (LOG.isInfoEnabled())
            LOG.info(log);
        taskMsgMap.put(taskId, log);
    }

    @Override
    public void wrong(String log) {
        trace(log);
    }
}
