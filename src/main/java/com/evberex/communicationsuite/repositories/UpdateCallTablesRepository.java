/*
 * Refreshes call summary tables by running SQL statements from UpdateCallTableSqlStatements
 * through a NamedParameterJdbcTemplate. Each method picks statements from a direction code (1
 * outgoing, 2 incoming), binds startDate and endDate where needed, logs the SQL at debug level and
 * executes it. The meaning of other direction values differs by method: both directions, or
 * nothing beyond the optional internal statement. When one call runs several statements, they are
 * joined with " ; " and sent as a single batch, incoming first. The class holds no state besides
 * the injected template, so calls may come in any order.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.persistence.statements.UpdateCallTableSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.IUpdateCallTablesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class UpdateCallTablesRepository implements IUpdateCallTablesRepository, LoggerSupport {

    /**
     * Set by the Lombok all-args constructor, which Spring uses for injection; every statement in
     * this class runs through it.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Binds the same startDate and endDate to whichever statements run. The == comparison unboxes
     * direction, so it must not be null. 1 runs only the outgoing statement, 2 only the incoming
     * one, and any other value, such as 0, runs both in one batch.
     */
    @Override
    public void updateCallTablesDaily(final Integer direction, final String dateStart, final String dateEnd) {
        SqlParameterSource namedParameters1 = new MapSqlParameterSource();
        ((MapSqlParameterSource) namedParameters1).addValue("endDate", dateEnd);
        ((MapSqlParameterSource) namedParameters1).addValue("startDate", dateStart);

        if (direction == 1) {
            // The guard skips building the formatted query text when debug logging is off.
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.OUTGOING_DAILY));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.OUTGOING_DAILY.toString(), namedParameters1);
        } else if (direction == 2) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.INCOMING_DAILY));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.INCOMING_DAILY.toString(), namedParameters1);
        } else {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.INCOMING_DAILY + " ; " + UpdateCallTableSqlStatements.OUTGOING_DAILY));
            }
            // Both parts share one parameter source, so each statement may use only the startDate
            // and endDate names.
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.INCOMING_DAILY + " ; " + UpdateCallTableSqlStatements.OUTGOING_DAILY, namedParameters1);
        }
    }

    /**
     * Takes endDate before startDate, the reverse of the daily method, so callers must pass them
     * in that order. Unlike the daily method it checks direction for null first, and a null
     * direction falls through to the combined batch.
     */
    @Override
    public void updateCallTablesForCallTransfer(final Integer direction, final String endDate, final String startDate) {
        SqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        ((MapSqlParameterSource) sqlParameterSource).addValue("endDate", endDate);
        ((MapSqlParameterSource) sqlParameterSource).addValue("startDate", startDate);
        if (Objects.nonNull(direction) && direction == 1) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.OUTGOING_FOR_CALL_TRANSFER));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.OUTGOING_FOR_CALL_TRANSFER.toString(),
                    sqlParameterSource);
        } else if (Objects.nonNull(direction) && direction == 2) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.INCOMING_FOR_CALL_TRANSFER));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.INCOMING_FOR_CALL_TRANSFER.toString(),
                    sqlParameterSource);
        } else {
            if (getLogger().isDebugEnabled()) {
                getLogger()
                        .debug(String.format("QUERY:: %s",
                                (UpdateCallTableSqlStatements.INCOMING_FOR_CALL_TRANSFER + " ; "
                                        + UpdateCallTableSqlStatements.OUTGOING_FOR_CALL_TRANSFER)));
            }
            parameterJdbcTemplate.update(
                    UpdateCallTableSqlStatements.INCOMING_FOR_CALL_TRANSFER.toString() + " ; "
                            + UpdateCallTableSqlStatements.OUTGOING_FOR_CALL_TRANSFER.toString(),
                    sqlParameterSource);
        }

    }

    /**
     * Runs five monthly statements as one batch with an empty parameter source, so none of them
     * can rely on named parameters. The order is INCOMING_MONTHLY, OUTGOING_MONTHLY, then the
     * INCOMING, OUTGOING and INTERNAL USER1ST statements.
     */
    @Override
    public void updateCallTablesMonthly() {
        SqlParameterSource namedParameters = new MapSqlParameterSource();

        String query = UpdateCallTableSqlStatements.INCOMING_MONTHLY + " ; " +
                UpdateCallTableSqlStatements.OUTGOING_MONTHLY + " ; " +
                UpdateCallTableSqlStatements.INCOMING_USER1ST_MONTHLY + " ;  ; " +
                UpdateCallTableSqlStatements.OUTGOING_USER1ST_MONTHLY + " ; " +
                UpdateCallTableSqlStatements.INTERNAL_USER1ST_MONTHLY;

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }

        parameterJdbcTemplate.update(query, namedParameters);
    }

    /**
     * Runs the USER1ST daily statements as separate parameterless updates. A true showInternal
     * runs INTERNAL_USER1ST_DAILY first, and null counts as false. Then direction 0 runs incoming
     * and then outgoing, 1 runs outgoing, 2 runs incoming, and any other value adds nothing. Here
     * 0 means both, unlike the fallback in the other methods. direction must be non-null because
     * == unboxes it.
     */
    @Override
    public void updateUser1stDaily(final Integer direction, final Boolean showInternal) {
        SqlParameterSource namedParameters = new MapSqlParameterSource();

        if (Objects.nonNull(showInternal) && showInternal) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.INTERNAL_USER1ST_DAILY));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.INTERNAL_USER1ST_DAILY.toString(), namedParameters);
        }

        if (direction == 0) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.INCOMING_USER1ST_DAILY));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.INCOMING_USER1ST_DAILY.toString(), namedParameters);

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.OUTGOING_USER1ST_DAILY));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.OUTGOING_USER1ST_DAILY.toString(), namedParameters);
        } else if (direction == 1) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.OUTGOING_USER1ST_DAILY));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.OUTGOING_USER1ST_DAILY.toString(), namedParameters);
        } else if (direction == 2) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("QUERY:: %s", UpdateCallTableSqlStatements.INCOMING_USER1ST_DAILY));
            }
            parameterJdbcTemplate.update(UpdateCallTableSqlStatements.INCOMING_USER1ST_DAILY.toString(), namedParameters);
        }
    }
}
