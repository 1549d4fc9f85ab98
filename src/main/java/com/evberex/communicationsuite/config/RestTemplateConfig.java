/*
 * Exposes one default RestTemplate bean so other components can inject a shared HTTP client
 * instead of building their own.
 */
package com.evberex.communicationsuite.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * <p>This  will the RestTemplate is managed.</p>
 */
@Configuration
public class RestTemplateConfig
    {
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
