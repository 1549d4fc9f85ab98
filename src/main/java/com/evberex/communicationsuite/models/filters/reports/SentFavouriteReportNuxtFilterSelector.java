/*
 * Builds the text of a SQL WHERE clause for the sent-favourite-report query from the filters in
 * one request object. The static createWhereClause runs three groups of filters in a fixed order:
 * date and time, then organisation and user, then report and message. Each group calls a chain of
 * clause builders that append to one shared StringBuilder. Each builder takes a boolean saying
 * whether an " AND " must come first, and returns it set to true once it has written something.
 * Empty or missing filters write nothing. Every column is prefixed with the same
 * TableAliasEnums.SENT_REPORTS alias.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Objects;

import lombok.Builder;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * All members are static and keep no state, so each call builds its clause from the request alone.
 * Logging goes through the static LoggerSupport.getLogger call with a fixed name, not through an
 * instance.
 */
@Builder
public class SentFavouriteReportNuxtFilterSelector implements LoggerSupport {


    /**
     * Joins the three filter groups behind " WHERE " and stores the result as the sent-email
     * clause. The date group never starts with " AND ", but the other two always do, because their
     * flags start as true. So when nothing comes before a group, its first five characters are cut
     * off. For example, with no dates and companies [3,5], the organisation text " AND
     * <alias>COMPANYID IN (3,5) " becomes " WHERE <alias>COMPANYID IN (3,5) ". When no filter
     * applies, the result is " WHERE 1=1 ".
     */
    public static SentFavouriteReportWhereClauses createWhereClause(final SentFavouriteReportRequest request){
        var clauses= new SentFavouriteReportWhereClauses();
        final StringBuilder filters= new StringBuilder();
        // The length of " WHERE " (seven characters) is the marker used below to tell whether any
        // filter has been appended yet.
        filters.append(" WHERE ");
        StringBuilder tmpStr;

        tmpStr = dateTimeFilters(request);
        // Empty groups are skipped so that the length check on the next groups still sees a bare "
        // WHERE ".
        if (tmpStr.length() != 0) {
            filters.append(tmpStr);
        }

        tmpStr = organizationFilters(request);
        if (tmpStr.length() != 0) {
            // Cuts exactly the length of " AND ", which every first clause in this group begins
            // with when its flag starts as true. The opening parenthesis that clauseUserNote adds
            // right after " AND " is kept, because it sits after the five cut characters.
            if (filters.length() == " WHERE ".length()) tmpStr.delete(0, " AND ".length());
            filters.append(tmpStr);
        }

        tmpStr = sentReportFilters(request);
        if (tmpStr.length() != 0) {
            if (filters.length() == " WHERE ".length()) tmpStr.delete(0, " AND ".length());
            filters.append(tmpStr);
        }

        // Keeps the statement valid when no filter applies, since a bare WHERE would not parse.
        if (filters.length() == " WHERE ".length()) filters.append("1=1 ");

        // The StringBuilder itself is stored, not a String copy.
        clauses.setSentEmailClause(filters);
        return clauses;
    }

    /**
     * Builds the date and time part against the QUEUTIME column, which goes in as a padded name
     * that each builder trims. The calls run in order: fixed start/end dates, then the list of
     * date ranges, then the time-of-day or weekday type. Each returned flag is passed on, so only
     * the first clause that writes something goes without a leading " AND ".
     */
    private static StringBuilder dateTimeFilters(final SentFavouriteReportRequest request) {
        final StringBuilder condition=new StringBuilder();
        // Starts as false so that this group never begins with " AND "; createWhereClause relies
        // on that when it appends this group straight after " WHERE ".
        boolean addFirstAND= false;

        // clauseDateTime ignores the column name in its concurrent-report branch and uses
        // STARTDATETIME and ENDDATETIME instead.
        addFirstAND= clauseDateTime(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND," QUEUTIME ");
        addFirstAND= clauseDateRanges(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND," QUEUTIME ");
        addFirstAND= clauseTimeType(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND," QUEUTIME ");

        LoggerSupport.getLogger("SentFavouriteReportFilterSelector").info("DateTime filters: " + condition);
        return condition;
    }

    /**
     * Builds the organisation and user part: id lists, name-pattern searches on companies, sites,
     * departments and users, and then profile, user type, boss, user name, record number, title,
     * logged-in state and user notes. Each clause is ANDed to the ones before it.
     */
    private static StringBuilder organizationFilters(final SentFavouriteReportRequest request) {
        final StringBuilder condition=new StringBuilder();
        // Starts as true, so the first clause written always begins with " AND ";
        // createWhereClause cuts that off when this group comes first.
        boolean addFirstAND= true;


        // The order of the calls only sets the order of the AND terms in the text. Each clause is
        // a separate AND term, so the filtered rows are the same whatever the order.
        addFirstAND= clauseCompanies(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND= clauseCompanySrc(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND= clauseSites(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND= clauseSiteSrc(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND= clauseDepartments(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND= clauseDepartmentSrc(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND= clauseUsers(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND= clauseUserSrc(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND = clauseProfile(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseUserTypes(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseBosses(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseUserName(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseRecordNo(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseTitle(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseLoggedIn(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseUserNote(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);

        LoggerSupport.getLogger("SentFavouriteReportFilterSelector").info("organization filters: " + condition);
        return condition;
    }

    /**
     * Builds the report part: subject patterns, message body text, favourite count range, schedule
     * type, send status list and report type list, all ANDed together.
     */
    private static StringBuilder sentReportFilters(final SentFavouriteReportRequest request) {
        final StringBuilder condition=new StringBuilder();
        boolean addFirstAND= true;

        // The flag starts as true here for the same reason as in organizationFilters, and
        // createWhereClause cuts the leading " AND " in the same way.
        addFirstAND= clauseSubject(request,TableAliasEnums.SENT_REPORTS,condition,addFirstAND);
        addFirstAND = clauseMessageBody(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);

        addFirstAND = clauseReportCount(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseScheduledType(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseSendStatus(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = clauseEmailType(request,TableAliasEnums.SENT_REPORTS, condition, addFirstAND);

        LoggerSupport.getLogger("SentFavouriteReportFilterSelector").info("send favourite report filters: " + condition);
        return condition;
    }

    /**
     * Appends "<alias>USERID IN (a,b,...) " from the user list. Each element goes in through its
     * toString, joined by commas with no quotes, so [4,7,9] gives "IN (4,7,9) ". A null or empty
     * list writes nothing and hands the incoming flag back unchanged.
     */
    protected static boolean clauseUsers(final SentFavouriteReportRequest request,final TableAliasEnums tableAlias, final StringBuilder condition,
                                         boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            // The leading " AND " depends only on whether an earlier clause in this group or chain
            // has written something.
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("USERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getUsers().get(i));
            }
            condition.append(") ");
            // From here on, every later clause in the chain must start with " AND ".
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same pattern as clauseUsers, over the department list and the DEPARTMENTID column.
     */
    protected static boolean clauseDepartments(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                               boolean addFirstAND) {
        // department where clause
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("DEPARTMENTID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getDepartments().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same pattern as clauseUsers, over the site list and the SITEID column.
     */
    private static boolean clauseSites(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                       boolean addFirstAND) {
        // site where clause
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("SITEID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getSites().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same pattern as clauseUsers, over the company list and the COMPANYID column.
     */
    protected static boolean clauseCompanies(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                             boolean addFirstAND) {
        // company where clause
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("COMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getCompanies().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;

        }
        return addFirstAND;
    }

    /**
     * Limits COMPANYID to a subquery on COMPANY that matches name or code patterns. Entries that
     * start with "!" are handed to FilterSelector's not-like helper, and the others to its like
     * helper; both helpers get the name column, the code column and true. The two groups are then
     * joined with AND inside "( ... ))", which closes the subquery's WHERE parenthesis and the IN
     * parenthesis.
     */
    protected static boolean clauseCompanySrc(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                              boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append(" COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");
            // Both builders start with "(", so a length above 1 later means at least one entry was
            // added to that side.
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                // The whole entry, "!" included, goes to the helper; stripping the marker is left
                // to FilterSelector.
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                }
            }
            // With both kinds of entry, the text is "(likes) AND (not-likes)": a company must
            // match at least one include pattern and pass every exclude pattern, as far as the
            // helpers combine them that way.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");  // for the first (
                notLikeCondition.append(")"); // for the second (
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            }
            // either like or NOT like
            else if (likeCondition.length() > 1) {
                likeCondition.append(")");   // for the (
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");  // for the (
                condition.append(notLikeCondition);
            }
            // Closes the parenthesis opened after "WHERE" and the "IN (" parenthesis, with a
            // trailing space before the next clause.
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same structure as clauseCompanySrc, against the Sites table with SITENAME and SITECODE, but
     * passing false as the helper's last argument where companies pass true.
     */
    protected static boolean clauseSiteSrc(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                           boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append(" SITEID IN ( SELECT SITEID FROM Sites WHERE ( ");
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");  // for the first (
                notLikeCondition.append(")"); // for the second (
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            }
            // either like or NOT like
            else if (likeCondition.length() > 1) {
                likeCondition.append(")");   // for the (
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");  // for the (
                condition.append(notLikeCondition);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same structure as clauseCompanySrc, against DEPARTMENT with DEPARTMENTNAME and
     * DEPARTMENTCODE, passing false as the last helper argument.
     */
    protected static boolean clauseDepartmentSrc(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                                 boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append(" DEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);

                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");  // for the first (
                notLikeCondition.append(")"); // for the second (
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            }
            // either like or NOT like
            else if (likeCondition.length() > 1) {
                likeCondition.append(")");   // for the (
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");  // for the (
                condition.append(notLikeCondition);
            }
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Limits USERID to a USERS subquery that matches FIRSTNAME against the given patterns. Unlike
     * the other source filters, it builds the LIKE text here and does not call FilterSelector.
     * Include patterns are ORed, and exclude patterns ("!" prefix) are ANDed. Both use the accent-
     * and case-insensitive collation.
     */
    protected static boolean clauseUserSrc(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                           boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append(" USERID IN ( SELECT USERID FROM USERS WHERE ( ");
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    // Exclusions are joined with AND, so a user must fail to match every excluded
                    // pattern.
                    if (notLikeCondition.length() > 1) notLikeCondition.append(" AND ");
                    // Drops the "!" and doubles single quotes, so "!O'B%" becomes O''B% inside the
                    // literal. Unlike replaceParams, it does not trim and does not turn * or ?
                    // into wildcards.
                    src = src.substring(1).replace("'", "''");
                    notLikeCondition.append(" (")
                            .append("FIRSTNAME NOT LIKE ").append("'").append(src).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // For the exclusion patterns "_%" and "%_", which on their own would drop
                    // every non-empty first name, the row with USERID 0 is also let through.
                    if (src.strip().equals("_%") || src.strip().equals("%_"))
                        notLikeCondition.append(" OR USERID = 0 ");
                    notLikeCondition.append(") ");
                } else {
                    // Include patterns are ORed. For example, ["Ann%", "Bo%"] gives (FIRSTNAME
                    // LIKE 'Ann%' ... OR FIRSTNAME LIKE 'Bo%' ...).
                    if (likeCondition.length() > 1) likeCondition.append(" OR ");
                    likeCondition.append("FIRSTNAME LIKE ").append("'").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");

                }
            }
            // The closing parentheses match the "(" each builder was created with; they are added
            // only to the side or sides that are used.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");  // for the first (
                notLikeCondition.append(")"); // for the second (
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            }
            // either like or NOT like
            else if (likeCondition.length() > 1) {
                likeCondition.append(")");   // for the (
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");  // for the (
                condition.append(notLikeCondition);
            }
            // Closes the subquery's WHERE parenthesis and the IN list.
            condition.append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same pattern as clauseUsers, over the profile list and the PROFILEID column.
     */
    private static boolean clauseProfile(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                         boolean addFirstAND) {
        // profile where clause
        if (!CollectionUtils.isEmpty(request.getProfiles())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("PROFILEID IN (");
            for (int i = 0; i < request.getProfiles().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getProfiles().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters on the NAME column by subject patterns. Include entries are ORed, exclude entries
     * ("!" prefix) are ANDed, and the two sets are then ANDed together inside one pair of
     * parentheses. For example, ["a*", "!b"] gives "((<alias>NAME LIKE 'a%' ...) AND (<alias>NAME
     * NOT LIKE 'b' ... OR <alias>NAME IS NULL OR <alias>NAME='') )".
     */
    private static boolean clauseSubject(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                         boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSubject())) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();
            // The opening parenthesis groups this subject's ORs and ANDs so that they bind as one
            // term against the surrounding ANDs.
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getSubject().size(); i++) {
                // An exclusion also keeps rows whose NAME is NULL or empty, since a NOT LIKE test
                // alone does not match NULL. The pattern passes through replaceParams after the
                // "!" is removed.
                if (request.getSubject().get(i).startsWith("!")) {
                    excluded.append("(").append(tableAlias.getValue()).
                            append("NAME NOT LIKE '").append(replaceParams(request.getSubject().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI").
                            append(" OR ").
                            append(tableAlias.getValue()).append("NAME IS NULL OR ").
                            append(tableAlias.getValue()).append("NAME").append("='') AND ");
                } else {
                    // Include patterns are not run through replaceParams. A quote, a semicolon or
                    // "--" each become the one-character wildcard "_", "*" becomes "%" and "?"
                    // becomes "_". The value is not trimmed.
                    included.append("(").append(tableAlias.getValue()).append("NAME LIKE '").
                            append(request.getSubject().get(i).replace("'", "_").
                                    replace(";", "_").
                                    replace("--", "_").
                                    replace("*", "%").
                                    replace("?", "_")).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI").
                            append(") OR ");
                }
            }

            if (included.length() > 0) {
                // Each included part ends in ") OR "; cutting three characters removes "OR " and
                // leaves ") " followed by a space.
                included.setLength(included.length() - 3);
                condition.append(included);
            }
            if (excluded.length() > 0) {
                // Include and exclude sets must both hold when both are present.
                if (included.length() > 0) condition.append(" AND ");
                // Each excluded part ends in ") AND "; cutting four characters removes "AND " and
                // leaves ") ".
                excluded.setLength(excluded.length() - 4);
                condition.append(excluded);
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches the DESCRIPTION column against the message body as a contains-search. The text is
     * wrapped in "%...%" after the same substitutions used for subject includes. For example,
     * "a*b" gives LIKE '%a%b%'. A null or empty body writes nothing.
     */
    private static boolean clauseMessageBody(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                         boolean addFirstAND) {
        if (!StringUtils.isEmpty(request.getMessageBody())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("DESCRIPTION LIKE '%");
            // Quote, semicolon and "--" become "_", "*" becomes "%" and "?" becomes "_"; the text
            // is not trimmed.
            condition.append(request.getMessageBody().
                    replace("'", "_").
                    replace(";", "_").
                    replace("--", "_").
                    replace("*", "%").
                    replace("?", "_"));
            condition.append("%' ").append(" COLLATE SQL_Latin1_General_CP1_CI_AI ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Writes "<alias>FAVCOUNT BETWEEN min AND max" when FReportCount is not null or empty. The
     * bounds come from FMinReportCount and FMaxReportCount and are appended through their
     * toString, without quotes.
     */
    private static boolean clauseReportCount(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                             boolean addFirstAND) {
        if (!StringUtils.isEmpty(request.getFReportCount())) {
            condition.append((addFirstAND) ? " AND " : "");

            // BETWEEN includes both ends, so the bounds 2 and 5 keep counts 2, 3, 4 and 5.
            condition.append(tableAlias.getValue()).append("FAVCOUNT BETWEEN ");

            condition.append(request.getFMinReportCount());

            condition.append(" AND ").append(request.getFMaxReportCount());
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Writes "<alias>SCHEDULETYPE = n" only for the schedule types 1, 2 and 3. Null, or any other
     * value, writes nothing and hands the incoming flag back unchanged.
     */
    private static boolean clauseScheduledType(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                               boolean addFirstAND) {
        if (!StringUtils.isEmpty(request.getScheduleType())) {
            // equals(1) compares against a boxed Integer, so it holds only when getScheduleType
            // returns an Integer with that value.
            if (request.getScheduleType().equals(1) || request.getScheduleType().equals(2) || request.getScheduleType().equals(3)){
                condition.append((addFirstAND) ? " AND " : "");

                condition.append(tableAlias.getValue()).append("SCHEDULETYPE = ");

                condition.append(request.getScheduleType());
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Same pattern as clauseUsers, over the send-status list and the EMAILSTATUS column.
     */
    private static boolean clauseSendStatus(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                            boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSendStatus())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("EMAILSTATUS IN (");
            for (int i = 0; i < request.getSendStatus().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getSendStatus().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same pattern as clauseUsers, over the email-type list and the REPORTTYPE column.
     */
    private static boolean clauseEmailType(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                           boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getEmailType())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("REPORTTYPE IN (");
            for (int i = 0; i < request.getEmailType().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getEmailType().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same pattern as clauseUsers, over the user-type list and the USERTYPE column.
     */
    private static boolean clauseUserTypes(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                           boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("USERTYPE IN (");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) condition.append(",");
                condition.append(request.getUserType().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same pattern as clauseUsers, over the default-boss id list and the DEFAULTBOSSID column.
     */
    private static boolean clauseBosses(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                        boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {

            condition.append((addFirstAND) ? " AND " : "");
            condition.append(tableAlias.getValue()).append("DEFAULTBOSSID IN (");
            for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
                if (i > 0) condition.append(",");

                condition.append(request.getDefaultBossIds().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters on USERNAME with the same include/exclude scheme as clauseSubject, except that both
     * kinds of pattern pass through replaceParams. Patterns are trimmed, quotes are doubled, "*"
     * becomes "%" and "?" becomes "_".
     */
    private static boolean clauseUserName(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                          boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getUserNames().size(); i++) {
                // An excluded user name also keeps rows where USERNAME is NULL or empty.
                if (request.getUserNames().get(i).startsWith("!")) {
                    excluded.append("(").
                            append(tableAlias.getValue()).append("USERNAME NOT LIKE '").append(replaceParams(request.getUserNames().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI").
                            append(" OR ").
                            append(tableAlias.getValue()).append("USERNAME IS NULL OR ").
                            append(tableAlias.getValue()).append("USERNAME").append("='') AND ");
                } else {
                    included.append("(").append(tableAlias.getValue()).append("USERNAME LIKE '").
                            append(replaceParams(request.getUserNames().get(i))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI").
                            append(") OR ");
                }
            }
            //remove last OR

            if (included.length() > 0) {
                // Cuts "OR " from the last ") OR ", as in clauseSubject. The exclude side below
                // cuts "AND " from ") AND ".
                included.setLength(included.length() - 3);
                condition.append(included);
            }
            if (excluded.length() > 0) {
                if (included.length() > 0) condition.append(" AND ");
                excluded.setLength(excluded.length() - 4);
                condition.append(excluded);
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters on EMPLOYEERECORDNUMBER with the same include/exclude scheme and replaceParams
     * handling as clauseUserName. For example, ["12*"] gives "((<alias>EMPLOYEERECORDNUMBER LIKE
     * '12%' COLLATE ...) )".
     */
    private static boolean clauseRecordNo(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                          boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                if (request.getRecordNumbers().get(i).startsWith("!")) {
                    excluded.append("(").
                            append(tableAlias.getValue()).append("EMPLOYEERECORDNUMBER NOT LIKE '").
                            append(replaceParams(request.getRecordNumbers().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI").
                            append(" OR ").
                            append(tableAlias.getValue()).append("EMPLOYEERECORDNUMBER IS NULL OR ").
                            append(tableAlias.getValue()).append("EMPLOYEERECORDNUMBER").append("='') AND ");
                } else {
                    included.append("(").
                            append(tableAlias.getValue()).append("EMPLOYEERECORDNUMBER LIKE '")
                            .append(replaceParams(request.getRecordNumbers().get(i))).
                                    append("' COLLATE SQL_Latin1_General_CP1_CI_AI").
                                    append(") OR ");
                }
            }
            //remove last OR

            if (included.length() > 0) {
                included.setLength(included.length() - 3);
                condition.append(included);
            }
            if (excluded.length() > 0) {
                if (included.length() > 0) condition.append(" AND ");
                excluded.setLength(excluded.length() - 4);
                condition.append(excluded);
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters on TITLE with the same include/exclude scheme as clauseUserName.
     */
    private static boolean clauseTitle(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                       boolean addFirstAND) {
        // If any entry trims to "*", the whole title filter is skipped, so ["Manager", "*"]
        // applies no title filter at all.
        if (!CollectionUtils.isEmpty(request.getTitles()) && request.getTitles().stream().noneMatch(s->s.trim().equals("*"))) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getTitles().size(); i++) {
                if (request.getTitles().get(i).startsWith("!")) {
                    excluded.append("(").
                            append(tableAlias.getValue()).append("TITLE NOT LIKE '").append(replaceParams(request.getTitles().get(i).substring(1))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI").
                            append(" OR ").
                            append(tableAlias.getValue()).append("TITLE IS NULL OR ").
                            append(tableAlias.getValue()).append("TITLE ='') AND ");
                } else {
                    included.append("(").
                            append(tableAlias.getValue()).append("TITLE LIKE '").append(replaceParams(request.getTitles().get(i))).
                            append("' COLLATE SQL_Latin1_General_CP1_CI_AI").
                            append(") OR ");
                }
            }
            //remove last OR

            if (included.length() > 0) {
                included.setLength(included.length() - 3);
                condition.append(included);
            }
            if (excluded.length() > 0) {
                if (included.length() > 0) condition.append(" AND ");
                excluded.setLength(excluded.length() - 4);
                condition.append(excluded);
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Writes a USERID test against the set of users with an open UserLogin row (LOGOUTDATETIME IS
     * NULL). A value of 1 keeps users in that set and 0 keeps users outside it. Null, or any other
     * value, writes nothing and leaves the flag unchanged.
     */
    private static boolean clauseLoggedIn(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                          boolean addFirstAND) {
        if (request.getLoggedIn() != null) {
            // The outer check keeps the flag from being set to true for values that write nothing.
            if (request.getLoggedIn().equals(1) || request.getLoggedIn().equals(0)) {
                if (request.getLoggedIn().equals(1)) {
                    condition.append((addFirstAND) ? " AND " : "");
                    condition.append(tableAlias.getValue()).append("USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");

                }
                if (request.getLoggedIn().equals(0)) {
                    condition.append((addFirstAND) ? " AND " : "");
                    condition.append(tableAlias.getValue()).append("USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");

                }
                // Only reached for 0 or 1, and exactly one of the two branches above has appended
                // text by this point.
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Limits USERID to users whose NOTES match the given patterns in a Users subquery. Includes
     * are ORed and exclusions are ANDed. The whole test sits in its own parentheses, so the extra
     * NULL/0 alternatives added for exclusions stay inside this one AND term.
     */
    private static boolean clauseUserNote(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                          boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNotes())) {
            // The extra "(" opened here is closed at the very end, after the optional OR
            // alternatives.
            condition.append((addFirstAND) ? " AND (" : "(");
            condition.append(tableAlias.getValue() + "USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (int i = 0; i < request.getUserNotes().size(); i++) {
                // Exclusions are ANDed and use replaceParams on the pattern after the "!" is
                // removed.
                if (request.getUserNotes().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) notLikeCondition.append(" AND ");
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '").
                            append(replaceParams(request.getUserNotes().get(i).substring(1))).append("' ");
                    // "!?*" and "!*?" become NOT LIKE '_%' or '%_'. For those two exclusions,
                    // users whose NOTES is NULL are also kept.
                    if (request.getUserNotes().get(i).strip().equals("!?*") || request.getUserNotes().get(i).strip().equals("!*?"))
                        notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                    else notLikeCondition.append(") ");
                } else {
                    // Include patterns are ORed and pass through replaceParams, so "vip*" becomes
                    // LIKE 'vip%'.
                    if (likeCondition.length() > 1) likeCondition.append(" OR ");
                    likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '").
                            append(replaceParams(request.getUserNotes().get(i))).append("' ");

                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");  // for the first (
                notLikeCondition.append(")"); // for the second (
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            }
            // either like or NOT like
            else if (likeCondition.length() > 1) {
                likeCondition.append(")");   // for the (
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");  // for the (
                condition.append(notLikeCondition);
            }
            // Closes the subquery and the doubled IN parenthesis opened by "IN (( SELECT".
            condition.append(" )) ");
            // exclusions also keep rows without a user
            if (request.getUserNotes().stream().anyMatch(s -> s.startsWith("!")))
                condition.append(" OR ").
                        append(tableAlias.getValue()).append("USERID IS NULL").append(" OR ").
                        append(tableAlias.getValue()).append("USERID = 0 ");
            // Closes the parenthesis opened with the leading " AND (" or "(".
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Adds a date filter only when both the start and end dates are set. For the three
     * concurrent-report ids, it keeps rows whose STARTDATETIME or ENDDATETIME lies in the range,
     * or whose span covers the whole range. Otherwise it tests the given column with BETWEEN.
     * Values pass through escapeLiteral and are wrapped in single quotes.
     */
    protected static boolean clauseDateTime(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                            boolean addFirstAND, String queryColumn) {
        if (Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            condition.append((addFirstAND) ? " AND " : "");
            // The report id is checked for blank first, so a null id takes the plain BETWEEN
            // branch.
            if((!org.apache.commons.lang3.StringUtils.isBlank(request.getReportId())) && (request.getReportId().equals("concurrent-report-all")
                    ||request.getReportId().equals("concurrent-report-site") || request.getReportId().equals("concurrent-report-company"))
            ) {
                // Three ORed cases cover every interval that overlaps the range. With range
                // 10:00–12:00, a row from 09:00 to 13:00 fails both BETWEEN tests but matches the
                // third case: starts before 10:00 and ends after 12:00.
                condition.append(" ((").
                        append(tableAlias.getValue()).append("STARTDATETIME").
                        append(" BETWEEN ").
                        append("'").append(escapeLiteral(request.getDateStart())).append("'").
                        append(" AND ").append("'").append(escapeLiteral(request.getDateEnd())).append("'").append(") OR (").
                        append(tableAlias.getValue()).append("ENDDATETIME").
                        append(" BETWEEN ").
                        append("'").append(escapeLiteral(request.getDateStart())).append("'").
                        append(" AND ").append("'").append(escapeLiteral(request.getDateEnd())).append("'").
                                append(")OR (").append(tableAlias.getValue()).append("STARTDATETIME").append(" < ").append("'").append(escapeLiteral(request.getDateStart())).
                                append("'").append(" AND ").append(tableAlias.getValue()).append("ENDDATETIME").append(" > ").append("'").append(escapeLiteral(request.getDateEnd())).
                                append("'").append("))");
            addFirstAND = Boolean.TRUE;
            }
            else {
                // Uses the trimmed queryColumn, which is " QUEUTIME " from dateTimeFilters, so the
                // text reads "<alias>QUEUTIME BETWEEN '...' AND '...'".
                condition.append(" (").
                        append(tableAlias.getValue()).append(queryColumn.trim()).
                        append(" BETWEEN ").
                        append("'").append(escapeLiteral(request.getDateStart())).append("'").
                        append(" AND ").
                        append("'").append(escapeLiteral(request.getDateEnd())).append("'").
                        append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Adds a time-of-day or weekday filter chosen by timeType; null or -1 writes nothing. -2 keeps
     * hours from the start hour up to 23, 0 keeps a start–end clock window, 1 and 2 keep fixed
     * hour bands on weekday numbers from dbo.getWeekDay, and 3 keeps weekday numbers 7 and 1 at
     * any hour.
     */
    protected static boolean clauseTimeType(final SentFavouriteReportRequest request,final TableAliasEnums tableAlias,
                                            final StringBuilder condition, boolean addFirstAND,String queryColumn) {
        StringBuilder tmpStr = new StringBuilder();
        // Any other non-null value reaches the switch and gets a leading " AND " and " (".
        if (Objects.nonNull(request.getTimeType()) && request.getTimeType() != -1) {
            condition.append((addFirstAND) ? " AND " : "");
            // This opening parenthesis is closed inside each case, by the last ")" each branch
            // appends.
            condition.append(" (");
            switch (request.getTimeType()) {
                case -2: {
                    // Builds DATEPART(hh, <alias>QUEUTIME) BETWEEN '<start hour>' AND '23 ' and
                    // then a ")" that closes the group opened above. It always uses QUEUTIME, not
                    // queryColumn.
                    tmpStr.append("DATEPART(hh, ").
                            append(tableAlias.getValue()).
                            append("QUEUTIME").
                            append(") BETWEEN ").
                            append("'").append(request.getTimeStartHour().toString()).append("'").
                            append(" AND ").
                            append("'").append("23").append(" ')");

                    condition.append(tmpStr);
                    break;
                }
                case 0: {
                    // Formats both ends as HH:MM:SS with zero padding, so 7, 5 and 0 become
                    // "07:05:00".
                    String startTime = String.format("%02d:%02d:%02d", request.getTimeStartHour(),
                            request.getTimeStartMinute(), request.getTimeStartSecond());
                    String endTime = String.format("%02d:%02d:%02d", request.getTimeEndHour(),
                            request.getTimeEndMinute(), request.getTimeEndSecond());

                    // Treats the window as crossing midnight when the start hour is later than the
                    // end hour, or when the hours are equal and the start minute is later. Seconds
                    // are not compared. For example, 22:00 to 06:00 takes this branch, but 08:30
                    // to 08:45 does not.
                    if (request.getTimeStartHour() >= request.getTimeEndHour() &&
                            !(request.getTimeStartHour().equals(request.getTimeEndHour()) &&
                                    request.getTimeStartMinute() <= request.getTimeEndMinute())) {
                        // A window that crosses midnight is split into start..23:59:59 OR
                        // 00:00:00..end; the final ")" closes the group opened at " (".
                        condition.append("(CAST(").append(tableAlias.getValue()).append("QUEUTIME AS TIME)").
                                append(" BETWEEN '").
                                append(startTime).append("' AND '23:59:59'").
                                append(" OR CAST(").append(tableAlias.getValue()).append("QUEUTIME AS TIME)").
                                append(" BETWEEN '00:00:00' AND '").append(endTime).append("')").append(")");
                    } else {
                        // A window that does not cross midnight is one BETWEEN on the time part of
                        // QUEUTIME; the ")" closes the group opened at " (".
                        condition.append("CAST(").
                                append(tableAlias.getValue()).append("QUEUTIME AS TIME)").
                                append(" BETWEEN '").
                                append(startTime).append("' AND '").append(endTime).append("')");
                    }
                    break;
                }
                case 1: {
                    // week days 2-7, hours 8-11 and 13-17
                    for (int i = 2; i <= 7; i++) {
                        // The loop writes weekday numbers 2 to 7, with two hour bands each (8–11
                        // and 13–17), all joined by OR.
                        if (i != 2)
                            condition.append(" OR ");
                        // Each weekday gives two terms: weekday = i AND hour 8..11, OR weekday = i
                        // AND hour 13..17.
                        condition.append("(dbo.getWeekDay(").append(tableAlias.getValue())
                                .append(queryColumn.trim())
                                .append(") = ").append(i).append(" AND (DATEPART(hh, ")
                                .append(tableAlias.getValue()).append(queryColumn.trim()).
                                        append(") BETWEEN ").
                                                append("8")
                                        .append(" AND ")
                                        .append("11")
                                        .append("))")
                                .append(" OR ").append("(dbo.getWeekDay(")
                                .append(tableAlias.getValue()).append(queryColumn.trim()).append(") = ").append(i).append(" AND (DATEPART(hh, ").
                                append(tableAlias.getValue()).append(queryColumn.trim()).
                                        append(") BETWEEN ").
                                append("13")
                                .append(" AND ")
                                .append("17")
                                .append("))");
                    }
                    // Closes the group opened at " (".
                    condition.append(" )");
                    break;
                }
                case 2: {
                    // week days 2-7 and 1, hours 0-7, 12 and 18-23
                    for (int i = 2; i <= 8; i++) {
                        // i runs from 2 to 8 and (i - 1) % 7 + 1 maps it to 2, 3, 4, 5, 6, 7 and
                        // then 1. For i = 8 that is 7 % 7 + 1 = 1, so all seven weekday numbers
                        // are covered.
                        if (i != 2) condition.append(" OR ");
                        // Each weekday gives three ORed hour bands: 0–7, 12–12 and 18–23. These
                        // are the hours case 1 leaves out.
                        condition.append("(dbo.getWeekDay(")
                                .append(tableAlias.getValue()).append(queryColumn.trim()).append(") = ")
                                .append((i - 1) % 7 + 1).append(" AND (DATEPART(hh, ")
                                .append(tableAlias.getValue()).append(queryColumn.trim()).append(") BETWEEN ").
                                        append("0")
                                .append(" AND ")
                                .append("7")
                                .append("))")
                                .append(" OR ").append("(dbo.getWeekDay(").
                                append(tableAlias.getValue()).append(queryColumn.trim()).append(") = ").append((i - 1) % 7 + 1).
                                append(" AND (DATEPART(hh, ").append(tableAlias.getValue())
                                .append(queryColumn.trim()).append(") BETWEEN ").
                                                append("12")
                                        .append(" AND ")
                                        .append("12")
                                        .append("))")
                                .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue())
                                .append(queryColumn.trim()).append(") = ").append((i - 1) % 7 + 1).append(" ").
                                append("AND").append(" (DATEPART(hh, ").append(tableAlias.getValue())
                                .append(queryColumn.trim()).append(") BETWEEN ").
                                                append("18")
                                        .append(" AND ")
                                        .append("23")
                                        .append("))");
                    }
                    // Closes the group opened at " (".
                    condition.append(" )");
                    break;
                }
                // BETWEEN 0 AND 23 covers every hour, so this keeps any time on weekday numbers 7
                // and 1. The last ")" closes the group.
                case 3: {
                    // week days 7 and 1, all hours
                    condition.append("(dbo.getWeekDay(").append(tableAlias.getValue())
                            .append(queryColumn.trim()).append(") = 7")
                            .append(" AND (DATEPART(hh, ").append(tableAlias.getValue())
                            .append(queryColumn.trim()).append(") BETWEEN 0 AND 23))")
                            .append(" OR ").append("(dbo.getWeekDay(").append(tableAlias.getValue())
                            .append(queryColumn.trim()).append(") = 1").
                            append(" AND (DATEPART(hh, ")
                            .append(tableAlias.getValue()).append(queryColumn.trim()).append(") BETWEEN 0 AND 23))")
                            .append(")");
                    break;
                }
                // Any other timeType appends nothing, so the text holds only the " (" written
                // before the switch.
                default: {
                    condition.append("");
                    break;
                }
            }
            // Set after the switch for every value that reached it, including the default case.
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * ORs one BETWEEN test per date range on the trimmed column, all inside a single pair of
     * parentheses. For example, two ranges give "(<alias>QUEUTIME BETWEEN 'a' AND 'b' OR
     * <alias>QUEUTIME BETWEEN 'c' AND 'd') ". A null or empty list writes nothing.
     */
    protected static boolean clauseDateRanges(final SentFavouriteReportRequest request, final TableAliasEnums tableAlias,final StringBuilder condition,
                                              boolean addFirstAND,String queryColumn) {

        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            condition.append((addFirstAND) ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0) condition.append(" OR ");
                // Start and end values pass through escapeLiteral and are quoted; each range's
                // ends are included.
                condition.append(tableAlias.getValue()).append(queryColumn.trim()).append(" BETWEEN ").
                        append("'").append(escapeLiteral(request.getDateRanges().get(i).getStartDate())).append("'").
                        append(" AND ").append("'").append(escapeLiteral(request.getDateRanges().get(i).getEndDate())).append("'");

            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Turns any value into text with String.valueOf and doubles each single quote, so it can sit
     * inside a quoted SQL literal: O'Neil becomes O''Neil.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Prepares a LIKE pattern: returns "" for null; otherwise it trims, doubles quotes, and maps
     * "*" to "%" and "?" to "_".
     */
    private static String replaceParams(String value) {
        String newValue = "";
        if (Objects.nonNull(value)) {
            // Quotes are doubled before the wildcard mapping, which never adds quotes, so the
            // order does not change the result. For example, " O'Ne*? " becomes O''Ne%_.
            newValue = (value.trim()).replace("'", "''").replace("*", "%").replace("?", "_");
        }
        return newValue;
    }
}
