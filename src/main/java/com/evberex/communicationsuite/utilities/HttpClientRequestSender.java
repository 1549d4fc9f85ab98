/*
 * Issues GET requests that carry user identity headers through one Apache HttpClient, built when
 * the bean is created and closed when Spring destroys it. Callers receive the raw response and own
 * it, while every request shares the client's connection pool and timeouts.
 */
package com.evberex.communicationsuite.utilities;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.stereotype.Component;

/**
 * Sends GET requests to this service's own report API on behalf of a user, for dashboards and
 * executive summaries. The headers are the ones ContextFilterConfig reads: Authorization, user,
 * app_type and enable-show-graph.
 */
@Component
public class HttpClientRequestSender implements LoggerSupport {

    /**
     * Ten seconds to open a connection.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    /**
     * Five minutes of inactivity between incoming data before a read fails.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 300_000;

    /**
     * One pooled client for the bean's lifetime; closing a response returns its connection to the
     * pool.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom()
            .useSystemProperties()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT_MILLIS)
                    .setSocketTimeout(SOCKET_TIMEOUT_MILLIS)
                    .build())
            .build();

    /**
     * The caller must close the returned response. showGraph true asks the report for its graph
     * data as well ("enable-show-graph: 1"). A null authorization or user id leaves that header
     * out.
     */
    public CloseableHttpResponse httpGet(final String url, final String authorization, final Integer userId,
                                         final String appType, final boolean showGraph) throws IOException {
        // The URL is used as given, and HttpGet throws IllegalArgumentException for text that is
        // not a valid URI.
        final HttpGet get = new HttpGet(url);
        get.setHeader(HttpHeaders.ACCEPT, "application/json");
        if (authorization != null) {
            get.setHeader(HttpHeaders.AUTHORIZATION, authorization);
        }
        if (userId != null) {
            get.setHeader("user", userId.toString());
        }
        if (appType != null) {
            get.setHeader("app_type", appType);
        }
        // Always sent, so the receiving side sees an explicit "0" rather than a missing header.
        get.setHeader("enable-show-graph", showGraph ? "1" : "0");
        // Only the URL is logged; the header values are not.
        getLogger().debug("GET {}", url);
        // Error statuses come back as responses rather than exceptions. Only I/O failures and
        // timeouts raise IOException.
        return httpClient.execute(get);
    }

    /**
     * Runs at context shutdown. A close failure is logged and not thrown, so shutdown carries on.
     */
    @PreDestroy
    public void close() {
        try {
            httpClient.close();
        } catch (IOException exception) {
            getLogger().warn("Could not close the HTTP client.", exception);
        }
    }
}
