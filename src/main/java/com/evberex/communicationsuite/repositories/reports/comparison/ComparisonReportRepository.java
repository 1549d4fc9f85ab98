/*
 * Reads, creates, updates and soft-deletes comparison reports in SQL Server through a
 * NamedParameterJdbcTemplate, with the caller's user, locale and login type taken from
 * ContextManager. The list and by-id reads join each report to the FavouriteReport rows whose JSON
 * PARAMS carry its comparison_id, plus their schedules. A window wrapper then keeps one row per
 * report id and records how many joined rows existed in NOOFFAVS. Each kept row goes first through
 * generatePublishToString and then through scheduledInfoResponseBuilder, which takes that string
 * as input. The writes keep ComparisonReports, ComparisonReportContents and the linked
 * FavouriteReport row in step.
 */
package com.evberex.communicationsuite.repositories.reports.comparison;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.ScheduledInfoResponse;
import com.evberex.communicationsuite.models.entities.reports.comparison.ComparisonReport;
import com.evberex.communicationsuite.models.entities.reports.comparison.ComparisonReportContent;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.comparison.IComparisonReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.RequiredArgsConstructor;
import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
@RequiredArgsConstructor
public class ComparisonReportRepository implements IComparisonReportRepository, LoggerSupport {

    /**
     * Used only by getReportById, to get the caller's permission level over the report's creator.
     */
    private final IUserRepository userRepository;

    /**
     * Turns the request's filters into an extra SQL fragment that is appended straight after the
     * base WHERE conditions, so it must begin with AND or an equivalent connector.
     */
    private final PersonnelListFilterSelector filterSelector;

    private final NamedParameterJdbcTemplate parameterJdbcTemplate;

    // Supplier-like block that may throw SQLException while reading the result set
    @FunctionalInterface
    interface Process {
        String process() throws SQLException;
    }

    /**
     * Ends with a comma because COMPARISON_REPORT_QUERY_CORE continues the column list. The U2
     * alias is only valid when the list query adds its own join on LASTEDITUSERID.
     */
    private static final String COMPARISON_REPORT_LIST_SELECT = "SELECT CR.ID, CR.NAME, CR.DESCRIPTION, CR.PAGE, U.FIRSTNAME CREATEDBY, CR.CREATEUSERID, CR.CREATEDATETIME," +
            " U2.FIRSTNAME LASTEDITEDBY, CR.LASTEDITUSERID, CR.LASTEDITDATETIME, ";
    /**
     * Edit variant of the column list: it adds TYPE and drops the last-edit columns, and also ends
     * with a comma for the core fragment.
     */
    private static final String COMPARISON_REPORT_EDIT_SELECT = " SELECT CR.ID, CR.NAME, CR.DESCRIPTION, CR.PAGE, CR.TYPE, U.FIRSTNAME AS CREATEDBY, CR.CREATEUSERID, ";
    private static final String COMPARISON_REPORT_QUERY_START = " SELECT * FROM (SELECT *, MAX(FAVOURITEROW) OVER (PARTITION BY ID ORDER BY ID) AS NOOFFAVS FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY ID ORDER BY ID) AS FAVOURITEROW FROM (";
    /**
     * GLOBALREPORT is 1 whenever VIEWAUTHORISATION is non-null. Each PUBLISH* column reads one
     * JSON array (profile, user, department, site, company), looks up at most 10 names and joins
     * them with '+'. It yields '' when the value isn't JSON or the key is absent. A user entry is
     * "First (Site -Dept)", with the department name cut after LEN(company)+1 characters: company
     * "Acme" and department "Acme-Sales" give "Sales".
     */
    private static final String COMPARISON_REPORT_QUERY_CORE = " f.ADDDATETIME, SR.STATUS, CASE WHEN f.VIEWAUTHORISATION IS NULL THEN 0 ELSE 1 END AS GLOBALREPORT, SR.LASTTIME, SR.FREQUENCY, f.SCHEDULEDREPORT, SR.PARAMETERS   AS SCHEDULEDPARAMS," +
            " CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ))" +
            " THEN (SELECT STRING_AGG(PROFILENAME, '+') FROM (SELECT TOP 10 p.PROFILENAME AS PROFILENAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) LEFT JOIN Profiles p ON p.PROFILEID = profile) P)" +
            " ELSE '' END AS PUBLISHPROFILES," +
            "CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ))" +
            " THEN (SELECT STRING_AGG(CONCAT(CONCAT( CONCAT(CONCAT(CONCAT(FIRSTNAME, ' ('), SITENAME), ' -'), SUBSTRING(DEPARTMENTNAME, LEN(COMPANYNAME) + 2,LEN(DEPARTMENTNAME))), ')'), '+') FROM" +
            " (SELECT TOP 10 u.FIRSTNAME      AS FIRSTNAME,s.SITENAME       AS SITENAME, d.DEPARTMENTNAME AS DEPARTMENTNAME, c.COMPANYNAME    AS COMPANYNAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) LEFT JOIN Users u ON " +
            "u.USERID = users LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID) U)" +
            " ELSE '' END AS PUBLISHUSERS, CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM OPENJSON( f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ))" +
            " THEN (SELECT STRING_AGG(DEPARTMENTNAME, '+') FROM (SELECT TOP 10 d.DEPARTMENTNAME AS DEPARTMENTNAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) LEFT JOIN " +
            "Department d ON d.DEPARTMENTID = department) D)" +
            " ELSE '' END AS PUBLISHDEPARTMENT, CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ))" +
            " THEN (SELECT STRING_AGG(SITENAME, '+') FROM (SELECT TOP 10 s.SITENAME AS SITENAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) LEFT JOIN Sites s ON s.SITEID = site) S)" +
            " ELSE '' END AS PUBLISHSITES, CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ))" +
            " THEN (SELECT STRING_AGG(COMPANYNAME, '+') FROM (SELECT TOP 10 c.COMPANYNAME AS COMPANYNAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) LEFT JOIN Company c ON c.COMPANYID" +
            " = company) C)" +
            " ELSE '' END AS PUBLISHCOMPANY ";

    /**
     * FavouriteReport is matched by the comparison_id value inside its JSON PARAMS. Each report
     * therefore yields one row per matching favourite and schedule link, which the outer window
     * wrapper collapses.
     */
    private static final String COMPARISON_REPORT_QUERY_JOINS = " FROM ComparisonReports CR " +
            " LEFT JOIN Users U on U.USERID = CR.CREATEUSERID " +
            "LEFT JOIN Department D on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites S on S.SITEID = U.DEFAULTSITEID " +
            "LEFT JOIN FavouriteReport f on (SELECT value FROM OPENJSON(f.PARAMS) WHERE [key] = 'comparison_id') = CR.ID LEFT JOIN ScheduledFavouriteReport sf ON f.ID = sf.FAVOURITEREPORTID LEFT JOIN ScheduledReport SR ON SR.ID = sf.SCHEDULEDREPORTID ";

    @Override
    public List<ComparisonReport> getComparisonReportList(PersonnelListReportRequest request, String reportName, String createdBy, String comparisonPage) {
        StringBuilder query = new StringBuilder();
        // Falls back to "cs" when there is no context or it carries no login type.
        String loginType = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) ?
                ContextManager.get().getLoginType() :
                "cs";
        User user = ContextManager.get().getUser();
        // Message lookups for the publish and schedule text use the caller's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource params = new MapSqlParameterSource();
        StringBuilder clauses = this.filterSelector.getClauseString(request);
        params.addValue("app1", loginType);
        // A "cc" login matches reports of app "cc" or "cs". Any other login puts the same value in
        // both parameters, so it matches only its own app.
        params.addValue("app2", loginType.equals("cc") ? "cs" : loginType);
        query.append(" SELECT * FROM (SELECT *, MAX(FAVOURITEROW) OVER (PARTITION BY ID ORDER BY ID) AS NOOFFAVS FROM (" +
                        "SELECT *, ROW_NUMBER() OVER (PARTITION BY ID ORDER BY ID) AS FAVOURITEROW FROM (")
                .append(COMPARISON_REPORT_LIST_SELECT)
                .append(COMPARISON_REPORT_QUERY_CORE)
                .append(COMPARISON_REPORT_QUERY_JOINS)
                .append("LEFT JOIN Users U2 on U2.USERID = CR.LASTEDITUSERID ")
                .append("WHERE (CR.APP = :app1 OR CR.APP = :app2) AND CR.DELETEUSERID IS NULL ")
                .append(clauses);
        // Each optional filter is skipped when null and wrapped in % for substring matching. An
        // empty string gives "%%", which matches every non-null value. The CI_AI collation makes
        // the match ignore case and accents.
        if (Objects.nonNull(reportName)) {
            query.append(" AND (CR.NAME LIKE :reportName COLLATE SQL_Latin1_General_CP1_CI_AI ");
            query.append(" OR CR.DESCRIPTION LIKE :reportName COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            params.addValue("reportName", "%" + reportName + "%");
        }
        if (Objects.nonNull(createdBy)) {
            query.append(" AND U.SEARCH LIKE :createdBy COLLATE SQL_Latin1_General_CP1_CI_AI ");
            params.addValue("createdBy", "%" + createdBy + "%");
        }
        if (Objects.nonNull(comparisonPage)) {
            query.append(" AND CR.PAGE LIKE :comparisonPage ");
            params.addValue("comparisonPage", "%" + comparisonPage + "%");
        }
        // Closes the derived tables A, B and C. ROW_NUMBER numbers the joined rows of each report
        // and MAX of it counts them: a report linked to two favourites gets rows 1 and 2, NOOFFAVS
        // 2, and only row 1 is kept.
        query.append(") A) B) C WHERE FAVOURITEROW = 1 ");
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(params));
        return this.parameterJdbcTemplate.query(query.toString(), params, (rs, row) -> {
            // The publish string is built first because scheduledInfoResponseBuilder compares
            // against it and stores it.
            String publishTo = generatePublishToString(bundle, rs);
            ScheduledInfoResponse scheduledInfoResponse = scheduledInfoResponseBuilder(publishTo, bundle, rs);
            return ComparisonReport.builder().id(rs.getInt("ID")).reportUrl(rs.getString("PAGE")).reportName(rs.getString("NAME")).createdBy(rs.getString("CREATEDBY"))
                    .createUserId(rs.getInt("CREATEUSERID")).lastEditedBy(rs.getString("LASTEDITEDBY")).createDateTime(rs.getString("CREATEDATETIME"))
                    .lastEditDateTime(rs.getString("LASTEDITDATETIME")).description(Objects.nonNull(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION") : "")
                    .lastEditUserId(Objects.nonNull(rs.getObject("LASTEDITUSERID")) ? rs.getInt("LASTEDITUSERID") : null)
                    .scheduled(scheduledInfoResponse).build();
        });

    }

    @Override
    public ComparisonReport getReportById(PersonnelListReportRequest request, Integer id) {
        StringBuilder query = new StringBuilder();
        User user = ContextManager.get().getUser();
        String loginType = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) ?
                ContextManager.get().getLoginType() : "cs";
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource params = new MapSqlParameterSource();
        StringBuilder clauses = this.filterSelector.getClauseString(request);
        params.addValue("id", id);
        params.addValue("app1", loginType);
        params.addValue("app2", loginType.equals("cc") ? "cs" : loginType);
        query.append(" SELECT * FROM (SELECT *, MAX(FAVOURITEROW) OVER (PARTITION BY ID ORDER BY ID) AS NOOFFAVS FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY ID ORDER BY ID) AS FAVOURITEROW FROM (")
                .append(COMPARISON_REPORT_EDIT_SELECT)
                .append(COMPARISON_REPORT_QUERY_CORE)
                .append(COMPARISON_REPORT_QUERY_JOINS)
                .append("WHERE (CR.APP = :app1 OR CR.APP = :app2) AND CR.DELETEUSERID IS NULL AND CR.ID = :id ")
                .append(clauses)
                .append(") A) B) C WHERE FAVOURITEROW = 1 ");
        ComparisonReport comparisonReport = new ComparisonReport();
        try {
            this.getLogger().debug("QUERY:: " + query);
            this.getLogger().debug(this.getParameterString(params));
            comparisonReport = this.parameterJdbcTemplate.queryForObject(query.toString(), params, (rs, rw) -> {
                Integer reportOwnerUserId = rs.getInt("CREATEUSERID");
                // Permission level of the caller over the report's creator for
                // "report.comparison". The report is editable when the caller is the creator or
                // this level is above USER.
                Integer writePermission = this.userRepository.getPermissionLevelToExecuteOverUser("report.comparison",
                        user.getUserId(), reportOwnerUserId, true);

                String publishTo = generatePublishToString(bundle, rs);
                ScheduledInfoResponse scheduledInfoResponse = scheduledInfoResponseBuilder(publishTo, bundle, rs);
                return ComparisonReport.builder().reportName(rs.getString("NAME")).reportUrl(rs.getString("PAGE"))
                        .description(Objects.nonNull(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION") : "")
                        .isEditable(user.getUserId().equals(reportOwnerUserId) || writePermission > PermissionTypeEnums.USER.getValue())
                        .combinationMethod(rs.getInt("TYPE"))
                        .scheduled(scheduledInfoResponse)
                        .build();
            });
        } catch (EmptyResultDataAccessException e) {
            // The empty object has no selected reports because the content query below is never
            // run.
            return comparisonReport;
        }

        // Reuses params, and this statement binds only :id. A LEFT JOIN to a missing favourite
        // gives ID 0, because getInt maps NULL to 0, and a null URL and name.
        StringBuilder contentQuery = new StringBuilder();
        contentQuery.append("SELECT CC.DESCRIPTION, FR.ID, FR.URL, FR.DESCRIPTION AS FRDESCRIPTION, FR.NAME FROM ComparisonReportContents CC ")
                .append("LEFT JOIN FavouriteReport FR on CC.FAVOURITEREPORTID = FR.ID ")
                .append("WHERE CC.COMPARISONREPORTID = :id");
        this.getLogger().debug("QUERY:: " + contentQuery);
        this.getLogger().debug(this.getParameterString(params));
        comparisonReport.setSelectedReports(this.parameterJdbcTemplate.query(contentQuery.toString(), params, (rs, rw) -> ComparisonReportContent.builder()
                .description(Objects.nonNull(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION") : "")
                .favouriteReportId(rs.getInt("ID"))
                .favouriteReportUrl(rs.getString("URL"))
                .favouriteReportName(rs.getString("NAME"))
                .favouriteReportDescription(Objects.nonNull(rs.getString("FRDESCRIPTION")) ? rs.getString("FRDESCRIPTION") : "")
                .build()));
        return comparisonReport;
    }

    @Override
    public void addNewReport(ComparisonReportRequest request) {
        User user = ContextManager.get().getUser();
        String loginType = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) ?
                ContextManager.get().getLoginType() : "cs";
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("loginType", loginType);
        params.addValue("page", request.getReportUrl());
        params.addValue("name", request.getReportName());
        params.addValue("createUserId", user.getUserId());
        params.addValue("description", request.getDescription());
        params.addValue("combinationMethod", request.getCombinationMethod());
        String query = "INSERT INTO ComparisonReports (NAME, DESCRIPTION, PAGE, CREATEUSERID, CREATEDATETIME, APP, TYPE) " +
                "VALUES (:name, :description, :page, :createUserId, GETDATE(), :loginType, :combinationMethod)";
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(params));
        // The key holder receives the identity generated for the new ComparisonReports row, and
        // both later inserts depend on it.
        this.parameterJdbcTemplate.update(query,params, keyHolder);
        if(Objects.nonNull(keyHolder.getKey())){
            params.addValue("comparisonReportId", keyHolder.getKey().intValue());
            String contentQuery = "INSERT INTO ComparisonReportContents (DESCRIPTION, COMPARISONREPORTID, FAVOURITEREPORTID)" +
                    "VALUES (:contentDescription, :comparisonReportId, :favReportId)";
            this.getLogger().debug("QUERY:: " + contentQuery);
            // The same parameter map is reused: each pass overwrites favReportId and
            // contentDescription, and the keys the statement does not name are ignored.
            request.getSelectedReports().forEach(c -> {
                params.addValue("favReportId",c.getFavouriteReportId());
                params.addValue("contentDescription",c.getDescription());
                this.parameterJdbcTemplate.update(contentQuery,params);
            });
        }

        String queryFavourite = "insert into FavouriteReport (NAME,DESCRIPTION,ADDDATETIME,ADDUSERID,PARAMS,URL, APPLICATION) values (:name,:description,GETDATE(),:userId,:params,'report/comparison', :loginType)";
        MapSqlParameterSource mapFavourite = new MapSqlParameterSource();
        mapFavourite.addValue("name", request.getReportName());
        mapFavourite.addValue("description", request.getDescription());
        mapFavourite.addValue("userId", user.getUserId());
        // Builds the link JSON by hand: key 42 gives {"comparison_id":42}, which the OPENJSON
        // lookups in the joins, update and delete match on.
        mapFavourite.addValue("params", "{\"comparison_id\":"+keyHolder.getKey().intValue()+"}");
        mapFavourite.addValue("loginType", loginType);
        this.parameterJdbcTemplate.update(queryFavourite, mapFavourite);
    }

    @Override
    public void update(ComparisonReportRequest request) {
        User user = ContextManager.get().getUser();
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("page", request.getReportUrl());
        params.addValue("name", request.getReportName());
        params.addValue("lastEditUserId", user.getUserId());
        params.addValue("description", request.getDescription());
        params.addValue("comparisonReportId", request.getReportId());
        params.addValue("combinationMethod", request.getCombinationMethod());
        // The favourite row is located by parsing its PARAMS JSON, and only rows whose PARAMS is
        // valid JSON take part.
        String query = " UPDATE FavouriteReport SET NAME= :name,DESCRIPTION=:description,EDITDATETIME=GETDATE() " +
                " WHERE ID = (select ID from FavouriteReport WHERE ISJSON(CAST(PARAMS AS NVARCHAR(MAX))) = 1 AND ((select * from OPENJSON((PARAMS)) WITH ( comparison_id BIGINT '$.comparison_id' ))" +
                " = :comparisonReportId)) " +
                "UPDATE ComparisonReports SET NAME = :name, DESCRIPTION = :description, PAGE = :page, LASTEDITUSERID = :lastEditUserId, LASTEDITDATETIME = GETDATE(), TYPE = :combinationMethod WHERE ID = :comparisonReportId";
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(params));
        this.parameterJdbcTemplate.update(query, params);
        // Existing contents are deleted before reinserting, so repeating the same request does not
        // duplicate rows.
        this.parameterJdbcTemplate.update("DELETE FROM ComparisonReportContents WHERE COMPARISONREPORTID = :comparisonReportId", params);
        String contentQuery = "INSERT INTO ComparisonReportContents (DESCRIPTION, COMPARISONREPORTID, FAVOURITEREPORTID)" +
                "VALUES (:contentDescription, :comparisonReportId, :favReportId)";
        this.getLogger().debug("QUERY:: " + contentQuery);
        request.getSelectedReports().forEach(c -> {
            params.addValue("favReportId",c.getFavouriteReportId());
            params.addValue("contentDescription",c.getDescription());
            this.parameterJdbcTemplate.update(contentQuery,params);
        });
    }

    @Override
    public void delete(Integer reportId) {
        User user = ContextManager.get().getUser();
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("comparisonReportId", reportId);
        params.addValue("deleteUserId", user.getUserId());
        String query = "UPDATE ComparisonReports SET DELETEUSERID = :deleteUserId, DELETEDATETIME = GETDATE() WHERE ID = :comparisonReportId " +
                "UPDATE FavouriteReport SET DELETEUSERID = :deleteUserId, DELETEDATETIME = GETDATE() WHERE ID = (select ID from FavouriteReport WHERE ISJSON(CAST(PARAMS AS NVARCHAR(MAX))) = 1 AND ((select * from OPENJSON((PARAMS)) WITH ( comparison_id BIGINT '$.comparison_id' ))" +
                " = :comparisonReportId)) ";
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(params));
        this.parameterJdbcTemplate.update(query,params);
    }

    @Override
    public Integer getCreatorUserIdByReportId(Integer reportId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", reportId);
        try {
            return this.parameterJdbcTemplate.queryForObject("SELECT CREATEUSERID FROM ComparisonReports WHERE ID = :id", params, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Builds the schedule summary for one result row. It relies on the NOOFFAVS window column and
     * the schedule columns from the shared query.
     */
    private ScheduledInfoResponse scheduledInfoResponseBuilder(String publishTo, ResourceBundle bundle, ResultSet rs) throws SQLException {
        // An unchanged header means generatePublishToString found no targets. A global report then
        // shows the "publish_global" message under the header instead.
        if (publishTo.equals(bundle.getString("Publish_to") + "<br>") &&
                Objects.equals(rs.getInt("GLOBALREPORT"), 1)) {
            publishTo = bundle.getString("Publish_to") + "<br>" + bundle.getString("publish_global");
        }
        // The created-by text is filled only for global reports, by substituting :name and :date
        // in the bundle template.
        return ScheduledInfoResponse.builder()
                .createdBy(Objects.equals(rs.getInt("GLOBALREPORT"), 0) ? null :
                        bundle.getString("favourite_report_created_by")
                                .replace(":name", rs.getString("CREATEDBY"))
                                .replace(":date", DateTimeUtility.getDateToDateTimeWithBundle(rs.getString("ADDDATETIME")))
                                .concat(" "))
                .global(rs.getInt("GLOBALREPORT"))
                .suspended(rs.getInt("NOOFFAVS") > 1 ? null : rs.getInt("STATUS") == 0)
                .scheduled(rs.getInt("SCHEDULEDREPORT") == 1 && (rs.getInt("SCHEDULEDREPORT") != 1 || (!Objects.isNull(rs.getString("SCHEDULEDPARAMS")) && !rs.getString("SCHEDULEDPARAMS").trim().isEmpty())) ? rs.getInt("NOOFFAVS") : 0)
                .scheduledFrequencyIfDaily(rs.getInt("FREQUENCY") != 0 && rs.getInt("NOOFFAVS") <= 1 ? rs.getInt("FREQUENCY") : null)
                .scheduledLastTimeIfDaily(rs.getInt("NOOFFAVS") > 1 ? null : DateTimeUtility.timeFormatWithHourAndMinute(rs.getString("LASTTIME")))
                .scheduleOptions(((Process) () -> {
                    // Only a single-row report with a non-blank schedule parameter string gets
                    // options. The listed keys are stripped from the JSON, any other keys are
                    // kept, and the rest is returned as a string.
                    if (rs.getInt("SCHEDULEDREPORT") == 1 && Objects.nonNull(rs.getString("SCHEDULEDPARAMS")) && !rs.getString("SCHEDULEDPARAMS").trim().equals("")
                            && rs.getInt("NOOFFAVS") == 1) {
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
                .publishTo(publishTo)
                .build();
    }

    /**
     * Starts from the localized "Publish_to" header and adds targets from the first group that is
     * non-empty: users, else profiles, else sites and departments, else companies. At most four
     * entries are shown, one per line, followed by "..." when there are more.
     */
    private String generatePublishToString(ResourceBundle bundle, ResultSet rs) throws SQLException {
        StringBuilder publishTo = new StringBuilder(bundle.getString("Publish_to") + "<br>");
        if (StringUtils.hasLength(rs.getString("PUBLISHPROFILES")) || StringUtils.hasLength(rs.getString("PUBLISHUSERS"))) {
            // Users take precedence over profiles when both columns are filled.
            String publish = StringUtils.hasLength(rs.getString("PUBLISHUSERS")) ? rs.getString("PUBLISHUSERS") : rs.getString("PUBLISHPROFILES");
            if (publish.contains("+")) {
                String[] publishArr = publish.split("\\+");
                for (int i = 0; i < Math.min(4, publishArr.length); i++) {
                    publishTo.append(publishArr[i]).append("<br>");
                }
                if (publishArr.length > 4) {
                    publishTo.append("...");
                } else {
                    // With four or fewer entries the trailing "<br>" (4 characters) is trimmed:
                    // "A+B" becomes header<br>A<br>B.
                    publishTo = new StringBuilder(publishTo.substring(0, publishTo.length() - 4));
                }
            } else {
                publishTo.append(publish);
            }
        } else if (StringUtils.hasLength(rs.getString("PUBLISHSITES")) || StringUtils.hasLength(rs.getString("PUBLISHDEPARTMENT"))) {
            // Sites and departments are joined with '+' so they split into one list: sites "S1+S2"
            // and department "D1" give three entries, sites first.
            String publish = rs.getString("PUBLISHSITES").concat("+").concat(rs.getString("PUBLISHDEPARTMENT"));
            if (publish.contains("+")) {
                String[] publishArr = publish.split("\\+");
                for (int i = 0; i < Math.min(4, publishArr.length); i++) {
                    publishTo.append(publishArr[i]).append("<br>");
                }
                if (publishArr.length > 4) {
                    publishTo.append("...");
                } else {
                    publishTo = new StringBuilder(publishTo.substring(0, publishTo.length() - 4));
                }
            } else {
                publishTo.append(publish);
            }
        } else if (StringUtils.hasLength(rs.getString("PUBLISHCOMPANY"))) {
            String publish = rs.getString("PUBLISHCOMPANY");
            if (publish.contains("+")) {
                String[] publishArr = publish.split("\\+");
                for (int i = 0; i < Math.min(4, publishArr.length); i++) {
                    publishTo.append(publishArr[i]).append("<br>");
                }
                // "A+B+C+D+E" shows A to D, each followed by <br>, then "...". The SQL side
                // already caps each group at 10 names.
                if (publishArr.length > 4) {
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
}
