/*
 * Reads scheduled report definitions and their linked favourite reports, records run times, queues
 * emails and works out which users a scheduled report goes to. getAllScheduledFavouriteReport
 * reads schedules, filterDontSends lists users already queued in a time window, saveEmail writes
 * queue rows and updateLastRuntime stamps a schedule. getRecipientUsers turns a recipient map of
 * numeric ids and name patterns for company, site, department and user into User rows. Patterns
 * become SQL conditions resolved to ids, the ids pass through the owner's org permission service,
 * and each returned id is expanded into its users before duplicates are dropped. The SQL uses SQL
 * Server syntax, such as bracketed identifiers and COLLATE clauses, and runs through the two
 * injected JDBC templates.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.enums.NestedFilterTypeEnums;
import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IReporterServiceRepository;
import com.evberex.communicationsuite.services.filters.OrgPermissionGrantorService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean whose only state is the three collaborators set once in the constructor.
 */
@Repository
public class ReporterServiceRepository implements IReporterServiceRepository, LoggerSupport {
    /**
     * Runs statements whose SQL is fully built as a string, with nothing bound.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Runs statements with values bound by name, including profile id lists that expand into IN
     * clauses.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Receives the schedule owner and each resolved id list; only the ids it returns are expanded
     * into users.
     */
    private OrgPermissionGrantorService orgPermissionGrantorService;

    /**
     * Returns one row per schedule and linked favourite, ordered by schedule id and then the
     * favourite's ORDER column, so rows of one schedule are adjacent. A null id returns every
     * eligible schedule; a non-null id restricts the result to that schedule.
     */
    @Override
    public List<ScheduledFavouriteReportEntity> getAllScheduledFavouriteReport(Long scheduleReportId) {
        // Report type 24 is kept even with no linked favourite, because the LEFT JOINs then leave
        // the favourite columns null. Other types need an undeleted favourite with SCHEDULEDREPORT
        // non-zero. The schedule itself must be undeleted, have a non-zero STATUS and a report
        // type from 1 to 6 or 24.
        StringBuilder query = new StringBuilder(" SELECT sr.ID, sr.NAME AS srName," +
                " sr.DESCRIPTION AS srDesc, sr.SCHEDULEDAYS, sr.SCHEDULETYPE, sr.TIME, sr.PARAMETERS," +
                " sr.REPORTTYPE, sr.ADDUSERID, sr.LASTRUNTIME, sr.LASTTIME, sr.FREQUENCY, sr.DONTSENDBEFORE," +
                " sr.APPLICATION AS APPLICATION, sr.VERSION,  f.URL, f.ID AS favId, f.NAME AS fName," +
                " f.DESCRIPTION AS fDesc, f.PARAMS AS fParameters, f.APIURL " +
                " FROM ScheduledReport sr " +
                " LEFT JOIN ScheduledFavouriteReport AS sfr ON sfr.SCHEDULEDREPORTID = sr.ID " +
                " LEFT JOIN favouriteReport AS f ON sfr.FAVOURITEREPORTID = f.ID " +
                " WHERE (sr.REPORTTYPE=24 OR (f.DELETEDATETIME IS NULL AND f.SCHEDULEDREPORT != 0)) AND sr.DELETEDATETIME IS NULL" +
                " AND sr.STATUS != 0 " +
                " AND ((sr.REPORTTYPE BETWEEN 1 AND 6) OR sr.REPORTTYPE=24) ");

        if (Objects.nonNull(scheduleReportId)) {
            // Appended before ORDER BY, which has to stay the last clause of the statement.
            query.append(" AND sr.ID = ").append(scheduleReportId);
        }
        query.append(" ORDER BY sfr.SCHEDULEDREPORTID, sfr.[ORDER]");

        getLogger().trace("QUERY:: " + query);
        // For a type 24 row without a favourite, getLong turns the null favourite id into 0 and
        // the favourite text columns come back null; getInt likewise yields 0 for an unset
        // SCHEDULETYPE, FREQUENCY or DONTSENDBEFORE.
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> ScheduledFavouriteReportEntity.builder()
                        .id(resultSet.getLong("ID"))
                        .scheduledReportName(resultSet.getString("srName"))
                        .scheduledReportDescription(resultSet.getString("srDesc"))
                        .scheduleDays(resultSet.getString("SCHEDULEDAYS"))
                        .scheduleType(resultSet.getInt("SCHEDULETYPE"))
                        .time(resultSet.getString("TIME"))
                        .parameters(resultSet.getString("PARAMETERS"))
                        .reportType(resultSet.getInt("REPORTTYPE"))
                        .userId(resultSet.getLong("ADDUSERID"))
                        .lastRuntime(resultSet.getString("LASTRUNTIME"))
                        .lastTime(resultSet.getString("LASTTIME"))
                        .frequency(resultSet.getInt("FREQUENCY"))
                        .dontSendBefore(resultSet.getInt("DONTSENDBEFORE"))
                        .application(resultSet.getString("APPLICATION"))
                        .version(resultSet.getString("VERSION"))
                        .favouriteReportId(resultSet.getLong("favId"))
                        .favouriteReportName(resultSet.getString("fName"))
                        .favouriteReportDescription(resultSet.getString("fDesc"))
                        .favouriteReportParameters(resultSet.getString("fParameters"))
                        .url(resultSet.getString("URL"))
                        .apiUrl(resultSet.getString("APIURL"))
                        .build()
        );
    }

    /**
     * Returns the USERID of each queue row for this schedule whose QUEUTIME lies between
     * dontSendBefore and currentTime, both ends inclusive, skipping rows with status 4 or 6. The
     * times are bound as strings, so they must be in a form the database can compare with
     * QUEUTIME. A user queued twice in the window appears twice.
     */
    @Override
    public List<Integer> filterDontSends(Long scheduleReportId, String currentTime, String dontSendBefore) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id", scheduleReportId);
        mapParams.addValue("now", currentTime);
        mapParams.addValue("dont", dontSendBefore);
        return namedParameterJdbcTemplate.queryForList(
                "SELECT USERID FROM EmailQueue WHERE SCHEDULEDREPORTID = :id " +
                        "AND QUEUTIME BETWEEN :dont AND :now AND (STATUS != 4 AND STATUS != 6)",
                mapParams,
                Integer.class);
    }

    @Override
    public void updateLastRuntime(ScheduledFavouriteReportEntity scheduledFavouriteReport, LocalDateTime lastRuntime) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id", scheduledFavouriteReport.getId());
        // Formats to whole seconds, dropping any fraction: a time of 14:05:09.750 is stored with
        // 14:05:09.
        mapParams.addValue("lastRuntime", lastRuntime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        namedParameterJdbcTemplate.update(
                "UPDATE ScheduledReport SET LASTRUNTIME = :lastRuntime WHERE ID = :id",
                mapParams);
    }

    /**
     * Inserts one EmailQueue row and copies the user's email from Users at insert time. Because
     * the INSERT selects from Users, a user id with no Users row inserts nothing and raises no
     * error.
     */
    @Override
    public void saveEmail(EmailQueueEntity entity) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", entity.getUserId());
        mapParams.addValue("sReportId", entity.getScheduledReportId());
        mapParams.addValue("date", entity.getQueueTime());
        mapParams.addValue("priority", entity.getPriority());
        mapParams.addValue("type", entity.getReportType());
        mapParams.addValue("subject", entity.getSubject());
        mapParams.addValue("title", entity.getTitle());
        mapParams.addValue("params", entity.getParams());
        String query;
        // With a null status the STATUS column is left out of the column list, so the column gets
        // its database default rather than an explicit null.
        if (entity.getStatus() == null) {
            // The copied email is trimmed on both sides, and a blank address is stored as NULL.
            query = "INSERT INTO EmailQueue " +
                    "(USERID, SCHEDULEDREPORTID, QUEUTIME, PRIORITY, [TYPE], SUBJECT, TITLE, PARAMS, EMAIL) " +
                    "SELECT :userId, :sReportId, :date, :priority, :type, :subject, :title, :params, " +
                    " NULLIF(LTRIM(RTRIM(u.EMAIL)), '') " +
                    "FROM Users u WHERE u.USERID = :userId";

        } else {
            mapParams.addValue("status", entity.getStatus());
            query = "INSERT INTO EmailQueue " +
                    "(USERID, SCHEDULEDREPORTID, QUEUTIME, PRIORITY, STATUS, [TYPE], SUBJECT, TITLE, PARAMS, EMAIL) " +
                    "SELECT :userId, :sReportId, :date, :priority, :status, :type, :subject, :title, :params, " +
                    " NULLIF(LTRIM(RTRIM(u.EMAIL)), '') " +
                    "FROM Users u WHERE u.USERID = :userId";

        }
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(getParameterString(mapParams));
        namedParameterJdbcTemplate.update(
                query,
                mapParams);
    }

    /**
     * Numeric ids come under the keys company, site, department and users, and name patterns under
     * company_src, site_src, department_src and user_src. A pattern that starts with "!" is a
     * negation. profileIds and profileIdFlag decide the profile filtering described below.
     */
    @Override
    public List<User> getRecipientUsers(Map<String, String[]> recipients, String[] profileIds, boolean profileIdFlag, ScheduledFavouriteReportEntity scheduledReport) {
        // The owner is needed for the permission step of every dimension, so a missing owner
        // returns an empty list and nobody receives the report.
        List<User> srOwner = getSrUserById( scheduledReport.getUserId().intValue() );
        if( CollectionUtils.isEmpty(srOwner) ) {
            getLogger().error("Unexpected error while fetching scheduled report owner. Owner could not be found.");
            return new ArrayList<>();
        }

        List<User> usersList = new ArrayList<>();
        String[] companyIds = recipients.get("company");
        String[] siteIds = recipients.get("site");
        String[] deptIds = recipients.get("department");
        String[] userIds = recipients.get("users");

        String[] companySrc = recipients.get("company_src");
        String[] siteSrc    = recipients.get("site_src");
        String[] departmentSrc   = recipients.get("department_src");
        String[] userSrc   = recipients.get("user_src");

        // A dimension is processed when either its id array or its pattern array is present; an
        // empty array still counts as present but contributes no ids. Users are gathered in the
        // order company, site, department, user, and that order decides which duplicate survives
        // at the end.
        if( Objects.nonNull(companyIds) || Objects.nonNull(companySrc) ) {
            List<Integer> ids = resolveRecipientIds(companyIds, companySrc, this::resolveCompanyIdsBySrc);
            // Only the ids that the permission service returns for the owner and this filter type
            // are expanded into users.
            List<Integer> resolveFavOrgFilters = orgPermissionGrantorService.resolveFavOrgFilters(srOwner.get(0), ids, NestedFilterTypeEnums.ORG_COMPANY.getValue());
            for (Integer companyId : resolveFavOrgFilters) {
                // profileIdFlag decides whether this dimension's users are further limited to
                // profileIds.
                usersList.addAll(getUsersByCompanyId(companyId, profileIdFlag, profileIds, scheduledReport));
            }
        }

        if( Objects.nonNull(siteIds) || Objects.nonNull(siteSrc) ) {
            List<Integer> ids = resolveRecipientIds(siteIds, siteSrc, this::resolveSiteIdsBySrc);
            List<Integer> resolveFavOrgFilters = orgPermissionGrantorService.resolveFavOrgFilters(srOwner.get(0), ids, NestedFilterTypeEnums.ORG_SITE.getValue());
            for (Integer siteId : resolveFavOrgFilters) {
                usersList.addAll(getUsersBySiteId(siteId, profileIdFlag, profileIds, scheduledReport));
            }
        }

        if( Objects.nonNull(deptIds) || Objects.nonNull(departmentSrc) ) {
            List<Integer> ids = resolveRecipientIds(deptIds, departmentSrc, this::resolveDepartmentIdsBySrc);
            List<Integer> resolveFavOrgFilters = orgPermissionGrantorService.resolveFavOrgFilters(srOwner.get(0), ids, NestedFilterTypeEnums.ORG_DEPARTMENT.getValue());
            for (Integer departmentId : resolveFavOrgFilters) {
                usersList.addAll(getUsersByDepartmentId(departmentId, profileIdFlag, profileIds, scheduledReport));
            }
        }

        if( Objects.nonNull(userIds) || Objects.nonNull(userSrc) ) {
            List<Integer> ids = resolveRecipientIds(userIds, userSrc, this::resolveUserIdsBySrc);
            List<Integer> resolveFavOrgFilters = orgPermissionGrantorService.resolveFavOrgFilters(srOwner.get(0), ids, NestedFilterTypeEnums.ORG_USER.getValue());
            for (Integer userId : resolveFavOrgFilters) {
                usersList.addAll(getUsersById(userId, false, profileIds, scheduledReport));    // false: the profile filter is not applied to explicitly selected users
            }
        }

        // No recipient filters at all: fall back to the users of the given profiles
        if( Objects.isNull(companyIds) && Objects.isNull(siteIds) && Objects.isNull(deptIds) && Objects.isNull(userIds)
                && Objects.isNull(companySrc) && Objects.isNull(siteSrc) && Objects.isNull(departmentSrc) && Objects.isNull(userSrc) ) {
            // getUsersByProfile returns an empty list for null or empty profileIds, and then the
            // report has no recipients.
            usersList.addAll(getUsersByProfile(profileIds, scheduledReport));
        }
        // Deduplication is by user id and keeps the first occurrence: user 12 found through a
        // company and again through the users key keeps the entry from the company lookup.
        Set<Integer> set = new HashSet<>(usersList.size());
        usersList.removeIf(u -> !set.add(u.getUserId()));     // Remove duplicate entries
        return usersList;
    }

    /**
     * Finds users whose default department belongs to the company. Because the WHERE clause tests
     * co.COMPANYID, users with no default department, or whose department has no company, are
     * never returned. Users with PROFILEID 0 are excluded.
     */
    private List<User> getUsersByCompanyId(int companyId, boolean isProfileId, String[] profileIds, ScheduledFavouriteReportEntity scheduledReport) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("companyId", companyId);
        String queryString = "SELECT us.* FROM Users us " +
                "LEFT JOIN Department de ON us.DEFAULTDEPARTMENTID = de.DEPARTMENTID " +
                "LEFT JOIN Company co ON de.COMPANYID = co.COMPANYID " +
                "WHERE PROFILEID != 0 AND co.COMPANYID = :companyId ";
        // The email condition and the profile clause are both appended AND conditions, so their
        // order does not change the result.
        queryString = isFtp(scheduledReport, queryString);
        if (isProfileId) {
            queryString += " AND us.PROFILEID IN (:profileId)";
            // The list is bound as a collection, which NamedParameterJdbcTemplate expands into one
            // placeholder per element. profileIds must be non-null when the flag is set, because
            // Arrays.asList rejects a null array.
            mapParams.addValue("profileId", Arrays.asList(profileIds));
        }
        getLogger().debug("QUERY:: " + queryString);
        getLogger().debug(getParameterString(mapParams));

        // Only EMAIL, STATUS, USERID, FIRSTNAME and LOCALE are read from us.*; every user lookup
        // here maps rows the same way.
        return namedParameterJdbcTemplate.query(queryString
                , mapParams,
                (resultSet, rowNum) -> User.builder()
                        .mail(resultSet.getString("EMAIL"))
                        .status(resultSet.getInt("STATUS"))
                        .userId(resultSet.getInt("USERID"))
                        .name(resultSet.getString("FIRSTNAME"))
                        .locale(resultSet.getString("LOCALE"))
                        .build()
        );
    }

    /**
     * Matches on the user's DEFAULTDEPARTMENTID, with the same PROFILEID, email and profile rules
     * as the company lookup.
     */
    private List<User> getUsersByDepartmentId(int departmentId, boolean isProfileId, String[] profileIds, ScheduledFavouriteReportEntity scheduledReport) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("departmentId", departmentId);
        String queryString = "SELECT us.* FROM Users us " +
                "LEFT JOIN Department de ON us.DEFAULTDEPARTMENTID = de.DEPARTMENTID " +
                " WHERE PROFILEID != 0 AND DEFAULTDEPARTMENTID = :departmentId ";
        queryString = isFtp(scheduledReport, queryString);
        if (isProfileId) {
            queryString += " AND us.PROFILEID IN (:profileId)";
            mapParams.addValue("profileId", Arrays.asList(profileIds));
        }
        getLogger().debug("QUERY:: " + queryString);
        getLogger().debug(getParameterString(mapParams));
        return namedParameterJdbcTemplate.query(queryString
                , mapParams,
                (resultSet, rowNum) -> User.builder()
                        .mail(resultSet.getString("EMAIL"))
                        .status(resultSet.getInt("STATUS"))
                        .userId(resultSet.getInt("USERID"))
                        .name(resultSet.getString("FIRSTNAME"))
                        .locale(resultSet.getString("LOCALE"))
                        .build()
        );
    }

    /**
     * Matches on the user's DEFAULTSITEID, with the same PROFILEID, email and profile rules as the
     * company lookup.
     */
    private List<User> getUsersBySiteId(int siteId, boolean isProfileId, String[] profileIds, ScheduledFavouriteReportEntity scheduledReport) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        String queryString = "SELECT us.* FROM Users us" +
                " LEFT JOIN Sites si ON us.DEFAULTSITEID = si.SITEID" +
                " WHERE PROFILEID != 0 AND DEFAULTSITEID = :siteId ";
        queryString = isFtp(scheduledReport, queryString);
        if (isProfileId) {
            queryString += " AND us.PROFILEID IN (:profileId)";
            mapParams.addValue("profileId", Arrays.asList(profileIds));
        }
        getLogger().debug("QUERY:: " + queryString);
        getLogger().debug(getParameterString(mapParams));
        return namedParameterJdbcTemplate.query(queryString
                , mapParams,
                (resultSet, rowNum) -> User.builder()
                        .mail(resultSet.getString("EMAIL"))
                        .status(resultSet.getInt("STATUS"))
                        .userId(resultSet.getInt("USERID"))
                        .name(resultSet.getString("FIRSTNAME"))
                        .locale(resultSet.getString("LOCALE"))
                        .build()
        );
    }

    /**
     * Loads the schedule owner without the PROFILEID, email or profile conditions, so an owner
     * with PROFILEID 0 or no email is still found.
     */
    private List<User> getSrUserById(int usersId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("usersId", usersId);
        String queryString = "SELECT us.* FROM Users us" +
                " WHERE USERID = :usersId";
        getLogger().debug("QUERY:: " + queryString);
        getLogger().debug(getParameterString(mapParams));
        return namedParameterJdbcTemplate.query(queryString
                , mapParams,
                (resultSet, rowNum) -> User.builder()
                        .mail(resultSet.getString("EMAIL"))
                        .status(resultSet.getInt("STATUS"))
                        .userId(resultSet.getInt("USERID"))
                        .name(resultSet.getString("FIRSTNAME"))
                        .locale(resultSet.getString("LOCALE"))
                        .build()
        );
    }

    /**
     * Looks up one user by id; getRecipientUsers passes false, so only the PROFILEID and email
     * conditions apply.
     */
    private List<User> getUsersById(int usersId, boolean isProfileId, String[] profileIds, ScheduledFavouriteReportEntity scheduledReport) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("usersId", usersId);
        String queryString = "SELECT us.* FROM Users us" +
                " WHERE PROFILEID != 0 AND USERID = :usersId";
        queryString = isFtp(scheduledReport, queryString);
        if (isProfileId) {
            queryString += " AND us.PROFILEID IN (:profileId)";
            mapParams.addValue("profileId", Arrays.asList(profileIds));
        }
        getLogger().debug("QUERY:: " + queryString);
        getLogger().debug(getParameterString(mapParams));
        return namedParameterJdbcTemplate.query(queryString
                , mapParams,
                (resultSet, rowNum) -> User.builder()
                        .mail(resultSet.getString("EMAIL"))
                        .status(resultSet.getInt("STATUS"))
                        .userId(resultSet.getInt("USERID"))
                        .name(resultSet.getString("FIRSTNAME"))
                        .locale(resultSet.getString("LOCALE"))
                        .build()
        );
    }

    private List<User> getUsersByProfile(String[] profileIds, ScheduledFavouriteReportEntity scheduledReport) {
        // Null or empty profileIds return an empty list without querying, so no empty IN list is
        // ever bound.
        if (profileIds != null && profileIds.length != 0) {
            MapSqlParameterSource mapParams = new MapSqlParameterSource();
            String queryString = "SELECT us.* FROM Users us" +
                    " WHERE PROFILEID != 0 "
                    + " AND us.PROFILEID IN (:profileId) ";
            queryString = isFtp(scheduledReport, queryString);
            mapParams.addValue("profileId", Arrays.asList(profileIds));
            getLogger().debug("QUERY:: " + queryString);
            getLogger().debug(getParameterString(mapParams));
            return namedParameterJdbcTemplate.query(queryString
                    , mapParams,
                    (resultSet, rowNum) -> User.builder()
                            .mail(resultSet.getString("EMAIL"))
                            .status(resultSet.getInt("STATUS"))
                            .userId(resultSet.getInt("USERID"))
                            .name(resultSet.getString("FIRSTNAME"))
                            .locale(resultSet.getString("LOCALE"))
                            .build()
            );
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * For any report type other than 5, appends a condition that us.EMAIL is non-null and not
     * empty; type 5 keeps users without an email. The query passed in must already contain a WHERE
     * clause and use the alias us.
     */
    private String isFtp(ScheduledFavouriteReportEntity scheduledReport, String query) {
        if (!scheduledReport.getReportType().equals(5)) {
            query += " AND us.EMAIL IS NOT NULL AND us.EMAIL !='' ";
        }
        return query;
    }

    /**
     * Builds an ORG table LIKE / NOT LIKE SQL condition from a source-name filter list.
     */
    private String buildSrcCondition(String[] srcList, String nameColumn, String codeColumn, boolean isCompanySrc) {
        // Each builder starts with "(", so a length above 1 means at least one clause was
        // appended. How clauses are joined inside each group is left to the
        // CallListFilterSelectorNuxt helpers.
        StringBuilder likeCondition = new StringBuilder("(");
        StringBuilder notLikeCondition = new StringBuilder("(");

        for (String src : srcList) {
            if (src.startsWith("!")) {
                CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src, nameColumn, codeColumn, isCompanySrc);
            } else {
                CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, nameColumn, codeColumn, isCompanySrc);
            }
        }

        // The positive and negated groups are joined with AND, and a single group stands alone. An
        // empty list would give "(  )", but resolveRecipientIds returns before this point for
        // empty lists.
        StringBuilder condition = new StringBuilder("( ");
        if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
            likeCondition.append(")");
            notLikeCondition.append(")");
            condition.append(likeCondition).append(" AND ").append(notLikeCondition);
        } else if (likeCondition.length() > 1) {
            likeCondition.append(")");
            condition.append(likeCondition);
        } else if (notLikeCondition.length() > 1) {
            notLikeCondition.append(")");
            condition.append(notLikeCondition);
        }
        condition.append(" )");
        return condition.toString();
    }

    /**
     * Matches FIRSTNAME case- and accent-insensitively; positive patterns are joined with OR,
     * negated ones with AND, and single quotes are doubled before insertion. For ["Jo%", "!%son"]
     * the result is "( (FIRSTNAME LIKE 'Jo%' …) AND ( (FIRSTNAME NOT LIKE '%son' …) ) )", which
     * matches first names starting with Jo that do not end in son.
     */
    private String buildUserSrcCondition(String[] srcList) {
        StringBuilder likeCondition = new StringBuilder("(");
        StringBuilder notLikeCondition = new StringBuilder("(");

        for (String src : srcList) {
            if (src.startsWith("!")) {
                if (notLikeCondition.length() > 1) {
                    notLikeCondition.append(" AND ");
                }
                // Only the leading "!" is removed, so "!!a%" becomes the negated pattern "!a%".
                String pattern = src.replaceFirst("!", "");
                notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(pattern.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                // A negated match-all pattern ("_%" or "%_", any name of at least one character)
                // would exclude every named user; the added OR USERID = 0 still lets the user with
                // id 0 through.
                if ((pattern.strip().equals("_%") || pattern.strip().equals("%_"))) {
                    notLikeCondition.append(" OR USERID = 0 ");
                }
                notLikeCondition.append(") ");
            } else {
                if (likeCondition.length() > 1) {
                    likeCondition.append(" OR ");
                }
                likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
            }
        }

        StringBuilder condition = new StringBuilder("( ");
        if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
            likeCondition.append(")");
            notLikeCondition.append(")");
            condition.append(likeCondition).append(" AND ").append(notLikeCondition);
        } else if (likeCondition.length() > 1) {
            likeCondition.append(")");
            condition.append(likeCondition);
        } else if (notLikeCondition.length() > 1) {
            notLikeCondition.append(")");
            condition.append(notLikeCondition);
        }
        condition.append(" )");
        return condition.toString();
    }

    /**
     * Each resolver builds the whole SQL string and runs it on the plain JdbcTemplate, returning
     * the matching ids in database order, possibly none. Only the company resolver passes true for
     * isCompanySrc.
     */
    private List<Integer> resolveCompanyIdsBySrc(String[] srcList) {
        String queryString = "SELECT COMPANYID FROM COMPANY WHERE " + buildSrcCondition(srcList, "COMPANYNAME", "COMPANYCODE", true);
        getLogger().debug("QUERY:: " + queryString);
        return jdbcTemplate.queryForList(queryString, Integer.class);
    }

    private List<Integer> resolveSiteIdsBySrc(String[] srcList) {
        String queryString = "SELECT SITEID FROM Sites WHERE " + buildSrcCondition(srcList, "SITENAME", "SITECODE", false);
        getLogger().debug("QUERY:: " + queryString);
        return jdbcTemplate.queryForList(queryString, Integer.class);
    }

    private List<Integer> resolveDepartmentIdsBySrc(String[] srcList) {
        String queryString = "SELECT DEPARTMENTID FROM DEPARTMENT WHERE " + buildSrcCondition(srcList, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
        getLogger().debug("QUERY:: " + queryString);
        return jdbcTemplate.queryForList(queryString, Integer.class);
    }

    /**
     * Users get their own condition builder because they match on FIRSTNAME alone, not on a name
     * and code pair.
     */
    private List<Integer> resolveUserIdsBySrc(String[] srcList) {
        String queryString = "SELECT USERID FROM USERS WHERE " + buildUserSrcCondition(srcList);
        getLogger().debug("QUERY:: " + queryString);
        return jdbcTemplate.queryForList(queryString, Integer.class);
    }

    /**
     * Merges numeric recipient IDs with IDs resolved via source-name filters.
     */
    private List<Integer> resolveRecipientIds(String[] numericIds, String[] srcList, Function<String[], List<Integer>> srcResolver) {
        // Numeric ids are parsed with Integer.parseInt, so a non-numeric entry throws
        // NumberFormatException. Duplicates are dropped in first-seen order, and the unmodifiable
        // result of toList is copied into an ArrayList so that addAll works further down.
        List<Integer> ids = Objects.isNull(numericIds)
                ? new ArrayList<>()
                : new ArrayList<>(Arrays.stream(numericIds).mapToInt(Integer::parseInt).boxed().distinct().toList());
        // Without patterns only the numeric ids are returned, and no query runs.
        if (Objects.isNull(srcList) || srcList.length == 0) return ids;

        List<Integer> srcIds = srcResolver.apply(srcList);

        // If negation filters are present, the numeric IDs are ignored and only the IDs found by the query are used.
        if (Arrays.stream(srcList).anyMatch(src -> src.startsWith("!"))) {
            // Numeric ["3"] with patterns ["!Acme%"] that resolve to [1, 2] gives [1, 2].
            return new ArrayList<>(srcIds.stream().distinct().toList());
        }

        // Otherwise the two are merged in order: numeric ["3", "3", "7"] and patterns that resolve
        // to [7, 9] give [3, 7, 9].
        ids.addAll(srcIds);
        return new ArrayList<>(ids.stream().distinct().toList());
    }

    /**
     * Spring supplies all three collaborators through this single constructor.
     */
    public ReporterServiceRepository(final JdbcTemplate jdbcTemplate,
                                     final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                     final OrgPermissionGrantorService orgPermissionGrantorService) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.orgPermissionGrantorService = orgPermissionGrantorService;
    }
}
