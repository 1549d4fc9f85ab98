/*
 * Reads and writes executive summaries with Spring JDBC: the ExecutiveSummaries table, its
 * ExecutiveSummaryRows, and a FavouriteReport entry whose PARAMS JSON carries the summary's
 * executive_id. The request context from ContextManager supplies the current user, their locale
 * and a login type, which limits reads and updates to matching APP values. A "cc" login also
 * matches "cs". The list and single-summary reads wrap their SQL in SCHEDULED_INFO_QUERY_START and
 * SCHEDULED_INFO_QUERY_CORE, which add publish targets, schedule columns and a count of favourites
 * per summary. Each result row then goes through generatePublishToString and
 * scheduledInfoResponseBuilder to produce a localized ScheduledInfoResponse. Inserts create the
 * summary first, then its rows and favourite entry, all keyed by the generated summary ID; updates
 * replace every row.
 */
package com.evberex.communicationsuite.repositories.reports.executive;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.ScheduledInfoResponse;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummary;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummaryRow;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.executive.IExecutiveSummaryRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

import static java.util.Objects.isNull;

/**
 * The class ExecutiveSummaryRepository.
 * Represents the database layer for executive summary related changes .
 */
@Repository
@AllArgsConstructor
public class ExecutiveSummaryRepository implements IExecutiveSummaryRepository, LoggerSupport {

    /**
     * Runs every SQL statement in this repository; userRepository is used only to look up the
     * permission level behind the editable flag.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    private IUserRepository userRepository;

    /**
     * Loads one summary by ID with no schedule or row data, visible only when its APP matches the
     * current login type.
     */
    @Override
    public ExecutiveSummary getExecutiveById(Long reportId) {
        // Without a context or a login type this falls back to "cs". For example, login "cc" binds
        // app1 "cc" and app2 "cs", while login "xy" binds "xy" to both.
        final String loginType = !isNull(ContextManager.get()) && !isNull(ContextManager.get().getLoginType()) ? ContextManager.get().getLoginType() : "cs";
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", reportId);
        map.addValue("app1", loginType);
        map.addValue("app2", loginType.equals("cc") ? "cs" : loginType);
        try {
            // SHOWDETAILS and HIDEEMPTYLINES are stored as integers, and only the value 1 maps to
            // true.
            return parameterJdbcTemplate.queryForObject("SELECT * FROM ExecutiveSummaries WHERE ID = :id AND (APP = :app1 OR APP = :app2)", map, (rs, rowNUm) -> {
                return ExecutiveSummary.builder()
                        .reportId(rs.getLong("ID"))
                        .reportName(rs.getString("NAME"))
                        .reportDescription(rs.getString("DESCRIPTION"))
                        .reportHeader(rs.getString("TITLES"))
                        .createUserId(rs.getLong("CREATEUSERID"))
                        .showDetails(rs.getInt("SHOWDETAILS")	== 1)
                        .hideEmpty(rs.getInt("HIDEEMPTYLINES") == 1)
                        .createDateTime(rs.getString("CREATEDATETIME")).build();
            });
        } catch (EmptyResultDataAccessException e) {
            // No matching row, including a row with a different APP, gives null, so callers must
            // check for it.
            return null;
        }
    }

    /**
     * Lists summaries for the current user with schedule and publish info. readF and isPublic
     * choose which summaries are included, and name optionally filters by text.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ExecutiveSummary> getExecutiveSummaryList(CallListReportRequest request, Integer readF, String name, Integer isPublic) {
        // Requires a context holding a user, whose ID and locale are read here.
        User user = ContextManager.get().getUser();
        final String loginType = !isNull(ContextManager.get()) && !isNull(ContextManager.get().getLoginType()) ? ContextManager.get().getLoginType() : "cs";
        // The "messages" bundle in the user's locale supplies the publish and created-by labels
        // used when mapping each row.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userId", user.getUserId());
        map.addValue("app1", loginType);
        map.addValue("app2", loginType.equals("cc") ? "cs" : loginType);
        if (!isNull(name)) {
            // Wrapping the name in % turns the later LIKE into a contains match, so "sum" matches
            // "Monthly summary".
            map.addValue("name", "%" + name + "%");
        }
        // Opens the three wrapper levels from SCHEDULED_INFO_QUERY_START plus a DISTINCT level.
        // All four are closed by ") a) b) c) d" before the final WHERE.
        StringBuilder query = new StringBuilder(SCHEDULED_INFO_QUERY_START + " SELECT DISTINCT * FROM( ");

        // readF is unboxed here, so it must not be null. Any value other than 6 lists the user's
        // own summaries and, unless isPublic is 0, adds summaries created by users in the
        // requested companies, sites or departments.
        if (readF != 6) {
            // Every branch starts from non-deleted favourites whose PARAMS contain executive_id.
            // OPENJSON extracts that ID as "result", which is joined to the summary and its
            // creator. Schedule tables are left-joined so unscheduled favourites still appear.
            query 	.append(" select FRID,result,es.ID,es.NAME,es.DESCRIPTION,TITLES,es.CREATEUSERID,es.CREATEDATETIME,SHOWDETAILS, es.APP, es.HIDEEMPTYLINES, u.FIRSTNAME  ")
                    .append(SCHEDULED_INFO_QUERY_CORE)
                    .append("(SELECT ID as FRID, ADDDATETIME, VIEWAUTHORISATION, VIEWPARAMETERS, SCHEDULEDREPORT, (SELECT * FROM OPENJSON(CAST(PARAMS AS NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL  )a JOIN ")
                    .append("ExecutiveSummaries es on es.ID = result ")
                    .append("JOIN Users u on u.USERID = es.CREATEUSERID ")
                    .append(" LEFT JOIN ScheduledFavouriteReport sf ON a.FRID = sf.FAVOURITEREPORTID ")
                    .append(" LEFT JOIN ScheduledReport SR ON SR.ID = sf.SCHEDULEDREPORTID ")
                    .append(" WHERE CREATEUSERID = :userId ");
            // A null isPublic counts the same as 1, while 0 keeps only the user's own summaries.
            if (isNull(isPublic) || isPublic == 1) {
                // Each organisational branch is appended, and its list bound, only when that list
                // is non-null and non-empty, so the placeholder exists only with its branch.
                if (!isNull(request.getCompanies()) && !request.getCompanies().isEmpty()) {
                    // Matches summaries whose creator's default site belongs to one of the
                    // requested companies.
                    query 	.append(" UNION ALL ")
                            .append(" select FRID,es.ID as result,es.*,u.FIRSTNAME ")
                            .append(SCHEDULED_INFO_QUERY_CORE)
                            .append("(SELECT ID as FRID, ADDDATETIME, VIEWAUTHORISATION, VIEWPARAMETERS, SCHEDULEDREPORT, (SELECT * FROM OPENJSON(CAST(PARAMS AS NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL   )a")
                            .append(" JOIN ExecutiveSummaries es on es.ID = result JOIN Users u ")
                            .append(" ON u.USERID=es.CREATEUSERID JOIN Sites s ON s.SITEID = u.DEFAULTSITEID JOIN Company c ON " +
                                    "(c.COMPANYID = s.COMPANYID  AND c.COMPANYID IN (:companies)) ")
                            .append(" LEFT JOIN ScheduledFavouriteReport sf ON a.FRID = sf.FAVOURITEREPORTID ")
                            .append(" LEFT JOIN ScheduledReport SR ON SR.ID = sf.SCHEDULEDREPORTID ");
                    // NamedParameterJdbcTemplate expands the collection into one placeholder per
                    // element for the IN clause.
                    map.addValue("companies", request.getCompanies());
                }
                if (!isNull(request.getSites()) && !request.getSites().isEmpty()) {
                    // Matches summaries whose creator's default site is one of the requested
                    // sites. A summary found by several branches is collapsed by the outer
                    // DISTINCT when the rows are identical.
                    query 	.append(" UNION ALL ")
                            .append(" select FRID,es.ID as result,es.*,u.FIRSTNAME ")
                            .append(SCHEDULED_INFO_QUERY_CORE)
                            .append("(SELECT ID as FRID, ADDDATETIME, VIEWAUTHORISATION, VIEWPARAMETERS, SCHEDULEDREPORT, (SELECT * FROM OPENJSON(CAST(PARAMS AS NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL   )a")
                            .append(" JOIN ExecutiveSummaries es on es.ID = result JOIN Users u ")
                            .append(" ON u.USERID=es.CREATEUSERID JOIN Sites s ON (s.SITEID = u.DEFAULTSITEID ")
                            .append(" AND s.SITEID IN (:sites)) ")
                            .append(" LEFT JOIN ScheduledFavouriteReport sf ON a.FRID = sf.FAVOURITEREPORTID ")
                            .append(" LEFT JOIN ScheduledReport SR ON SR.ID = sf.SCHEDULEDREPORTID ");
                    map.addValue("sites", request.getSites());
                }
                if (!isNull(request.getDepartments()) && !request.getDepartments().isEmpty()) {
                    // Matches summaries whose creator's default department is one of the requested
                    // departments.
                    query 	.append(" UNION ALL ")
                            .append(" select FRID,es.ID as result,es.*, u.FIRSTNAME ")
                            .append(SCHEDULED_INFO_QUERY_CORE)
                            .append("(SELECT ID as FRID, ADDDATETIME, VIEWAUTHORISATION, VIEWPARAMETERS, SCHEDULEDREPORT, (SELECT * FROM OPENJSON(CAST(PARAMS AS NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL   )a")
                            .append(" JOIN ExecutiveSummaries es on es.ID = result JOIN Users u ")
                            .append(" ON u.USERID=es.CREATEUSERID JOIN Department d ON ( d.DEPARTMENTID = u.DEFAULTDEPARTMENTID ")
                            .append("AND (d.DEPARTMENTID IN (:departments))) ")
                            .append(" LEFT JOIN ScheduledFavouriteReport sf ON a.FRID = sf.FAVOURITEREPORTID ")
                            .append(" LEFT JOIN ScheduledReport SR ON SR.ID = sf.SCHEDULEDREPORTID ");

                    map.addValue("departments", request.getDepartments());
                }
            }
        } else {
            // readF 6 starts from every favourite-linked summary regardless of creator.
            query 	.append(" select FRID,result,es.ID,es.NAME,es.DESCRIPTION,TITLES,es.CREATEUSERID,es.CREATEDATETIME,es.APP,SHOWDETAILS, ")
                    .append("es.HIDEEMPTYLINES, u.FIRSTNAME ")
                    .append(SCHEDULED_INFO_QUERY_CORE)
                    .append("(SELECT ID as FRID, ADDDATETIME, VIEWAUTHORISATION, VIEWPARAMETERS, SCHEDULEDREPORT, (SELECT * FROM OPENJSON(CAST(PARAMS AS NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL   )a JOIN ")
                    .append("ExecutiveSummaries es on es.ID = result ")
                    .append("JOIN Users u on u.USERID = es.CREATEUSERID ")
                    .append(" LEFT JOIN ScheduledFavouriteReport sf ON a.FRID = sf.FAVOURITEREPORTID ")
                    .append(" LEFT JOIN ScheduledReport SR ON SR.ID = sf.SCHEDULEDREPORTID ");
            // Only an explicit isPublic of 0 narrows this branch to the current user's own
            // summaries.
            if (!isNull(isPublic) && isPublic == 0) {
                query.append(" WHERE CREATEUSERID = :userId ");
            }
        }

        // FAVOURITEROW = 1 keeps one row per summary ID when several favourites or schedules join
        // to it. The APP check is applied here, on the outermost level.
        query.append(" ) a) b) c) d WHERE FAVOURITEROW = 1 AND (APP = :app1 OR APP = :app2) ");

        if (!isNull(name)) {
            // The collation makes the match case- and accent-insensitive on both the name and the
            // description.
            query.append(" AND (NAME LIKE :name COLLATE SQL_Latin1_General_CP1_CI_AI OR DESCRIPTION LIKE :name COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }
        query.append(" ORDER BY NAME ASC ");

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(this.getParameterString(map));
        // publishTo is built before the schedule info because scheduledInfoResponseBuilder may
        // replace a target-less publishTo with the global label.
        return parameterJdbcTemplate.query(query.toString(), map, (rs, rowNum) -> {
            String publishTo = generatePublishToString(bundle, rs);
            ScheduledInfoResponse scheduledInfoResponse = scheduledInfoResponseBuilder(publishTo, bundle, rs);
            return ExecutiveSummary.builder()
                    .reportId(rs.getLong("ID"))
                    .favouriteReportId(rs.getLong("FRID"))
                    .reportName(rs.getString("NAME"))
                    .reportDescription(rs.getString("DESCRIPTION"))
                    .reportHeader(rs.getString("TITLES"))
                    .createUserId(rs.getLong("CREATEUSERID"))
                    .addUser(rs.getString("FIRSTNAME"))
                    .viewAuthorization(!isNull(rs.getString("VIEWAUTHORISATION")) ? rs.getString("VIEWAUTHORISATION") : "")
                    .viewParameters(!isNull(rs.getString("VIEWPARAMETERS")) ? rs.getString("VIEWPARAMETERS") : "")
                    .createDateTime(rs.getString("CREATEDATETIME"))
                    .editable(((Control) ()-> {
                        // Editable is 0 only when the current user is not the owner and their
                        // permission over the owner is at most USER level; otherwise it is 1.
                        final Integer reportOwnerUserId = rs.getInt("CREATEUSERID");
                        // This lookup runs once for every result row, adding one repository call
                        // per listed summary.
                        final Integer writePermission = userRepository.getPermissionLevelToExecuteOverUser("report.summary", user.getUserId(), reportOwnerUserId, true);
                        if(!user.getUserId().equals(reportOwnerUserId) && writePermission <= PermissionTypeEnums.USER.getValue())
                            return 0;
                        return 1;
                    }).process())
                    .hideEmpty(rs.getInt("HIDEEMPTYLINES") == 1)
                    .scheduled(scheduledInfoResponse)
                    .build();
        });
    }

    /**
     * Loads one summary with its schedule and publish info plus its rows in ID order. There is no
     * APP filter, and a missing ID surfaces as the EmptyResultDataAccessException thrown by
     * queryForObject.
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    @Override
    public ExecutiveSummary getSummary(Long id) {

        User user = ContextManager.get().getUser();
        // Used to parse each row's FILTERS JSON into a generic Object of nested maps and lists.
        ObjectMapper mapper = new ObjectMapper();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        // Only the three wrapper levels from SCHEDULED_INFO_QUERY_START are used here, closed by
        // ") a) b) c" before the FAVOURITEROW filter.
        StringBuilder query = new StringBuilder(SCHEDULED_INFO_QUERY_START);
        query.append(" SELECT ES.*, U.FIRSTNAME ").append(SCHEDULED_INFO_QUERY_CORE)
                .append("ExecutiveSummaries ES LEFT JOIN Users U on U.USERID = ES.CREATEUSERID ")
                .append("LEFT JOIN FavouriteReport a on (SELECT value FROM OPENJSON(a.PARAMS) WHERE [key] = 'executive_id') = ES.ID ")
                .append("LEFT JOIN ScheduledFavouriteReport sf ON a.ID = sf.FAVOURITEREPORTID ")
                .append("LEFT JOIN ScheduledReport SR ON SR.ID = sf.SCHEDULEDREPORTID WHERE ES.ID = :id) a) b) c ")
                .append("WHERE FAVOURITEROW = 1 ");

        // If no favourite is linked, the left joins leave the schedule and publish columns null,
        // and the mapping helpers still run on that row.
        ExecutiveSummary executiveSummary= parameterJdbcTemplate.queryForObject(query.toString(), map, (rs, rowNum) -> {
            String publishTo = generatePublishToString(bundle, rs);
            ScheduledInfoResponse scheduledInfoResponse = scheduledInfoResponseBuilder(publishTo, bundle, rs);
            return  ExecutiveSummary.builder()
                    .reportId(rs.getLong("ID"))
                    .reportName(rs.getString("NAME"))
                    .reportDescription(rs.getString("DESCRIPTION"))
                    .reportHeader(rs.getString("TITLES"))
                    .createUserId(rs.getLong("CREATEUSERID"))
                    .showDetails(rs.getInt("SHOWDETAILS")	== 1)
                    .editable(((Control) ()-> {
                        final Integer reportOwnerUserId = rs.getInt("CREATEUSERID");
                        final Integer writePermission = userRepository.getPermissionLevelToExecuteOverUser("report.summary", user.getUserId(), reportOwnerUserId, true);
                        if(!user.getUserId().equals(reportOwnerUserId) && writePermission <= PermissionTypeEnums.USER.getValue())
                            return 0;
                        return 1;
                    }).process())
                    .hideEmpty(rs.getInt("HIDEEMPTYLINES") == 1)
                    .scheduled(scheduledInfoResponse)
                    .createDateTime(rs.getString("CREATEDATETIME")).build();
        });
        // Reuses the same map, so :id again means the summary ID. The row's own DESCRIPTION is
        // aliased as overrideDescription so it does not clash with the favourite report's
        // DESCRIPTION.
        query = new StringBuilder("SELECT es.ID, es.ROWNAME, es.EXECUTIVESUMMARYID, "
                + "es.FAVOURITEREPORTID, es.COLUMNS, es.APPENDIX, es.PARAMS, es.FILTERS, es.FORMAT, "
                + " es.DESCRIPTION AS overrideDescription, "
                + "fr.NAME,fr.URL,fr.DESCRIPTION "
                + "FROM ExecutiveSummaryRows es "
                + "LEFT JOIN FavouriteReport fr ON fr.ID = es.FAVOURITEREPORTID WHERE EXECUTIVESUMMARYID = :id ORDER BY es.ID");
        @SuppressWarnings({"unchecked" })
        final List<ExecutiveSummaryRow> rows = this.parameterJdbcTemplate.query(query.toString(), map, (rs, rowNUm) -> {
            // A row whose FILTERS holds invalid JSON is mapped to null, so the returned list can
            // contain null entries.
            try {
                return ExecutiveSummaryRow.builder()
                        .id(rs.getLong("ID"))
                        .rowName(rs.getString("ROWNAME"))
                        .favouriteReportId(rs.getLong("FAVOURITEREPORTID"))
                        .description(rs.getString("DESCRIPTION"))
                        .overrideDescription(rs.getString("overrideDescription"))
                        .favouriteReportName(rs.getString("NAME"))
                        .favouriteReportUrl(rs.getString("URL"))
                        .columns(rs.getString("COLUMNS"))
                        .appendix(rs.getString("APPENDIX"))
                        .overrideParameters(rs.getString("PARAMS"))
                        .overrideFilters(rs.getObject("FILTERS")== null ?null: mapper.readValue(rs.getString("FILTERS"), Object.class))
                        .format(rs.getString("FORMAT"))
                        .build();
            } catch (JsonProcessingException e) {
                return null;
            }
        });
        // The rows are attached only after both queries succeed.
        executiveSummary.setSummaryRows(rows);
        return executiveSummary;
    }

    /**
     * Returns the stored rows of one summary in ID order, with each referenced favourite's URL.
     * DESCRIPTION here is the row's own override text.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<ExecutiveSummaryRow> getExecutiveSummariesRowByExecId(Long execId) {
        final ObjectMapper mapper = new ObjectMapper();
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", execId);
        try {
            return this.parameterJdbcTemplate.query("SELECT es.*,URL FROM ExecutiveSummaryRows es "
                    + "LEFT JOIN FavouriteReport fr on es.FAVOURITEREPORTID = fr.ID WHERE EXECUTIVESUMMARYID = :id ORDER BY es.ID", map, (rs, rowNUm) -> {
                try {
                    return ExecutiveSummaryRow.builder()
                            .id(rs.getLong("ID"))
                            .rowName(rs.getString("ROWNAME"))
                            .overrideDescription(rs.getString("DESCRIPTION"))
                            .url(rs.getString("URL"))
                            .reportId(rs.getLong("EXECUTIVESUMMARYID"))
                            .favouriteReportId(rs.getLong("FAVOURITEREPORTID"))
                            .columns(rs.getString("COLUMNS"))
                            .appendix(rs.getString("APPENDIX"))
                            .overrideParameters(rs.getString("PARAMS"))
                            .format(rs.getString("FORMAT"))
                            .overrideFilters(rs.getObject("FILTERS")== null ?null: mapper.readValue(rs.getString("FILTERS"), Object.class))
                            .build();
                } catch (JsonProcessingException e) {
                    // As in getSummary, unparsable FILTERS produce a null list element instead of
                    // an exception.
                    return null;
                }
            });
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Finds every row, across all summaries, that embeds a given favourite report. Each row
     * carries its owning summary's NAME so callers can show where the favourite is used.
     */
    @Override
    public List<ExecutiveSummaryRow> getExecutiveSummariesRowByFrId(Long frId) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", frId);
        try {
            return this.parameterJdbcTemplate.query("SELECT es.*,URL, e.NAME FROM ExecutiveSummaryRows es "
                    + "LEFT JOIN FavouriteReport fr on es.FAVOURITEREPORTID = fr.ID "
                    + "LEFT JOIN ExecutiveSummaries e on es.EXECUTIVESUMMARYID = e.ID "
                    + "WHERE FAVOURITEREPORTID = :id", map, (rs, rowNUm) -> {

                return ExecutiveSummaryRow.builder()
                        .id(rs.getLong("ID"))
                        .rowName(rs.getString("ROWNAME"))
                        .url(rs.getString("URL"))
                        .reportId(rs.getLong("EXECUTIVESUMMARYID"))
                        .favouriteReportId(rs.getLong("FAVOURITEREPORTID"))
                        .columns(rs.getString("COLUMNS"))
                        .executiveSummaryName(rs.getString("NAME"))
                        .build();
            });
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<ExecutiveSummaryRow>();
        }
    }

    /**
     * Creates a summary in three steps: the ExecutiveSummaries row, then its rows, then the
     * FavouriteReport entry that points back to it. getShowDetails and getHideEmpty are unboxed,
     * so both must be non-null.
     */
    @Override
    public void insert(ExecutiveSummary executiveSummary) {
        final User user = ContextManager.get().getUser();
        // The raw login type is stored as APP, so a "cc" login saves "cc", which reads from "cc"
        // or "cs" logins later match.
        final String loginType = !isNull(ContextManager.get()) && !isNull(ContextManager.get().getLoginType()) ? ContextManager.get().getLoginType() : "cs";	
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        MapSqlParameterSource map = new MapSqlParameterSource();

        map.addValue("name", executiveSummary.getReportName());
        map.addValue("description", executiveSummary.getReportDescription());
        map.addValue("title", executiveSummary.getReportHeader());
        map.addValue("createUserId", user.getUserId());
        map.addValue("showDetails", executiveSummary.getShowDetails() ? 1:0);
        map.addValue("hideEmpty", executiveSummary.getHideEmpty() ? 1:0);
        map.addValue("app", loginType);

        String query = "INSERT INTO ExecutiveSummaries(NAME,DESCRIPTION,TITLES,CREATEUSERID,CREATEDATETIME, SHOWDETAILS, APP, HIDEEMPTYLINES) "
                + "VALUES (:name,:description,:title,:createUserId,GETDATE(), :showDetails, :app, :hideEmpty)";
        // The generated key is the new summary ID. Both the row inserts and the favourite's PARAMS
        // depend on it, so this insert must run first.
        parameterJdbcTemplate.update(query, map, keyHolder);

        // A null row list is allowed and simply creates a summary with no rows.
        if(executiveSummary.getSummaryRows() != null) {
            for (ExecutiveSummaryRow ex : executiveSummary.getSummaryRows()) {
                String rowQuery = "INSERT INTO ExecutiveSummaryRows (ROWNAME, EXECUTIVESUMMARYID, FAVOURITEREPORTID, COLUMNS, APPENDIX, PARAMS, FILTERS, DESCRIPTION, FORMAT) "
                        + "VALUES (:name, :summaryId, :reportId, :columns, :appendix, :params, :filters, :description, :format)";

                MapSqlParameterSource rowMap = new MapSqlParameterSource();
                rowMap.addValue("name", ex.getRowName());
                rowMap.addValue("description", ex.getOverrideDescription());
                rowMap.addValue("summaryId",keyHolder.getKey().intValue());
                rowMap.addValue("reportId", ex.getFavouriteReportId());
                rowMap.addValue("columns", ex.getColumns());
                rowMap.addValue("appendix", ex.getAppendix());
                rowMap.addValue("params", ex.getOverrideParameters());
                rowMap.addValue("filters", ex.getOverrideFilters());
                rowMap.addValue("format", ex.getFormat());
                parameterJdbcTemplate.update(rowQuery, rowMap);
            }
        }

        // The list query reaches summaries only through this favourite, by inner-joining
        // FavouriteReport PARAMS to ExecutiveSummaries. A summary saved without it would be
        // missing from getExecutiveSummaryList.
        String queryFavourite = "insert into FavouriteReport (NAME,DESCRIPTION,ADDDATETIME,ADDUSERID,PARAMS,URL,APPLICATION) values (:name,:description,GETDATE(),:userId,:params,'report/executive',:loginType)";
        MapSqlParameterSource mapFavourite = new MapSqlParameterSource();
        mapFavourite.addValue("name", executiveSummary.getReportName());
        mapFavourite.addValue("description",executiveSummary.getReportDescription());
        mapFavourite.addValue("userId",user.getUserId());
        // For example, a generated key of 42 gives PARAMS {"executive_id":42}, which the OPENJSON
        // lookups elsewhere read back as 42.
        mapFavourite.addValue("params","{\"executive_id\":"+ keyHolder.getKey().intValue() + "}");
        mapFavourite.addValue("loginType", loginType);
        parameterJdbcTemplate.update(queryFavourite, mapFavourite);
    }

    /**
     * Renames the linked favourite, updates the summary's fields when its APP matches the login,
     * then replaces all of its rows with the supplied list.
     */
    @Override
    public void update(ExecutiveSummary executiveSummary) {
        User user = ContextManager.get().getUser();
        ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final String loginType = !isNull(ContextManager.get()) && !isNull(ContextManager.get().getLoginType()) ? ContextManager.get().getLoginType() : "cs";
        MapSqlParameterSource map = new MapSqlParameterSource();
        // Two statements go in one batch. The favourite is located through the executive_id in its
        // PARAMS, and that scalar subquery requires at most one matching favourite.
        StringBuilder query = new StringBuilder(" UPDATE FavouriteReport SET NAME= :name,DESCRIPTION=:description ");

        query .append(" WHERE ID = (select ID from FavouriteReport WHERE ISJSON(CAST(PARAMS AS NVARCHAR(MAX))) = 1 AND ((select * from OPENJSON((PARAMS)) WITH ( executive_id BIGINT '$.executive_id' )) = :summaryId))");
        query .append(" UPDATE ExecutiveSummaries SET NAME = :name, DESCRIPTION= :description, TITLES= :titles, SHOWDETAILS= :showDetails, HIDEEMPTYLINES=:hideEmpty ");
        query .append(" WHERE ID = :summaryId AND (APP = :app1 OR APP = :app2)");
        map.addValue("name", executiveSummary.getReportName());
        map.addValue("description", executiveSummary.getReportDescription());
        map.addValue("titles", executiveSummary.getReportHeader());
        map.addValue("userId", user.getUserId());
        map.addValue("summaryId", executiveSummary.getReportId());
        map.addValue("showDetails", executiveSummary.getShowDetails() ? 1:0);
        map.addValue("hideEmpty", executiveSummary.getHideEmpty() ? 1:0);
        map.addValue("app1", loginType);
        map.addValue("app2", loginType.equals("cc") ? "cs" : loginType);
        this.parameterJdbcTemplate.update(query.toString(), map);

        // Rows are deleted and reinserted rather than merged, so row IDs change and their ID order
        // follows the supplied list. A null list leaves the summary with no rows.
        this.parameterJdbcTemplate.update("DELETE FROM ExecutiveSummaryRows WHERE EXECUTIVESUMMARYID = :summaryId", map);
        if(executiveSummary.getSummaryRows() != null) {
            for (ExecutiveSummaryRow ex : executiveSummary.getSummaryRows()) {
                MapSqlParameterSource rowMap = new MapSqlParameterSource();
                rowMap.addValue("name", ex.getRowName());
                rowMap.addValue("description", ex.getOverrideDescription());
                rowMap.addValue("reportId", ex.getFavouriteReportId());
                rowMap.addValue("columns", ex.getColumns());
                rowMap.addValue("appendix", ex.getAppendix());
                rowMap.addValue("summaryId",executiveSummary.getReportId());
                rowMap.addValue("params", ex.getOverrideParameters());
                rowMap.addValue("filters", ex.getOverrideFilters());
                rowMap.addValue("format", ex.getFormat());

                String rowQuery  = "INSERT INTO ExecutiveSummaryRows (ROWNAME,EXECUTIVESUMMARYID,FAVOURITEREPORTID,COLUMNS,APPENDIX,PARAMS,FILTERS,DESCRIPTION,FORMAT) "
                        + "VALUES (:name,:summaryId,:reportId,:columns,:appendix,:params,:filters,:description,:format)";
                this.parameterJdbcTemplate.update(rowQuery, rowMap);
            }
        }
    }

    /**
     * Deletes a summary's rows before the summary itself, so no row is left pointing at a removed
     * summary.
     */
    @Override
    public void deleteExecutiveById(Long reportId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", reportId);
        this.parameterJdbcTemplate.update(" DELETE FROM ExecutiveSummaryRows WHERE EXECUTIVESUMMARYID=:id ", map);
        this.parameterJdbcTemplate.update(" DELETE FROM ExecutiveSummaries WHERE ID=:id ", map);
    }

    /**
     * Turns the schedule columns added by SCHEDULED_INFO_QUERY_CORE into a ScheduledInfoResponse.
     * NOOFFAVS above 1 blanks the single-schedule details, since they would be ambiguous across
     * several favourites.
     */
    private ScheduledInfoResponse scheduledInfoResponseBuilder(String publishTo, ResourceBundle bundle,final ResultSet rs) throws SQLException {
        ScheduledInfoResponse scheduledInfoResponse;
        // A publishTo that is exactly the header plus "<br>" means no targets were found. For a
        // global report (VIEWAUTHORISATION present) it becomes the header plus the publish_global
        // label.
        if ( publishTo.equals(bundle.getString("Publish_to") + "<br>") && Objects.equals(rs.getInt("GLOBALREPORT"), 1)) publishTo = bundle.getString("Publish_to") + "<br>" + bundle.getString("publish_global");
        // createdBy fills :name and :date in the created-by template, but only for global reports.
        // suspended is STATUS == 0, so an unscheduled favourite with a null STATUS reads as 0 and
        // therefore true. scheduled is NOOFFAVS only when SCHEDULEDREPORT is 1 and SCHEDULEDPARAMS
        // is non-blank, otherwise 0: with 1 favourite and params present, it yields 1.
        scheduledInfoResponse = ScheduledInfoResponse.builder()
                .createdBy(Objects.equals(rs.getInt("GLOBALREPORT"), 0) ? null : bundle.getString("favourite_report_created_by")
                        .replace(":name", rs.getString("FIRSTNAME")).replace(":date", DateTimeUtility.getDateToDateTimeWithBundle(rs.getString("ADDDATETIME"))).concat(" "))
                .global(rs.getInt("GLOBALREPORT"))
                .suspended(rs.getInt("NOOFFAVS") > 1 ? null : rs.getInt("STATUS") == 0)
                .scheduled(rs.getInt("SCHEDULEDREPORT") == 1 && (rs.getInt("SCHEDULEDREPORT") != 1 || !Objects.isNull(rs.getString("SCHEDULEDPARAMS")) && !rs.getString("SCHEDULEDPARAMS").trim().isEmpty()) ? rs.getInt("NOOFFAVS") : 0)
                .scheduledFrequencyIfDaily(rs.getInt("FREQUENCY") == 0 || rs.getInt("NOOFFAVS") > 1 ? null : rs.getInt("FREQUENCY"))
                .scheduledLastTimeIfDaily(rs.getInt("NOOFFAVS") > 1 ? null : DateTimeUtility.timeFormatWithHourAndMinute(rs.getString("LASTTIME")))
                .scheduleOptions(((Process) ()-> {
                    // Options are exposed only for a single scheduled favourite with non-blank
                    // params. The parsed JSON loses its recipient, email, organisation,
                    // description, frequency, favourite-list and name keys, and the remaining keys
                    // are returned as a string.
                    if (rs.getInt("SCHEDULEDREPORT") == 1 && !Objects.isNull(rs.getString("SCHEDULEDPARAMS")) && !rs.getString("SCHEDULEDPARAMS").trim().equals("") && rs.getInt("NOOFFAVS") == 1) {
                        JSONObject object = new JSONObject(rs.getString("SCHEDULEDPARAMS"));
                        object.remove("recipients");
                        object.remove("email_settings");
                        object.remove("organization");
                        object.remove("description");
                        object.remove("frequency");
                        object.remove("favourite_reports");
                        object.remove("name");
                        return object.toString();
                    }
                    return null;
                }).process())
                .publishTo(publishTo).build();
        return scheduledInfoResponse;
    }

    /**
     * Lets a lambda that reads the ResultSet, and may throw SQLException, be called inline within
     * a builder chain; it is invoked immediately with process().
     */
    @FunctionalInterface
    interface Process{
        String process()throws SQLException;
    }
    /**
     * Same pattern as Process, but returning an Integer, used for the editable flag.
     */
    @FunctionalInterface
    interface Control{
        Integer process()throws SQLException;
    }

    /**
     * Builds the localized "publish to" text from the first non-empty target kind: users
     * (preferred over profiles), then sites and departments together, then companies. Lists joined
     * with '+' show at most four entries, each followed by <br>, with "..." when there are more
     * than four. With no targets, only the header and "<br>" are returned.
     */
    private String generatePublishToString(final ResourceBundle bundle, final ResultSet rs) throws SQLException {
        StringBuilder publishTo = new StringBuilder(bundle.getString("Publish_to") + "<br>");

        if(!StringUtils.hasLength(rs.getString("PUBLISHPROFILES")) && !StringUtils.hasLength(rs.getString("PUBLISHUSERS"))) {
            if(!StringUtils.hasLength(rs.getString("PUBLISHSITES")) && !StringUtils.hasLength(rs.getString("PUBLISHDEPARTMENT"))) {
                if(StringUtils.hasLength(rs.getString("PUBLISHCOMPANY"))) {
                    final String publish = rs.getString("PUBLISHCOMPANY");
                    if(publish.contains("+")) {
                        String [] publishArr = publish.split("\\+");
                        for(int i = 0; i < Math.min(4, publishArr.length); i++) {
                            publishTo.append(publishArr[i]).append("<br>");
                        }
                        if(publishArr.length > 4) {
                            publishTo.append("...");
                        } else {
                            // Drops the last "<br>" (4 characters) after the final entry. For
                            // example, "A+B" gives header<br>A<br>B.
                            publishTo = new StringBuilder(publishTo.substring(0, publishTo.length() - 4));
                        }

                    } else {
                        publishTo.append(publish);
                    }
                }

            } else {
                // Sites and departments are joined with '+' so they split as one list. "S1+S2"
                // with "D1" yields S1, S2 and D1, while an empty site list leaves an empty first
                // entry.
                final String publish =  rs.getString("PUBLISHSITES").concat("+").concat(rs.getString("PUBLISHDEPARTMENT"));
                if(publish.contains("+")) {
                    String [] publishArr = publish.split("\\+");
                    for(int i = 0; i < Math.min(4, publishArr.length); i++) {
                        publishTo.append(publishArr[i]).append("<br>");
                    }
                    if(publishArr.length > 4) {
                        publishTo.append("...");
                    } else {
                        publishTo = new StringBuilder(publishTo.substring(0, publishTo.length() - 4));
                    }

                } else {
                    publishTo.append(publish);
                }
            }
        } else {
            // A non-empty user list wins over profiles, and an empty one falls back to the profile
            // list.
            final String publish = StringUtils.hasLength(rs.getString("PUBLISHUSERS")) ? rs.getString("PUBLISHUSERS") : rs.getString("PUBLISHPROFILES");

            if(publish.contains("+")) {
                String [] publishArr = publish.split("\\+");
                for(int i = 0; i < Math.min(4, publishArr.length); i++) {
                    publishTo.append(publishArr[i]).append("<br>");
                }
                if(publishArr.length > 4) {
                    publishTo.append("...");
                } else {
                    publishTo = new StringBuilder(publishTo.substring(0, publishTo.length() - 4));
                }

            } else {
                publishTo.append(publish);
            }
        }
        return publishTo.toString();
    }

    /**
     * Numbers the rows that share a summary ID as FAVOURITEROW, then takes the maximum as
     * NOOFFAVS. Three joined favourite or schedule rows give NOOFFAVS 3 on each of them. Callers
     * append their inner query and close all three opened levels.
     */
    private static final String SCHEDULED_INFO_QUERY_START =
            " SELECT * FROM (SELECT *, MAX(FAVOURITEROW) OVER (PARTITION BY ID ORDER BY ID) AS NOOFFAVS FROM " + "(SELECT *, ROW_NUMBER() OVER " + "(PARTITION BY ID ORDER BY ID) AS FAVOURITEROW FROM(";

    /**
     * Begins with a comma so it extends the caller's select list, and ends with FROM so the caller
     * appends the sources aliased a (the favourite) and SR (the scheduled report). Each PUBLISH
     * column reads one ID array from VIEWAUTHORISATION, keeps up to 10 names joined by '+', and is
     * '' when that value is not JSON or lacks the key. User entries strip the company prefix from
     * the department name: company "Co" and department "Co Sales" start at position 4, giving
     * "Sales".
     */
    private static final String SCHEDULED_INFO_QUERY_CORE = " , a.ADDDATETIME, a.VIEWAUTHORISATION, a.VIEWPARAMETERS, SR.STATUS, " +
            "CASE WHEN a.VIEWAUTHORISATION IS NULL THEN 0 ELSE 1 END AS GLOBALREPORT, " +
            "SR.LASTTIME, SR.FREQUENCY, a.SCHEDULEDREPORT, " +
            "SR.PARAMETERS   AS SCHEDULEDPARAMS, CASE " +
            "WHEN ISJSON(CAST(a.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM OPENJSON(a.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' )) THEN " +
            "(SELECT STRING_AGG(PROFILENAME, '+') FROM (SELECT TOP 10 p.PROFILENAME AS PROFILENAME FROM OPENJSON(a.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) " +
            "LEFT JOIN Profiles p ON p.PROFILEID = profile) P) ELSE '' END AS PUBLISHPROFILES," +

            "CASE " +
            "WHEN ISJSON(CAST(a.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM OPENJSON(a.VIEWAUTHORISATION, '$.user') " +
            "WITH ( users bigint '$' )) THEN " +
            "(SELECT STRING_AGG(CONCAT(CONCAT( CONCAT(CONCAT(CONCAT(FIRSTNAME, ' ('), SITENAME), ' -'), SUBSTRING(DEPARTMENTNAME, LEN(COMPANYNAME) + 2," +
            "LEN(DEPARTMENTNAME))), ')'), '+') FROM (SELECT TOP 10 u.FIRSTNAME      AS FIRSTNAME," +
            "s.SITENAME       AS SITENAME, d.DEPARTMENTNAME AS DEPARTMENTNAME, c.COMPANYNAME    AS " +
            "COMPANYNAME FROM OPENJSON(a.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) " +
            "LEFT JOIN Users u ON u.USERID = users LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Company c ON " +
            "c.COMPANYID = s.COMPANYID) U) ELSE '' END AS PUBLISHUSERS, " +

            "CASE WHEN ISJSON(CAST(a.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM " +
            "OPENJSON( a.VIEWAUTHORISATION, '$.department') " + "WITH ( department bigint '$' )) THEN " +
            "(SELECT STRING_AGG(DEPARTMENTNAME, '+') FROM (SELECT TOP 10 d.DEPARTMENTNAME AS DEPARTMENTNAME "
            + "FROM OPENJSON(a.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = department) D) ELSE '' END AS PUBLISHDEPARTMENT, "+

            "CASE WHEN ISJSON(CAST(a.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM " +
            "OPENJSON(a.VIEWAUTHORISATION, '$.site') " + "WITH ( site bigint '$' )) THEN (SELECT STRING_AGG" +
            "(SITENAME, '+') FROM (SELECT TOP 10 s.SITENAME AS SITENAME FROM " +
            "OPENJSON(a.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )" +
            " LEFT JOIN Sites s ON s.SITEID = site) S) ELSE '' END AS PUBLISHSITES, " +

            "CASE WHEN ISJSON(CAST(a.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM " +
            "OPENJSON(a.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) THEN (SELECT " +
            "STRING_AGG(COMPANYNAME, '+') FROM " +
            "(SELECT TOP 10 c.COMPANYNAME AS COMPANYNAME FROM OPENJSON(a.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) " +
            "LEFT JOIN Company c ON c.COMPANYID = company) C) ELSE '' END AS PUBLISHCOMPANY FROM ";
}
