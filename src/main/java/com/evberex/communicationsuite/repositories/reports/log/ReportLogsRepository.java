/*
 * Reads and writes request-log rows in the NewReportingLogs table through Spring named-parameter
 * JDBC, joining Users to show each user's name. Counting and listing share two filter sources.
 * ReportLogsFilter supplies a clause string, and getValueFilterString appends duration and
 * response-size ranges while binding its values into the same MapSqlParameterSource that is later
 * passed to the query. getLogList labels each row with a type from a CASE whose texts come from a
 * ResourceBundle, then orders and pages the result. Rows are written one at a time by
 * insertPageLog or in batched multi-statement scripts by insertStarlingLogs, and the remaining
 * methods look up single values by id.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.ReportLogsFilter;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.StarlingReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IReportLogsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; both JDBC templates arrive through the constructor.
 */
@Repository
public class ReportLogsRepository implements IReportLogsRepository, LoggerSupport {

    /**
     * Every query and insert in this class runs through this named-parameter template.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;


    // query part
    private final StringBuilder queryStart = new StringBuilder().append("SELECT nrl.ID AS ID, " +
            "nrl.USERID AS USERID," +
            " nrl.USERNAME AS USERNAME," +
            " ISNULL (us.FIRSTNAME, '')+' '+ISNULL (us.LASTNAME, '') AS FULLNAME," +
            " nrl.URL AS URL," +
            " nrl.LOGDATE AS LOGDATE," +
            " nrl.URL_PARAM AS URLPARAM," +
            " nrl.RIGHTS AS RIGHTS," +
            " nrl.DURATION AS DURATION," +
            " nrl.HTTPSTATUS AS HTTPSTATUS," +
            " nrl.LENGTH AS RESPONSESIZE, " +
            "nrl.IPADDRESS AS IPADDRESS," +
            " nrl.METHOD AS METHOD," +
            "CASE" +
            " WHEN nrl.URL LIKE '%.export%' " +
            "THEN :export " +
            "WHEN nrl.METHOD='POST' AND " +
            "(URL LIKE '%settings%' OR URL like 'report.favourite' OR URL like '%comparison%' OR URL like '%summary%' OR URL like '%custom-dashboard%' OR URL " +
            "like '%scheduled%') AND nrl.URL NOT LIKE '%list%' AND nrl.URL NOT LIKE '%export%' AND " +
            "nrl.URL NOT LIKE '%.get' " +
            "THEN :insert " +
            "WHEN " +
            "(nrl.URL LIKE '%report%' AND URL NOT LIKE '%export%' AND nrl.METHOD!= 'PUT' AND nrl.METHOD!='DELETE') OR " +
            "(nrl.METHOD='PUT' AND nrl.URL LIKE '%settings.pbx%')" +
            " THEN " +
            ":report " +
            "WHEN " +
            " nrl.URL NOT LIKE '%close%' AND nrl.METHOD='DELETE' " +
            "THEN :delete " +
            "WHEN " +
            "nrl.METHOD='PUT' AND nrl.URL NOT LIKE '%settings.pbx%' " +
            "THEN :update " +
            "WHEN " +
            "nrl.URL LIKE " +
            "'user.%' " +
            "THEN :login " +
            "WHEN (" +
            "(nrl.METHOD='GET' AND nrl.URL LIKE 'settings%' AND nrl.URL NOT LIKE '%export%' AND nrl.URL NOT LIKE '%.get') OR " +
            "(nrl.METHOD='POST' AND nrl.URL LIKE '%settings%' AND " +
            "nrl.URL LIKE ('%list%')) OR (nrl.URL='settings.personnel.mobile'))" +
            " THEN :settings " +
            "WHEN nrl.URL LIKE '%mobile%' AND URL NOT LIKE 'settings.%' " +
            "THEN :mobile " +
            "ELSE :other " +
            "END AS TYPE," +
            " CASE WHEN DATALENGTH(nrl.PARAMETERS)<3 OR nrl.PARAMETERS IS NULL THEN 'empty' ELSE 'full' END AS PARAMETER," +
            " CASE WHEN DATALENGTH(nrl.RESPONSE)<3 OR nrl.RESPONSE IS NULL THEN 'empty' ELSE 'full' END AS RESPONSE " +
            "FROM NewReportingLogs nrl INNER JOIN Users us ON nrl.USERID = us.USERID");


    /**
     * Counts matching rows and sums their DURATION and LENGTH columns, using the same filters as
     * getLogList but without paging or ordering. The value-filter fragment starts with AND, so it
     * extends the condition opened by the ReportLogsFilter clause. The type labels are not bound
     * here because this query has no CASE.
     */
    @Override
    public CountsOfReports getCount(ReportLogsReportRequest request) {
        ReportLogsFilter clauses = new ReportLogsFilter();
        MapSqlParameterSource params = new MapSqlParameterSource();
        // concat binds to the last literal before the + operators apply, which gives the same
        // string as plain concatenation.
        String query = "SELECT COUNT(*) AS COUNT, SUM(DURATION) AS DURATION, "
                + "SUM(LENGTH) AS RESPONSE "
                + "FROM NewReportingLogs nrl INNER JOIN Users us ON nrl.USERID = us.USERID "
                .concat(clauses.getClauseString(request).toString()).concat(getValueFilterString(request, params).toString());
        // Logs the SQL with its placeholders, not the bound values.
        getLogger().debug("QUERY:: " + query);
        // An aggregate without GROUP BY returns exactly one row, so queryForObject finds a row
        // even when nothing matches. In that case the SUMs are SQL NULL, and getLong reads them as
        // 0.
        return this.parameterJdbcTemplate.queryForObject(query, params, (rs, row) -> CountsOfReports
                .builder()
                .rCount(rs.getLong("COUNT"))
                .totalDuration(rs.getLong("DURATION"))
                .responseSize(rs.getLong("RESPONSE")).build());
    }

    /**
     * Binds the nine type labels that the CASE in queryStart needs, then runs the filtered,
     * ordered and paged query. For example, a row whose URL contains ".export" gets the bundle's
     * "Export" text as its TYPE. A missing key makes getString throw MissingResourceException
     * before any SQL runs.
     */
    @Override
    public List<ReportLogs> getLogList(ReportLogsReportRequest request, ResourceBundle bundle) {

        MapSqlParameterSource params = new MapSqlParameterSource();

        // Keys are looked up exactly as written, including their mixed case ("Mobile" but
        // "delete"), and each value is bound under the placeholder name used in the CASE.
        params.addValue("mobile", bundle.getString("Mobile"));
        params.addValue("export", bundle.getString("Export"));
        params.addValue("report", bundle.getString("Report"));
        params.addValue("delete", bundle.getString("delete"));
        params.addValue("update", bundle.getString("update"));
        params.addValue("login", bundle.getString("Login"));
        params.addValue("settings", bundle.getString("Settings"));
        params.addValue("insert", bundle.getString("insert"));
        params.addValue("other", bundle.getString("Other"));


        // The same params object is passed on so that the value-filter placeholders are bound into
        // it before the query executes.
        StringBuilder query = reportDirectionQueryDelegator(request, params);

        return parameterJdbcTemplate.query(query.toString(), params,
                (rs, row) ->
                {
                    // PARAMETER and RESPONSE hold only the flags 'empty' or 'full' that the SELECT
                    // computes, not the stored bodies. Those bodies are fetched by id through
                    // getPageParameters and getResponse. LOGDATE is read as the driver's text
                    // form.
                    return ReportLogs.builder()
                            .id(rs.getLong("ID"))
                            .userId(rs.getLong("USERID"))
                            .userName(rs.getString("USERNAME"))
                            .fullName(rs.getString("FULLNAME"))
                            .url(rs.getString("URL"))
                            .logDate(rs.getString("LOGDATE"))
                            .urlParameters(rs.getString("URLPARAM"))
                            .apiType(rs.getString("TYPE"))
                            .rights(rs.getString("RIGHTS"))
                            .duration(rs.getLong("DURATION"))
                            .httpStatus(rs.getString("HTTPSTATUS"))
                            .responseSize(rs.getInt("RESPONSESIZE"))
                            .ipAddress(rs.getString("IPADDRESS"))
                            .method(rs.getString("METHOD"))
                            .parameter(rs.getString("PARAMETER"))
                            .response(rs.getString("RESPONSE"))
                            .build();
                });


    }

    /**
     * Assembles select, filter clause, value filters, ORDER BY and SQL Server OFFSET/FETCH paging,
     * in that order. SQL Server accepts OFFSET only after ORDER BY, so the ordering step cannot be
     * dropped. Example: start 20 and length 10 give OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY, which
     * returns rows 21 to 30 of the ordering.
     */
    private StringBuilder reportDirectionQueryDelegator(ReportLogsReportRequest request, MapSqlParameterSource params) {
        StringBuilder query = new StringBuilder();
        ReportLogsFilter clauses = new ReportLogsFilter();

        query.append(queryStart)
                .append(clauses.getClauseString(request).toString())
                .append(getValueFilterString(request, params))
                .append(" ORDER BY ")
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ")
                .append(request.getStart())
                .append(" ROWS FETCH NEXT ")
                .append(request.getLength())
                .append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + query);
        return query;
    }


    /**
     * Maps a table column index to an ORDER BY expression. A null index, or a keyword other than
     * asc or desc in any case, gives LOGDATE desc. So the only keyword ever concatenated into SQL
     * is one of those two words. An index outside 0 to 10 sorts by full name ascending. Example:
     * rowNo 7 with "DESC" yields "DURATION DESC".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo)) {
            orderKey.append("LOGDATE desc");
        } else {

            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        // Repeats the expression behind FULLNAME, so the order matches the
                        // displayed name, with a missing part treated as empty.
                        orderKey.append(" ISNULL (us.FIRSTNAME, '') +' '+ISNULL (us.LASTNAME, '') ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append("nrl.USERNAME ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append("nrl.URL ").append(orderKeyword);
                        break;
                    case 3:
                        // TYPE is the CASE alias, so this sorts by the localized label text rather
                        // than by any fixed category order.
                        orderKey.append("TYPE ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append("LOGDATE ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append("RIGHTS ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append("HTTPSTATUS ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append("DURATION ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append("RESPONSESIZE ").append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append("URLPARAM ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append("IPADDRESS ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" ISNULL (us.FIRSTNAME, '') +' '+ISNULL (us.LASTNAME, '') ").append("asc");
                        break;
                }
            } else {
                orderKey.append("LOGDATE desc");
            }
        }

        return orderKey;

    }

    /**
     * Inserts one log row and reports whether at least one row was affected. A null parameter body
     * is stored as an empty string, and the log date is set by the server's getdate() rather than
     * taken from the object.
     */
    @Override
    public boolean insertPageLog(ReportLogs reportLogs) {
        int count = 0;
        // The VALUES list has no column names, so its 18 positions must follow the table's column
        // order. That order is the same as the explicit column list in insertStarlingLogs.
        String query = "INSERT INTO NewReportingLogs VALUES(:userId,:userName,:parameters,:url,getdate(),:rights,:companyId,:siteId,:departmentId,:method,:urlParameters,:duration,:response,:httpStatus,:ipAddress, :length, :api, :timestamp)";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("userId", reportLogs.getUserId());
        params.addValue("userName", reportLogs.getUserName());
        params.addValue("parameters", reportLogs.getParameter() == null ? "" : reportLogs.getParameter());
        params.addValue("url", reportLogs.getUrl());
        params.addValue("rights", reportLogs.getRights());
        params.addValue("companyId", reportLogs.getCompanyId());
        params.addValue("siteId", reportLogs.getSiteId());
        params.addValue("departmentId", reportLogs.getDepartmentId());
        params.addValue("method", reportLogs.getMethod());
        params.addValue("urlParameters", reportLogs.getUrlParameters());
        params.addValue("duration", reportLogs.getDuration());
        params.addValue("response", reportLogs.getResponse());
        params.addValue("httpStatus", reportLogs.getHttpStatus());
        params.addValue("ipAddress", reportLogs.getIpAddress() == null ? null : reportLogs.getIpAddress());
        params.addValue("length", reportLogs.getResponseSize());
        params.addValue("api", reportLogs.getApi());
        params.addValue("timestamp", reportLogs.getTimestamp());
        count = parameterJdbcTemplate.update(query, params);
        return count > 0;
    }

    /**
     * Writes many logs as scripts of INSERT statements. Each placeholder gets the row index i as a
     * suffix so that rows sharing one parameter map stay distinct. Every 100 rows the script is
     * sent and both builder and map are reset, and any rest is sent after the loop. Example: 250
     * logs are sent after i=99, after i=199, and then as 50 rows at the end. The indexes keep
     * counting, so the last batch uses names like userId200. An empty list sends nothing and
     * returns false.
     */
    @Override
    public boolean insertStarlingLogs(List<StarlingReportLogs> starlingReportLogs) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        int count = 0;

        StringBuilder query = new StringBuilder();

        for (int i = 0; i < starlingReportLogs.size(); i++) {
            StarlingReportLogs log = starlingReportLogs.get(i);

            // The response is re-serialized through JSONObject. Anything that does not parse as a
            // JSON object is logged and stored as null, and so is a serialized form of 4,000,000
            // characters or more.
            String responseStr = null;
            try {
                if (log.getResponse() != null && !log.getResponse().toString().isEmpty()) {
                    JSONObject response = new JSONObject(log.getResponse().toString());
                    responseStr = response.toString().length() < 4000000 ? response.toString() : null;
                }
            } catch (Exception e) {
                this.getLogger().error(e.getMessage());
            }
            map.addValue("response" + i, responseStr);

            Long lengthObj = log.getLength();
            // A null or zero length is stored as 0.
            map.addValue("length" + i, lengthObj != null && lengthObj != 0 ? lengthObj : 0);

            try {
                String logDateStr = log.getLogDate();

                // Expects ISO date-time text with a zone offset, converted to an instant. Empty,
                // missing or unparseable text is stored as a null log date, and a parse failure is
                // also logged.
                if (logDateStr != null && !logDateStr.isEmpty()) {
                    OffsetDateTime odt = OffsetDateTime
                            .parse(logDateStr, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                    Timestamp ts = Timestamp.from(odt.toInstant());

                    map.addValue("logDate" + i, ts);
                } else {
                    map.addValue("logDate" + i, null);
                }
            } catch (Exception e) {
                this.getLogger().error(e.getMessage());
                map.addValue("logDate" + i, null);
            }

            query.append("INSERT INTO NewReportingLogs (")
                    .append("USERID, USERNAME, PARAMETERS, url, logdate, RIGHTS, COMPANYID, SITEID, DEPARTMENTID, METHOD, URL_PARAM, DURATION, RESPONSE, HTTPSTATUS, IPADDRESS, LENGTH, API, TIMESTAMP")
                    .append(") VALUES (");

            // A missing user id is stored as the string "0", while missing company, site and
            // department ids below become empty strings.
            map.addValue("userId" + i, log.getUserId() == null ? "0" : log.getUserId());
            query.append(":userId")
                    .append(i)
                    .append(", ");

            map.addValue("userName" + i, log.getUserName());
            query.append(":userName")
                    .append(i)
                    .append(", ");

            map.addValue("parameters" + i, log.getParameter() == null ? "" : log.getParameter());
            query.append(":parameters")
                    .append(i)
                    .append(", ");

            map.addValue("url" + i, log.getUrl());
            query.append(":url")
                    .append(i)
                    .append(", ");

            // The logDate value for this index was already bound above, either as a Timestamp or
            // as null.
            query.append(":logDate")
                    .append(i)
                    .append(", ");

            // Every row inserted by this method gets an empty RIGHTS value.
            map.addValue("rights" + i, "");
            query.append(":rights")
                    .append(i)
                    .append(", ");

            map.addValue("companyId" + i, log.getCompanyId() == null ? "" : log.getCompanyId());
            query.append(":companyId")
                    .append(i)
                    .append(", ");

            map.addValue("siteId" + i, log.getSiteId() == null ? "" : log.getSiteId());
            query.append(":siteId")
                    .append(i)
                    .append(", ");

            map.addValue("departmentId" + i, log.getDepartmentId() == null ? "" : log.getDepartmentId());
            query.append(":departmentId")
                    .append(i)
                    .append(", ");

            map.addValue("method" + i, log.getMethod());
            query.append(":method")
                    .append(i)
                    .append(", ");

            map.addValue("urlParameters" + i, log.getUrlParameters());
            query.append(":urlParameters")
                    .append(i)
                    .append(", ");

            map.addValue("duration" + i, log.getDuration());
            query.append(":duration")
                    .append(i)
                    .append(", ");

            // The response and length values for this index were bound earlier in the loop.
            query.append(":response")
                    .append(i)
                    .append(", ");

            map.addValue("httpStatus" + i, log.getHttpStatus());
            query.append(":httpStatus")
                    .append(i)
                    .append(", ");

            map.addValue("ipAddress" + i, log.getIpAddress());
            query.append(":ipAddress")
                    .append(i)
                    .append(", ");

            query.append(":length")
                    .append(i)
                    .append(", ");

            // API is a literal 1, not an indexed parameter
            query.append("1")
                    .append(", ");

            // TIMESTAMP records when this row was queued, in epoch milliseconds, not the log's own
            // date.
            map.addValue("timestamp" + i, Instant.now().toEpochMilli());
            query.append(":timestamp")
                    .append(i)
                    .append("); ");

            // Rows are sent in groups of 100 so that each statement stays under the server's
            // parameter limit.
            if ((i + 1) % 100 == 0) {
                // The update counts are summed, and the method returns true as soon as any batch
                // reports a positive count.
                count += parameterJdbcTemplate.update(query.toString(), map);
                query.setLength(0);
                map = new MapSqlParameterSource();
            }
        }

        // Sends the final partial batch. The builder is empty when the list size is an exact
        // multiple of 100.
        if (query.length() > 0) {
            count += parameterJdbcTemplate.update(query.toString(), map);
        }

        return count > 0;
    }


    /**
     * Returns the stored PARAMETERS text for one log id. Spring's queryForObject throws
     * EmptyResultDataAccessException when no row has that id.
     */
    @Override
    public String getPageParameters(Integer reportId) {
        String query = "SELECT PARAMETERS FROM NewReportingLogs WHERE ID = :id";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", reportId);
        return parameterJdbcTemplate.queryForObject(query, params, String.class);
    }

    @Override
    public String getUrlIdInfo(String id, String url) {
        String query = "DECLARE @url NVARCHAR(MAX) = :url; SELECT ISNULL(CASE WHEN @url LIKE '%settings.personnel%' THEN (SELECT TOP 1 FIRSTNAME FROM Users WHERE USERID = :id) WHEN @url LIKE '%favourite%' THEN (SELECT TOP 1 [NAME] FROM FavouriteReport WHERE ID = :id) WHEN @url LIKE '%report.summary%' THEN (SELECT TOP 1 [NAME] FROM ExecutiveSummaries WHERE ID = :id) WHEN @url LIKE '%comparison%' THEN (SELECT TOP 1 [NAME] FROM ComparisonReports WHERE ID = :id) WHEN @url LIKE '%custom-dashboards%' THEN (SELECT TOP 1 TITLE FROM CustomDashboard WHERE ID = :id) WHEN @url LIKE '%settings.profiles%' THEN (SELECT TOP 1 PROFILENAME FROM Profiles WHERE PROFILEID = :id) WHEN @url LIKE '%scheduled%' THEN (SELECT TOP 1 [NAME] FROM ScheduledReport WHERE ID = :id) ELSE NULL END, '') AS Result;";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", id);
        params.addValue("url", url);

        String info = parameterJdbcTemplate.queryForObject(query, params, String.class);
        return info;
    }

    /**
     * Returns the stored RESPONSE body for one log id, with the same single-row rule as
     * getPageParameters.
     */
    @Override
    public String getResponse(Integer reportId) {
        String query = "SELECT RESPONSE FROM NewReportingLogs WHERE ID=:id";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", reportId);
        return parameterJdbcTemplate.queryForObject(query, params, String.class);
    }

    /**
     * Turns each value filter into an inclusive BETWEEN range and binds its bounds into the
     * caller's params. Filter id 1 limits DURATION, id 2 limits the RESPONSE size in bytes through
     * DATALENGTH, and other ids are ignored. Placeholders carry the list index, so two filters
     * never share a name. Example: one filter with id 1, min 100 and max 500 yields " AND
     * (nrl.DURATION BETWEEN :valueMin0 AND :valueMax0) ". A null or empty list yields an empty
     * builder.
     */
    private StringBuilder getValueFilterString(ReportLogsReportRequest request, MapSqlParameterSource params) {


        if (Objects.isNull(request.getValueFilters()) || request.getValueFilters().isEmpty()) {
            return new StringBuilder();
        } else {
            StringBuilder clause = new StringBuilder();

            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    params.addValue("valueMin" + i, request.getValueFilters().get(i).getMin());
                    params.addValue("valueMax" + i, request.getValueFilters().get(i).getMax());
                    clause.append(" AND (nrl.DURATION BETWEEN ")
                            .append(":valueMin").append(i)
                            .append(" AND ")
                            .append(":valueMax").append(i)
                            .append(") ");
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    params.addValue("valueMin" + i, request.getValueFilters().get(i).getMin());
                    params.addValue("valueMax" + i, request.getValueFilters().get(i).getMax());
                    clause.append(" AND (DATALENGTH(nrl.RESPONSE) BETWEEN ")
                            .append(":valueMin").append(i)
                            .append(" AND ")
                            .append(":valueMax").append(i)
                            .append(") ");
                }
            }
            return clause;
        }
    }


    // Constructor based Dependency Injection
    public ReportLogsRepository(JdbcTemplate jdbcTemplate, NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }


}
