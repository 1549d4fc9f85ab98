/*
 * Boots the Spring application with scheduled tasks and encrypted property resolution turned on.
 * It also imports the request context filter configuration into the context.
 */
package com.evberex.communicationsuite;

import com.evberex.communicationsuite.aspect.config.ContextFilterConfig;
import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@EnableEncryptableProperties
@Import({ContextFilterConfig.class})
public class CommunicationSuiteApplication {

	// Passes the command-line arguments to Spring Boot, which builds and starts the application
	// context.
	public static void main(String[] args) {
		SpringApplication.run(CommunicationSuiteApplication.class, args);
	}

}
