/*
 * Turns a ReportLogsReportNuxtRequest into the text of an SQL WHERE clause, appending one
 * predicate at a time to a single StringBuilder. Each clause helper first checks whether its
 * filter field is set. If it is, the helper writes its predicate, prefixed by " AND " when an
 * earlier helper already wrote something, and returns the updated flag, which the caller passes
 * into the next helper. The call order therefore fixes the order of predicates in the output text.
 * Two entry points share most helpers: one filters log rows by the log's own columns, the other
 * filters personnel through DEFAULT* columns and an S alias on top of a fixed base condition. Text
 * filters mostly follow one scheme: entries starting with "!" become NOT LIKE terms joined by AND,
 * the rest become LIKE terms joined by OR, and the two groups are ANDed.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The class holds no fields, and each call builds its clause in a new local StringBuilder, so the
 * result depends only on the request passed in. Column references use the alias nrl, and S in the
 * personnel variant, so the query that embeds the returned text must define those aliases.
 */
public class ReportLogsNuxtFilter implements LoggerSupport {

    /**
     * Builds the WHERE clause for the log report. It starts from " WHERE " with the flag false, so
     * the first helper that writes anything adds no leading AND. clauseApi always appends and
     * returns true, so the result always contains at least the nrl.API term, even when every other
     * filter in the request is empty. The builder itself is returned, not a String.
     */
    public StringBuilder getClauseString(ReportLogsReportNuxtRequest reportLogsReportRequestNuxt) {
        StringBuilder condition = new StringBuilder(" WHERE ");
        // True once any predicate has been written; every helper reads it to decide whether its
        // own text needs a leading " AND ", and returns it set to true after writing.
        boolean addFirstAnd = false;
        addFirstAnd = clauseSubscribers(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUsers(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUserSrc(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseDepartments(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseDepartmentSrc(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseCompanies(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseCompanySrc(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseSites(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseSiteSrc(reportLogsReportRequestNuxt, condition, addFirstAnd);
        // clauseDateTime and clauseDateRanges both apply when both are set, so a single start/end
        // window and a list of ranges are ANDed and a row must satisfy both.
        addFirstAnd = clauseDateTime(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseDateRanges(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseTimeType(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseURL(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUrlParams(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseResponse(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseLogType(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseIP(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseHTTPStatus(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseDuration(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseLength(reportLogsReportRequestNuxt, condition, addFirstAnd);
        // Runs unconditionally, so the API term always follows whatever filters were written
        // before it.
        addFirstAnd = clauseApi(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUserNote(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUserTitle(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUsername(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseRecordNumber(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseDefaultBossId(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseLoggedIn(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUserTypes(reportLogsReportRequestNuxt, condition, addFirstAnd);
        return condition;
    }

    /**
     * Builds the personnel variant. Department, company and site filters use the showAllPersonnel
     * helpers, which test nrl.DEFAULTDEPARTMENTID, S.COMPANYID and nrl.DEFAULTSITEID and limit
     * their name lookups to STATUS = 1 rows. The subscriber, date, time, URL, response, IP,
     * status, duration, length, log-type and API filters are not applied here, even when the
     * request carries them.
     */
    public StringBuilder getShowAllPersonnelClause(ReportLogsReportNuxtRequest reportLogsReportRequestNuxt) {
        StringBuilder condition = new StringBuilder(" WHERE nrl.USERNAME LIKE '_%' AND nrl.STATUS = 1 ");
        // Starts true because the base text already holds two predicates; starting false would
        // glue the next predicate directly after "STATUS = 1" with no AND between them.
        boolean addFirstAnd = true;
        addFirstAnd = clauseUsers(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUserSrc(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = showAllPersonnelClauseDepartments(reportLogsReportRequestNuxt, condition,
                addFirstAnd);
        addFirstAnd = showAllPersonnelClauseDepartmentSrc(reportLogsReportRequestNuxt, condition,
                addFirstAnd);
        addFirstAnd = showAllPersonnelClauseCompanies(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = showAllPersonnelClauseCompanySrc(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = showAllPersonnelClauseSites(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = showAllPersonnelClauseSiteSrc(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUserNote(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUserTitle(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUsername(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseRecordNumber(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseDefaultBossId(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseLoggedIn(reportLogsReportRequestNuxt, condition, addFirstAnd);
        addFirstAnd = clauseUserTypes(reportLogsReportRequestNuxt, condition, addFirstAnd);
        return condition;
    }

    /**
     * Restricts rows to what the viewer may see. Both the subscribers selector and the viewer id
     * must be non-null. The selector is compared with equals against the enum values, so a
     * selector that matches neither MYSELF nor DEPEND_ME adds nothing and returns the flag
     * unchanged. The viewer id is appended in its string form, unquoted.
     */
    protected static boolean clauseSubscribers(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(requestNuxt.getSubscribers()) && Objects.nonNull(requestNuxt.getViewerUserId())) {

            // MYSELF keeps only the viewer's own rows; viewer 42 gives "(nrl.USERID IN (42)) ".
            if (requestNuxt.getSubscribers().equals(SubscriberEnums.MYSELF.getValue())) {
                condition.append((addFirstAND) ? " AND " : "");
                condition.append("(")
                        .append("nrl.USERID IN (")
                        .append(requestNuxt.getViewerUserId())
                        .append(")) ");
                addFirstAND = Boolean.TRUE;
            } else if (requestNuxt.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                condition.append((addFirstAND) ? " AND " : "");
                // DEPEND_ME keeps USERIDs listed in usersforboss under BOSSID equal to the viewer,
                // plus the viewer's own rows through the OR. Viewer 42 gives "(nrl.USERID IN
                // (SELECT DISTINCT USERID FROM usersforboss WHERE BOSSID = 42) OR nrl.USERID = 42)
                // ". The outer parentheses keep that OR from escaping into the surrounding AND
                // chain.
                condition.append("(")
                        .append("nrl.USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ")
                        .append(requestNuxt.getViewerUserId()).append(") OR nrl.USERID = ")
                        .append(requestNuxt.getViewerUserId())
                        .append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Filters by explicit user ids, which are joined with commas into a separate builder and then
     * wrapped; [5, 9] gives "(nrl.USERID IN (5,9)) ". A null or empty list adds nothing and leaves
     * the flag as it was.
     */
    private static boolean clauseUsers(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getUsers())) {
            StringBuilder users = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(")
                    .append("nrl.USERID IN (");
            for (int i = 0; i < requestNuxt.getUsers().size(); i++) {
                if (i > 0) {
                    users.append(",");
                }
                users.append(requestNuxt.getUsers().get(i));
            }
            condition.append(users)
                    .append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by first-name patterns through a USERS subquery. Entries are used as raw LIKE
     * patterns: only single quotes are doubled and replaceParams is not applied, so "*" and "?"
     * are not turned into wildcards here. Every term uses the SQL Server collation
     * SQL_Latin1_General_CP1_CI_AI, which compares without regard to case or accents.
     */
    private static boolean clauseUserSrc(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getUserSrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(")
                    .append(" nrl.USERID IN ( SELECT USERID FROM USERS WHERE ( ");
            // Both builders start as "(", so length() > 1 means at least one term was added. That
            // test decides both whether a joining word is needed and which groups are emitted
            // after the loop.
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : requestNuxt.getUserSrc()) {
                // A leading "!" marks an exclusion and is removed before the pattern is written.
                // Exclusions are ANDed, so a row must miss every one of them.
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '")
                            .append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // When the stripped exclusion pattern is exactly "_%" or "%_", the term also
                    // admits USERID = 0, so such a row passes that exclusion whatever its
                    // FIRSTNAME holds.
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
                        notLikeCondition.append(" OR USERID = 0 ");
                    }
                    notLikeCondition.append(") ");
                } else {
                    // Inclusions are ORed, so matching any one of them is enough.
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("FIRSTNAME LIKE '")
                            .append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            // Each builder gets its closing ")" only here, once, after the loop. For ["Ann%",
            // "!Bob%"] the output is "(FIRSTNAME LIKE 'Ann%' ...) AND ( (FIRSTNAME NOT LIKE 'Bob%'
            // ...) )", and the LIKE group comes first.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            // Closes, in order, the subquery's WHERE group, the IN list and the outer parenthesis
            // opened at the start of this predicate.
            condition.append(")")
                    .append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by department ids against the log row's own nrl.DEPARTMENTID; [3, 7] gives
     * "(nrl.DEPARTMENTID IN (3,7)) ". Ids are appended in their string form, unquoted.
     */
    protected static boolean clauseDepartments(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getDepartments())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(")
                    .append("nrl.DEPARTMENTID IN (");
            for (int i = 0; i < requestNuxt.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(requestNuxt.getDepartments().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same as clauseDepartments, but it tests nrl.DEFAULTDEPARTMENTID, which is the column the
     * personnel query filters on.
     */
    protected static boolean showAllPersonnelClauseDepartments(ReportLogsReportNuxtRequest requestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getDepartments())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(")
                    .append("nrl.DEFAULTDEPARTMENTID IN (");
            for (int i = 0; i < requestNuxt.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(requestNuxt.getDepartments().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters department name or code patterns for the personnel query, and the subquery keeps
     * only DEPARTMENT rows with STATUS = 1. The term text for each entry comes from
     * CallListFilterSelectorNuxt, which receives the entry with its "!" still attached, the two
     * column names and isChild. This method only picks the builder by the leading "!" and joins
     * the two groups afterwards.
     */
    protected static boolean showAllPersonnelClauseDepartmentSrc(ReportLogsReportNuxtRequest requestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getDepartmentSrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            // No outer "(" is opened here, unlike the id filters, so the closing ")) " must match
            // exactly the "IN (" and the "AND (" in this line.
            condition.append(" nrl.DEFAULTDEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE STATUS = 1 AND ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : requestNuxt.getDepartmentSrc()) {
                boolean isChild = false;
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                            "DEPARTMENTNAME", "DEPARTMENTCODE", isChild);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src,
                            "DEPARTMENTNAME", "DEPARTMENTCODE", isChild);
                }
            }
            // Joins the groups as the other pattern filters do: both builders start as "(", so
            // length() > 1 means the helper added at least one term.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The log variant of the department pattern filter. It tests nrl.DEPARTMENTID, and its
     * DEPARTMENT subquery has no STATUS = 1 restriction, unlike the personnel variant.
     */
    protected static boolean clauseDepartmentSrc(ReportLogsReportNuxtRequest requestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getDepartmentSrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            // Opens two parentheses, the IN list and the WHERE group, which the ")) " after the
            // groups closes.
            condition.append(" nrl.DEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : requestNuxt.getDepartmentSrc()) {
                boolean isChild = false;
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                            "DEPARTMENTNAME", "DEPARTMENTCODE", isChild);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src,
                            "DEPARTMENTNAME", "DEPARTMENTCODE", isChild);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Each date range becomes LOGDATE BETWEEN 'start' AND 'end', and the ranges are ORed, so a row
     * inside any range passes. BETWEEN includes both ends. Start and end are written through their
     * string form inside quotes, so that form must be something the database can compare with
     * LOGDATE. Two ranges give "( (LOGDATE BETWEEN 'a' AND 'b' ) OR  (LOGDATE BETWEEN 'c' AND 'd'
     * )) ".
     */
    protected static boolean clauseDateRanges(ReportLogsReportNuxtRequest requestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getDateRanges())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < requestNuxt.getDateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" (LOGDATE BETWEEN '")
                        .append(requestNuxt.getDateRanges().get(i).getStartDate())
                        .append("' AND '")
                        .append(requestNuxt.getDateRanges().get(i).getEndDate())
                        .append("' )");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Applies a single start/end window only when both ends are non-null; a request that sets only
     * one end gets no date condition from this helper.
     */
    protected static boolean clauseDateTime(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (Objects.nonNull(requestNuxt.getDateStart()) && Objects.nonNull(requestNuxt.getDateEnd())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(" (LOGDATE BETWEEN '")
                    .append(requestNuxt.getDateStart())
                    .append("' AND '")
                    .append(requestNuxt.getDateEnd())
                    .append("') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by company ids for the personnel query against S.COMPANYID, so the embedding query
     * must expose a table aliased S.
     */
    protected static boolean showAllPersonnelClauseCompanies(ReportLogsReportNuxtRequest requestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getCompanies())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            condition.append("S.COMPANYID").append(" IN (");
            for (int i = 0; i < requestNuxt.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(requestNuxt.getCompanies().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by company ids against the log row's own nrl.COMPANYID, written the same way as the
     * other id lists.
     */
    protected static boolean clauseCompanies(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getCompanies())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            condition.append("nrl.COMPANYID").append(" IN (");
            for (int i = 0; i < requestNuxt.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(requestNuxt.getCompanies().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters company name or code patterns for the personnel query against S.COMPANYID, with the
     * COMPANY subquery limited to STATUS = 1 rows.
     */
    protected static boolean showAllPersonnelClauseCompanySrc(ReportLogsReportNuxtRequest requestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getCompanySrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(" S.COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE STATUS = 1 AND ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : requestNuxt.getCompanySrc()) {
                // isChild is true for company patterns, while the department and site pattern
                // filters pass false; how that changes the term is decided inside
                // CallListFilterSelectorNuxt.
                boolean isChild = true;
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                            "COMPANYNAME", "COMPANYCODE", isChild);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src,
                            "COMPANYNAME", "COMPANYCODE", isChild);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The log variant of the company pattern filter. It tests nrl.COMPANYID against an
     * unrestricted COMPANY subquery.
     */
    protected static boolean clauseCompanySrc(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getCompanySrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(" nrl.COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : requestNuxt.getCompanySrc()) {
                boolean isChild = true;
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                            "COMPANYNAME", "COMPANYCODE", isChild);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src,
                            "COMPANYNAME", "COMPANYCODE", isChild);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by site ids against nrl.DEFAULTSITEID for the personnel query.
     */
    private static boolean showAllPersonnelClauseSites(ReportLogsReportNuxtRequest requestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getSites())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(")
                    .append("nrl.DEFAULTSITEID IN (");
            for (int i = 0; i < requestNuxt.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(requestNuxt.getSites().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by site ids against the log row's own nrl.SITEID.
     */
    private static boolean clauseSites(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getSites())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(")
                    .append("nrl.SITEID IN (");
            for (int i = 0; i < requestNuxt.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(requestNuxt.getSites().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters site name or code patterns for the personnel query, with the Sites subquery limited
     * to STATUS = 1 rows.
     */
    private static boolean showAllPersonnelClauseSiteSrc(ReportLogsReportNuxtRequest requestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getSiteSrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(" nrl.DEFAULTSITEID IN ( SELECT SITEID FROM Sites WHERE STATUS = 1 AND ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : requestNuxt.getSiteSrc()) {
                boolean isChild = false;
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                            "SITENAME", "SITECODE", isChild);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "SITENAME",
                            "SITECODE", isChild);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The log variant of the site pattern filter. It tests nrl.SITEID against an unrestricted
     * Sites subquery.
     */
    private static boolean clauseSiteSrc(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getSiteSrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(" nrl.SITEID IN ( SELECT SITEID FROM Sites WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : requestNuxt.getSiteSrc()) {
                boolean isChild = false;
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                            "SITENAME", "SITECODE", isChild);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "SITENAME",
                            "SITECODE", isChild);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Adds a time-of-day filter on LOGDATE, chosen by timeType. A null timeType or -1 means no
     * time filter and leaves the flag unchanged. Each handled case opens its group with the " ("
     * below and must close it in its own text, so any new case has to write the closing
     * parenthesis as well.
     */
    protected static boolean clauseTimeType(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (Objects.nonNull(requestNuxt.getTimeType()) && requestNuxt.getTimeType() != -1) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(" (");
            switch (requestNuxt.getTimeType()) {
                case -2: // From the start hour to the end of the day
                    // Only the start hour is used, and both bounds are written as quoted strings
                    // compared with the integer DATEPART result. A start hour of 18 gives
                    // "DATEPART(hh, LOGDATE) BETWEEN '18' AND '23')"; minutes and seconds play no
                    // part.
                    condition.append("DATEPART(hh, ")
                            .append("LOGDATE) BETWEEN '")
                            .append(requestNuxt.getTimeStartHour().toString())
                            .append("' AND '")
                            .append("23") // Until the time ends
                            .append("')");
                    break;
                case 0: // Custom period
                    // Both bounds are zero-padded to HH:MM:SS so they can be compared with
                    // CAST(LOGDATE AS TIME); hour 8, minute 5, second 0 becomes "08:05:00".
                    String startTime = String.format("%02d:%02d:%02d",
                            requestNuxt.getTimeStartHour(), requestNuxt.getTimeStartMinute(),
                            requestNuxt.getTimeStartSecond());
                    String endTime = String.format("%02d:%02d:%02d", requestNuxt.getTimeEndHour(),
                            requestNuxt.getTimeEndMinute(), requestNuxt.getTimeEndSecond());

                    // The window wraps past midnight when the start hour is later than the end
                    // hour, or when the hours are equal and the start minute is later; seconds
                    // take no part in this choice. Start 22:00:00 and end 06:30:00 give BETWEEN
                    // '22:00:00' AND '23:59:59' OR BETWEEN '00:00:00' AND '06:30:00'. Start
                    // 09:00:00 and end 17:00:00 take the plain branch.
                    if (requestNuxt.getTimeStartHour() >= requestNuxt.getTimeEndHour()
                            && (!requestNuxt.getTimeStartHour().equals(requestNuxt.getTimeEndHour())
                            || requestNuxt.getTimeStartMinute() > requestNuxt.getTimeEndMinute())) {
                        condition.append("(CAST(")
                                .append("LOGDATE AS TIME) BETWEEN '")
                                .append(startTime)
                                .append("' AND '23:59:59'")
                                .append(" OR CAST(")
                                .append("LOGDATE AS TIME) BETWEEN '00:00:00' AND '")
                                .append(endTime)
                                .append("'))");
                        // Both branches end with break, so case 0 never falls through into case 1.
                        break;
                    } else {
                        condition.append("CAST(")
                                .append("LOGDATE AS TIME) BETWEEN '")
                                .append(startTime)
                                .append("' AND '")
                                .append(endTime)
                                .append("')");
                        break;
                    }
                case 1:
                    // Covers the weekday values 2 through 7 returned by dbo.getWeekDay, and for
                    // each writes two ORed terms, hours 8–11 and hours 13–17, giving twelve terms;
                    // hour 12 is never matched. The loop writes " OR " only between days, because
                    // each day's second term already carries its own " OR ".
                    for (int i = 2; i <= 7; i++) {
                        if (i > 2) {
                            condition.append(" OR ");
                        }
                        condition.append("(dbo.getWeekDay(")
                                .append(" LOGDATE ")
                                .append(") = ")
                                .append(i)
                                .append(" AND (DATEPART(hh, ")
                                .append(" LOGDATE ")
                                .append(") BETWEEN 8 AND 11))")
                                .append(" OR ")
                                .append("(dbo.getWeekDay(")
                                .append(" LOGDATE ")
                                .append(") = ")
                                .append(i)
                                .append(" AND (DATEPART(hh, ")
                                .append(" LOGDATE ")
                                .append(") BETWEEN 13 AND 17))");
                    }
                    condition.append(" )");
                    break;
                case 2: // Hours 0-7, 12 and 18-23 on each week day
                    // i runs from 2 to 8, and (i - 1) % 7 + 1 maps it to 2, 3, 4, 5, 6, 7 and
                    // then, for i = 8, (8 - 1) % 7 + 1 = 1, so each of the seven weekday values
                    // appears exactly once.
                    for (int i = 2; i <= 8; i++) {
                        if (i > 2) {
                            condition.append(" OR ");
                        }
                        condition.append("(dbo.getWeekDay(")
                                .append(" LOGDATE ")
                                .append(") = ")
                                .append((i - 1) % 7 + 1)
                                .append(" AND (DATEPART(hh, ")
                                .append(" LOGDATE ")
                                .append(") BETWEEN 0 AND 7))")
                                .append(" OR ")
                                .append("(dbo.getWeekDay(")
                                .append(" LOGDATE ")
                                .append(") = ")
                                .append((i - 1) % 7 + 1)
                                .append(" AND (DATEPART(hh, ")
                                .append(" LOGDATE ")
                                .append(") BETWEEN 12 AND 12))")
                                .append(" OR ")
                                .append("(dbo.getWeekDay(")
                                .append(" LOGDATE ")
                                .append(") = ")
                                .append((i - 1) % 7 + 1)
                                .append(" AND (DATEPART(hh, ")
                                .append(" LOGDATE ")
                                .append(") BETWEEN 18 AND 23))");
                    }
                    condition.append(" )");
                    break;
                case 3:
                    // Matches every hour on the weekday values 7 and 1 from dbo.getWeekDay; the
                    // final ")" closes the group opened before the switch.
                    condition.append("(dbo.getWeekDay(")
                            .append(" LOGDATE ")
                            .append(") = 7")
                            .append(" AND (DATEPART(hh, ")
                            .append(" LOGDATE ")
                            .append(") BETWEEN 0 AND 23))")
                            .append(" OR ")
                            .append("(dbo.getWeekDay(")
                            .append(" LOGDATE ")
                            .append(") = 1")
                            .append(" AND (DATEPART(hh, ")
                            .append(" LOGDATE ")
                            .append(") BETWEEN 0 AND 23))")
                            .append(")");
                    break;
                default:
                    condition.append("");
                    break;
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseURL(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getUrl())) {
            // These builders start empty, unlike those in the name filters, so isEmpty() rather
            // than length() > 1 tells whether a group has any terms.
            StringBuilder likeCondition = new StringBuilder();
            StringBuilder notLikeCondition = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("( ");
            for (int i = 0; i < requestNuxt.getUrl().size(); i++) {
                if (requestNuxt.getUrl().get(i).trim().charAt(0) == '!') {
                    if (!notLikeCondition.isEmpty()) {
                        notLikeCondition.append(" AND ");
                    }
                    // The "!" is stripped from the output of replaceParams, after the entry has
                    // already been trimmed, so spaces before the marker do not survive into the
                    // pattern.
                    notLikeCondition.append("URL NOT LIKE '")
                            .append(replaceParams(requestNuxt.getUrl().get(i)).replace("!", ""))
                            .append("' ");
                }
            }
            for (int i = 0; i < requestNuxt.getUrl().size(); i++) {
                if (requestNuxt.getUrl().get(i).trim().charAt(0) != '!') {
                    if (!likeCondition.isEmpty()) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("URL LIKE '")
                            .append(replaceParams(requestNuxt.getUrl().get(i)))
                            .append("' ");
                }
            }

            // With both groups present each is wrapped in its own parentheses, so the ORed
            // inclusions cannot bind to the ANDed exclusions. A single group goes in bare, inside
            // the "( " opened above.
            if (!likeCondition.isEmpty() && !notLikeCondition.isEmpty()) {
                condition.append(" (")
                        .append(notLikeCondition)
                        .append(") AND (")
                        .append(likeCondition)
                        .append(") ");
            } else if (!likeCondition.isEmpty()) {
                condition.append(likeCondition);
            } else if (!notLikeCondition.isEmpty()) {
                condition.append(notLikeCondition);
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters the RESPONSE column, using the same two-pass scheme, wildcard mapping and non-blank
     * requirement as clauseURL.
     */
    private static boolean clauseResponse(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getResponse())) {
            StringBuilder likeCondition = new StringBuilder();
            StringBuilder notLikeCondition = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("( ");
            for (int i = 0; i < requestNuxt.getResponse().size(); i++) {
                if (requestNuxt.getResponse().get(i).trim().charAt(0) == '!') {
                    if (!notLikeCondition.isEmpty()) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append("RESPONSE NOT LIKE '")
                            .append(replaceParams(requestNuxt.getResponse().get(i)).replace("!", ""))
                            .append("' ");
                }
            }
            for (int i = 0; i < requestNuxt.getResponse().size(); i++) {
                if (requestNuxt.getResponse().get(i).trim().charAt(0) != '!') {
                    if (!likeCondition.isEmpty()) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("RESPONSE LIKE '")
                            .append(replaceParams(requestNuxt.getResponse().get(i)))
                            .append("' ");
                }
            }

            if (!likeCondition.isEmpty() && !notLikeCondition.isEmpty()) {
                condition.append(" (")
                        .append(notLikeCondition)
                        .append(") AND (")
                        .append(likeCondition)
                        .append(") ");
            } else if (!likeCondition.isEmpty()) {
                condition.append(likeCondition);
            } else if (!notLikeCondition.isEmpty()) {
                condition.append(notLikeCondition);
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters IPADDRESS, using the same scheme as clauseURL; "192.168.*" becomes "IPADDRESS LIKE
     * '192.168.%'", and "?" matches a single character.
     */
    private static boolean clauseIP(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getIpAddress())) {
            StringBuilder likeCondition = new StringBuilder();
            StringBuilder notLikeCondition = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < requestNuxt.getIpAddress().size(); i++) {
                if (requestNuxt.getIpAddress().get(i).trim().charAt(0) == '!') {
                    if (!notLikeCondition.isEmpty()) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append("IPADDRESS NOT LIKE '")
                            .append(replaceParams(requestNuxt.getIpAddress().get(i)).replace("!", ""))
                            .append("' ");
                }
            }
            for (int i = 0; i < requestNuxt.getIpAddress().size(); i++) {
                if (requestNuxt.getIpAddress().get(i).trim().charAt(0) != '!') {
                    if (!likeCondition.isEmpty()) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("IPADDRESS LIKE '")
                            .append(replaceParams(requestNuxt.getIpAddress().get(i)))
                            .append("' ");
                }
            }

            if (!likeCondition.isEmpty() && !notLikeCondition.isEmpty()) {
                condition.append(" (")
                        .append(notLikeCondition)
                        .append(") AND (")
                        .append(likeCondition)
                        .append(") ");
            } else if (!likeCondition.isEmpty()) {
                condition.append(likeCondition);
            } else if (!notLikeCondition.isEmpty()) {
                condition.append(notLikeCondition);
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * URL-parameter entries are only ever inclusions: each becomes a LIKE term, the terms are
     * ORed, and a leading "!" is not treated as a marker, because replaceParams leaves it in the
     * pattern.
     */
    private static boolean clauseUrlParams(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getUrlParameters())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < requestNuxt.getUrlParameters().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" URL_PARAM LIKE '")
                        .append(replaceParams(requestNuxt.getUrlParameters().get(i)))
                        .append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by HTTP status. Entries starting with "!" (checked without trimming) go to a NOT IN
     * list with the marker removed, and the rest go to an IN list. Every value is quoted, with any
     * single quotes doubled. ["200", "!404", "!500"] gives "(HTTPSTATUS IN ('200'))  AND
     * (HTTPSTATUS NOT IN ('404','500')) ", so a row must be in the first list and outside the
     * second.
     */
    protected static boolean clauseHTTPStatus(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getHttpStatus())) {
            // The leading " AND " is written once, before the split, because a non-empty entry
            // list always produces text for at least one of the two lists.
            condition.append((addFirstAND) ? " AND " : "");
            ArrayList<String> includeList = new ArrayList<>();
            ArrayList<String> excludeList = new ArrayList<>();
            for (int i = 0; i < requestNuxt.getHttpStatus().size(); i++) {
                if (requestNuxt.getHttpStatus().get(i).startsWith("!")) {
                    excludeList.add(requestNuxt.getHttpStatus().get(i).substring(1));
                } else {
                    includeList.add(requestNuxt.getHttpStatus().get(i));
                }
            }
            if (includeList.size() > 0) {
                condition.append("(")
                        .append("HTTPSTATUS IN (");
                for (int i = 0; i < includeList.size(); i++) {
                    if (i > 0) {
                        condition.append(",");
                    }
                    condition.append("'").append(includeList.get(i).replace("'", "''")).append("'");
                }
                condition.append(")) ");
                addFirstAND = Boolean.TRUE;
            }
            if (excludeList.size() > 0) {
                // The two lists are joined with AND only when the IN list was written; with
                // exclusions alone, the NOT IN list follows the outer AND directly.
                condition.append((includeList.size() > 0) ? " AND " : "");
                condition.append("(")
                        .append("HTTPSTATUS NOT IN (");
                for (int i = 0; i < excludeList.size(); i++) {
                    if (i > 0) {
                        condition.append(",");
                    }
                    condition.append("'").append(excludeList.get(i).replace("'", "''")).append("'");
                }
                condition.append(")) ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Filters a numeric range on the column named in the request, with the name bracketed by
     * quoteColumn. Min and max arrive as strings: an integer string is used as is, and anything
     * else is parsed as a double with min floored and max ceiled, so the integer bounds never cut
     * off a fractional bound. Min "1.7" becomes 1 and max "4.2" becomes 5, giving BETWEEN 1 AND 5.
     * A string that is neither form makes Double.parseDouble throw NumberFormatException out of
     * this method.
     */
    private static boolean clauseDuration(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (Objects.nonNull(requestNuxt.getDuration())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            String column = quoteColumn(requestNuxt.getDuration().getColumn());
            Integer min;
            try {
                min = Integer.parseInt(requestNuxt.getDuration().getMin());
            } catch (NumberFormatException ex) {
                double minDouble = Double.parseDouble(requestNuxt.getDuration().getMin());
                min = (int) Math.floor(minDouble);
            }
            // With no max, the predicate becomes "column != min" instead of a range. The method
            // returns early here, having already closed the parenthesis and set the flag.
            if (Objects.isNull(requestNuxt.getDuration().getMax())) {
                condition.append(column)
                        .append(" != ")
                        .append(min)
                        .append(")");
                addFirstAND = Boolean.TRUE;
                return addFirstAND;
            }

            Integer max;
            try {
                max = Integer.parseInt(requestNuxt.getDuration().getMax());
            } catch (NumberFormatException ex) {
                double maxDouble = Double.parseDouble(requestNuxt.getDuration().getMax());
                max = (int) Math.ceil(maxDouble);
            }
            // appendMinMaxFilterClause picks <, > or BETWEEN from the bounds, and the ")" that
            // follows it closes the parenthesis opened above.
            appendMinMaxFilterClause(condition, column, min, max);
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Applies the length filter with the same parsing, rounding and early return as
     * clauseDuration, so a change to one should be mirrored in the other.
     */
    private static boolean clauseLength(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (Objects.nonNull(requestNuxt.getLength())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            String column = quoteColumn(requestNuxt.getLength().getColumn());
            Integer min;
            try {
                min = Integer.parseInt(requestNuxt.getLength().getMin());
            } catch (NumberFormatException ex) {
                double minDouble = Double.parseDouble(requestNuxt.getLength().getMin());
                min = (int) Math.floor(minDouble);
            }
            if (Objects.isNull(requestNuxt.getLength().getMax())) {
                condition.append(column)
                        .append(" != ")
                        .append(min)
                        .append(")");
                addFirstAND = Boolean.TRUE;
                return addFirstAND;
            }

            Integer max;
            try {
                max = Integer.parseInt(requestNuxt.getLength().getMax());
            } catch (NumberFormatException ex) {
                double maxDouble = Double.parseDouble(requestNuxt.getLength().getMax());
                max = (int) Math.ceil(maxDouble);
            }
            appendMinMaxFilterClause(condition, column, min, max);
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Appends the API predicate on every call, whatever the request holds. The value is written in
     * its string form without quotes, and the method returns true, so every later helper prefixes
     * " AND ".
     */
    private boolean clauseApi(ReportLogsReportNuxtRequest request, StringBuilder condition,
            boolean addFirstAnd) {
        condition.append(addFirstAnd ? " AND " : "")
                .append(" nrl.API = ")
                .append(request.getApi())
                .append(" ");
        return true;
    }

    /**
     * Filters by log category. Each code in the list appends a fixed predicate built from URL and
     * METHOD patterns, and the codes are ORed inside one parenthesis, so a row matching any
     * selected category passes. The category tests overlap. Code 9 wraps a NOT around a
     * disjunction of tests that resemble those of the other codes, so changing one category's test
     * usually means revisiting code 9 as well.
     */
    private static boolean clauseLogType(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getLogType())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < requestNuxt.getLogType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                // SQL evaluates AND before OR, so in this text the trailing "OR (nrl.METHOD =
                // 'GET' ...)" stands as its own alternative beside everything before it; any edit
                // has to keep that grouping in mind.
                if (requestNuxt.getLogType().get(i) == 1) { // View
                    condition.append("((URL LIKE '%report%' AND URL NOT LIKE '%export%' AND URL NOT LIKE '%.get' AND URL NOT LIKE '%.visibility' AND METHOD!='PUT' AND METHOD!='DELETE' AND URL NOT LIKE '%metadata%') OR (nrl.METHOD='PUT' AND nrl.URL LIKE '%settings.pbx%') OR (nrl.METHOD = 'POST' AND nrl.URL LIKE '%qsearch.phonebook%')) " +
                            "AND NOT ( nrl.METHOD = 'POST' AND (URL LIKE 'report.favourite' OR URL LIKE '%comparison%' OR  URL LIKE '%report.summary%' OR URL like '%custom-dashboard%' OR URL LIKE '%scheduled%' OR URL LIKE '%travels%')) OR (nrl.METHOD = 'GET' AND (nrl.URL LIKE '%custom-dashboard%' OR nrl.URL LIKE '%job-orders%')) ");
                }
                if (requestNuxt.getLogType().get(i) == 2) { // Export
                    condition.append(" (URL LIKE '%.export%') ");
                }
                if (requestNuxt.getLogType().get(i) == 3) { // View Settings
                    condition.append(" ((METHOD='GET' AND URL LIKE 'settings%' AND URL NOT LIKE '%export%' AND URL NOT LIKE '%.get' AND URL NOT LIKE '%.list%' AND URL NOT LIKE '%report%') OR (METHOD='POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%export%' AND URL NOT LIKE '%report%'  AND URL LIKE ('%list%')) OR (URL='settings.personnel.mobile')) ");
                }
                if (requestNuxt.getLogType().get(i) == 4) { // Save Settings
                    condition.append(" (METHOD='POST' AND (URL LIKE '%settings%' OR URL like 'report.favourite' OR URL like '%comparison%' OR URL like '%report.summary%' OR URL like '%custom-dashboard%' OR URL like '%scheduled%' OR URL LIKE '%travels%' OR (URL LIKE '%phonebook%' AND URL NOT LIKE 'qsearch%')) AND  nrl.URL NOT LIKE '%list%' AND nrl.URL NOT LIKE '%export%' AND nrl.URL NOT LIKE '%.get') ");
                }
                if (requestNuxt.getLogType().get(i) == 5) { // Delete
                    condition.append(" (nrl.URL NOT LIKE '%close%' AND METHOD = 'DELETE') ");
                }
                // Code 6 matches every PUT request, whatever the URL.
                if (requestNuxt.getLogType().get(i) == 6) {
                    condition.append(" (METHOD = 'PUT') ");
                }
                if (requestNuxt.getLogType().get(i) == 7) { // Login/Logout
                    condition.append(" (URL LIKE 'user.%') ");
                }
                if (requestNuxt.getLogType().get(i) == 8) { // Mobile Devices
                    condition.append(" (URL LIKE '%mobile%' AND URL NOT LIKE 'settings.%' AND METHOD != 'DELETE') ");
                }
                if (requestNuxt.getLogType().get(i) == 9) { // Other Operation
                    condition.append(" NOT (nrl.URL LIKE '%.export%' OR (nrl.METHOD = 'POST' AND " +
                            " (nrl.URL LIKE '%settings%' OR nrl.URL LIKE 'report.favourite' OR nrl.URL LIKE '%comparison%' OR " +
                            " nrl.URL LIKE '%report.summary%' OR nrl.URL LIKE '%custom-dashboard%' OR nrl.URL LIKE '%scheduled%') AND " +
                            " nrl.URL NOT LIKE '%list%' AND nrl.URL NOT LIKE '%export%' AND nrl.URL NOT LIKE '%.get') OR " +
                            " (nrl.URL LIKE '%report%' AND nrl.URL NOT LIKE '%export%' AND nrl.METHOD != 'PUT' AND " +
                            " nrl.METHOD != 'DELETE' AND URL NOT LIKE '%metadata%') OR (nrl.METHOD = 'PUT' AND nrl.URL LIKE '%settings.pbx%') OR " +
                            " (nrl.URL NOT LIKE '%close%' AND nrl.METHOD = 'DELETE') OR (nrl.METHOD = 'PUT' AND nrl.URL NOT LIKE '%settings.pbx%') OR " +
                            " nrl.URL LIKE 'user.%' OR ((nrl.METHOD = 'GET' AND nrl.URL LIKE 'settings%' AND nrl.URL NOT LIKE '%export%' AND " +
                            " nrl.URL NOT LIKE '%.get') OR (nrl.METHOD = 'GET' AND (nrl.URL " +
                            " LIKE '%custom-dashboard%' OR nrl.URL " +
                            " LIKE '%job-orders%')) OR " +
                            " (nrl.METHOD = 'POST' AND nrl.URL LIKE '%qsearch.phonebook%') " +
                            " OR (nrl.METHOD = 'POST' AND nrl.URL LIKE '%settings%' AND nrl.URL LIKE '%list%') OR " +
                            " nrl.URL = 'settings.personnel.mobile') OR" +
                            " (nrl.URL LIKE '%mobile%' AND nrl.URL NOT LIKE 'settings.%')) ");
                }
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by user notes through a Users subquery. Entries starting with "!" (checked without
     * trimming) become NOT LIKE terms ANDed together, and the others become LIKE terms ORed. All
     * terms are accent- and case-insensitive and go through replaceParams. When any exclusion is
     * present, rows with a null or zero nrl.USERID are also kept by an OR added after the
     * subquery, so the IN test does not drop them.
     */
    private static boolean clauseUserNote(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getUserNotes())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(" (nrl.USERID IN ((")
                    .append(" SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < requestNuxt.getUserNotes().size(); i++) {
                if (requestNuxt.getUserNotes().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(requestNuxt.getUserNotes().get(i).substring(1)))
                            .append("' ");
                    // The raw entry, with its "!", is compared here. When it is exactly "!?*" or
                    // "!*?", that is the pattern "_%" or "%_", the term also accepts a null NOTES,
                    // which NOT LIKE alone would reject because a comparison with null is never
                    // true.
                    if (requestNuxt.getUserNotes().get(i).strip().equals("!?*") || requestNuxt.getUserNotes().get(i).strip().equals("!*?")) {
                        notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                    } else {
                        notLikeCondition.append(") ");
                    }
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(requestNuxt.getUserNotes().get(i)))
                            .append("' ");
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            // Closes the subquery and the IN list only. The outer group opened before nrl.USERID
            // is closed after the optional OR, so that OR stays inside the group and cannot bypass
            // the other ANDed filters.
            condition.append(" )) ");
            if (requestNuxt.getUserNotes().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR nrl.USERID IS NULL OR nrl.USERID = 0 ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by job title through a Users subquery. The exclusion marker is detected after
     * stripping spaces. Every exclusion term also accepts a null TITLE, so a user without a title
     * is not removed by a NOT LIKE. The opening parenthesis is written together with the AND, and
     * the last of the three closing parentheses after the groups matches it.
     */
    private static boolean clauseUserTitle(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getTitles())) {
            // The group's opening parenthesis is written here whether or not an AND is needed.
            condition.append((addFirstAND) ? " AND (" : "(");
            condition.append(" nrl.USERID IN ((")
                    .append(" SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (int i = 0; i < requestNuxt.getTitles().size(); i++) {
                if (requestNuxt.getTitles().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(requestNuxt.getTitles().get(i).substring(1)))
                            .append("' ");
                    // A null TITLE passes each exclusion, because NOT LIKE alone would reject it.
                    notLikeCondition.append(" OR u2.TITLE IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("u2.TITLE LIKE '")
                            .append(replaceParams(requestNuxt.getTitles().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append("))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters on nrl.USERNAME directly, with no subquery, following the same rules as the title
     * filter: exclusions are detected after stripping, and each exclusion also accepts a null
     * USERNAME.
     */
    private static boolean clauseUsername(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getUserNames())) {
            // The opening parenthesis here is closed by the single ") " after the groups.
            condition.append((addFirstAND) ? " AND (" : "(");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (int i = 0; i < requestNuxt.getUserNames().size(); i++) {
                if (requestNuxt.getUserNames().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (nrl.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(requestNuxt.getUserNames().get(i).substring(1)))
                            .append("' ");
                    // A null USERNAME passes each exclusion, so rows that carry no username are
                    // kept.
                    notLikeCondition.append(" OR nrl.USERNAME IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("nrl.USERNAME LIKE '")
                            .append(replaceParams(requestNuxt.getUserNames().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by EMPLOYEERECORDNUMBER through a Users subquery, following the same rules and
     * parenthesis layout as clauseUserTitle; each exclusion also accepts a null record number.
     */
    private static boolean clauseRecordNumber(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getRecordNumbers())) {
            // Opens the outer group, which the last of the three closing parentheses after the
            // groups matches.
            condition.append((addFirstAND) ? " AND (" : "(");
            condition.append(" nrl.USERID IN ((")
                    .append(" SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (int i = 0; i < requestNuxt.getRecordNumbers().size(); i++) {
                if (requestNuxt.getRecordNumbers().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(requestNuxt.getRecordNumbers().get(i).substring(1)))
                            .append("' ");
                    notLikeCondition.append(" OR u2.EMPLOYEERECORDNUMBER IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("u2.EMPLOYEERECORDNUMBER LIKE '")
                            .append(replaceParams(requestNuxt.getRecordNumbers().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append("))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by boss id. Each id becomes its own "u2.DEFAULTBOSSID IN (id )" term, and the terms
     * are ORed; [4, 8] gives "...WHERE  u2.DEFAULTBOSSID IN (4 )  OR  u2.DEFAULTBOSSID IN (8 )  ))
     * ". toString is called on each element, so a null element throws NullPointerException.
     */
    private static boolean clauseDefaultBossId(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(requestNuxt.getDefaultBossIds())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(" nrl.USERID IN ((")
                    .append(" SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < requestNuxt.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.DEFAULTBOSSID IN (")
                        .append(requestNuxt.getDefaultBossIds().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by online status through UserLogin rows whose LOGOUTDATETIME is null: 1 keeps users
     * that have such a row, and 2 keeps users that have none. getLoggedIn() is compared with ==,
     * so it is numeric, and Spring's StringUtils.isEmpty then acts here only as a null check.
     */
    private static boolean clauseLoggedIn(ReportLogsReportNuxtRequest requestNuxt, StringBuilder condition,
            boolean addFirstAND) {
        if (!StringUtils.isEmpty(requestNuxt.getLoggedIn())) {
            if (requestNuxt.getLoggedIn() == 1) { //User is online
                condition.append((addFirstAND) ? " AND " : "");
                condition.append(" nrl.USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            if (requestNuxt.getLoggedIn() == 2) { //User is offline
                condition.append((addFirstAND) ? " AND " : "");
                condition.append(" nrl.USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by user type against the unqualified USERTYPE column, with the values joined by
     * commas; [1, 3] gives "USERTYPE IN (1,3) ".
     */
    private static boolean clauseUserTypes(ReportLogsReportNuxtRequest reportLogsReportRequestNuxt,
            StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(reportLogsReportRequestNuxt.getUserType())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("USERTYPE IN (");
            for (int i = 0; i < reportLogsReportRequestNuxt.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(reportLogsReportRequestNuxt.getUserType().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Prepares a user pattern for a LIKE literal. The URL, response, IP, URL-parameter, note,
     * title, username and record-number filters all use it. A null value gives "". " ab*c?'d "
     * becomes "ab%c_''d".
     */
    protected static String replaceParams(String value) {
        String newValue = "";
        if (Objects.nonNull(value)) {
            // Wildcards map to SQL LIKE patterns; quotes are doubled to stay inside the literal
            newValue = value.trim().replace("*", "%").replace("?", "_").replace("'", "''");
        }
        return newValue;
    }

    /**
     * Brackets every dot-separated part of a column name for SQL Server: "nrl.DURATION" becomes
     * "[nrl].[DURATION]". A part that already has enclosing brackets loses one pair first, so it
     * is not bracketed twice, and any remaining "]" is doubled; "[dbo].x]y" becomes
     * "[dbo].[x]]y]". A null column throws NullPointerException at split.
     */
    private static String quoteColumn(String column) {
        // The limit of -1 keeps empty trailing parts, so "a." yields the two parts "a" and "" and
        // is written as "[a].[]".
        String[] parts = column.split("\\.", -1);
        StringBuilder quoted = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                quoted.append('.');
            }
            String part = parts[i].trim();
            if (part.length() > 1 && part.startsWith("[") && part.endsWith("]")) {
                part = part.substring(1, part.length() - 1);
            }
            quoted.append('[').append(part.replace("]", "]]")).append(']');
        }
        return quoted.toString();
    }

    /**
     * Chooses the comparison from the bounds. A min of exactly -10000000 gives a strict "column <
     * max". A max of Integer.MAX_VALUE gives a strict "column > min". Anything else gives an
     * inclusive BETWEEN. The min test runs first, so when both hold the output is "column <
     * 2147483647". The test uses the parsed, floored min, so "-10000000.5" floors to -10000001 and
     * takes the BETWEEN branch. Min 1 and max 5 on [x] give "[x] BETWEEN 1 AND 5".
     */
    private static void appendMinMaxFilterClause(StringBuilder condition, String column, Integer min, Integer max) {
        if (min.equals(-10000000)) {
            condition.append(column)
                    .append(" < ")
                    .append(max);
        } else if (max.equals(Integer.MAX_VALUE)) {
            condition.append(column)
                    .append(" > ")
                    .append(min);
        } else {
            condition.append(column)
                    .append(" BETWEEN ")
                    .append(min)
                    .append(" AND ")
                    .append(max);
        }
    }

}
