/*
 * Registers a random-UUID IdGenerator bean and a startup runner that calls MyService.task once the
 * context is ready.
 */
package com.zd.dockerceping.config;

import com.zd.dockerceping.service.MyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;

@Configuration
public class MyConfig {
    private static final Logger LOG = LoggerFactory.getLogger(MyConfig.class);

    @Bean
    public IdGenerator idGenerator() {
        return new AlternativeJdkIdGenerator();
    }

    // Runs the task once on application startup
    @Bean
    public ApplicationRunner applicationRunner(MyService myService) {
        // The ApplicationArguments are ignored, and an exception thrown from task() propagates out
        // of the runner and stops startup.
        return arg -> myService.task();
    }

}
