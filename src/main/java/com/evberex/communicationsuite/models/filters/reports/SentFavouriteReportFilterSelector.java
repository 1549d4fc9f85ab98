package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Builder;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Builds the WHERE text for the sent favourite report from a CallListReportRequest. Each clause
 * method appends to a shared StringBuilder and returns whether the next condition needs a leading
 * AND.
 */
@Builder
public class SentFavouriteReportFilterSelector implements LoggerSupport {

    /**
     * To Create SentFavourite Report where clauses
     * @param request CallListReportRequest
     * @return SentFavouriteReportWhereClauses
     */
    public static SentFavouriteReportWhereClauses createWhereClause(CallListReportRequest request) {
        // Concatenates " WHERE " with the date-time, organization and sent-report fragments in
        // that order. Only the date-time fragment opens without AND, so the order of these steps
        // matters.
        SentFavouriteReportWhereClauses clauses = new SentFavouriteReportWhereClauses();
        StringBuilder clausesEmail = new StringBuilder();
        clausesEmail.append(" WHERE ");

        //Filter values related to DateTime
        StringBuilder tmpClausesEmail = dateTimeFilters(request);
        if (tmpClausesEmail.length() != 0) {
            clausesEmail.append(tmpClausesEmail.toString());
        }

        //Filter values related to Organization
        tmpClausesEmail = organizationFilters(request);
        if (tmpClausesEmail.length() != 0) {
            if (clausesEmail.length() == " WHERE ".length()) tmpClausesEmail.delete(0, " AND ".length());
            clausesEmail.append(tmpClausesEmail.toString());
        }

        //Filter values related to Sent-Reports
        tmpClausesEmail = sentReportFilters(request);
        if (tmpClausesEmail.length() != 0) {
            if (clausesEmail.length() == " WHERE ".length()) tmpClausesEmail.delete(0, " AND ".length());
            clausesEmail.append(tmpClausesEmail.toString());
        }

        if (clausesEmail.length() == " WHERE ".length()) clausesEmail.append("1=1 ");

        clauses.setSentEmailClause(clausesEmail);
        return clauses;
    }

    private static StringBuilder dateTimeFilters(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();

        // Starts false because the date-time conditions come first, directly after " WHERE ". All
        // three date helpers filter on the QUEUTIME column.
        boolean addFirstAND = false;
        addFirstAND = FilterSelector.clauseDateTime(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND, " QUEUTIME ");
        addFirstAND = FilterSelector.clauseDateRanges(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND, " QUEUTIME ");
        addFirstAND = FilterSelector.clauseTimeType(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND, " QUEUTIME ");

        LoggerSupport.getLogger("SentFavouriteReportFilterSelector").info("DateTime filters: " + condition);
        return condition;
    }

    private static StringBuilder organizationFilters(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();

        // Starts true because the organization conditions are appended after the date-time part,
        // so the first one emitted here opens with AND.
        boolean addFirstAND = true;
        addFirstAND = FilterSelector.clauseCompanies(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseCompanySrc(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseSites(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseSiteSrc(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseDepartments(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseDepartmentSrc(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = FilterSelector.clauseUsers(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseUserSrc(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseProfile(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);

        addFirstAND = SentFavouriteReportFilterSelector.clauseUserTypes(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseBosses(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseUserName(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseRecordNo(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseTitle(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseLoggedIn(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);

        LoggerSupport.getLogger("SentFavouriteReportFilterSelector").info("organization filters: " + condition);
        return condition;
    }

    private static StringBuilder sentReportFilters(CallListReportRequest request) {
        StringBuilder condition = new StringBuilder();

        // Starts true for the same reason: these conditions follow the date-time and organization
        // parts.
        boolean addFirstAND = true;
        addFirstAND = SentFavouriteReportFilterSelector.clauseSubject(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseMessageBody(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseReportCount(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseScheduledType(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseSendStatus(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        addFirstAND = SentFavouriteReportFilterSelector.clauseEmailType(request, TableAliasEnums.SENT_REPORTS, condition, addFirstAND);
        LoggerSupport.getLogger("SentFavouriteReportFilterSelector").info("send favourite report filters: " + condition);
        return condition;
    }

    /**
     * The function "clauseSites" generates a SQL condition for filtering reports based on the sites specified in the request.
     * @param request Contains the criteria for generating the report, such as sites.
     * @param tableAlias Represents an enumeration of table aliases, which are used in the SQL query to refer to the tables.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Determines whether to include the AND keyword before the condition.
     * @return Updates the addFirstAND flag and signals whether a condition was added to the WHERE clause.
     */
    private static boolean clauseSites(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Site ids are emitted as a comma-separated IN list of plain numbers, so [3, 12] gives
        // SITEID IN (3,12). A null or empty list adds nothing, and the incoming flag is returned
        // unchanged.
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("SITEID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(numericValue(request.getSites().get(i)));
            }
            condition.append(") ");
            // Once anything has been appended, every later condition must open with AND.
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function `clauseCompanySrc` generates a SQL WHERE clause condition for filtering companies based
     * on names or codes, including both inclusion and exclusion criteria.
     * @param request Represents the request object containing the search criteria for the report.
     * @param tableAlias Represents the alias of the table for which the condition is being generated.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Determines whether to add AND before the condition.
     * @return The function `clauseCompanySrc` returns a boolean value indicating whether the WHERE clause
     * condition was added to the SQL query.
     */
    protected static boolean clauseCompanySrc(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            // Restricts rows to companies whose name or code matches the patterns, through a
            // subselect on COMPANY.
            condition.append(tableAlias.getValue()).append(" COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            // Company patterns pass the wildcard flag as true, while site and department patterns
            // pass false. The flag is forwarded to FilterSelector unchanged.
            boolean containsWildCharacter = true;

            for (String src: request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", containsWildCharacter);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", containsWildCharacter);
                }
            }

            // Both builders start as "(", so a length above 1 means at least one pattern was
            // added. An entry starting with "!" goes to the exclusion side; when both sides are
            // present they are closed and joined with AND.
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
     * The function generates a SQL condition based on site name or code, including or excluding sites based
     * on a provided list.
     * @param request CallListReportRequest contains the criteria for generating the report, including site names or codes.
     * @param tableAlias Represents the alias of the table in the SQL query.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Determines whether to add AND before condition clauses.
     * @return Boolean value indicating whether the condition was added to the WHERE clause.
     */
    protected static boolean clauseSiteSrc(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            // Restricts rows to sites whose name or code matches the patterns, through a subselect
            // on Sites.
            condition.append(tableAlias.getValue()).append(" SITEID IN ( SELECT SITEID FROM Sites WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            boolean containsWildCharacter = false;

            for (String src: request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", containsWildCharacter);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", containsWildCharacter);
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
     * The function generates a SQL query condition based on department source codes or names, including or excluding specific departments.
     * @param request Contains the criteria for generating the report, such as department sources.
     * @param tableAlias Represents the alias of the table in the SQL query.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Determines whether to add AND before the condition.
     * @return Returns a boolean value indicating whether the WHERE clause condition was added.
     */
    protected static boolean clauseDepartmentSrc(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            // Restricts rows to departments whose name or code matches the patterns, through a
            // subselect on DEPARTMENT.
            condition.append(tableAlias.getValue()).append(" DEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            boolean containsWildCharacter = false;

            for (String src: request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", containsWildCharacter);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", containsWildCharacter);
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
     * The function generates a condition for filtering reports based on the users specified in the request.
     * @param request A CallListReportRequest object containing the userSrc list, which is used to filter the report data.
     * @param tableAlias TableAliasEnums, which provides the table alias used in the SQL query.
     * @param condition Used to accumulate the WHERE clause conditions for the SQL query.
     * @param addFirstAND Used to add an AND operator in the WHERE clause.
     * @return Indicates whether the AND keyword should be added before the next condition.
     */
    protected static boolean clauseUserSrc(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            // With ["A%", "!Ab%"] the result is USERID IN ( SELECT USERID FROM USERS WHERE (
            // (FIRSTNAME LIKE 'A%' ...) AND ( (FIRSTNAME NOT LIKE 'Ab%' ...) ))).
            condition.append(tableAlias.getValue()).append(" USERID IN ( SELECT USERID FROM USERS WHERE ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src: request.getUserSrc()) {
                if (src.startsWith("!")) {
                    // Exclusions are each wrapped in parentheses and joined with AND, so a user
                    // must avoid every excluded pattern. The leading "!" is dropped before the
                    // pattern is used.
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    // The "!" marker is removed here, so both the NOT LIKE pattern and the
                    // "_%"/"%_" check see the bare pattern.
                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '")
                        .append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // An exclusion pattern of exactly "_%" or "%_" (after strip) excludes every
                    // first name of one or more characters, so USERID = 0 is OR-ed back in and
                    // rows with that id stay in the result.
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
                        notLikeCondition.append(" OR USERID = 0 ");
                    }
                    notLikeCondition.append(") ");
                } else {
                    // Inclusions are joined with OR, so any one pattern is enough. Patterns are
                    // kept as given apart from doubled quotes, so % and _ typed by the caller act
                    // as LIKE wildcards. Only FIRSTNAME is matched.
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }

                    likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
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
     * The function generates a SQL condition for profiles based on a list of profile IDs in the request.
     * @param request CallListReportRequest containing the profiles for the report.
     * @param tableAlias TableAliasEnums, which provides the alias for the table.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Determines whether to include the AND clause.
     * @return Indicates whether the AND keyword should be added before the next condition.
     */
    private static boolean clauseProfile(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Profile ids use the same numeric IN-list form as sites: [4] gives PROFILEID IN (4).
        if (!CollectionUtils.isEmpty(request.getProfiles())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("PROFILEID IN (");
            for (int i = 0; i < request.getProfiles().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(numericValue(request.getProfiles().get(i)));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function "clauseSubject" generates the subject condition for a SQL query based on the request filter input.
     * @param request CallListReportRequest object containing the filter criteria for the report.
     * @param tableAlias Represents the alias of the table in the SQL query.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Determines whether the AND operator should be added to the SQL clause.
     * @return Determines whether the WHERE clause condition was added.
     */
    private static boolean clauseSubject(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!StringUtils.isEmpty(request.getSubject())) {
            // Quotes, semicolons and "--" become the single-character wildcard "_" instead of
            // being escaped, so a quote in the subject matches any one character. * and ? map to %
            // and _, and the term is wrapped in %...% for a substring match: "Q1*sales" becomes
            // NAME LIKE '%Q1%sales%'.
            condition.append(addFirstAND ? " AND " : "").append(tableAlias.getValue()).append("NAME LIKE '%")
                .append(request.getSubject().replace("'", "_").replace(";", "_").replace("--", "_").replace("*", "%").replace("?", "_"));
            // The collation SQL_Latin1_General_CP1_CI_AI makes the match case- and
            // accent-insensitive.
            condition.append("%' ").append(" COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function "clauseMessageBody" generates the message body condition for a SQL query, replacing
     * SQL injection characters with "_" and wildcard characters with their "LIKE" equivalents.
     * @param request CallListReportRequest object containing the message body filter.
     * @param tableAlias Represents the alias of the table in the SQL query.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Determines whether the AND operator should be added to the SQL clause.
     * @return Determines whether the WHERE clause condition was added.
     */
    private static boolean clauseMessageBody(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!StringUtils.isEmpty(request.getMessageBody())) {
            // Same rules as the subject filter, applied to DESCRIPTION: "a--b" becomes DESCRIPTION
            // LIKE '%a_b%'.
            condition.append(addFirstAND ? " AND " : "").append(tableAlias.getValue()).append("DESCRIPTION LIKE '%")
                    .append(request.getMessageBody().replace("'", "_").replace(";", "_").replace("--", "_").replace("*", "%").replace("?", "_"));
            condition.append("%' ").append(" COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function generates a condition for filtering sent favorite reports based on the favorite count range specified in the request.
     * @param request CallListReportRequest containing filter criteria for generating the report.
     * @param tableAlias Represents the table alias used in the SQL query.
     * @param condition Accumulates the conditions for the SQL query.
     * @param addFirstAND Determines whether to add AND before the condition.
     * @return Boolean value indicating whether AND condition was added in the query.
     */
    private static boolean clauseReportCount(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!StringUtils.isEmpty(request.getFReportCount())) {
            // BETWEEN includes both bounds. The filter is switched on by FReportCount, while the
            // bounds come from FMinReportCount and FMaxReportCount. With min 2 and max 5, counts 2
            // through 5 match; with min above max, nothing matches.
            condition.append(addFirstAND ? " AND " : "").append(tableAlias.getValue()).append("FAVCOUNT BETWEEN ");
            condition.append(numericValue(request.getFMinReportCount()));
            condition.append(" AND ").append(numericValue(request.getFMaxReportCount()));
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function "clauseScheduledType" generates a condition for filtering records based on their scheduled type (1, 2 or 3).
     * @param request Contains the scheduled type for filtering reports.
     * @param tableAlias TableAliasEnums is an enumeration that provides table aliases used in the SQL query.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Indicates whether to include the AND keyword in the SQL query.
     * @return Indicates whether additional conditions should be added to the SQL query.
     */
    private static boolean clauseScheduledType(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Only schedule types 1, 2 and 3 produce a condition. Any other value leaves the clause
        // out, and an accepted value is appended exactly as it is.
        if (!StringUtils.isEmpty(request.getScheduleType()) && (request.getScheduleType().equals(1) || request.getScheduleType().equals(2) || request.getScheduleType().equals(3))) {
            condition.append(addFirstAND ? " AND " : "").append(tableAlias.getValue()).append("SCHEDULETYPE = ");
            condition.append(request.getScheduleType());
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function generates a clause for filtering reports based on the send status provided in the request object.
     * @param request Contains the SendStatus list used for filtering reports.
     * @param tableAlias TableAliasEnums is an enumeration that represents the table alias used in the SQL query.
     * @param condition Used to append the SendStatus clause.
     * @param addFirstAND Indicates whether to add AND before the clause.
     * @return `true` if the SendStatus clause is added; otherwise the given addFirstAND.
     */
    private static boolean clauseSendStatus(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Send statuses become a numeric IN list on EMAILSTATUS, and any one listed status
        // matches.
        if (!CollectionUtils.isEmpty(request.getSendStatus())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("EMAILSTATUS IN (");
            for (int i = 0; i < request.getSendStatus().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(numericValue(request.getSendStatus().get(i)));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function "clauseEmailType" generates a condition for filtering call list reports based on the email type values provided in the request.
     * @param request CallListReportRequest object containing the emailType values used for filtering reports.
     * @param tableAlias TableAliasEnums is an enumeration that represents a table alias used in the SQL query.
     * @param condition Used to append conditions for filtering email type.
     * @param addFirstAND Used to add the "AND" keyword in the condition.
     * @return Indicates whether the email type filtering condition was added to the WHERE clause.
     */
    private static boolean clauseEmailType(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Email types are matched against REPORTTYPE as a numeric IN list.
        if (!CollectionUtils.isEmpty(request.getEmailType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("REPORTTYPE IN (");
            for (int i = 0; i < request.getEmailType().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(numericValue(request.getEmailType().get(i)));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function clauseUserTypes generates a SQL clause for filtering report data based on selected user types.
     * @param request Contains the criteria for generating the report, including user types.
     * @param tableAlias TableAliasEnums, which represents the table alias used in the SQL query.
     * @param condition Accumulates the WHERE clause conditions for the SQL query.
     * @param addFirstAND Determines whether to include the AND keyword before the clause.
     * @return Indicates whether to prepend the AND operator before the next condition.
     */
    private static boolean clauseUserTypes(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // User types become a numeric IN list on USERTYPE.
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("USERTYPE IN (");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(numericValue(request.getUserType().get(i)));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function "clauseBosses" generates a clause for filtering records based on the specified bosses in the given request object.
     * @param request Contains the bosses to be included in the clause.
     * @param tableAlias Represents the table alias used in the SQL clause.
     * @param condition Used to append the SQL clause.
     * @param addFirstAND Determines whether to add AND before the clause.
     * @return Indicates whether the clause was added.
     */
    private static boolean clauseBosses(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Boss ids become a numeric IN list on DEFAULTBOSSID.
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue()).append("DEFAULTBOSSID IN (");
            for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(numericValue(request.getDefaultBossIds().get(i)));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function appends conditions to a StringBuilder based on username filtering criteria.
     * @param request Contains a list of user names for filtering reports.
     * @param tableAlias Represents the alias of the table in the SQL query.
     * @param condition Used to build the WHERE clause conditions for SQL queries.
     * @param addFirstAND Determines whether to add "AND" before the condition.
     * @return Indicates whether a "UserName" clause was added to the WHERE clause.
     */
    private static boolean clauseUserName(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(addFirstAND ? " AND " : "");
            // The whole username filter sits inside one pair of parentheses so the OR between
            // inclusions cannot bind with the surrounding AND conditions.
            condition.append("(");
            for (int i = 0; i < request.getUserNames().size(); i++) {
                if (request.getUserNames().get(i).startsWith("!")) {
                    // NOT LIKE on a NULL column yields unknown and drops the row, so NULL and
                    // empty user names are OR-ed in to keep users with no name when a name is
                    // excluded. Each exclusion group ends with " AND " so the groups chain
                    // together.
                    excluded.append("(").append(tableAlias.getValue()).append("USERNAME NOT LIKE '%")
                            .append(replaceParams(request.getUserNames().get(i).substring(1)))
                            .append("%' COLLATE SQL_Latin1_General_CP1_CI_AI OR ").append(tableAlias.getValue()).append("USERNAME IS NULL OR ")
                            .append(tableAlias.getValue()).append("USERNAME='') AND ");
                } else {
                    included.append("(").append(tableAlias.getValue()).append("USERNAME LIKE '%")
                            .append(replaceParams(request.getUserNames().get(i)))
                            .append("%' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            if (included.length() > 0) {
                // Every inclusion group ends in ") OR ". Cutting three characters removes the
                // trailing "OR " and leaves ") ", e.g. "(X LIKE '%a%' ...) OR " becomes "(X LIKE
                // '%a%' ...) ".
                included.setLength(included.length() - 3);
                condition.append(included);
            }
            if (excluded.length() > 0) {
                if (included.length() > 0) {
                    condition.append(" AND ");
                }
                // Every exclusion group ends in ") AND ", and cutting four characters removes "AND
                // ". Inclusions and exclusions are joined with AND, so a row must match at least
                // one inclusion and pass every exclusion.
                excluded.setLength(excluded.length() - 4);
                condition.append(excluded);
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function `clauseRecordNo` appends conditions to a SQL query based on the presence and format of
     * record numbers in the given request.
     * @param request CallListReportRequest containing the record numbers to be included in the SQL query.
     * @param tableAlias Represents the table alias used in the SQL query.
     * @param condition Accumulates the SQL WHERE clause conditions.
     * @param addFirstAND Specifies whether to add the AND operator in the condition.
     * @return Indicates whether additional conditions were added to the query.
     */
    private static boolean clauseRecordNo(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                if (request.getRecordNumbers().get(i).startsWith("!")) {
                    // Record numbers follow the same include/exclude rules as user names, on
                    // EMPLOYEERECORDNUMBER. Rows with a NULL or empty number are kept when a
                    // number is excluded.
                    excluded.append("(").append(tableAlias.getValue()).append("EMPLOYEERECORDNUMBER NOT LIKE '%")
                            .append(replaceParams(request.getRecordNumbers().get(i).substring(1)))
                            .append("%' COLLATE SQL_Latin1_General_CP1_CI_AI OR ").append(tableAlias.getValue()).append("EMPLOYEERECORDNUMBER IS NULL OR ")
                            .append(tableAlias.getValue()).append("EMPLOYEERECORDNUMBER='') AND ");
                } else {
                    included.append("(").append(tableAlias.getValue()).append("EMPLOYEERECORDNUMBER LIKE '%")
                            .append(replaceParams(request.getRecordNumbers().get(i)))
                            .append("%' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            if (included.length() > 0) {
                included.setLength(included.length() - 3);
                condition.append(included);
            }
            if (excluded.length() > 0) {
                if (included.length() > 0) {
                    condition.append(" AND ");
                }
                excluded.setLength(excluded.length() - 4);
                condition.append(excluded);
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The function "clauseTitle" appends a SQL clause for filtering records based on employee titles, handling both inclusion and exclusion criteria.
     * @param request Contains the titles to be used for generating the clause.
     * @param tableAlias Represents the alias of the table in the SQL query.
     * @param condition Accumulates the SQL WHERE clause.
     * @param addFirstAND Indicates whether "AND" should be added before the condition.
     * @return Boolean value indicating whether `AND` should be added to the clause.
     */
    private static boolean clauseTitle(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // A title entry that trims to "*" means any title, so the whole title filter is skipped
        // instead of emitting LIKE '%%'. An entry of "!*" does not count as this.
        if (!CollectionUtils.isEmpty(request.getTitles()) && request.getTitles().stream().noneMatch(s -> s.trim().equals("*"))) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getTitles().size(); i++) {
                if (request.getTitles().get(i).startsWith("!")) {
                    // Titles follow the same include/exclude rules as user names. Rows with a NULL
                    // or empty title survive an exclusion.
                    excluded.append("(").append(tableAlias.getValue()).append("TITLE NOT LIKE '%")
                            .append(replaceParams(request.getTitles().get(i).substring(1)))
                            .append("%' COLLATE SQL_Latin1_General_CP1_CI_AI OR ").append(tableAlias.getValue()).append("TITLE IS NULL OR ")
                            .append(tableAlias.getValue()).append("TITLE ='') AND ");
                } else {
                    included.append("(").append(tableAlias.getValue()).append("TITLE LIKE '%")
                            .append(replaceParams(request.getTitles().get(i)))
                            .append("%' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            if (included.length() > 0) {
                included.setLength(included.length() - 3);
                condition.append(included);
            }
            if (excluded.length() > 0) {
                if (included.length() > 0) {
                    condition.append(" AND ");
                }
                excluded.setLength(excluded.length() - 4);
                condition.append(excluded);
            }
            condition.append(")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    private static boolean clauseLoggedIn(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        // Only 0 and 1 are acted on. A value of 1 keeps users with a UserLogin row whose
        // LOGOUTDATETIME is NULL; 0 keeps users with a row where it is set. A user with both kinds
        // of rows matches either way. Null or any other value adds nothing.
        if (request.getLoggedIn() != null && (request.getLoggedIn().equals(1) || request.getLoggedIn().equals(0))) {
            if (request.getLoggedIn().equals(1)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(tableAlias.getValue()).append("USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            if (request.getLoggedIn().equals(0)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(tableAlias.getValue()).append("USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // Renders a numeric filter value as a plain SQL number literal
    private static String numericValue(Object value) {
        // BigDecimal parsing accepts only numeric text and throws NumberFormatException otherwise,
        // so only number literals reach the SQL. toPlainString avoids exponent notation: " 007 "
        // gives "7" and "1E+3" gives "1000". A null value returns null, which StringBuilder
        // appends as the text "null".
        return value == null ? null : new BigDecimal(value.toString().trim()).toPlainString();
    }

    // Turns user wildcards (* and ?) into LIKE wildcards and escapes single quotes
    private static String replaceParams(String value) {
        String newValue = "";

        if (Objects.nonNull(value)) {
            // Trims first, then maps * to % and ? to _, then doubles single quotes so the value
            // stays inside one SQL string literal: "a'b*" gives "a''b%". A null value yields "",
            // which turns the caller's pattern into '%%'.
            newValue = value.trim().replace("*", "%").replace("?", "_").replace("'", "''");
        }

        return newValue;
    }
}
