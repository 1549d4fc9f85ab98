/*
 * Reads and writes dashboard items, their data series, the series' computed values and linked
 * alert definitions in a SQL Server database through Spring JDBC templates, with STATUS 1 marking
 * active rows and STATUS 0 soft-deleted ones. Series queries entered by users carry latest(column
 * - offset) markers. rewriteSQLQuery and setSqlStringAccordingToOffsets turn those markers into a
 * time-window predicate over @LastRunTime and @period, and the rewritten text is stored beside the
 * original. Chart data comes from one generated aggregate query, assembled from a bucket
 * expression, a slice label, a grouping list and a look-back lower bound, each chosen by dateType
 * and period. Deletions cascade from item to series to alert definitions, alert logs and values,
 * and every query and its bound parameters are logged at debug level.
 */
package com.evberex.communicationsuite.repositories.dashboards;

import com.evberex.communicationsuite.models.dashboards.DashboardItem;
import com.evberex.communicationsuite.models.dashboards.DashboardSeries;
import com.evberex.communicationsuite.models.dashboards.Values;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.IDashboardItemRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Holds no per-call state: besides the two injected templates, its fields are SQL fragments that
 * the shown code only reads.
 */
@Repository
public class DashboardItemRepository implements IDashboardItemRepository, LoggerSupport {

    /**
     * Plain template, used only to run the unparameterised validation batch in
     * checkIfSQLQWorksProperly.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Named-parameter template behind every other query; it expands a List bound to :seriesIds
     * into one placeholder per element.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * This fragment and the next, with a factor F between them, form CONVERT(varchar(16),
     * DATEADD(mi, DATEPART(mi, RUNTIME) / F*F, RUNTIME with its minutes zeroed), 120). The result
     * is the minute-precision text of RUNTIME, floored to a multiple of F minutes within its hour.
     */
    private static String dateAddMinuteWithConvert = "CONVERT(varchar(16), DATEADD(mi, DATEPART(mi, RUNTIME) / ";
    private static String dateAddNegativeMinute = ", DATEADD(mi, -DATEPART(mi, RUNTIME), RUNTIME)), 120) ";
    /**
     * Partition columns for day-level buckets; the trailing comma lets the SELECT list continue
     * with VALUE.
     */
    private static String datePartDayMonth = "DATEPART(day, RUNTIME) as day, DATEPART(MONTH, RUNTIME) as month, ";
    /**
     * Partition columns for month-level buckets, used when dateType is 6.
     */
    private static String datePartMonthYear = "DATEPART(month, RUNTIME) as month, DATEPART(year, RUNTIME) as year, ";
    /**
     * Openings of a look-back lower bound. getTimeForAlarmDashboard appends a minute count, the
     * run-time expression and two closing parentheses, so each yields DATEADD(unit, -n,
     * DATEADD(MINUTE, m, t)).
     */
    private static String dateAddHourMinus6 = "DATEADD(hour, -6, DATEADD(MINUTE, ";
    private static String dateAddDayMinus1 = "DATEADD(day, -1, DATEADD(MINUTE, ";
    private static String dateAddDayMinus2 = "DATEADD(day, -2, DATEADD(MINUTE, ";
    private static String dateAddDayMinus3 = "DATEADD(day, -3, DATEADD(MINUTE, ";
    private static String dateAddDayMinus7 = "DATEADD(day, -7, DATEADD(MINUTE, ";
    /**
     * Matches a space, latest, optional spaces and the shortest parenthesised text after it. So '
     * LATEST (EVENTTIME - 5)' is replaced whole, while a marker with no leading space is not
     * matched.
     */
    private static String regex = " latest[ ]*?\\(.*?\\)";

    /**
     * Returns every active item in display order. NOLOCK reads without waiting on writers, so
     * uncommitted rows may appear; an empty table gives an empty list.
     */
    @Override
    public List<DashboardItem> getItemListArray(){
        String query = "SELECT * FROM AlarmDashboardItems WITH(NOLOCK) WHERE STATUS = 1 ORDER BY GRAPHICORDER";
        getLogger().debug("QUERY:: " + query);

        // Columns are copied one to one; getDate returns a java.sql.Date, so the time part of
        // CREATE_DATETIME is dropped.
        return jdbcTemplateNamed.query(query, (resultSet, rowNum) ->
                DashboardItem.builder()
                        .itemId(resultSet.getLong("ID"))
                        .graphicType(resultSet.getString("GRAPHICTYPE"))
                        .period(resultSet.getInt("PERIOD"))
                        .title(resultSet.getString("TITLE"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .createUserId(resultSet.getLong("CREATE_USER"))
                        .createDate(resultSet.getDate("CREATE_DATETIME"))
                        .order(resultSet.getInt("GRAPHICORDER"))
                        .displayUnit(resultSet.getString("DISPLAYUNIT"))
                        .valueType(resultSet.getInt("VALUETYPE"))
                        .build());
    }

    /**
     * Looks up one active item. queryForObject throws EmptyResultDataAccessException when the id
     * is missing or soft-deleted, rather than returning null.
     */
    @Override
    public DashboardItem getItemByID(Integer itemId)  {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("itemID", itemId);

        String query = "SELECT * FROM AlarmDashboardItems WITH(NOLOCK) WHERE STATUS = 1 AND ID = :itemID ORDER BY GRAPHICORDER";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.queryForObject(query, mapParams, (resultSet, rowNum) ->
                DashboardItem.builder()
                        .itemId(resultSet.getLong("ID"))
                        .graphicType(resultSet.getString("GRAPHICTYPE"))
                        .period(resultSet.getInt("PERIOD"))
                        .title(resultSet.getString("TITLE"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .createUserId(resultSet.getLong("CREATE_USER"))
                        .createDate(resultSet.getDate("CREATE_DATETIME"))
                        .order(resultSet.getInt("GRAPHICORDER"))
                        .displayUnit(resultSet.getString("DISPLAYUNIT"))
                        .valueType(resultSet.getInt("VALUETYPE"))
                        .build());

    }

    /**
     * Loads the active series of an item and stamps each with the time from which its next values
     * start; this issues one extra MAX query per series.
     */
    @Override
    public List<DashboardSeries> getDashboardSeries(Long dashboardItemId){

        // A single 'S' requires exactly one fractional-second digit in the runtime text the
        // database returns; any other rendering makes parse throw.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("itemID", dashboardItemId);

        String query = "SELECT DashboardSeries.* FROM DashboardSeries WITH(NOLOCK) WHERE STATUS=1 AND DASHBOARDITEMID= :itemID";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        // CREATE_DATETIME is read with getTime, keeping only its time of day; lastRunTime is
        // filled by the loop below.
        List<DashboardSeries> series = jdbcTemplateNamed.query(query, mapParams, (RowMapper<DashboardSeries>) (resultSet, rowNum) ->
                DashboardSeries.builder()
                        .seriesId(resultSet.getLong("SERIESID"))
                        .dashboardId(resultSet.getLong("DASHBOARDITEMID"))
                        .sqlQuery(resultSet.getString("SQLQUERYSUMMARY"))
                        .sqlQuery2(resultSet.getString("SQLQUERYFORRATIOSUMMARY"))
                        .name(resultSet.getString("NAME"))
                        .offset(resultSet.getInt("OFFSET"))
                        .offset2(resultSet.getInt("OFFSET2"))
                        .createUserId(resultSet.getLong("CREATE_USER"))
                        .createdTime(resultSet.getTime("CREATE_DATETIME"))
                        .build());

        for(DashboardSeries series1 :series) {

            MapSqlParameterSource mapParams1 = new MapSqlParameterSource();
            mapParams1.addValue("seriesID", series1.getSeriesId());

            String query2 = "SELECT MAX(RUNTIME) AS LASTRUNTIME FROM DashboardValues WITH(NOLOCK) WHERE SERIESID = :seriesID";
            getLogger().debug("QUERY:: " + query2);
            getLogger().debug(getParameterString(mapParams1));
            // MAX over zero rows still returns one row holding NULL, so a series with no values
            // yields null here instead of an exception.
            String lastRunTime = jdbcTemplateNamed.queryForObject(query2, mapParams1, String.class);

            // No stored values: start one month back from the current local time.
            if(lastRunTime == null){

                LocalDateTime dateTime = LocalDateTime.now();
                dateTime = dateTime.minusMonths(1);
                series1.setLastRunTime(dateTime);
            }
            else{
                // Resumes one second after the newest stored runtime; for example, text ending
                // 10:15:00.0 becomes 10:15:01.
                series1.setLastRunTime(LocalDateTime.parse(lastRunTime, formatter).plusSeconds(1));
            }
        }

        return series;
    }

    /**
     * Runs the generated aggregate query for a comma-separated list of series ids and maps each
     * group to a Values row with its sum and ratio. A non-null startDate replaces the
     * lastRunTime-based window.
     */
    @Override
    public List<Values> getDashboardValues(String seriesIdList, int dateType, int period, String lastRunTime, String startDate) {

        String query = prepareDashboardValuesQuery(seriesIdList, dateType, period, lastRunTime, startDate);
        MapSqlParameterSource mapParams = prepareDashboardValuesParams(seriesIdList, lastRunTime, startDate);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.query(query, mapParams, (resultSet, rowNum) ->
                Values.builder()
                        .seriesId(resultSet.getLong("SERIESID"))
                        .value(resultSet.getDouble("avgValue"))
                        .ratio(resultSet.getDouble("avgRate"))
                        .runTime(resultSet.getString("RUNTIME"))
                        .build());

    }

    /**
     * Reuses the values query for a single series and keeps only the slice labels, so the x-axis
     * comes back in the same order as the values.
     */
    @Override
    public List<String> getDashboardXAxis(Long id, int dateType, int period, String lastRunTime, String startDate) {

        String query = prepareDashboardValuesQuery(id.toString(), dateType, period, lastRunTime, startDate);
        MapSqlParameterSource mapParams = prepareDashboardValuesParams(id.toString(), lastRunTime, startDate);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.query(query, mapParams, (resultSet, rowNum) ->
                resultSet.getString("slice"));

    }

    /**
     * COUNT(*) always yields exactly one row, so queryForMap returns a one-entry map keyed COUNT.
     * That entry is 0 when there are no active definitions, and the call never throws for an empty
     * match.
     */
    @Override
    public Map<String, Object> getAlarmCount(Long dashboardSeriesId) {

        Map<String, Object> response;

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue( "dashboardSeriesId", dashboardSeriesId);

        String query = "SELECT COUNT(*) AS COUNT FROM AlertDefinitions WITH(NOLOCK) WHERE STATUS = 1 AND DASHBOARDSERIESID = :dashboardSeriesId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        response = jdbcTemplateNamed.queryForMap(query, mapParams);

        return response;
    }

    /**
     * Finds the most severe open alert of a series. The inner query takes the minimum ALERTLEVEL
     * over logs with no RESETTIME; the outer joins keep only active definitions at that level with
     * open logs, ordered by SETTIME so TOP 1 is the earliest raised. The minimum is taken before
     * STATUS is checked, so a lowest level held only by inactive definitions yields no row and a
     * null level.
     */
    @Override
    public Map<String, Object> getAlarmLevel(Long dashboardSeriesId) {
        Map<String, Object> response = new HashMap<>();

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue( "dashboardSeriesId", dashboardSeriesId);

        String query = "SELECT TOP 1 tb.ALERTLEVEL FROM (SELECT MIN(ALERTLEVEL) AS ALERTLEVEL, SERIESID FROM DashboardSeries series " +
                " INNER JOIN AlertDefinitions alert ON series.SERIESID = alert.DASHBOARDSERIESID " +
                " INNER JOIN AlertLogs log ON alert.ID = log.ALERTDEFINITIONID WHERE RESETTIME IS NULL AND SERIESID = :dashboardSeriesId GROUP BY SERIESID) tb"+
                " INNER JOIN DashboardSeries series ON series.SERIESID = tb.SERIESID INNER JOIN AlertDefinitions alert ON alert.ALERTLEVEL = tb.ALERTLEVEL AND alert.DASHBOARDSERIESID = tb.SERIESID "+
                "INNER JOIN AlertLogs log ON alert.ID = log.ALERTDEFINITIONID AND log.RESETTIME IS NULL AND alert.STATUS = 1 " +
                "ORDER BY alert.ALERTLEVEL, log.SETTIME";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
             response = jdbcTemplateNamed.queryForMap(query, mapParams);
        } catch (EmptyResultDataAccessException exception) {
            response.put("ALERTLEVEL", null);
        }
        return response;
    }

    /**
     * Inserts a new active item without supplying CREATE_DATETIME, and returns true when a row was
     * inserted.
     */
    @Override
    public Boolean createDashboardItem(DashboardItem dashboardItem) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("graphicType", dashboardItem.getGraphicType());
        mapParams.addValue("period", dashboardItem.getPeriod());
        mapParams.addValue("description", dashboardItem.getDescription());
        mapParams.addValue("title", dashboardItem.getTitle());
        mapParams.addValue("createUser", dashboardItem.getCreateUserId());
        mapParams.addValue("graphicOrder", dashboardItem.getOrder());
        mapParams.addValue("displayUnit", dashboardItem.getDisplayUnit());
        mapParams.addValue("valueType", dashboardItem.getValueType());
        mapParams.addValue("status", 1);

        String query = "INSERT INTO AlarmDashboardItems(GRAPHICTYPE, PERIOD, DESCRIPTION, TITLE, CREATE_USER, GRAPHICORDER, DISPLAYUNIT, VALUETYPE,STATUS) " +
                "VALUES(:graphicType, :period, :description, :title, :createUser, :graphicOrder, :displayUnit, :valueType, :status)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Integer validation = jdbcTemplateNamed.update(query, mapParams);

        return validation > 0;
    }

    /**
     * Stores a series with both the user's summary SQL and the rewritten SQL, plus the offsets
     * found in its latest() markers. Marker offsets that disagree within a query make
     * rewriteSQLQuery return an empty list, and a parse failure makes it return null. Either way
     * get() throws before the insert runs.
     */
    @Override
    public Boolean createDashboardSeries(DashboardSeries dashboardSeries, Long dashboardId) {

        int offset2 = 0;

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Pass with -1: the offset comparison is skipped, so markers become a window ending
        // exactly at @LastRunTime. This pass's text is the one stored in SQLQUERY.
        ArrayList<Object> rewritedSQLQuery1 = rewriteSQLQuery(dashboardSeries.getSqlQuery(), -1);
        int offset = (int) rewriteSQLQuery(dashboardSeries.getSqlQuery(), -1).get(1);
        String detailedSqlQuery = rewritedSQLQuery1.get(0).toString();
        String detailedSqlQuery2 = "";
        // The ratio query is rewritten with the main offset as previousOffset. For example, main 5
        // and ratio 8 end the ratio window at DATEADD(SECOND, -3, @LastRunTime).
        if(dashboardSeries.getSqlQuery2().length() != 0){
            ArrayList<Object> rewritedSQLQuery2 = rewriteSQLQuery(dashboardSeries.getSqlQuery2(), offset);
            detailedSqlQuery2 = rewritedSQLQuery2.get(0).toString();
            offset2 = (int) rewriteSQLQuery(dashboardSeries.getSqlQuery2(), offset).get(1);
        }
        // The returned offset does not depend on previousOffset, so this pass leaves offset at the
        // main query's marker value; its rewritten text is not stored.
        rewritedSQLQuery1 = rewriteSQLQuery(dashboardSeries.getSqlQuery(), offset2);
        offset = (int) rewritedSQLQuery1.get(1);
        mapParams.addValue("dashboardItemId", dashboardId);
        // Summary columns keep the text as entered, so updateDashboardSeries can rewrite it again
        // against stored offsets.
        mapParams.addValue("sqlQuerySummary", dashboardSeries.getSqlQuery());
        mapParams.addValue("sqlQueryForRatioSummary", dashboardSeries.getSqlQuery2());
        mapParams.addValue("sqlQuery", detailedSqlQuery);
        mapParams.addValue("sqlForRatio", detailedSqlQuery2);
        mapParams.addValue("name", dashboardSeries.getName());
        mapParams.addValue("createUser", dashboardSeries.getCreateUserId());
        mapParams.addValue("status", 1);
        mapParams.addValue("offset", offset);
        mapParams.addValue("offset2", offset2);

        String query = "INSERT INTO DashboardSeries(DASHBOARDITEMID, SQLQUERYSUMMARY, SQLQUERYFORRATIOSUMMARY, SQLQUERY, SQLQUERYFORRATIO," +
                " NAME, CREATE_USER, STATUS, OFFSET, OFFSET2) VALUES(:dashboardItemId, :sqlQuerySummary, :sqlQueryForRatioSummary, :sqlQuery, :sqlForRatio, :name," +
                " :createUser, :status, :offset, :offset2)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Integer validation = jdbcTemplateNamed.update(query, mapParams);

        return validation > 0;
    }

    /**
     * Updates the presentation fields of an active item, including GRAPHICORDER; returns false
     * when no active row has that id.
     */
    @Override
    public Boolean updateDashboardItem(DashboardItem dashboardItem) {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("title", dashboardItem.getTitle());
        mapParams.addValue("graphicOrder", dashboardItem.getOrder());
        mapParams.addValue("description", dashboardItem.getDescription());
        mapParams.addValue("displayUnit", dashboardItem.getDisplayUnit());
        mapParams.addValue("period", dashboardItem.getPeriod());
        mapParams.addValue("dashboardId",dashboardItem.getItemId());

        String query = "UPDATE AlarmDashboardItems SET TITLE = :title, GRAPHICORDER = :graphicOrder, DESCRIPTION= :description, DISPLAYUNIT= :displayUnit, PERIOD= :period"
                + " WHERE ID = :dashboardId AND STATUS = 1";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Integer validation = jdbcTemplateNamed.update(query, mapParams);

        return validation > 0;
    }

    @Override
    public Boolean updateDashboardSeries(DashboardSeries dashboardSeries)  {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        String sql1 = "";
        String sql2 = "";
        int offset1 = 0;
        int offset2 = 0;

        ArrayList<Object> rewritedSQLQuery = rewriteSQLQuery(dashboardSeries.getSqlQuery(), dashboardSeries.getOffset());

        sql1 = rewritedSQLQuery.get(0).toString();
        // Parsing via toString reads the Integer in slot 1. An empty or null result from
        // rewriteSQLQuery throws here, so no update is issued.
        offset1 = Integer.parseInt(rewritedSQLQuery.get(1).toString());

        // A ratio query of zero or one character counts as absent: SQLQUERYFORRATIO is stored
        // empty and OFFSET2 as zero.
        if(dashboardSeries.getSqlQuery2() != null && dashboardSeries.getSqlQuery2().length() > 1) {
            ArrayList<Object> rewritedSQLQuery2 = rewriteSQLQuery(dashboardSeries.getSqlQuery2(), dashboardSeries.getOffset2());
            sql2 = rewritedSQLQuery2.get(0).toString();
            offset2 = Integer.parseInt(rewritedSQLQuery2.get(1).toString());

        }

        mapParams.addValue("name", dashboardSeries.getName());
        mapParams.addValue("sqlQuery", sql1);
        mapParams.addValue("sqlQuerySummary", dashboardSeries.getSqlQuery());
        mapParams.addValue("sqlQueryForRatio", sql2);
        mapParams.addValue("sqlQueryForRatioSummary", dashboardSeries.getSqlQuery2());
        mapParams.addValue("offset", offset1);
        mapParams.addValue("offset2", offset2);
        mapParams.addValue("seriesId", dashboardSeries.getSeriesId());

        String query = "UPDATE DashboardSeries SET NAME = :name, SQLQUERY = :sqlQuery, SQLQUERYSUMMARY = :sqlQuerySummary, SQLQUERYFORRATIO = :sqlQueryForRatio," +
                " SQLQUERYFORRATIOSUMMARY = :sqlQueryForRatioSummary, OFFSET = :offset, OFFSET2 = :offset2 WHERE SERIESID = :seriesId AND STATUS = 1";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Integer validation = jdbcTemplateNamed.update(query, mapParams);

        return validation > 0;
    }

    /**
     * Returns a two-element list of the rewritten SQL and the marker offset. It reads the text
     * after each case-insensitive ' where ', and for a marker such as 'latest(EVENTTIME - 5)'
     * collects column EVENTTIME and offset 5. It returns an empty list when the collected offsets
     * differ, and null when anything throws, such as a marker without '-' or with a non-numeric
     * offset.
     */
    @Override
    public ArrayList<Object> rewriteSQLQuery(String sql, int previousOffset) {

        ArrayList<Object> result = new ArrayList<>();

        try {
            String[] words = sql.split(" from ");

            ArrayList<String> tableNames = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                tableNames.add(words[i].split(" ")[0]);
            }

            words = Pattern.compile(" where ", Pattern.CASE_INSENSITIVE).split(sql);

            ArrayList<String> dateTimeColumnName = new ArrayList<>();
            ArrayList<Integer> offsets = new ArrayList<>();

            // Collect column names and offsets from "latest(column - offset)" expressions
            for (int i = 1; i < words.length; i++) {
                String[] temp = Pattern.compile("latest[ ]*\\(", Pattern.CASE_INSENSITIVE).split(words[i]);
                // Steps by two, so only the 1st, 3rd, 5th and later odd markers after each where
                // contribute a column and offset. Each piece's text up to its first ')' holds
                // 'column - offset'.
                for (int j = 1; j < temp.length; j += 2) {
                    dateTimeColumnName.add(temp[j].substring(0, temp[j].indexOf(")")).split("-")[0].replace(" ", ""));
                    offsets.add(Integer.parseInt(temp[j].substring(0, temp[j].indexOf(")")).split("-")[1].replace(" ", "")));
                }
            }

            // All collected offsets must be equal: with 5 and 7 the method returns an empty list
            // instead of a result.
            if (Boolean.FALSE.equals(offsets.isEmpty())) {
                int tempOffset = offsets.get(0);
                for (int i = 1; i < offsets.size(); i++) {
                    if (tempOffset != offsets.get(i)) {
                        return new ArrayList<>();
                    }
                }
            } else {
                // No markers: a default offset of 0 keeps offsets.get(0) valid below.
                offsets.add(0);
            }

            sql = setSqlStringAccordingToOffsets(sql, offsets, previousOffset, dateTimeColumnName);
            result.add(sql);
            result.add(offsets.get(0));

        } catch ( Exception e ) {
            result = null;
            // The trace goes to standard error rather than the logger, and callers receive null.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks a user query by running it inside IF EXISTS and returns null when it yields at least
     * one row. When it yields none, the IF body is skipped and no value is selected. Any exception
     * is returned as its printed stack trace rather than thrown.
     */
    @Override
    public String checkIfSQLQWorksProperly(String sql) {

        Integer validation;

        try {

            // The SQL text is embedded as is, so it must be a single query that is valid inside
            // EXISTS(...).
            String query = "DECLARE @Result AS INT IF (EXISTS (" + sql + ")) BEGIN SET @Result = 1  SELECT @Result END";
            getLogger().debug("QUERY:: " + query);

            validation = jdbcTemplate.queryForObject(query, Integer.class);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        }

        return validation == 1 ? null : "exception";

    }

    /**
     * Full edit of an item. When the period changes, every series' stored values are removed and
     * its alert definitions soft-deleted, while the series rows stay active. GRAPHICORDER is left
     * unchanged, unlike in the single-argument overload.
     */
    @Override
    public Boolean updateDashboardItem(DashboardItem dashboardItem, Long dashboardId, Integer userId ) {

        // getItem has no STATUS filter, so the old period is read even for a soft-deleted item; an
        // unknown id throws EmptyResultDataAccessException.
        DashboardItem itemsOldVersion = getItem(dashboardId);

        // If period changed older data should delete
        if(itemsOldVersion != null && Boolean.FALSE.equals(Objects.equals(itemsOldVersion.getPeriod(), dashboardItem.getPeriod()))){

            // Timestamp text without fractional seconds, written to DELETEDATETIME of the alert
            // definitions.
            String deleteDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            deleteDashboardItemSeriesData(dashboardId);
            deleteDashboardItemAlerts(dashboardId, userId, deleteDateTime);

        }

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("title", dashboardItem.getTitle());
        mapParams.addValue("description", dashboardItem.getDescription());
        mapParams.addValue("displayUnit", dashboardItem.getDisplayUnit());
        mapParams.addValue("period", dashboardItem.getPeriod());
        mapParams.addValue("dashboardId",dashboardId);

        String query = "UPDATE AlarmDashboardItems SET TITLE = :title, DESCRIPTION = :description, DISPLAYUNIT = :displayUnit, PERIOD = :period"
                + " WHERE ID = :dashboardId AND STATUS = 1";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Integer validation = jdbcTemplateNamed.update(query, mapParams);

        return validation > 0;

    }

    /**
     * Soft-deletes an item after cascading through its active series; each series' alerts, logs
     * and values are closed before the item row is marked. The result reflects only the item
     * update, so it is true even if a series update affected nothing.
     */
    @Override
    public Boolean deleteDashboardItem(Long dashboardId, Integer userId) {

        LocalDateTime dateTime = LocalDateTime.now();
        // Used for the item row only; each series call takes its own timestamp.
        String deleteDateTime = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm:ss.SSS"));

        List<DashboardSeries> seriesList = getUndeletedSeriesIdList(dashboardId);

        for(DashboardSeries series : seriesList){
            deleteDashboardSeries(series.getSeriesId(), userId);
        }

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId",userId);
        mapParams.addValue("deleteDateTime", deleteDateTime);
        mapParams.addValue("dashboardId",dashboardId);

        String query = "UPDATE AlarmDashboardItems SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteDateTime"
                + " WHERE ID = :dashboardId";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Integer validation = jdbcTemplateNamed.update(query, mapParams);

        return validation > 0;
    }

    /**
     * Closes a series in a fixed order. Open alert logs get a RESETTIME, alert definitions get
     * STATUS 0 with user and time, DashboardValues rows are removed outright, and finally the
     * series row is marked. Closing the logs stops getAlarmLevel, which reads only logs with a
     * null RESETTIME, from reporting the series.
     */
    private Boolean deleteDashboardSeries(Long seriesId, Integer userId){

        LocalDateTime dateTime = LocalDateTime.now();
        String deleteDateTime = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm:ss.SSS"));

        resetAlertLogs(seriesId, deleteDateTime);

        deleteDashboardSeriesAlarm(seriesId, userId, deleteDateTime);

        deleteSeriesValues(seriesId);

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId",userId);
        mapParams.addValue("deleteDateTime", deleteDateTime);
        mapParams.addValue("seriesId",seriesId);

        String query = "UPDATE DashboardSeries SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteDateTime"
                + " WHERE SERIESID = :seriesId";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Integer validation = jdbcTemplateNamed.update(query, mapParams);

        return validation > 0;

    }

    /**
     * Marks open logs of every alert definition of the series, active or not, as reset at the
     * delete time; logs already reset keep their earlier RESETTIME.
     */
    private void resetAlertLogs(Long seriesId, String deleteDateTime){

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("seriesId",seriesId);
        mapParams.addValue("deleteDateTime", deleteDateTime);

        String query = "UPDATE AlertLogs SET RESETTIME = :deleteDateTime WHERE ALERTDEFINITIONID IN (SELECT ID FROM AlertDefinitions WHERE DASHBOARDSERIESID = :seriesId) AND RESETTIME IS NULL";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query, mapParams);

    }

    /**
     * Soft-deletes alert definitions for every series of the item, including series already
     * soft-deleted, all stamped with one time.
     */
    private void deleteDashboardItemAlerts(Long dashboardId, Integer userId, String deleteDateTime){


        List<DashboardSeries> seriesList = getSeriesIdList(dashboardId);

        for(DashboardSeries series : seriesList){
            deleteDashboardSeriesAlarm(series.getSeriesId(), userId, deleteDateTime);
        }

    }

    /**
     * Sets STATUS 0 on all definitions of the series without a status filter, so definitions
     * deleted earlier get their user and time overwritten.
     */
    private void deleteDashboardSeriesAlarm(Long seriesId, Integer userId, String deleteDateTime){

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("seriesId",seriesId);
        mapParams.addValue("userId",userId);
        mapParams.addValue("deleteDateTime", deleteDateTime);

        String query = "UPDATE AlertDefinitions SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteDateTime WHERE DASHBOARDSERIESID = :seriesId";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query, mapParams);

    }

    /**
     * Hard-deletes stored values for all series of the item. It returns false if any series had no
     * rows to delete, so false does not by itself mean a database error, and an item with no
     * series returns true.
     */
    @Override
    public Boolean deleteDashboardItemSeriesData(Long dashboardId){

        List<DashboardSeries> seriesList = getSeriesIdList(dashboardId);
        Boolean validation = true;

        for(DashboardSeries series : seriesList){
            if(Boolean.FALSE.equals(deleteSeriesValues(series.getSeriesId()))){
                validation = false;
            }
        }

        return validation;
    }

    /**
     * Ids of all series of an item regardless of STATUS; only seriesId is filled in each object.
     */
    private List<DashboardSeries> getSeriesIdList(Long dashboardId){

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("dashboardId",dashboardId);

        String query = "SELECT SERIESID FROM DashboardSeries WITH(NOLOCK) WHERE DASHBOARDITEMID = :dashboardId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query, mapParams, (RowMapper<DashboardSeries>) (resultSet, rowNum) ->
                DashboardSeries.builder()
                        .seriesId(resultSet.getLong("SERIESID"))
                        .build());

    }

    /**
     * Same as getSeriesIdList but limited to active series, so deleteDashboardItem does not
     * re-stamp series deleted earlier.
     */
    private List<DashboardSeries> getUndeletedSeriesIdList(Long dashboardId){

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("dashboardId",dashboardId);

        String query = "SELECT SERIESID FROM DashboardSeries WITH(NOLOCK) WHERE DASHBOARDITEMID = :dashboardId AND STATUS = 1";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query, mapParams, (RowMapper<DashboardSeries>) (resultSet, rowNum) ->
                DashboardSeries.builder()
                        .seriesId(resultSet.getLong("SERIESID"))
                        .build());

    }

    /**
     * Physical delete; returns true only when at least one row was removed.
     */
    private Boolean deleteSeriesValues(Long seriesId){

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("seriesId",seriesId);

        String query = "DELETE FROM DashboardValues WHERE SERIESID = :seriesId ";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Integer validation = jdbcTemplateNamed.update(query, mapParams);
        return validation > 0;
    }

    /**
     * Unlike getItemByID, reads the item whatever its STATUS, and throws
     * EmptyResultDataAccessException when the id does not exist.
     */
    private DashboardItem getItem(Long dashboardId){

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("dashboardId",dashboardId);

        String query = "SELECT * FROM AlarmDashboardItems WITH(NOLOCK) WHERE ID = :dashboardId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.queryForObject(query, mapParams, (resultSet, rowNum) ->
                DashboardItem.builder()
                        .itemId(resultSet.getLong("ID"))
                        .graphicType(resultSet.getString("GRAPHICTYPE"))
                        .period(resultSet.getInt("PERIOD"))
                        .title(resultSet.getString("TITLE"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .createUserId(resultSet.getLong("CREATE_USER"))
                        .createDate(resultSet.getDate("CREATE_DATETIME"))
                        .order(resultSet.getInt("GRAPHICORDER"))
                        .displayUnit(resultSet.getString("DISPLAYUNIT"))
                        .valueType(resultSet.getInt("VALUETYPE"))
                        .build());

    }

    /**
     * Builds the chart query. The inner SELECT labels each DashboardValues row with a bucket:
     * slice text, or day/month or month/year columns. The outer SELECT sums VALUE and VALUE2 per
     * bucket, series and RUNTIME. Series ids and the time bound stay as named parameters filled by
     * prepareDashboardValuesParams, and seriesIdList itself never enters the text.
     */
    private String prepareDashboardValuesQuery(String seriesIdList, int dateType, int period, String lastRunTime, String startDate) {

        StringBuilder query = new StringBuilder();
        String partitionString = preparePartitionString(dateType, period);
        String dateTypeString = prepareDateTypeString(period,dateType);
        String selectDayType = prepareSelectDayTypeString(period, dateType);

        // Only the CONVERT bucket expression needs an alias; the day/month and month/year
        // fragments already end in named columns and a comma.
        String fromDayType = ((period != 1440) && (dateType < 4))? " as slice, " : "";

        // A non-null startDate fixes the lower bound; otherwise it is a look-back window derived
        // from the :lastRunTime parameter. For example, dateType 1 and period 60 give
        // DATEADD(hour, -6, DATEADD(MINUTE, 30, :lastRunTime)), five and a half hours back.
        String alarmDashboardTime = (startDate != null) ? "> = :startDate"
                : "> " + getTimeForAlarmDashboard(dateType, period, ":lastRunTime");

        // avgRate is 100 when only VALUE2 sums to zero, 0 when both sums are zero, and
        // SUM(VALUE)/SUM(VALUE2) otherwise, for example 30 over 60. The two zero cases keep the
        // division from running with a zero divisor.
        query.append("SELECT SERIESID, RUNTIME, ").append(selectDayType).append(" SUM(VALUE) AS avgValue, ")
                .append("CASE WHEN SUM(VALUE2) = 0 AND SUM(VALUE) != 0 THEN 100 ELSE CASE WHEN SUM(VALUE2) = 0 ")
                .append("AND SUM(VALUE) = 0 THEN 0 ELSE ((SUM(VALUE) / SUM(VALUE2))) END END avgRate")
                .append(" FROM (SELECT ").append(partitionString).append(fromDayType)
                .append(" VALUE, VALUE2 , SERIESID, RUNTIME ").append(" FROM DashboardValues WITH(NOLOCK) ")
                .append(" WHERE SERIESID IN (:seriesIds) AND RUNTIME ").append(alarmDashboardTime)
                .append(") AS data ").append(" GROUP BY ").append(dateTypeString).append(", ")
                .append(" SERIESID, RUNTIME ").append(" ORDER BY SERIESID, ").append(dateTypeString).append(" ASC");

        return query.toString();
    }

    /**
     * Turns '1, 2,,3' into [1, 2, 3]: entries are trimmed and blanks skipped, and a non-numeric
     * entry throws NumberFormatException. Both time parameters are always bound, though the query
     * references only one of them.
     */
    private MapSqlParameterSource prepareDashboardValuesParams(String seriesIdList, String lastRunTime, String startDate) {
        List<Long> seriesIds = Arrays.stream(seriesIdList.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toList());

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("seriesIds", seriesIds);
        mapParams.addValue("lastRunTime", lastRunTime);
        mapParams.addValue("startDate", startDate);
        return mapParams;
    }

    /**
     * Returns the window's lower bound as SQL text in the form DATEADD(unit, -n, DATEADD(MINUTE,
     * m, t)). The span n and its unit widen with dateType and period, and m is usually period/2.
     * For example, dateType 2 with period 10 gives m of 30, so the bound is one day minus 30
     * minutes before t; unlisted periods fall to each block's default.
     */
    private static String getTimeForAlarmDashboard(int dateType, int period, String lastRunTime) {
        StringBuilder dateTimeString= new StringBuilder();
        String fifteenMin = " 15, ";
        String thirtyMin = " 30, ";
        String oneHour= " 60, ";

        switch(dateType) {
            // dateType 1: the look-back grows from 1 hour for unlisted periods to 7 days for
            // period 1440.
            case 1:
                switch(period) {
                    case 30:
                        dateTimeString.append("DATEADD(hour, -3, DATEADD(MINUTE, ").append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 60:
                        dateTimeString.append(dateAddHourMinus6).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 240:
                        dateTimeString.append(dateAddDayMinus1).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 480:
                        dateTimeString.append(dateAddDayMinus2).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 720:
                        dateTimeString.append(dateAddDayMinus3).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 1440:
                        dateTimeString.append(dateAddDayMinus7).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    default:
                        dateTimeString.append("DATEADD(hour, -1, DATEADD(MINUTE, ").append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                }
                break;
            // dateType 2: period 10 uses a fixed 30-minute shift; the other listed periods shift
            // by period/2, and 30 gives 15 either way.
            case 2:
                switch(period) {
                    case 10:
                        dateTimeString.append(dateAddDayMinus1 + thirtyMin + lastRunTime + "))");
                        break;
                    case 30:
                        dateTimeString.append(dateAddDayMinus1 + fifteenMin + lastRunTime + "))");
                        break;
                    case 60:
                        dateTimeString.append(dateAddHourMinus6).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 240:
                        dateTimeString.append(dateAddDayMinus1).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 480:
                        dateTimeString.append(dateAddDayMinus2).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 720:
                        dateTimeString.append(dateAddDayMinus3).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 1440:
                        dateTimeString.append(dateAddDayMinus7).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    default:
                        dateTimeString.append(dateAddHourMinus6 + thirtyMin + lastRunTime + "))");
                        break;
                }
                break;
            // dateType 3: periods up to 60 and unlisted ones go one day back with a fixed
            // 60-minute shift.
            case 3:
                switch(period) {
                    case 10:
                        dateTimeString.append(dateAddDayMinus1 + oneHour + lastRunTime + "))");
                        break;
                    case 30:
                        dateTimeString.append(dateAddDayMinus1 + oneHour + lastRunTime + "))");
                        break;
                    case 60:
                        dateTimeString.append(dateAddDayMinus1 + oneHour + lastRunTime + "))");
                        break;
                    case 240:
                        dateTimeString.append(dateAddDayMinus1).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 480:
                        dateTimeString.append(dateAddDayMinus2).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 720:
                        dateTimeString.append(dateAddDayMinus3).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    case 1440:
                        dateTimeString.append(dateAddDayMinus7).append((period / 2)).append(", ").append(lastRunTime).append("))");
                        break;
                    default:
                        dateTimeString.append(dateAddDayMinus1 + oneHour + lastRunTime + "))");
                        break;
                }
                break;
            // dateType 4 spans 7 days, 5 one month, and any other value six months, each
            // independent of period except for the period/2 shift.
            case 4:
                dateTimeString.append(dateAddDayMinus7 ).append((period / 2)).append(", ").append(lastRunTime).append("))");
                break;
            case 5:
                dateTimeString.append("DATEADD(month, -1, DATEADD(MINUTE, ").append((period / 2)).append(", ").append(lastRunTime).append("))");
                break;
            default:
                dateTimeString.append("DATEADD(month, -6, DATEADD(MINUTE, ").append((period / 2)).append(", ").append(lastRunTime).append("))");
                break;
        }
        return dateTimeString.toString();
    }

    /**
     * Chooses how rows are bucketed. Day/month columns serve period 1440 with dateType 1 to 3, and
     * dateTypes 4 and 5; month/year serves dateType 6; otherwise a minute factor F feeds the
     * CONVERT expression. For example, F of 15 maps 10:47 to 10:45, since 47/15*15 is 45 in
     * integer arithmetic. With F of 60 or more the quotient is always 0, so rows fall on the start
     * of their hour.
     */
    private String preparePartitionString(int dateType, int period){

        StringBuilder partitionString = new StringBuilder();
        int multiplyFactor = 0;

        if((dateType == 1 && period == 1440) || (dateType == 2 && period == 1440) || (dateType == 3 && period == 1440)
                || dateType == 4 || dateType == 5){

            partitionString.append(datePartDayMonth);

        } else if ( dateType == 1 ) {

            multiplyFactor = period;

        } else if (dateType == 2){

            // Buckets of at least 30 minutes: period 10 becomes 30, while period 60 stays 60.
            multiplyFactor = Math.max(period, 30);

        } else if (dateType == 3 && period <= 240){

            multiplyFactor = 60;

        } else if (dateType == 3 && period <= 720){

            multiplyFactor = period;

        } else if (dateType == 6){

            partitionString.append(datePartMonthYear);

        }

        // Empty only when no column fragment was chosen above.
        if(partitionString.length() < 1){
            partitionString.append(dateAddMinuteWithConvert).append(multiplyFactor).append("*").append(multiplyFactor).append(dateAddNegativeMinute);
        }

        return partitionString.toString();
    }

    /**
     * The outer SELECT's slice column is built from day and month, or month and year, when those
     * partition columns exist; otherwise it is the slice alias from the inner query. dateType 6
     * always gives month/year.
     */
    private String prepareSelectDayTypeString(int period, int dateType){

        if((period == 1440) || (dateType == 4) || (dateType == 5)){
            if( dateType == 6 )
                return "CONCAT(month, '/', year) AS slice,";
            else
                return "CONCAT(day, '/', month) AS slice,";
        }

        if( dateType == 6 )
            return "CONCAT(month, '/', year) AS slice,";
        else
            return "slice,";
    }

    /**
     * Grouping and ordering key that matches prepareSelectDayTypeString; for example, period 1440
     * with dateType 1 groups and orders by month, then day.
     */
    private String prepareDateTypeString(int period, int dateType){

        if((period == 1440) || (dateType == 4) || (dateType == 5)) {
            if( dateType == 6 )
                return "year, month";
            else
                return " month, day";
        }

        if( dateType == 6 )
            return "year, month";
        else
            return "slice";
    }

    private String setSqlStringAccordingToOffsets(String query, ArrayList<Integer> offsets, int previousOffset, ArrayList<String> dateTimeColumnName){
        if( (offsets.get(0) != previousOffset) && (previousOffset != -1) ){
            query = Pattern.compile(regex,Pattern.CASE_INSENSITIVE).matcher(query)
                    .replaceAll(" @datetime between DATEADD(minute, -@period, "+
                            ((offsets.get(0) > previousOffset)? " DATEADD(SECOND, -" + (offsets.get(0) - previousOffset) + ", @LastRunTime)" : "@LastRunTime" )+
                            ") AND "+ ((offsets.get(0) > previousOffset)? " DATEADD(SECOND, -" + (offsets.get(0) - previousOffset) + ", @LastRunTime)" : "@LastRunTime" ));

        }else {
            query = Pattern.compile(regex,Pattern.CASE_INSENSITIVE).matcher(query)
                    .replaceAll(" @datetime between DATEADD(minute, -@period, @LastRunTime) AND @LastRunTime ");
        }
        // String.replace swaps every occurrence, so the first pass puts the first collected column
        // into all @datetime slots and later passes find none. Any @offset token in the caller's
        // SQL becomes the marker offset.
        for( int i=0 ; i < dateTimeColumnName.size() ; i++){
            query = query.replace( "@datetime", dateTimeColumnName.get(i) );
            query = query.replace( "@offset", offsets.get(0).toString() );
        }

        return query;
    }

    /**
     * Constructor injection; both templates are assigned once here and are not checked for null.
     */
    public DashboardItemRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate jdbcTemplateNamed) {
        this.jdbcTemplate = jdbcTemplate;
        this.jdbcTemplateNamed = jdbcTemplateNamed;
    }
}
