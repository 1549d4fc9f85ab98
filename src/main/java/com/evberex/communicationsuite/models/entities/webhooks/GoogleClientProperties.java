/*
 * Spring Boot binds the google.client properties into this bean through the Lombok setters when
 * the context starts, and relaxed binding maps the kebab-case redirect-uri onto redirectUri. A
 * property that is not configured stays null.
 */
package com.evberex.communicationsuite.models.entities.webhooks;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The OAuth2 client that the Gmail webhook signs in with, bound from the "google.client.*"
 * settings: google.client.id, google.client.secret and google.client.redirect-uri. The redirect
 * URI must be the one registered for the client, which is this service's /oauth2/callback.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "google.client")
public class GoogleClientProperties {

    private String id;

    private String secret;

    private String redirectUri;
}
