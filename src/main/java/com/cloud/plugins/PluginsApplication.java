/*
 * Spring Boot entry point; scanning from com.cloud pulls in the common and dao packages as well as
 * plugins, and @MapperScan registers the mapper interfaces under com.cloud.dao.mapper.
 */
package com.cloud.plugins;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import tk.mybatis.spring.annotation.MapperScan;

@SpringBootApplication(scanBasePackages = "com.cloud")
@MapperScan("com.cloud.dao.mapper")
public class PluginsApplication {

    public static void main(String[] args) {
        SpringApplication.run(PluginsApplication.class, args);
    }
}
