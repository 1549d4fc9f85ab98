/*
 * Builds the WHERE part of a SQL Server query over GSM line rows from an AllGsmLinesRequest and
 * returns it as a StringBuilder. getWhereClause runs a fixed sequence of clause builders, and each
 * builder appends one bracketed condition when its request field is set.
 * getWhereClauseAuthorization does the same for the user, department, company and site id lists
 * only. Each builder takes and returns a boolean that records whether a condition has been written
 * yet, so " AND " goes before every condition but the first. Callers must pass each returned value
 * into the next call. Request values are written straight into the SQL text, with single quotes
 * doubled wherever escapeLiteral or replaceParams is applied.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * The class declares no fields, so these Lombok annotations add only a no-argument constructor, an
 * empty builder, and field-less equals, hashCode and toString. All working state lives in the
 * request and in the StringBuilder passed from method to method.
 */
@Data
@Builder
@EqualsAndHashCode
@NoArgsConstructor
public class AllGsmLinesFilter {

    /**
     * It creates where clause suitable to query from database
     *
     * @param request request with all options to filter data
     * @param showHistory true: AND false: WHERE
     * @param authorizationFilter true for the user authorizations , false for other filter criterias
     * @return where clause string
     */
    public StringBuilder getWhereClause(AllGsmLinesRequest request, boolean showHistory, boolean authorizationFilter) {
        // When showHistory is true the text opens with " AND " so that it can follow a query that
        // already has its own WHERE; otherwise it opens a new WHERE. The same prefix is compared
        // at the end to tell whether anything was added.
        StringBuilder where = new StringBuilder(showHistory ? " AND " : " WHERE ");
        // Starts false so that the first condition sits directly after the prefix with no
        // connector. For example, search text plus subscribers gives " WHERE (search) AND
        // (subscribers) ".
        boolean firstAND = false;

        // The call order only sets the order of conditions in the text. All of them are joined by
        // AND, so moving a call changes the string but not the rows matched, as long as each call
        // still receives the previous call's return value.
        firstAND = clauseSearchText(request, where, firstAND);
        firstAND = clauseSubscribers(request, where, firstAND);
        firstAND = clauseDateTimeT1(request, where, firstAND);
        firstAND = clauseDateRangesT1(request, where, firstAND);
        firstAND = clauseDateTimeT2(request, where, firstAND);
        firstAND = clauseDateRangesT2(request, where, firstAND);
        firstAND = clauseDateTimeT3(request, where, firstAND);
        firstAND = clauseDateRangesT3(request, where, firstAND);

        // When authorizationFilter is true, the plain id lists for users, departments, companies
        // and sites are skipped here; getWhereClauseAuthorization is the method that writes them.
        // The name-pattern variants (the Src methods) are applied in both modes.
        firstAND = (!authorizationFilter) ? clauseUsers(request, where, firstAND) : firstAND;
        firstAND = clauseUserSrc(request, where, firstAND);
        firstAND = (!authorizationFilter) ? clauseDepartments(request, where, firstAND) : firstAND;
        firstAND = clauseDepartmentSrc(request, where, firstAND);
        firstAND = (!authorizationFilter) ? clauseCompanies(request, where, firstAND) : firstAND;
        firstAND = clauseCompanySrc(request, where, firstAND);
        firstAND = (!authorizationFilter) ? clauseSites(request, where, firstAND) : firstAND;
        firstAND = clauseSiteSrc(request, where, firstAND);
        firstAND = clauseNotes(request, where, firstAND);
        firstAND = clauseGsmNotes(request, where, firstAND);

        // These filters test agl.USERID against sub-selects on Users columns, on login state or on
        // user type.
        firstAND = clauseUserTitle(request, where, firstAND);
        firstAND = clauseUsername(request, where, firstAND);
        firstAND = clauseRecordNumber(request, where, firstAND);
        firstAND = clauseDefaultBossId(request, where, firstAND);
        firstAND = clauseLoggedIn(request, where, firstAND);
        firstAND = clauseUserTypes(request, where, firstAND);

        // Line-level filters: number patterns, operator, line type, status, and inclusive numeric
        // ranges on the line row's own limit columns.
        firstAND = clauseTelNo(request, where, firstAND);
        firstAND = clauseGsm(request, where, firstAND);
        firstAND = clauseOperators(request, where, firstAND);
        firstAND = clauseLineType(request, where, firstAND);
        firstAND = clauseStatus(request, where, firstAND);
        firstAND = clauseMaxData(request, where, firstAND);
        firstAND = clauseMinData(request, where, firstAND);
        firstAND = clauseDataLimit(request, where, firstAND);
        firstAND = clauseLimitPolicy(request, where, firstAND);
        firstAND = clauseVoiceLimit(request, where, firstAND);
        firstAND = clauseDomesticCostLimit(request, where, firstAND);

        // If no builder appended anything, the text still equals the bare prefix. Returning an
        // empty builder then lets the caller concatenate the result without leaving a dangling
        // WHERE or AND.
        if (where.toString().equals(showHistory ? " AND " : " WHERE ")) {
            where = new StringBuilder();
        }
        // The result is a StringBuilder, so the caller can keep appending to it.
        return where;
    }

    /**
     * It creates where clause suitable to query from database
     *
     * @param request request with all options to filter data
     * @return where clause string
     */
    public StringBuilder getWhereClauseAuthorization(AllGsmLinesRequest request) {
        // Unlike getWhereClause, this always opens with " WHERE ". It applies only the four
        // id-list filters that getWhereClause leaves out when authorizationFilter is true.
        StringBuilder where = new StringBuilder(" WHERE ");
        boolean firstAND = false;

        firstAND = clauseUsers(request, where, firstAND);
        firstAND = clauseDepartments(request, where, firstAND);
        firstAND = clauseCompanies(request, where, firstAND);
        firstAND = clauseSites(request, where, firstAND);

        // Same empty check as getWhereClause. With all four lists empty the result is an empty
        // builder; users [5] alone gives " WHERE (agl.USERID IN (5)) ".
        if (where.toString().equals(" WHERE ")) {
            where = new StringBuilder();
        }
        return where;
    }

    /**
     * Adds the free-text condition built by setWhereSearchClause, if there is one.
     */
    private boolean clauseSearchText(AllGsmLinesRequest request, StringBuilder where, boolean firstAND) {
        // A null or blank search text adds nothing and returns firstAND unchanged.
        if (!StringUtils.isBlank(request.getSearchText())) {
            String searchClause = setWhereSearchClause(request.getSearchText());
            // setWhereSearchClause returns an empty string when every token is a bare 0 or 90.
            // This second blank check stops a lone " AND " from being written in that case.
            if (!StringUtils.isBlank(searchClause)) {
                where.append(firstAND ? " AND " : "");
                where.append(searchClause);
                firstAND = Boolean.TRUE;
            }
        }
        return firstAND;
    }

    /**
     * Limits lines by the viewer. MYSELF keeps only the viewer's own lines. DEPEND_ME keeps lines
     * of users listed in usersforboss under the viewer as BOSSID, plus the viewer's own lines.
     * Both the subscriber choice and the viewer id must be non-null, and any other subscriber
     * value adds nothing.
     */
    protected static boolean clauseSubscribers(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
            // With viewer 42 and MYSELF this appends "(agl.USERID IN (42)) ". With DEPEND_ME it
            // appends the usersforboss sub-select OR agl.USERID = 42.
            if (request.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {
                where.append(firstAnd ? " AND " : "");
                where.append("(").append("agl.USERID IN (").append(request.getViewerUserId()).append(")) ");
                firstAnd = Boolean.TRUE;
            } else if (request.getSubscribers().equals((short) SubscriberEnums.DEPEND_ME.getValue())) {
                where.append(firstAnd ? " AND " : "");
                where.append("(").append("agl.USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ").append(request.getViewerUserId()).append(") OR agl.USERID = ").append(request.getViewerUserId()).append(") ");
                firstAnd = Boolean.TRUE;
            }
        }
        return firstAnd;
    }

    /**
     * T1 tests agl.LASTSEEN with one inclusive BETWEEN. Both start and end must be non-null; a
     * single bound on its own adds nothing. Each value goes through escapeLiteral, so its string
     * form is written with single quotes doubled.
     */
    private boolean clauseDateTimeT1(AllGsmLinesRequest request, StringBuilder where, boolean firstAND) {
        if (Objects.nonNull(request.getT1DateStart()) && Objects.nonNull(request.getT1DateEnd())) {
            where.append(firstAND ? " AND " : "");
            where.append(" ( ")
                    .append(" agl.LASTSEEN BETWEEN ' ")
                    .append(escapeLiteral(request.getT1DateStart())).append(" ' AND ' ")
                    .append(escapeLiteral(request.getT1DateEnd())).append(" ') ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Each T1 range becomes one inclusive LASTSEEN BETWEEN test, and the tests are ORed, so a row
     * matches if it falls in any range. Two ranges give "( agl.LASTSEEN BETWEEN 'a' AND 'b' OR
     * agl.LASTSEEN BETWEEN 'c' AND 'd') ". This is ANDed with the single T1 pair when both are
     * given.
     */
    private static boolean clauseDateRangesT1(AllGsmLinesRequest request, StringBuilder where, boolean firstAND) {
        if (!CollectionUtils.isEmpty(request.getT1DateRanges())) {
            where.append(firstAND ? " AND " : "");
            where.append("(");
            for (int i = 0; i < request.getT1DateRanges().size(); i++) {
                // OR goes before every range except the first.
                if (i > 0) {
                    where.append(" OR ");
                }
                where.append(" agl.LASTSEEN BETWEEN '")
                        .append(escapeLiteral(request.getT1DateRanges().get(i).getStartDate()))
                        .append("' AND '")
                        .append(escapeLiteral(request.getT1DateRanges().get(i).getEndDate()))
                        .append("'");
            }
            where.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Same shape as clauseDateTimeT1, but tests agl.LASTBILLDATE.
     */
    private boolean clauseDateTimeT2(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getT2DateStart()) && Objects.nonNull(request.getT2DateEnd())) {
            where.append(firstAnd ? " AND " : "");
            where.append(" ( ")
                    .append(" agl.LASTBILLDATE BETWEEN ' ")
                    .append(escapeLiteral(request.getT2DateStart())).append(" ' AND ' ")
                    .append(escapeLiteral(request.getT2DateEnd())).append(" ') ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same OR-of-ranges as clauseDateRangesT1, on agl.LASTBILLDATE. The loop reads start and end
     * of each range by index.
     */
    private static boolean clauseDateRangesT2(AllGsmLinesRequest request, StringBuilder query, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getT2DateRanges())) {
            query.append(firstAnd ? " AND " : "");
            query.append("(");
            for (int i = 0; i < request.getT2DateRanges().size(); i++) {
                if (i > 0) {
                    query.append(" OR ");
                }
                query.append(" agl.LASTBILLDATE BETWEEN '")
                        .append(escapeLiteral(request.getT2DateRanges().get(i).getStartDate()))
                        .append("' AND '")
                        .append(escapeLiteral(request.getT2DateRanges().get(i).getEndDate()))
                        .append("'");
            }
            query.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }


    /**
     * Same shape as clauseDateTimeT1, but tests agl.FIRSTSEEN.
     */
    private boolean clauseDateTimeT3(AllGsmLinesRequest request, StringBuilder query, boolean firstAND) {
        if (Objects.nonNull(request.getT3DateStart()) && Objects.nonNull(request.getT3DateEnd())) {
            query.append(firstAND ? " AND " : "");
            query.append(" ( ")
                    .append(" agl.FIRSTSEEN BETWEEN ' ")
                    .append(escapeLiteral(request.getT3DateStart())).append(" ' AND ' ")
                    .append(escapeLiteral(request.getT3DateEnd())).append(" ') ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Same OR-of-ranges as clauseDateRangesT1, on agl.FIRSTSEEN.
     */
    private static boolean clauseDateRangesT3(AllGsmLinesRequest request, StringBuilder where, boolean firstAND) {
        if (!CollectionUtils.isEmpty(request.getT3DateRanges())) {
            where.append(firstAND ? " AND " : "");
            where.append("(");
            for (int i = 0; i < request.getT3DateRanges().size(); i++) {
                if (i > 0) {
                    where.append(" OR ");
                }
                where.append(" agl.FIRSTSEEN BETWEEN '")
                        .append(escapeLiteral(request.getT3DateRanges().get(i).getStartDate()))
                        .append("' AND '")
                        .append(escapeLiteral(request.getT3DateRanges().get(i).getEndDate()))
                        .append("'");
            }
            where.append(") ");
            firstAND = Boolean.TRUE;
        }
        return firstAND;
    }

    /**
     * Joins the user ids with commas into "agl.USERID IN (...)". A 0 in the list also lets through
     * lines whose USERID is null or 0; for example [5, 0] gives "(agl.USERID IN (5,0) OR
     * agl.USERID IS NULL OR agl.USERID=0 ) ".
     */
    private static boolean clauseUsers(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            // The ids are collected in a separate builder and appended in one step after "IN (".
            StringBuilder users = new StringBuilder();
            where.append(firstAnd ? " AND " : "");
            where.append("(").append("agl.USERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    users.append(",");
                }
                users.append(request.getUsers().get(i));
            }
            where.append(users).append(")");
            if (request.getUsers().contains(0)) {
                where.append(" OR agl.USERID IS NULL OR agl.USERID=0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same rule as clauseUsers, on d.DEPARTMENTID. A 0 entry also admits a null or 0 department,
     * and [3] alone gives "(d.DEPARTMENTID IN (3)) ".
     */
    protected static boolean clauseDepartments(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(d.DEPARTMENTID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    where.append(",");
                }
                where.append(request.getDepartments().get(i));
            }
            where.append(")");
            if (request.getDepartments().contains(0)) {
                where.append(" OR d.DEPARTMENTID IS NULL OR d.DEPARTMENTID = 0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same rule on agl.COMPANYID. A 0 entry also admits lines with a null or 0 company.
     */
    protected static boolean clauseCompanies(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(agl.COMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    where.append(",");
                }
                where.append(request.getCompanies().get(i));
            }
            where.append(")");
            if (request.getCompanies().contains(0)) {
                where.append(" OR agl.COMPANYID IS NULL OR agl.COMPANYID=0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same rule on s.SITEID. A 0 entry also admits a null or 0 site.
     */
    private static boolean clauseSites(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(s.SITEID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    where.append(",");
                }
                where.append(request.getSites().get(i));
            }
            where.append(")");
            if (request.getSites().contains(0)) {
                where.append(" OR s.SITEID IS NULL OR s.SITEID=0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Filters companies by name/code patterns and by bill-day keywords, all inside one sub-select
     * on COMPANY. Plain entries go to CallListFilterSelectorNuxt.appendSrcLikeCondition and "!"
     * entries to appendSrcNotLikeCondition, with COMPANYNAME and COMPANYCODE as columns. Entries
     * that name a bill day also add a TCELLBILLDAY test to a third group. The groups are then
     * combined as (like) AND (not-like), followed by OR (bill-day group).
     */
    private static boolean clauseCompanySrc(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(agl.COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");
            // All three builders start with "(", so a length above 1 means at least one condition
            // was added. A closing bracket is appended only to groups that were used.
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            StringBuilder notOR = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                // The "!" is removed in actualSrc for the keyword tests, but the full src, still
                // carrying its "!", is what gets passed to the like and not-like builders.
                boolean excludeMode = src.startsWith("!");
                String actualSrc = excludeMode ? src.substring(1) : src;

                // Normal like/notLike logic
                if (excludeMode) {
                    // negated bill day entries ("28 şirket", "fatura 28", "fatura yaklaşan", "fatura geçen") are handled only by the bill day conditions below
                    if (!actualSrc.toLowerCase().matches("fatura.*(yaklaşan|geçen).*")
                            && !actualSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")
                            && !actualSrc.matches("fatura.*\\d{1,2}.*")) {
                        // Negated bill-day keywords are kept out of the not-like group, so
                        // "!fatura 28" writes only NOT (TCELLBILLDAY = 28). A negated entry that
                        // matches the bug[uü]n test is not in this exclusion, so it reaches both
                        // this call and the TCELLBILLDAY <> check below.
                        CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeClause, src, "COMPANYNAME", "COMPANYCODE", true);
                    }
                } else {
                    // Every plain entry goes to the like builder, including bill-day keywords such
                    // as "28 şirket", so these are also tried as a name/code pattern alongside
                    // their TCELLBILLDAY test.
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeClause, src, "COMPANYNAME", "COMPANYCODE", true);
                }

                // Support multiple variations of "28 şirket" or "fatura 28" pattern
                // Pattern 1: "28 şirket", "28sirket", "28comp", "28 comp"
                // Pattern 2: "fatura 28", "fatura28"
                if (actualSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*") || actualSrc.matches("fatura.*\\d{1,2}.*")) {
                    // The two number patterns are matched against actualSrc exactly as entered, so
                    // they are case-sensitive; the yaklaşan, geçen and bug[uü]n tests below
                    // lowercase the text first. For pattern 2, the lazy ".*?" before the group
                    // takes the first one or two digits after "fatura", so "fatura28" gives "28".
                    String day;
                    if (actualSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")) {
                        // Extract number from pattern 1: "28 şirket", "28sirket", "28comp", "28 comp"
                        // Get the first numeric part before any non-digit character
                        String[] parts = actualSrc.split("\\D+");
                        // Pattern 1 starts with a digit, so splitting on runs of non-digits leaves
                        // the leading number in parts[0]; "28sirket" gives "28".
                        day = parts[0];
                    } else {
                        // Extract number from pattern 2: "fatura 28" or "fatura28"
                        // Use regex that doesn't require space between fatura and number
                        day = actualSrc.replaceAll(".*fatura.*?(\\d{1,2}).*", "$1");
                    }
                    // OR goes before every bill-day term except the first. A length of 1 means
                    // only the opening "(" is present.
                    if (notOR.length() > 1) {
                        notOR.append(" OR ");
                    }
                    if (excludeMode) {
                        // A negated day entry is written as NOT (TCELLBILLDAY = day), so "!28
                        // şirket" gives " NOT (TCELLBILLDAY = 28) ". It is still ORed with any
                        // other terms in this group.
                        notOR.append(" NOT (TCELLBILLDAY = ").append(day).append(") ");
                    } else {
                        notOR.append(" TCELLBILLDAY = ").append(day);
                    }
                } else if (actualSrc.toLowerCase().matches("fatura.*yaklaşan.*")) {
                    // handle "fatura yaklaşan"
                    if (notOR.length() > 1) {
                        notOR.append(" OR ");
                    }
                    if (excludeMode) {
                        // Inclusive window from tomorrow's day of month to five days ahead. On the
                        // 10th this is 11 to 15; the negated form keeps every day outside that
                        // window.
                        notOR.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5) ");
                    } else {
                        notOR.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5 ");
                    }

                } else if (actualSrc.toLowerCase().matches("fatura.*geçen.*")) {
                    // handle "fatura geçen"
                    if (notOR.length() > 1) {
                        notOR.append(" OR ");
                    }
                    if (excludeMode) {
                        // Inclusive window from five days back to today. On the 10th this is 5 to
                        // 10.
                        notOR.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE())) ");
                    } else {
                        notOR.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE()) ");
                    }
                } else if (actualSrc.toLowerCase().matches("(?=.*fatura)(?=.*bug[uü]n).*")) {
                    // handle "fatura bugün": bill day is today
                    if (excludeMode) {
                        // A negated bug[uü]n entry is ANDed into the not-like group rather than
                        // ORed into the bill-day group, so it narrows the match to bill days other
                        // than today's day of month.
                        if (notLikeClause.length() > 1) {
                            notLikeClause.append(" AND ");
                        }
                        notLikeClause.append(" TCELLBILLDAY <> DAY(GETDATE()) ");
                    } else {
                        if (notOR.length() > 1) {
                            notOR.append(" OR ");
                        }
                        // A plain bug[uü]n entry adds TCELLBILLDAY = DAY(GETDATE()) to the ORed
                        // bill-day group.
                        notOR.append(" TCELLBILLDAY = DAY(GETDATE()) ");
                    }
                }
            }

            // When both name groups were used they are joined with AND, so a company must match
            // one like pattern and pass every not-like test. If neither was used, nothing is
            // written here.
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
            }

            // bill day conditions are OR'ed with the name/code conditions
            boolean hasAnyPattern = likeClause.length() > 1 || notLikeClause.length() > 1;
            // The bill-day group gets a leading OR only when a name/code group was written before
            // it; otherwise it stands alone inside the sub-select.
            if (notOR.length() > 1) {
                notOR.append(")");
                where.append(hasAnyPattern ? " OR " : "").append(notOR);
            }

            where.append(")) ");

            // Any negated entry also lets through lines with a null or 0 company. Such rows cannot
            // satisfy the IN test against COMPANY ids.
            if (request.getCompanySrc().stream().anyMatch(src -> src.startsWith("!"))) {
                where.append(" OR agl.COMPANYID IS NULL OR agl.COMPANYID=0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same structure as clauseCompanySrc on Sites, using SITENAME and SITECODE, but with no
     * bill-day keywords. Like and not-like groups are joined by AND.
     */
    private static boolean clauseSiteSrc(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(s.SITEID IN ( SELECT SITEID FROM Sites WHERE ( ");
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            for (String src : request.getSiteSrc()) {
                // A "!" entry is passed whole, "!" included, to the not-like builder.
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeClause, src, "SITENAME", "SITECODE", false);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeClause, src, "SITENAME", "SITECODE", false);
                }
            }
            // Like group AND not-like group when both were used; otherwise only the one that was
            // used is written.
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
            }
            where.append(")) ");

            // Any negated entry also admits lines whose site is null or 0.
            if (request.getSiteSrc().stream().anyMatch(src -> src.startsWith("!"))) {
                where.append(" OR s.SITEID IS NULL OR s.SITEID = 0");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same structure as clauseSiteSrc on DEPARTMENT, using DEPARTMENTNAME and DEPARTMENTCODE.
     */
    private static boolean clauseDepartmentSrc(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            where.append(firstAnd ? " AND " : "");
            where.append(" (d.DEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeClause, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeClause, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                }
            }
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
            }
            where.append(")) ");

            // Any negated entry also admits lines whose department is null or 0.
            if (request.getDepartmentSrc().stream().anyMatch(src -> src.startsWith("!"))) {
                where.append(" OR d.DEPARTMENTID IS NULL or d.DEPARTMENTID = 0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Matches user first names, writing the conditions here instead of delegating. Quotes are
     * doubled; "!" entries become NOT LIKE terms joined by AND, and plain entries become LIKE
     * terms joined by OR. All use an accent- and case-insensitive collation. Entries are used as
     * raw LIKE patterns, so % and _ work directly and * and ? are not translated.
     */
    private static boolean clauseUserSrc(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(agl.USERID IN ( SELECT USERID FROM USERS WHERE ( ");
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            for (String src : request.getUserSrc()) {
                // Quotes are doubled before the "!" test, which leaves a leading "!" unchanged.
                // Only the loop variable is reassigned; the request list keeps its entries.
                src = src.replace("'", "''");
                if (src.startsWith("!")) {
                    if (notLikeClause.length() > 1) {
                        notLikeClause.append(" AND ");
                    }
                    // The "!" is removed after the test so that only the pattern is written;
                    // "!ali%" gives " (FIRSTNAME NOT LIKE 'ali%' COLLATE
                    // SQL_Latin1_General_CP1_CI_AI ) ".
                    src = src.substring(1);
                    notLikeClause.append(" (FIRSTNAME NOT LIKE '").append(src).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // A negated "any non-empty name" pattern (_% or %_) also lets USERID = 0
                    // through inside the sub-select.
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
                        notLikeClause.append(" OR USERID = 0 ");
                    }
                    notLikeClause.append(") ");
                } else {
                    if (likeClause.length() > 1) {
                        likeClause.append(" OR ");
                    }
                    likeClause.append("FIRSTNAME LIKE '").append(src).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
            }
            where.append(")) ");
            // anyMatch reads the request list, which still holds the "!" prefixes. Any negated
            // entry therefore adds lines whose user is null or 0.
            if (request.getUserSrc().stream().anyMatch(src -> src.startsWith("!"))) {
                where.append(" OR agl.USERID IS NULL or agl.USERID = 0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Matches user notes through a sub-select on Users NOTES. Patterns pass through replaceParams,
     * so * and ? act as % and _; for example "*vip*" gives LIKE '%vip%'. Negated terms are ANDed
     * and plain terms ORed.
     */
    private boolean clauseNotes(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getUserNotes())) {
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            where.append(firstAnd ? " AND " : "");
            where.append(" (agl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserNotes().size(); i++) {
                if (request.getUserNotes().get(i).startsWith("!")) {
                    if (notLikeClause.length() > 1) {
                        notLikeClause.append(" AND ");
                    }
                    notLikeClause.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(request.getUserNotes().get(i).substring(1))).append("' ");
                    // Only "!?*" or "!*?" (exclude any non-empty note) also keeps users whose
                    // NOTES is null. Other negations drop users with null notes, because NOT LIKE
                    // on null is not true.
                    if (request.getUserNotes().get(i).strip().equals("!?*") || request.getUserNotes().get(i).strip().equals("!*?")) {
                        notLikeClause.append(" OR u2.NOTES IS NULL) ");
                    } else {
                        notLikeClause.append(") ");
                    }
                } else {
                    if (likeClause.length() > 1) {
                        likeClause.append(" OR ");
                    }
                    likeClause.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '").append(replaceParams(request.getUserNotes().get(i))).append("' ");
                }
            }
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
            }
            where.append(" )) ");
            // Any negated entry also admits lines whose user is null or 0.
            if (request.getUserNotes().stream().anyMatch(src -> src.startsWith("!"))) {
                where.append(" OR agl.USERID IS NULL OR agl.USERID = 0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same as clauseNotes, but on AllGSMLines NOTES matched by GSMNO. Here every negated term
     * admits null NOTES, not only "!?*".
     */
    private boolean clauseGsmNotes(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getGsmNotes())) {
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            where.append(firstAnd ? " AND " : "");
            where.append(" (agl.GSMNO IN (( SELECT U2.GSMNO FROM AllGSMLines U2 WHERE ");
            for (int i = 0; i < request.getGsmNotes().size(); i++) {
                if (request.getGsmNotes().get(i).startsWith("!")) {
                    if (notLikeClause.length() > 1) {
                        notLikeClause.append(" AND ");
                    }
                    notLikeClause.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(request.getGsmNotes().get(i).substring(1))).append("' ");
                    notLikeClause.append(" OR u2.NOTES IS NULL) ");
                } else {
                    if (likeClause.length() > 1) {
                        likeClause.append(" OR ");
                    }
                    likeClause.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '").append(replaceParams(request.getGsmNotes().get(i))).append("' ");
                }
            }
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
            }
            where.append(" )) ");
            // Any negated entry also admits lines whose GSMNO is null or 0.
            if (request.getGsmNotes().stream().anyMatch(src -> src.startsWith("!"))) {
                where.append(" OR agl.GSMNO IS NULL OR agl.GSMNO = 0 ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Matches user titles via Users TITLE, with * and ? translated by replaceParams. The builder
     * named undifined holds the tail that, for negated titles, also lets through lines with no
     * user, and it closes a bracket.
     */
    private static boolean clauseUserTitle(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getTitles())) {
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            // The default tail adds OR (agl.USERID = 0 OR agl.USERID IS NULL) and closes the outer
            // bracket.
            StringBuilder undifined = new StringBuilder(" OR (agl.USERID = 0 OR agl.USERID IS NULL)) ");
            where.append(firstAnd ? " AND " : "");
            where.append(" (agl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getTitles().size(); i++) {
                // An exact "?*" or "*?" (any non-empty title) sets allOfThem. "!?*" does not,
                // because it is compared as entered, "!" included.
                boolean allOfThem = request.getTitles().get(i).equals("?*") || request.getTitles().get(i).equals("*?");
                if (request.getTitles().get(i).startsWith("!")) {
                    if (notLikeClause.length() > 1) {
                        notLikeClause.append(" AND ");
                    }
                    notLikeClause.append(" (u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(request.getTitles().get(i).substring(1))).append("' ");
                    notLikeClause.append(" OR u2.TITLE IS NULL) ");
                } else {
                    if (likeClause.length() > 1) {
                        likeClause.append(" OR ");
                    }
                    likeClause.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '").append(replaceParams(request.getTitles().get(i))).append("' ");
                }
                // Once any entry sets allOfThem, the tail becomes just ")" and keeps that value,
                // since later entries reassign only the current value. Lines without a user are
                // then no longer added.
                undifined = allOfThem ? new StringBuilder(")") : undifined;
            }
            // Each branch writes its own closing brackets. The like-only branch ends with " ))) "
            // and never uses undifined; the other two add undifined next to the negated group.
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
                where.append(undifined);
                where.append(" )) ");
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
                where.append(" ))) ");
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
                where.append(" )) ");
                where.append(undifined);
            }
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same structure as clauseUserTitle, on u2.USERNAME, including the "?*" / "*?" tail rule.
     */
    private static boolean clauseUsername(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            StringBuilder undifined = new StringBuilder(" OR (agl.USERID = 0 OR agl.USERID IS NULL)) ");
            where.append(firstAnd ? " AND " : "");
            where.append(" (agl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserNames().size(); i++) {
                boolean allOfThem = request.getUserNames().get(i).equals("?*") || request.getUserNames().get(i).equals("*?");
                if (request.getUserNames().get(i).startsWith("!")) {
                    if (notLikeClause.length() > 1) {
                        notLikeClause.append(" AND ");
                    }
                    notLikeClause.append(" (u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(request.getUserNames().get(i).substring(1))).append("' ");
                    notLikeClause.append(" OR u2.USERNAME IS NULL) ");
                } else {
                    if (likeClause.length() > 1) {
                        likeClause.append(" OR ");
                    }
                    likeClause.append(" u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '").append(replaceParams(request.getUserNames().get(i))).append("' ");
                }
                undifined = allOfThem ? new StringBuilder(")") : undifined;
            }
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
                where.append(undifined);
                where.append(" )) ");
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
                where.append(" ))) ");
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
                where.append(" )) ");
                where.append(undifined);
            }
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same structure as clauseUserTitle, on u2.EMPLOYEERECORDNUMBER, with identical tail and
     * bracket handling.
     */
    private static boolean clauseRecordNumber(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            StringBuilder undifined = new StringBuilder(" OR (agl.USERID = 0 OR agl.USERID IS NULL)) ");
            where.append(firstAnd ? " AND " : "");
            where.append(" (agl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                boolean allOfThem = request.getRecordNumbers().get(i).equals("?*") || request.getRecordNumbers().get(i).equals("*?");
                if (request.getRecordNumbers().get(i).startsWith("!")) {
                    if (notLikeClause.length() > 1) {
                        notLikeClause.append(" AND ");
                    }
                    notLikeClause.append(" (u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(request.getRecordNumbers().get(i).substring(1))).append("' ");
                    notLikeClause.append(" OR u2.EMPLOYEERECORDNUMBER IS NULL) ");
                } else {
                    if (likeClause.length() > 1) {
                        likeClause.append(" OR ");
                    }
                    likeClause.append(" u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(request.getRecordNumbers().get(i)))
                            .append("' ");
                }
                undifined = allOfThem ? new StringBuilder(")") : undifined;
            }
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
                where.append(undifined);
                where.append(" )) ");
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
                where.append(" ))) ");
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
                where.append(" )) ");
                where.append(undifined);
            }
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Each default boss id becomes its own u2.DEFAULTBOSSID IN (id ) term, and the terms are ORed
     * inside one Users sub-select; for example [7, 9] tests IN (7 ) OR IN (9 ).
     */
    private static boolean clauseDefaultBossId(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
            where.append(firstAnd ? " AND " : "");
            where.append(" agl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    where.append(" OR ");
                }
                where.append(" u2.DEFAULTBOSSID IN (").append(request.getDefaultBossIds().get(i).toString() + " ) ");
            }
            where.append(" )) ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * loggedIn 1 keeps users who have a UserLogin row with LOGOUTDATETIME null, and 0 keeps users
     * who have none. Null or any other value adds nothing.
     */
    private static boolean clauseLoggedIn(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getLoggedIn())) {
            // Two separate ifs rather than else-if; a single value can satisfy only one of them.
            if (request.getLoggedIn() == 1) {
                where.append(firstAnd ? " AND " : "");
                where.append(" agl.USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
                firstAnd = Boolean.TRUE;
            }
            if (request.getLoggedIn() == 0) {
                where.append(firstAnd ? " AND " : "");
                where.append(" agl.USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL) ");
                firstAnd = Boolean.TRUE;
            }
        }
        return firstAnd;
    }

    /**
     * Each user type becomes its own u2.USERTYPE IN (type ) term, and the terms are ORed in one
     * Users sub-select.
     */
    private static boolean clauseUserTypes(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            where.append(firstAnd ? " AND " : "");
            where.append(" agl.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    where.append(" OR ");
                }
                where.append(" u2.USERTYPE IN ("). append(request.getUserType().get(i)).append(" ) ");
            }
            where.append(" )) ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Each number passes through replaceParams and becomes an ORed agl.GSMNO LIKE term. No
     * wildcard is added implicitly, so "532*" gives LIKE '532%', while "532" needs an exact match.
     */
    private static boolean clauseTelNo(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getTelNumbers())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(");
            for (int i = 0; i < request.getTelNumbers().size(); i++) {
                if (i > 0) {
                    where.append(" OR ");
                }
                where.append(" agl.GSMNO LIKE '").append(replaceParams(request.getTelNumbers().get(i))).append("' ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * The line types are comma-joined, using their string form, into agl.LINETYPE IN (...).
     */
    private boolean clauseLineType(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getLineType())) {
            StringBuilder sbLineType = new StringBuilder();
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" agl.LINETYPE IN ( ");
            for (int i = 0; i < request.getLineType().size(); i++) {
                if (i > 0) {
                    sbLineType.append(",");
                }
                sbLineType.append(request.getLineType().get(i));
            }
            where.append(sbLineType).append(")) ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Adds an equality test on agl.STATUS when status is set.
     */
    private static boolean clauseStatus(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getStatus())) {
            where.append(firstAnd ? " AND " : "");
            where.append(" agl.STATUS = ").append(request.getStatus());
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * The max bound writes MINDATA <= and the min bound MINDATA >=, both inclusive, and
     * MinDataNull true adds MINDATA IS NULL. All three are ANDed, so min 1 with max 5 gives "(
     * MINDATA <= 5)  AND ( MINDATA >= 1) ".
     */
    private static boolean clauseMinData(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getMinDataMax())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" MINDATA <= ").append(request.getMinDataMax()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getMinDataMin())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" MINDATA >= ").append(request.getMinDataMin()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        // The null check comes before the boolean is unboxed, so an unset flag is skipped instead
        // of throwing.
        if (Objects.nonNull(request.getMinDataNull()) && request.getMinDataNull()) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" MINDATA IS NULL").append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same three ANDed tests as clauseMinData, on MAXDATA. It runs before clauseMinData in
     * getWhereClause.
     */
    private static boolean clauseMaxData(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getMaxDataMax())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" MAXDATA <= ").append(request.getMaxDataMax()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getMaxDataMin())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" MAXDATA >= ").append(request.getMaxDataMin()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getMaxDataNull()) && request.getMaxDataNull()) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" MAXDATA IS NULL").append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }


    /**
     * Same three ANDed tests, on DATALIMIT.
     */
    private static boolean clauseDataLimit(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getDataLimitMax())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" DATALIMIT <= ").append(request.getDataLimitMax()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getDataLimitMin())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" DATALIMIT >= ").append(request.getDataLimitMin()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getDataLimitNull()) && request.getDataLimitNull()) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" DATALIMIT IS NULL").append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Builds the data-limit policy test, with -1 standing for "no limit" (DATALIMIT null). [-1]
     * gives "( agl.DATALIMIT IS NULL ) ". [2,3] gives MAXDATA_POLICY IN (2,3) AND DATALIMIT IS NOT
     * NULL. [-1,2] gives DATALIMIT IS NULL OR (MAXDATA_POLICY IN (2) AND DATALIMIT IS NOT NULL).
     */
    private static boolean clauseLimitPolicy(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        List<Integer> policies = request.getLimitPolicy();
        // A null or empty list returns before any text is written, so firstAnd is not changed.
        if (policies == null || policies.isEmpty()) {
            return firstAnd;
        }

        where.append(firstAnd ? " AND " : "");

        boolean containsMinusOne = policies.contains(-1);

        // Clone original list and remove -1 if exists
        List<Integer> nonNegativePolicies = new ArrayList<>(policies);
        // remove(Object) drops only the first -1 by value rather than by index, so [-1, -1, 2]
        // still has -1 in the IN list.
        nonNegativePolicies.remove(Integer.valueOf(-1));

        where.append("(");

        // The list is not empty, so one of the three branches always runs. The last one needs to
        // check only containsMinusOne, because the first two cover every other combination.
        if (containsMinusOne && nonNegativePolicies.isEmpty()) {
            // only -1 → only NULL
            where.append(" agl.DATALIMIT IS NULL ");
        } else if (!containsMinusOne && !nonNegativePolicies.isEmpty()) {
            // normal case
            String inClause = nonNegativePolicies.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            where.append(" agl.MAXDATA_POLICY IN (").append(inClause).append(") ")
                    .append(" AND agl.DATALIMIT IS NOT NULL ");
        } else if (containsMinusOne) {
            // -1 + normal values → (NULL OR policy condition)
            String inClause = nonNegativePolicies.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            where.append(" agl.DATALIMIT IS NULL OR ")
                    .append(" ( ")
                    .append(" agl.MAXDATA_POLICY IN (").append(inClause).append(") ")
                    .append(" AND agl.DATALIMIT IS NOT NULL ")
                    .append(" ) ");
        }

        where.append(") ");
        firstAnd = Boolean.TRUE;

        return firstAnd;
    }



    /**
     * Same three ANDed inclusive tests, on VOICELIMIT.
     */
    private static boolean clauseVoiceLimit(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getVoiceLimitMax())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" VOICELIMIT <= ").append(request.getVoiceLimitMax()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getVoiceLimitMin())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" VOICELIMIT >= ").append(request.getVoiceLimitMin()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getVoiceLimitNull()) && request.getVoiceLimitNull()) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" VOICELIMIT IS NULL").append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Same three ANDed inclusive tests, on DOMESTICCOSTLIMIT.
     */
    private static boolean clauseDomesticCostLimit(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (Objects.nonNull(request.getDomesticCostLimitMax())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" DOMESTICCOSTLIMIT <= ").append(request.getDomesticCostLimitMax()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getDomesticCostLimitMin())) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" DOMESTICCOSTLIMIT >= ").append(request.getDomesticCostLimitMin()).append(") ");
            firstAnd = Boolean.TRUE;
        }
        if (Objects.nonNull(request.getDomesticCostLimitNull()) && request.getDomesticCostLimitNull()) {
            where.append(firstAnd ? " AND " : "");
            where.append("(").append(" DOMESTICCOSTLIMIT IS NULL").append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Matches GSM numbers as raw LIKE patterns with % and _, not * and ?. Plain entries are ORed,
     * negated entries are ANDed, and the two groups are joined with AND. For example ["0532%",
     * "!%99"] gives (agl.GSMNO LIKE '0532%' ...) AND ( (agl.GSMNO NOT LIKE '%99' ...) ).
     */
    private boolean clauseGsm(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getGsmNo())) {
            where.append(firstAnd ? " AND " : "");
            where.append(" (");
            //! ile başlıyorsa like veya not like olsun
            StringBuilder likeClause = new StringBuilder("(");
            StringBuilder notLikeClause = new StringBuilder("(");
            for (String gsmNo : request.getGsmNo()) {
                // strip SQL comment markers and statement separators, escape quotes
                String trimmedGsm = gsmNo.trim().replace("--", "").replace(";", "").replace("'", "''");
                // The "!" test runs after trimming and cleaning, so " !532%" still counts as
                // negated.
                boolean isNegation = trimmedGsm.startsWith("!");
                String processedGsm = isNegation ? trimmedGsm.substring(1) : trimmedGsm;
                // Entries that are empty after cleaning, such as "!" or "--", add no term.
                if (!processedGsm.isEmpty()) {
                    if (isNegation) {
                        if (notLikeClause.length() > 1) {
                            notLikeClause.append(" AND ");
                        }
                        notLikeClause.append(" (agl.GSMNO NOT LIKE '").append(processedGsm)
                                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                        notLikeClause.append(") ");
                    } else {
                        if (likeClause.length() > 1) {
                            likeClause.append(" OR ");
                        }
                        likeClause.append("agl.GSMNO LIKE '").append(processedGsm).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    }
                }
            }
            if (likeClause.length() > 1 && notLikeClause.length() > 1) {
                likeClause.append(")");
                notLikeClause.append(")");
                where.append(likeClause).append(" AND ").append(notLikeClause);
            } else if (likeClause.length() > 1) {
                likeClause.append(")");
                where.append(likeClause);
            } else if (notLikeClause.length() > 1) {
                notLikeClause.append(")");
                where.append(notLikeClause);
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }

    /**
     * Each operator is quoted with quotes doubled, and the list is joined with ", " into
     * agl.OPERATORID IN (...). An entry of exactly "0" also admits a null operator.
     */
    private boolean clauseOperators(AllGsmLinesRequest request, StringBuilder where, boolean firstAnd) {
        if (!CollectionUtils.isEmpty(request.getOperators())) {
            where.append(firstAnd ? " AND " : "");
            where.append(" (");
            String operatorList = request.getOperators().stream()
                    .map(op -> "'" + escapeLiteral(op) + "'")
                    .collect(Collectors.joining(", "));
            where.append(" agl.OPERATORID IN (").append(operatorList).append(") ");

            if (request.getOperators().contains("0")) {
                where.append(" OR agl.OPERATORID IS NULL ");
            }
            where.append(") ");
            firstAnd = Boolean.TRUE;
        }
        return firstAnd;
    }


    /**
     * String.valueOf renders null as "null" and other objects via toString; single quotes are then
     * doubled.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Converts user wildcards into LIKE syntax after trimming: * becomes %, ? becomes _, and
     * quotes are doubled, so " ab*c? " gives "ab%c_". A null input gives an empty string.
     */
    protected static String replaceParams(String s) {
        String out = "";
        if (Objects.nonNull(s)) {
            out = s.trim()
                    .replace("*", "%")
                    .replace("?", "_")
                    .replace("'", "''");
        }
        return out;
    }

    /**
     * Returns null for blank input, an empty string when every token is skipped, and otherwise the
     * ANDed terms. Numeric tokens become GSMNO suffix matches and other tokens become u.SEARCH
     * substring matches.
     */
    private String setWhereSearchClause(String searchText) {
        if (StringUtils.isBlank(searchText)) {
            return null;
        }

        // Each pair of spaces becomes one, so a run of three spaces still leaves two.
        searchText = searchText.replaceAll(" {2}", " ");
        // Wildcards are converted and quotes doubled before splitting, so every token below is
        // already in LIKE form.
        searchText = replaceParams(searchText);

        String[] searchArray;

        // text containing any digit is searched as a whole
        boolean isNum = searchText.replaceAll("[^\\d]", "").matches("\\d+");

        searchArray = (isNum) ? new String[] { searchText } : searchText.split(" ");

        List<String> searchList = new ArrayList<>(Arrays.asList(searchArray));

        // join the first two words if either of them is shorter than 3 characters
        if (searchArray.length > 1 && (searchArray[1].length() < 3 || searchArray[0].length() < 3)) {
            StringBuilder concatString = new StringBuilder();
            concatString.append(searchArray[0]).append(" ").append(searchArray[1]);
            // Two removes at index 0 drop the first two words, and the merged pair is then put
            // back at the front.
            searchList.remove(0);
            searchList.remove(0);
            searchList.add(0, concatString.toString());
        }
        String resultString = "";
        List<String> result = new ArrayList<>();

        for (String s : searchList) {
            // Keeps only the digits, so "0532 123" gives "0532123".
            String cleanedInput = s.replaceAll("[^\\d]", "");
            // a bare operator (0) or country (90) prefix is skipped
            if (cleanedInput.equals("0") || cleanedInput.equals("90")) {
                continue;
            }
            // handle leading 0 (operator code)
            if (cleanedInput.startsWith("0")) {
                // One leading 0 is dropped: "05321234567" becomes "5321234567".
                cleanedInput = cleanedInput.substring(1);
            }
            // handle leading 90 (country code)
            else if (cleanedInput.startsWith("90")) {
                // Checked only when there is no leading 0: "905321234567" becomes "5321234567".
                cleanedInput = cleanedInput.substring(2);
            }
            // if the input is a number and not empty, match it against the end of the gsm number.
            if (cleanedInput.matches("\\d+") && !cleanedInput.isEmpty()) {
                // The number must end the GSMNO, so "532123" gives LIKE '%532123'.
                result.add(" (agl.GSMNO LIKE '%" + cleanedInput + "' COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            } else {
                
                // Tokens with no digits match anywhere in u.SEARCH. The original token s is used,
                // since it already went through replaceParams.
                result.add(" u.SEARCH LIKE '%" + s + "%' COLLATE SQL_Latin1_General_CP1_CI_AI ");
            }
        }
        // All terms are ANDed, so every token must match; "ali veli" gives u.SEARCH LIKE '%ali%'
        // AND u.SEARCH LIKE '%veli%'.
        resultString = String.join(" AND ", result);
        return resultString;
    }
}
