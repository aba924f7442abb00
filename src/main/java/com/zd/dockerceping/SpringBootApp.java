/*
 * Starts Spring Boot, which scans this package and its subpackages for the config, rest and
 * service beans.
 */
package com.zd.dockerceping;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SpringBootApp {
    public static void main(String[] args) {
        SpringApplication.run(SpringBootApp.class, args);
    }
}
