package com.evberex.communicationsuite.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * <p>This will the {@link org.springframework.security.config.annotation.web.builders.HttpSecurity} is customized.</p>
 */
@EnableWebSecurity
@Configuration
public class WebSecurityConfig
{
    /**
     * <p>Configures {@link HttpSecurity} with HSTS (including subdomains) and disabled CSRF, and builds the {@link SecurityFilterChain}.</p>
     * @throws Exception Configure Error
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // 31536000 seconds is 365 days; browsers keep using HTTPS only for this host and its
        // subdomains for that long.
        http.headers().httpStrictTransportSecurity().includeSubDomains(true).maxAgeInSeconds(31536000);
        // With CSRF off, POST and PUT requests to these endpoints need no CSRF token.
        http.csrf().disable();
        return http.build();
    }
}
