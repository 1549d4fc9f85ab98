/*
 * Builds the text of a SQL WHERE clause for log report queries from the filter fields of a
 * ReportLogsReportRequest. Each clause helper takes the request, the shared StringBuilder and a
 * flag that says whether an earlier predicate was already written. It writes " AND " first when
 * that flag is set, writes its own predicate only when its filter field is present, and returns
 * the updated flag for the next helper. getClauseString chains the helpers over the log rows
 * aliased nrl. getShowAllPersonnelClause starts from a fixed username and status test and uses the
 * default department, company and site columns instead. Text searches accept * and ? as wildcards
 * and a leading ! to exclude.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Has no fields, so one instance can serve any number of calls. Each public method builds a fresh
 * StringBuilder, and every helper is static and works only on the builder and request it is given.
 */
public class ReportLogsFilter implements LoggerSupport {

    /**
     * Starts with " WHERE " and the flag false. The first helper that writes something therefore
     * adds no leading AND, and every later one does. The order of the calls fixes the order of the
     * predicates in the text, and every call must pass on the flag returned by the previous one.
     */
    public StringBuilder getClauseString(ReportLogsReportRequest request) {
        StringBuilder condition = new StringBuilder(" WHERE ");
        boolean addFirstAND = false;

        // Each assignment threads the flag through. A helper that writes nothing returns the value
        // it was given, so a skipped filter leaves the next helper's choice of leading AND
        // unchanged.
        addFirstAND = clauseSubscribers(request, condition, addFirstAND);
        addFirstAND = clauseUsers(request, condition, addFirstAND);
        addFirstAND = clauseUserSrc(request, condition, addFirstAND);
        addFirstAND = clauseDepartments(request, condition, addFirstAND);
        addFirstAND = clauseDepartmentSrc(request, condition, addFirstAND);
        addFirstAND = clauseCompanies(request, condition, addFirstAND);
        addFirstAND = clauseCompanySrc(request, condition, addFirstAND);
        addFirstAND = clauseSites(request, condition, addFirstAND);
        addFirstAND = clauseSiteSrc(request, condition, addFirstAND);
        // A single start/end window and a list of ranges can both be set. When both are set, a row
        // must fall inside the single window and also inside at least one listed range, because
        // the two predicates are joined with AND.
        addFirstAND = clauseDateTime(request, condition, addFirstAND);
        addFirstAND = clauseDateRanges(request, condition, addFirstAND);
        addFirstAND = clauseTimeType(request, condition, addFirstAND);
        addFirstAND = clauseURL(request, condition, addFirstAND);
        addFirstAND = clauseUrlParams(request,  condition,  addFirstAND);
        addFirstAND = clauseLogType(request, condition, addFirstAND);
        addFirstAND = clauseIP(request, condition, addFirstAND);
        addFirstAND = clauseHTTPStatus(request, condition, addFirstAND);
        // Value filters take effect only for the tab named "all"; see clauseValueFilters.
        addFirstAND = clauseValueFilters(request, condition, addFirstAND);
        addFirstAND = clauseUserNote(request, condition, addFirstAND);
        addFirstAND = clauseUserTitle(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUsername(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseRecordNumber(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseDefaultBossId(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseLoggedIn(request, TableAliasEnums.ALL, condition, addFirstAND);

        return condition;
    }

    /**
     * Builds the WHERE for the personnel listing. It begins with a fixed predicate, so the flag
     * starts true and the first optional filter is joined with AND. Subscriber, date, time, URL,
     * parameter, IP, log type, HTTP status and value filters are not applied here. Departments and
     * sites are matched on the user's DEFAULTDEPARTMENTID and DEFAULTSITEID, and companies on
     * S.COMPANYID, instead of the log row's own columns.
     */
    public StringBuilder getShowAllPersonnelClause(ReportLogsReportRequest request) {
        // LIKE '_%' needs at least one character, because _ matches exactly one, so only rows with
        // a non-empty USERNAME and STATUS 1 are kept before any other filter.
        StringBuilder condition = new StringBuilder(" WHERE nrl.USERNAME LIKE '_%' AND nrl.STATUS = 1 ");
        boolean addFirstAND = true;

        addFirstAND = clauseUsers(request, condition, addFirstAND);
        addFirstAND = clauseUserSrc(request, condition, addFirstAND);
        addFirstAND = showAllPersonnelClauseDepartments(request, condition, addFirstAND);
        addFirstAND = showAllPersonnelClauseDepartmentSrc(request, condition, addFirstAND);
        addFirstAND = showAllPersonnelClauseCompanies(request, condition, addFirstAND);
        addFirstAND = showAllPersonnelClauseCompanySrc(request, condition, addFirstAND);
        addFirstAND = showAllPersonnelClauseSites(request, condition, addFirstAND);
        addFirstAND = showAllPersonnelClauseSiteSrc(request, condition, addFirstAND);
        addFirstAND = clauseUserNote(request, condition, addFirstAND);
        addFirstAND = clauseUserTitle(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseUsername(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseRecordNumber(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseDefaultBossId(request, TableAliasEnums.ALL, condition, addFirstAND);
        addFirstAND = clauseLoggedIn(request, TableAliasEnums.ALL, condition, addFirstAND);
        return condition;
    }


    /**
     * Limits rows to what the viewer may see, and only when both the subscriber mode and the
     * viewer id are present. MYSELF keeps the viewer's own rows. DEPEND_ME keeps rows of users
     * listed under the viewer as BOSSID in usersforboss, plus the viewer's own rows. Any other
     * mode writes nothing and returns the flag unchanged. The viewer id is written unquoted: for
     * viewer 42 under DEPEND_ME the text is (nrl.USERID IN (SELECT DISTINCT USERID FROM
     * usersforboss WHERE BOSSID = 42) OR nrl.USERID = 42).
     */
    protected static boolean clauseSubscribers(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
            if (request.getSubscribers().equals(SubscriberEnums.MYSELF.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append("nrl.USERID IN (").append(request.getViewerUserId()).append(")) ");
                addFirstAND = Boolean.TRUE;
            } else if (request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                // The outer parentheses keep the OR inside this predicate. Without them, the AND
                // that joins the next filter would bind only to the nrl.USERID = viewer test.
                condition.append("(").append("nrl.USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ").append(request.getViewerUserId())
                        .append(") OR nrl.USERID = ").append(request.getViewerUserId()).append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Writes nrl.USERID IN (...) with the ids joined by commas in list order; users [3, 7] give
     * (nrl.USERID IN (3,7)). The ids are collected in a separate builder and appended after the
     * opening text, with their string form and no quotes. A null or empty list writes nothing,
     * since CollectionUtils.isEmpty covers both.
     */
    private static boolean clauseUsers(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("nrl.USERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    users.append(",");
                }
                users.append(request.getUsers().get(i));
            }
            condition.append(users).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches users by first name through a subquery on USERS rows with STATUS 1. Entries without
     * a leading ! become FIRSTNAME LIKE tests joined with OR. Entries with ! lose it and become
     * NOT LIKE tests joined with AND. When both kinds exist the groups are joined with AND, so a
     * user must match some included pattern and none of the excluded ones. Quotes are doubled, but
     * * and ? are not converted here as replaceParams would do. The collation makes the
     * comparisons case- and accent-insensitive.
     */
    private static boolean clauseUserSrc(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append(" nrl.USERID IN ( SELECT USERID FROM USERS WHERE STATUS = 1 AND ( ");

            // Both builders start with "(", so a length above 1 means at least one test was added.
            // The same check picks the separator inside the loop and decides afterwards which
            // groups are written.
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // An excluded _% or %_ matches every name with at least one character. The
                    // added OR USERID = 0 keeps the USERID 0 row from being removed by it. The
                    // test strips spaces, but the unstripped text is what goes into the NOT LIKE.
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
                        notLikeCondition.append(" OR USERID = 0 ");
                    }
                    notLikeCondition.append(") ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            // Each group gets its closing ")" only here, so the length checks above keep counting
            // from the lone "(". For ["A%", "!Ann"] the text is (FIRSTNAME LIKE 'A%' …) AND ((
            // FIRSTNAME NOT LIKE 'Ann' …) ).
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
            // Closes the three parentheses opened above: the outer "(", the IN subquery, and the
            // "( " after STATUS = 1 AND.
            condition.append("))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same comma-list shape as clauseUsers, but written straight into condition; departments [5,
     * 8] give (nrl.DEPARTMENTID IN (5,8)). Values are unquoted.
     */
    protected static boolean clauseDepartments(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(nrl.DEPARTMENTID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getDepartments().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Identical to clauseDepartments except that it tests the user's DEFAULTDEPARTMENTID, which
     * the personnel listing uses in place of the log row's DEPARTMENTID.
     */
    protected static boolean showAllPersonnelClauseDepartments(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(nrl.DEFAULTDEPARTMENTID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getDepartments().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Department search for the personnel listing on active DEPARTMENT rows. Each entry is passed
     * to a FilterSelector helper together with the name and code column names and the false flag.
     * Entries with a leading ! go to the exclude builder and the rest to the include builder. The
     * grouping step below depends on each builder staying at its single "(" until a helper appends
     * to it.
     */
    protected static boolean showAllPersonnelClauseDepartmentSrc(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            // Opens two parentheses, the IN subquery and the "( " after STATUS = 1 AND, and the
            // ")) " at the end closes exactly those two.
            condition.append(" nrl.DEFAULTDEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                }
            }

            // Joining the groups with AND means a department must satisfy the include group and
            // the exclude group. When only one kind of entry was given, only that group is
            // written.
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
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Log-row version of showAllPersonnelClauseDepartmentSrc. It tests nrl.DEPARTMENTID against
     * active departments whose name or code fits the patterns, with the same include/exclude
     * grouping and the same closing parentheses.
     */
    protected static boolean clauseDepartmentSrc(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" nrl.DEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE STATUS = 1 AND ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                }
            }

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
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Keeps rows whose LOGDATE falls in any listed range. BETWEEN includes both ends, and the
     * ranges are joined with OR inside one group. Start and end are written as quoted text through
     * escapeLiteral, so their string form must be one the database can compare with LOGDATE. Two
     * ranges give ( (LOGDATE BETWEEN 'a' AND 'b' ) OR (LOGDATE BETWEEN 'c' AND 'd' )).
     */
    protected static boolean clauseDateRanges(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" (LOGDATE BETWEEN '")
                        .append(escapeLiteral(request.getDateRanges().get(i).getStartDate()))
                        .append("' AND '")
                        .append(escapeLiteral(request.getDateRanges().get(i).getEndDate()))
                        .append("' )");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Writes one inclusive LOGDATE window, and only when both start and end are set. Either one
     * alone writes nothing and leaves the flag as it was.
     */
    protected static boolean clauseDateTime(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (LOGDATE BETWEEN '")
                    .append(escapeLiteral(request.getDateStart()))
                    .append("' AND '")
                    .append(escapeLiteral(request.getDateEnd()))
                    .append("') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Tests S.COMPANYID instead of an nrl column, so the query that uses this clause must expose a
     * table aliased S. Companies [1, 2] give (S.COMPANYID IN (1,2)).
     */
    protected static boolean showAllPersonnelClauseCompanies(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition
                    .append("(")
                    .append("S.")
                    .append("COMPANYID")
                    .append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getCompanies().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Log-row version that tests nrl.COMPANYID. Company ids are joined by commas and written
     * unquoted inside one parenthesised IN list.
     */
    protected static boolean clauseCompanies(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition
                    .append("(")
                    .append("nrl.COMPANYID")
                    .append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getCompanies().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Company search for the personnel listing. It keeps S.COMPANYID values of active COMPANY rows
     * whose name or code fits the patterns. It passes true as the last FilterSelector argument,
     * where the department and site searches pass false. The include and exclude groups combine as
     * in the department searches.
     */
    protected static boolean showAllPersonnelClauseCompanySrc(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition
                    .append(" S.COMPANYID IN ( SELECT COMPANYID FROM ")
                    .append("COMPANY WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                }
            }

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
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Log-row version of showAllPersonnelClauseCompanySrc that tests nrl.COMPANYID. Patterns,
     * grouping and the two closing parentheses are the same.
     */
    protected static boolean clauseCompanySrc(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition
                    .append(" nrl.COMPANYID IN ( SELECT COMPANYID FROM ")
                    .append("COMPANY WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                }
            }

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
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Personnel-listing site filter that tests the user's DEFAULTSITEID. Sites [4] give
     * (nrl.DEFAULTSITEID IN (4)).
     */
    private static boolean showAllPersonnelClauseSites(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(nrl.DEFAULTSITEID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getSites().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Log-row site filter on nrl.SITEID, with the same comma-joined, unquoted list.
     */
    private static boolean clauseSites(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(nrl.SITEID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getSites().get(i));
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Site search for the personnel listing. It keeps DEFAULTSITEID values of active Sites rows
     * whose name or code fits the patterns, and passes false to the FilterSelector helpers.
     */
    private static boolean showAllPersonnelClauseSiteSrc(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" nrl.DEFAULTSITEID IN ( SELECT SITEID FROM ")
                    .append("Sites WHERE STATUS = 1 AND ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
                }
            }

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

            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Log-row version of the site search that tests nrl.SITEID. The grouping and parenthesis count
     * match showAllPersonnelClauseSiteSrc.
     */
    private static boolean clauseSiteSrc(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" nrl.SITEID IN ( SELECT SITEID FROM ")
                    .append("Sites WHERE STATUS = 1 AND ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
                }
            }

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

            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Limits rows by time of day or part of the week. A null time type or -1 writes nothing. -2
     * keeps hours from the start hour through 23. 0 keeps a clock window. 1, 2 and 3 are fixed
     * weekly patterns built on the day numbers from dbo.getWeekDay. Each case writes its text
     * after the " (" opened here and closes that parenthesis itself.
     */
    protected static boolean clauseTimeType(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getTimeType()) && request.getTimeType() != -1) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
            switch (request.getTimeType()) {

                // DATEPART(hh, …) gives the hour as a whole number. The start hour comes from the
                // request and the upper bound is always 23, so a start hour of 20 keeps hours 20
                // through 23.
                case -2:
                    condition.append("DATEPART(hh, ").append("LOGDATE) BETWEEN '")
                            .append(request.getTimeStartHour().toString()).append("' AND '")
                            .append("23").append(" ')");
                    break;
                case 0:
                    // %02d pads each part to two digits, so 9, 5 and 0 become 09:05:00. That is
                    // the text form compared with CAST(LOGDATE AS TIME). The hour, minute and
                    // second values must all be non-null integers for the format call.
                    String startTime = String.format("%02d:%02d:%02d", request.getTimeStartHour(), request.getTimeStartMinute(), request.getTimeStartSecond());
                    String endTime = String.format("%02d:%02d:%02d", request.getTimeEndHour(), request.getTimeEndMinute(), request.getTimeEndSecond());
                    // The window wraps past midnight when the start hour is later than the end
                    // hour, or when the hours are equal and the start minute is later. Seconds are
                    // not compared. 22:00:00 to 06:00:00 takes the wrap branch, while 08:30:00 to
                    // 17:00:00 and 10:15 to 10:30 take the plain BETWEEN.
                    if (request.getTimeStartHour() >= request.getTimeEndHour() && (!request.getTimeStartHour().equals(request.getTimeEndHour()) || request.getTimeStartMinute() > request.getTimeEndMinute())) {
                        // A wrapped window is written as two ranges joined with OR, from the start
                        // time to 23:59:59 and from 00:00:00 to the end time. A single BETWEEN
                        // whose start is later than its end would match no time at all.
                        condition.append("(CAST(").append("LOGDATE AS TIME) BETWEEN '").append(startTime).append("' AND '23:59:59'")
                                .append(" OR CAST(").append("LOGDATE AS TIME) BETWEEN '00:00:00' AND '")
                                .append(endTime).append("'))");
                    } else {
                        condition.append("CAST(").append("LOGDATE AS TIME) BETWEEN '")
                                .append(startTime).append("' AND '").append(endTime)
                                .append("')");
                    }
                    break;
                case 1:
                    // Goes over day numbers 2 to 7 and, for each one, keeps hours 8–11 and 13–17.
                    // All twelve tests are joined with OR, and the " )" after the loop closes the
                    // group opened before the switch.
                    for (int i = 2; i <= 7; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        condition.append("(dbo.getWeekDay(").append(" LOGDATE ").append(") = ").append(i).append(" AND (DATEPART(hh, ").append(" LOGDATE ")
                                .append(") BETWEEN 8 AND 11))")
                                .append(" OR ")
                                .append("(dbo.getWeekDay(").append(" LOGDATE ").append(") = ").append(i).append(" AND (DATEPART(hh, ").append(" LOGDATE ")
                                .append(") BETWEEN 13 AND 17))");
                    }
                    condition.append(" )");
                    break;
                case 2:
                    // (i - 1) % 7 + 1 turns i = 2..8 into day numbers 2..7 and then 1, since i = 8
                    // gives 7 % 7 + 1 = 1. All seven day numbers are therefore covered. For each
                    // day it keeps hours 0–7, 12 and 18–23, which are exactly the hours that case
                    // 1's bands leave out.
                    for (int i = 2; i <= 8; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        condition.append("(dbo.getWeekDay(").append(" LOGDATE ").append(") = ").append((i - 1) % 7 + 1).append(" AND (DATEPART(hh, ").append(" LOGDATE ")
                                .append(") BETWEEN 0 AND 7))")
                                .append(" OR ")
                                .append("(dbo.getWeekDay(").append(" LOGDATE ").append(") = ").append((i - 1) % 7 + 1).append(" AND (DATEPART(hh, ").append(" LOGDATE ")
                                .append(") BETWEEN 12 AND 12))")
                                .append(" OR ")
                                .append("(dbo.getWeekDay(").append(" LOGDATE ").append(") = ").append((i - 1) % 7 + 1).append(" AND (DATEPART(hh, ").append(" LOGDATE ")
                                .append(") BETWEEN 18 AND 23))");
                    }
                    condition.append(" )");
                    break;
                // Keeps every hour of day numbers 7 and 1. The hour test 0–23 spans the whole day,
                // and the final ")" closes the group opened before the switch.
                case 3:
                    condition.append("(dbo.getWeekDay(").append(" LOGDATE ").append(") = ").append(7).append(" AND (DATEPART(hh, ").append(" LOGDATE ")
                            .append(") BETWEEN 0 AND 23))")
                            .append(" OR ")
                            .append("(dbo.getWeekDay(").append(" LOGDATE ").append(") = ").append(1).append(" AND (DATEPART(hh, ").append(" LOGDATE ")
                            .append(") BETWEEN 0 AND 23))")
                            .append(")");
                    break;
                default:
                    condition.append("");
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters the URL column by wildcard patterns. The first pass turns entries whose trimmed text
     * starts with ! into NOT LIKE tests joined with AND. The second pass turns the rest into LIKE
     * tests joined with OR. When both exist the text is (excludes) AND (includes), so a URL must
     * avoid every excluded pattern and match at least one included one. Each entry must contain a
     * non-space character, because charAt(0) of the trimmed text is read.
     */
    private static boolean clauseURL(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUrl())) {
            // These builders start empty, unlike the "("-seeded ones in the name searches, so
            // isEmpty is the test for whether any pattern was added.
            StringBuilder likeCondition = new StringBuilder();
            StringBuilder notLikeCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");

            condition.append("( ");
            for (int i = 0; i < request.getUrl().size(); i++) {
                if (request.getUrl().get(i).trim().charAt(0) == '!') {
                    if (!notLikeCondition.isEmpty()) {
                        notLikeCondition.append(" AND ");
                    }
                    // replaceParams trims and converts wildcards before the ! is removed, and
                    // replace drops every ! in the pattern, not only the first. "!*admin*" becomes
                    // URL NOT LIKE '%admin%'.
                    notLikeCondition.append("URL NOT LIKE '")
                            .append(replaceParams(request.getUrl().get(i)).replace("!", ""))
                            .append("' ");
                }

            }
            for (int i = 0; i < request.getUrl().size(); i++) {
                if (request.getUrl().get(i).trim().charAt(0) != '!') {
                    if (!likeCondition.isEmpty()) {
                        likeCondition.append(" OR ");
                    }
                    // Included patterns are converted the same way; "report.*" becomes URL LIKE
                    // 'report.%'.
                    likeCondition.append("URL LIKE '")
                            .append(replaceParams(request.getUrl().get(i)))
                            .append("' ");
                }

            }

            // Both groups get their own parentheses when combined, so the ORs among the includes
            // cannot mix with the ANDs among the excludes. A single group is written bare inside
            // the "( " opened earlier.
            if (!likeCondition.isEmpty() && !notLikeCondition.isEmpty()) {
                condition.append(" (").append(notLikeCondition).append(") AND (")
                        .append(likeCondition).append(") ");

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
     * Works like clauseURL, but on the IPADDRESS column. Entries with a leading ! become NOT LIKE
     * tests joined with AND, the rest LIKE tests joined with OR, and both groups are joined with
     * AND. Every entry must hold a non-space character, because the first character of its trimmed
     * text is read. A pattern ending in * is written ending in %.
     */
    private static boolean clauseIP(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getIpAddress())) {
            StringBuilder notLikeCondition = new StringBuilder();
            StringBuilder likeCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getIpAddress().size(); i++) {
                if (request.getIpAddress().get(i).trim().charAt(0) == '!') {
                    if (!notLikeCondition.isEmpty()) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append("IPADDRESS NOT LIKE '")
                            .append(replaceParams(request.getIpAddress().get(i)).replace("!", ""))
                            .append("' ");
                }
            }
            for (int i = 0; i < request.getIpAddress().size(); i++) {
                if (request.getIpAddress().get(i).trim().charAt(0) != '!') {
                    if (!likeCondition.isEmpty()) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("IPADDRESS LIKE '")
                            .append(replaceParams(request.getIpAddress().get(i)))
                            .append("' ");
                }
            }

            if (!likeCondition.isEmpty() && !notLikeCondition.isEmpty()) {
                condition.append(" (").append(notLikeCondition).append(") AND (")
                        .append(likeCondition).append(") ");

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
     * Keeps rows whose URL_PARAM matches any of the patterns, joined with OR. There is no !
     * exclusion here, so a leading ! stays part of the pattern. "id=*" becomes URL_PARAM LIKE
     * 'id=%'.
     */
    private static boolean clauseUrlParams(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUrlParameters())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getUrlParameters().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" URL_PARAM LIKE '")
                        .append(replaceParams(request.getUrlParameters().get(i)))
                        .append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }
    // HTTP-Status
    protected static boolean clauseHTTPStatus(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        // Splits the statuses into include and exclude lists by a leading !, which is removed.
        // Includes become HTTPSTATUS IN (...) and excludes HTTPSTATUS NOT IN (...), with each
        // value quoted and its quotes doubled. The two are joined with AND when both exist. For
        // ["200", "!404"] the text is (HTTPSTATUS IN ('200')) AND (HTTPSTATUS NOT IN ('404')).
        if (!CollectionUtils.isEmpty(request.getHttpStatus())) {
            // The leading AND can be written before sorting, because a non-empty list puts at
            // least one value into one of the two lists, so a predicate always follows it.
            condition.append(addFirstAND ? " AND " : "");
            ArrayList<String> includeList = new ArrayList<>();
            ArrayList<String> excludeList = new ArrayList<>();
            for (int i = 0; i < request.getHttpStatus().size(); i++) {
                if(request.getHttpStatus().get(i).startsWith("!")){
                    excludeList.add(request.getHttpStatus().get(i).substring(1));
                }else{
                    includeList.add(request.getHttpStatus().get(i));
                }
            }
            if(includeList.size() > 0) {
                condition.append("(")
                    .append("HTTPSTATUS IN (");
                for (int i = 0; i < includeList.size(); i++) {
                    if (i > 0) {
                        condition.append(",");
                    }
                    condition.append("'").append(escapeLiteral(includeList.get(i))).append("'");
                }
                condition.append(")) ");
                addFirstAND = Boolean.TRUE;
            }
            if(excludeList.size() > 0) {
                // This AND is needed only when the IN list was written just before it. Otherwise
                // the NOT IN follows the leading AND directly.
                condition.append((includeList.size() > 0) ? " AND ":"" );
                condition.append("(")
                        .append("HTTPSTATUS NOT IN (");
                for (int i = 0; i < excludeList.size(); i++) {
                    if (i > 0) {
                        condition.append(",");
                    }
                    condition.append("'").append(escapeLiteral(excludeList.get(i))).append("'");
                }
                condition.append(")) ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Each selected log type number becomes a fixed predicate on URL and METHOD. The predicates
     * are joined with OR inside one group, so a row is kept when it fits any selected type. The
     * numbers are compared with ==, so the list elements are unboxed to int.
     */
    private static boolean clauseLogType(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getLogType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getLogType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                // Report
                if (request.getLogType().get(i) == 1) { // Log-Type Report
                    // Keeps URLs containing report that are not exports, .get or .visibility
                    // calls, with a method other than PUT or DELETE, and leaves out a POST to
                    // exactly report.scheduled.
                    condition.append(" (URL LIKE '%report%' AND URL NOT LIKE '%export%' AND URL NOT LIKE '%.get' AND URL NOT LIKE '%.visibility' AND METHOD!='PUT' AND METHOD!='DELETE' AND NOT(METHOD='POST' AND URL='report.scheduled')) ");
                }
                // Export
                if (request.getLogType().get(i) == 2) { // Log-Type Export
                    // Keeps any URL that contains .export.
                    condition.append(" (URL LIKE '%.export%') ");
                }
                // List
                if (request.getLogType().get(i) == 3) { // Log-Type List
                    // Keeps GET requests on settings URLs that are not exports or .get calls,
                    // POSTs whose URL has both settings and list, and the
                    // settings.personnel.mobile URL.
                    condition.append(" ((METHOD='GET' AND URL LIKE 'settings%' AND URL NOT LIKE '%export%' AND URL NOT LIKE '%.get') OR (METHOD='POST' AND URL LIKE '%settings%' AND URL LIKE ('%list%')) OR (URL='settings.personnel.mobile')) ");
                }
                // View/Edit
                if (request.getLogType().get(i) == 4) {    // Log-Type View/Edit
                    // Keeps POSTs to settings, report.favourite, comparison, summary,
                    // custom-dashboard or scheduled URLs, leaving out list, export and .get URLs
                    // and the settings.personnel.mobile URL, which the List type covers.
                    condition.append(" (METHOD='POST' AND (URL LIKE '%settings%' OR URL like 'report.favourite' OR URL like '%comparison%' OR URL like '%summary%' OR URL like '%custom-dashboard%' OR URL like '%scheduled%') AND URL NOT LIKE '%list%' AND URL NOT LIKE '%export%' AND URL NOT LIKE '%.get' AND URL!='settings.personnel.mobile') ");
                }
                // Delete
                if (request.getLogType().get(i) == 5) { // Log-Type Delete
                    condition.append(" (METHOD = 'DELETE') ");
                }
                // Insert
                if (request.getLogType().get(i) == 6) { // Log-Type Insert
                    condition.append(" (METHOD = 'PUT') ");
                }
                // User login
                if (request.getLogType().get(i) == 7) { // Log-Type Login
                    condition.append(" (URL LIKE 'user.%') ");
                }
                // Mobile
                if (request.getLogType().get(i) == 8) { // Log-Type Mobile
                    // Keeps URLs containing mobile, except those starting with settings.
                    condition.append(" (URL LIKE '%mobile%' AND URL NOT LIKE 'settings.%') ");
                }
                // Other
                if (request.getLogType().get(i) == 9) { // Log-Type Other
                    // Keeps rows with none of the other types' main markers: no mobile, no user.
                    // prefix, no PUT or DELETE method, and no .export, report or settings in the
                    // URL.
                    condition.append(" (URL NOT LIKE '%mobile%' AND URL NOT LIKE 'user.%' AND METHOD != 'PUT' AND METHOD != 'DELETE' AND URL NOT LIKE '%.export%' AND URL NOT LIKE '%report%' AND URL NOT LIKE '%settings%') ");
                }


            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // Value filter
    private static boolean clauseValueFilters(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        // Runs only when value filters exist and the tab name equals "all". Id 1 bounds DURATION
        // and id 2 bounds DATALENGTH(RESPONSE), the response's length in bytes. Both bounds are
        // inclusive and written as the string form of min and max. For id 2 with min 0 and max
        // 1024 the text is (DATALENGTH(RESPONSE) BETWEEN 0 AND 1024). The filters are joined with
        // AND and are not wrapped in an outer parenthesis.
        if (!CollectionUtils.isEmpty(request.getValueFilters()) && request.getTabName().equals("all")) {
            condition.append(addFirstAND ? " AND " : "");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (i > 0) {
                    condition.append(" AND ");
                }

                if (request.getValueFilters().get(i).getId() == 1) { // Duration
                    condition.append(" (DURATION BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) { // Size of the response
                    condition.append(" (DATALENGTH(RESPONSE) BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                }
                // Any other id adds an always-true condition so the WHERE stays well formed.
                if (request.getValueFilters().get(i).getId() != 1 && request.getValueFilters().get(i).getId() != 2) {
                    condition.append(" (1 = 1)");
                }
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // User Note
    private static boolean clauseUserNote(ReportLogsReportRequest request, StringBuilder condition, boolean addFirstAND) {
        // Matches users by their NOTES through a Users subquery. Patterns without ! are joined
        // with OR. Patterns with ! lose it and are joined with AND, and the two groups are joined
        // with AND. Patterns go through replaceParams, and the collation makes the comparisons
        // case- and accent-insensitive.
        if (!CollectionUtils.isEmpty(request.getUserNotes())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            condition.append(addFirstAND ? " AND " : "");
            // Opens three parentheses: the predicate itself, the IN list and the subquery. The "
            // )) " below closes the last two and the final ") " closes the first.
            condition.append(" (nrl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserNotes().size(); i++) {
                if (request.getUserNotes().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(request.getUserNotes().get(i).substring(1)))
                            .append("' ");
                    // "!?*" and "!*?" become NOT LIKE '_%' and NOT LIKE '%_', which rule out every
                    // non-empty note. The added OR u2.NOTES IS NULL keeps users with no note,
                    // because NOT LIKE on a NULL value is not true.
                    if (request.getUserNotes().get(i).strip().equals("!?*") || request.getUserNotes().get(i).strip().equals("!*?")) {
                        notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                    } else {
                        notLikeCondition.append(") ");
                    }

                } else{
                        if (likeCondition.length() > 1) {
                            likeCondition.append(" OR ");
                        }
                        likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                                .append(replaceParams(request.getUserNotes().get(i)))
                                .append("' ");
                    }
                }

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
            condition.append(" )) ");
            // When any exclusion is present, rows with USERID NULL or 0 are kept as well. An
            // exclusion then removes only rows tied to users whose notes match it.
            if(request.getUserNotes().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR nrl.USERID IS NULL OR nrl.USERID = 0 ");
            }
            // Closes the outer parenthesis last, so the OR added above stays inside this predicate
            // and cannot loosen the ANDs around it.
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }


    // Title
    private static boolean clauseUserTitle(ReportLogsReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Matches titles as substrings. Each value goes through replaceParams and is wrapped in %
        // on both sides, and the matches are joined with OR inside one Users subquery. "Eng*"
        // becomes LIKE '%Eng%%'.
        if (!CollectionUtils.isEmpty(request.getTitles())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" nrl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getTitles().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%")
                        .append(replaceParams(request.getTitles().get(i)))
                        .append("%' ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // User Name
    private static boolean clauseUsername(ReportLogsReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Matches nrl.USERNAME directly, not through a subquery. Each value is wrapped in % on
        // both sides and the tests are joined with OR inside one parenthesised group.
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (    ");
            for (int i = 0; i < request.getUserNames().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append("  nrl.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%")
                        .append(replaceParams(request.getUserNames().get(i)))
                        .append("%' ");
            }
            condition.append(" ) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // Staff num
    private static boolean clauseRecordNumber(ReportLogsReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Matches EMPLOYEERECORDNUMBER of Users rows as a substring, case- and accent-insensitive,
        // with the patterns joined with OR inside the subquery.
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" nrl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%")
                        .append(replaceParams(request.getRecordNumbers().get(i)))
                        .append("%' ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Keeps rows whose user has one of the listed default bosses. Each id becomes its own
     * u2.DEFAULTBOSSID IN (id ) test, and the tests are joined with OR, so ids [4, 9] match a
     * default boss of 4 or of 9. Ids are written unquoted through toString.
     */
    private static boolean clauseDefaultBossId(ReportLogsReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" nrl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.DEFAULTBOSSID IN (")
                        .append(request.getDefaultBossIds().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // Logout Date Time
    private static boolean clauseLoggedIn(ReportLogsReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Value 1 keeps users who have a UserLogin row with no LOGOUTDATETIME, and 2 keeps users
        // who have none. Both tests use == against int, so the value is unboxed.
        if (!StringUtils.isEmpty(request.getLoggedIn())) {
            if (request.getLoggedIn() == 1) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" nrl.USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            if (request.getLoggedIn() == 2) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" nrl.USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // Escapes single quotes so the value can be placed inside a SQL string literal
    private static String escapeLiteral(Object value) {
        // String.valueOf accepts any object and gives "null" for null. Doubling every ' keeps the
        // value inside the surrounding quotes, so it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    // Turns * and ? wildcards into SQL LIKE wildcards and escapes single quotes
    protected static String replaceParams(String value) {
        // Returns an empty string for null input. Otherwise it trims, maps * to % and ? to _, and
        // then doubles quotes: " a*b?'c " becomes a%b_''c. Any % or _ already in the input passes
        // through and also acts as a LIKE wildcard.
        String newValue = "";
        if (Objects.nonNull(value)) {
            newValue = value.trim()
                    .replace("*", "%")
                    .replace("?", "_")
                    .replace("'", "''");
        }
        return newValue;
    }
}
