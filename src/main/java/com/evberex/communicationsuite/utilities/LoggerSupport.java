/*
 * Mixin that gives implementing classes a logger named after their runtime class and a formatter
 * for SQL parameters in query logs. A static lookup by name serves code that has no instance.
 */
package com.evberex.communicationsuite.utilities;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Gives a class its SLF4J logger by implementing this interface; code without an instance asks
 * for a logger by name.
 */
public interface LoggerSupport {

    default Logger getLogger() {
        // getClass returns the runtime class, so a subclass logs under its own name.
        return LoggerFactory.getLogger(getClass());
    }

    /**
     * The query parameters as "name: value" pairs, for the debug and trace logs of the queries.
     */
    default String getParameterString(MapSqlParameterSource parameters) {
        // Entries keep the order in which the parameters were added, and null values print as
        // "null".
        return parameters.getValues().entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * For static contexts, which have no instance to call the default method on.
     */
    static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
