/*
 * Reads monitoring figures from EmailQueue. getDistByStatus counts queued mails per status over
 * the day before a given time. getAlertedUsersByKeepAliveService lists the users who got a
 * keep-alive failure mail in the last day. Both run through the named-parameter template, and each
 * method is independent.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.repositories.interfaces.IEmailQueueRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository class for email queue operations
 */

@Repository
public class EmailQueueRepository implements IEmailQueueRepository,LoggerSupport {
    private JdbcTemplate jdbcTemplate;

    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /*
    * Counts queued emails per status for the day before the given time;
    * statuses 0-8 are always listed, with 0 when there are none
    */

    @Override
    public List<Object> getDistByStatus(LocalDateTime localDateTime){
        // The UNION ALL adds a zero-count row for each status 0-8, so the outer SUM turns an
        // absent status into 0. For example, three queued mails in status 2 give (0,0), (0,1),
        // (3,2), (0,3) … (0,8). A NULL status is folded into 0 by ISNULL. Statuses outside 0-8
        // still appear, but only when they have mails.
        String query="SELECT SUM(A.COUNT) AS COUNT, STATUS " +
                "FROM ( " +
                "SELECT COUNT(ID) COUNT, ISNULL(STATUS, 0) AS STATUS FROM EmailQueue E WHERE QUEUTIME >= DATEADD(day, -1, :localDateTime) " +
                " GROUP BY STATUS " +
                "UNION ALL " +
                "SELECT 0 AS COUNT, convert(int, value) AS STATUS FROM string_split('0,1,2,3,4,5,6,7,8', ',')" +
                ") A " +
                "GROUP BY STATUS ORDER BY STATUS ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("localDateTime", localDateTime);
        getLogger().debug("QUERY:: "+ query);
        getLogger().debug(getParameterString(mapParams));
        // Each row becomes a mutable two-element list: the count as an Integer first, then the
        // status read as a String.
        return parameterJdbcTemplate.query(query, mapParams,(resultSet, rowNum) ->
                new ArrayList<>(Arrays.asList(resultSet.getInt("COUNT"),
                        resultSet.getString("STATUS"))));
    }

    public List<Integer> getAlertedUsersByKeepAliveService () {
        // LIKE has no wildcards here, so only that exact subject matches. The day is measured from
        // the database clock, not from a passed time. A user with several such mails appears once
        // per mail.
        String query = "SELECT USERID FROM EmailQueue WHERE QUEUTIME >= DATEADD(d, -1, GETDATE()) AND SUBJECT LIKE 'Keep Alive Mail Can Not Send' ";
        getLogger().debug("QUERY:: "+query);
        return parameterJdbcTemplate.queryForList(query, new MapSqlParameterSource(), Integer.class);
    }

    public EmailQueueRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
