/*
 * Configures Spring MVC content negotiation so the client's Accept header plays no part, and
 * responses fall back to JSON encoded as UTF-8 when no other type is chosen.
 */
package com.evberex.communicationsuite.config;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfiguration implements WebMvcConfigurer
{

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // With the Accept header ignored, a client asking for another type does not steer
        // negotiation; the default set below decides instead.
        configurer.ignoreAcceptHeader(true);
        configurer.defaultContentType(
                // UTF-8 and JSON for all documents
                new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8)
        );
    }
}
