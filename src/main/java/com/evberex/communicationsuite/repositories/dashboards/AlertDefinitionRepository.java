/*
 * Reads alert logs and series names for the alarm dashboard from DashboardSeries,
 * AlertDefinitions, AlertLogs and AlarmDashboardItems. Each of the three log readers appends to a
 * fixed SELECT a WHERE or AND tail made by a protected builder from the request's series and
 * level, and runs it through the plain JdbcTemplate. The series is a free-text name filter for
 * current and past logs but a JSON list of ids for the per-series query, and the level is always
 * parsed to a long first. Only the series name search binds its filter, through the named
 * template.
 */
package com.evberex.communicationsuite.repositories.dashboards;

import com.evberex.communicationsuite.models.dashboards.AlertRequest;
import com.evberex.communicationsuite.models.dashboards.Log;
import com.evberex.communicationsuite.models.dashboards.Series;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.IAlertDefinitionRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AlertDefinitionRepository implements IAlertDefinitionRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public AlertDefinitionRepository(final JdbcTemplate jdbcTemplate,
                                     final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    /**
     * @return List of CurrentAlertLogs
     */
    @Override
    public ArrayList<Log> getAlertLogArray(final AlertRequest log) {

        // Derived table tb keeps, for each series with unreset logs, the lowest ALERTLEVEL among
        // them; joining back on that level and series picks the matching definitions, their logs
        // and the item title for NAME, so a series with unreset logs at levels 2 and 3 yields only
        // level 2 rows.
        final String query = "SELECT tb.SERIESID, series.NAME + ' / ' + item.TITLE AS NAME, tb.ALERTLEVEL, alert.SUBJECT,alert.BODY, log.SETTIME " +
                "FROM (SELECT MIN(ALERTLEVEL) AS ALERTLEVEL, SERIESID FROM DashboardSeries series " +
                "INNER JOIN AlertDefinitions alert ON series.SERIESID = alert.DASHBOARDSERIESID " +
                "INNER JOIN AlertLogs log ON alert.ID = log.ALERTDEFINITIONID " +
                "WHERE RESETTIME IS NULL " +
                "GROUP BY SERIESID) tb " +
                "INNER JOIN DashboardSeries series ON series.SERIESID = tb.SERIESID " +
                "INNER JOIN AlertDefinitions alert ON alert.ALERTLEVEL = tb.ALERTLEVEL AND alert.DASHBOARDSERIESID = tb.SERIESID " +
                "INNER JOIN AlarmDashboardItems item ON series.DASHBOARDITEMID = item.ID " +
                "INNER JOIN AlertLogs log ON alert.ID = log.ALERTDEFINITIONID " +
                buildWhereClause(log) + " ";

        getLogger().debug("QUERY:: " + query);
        final List<Log> logs = jdbcTemplate.query(query, (rs, rowNo) -> new Log(
                rs.getLong("SERIESID"),
                rs.getString("NAME"),
                rs.getInt("ALERTLEVEL"),
                rs.getString("SUBJECT"),
                rs.getString("SETTIME")
        ));

        // Drop the following entry of the same series when its alert level is higher
        for (int i = 0; i < logs.size() - 1; i++) {
            int j = i + 1;
            // Only neighbouring entries are compared, which relies on the level then set time
            // ordering from buildWhereClause; entries (series 4, getAlertDegree 1) then (series 4,
            // getAlertDegree 2) keep only the first.
            if (logs.get(i).getSeriesId().equals(logs.get(j).getSeriesId())) {
                if (logs.get(i).getAlertDegree() < logs.get(j).getAlertDegree()) {
                    logs.remove(logs.get(j));
                }
            }
        }

        // The cast relies on JdbcTemplate.query returning an ArrayList, as its row mapper
        // extractor does.
        final ArrayList<Log> logList = (ArrayList<Log>) logs;

        return logList;

    }

    /**
     * @return List of PastAlertLogs
     */
    @Override
    public ArrayList<Log> getPastAlertLogArray(final AlertRequest log) {
        // Returns logs whether reset or not; isColored is 0 when the log has a RESETTIME or its
        // definition has STATUS 0, else 1.
        final String query = "SELECT series.SERIESID, series.NAME , alert.ALERTLEVEL  ,alert.SUBJECT , " +
                "alert.STATUS, logs.SETTIME ,logs.RESETTIME, CASE WHEN RESETTIME IS NOT NULL OR alert.STATUS = 0 THEN 0 ELSE 1 END AS isColored FROM DashboardSeries series " +
                "INNER JOIN AlertDefinitions alert ON series.SERIESID = alert.DASHBOARDSERIESID " +
                "INNER JOIN AlarmDashboardItems item ON series.DASHBOARDITEMID = item.ID " +
                "INNER JOIN AlertLogs logs ON alert.ID = logs.ALERTDEFINITIONID " +
                buildWhereClausePastLogs(log) + " ";
        getLogger().debug("QUERY:: " + query);
        final List<Log> logs = jdbcTemplate.query(query, (rs, rowNo) -> new Log(
                rs.getLong("SERIESID"),
                rs.getString("NAME"),
                rs.getInt("ALERTLEVEL"),
                rs.getString("SUBJECT"),
                rs.getString("SETTIME"),
                rs.getInt("isColored"),
                rs.getString("RESETTIME")
        ));

        final ArrayList<Log> logList = (ArrayList<Log>) logs;
        return logList;
    }

    /**
     * @return List of AlertLogs of the given series
     */
    @Override
    public ArrayList<Log> getSeriesAlertLogArray(final AlertRequest log, final Integer seriesId) {
        // seriesId is appended as a number and the query already holds a WHERE, so the tail from
        // buildWhereClauseId starts with AND.
        final String query = "SELECT series.SERIESID, series.NAME , alert.ALERTLEVEL  ,alert.SUBJECT , logs.SETTIME, logs.RESETTIME, CASE WHEN RESETTIME IS NOT NULL OR alert.STATUS = 0 THEN 0 ELSE 1 END AS isColored FROM DashboardSeries series " +
                "INNER JOIN AlertDefinitions alert ON series.SERIESID = alert.DASHBOARDSERIESID " +
                "INNER JOIN AlertLogs logs ON alert.ID = logs.ALERTDEFINITIONID " +
                "WHERE alert.STATUS=1 AND series.SERIESID = " + seriesId +
                " " + buildWhereClauseId(log) + " ";
        getLogger().debug("QUERY:: " + query);
        final List<Log> logs = jdbcTemplate.query(query, (rs, rowNo) -> new Log(
                rs.getLong("SERIESID"),
                rs.getString("NAME"),
                rs.getInt("ALERTLEVEL"),
                rs.getString("SUBJECT"),
                rs.getString("SETTIME"),
                rs.getInt("isColored"),
                rs.getString("RESETTIME")
        ));

        final ArrayList<Log> logList = (ArrayList<Log>) logs;
        return logList;
    }

    @Override
    public ArrayList<Series> getSeriesNameList(String filter) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        String sql;
        // A null, empty or "-1" filter returns the first 20 active series by name; any other
        // filter is wrapped as %filter%, bound, and returns all matches.
        if (filter != null && !filter.equals("") && Boolean.FALSE.equals(filter.equals("-1"))) {
            // The SQL_Latin1_General_CP1_CI_AI collation makes LIKE ignore case and accents, so
            // 'cafe' matches 'Café'.
            sql = "SELECT DISTINCT series.NAME AS NAME,series.SERIESID AS SERIESID" +
                    " FROM DashboardSeries series" +
                    " WHERE NAME LIKE :filter COLLATE SQL_Latin1_General_CP1_CI_AI AND series.STATUS = 1" +
                    " ORDER BY series.NAME ASC";
            filter = "%".concat(filter).concat("%");
            map.addValue("filter", filter);

        } else {
            sql = "SELECT DISTINCT TOP 20 series.NAME AS NAME,series.SERIESID AS SERIESID FROM DashboardSeries series" +
                    " WHERE NAME LIKE '%%' COLLATE SQL_Latin1_General_CP1_CI_AI AND series.STATUS = 1" +
                    " ORDER BY series.NAME ASC ";
        }

        getLogger().debug("QUERY:: " + sql);
        final List<Series> series = namedParameterJdbcTemplate.query(sql, map, (rs, rowno) -> new Series(
                rs.getLong("SERIESID"),
                rs.getString("NAME")
        ));
        final ArrayList<Series> seriesList = (ArrayList<Series>) series;
        return seriesList;
    }

    /**
     * Builds the tail for getAlertLogArray: a series becomes a case- and accent-insensitive
     * substring match on item title or series name, a level adds an exact ALERTLEVEL test, and the
     * tail always ends by keeping unreset logs of STATUS 1 definitions ordered by level, then set
     * time.
     */
    protected String buildWhereClause(final AlertRequest log) {
        final StringBuilder sql = new StringBuilder();
        sql.append(" ");
        if (Objects.nonNull(log.getSeries())) {
            // Quotes are doubled so the value stays inside the SQL string literal
            final String escapedSeries = String.valueOf(log.getSeries()).replace("'", "''");
            sql.append("WHERE");
            // For series O'Brien the literal becomes '%O''Brien%', which SQL reads back as
            // O'Brien.
            sql.append(" ((LOWER(CAST(item.TITLE as NVarchar(MAX))) like LOWER(CAST('%").append(escapedSeries)
                    .append("%' as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            sql.append("OR ");
            sql.append(" (LOWER(CAST(series.NAME as NVarchar(MAX))) like LOWER(CAST('%").append(escapedSeries)
                    .append("%' as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI)) ");
        }
        if (Objects.nonNull(log.getLevel())) {
            sql.append(" AND alert.ALERTLEVEL = ").append(parseLevel(log)).append(" ");
        }
        sql.append(" AND log.RESETTIME IS NULL AND alert.STATUS = 1 ORDER BY alert.ALERTLEVEL, log.SETTIME ");

        return sql.toString();
    }

    /**
     * Builds the tail for getPastAlertLogArray: with no series it keeps only STATUS 1 definitions;
     * with a series it matches title or name as buildWhereClause does but tests no alert.STATUS,
     * so logs of inactive definitions come back with isColored 0.
     */
    protected String buildWhereClausePastLogs(final AlertRequest log) {
        final StringBuilder sql = new StringBuilder();
        sql.append(" ");
        if (Objects.isNull(log.getSeries())) {
            sql.append(" WHERE alert.STATUS = 1");
        }
        if (Objects.nonNull(log.getSeries())) {
            // Quotes are doubled so the value stays inside the SQL string literal
            final String escapedSeries = String.valueOf(log.getSeries()).replace("'", "''");
            sql.append("WHERE");
            sql.append(" ((LOWER(CAST(item.TITLE as NVarchar(MAX))) like LOWER(CAST('%").append(escapedSeries)
                    .append("%' as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            sql.append("OR ");
            sql.append(" (LOWER(CAST(series.NAME as NVarchar(MAX))) like LOWER(CAST('%").append(escapedSeries)
                    .append("%' as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI)) ");
        }
        // A level whose text is empty is skipped, while a blank non-empty value such as ' '
        // reaches parseLevel, trims to '' and throws NumberFormatException.
        if (Objects.nonNull(log.getLevel()) && Boolean.FALSE.equals(log.getLevel().toString().equals(""))) {
            sql.append(" AND alert.ALERTLEVEL = ").append(parseLevel(log)).append(" ");
        }
        sql.append(" ORDER BY logs.SETTIME");

        return sql.toString();
    }

    /**
     * series holds a JSON array of objects with a "value" id. For example,
     * [{"value":3},{"value":7}] gives " AND (series.SERIESID = 3 OR series.SERIESID = 7)". optLong
     * yields 0 when "value" is missing or not numeric.
     */
    protected String buildWhereClauseId(final AlertRequest log) {

        final StringBuilder sql = new StringBuilder();
        sql.append(" ");

        if (Objects.nonNull(log.getSeries())) {
            // The series must parse as a JSON array or JSONArray throws JSONException; an empty
            // array adds no id condition.
            final JSONArray seriesArray = new JSONArray(log.getSeries());
            if (seriesArray.length() > 0) {
                // The ids are wrapped in parentheses so the AND with alert.STATUS=1 covers all of
                // them.
                sql.append(" AND (");
                int count = 0;
                for (Object items : seriesArray) {
                    // Each element is rebuilt from its text as a JSONObject, so a non-object
                    // element such as 5 throws JSONException.
                    final JSONObject object = new JSONObject(items.toString());
                    sql.append(" series.SERIESID = ").append(object.optLong("value")).append(" ");
                    // OR follows every id but the last: with three ids count runs 0, 1, 2 and
                    // length minus count is 3, 2, 1, so only the third gets no OR.
                    if (seriesArray.length() > 1) {
                        if (seriesArray.length() - count != 1) {
                            sql.append(" OR ");
                        }
                    }
                    count++;
                }
                sql.append(") ");
            }
        }

        if (log.getLevel() != null) {
            if (!log.getLevel().toString().equals("")) {
                sql.append(" AND alert.ALERTLEVEL = ").append(parseLevel(log)).append(" ");
            }
        }
        sql.append(" ORDER BY alert.ALERTLEVEL");

        return sql.toString();
    }

    /**
     * Trims the level's text and parses it, so ' 2 ' gives 2 and a non-numeric level throws
     * NumberFormatException; the SQL receives this number, not the raw text.
     */
    private long parseLevel(final AlertRequest log) {
        return Long.parseLong(log.getLevel().toString().trim());
    }

}
