/*
 * Two helpers for the scheduled-report engine: the last time a Quartz-format cron expression fired
 * before now, and the local host's IP address as text.
 */
package com.evberex.communicationsuite.utilities;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 *
 *
 * Class containing Utility methods for Scheduled Report thread
 *
 */

@Service
public class EngineUtility {

    /**
    * This method returns the previous executable date
    * based on the cron expression
    *
    * @param expression cron expression
    *
    * @return Date
    */
    public Date getPreviousValidDate(String expression) {
        // Expressions are parsed with Quartz syntax, where the first field is seconds, and parse
        // errors propagate to the caller. Optional.get throws NoSuchElementException when the
        // expression has no earlier execution.
        CronDefinition cronDefinition = CronDefinitionBuilder
                .instanceDefinitionFor(CronType.QUARTZ);
        CronParser parser = new CronParser(cronDefinition);
        //Get current date-time
        ZonedDateTime lt = ZonedDateTime.now();
        ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(expression));
        Optional<ZonedDateTime> previousExecution = executionTime.lastExecution(lt);
        return Date.from(previousExecution.get().toInstant());
    }

    /**
     * This method returns local IP address
     * @return String
     */
    public String getLocalIp() {
        InetAddress inetAddress;
        String ip;

        // When the local host cannot be resolved, the method returns "-", so callers always get a
        // non-null string.
        try {
            inetAddress = InetAddress.getLocalHost();
            ip = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            ip = "-";
        }
        return ip;
    }
}
