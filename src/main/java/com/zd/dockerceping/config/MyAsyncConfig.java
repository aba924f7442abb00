/*
 * Outside the test profile, enables @Async and supplies the thread pool and the handler for
 * exceptions that escape async methods.
 */
package com.zd.dockerceping.config;

import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Profile("!test")
@EnableAsync
@Configuration
public class MyAsyncConfig implements AsyncConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(MyAsyncConfig.class);

    @Override
    public Executor getAsyncExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // With 8 core threads, a queue of 200 and a maximum of 15, extra threads start only once
        // the queue is full: 8 run and 200 wait, then tasks 209 to 215 get new threads, and a
        // 216th concurrent task is rejected.
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(15);
        executor.setQueueCapacity(200);
        executor.setThreadNamePrefix("asyncMethod-");
        executor.initialize();
        return executor;
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return (ex, method, params) -> {
            // Each argument is shown as "null" or as its toString cut to 10 characters plus "...",
            // so "abcdefghijkl" becomes "abcdefghij...".
            String argList = Stream.of(params).map(arg -> {
                        String argStr = (arg == null ? "null" : arg.toString());
                        if (argStr.length() > 10)
                            argStr = argStr.substring(0, 10) + "...";
                        return argStr;
                    }
            ).collect(Collectors.joining(","));
            LOG.error("Async method {}({}) error", method.getName(), argList, ex);
        };
    }

}
