/*
 * Serves the registry's rendered metrics over HTTP to callers whose Authorization header equals
 * "Bearer " plus the configured token. A match gets 200 and a UTF-8 plain-text body, and anything
 * else gets 401 with no body.
 */
package com.solririo.spigot.http;

import com.solririo.spigot.metrics.MetricsRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Serves the rendered metrics to scrapers that send "Authorization: Bearer TOKEN".
 */
public final class MetricsHttpHandler implements HttpHandler {

    private final MetricsRegistry registry;
    private final String bearerToken;

    public MetricsHttpHandler(MetricsRegistry registry, String bearerToken) {
        this.registry = registry;
        this.bearerToken = bearerToken;
    }

    /**
     * Any request without the right token gets 401 and an empty body.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // The expected string is the receiver, so a request without the header passes null
            // here and fails the match instead of throwing.
            if (!("Bearer " + this.bearerToken).equals(authorization)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body = this.registry.render().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8");
            // The length is the count of UTF-8 bytes, which can exceed the string's count of chars
            // when names hold non-ASCII letters.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
