/*
 * Builds SQL Server WHERE fragments for bill reports by concatenating text taken from a
 * BillListReportRequest. Each public entry point starts a StringBuilder at ' WHERE ' and passes it
 * through a fixed sequence of clause methods. Each clause method appends its predicate only when
 * its request field is set, and returns a flag that tells the next method to prefix ' AND '. The
 * entry points differ in which clauses they call. They also differ in whether type and bill-item
 * filters use the outer query's BI/BIT aliases or go through 'L.ID IN (SELECT BI.LINEID ...)'
 * subqueries. When nothing is appended they return an empty builder so callers can append the
 * result unconditionally; getDimDateClause always returns a condition.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The class holds no fields: all input comes from the BillListReportRequest argument and all
 * output is the returned StringBuilder, so one instance can serve any number of requests. With no
 * fields, the Lombok-generated equals treats every instance as equal, and the builder yields a
 * plain empty instance. Most helpers are static. clauseNotes, clauseDateTime, clauseTimeType,
 * clauseLineType, clauseGsm, buildSubClause and clauseGsmNotes are instance methods but read no
 * instance state.
 */
@Builder
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class BillReportsFilter {

    /**
     * Builds the main line filter. The enclosing query must expose alias L, plus BI and BIT,
     * because clauseBillItem and clauseType1..3 write bare BI./BIT. columns. It must also expose C
     * for the no-data branch. For example, users [5] plus lineType [2] give roughly ' WHERE
     * (L.USERID IN (5))  AND ( L.LINETYPE IN ( 2)) '. Each clause receives the flag returned by
     * the one before it, so exactly one AND separates consecutive groups.
     */
    public StringBuilder getWhereClause(BillListReportRequest billListRequest) {
        StringBuilder condition = new StringBuilder(" WHERE ");
        boolean addFirstAnd = false;

        // Runs first because a NO_DATA subscribers value replaces the normal filter set. At this
        // point it is the only clause that can turn the flag true, so a true result means the
        // no-data predicate was written.
        addFirstAnd = clauseNoDataSubscribers(billListRequest, condition, addFirstAnd);

        // No-data path: only the date, date-range and hour clauses are added on top, each prefixed
        // with AND. The builder is returned as is and can never be just ' WHERE ', because the
        // no-data predicate is already in it.
        if (addFirstAnd) {
            // When the request URL from ContextManager contains 'company', the outer date and hour
            // clauses are skipped. Only the no-data predicate remains, and its inner Lines
            // subquery already carries its own date and hour filters.
            if (!ContextManager.get().getRequestUrl().contains("company")) {
                addFirstAnd = clauseDateTime(billListRequest, condition, addFirstAnd);
                addFirstAnd = clauseDateRanges(billListRequest, condition, addFirstAnd);
                addFirstAnd = clauseTimeType(billListRequest, condition, addFirstAnd);
            }
            return condition;
        }

        // Only an explicit true in includeAllLines drops the TYPE1..3 filters; null or false keeps
        // them. The bill-item name filter below applies either way.
        if (Objects.isNull(billListRequest.getIncludeAllLines()) ||
                !billListRequest.getIncludeAllLines()) {
            addFirstAnd = clauseType1(billListRequest, condition, addFirstAnd);
            addFirstAnd = clauseType2(billListRequest, condition, addFirstAnd);
            addFirstAnd = clauseType3(billListRequest, condition, addFirstAnd);
        }

        // User-related groups follow. Most of them test L.USERID through subqueries on Users, so
        // lines without a user drop out unless a clause explicitly adds an IS NULL alternative.
        addFirstAnd = clauseBillItem(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseSubscribers(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUsers(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDepartments(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDepartmentSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseCompanies(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseCompanySrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseSites(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseSiteSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseNotes(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserTitle(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUsername(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRecordNumber(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDefaultBossId(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseLoggedIn(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserTypes(billListRequest, condition, addFirstAnd);

        // Line-level groups follow: GSM number and notes, line type, and min/max bounds on usage
        // columns. The usage columns are written unqualified, so they must resolve in the outer
        // query.
        addFirstAnd = clauseGsm(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseGsmNotes(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseLineType(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternalVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticInternet(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingInternet(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternationalSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternationalVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseBillCost(billListRequest, condition, addFirstAnd);


        // clauseAnyUsage, clauseDaysAbroad and clauseTariffValues also use alias L (written l in
        // the tariff subqueries) to correlate with the outer line.
        addFirstAnd = clauseAnyUsage(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDaysAbroad(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseTariffValues(billListRequest, condition, addFirstAnd);
        // An explicit start/end pair and a list of ranges are independent. When both are present
        // they are ANDed, so a row must fall inside the pair and inside at least one range.
        addFirstAnd = clauseDateTime(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDateRanges(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseTimeType(billListRequest, condition, addFirstAnd);
        // The data, voice and domestic-cost limit clauses appear only here and in
        // getLinesWhereClause.
        addFirstAnd = clauseDataLimit(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseVoiceLimit(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticCostLimit(billListRequest, condition, addFirstAnd);
        // When no clause fired, the method returns an empty builder instead of a bare ' WHERE ',
        // so appending the result never leaves a dangling keyword.
        if(condition.toString().equals(" WHERE ")) return new StringBuilder();
        return condition;
    }

    /**
     * Same chain as getWhereClause, but without the no-data branch, the request-URL check and the
     * three limit clauses. The type filters always apply, because includeAllLines is not consulted
     * here.
     */
    public StringBuilder getDiscountAuditWhereClause(BillListReportRequest billListRequest) {
        StringBuilder condition = new StringBuilder(" WHERE ");
        boolean addFirstAnd = false;

        addFirstAnd = clauseType1(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseType2(billListRequest, condition, addFirstAnd);
        // clauseType3Discount replaces clauseType3: every requested non-zero TYPE3 value is
        // widened with 7 and 8 in the IN list.
        addFirstAnd = clauseType3Discount(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseBillItem(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseSubscribers(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUsers(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDepartments(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDepartmentSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseCompanies(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseCompanySrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseSites(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseSiteSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseNotes(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserTitle(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUsername(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRecordNumber(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDefaultBossId(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseLoggedIn(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserTypes(billListRequest, condition, addFirstAnd);

        addFirstAnd = clauseGsm(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseGsmNotes(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseLineType(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternalVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticInternet(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingInternet(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternationalSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternationalVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseBillCost(billListRequest, condition, addFirstAnd);


        addFirstAnd = clauseAnyUsage(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDaysAbroad(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseTariffValues(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDateTime(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDateRanges(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseTimeType(billListRequest, condition, addFirstAnd);
        if(condition.toString().equals(" WHERE ")) return new StringBuilder();
        return condition;
    }

    /**
     * Variant for queries that expose only alias L. The type and bill-item filters become 'L.ID IN
     * (SELECT BI.LINEID FROM BillItems BI ...)' subqueries, so a line qualifies when at least one
     * of its bill items matches. The rest of the chain matches getWhereClause, without the no-data
     * branch.
     */
    public StringBuilder getLinesWhereClause(BillListReportRequest billListRequest) {
        StringBuilder condition = new StringBuilder(" WHERE ");
        boolean addFirstAnd = false;

        if (Objects.isNull(billListRequest.getIncludeAllLines()) ||
                !billListRequest.getIncludeAllLines()) {
            // Each type test is its own subquery. With Type1 [2] and Type2 [3], a line qualifies
            // if one item has TYPE1 2 and any item, possibly a different one, has TYPE2 3. In
            // getWhereClause both tests are written against the same BIT alias instead.
            addFirstAnd = clauseType1Lines(billListRequest, condition, addFirstAnd);
            addFirstAnd = clauseType2Lines(billListRequest, condition, addFirstAnd);
            addFirstAnd = clauseType3Lines(billListRequest, condition, addFirstAnd);
        }

        // The bill-item LEVEL3 test is also a separate subquery, independent of the type
        // subqueries above.
        addFirstAnd = clauseBillItemLines(billListRequest, condition, addFirstAnd);

        addFirstAnd = clauseSubscribers(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUsers(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDepartments(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDepartmentSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseCompanies(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseCompanySrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseSites(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseSiteSrc(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseNotes(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserTitle(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUsername(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRecordNumber(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDefaultBossId(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseLoggedIn(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseUserTypes(billListRequest, condition, addFirstAnd);

        addFirstAnd = clauseGsm(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseGsmNotes(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseLineType(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternalVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticInternet(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseRoamingInternet(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternationalSms(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseInternationalVoice(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseBillCost(billListRequest, condition, addFirstAnd);


        addFirstAnd = clauseAnyUsage(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDaysAbroad(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseTariffValues(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDateTime(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDateRanges(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseTimeType(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDataLimit(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseVoiceLimit(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseDomesticCostLimit(billListRequest, condition, addFirstAnd);
        if(condition.toString().equals(" WHERE ")) return new StringBuilder();
        return condition;
    }

    /**
     * Applies only the three type filters, written against the BIT alias, and ignores
     * includeAllLines. It returns an empty builder when Type1, Type2 and Type3 are all null or
     * empty.
     */
    public StringBuilder getBillItemWhereClause(BillListReportRequest billListRequest) {
        StringBuilder condition = new StringBuilder(" WHERE ");
        boolean addFirstAnd = false;
        addFirstAnd = clauseType1(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseType2(billListRequest, condition, addFirstAnd);
        addFirstAnd = clauseType3(billListRequest, condition, addFirstAnd);
        if(condition.toString().equals(" WHERE ")) return new StringBuilder();
        return condition;
    }

    /**
     * Filters a date dimension to rows with Day=1 inside the requested period. Because ' WHERE
     * Day=1 ' is written unconditionally, the result is never empty, unlike the other entry
     * points.
     */
    public StringBuilder getDimDateClause(BillListReportRequest billListRequest) {
        StringBuilder condition = new StringBuilder(" WHERE Day=1 ");
        // DATEADD(MONTH, DATEDIFF(MONTH, 0, start), 0) is the SQL Server idiom that moves start
        // back to the first day of its month. A start in the middle of a month therefore still
        // keeps that month's Day=1 row. The end value is used as given.
        if (Objects.nonNull(billListRequest.getDateStart()) && Objects.nonNull(billListRequest.getDateEnd())) {
            condition.append(" AND (").append(" Date BETWEEN ")
                    .append("DATEADD(MONTH, DATEDIFF(MONTH, 0,  '")
                    .append(billListRequest.getDateStart())
                    .append("'), 0)").append(" AND ' ")
                    .append(billListRequest.getDateEnd())
                    .append(" ') ");
        }

        // Each range gets the same month truncation on its start, and the ranges are ORed. When a
        // start/end pair is also set, both groups must hold.
        if (!CollectionUtils.isEmpty(billListRequest.getDateRanges())) {
            condition.append(" AND (");
            for (int i = 0; i < billListRequest.getDateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" Date BETWEEN ")
                        .append("DATEADD(MONTH, DATEDIFF(MONTH, 0,  '")
                        .append(billListRequest.getDateRanges().get(i).getStartDate())
                        .append("'), 0)")
                        .append(" AND '")
                        .append(billListRequest.getDateRanges().get(i).getEndDate())
                        .append("'");
            }
            condition.append(") ");
        }
        return condition;
    }

    /**
     * Restricts lines by the viewer's relation to the line's user. Both subscribers and
     * viewerUserId must be non-null, otherwise nothing is written. MYSELF keeps the viewer's own
     * lines. DEPEND_ME keeps lines of users recorded under the viewer as BOSSID in usersforboss,
     * plus the viewer's own. Any other value writes nothing and returns the flag unchanged.
     */
    protected static boolean clauseSubscribers(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getSubscribers()) &&
                Objects.nonNull(billListRequest.getViewerUserId())) {
            // equals on boxed numbers also requires the same wrapper type. This comparison
            // therefore matches only when subscribers holds a Short equal to the cast enum value.
            if (billListRequest.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append("L.USERID IN (")
                        .append(billListRequest.getViewerUserId())
                        .append(")) ");
                addFirstAND = Boolean.TRUE;
            } else if (billListRequest.getSubscribers().equals((short) SubscriberEnums.DEPEND_ME.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append("L.USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ")
                        .append(billListRequest.getViewerUserId())
                        .append(") OR L.USERID = ").append(billListRequest.getViewerUserId())
                        .append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Writes a predicate on alias C that keeps companies, other than COMPANYID 0, that have no row
     * in Lines within the requested period and hours. It fires only when subscribers equals
     * NO_DATA. The date and hour logic of clauseDateTime, clauseDateRanges and clauseTimeType is
     * repeated inline here, because it must filter the inner Lines L rather than the outer query.
     */
    protected static boolean clauseNoDataSubscribers(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAnd) {
        if (Objects.nonNull(billListRequest.getSubscribers()) &&
                billListRequest.getSubscribers().equals((short) SubscriberEnums.NO_DATA.getValue())) {
            condition.append(addFirstAnd ? " AND " : "");
            condition.append(" C.COMPANYID!=0 ")
                    .append("AND C.COMPANYID IN ")
                    .append("(SELECT COMPANYID FROM Company WHERE COMPANYID NOT IN ")
                    .append("(SELECT DISTINCT L.COMPANYID FROM Lines L WHERE ");
            // Date precedence inside the subquery: a complete start/end pair wins, and the range
            // list is used only when the pair is incomplete. With neither, the filler ' 1=1 '
            // keeps the WHERE valid, and only companies with no lines at all remain.
            if (Objects.nonNull(billListRequest.getDateStart()) && Objects.nonNull(billListRequest.getDateEnd())) {
                condition.append("(").append(" BILLDATE BETWEEN ' ")
                        .append(billListRequest.getDateStart())
                        .append(" ' AND ' ")
                        .append(billListRequest.getDateEnd())
                        .append(" ') ");
            } else if (!CollectionUtils.isEmpty(billListRequest.getDateRanges())) {
                condition.append("(");
                for (int i = 0; i < billListRequest.getDateRanges().size(); i++) {
                    if (i > 0) {
                        condition.append(" OR ");
                    }
                    condition.append(" BILLDATE BETWEEN '")
                            .append(billListRequest.getDateRanges().get(i).getStartDate())
                            .append("' AND '")
                            .append(billListRequest.getDateRanges().get(i).getEndDate())
                            .append("'");
                }
                condition.append(") ");
            } else {
                condition.append(" 1=1 ");
            }

            // Hour filter on BILLDATE. Null or -1 adds nothing. -2 keeps hours from timeStartHour
            // to 23. 0 keeps a start-to-end window. Any other value writes '1=1' so the bracket
            // opened here still closes. For -2 and 0, timeStartHour (and for 0 also timeEndHour)
            // must be non-null, or unboxing or toString throws NullPointerException.
            if (Objects.nonNull(billListRequest.getTimeType()) &&
                    billListRequest.getTimeType() != -1) {
                condition.append(" AND (");
                switch (billListRequest.getTimeType()) {
                    case -2 -> {
                        condition.append("DATEPART(hh, ").append("BILLDATE) BETWEEN '")
                                .append(billListRequest.getTimeStartHour().toString())
                                .append("' AND '").append("23").append(" ')");
                    }
                    case 0 -> {
                        // A start after the end wraps past midnight: start 22 and end 3 become
                        // hours 22 to 23 OR 0 to 3. The extra ' ) ' then closes the ' AND ('
                        // group, which the single-window form closes with its own trailing ')'.
                        if (billListRequest.getTimeStartHour() <= billListRequest.getTimeEndHour()) {
                            condition.append("DATEPART(hh, ").append("BILLDATE) BETWEEN '")
                                    .append(billListRequest.getTimeStartHour().toString())
                                    .append("' AND '").append(billListRequest.getTimeEndHour().toString()).append(" ')");
                        } else {
                            condition.append("(DATEPART(hh, ").append("BILLDATE) BETWEEN '")
                                    .append(billListRequest.getTimeStartHour().toString())
                                    .append("' AND '23') OR (DATEPART(hh, ").append("BILLDATE) BETWEEN '0' AND ' ")
                                    .append(billListRequest.getTimeEndHour().toString()).append(" ')");
                            condition.append(" ) ");
                        }
                    }
                    default -> {
                        condition.append("1=1 ) ");
                    }
                }
            }

            // Closes the NOT IN and IN subqueries opened at the start of the predicate. The flag
            // is then set so later clauses are ANDed on.
            condition.append(" )) ");
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * Keeps lines whose USERID is in the requested list. An entry of 0 also admits lines with no
     * user: users [5, 0] give '(L.USERID IN (5,0) OR L.USERID IS NULL) '. IDs are written with
     * their toString, comma-joined.
     */
    private static boolean clauseUsers(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getUsers())) {
            StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("L.USERID IN (");
            for (int i = 0; i < billListRequest.getUsers().size(); i++) {
                if (i > 0) {
                    users.append(",");
                }
                users.append(billListRequest.getUsers().get(i));
            }
            condition.append(users
            ).append(")");
            if (billListRequest.getUsers().contains(0)) {
                condition.append(" OR L.USERID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same shape as clauseUsers for DEPARTMENTID. A list of just [0] matches department 0 and
     * lines whose DEPARTMENTID is NULL.
     */
    protected static boolean clauseDepartments(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(L.DEPARTMENTID IN (");
            for (int i = 0; i < billListRequest.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(billListRequest.getDepartments().get(i));
            }
            condition.append(")");
            if (billListRequest.getDepartments().contains(0)) {
                condition.append(" OR L.DEPARTMENTID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same shape as clauseUsers for COMPANYID: IDs go into an IN list, and a 0 entry also admits
     * lines with a NULL COMPANYID.
     */
    protected static boolean clauseCompanies(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(L.COMPANYID")
                   .append(" IN (");
            for (int i = 0; i < billListRequest.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(billListRequest.getCompanies().get(i));
            }
            condition.append(")");
            if (billListRequest.getCompanies().contains(0)) {
                condition.append(" OR L.COMPANYID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same shape as clauseUsers for SITEID, including the NULL alternative when 0 is listed.
     */
    private static boolean clauseSites(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(L.SITEID IN (");
            for (int i = 0; i < billListRequest.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(billListRequest.getSites().get(i));
            }
            condition.append(")");
            if (billListRequest.getSites().contains(0)) {
                condition.append(" OR L.SITEID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Free-text company filter evaluated in a COMPANY subquery. Entries are turned into
     * COMPANYNAME/COMPANYCODE patterns by CallListFilterSelectorNuxt. Entries that match one of
     * the bill-day patterns also, or instead, produce tests on TCELLBILLDAY. A leading '!' negates
     * an entry. The subquery WHERE ends up as (positive group) AND (negated group) OR (bill-day
     * group). SQL binds AND tighter, so a bill-day term widens the match rather than narrowing it.
     */
    private static boolean clauseCompanySrc(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(L.COMPANYID IN ( SELECT COMPANYID FROM " + "COMPANY WHERE ( ");
            // Each builder starts as '(' so that length() > 1 later means something was added. The
            // closing ')' is appended only to builders that are actually used.
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder tcellBillDayCondition = new StringBuilder("(");

            for (String src : billListRequest.getCompanySrc()) {
                // The '!' is stripped for the pattern tests, but the NOT LIKE helper receives the
                // original src with its prefix still on it.
                boolean isNegation = src.startsWith("!");
                String normalizedSrc = isNegation ? src.substring(1) : src;

                if (isNegation) {
                    // Negated bill day filters (day number, upcoming/past) do not produce a NOT LIKE on
                    // COMPANYNAME/COMPANYCODE; their day conditions are handled below.
                    if (!normalizedSrc.toLowerCase().matches("fatura.*(yaklaşan|geçen).*")
                            && !normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")
                            && !normalizedSrc.matches("fatura.*\\d{1,2}.*")) {
                        CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                    }
                } else {
                    // Positive entries always get a name/code LIKE, even when they also match a
                    // bill-day pattern. That LIKE is then ORed with the resulting TCELLBILLDAY
                    // term.
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                }

                // Handle Tcell bill day patterns
                if (normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*") || normalizedSrc.matches("fatura.*\\d{1,2}.*")) {
                    // The day-number patterns are matched case-sensitively on normalizedSrc, and
                    // the later branches are matched after toLowerCase. A digits-first entry such
                    // as '15 sirket' splits on non-digits into '15'. A 'fatura' entry keeps the
                    // first one- or two-digit group after 'fatura', so 'fatura 7' gives '7'. The
                    // number is written unquoted.
                    String billDay;
                    if (normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")) {
                        billDay = normalizedSrc.split("\\D+")[0];
                    } else {
                        billDay = normalizedSrc.replaceAll(".*fatura.*?(\\d{1,2}).*", "$1");
                    }

                    // Bill-day terms from all entries are ORed, and negated ones are wrapped in
                    // NOT (...). '!15 sirket' followed by '20 sirket' gives ' NOT (TCELLBILLDAY =
                    // 15)  OR  TCELLBILLDAY = 20'.
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation) {
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY = ").append(billDay).append(") ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY = ").append(billDay);
                    }

                } else if (normalizedSrc.toLowerCase().matches("fatura.*yaklaşan.*")) {
                    // The 'yaklaşan' pattern selects bill days from tomorrow's day-of-month to
                    // five days ahead, using GETDATE() on the database server. On day 10 that is
                    // 11 to 15; on day 29 it is 30 to 34.
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation) {
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5) ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5 ");
                    }

                } else if (normalizedSrc.toLowerCase().matches("fatura.*geçen.*")) {
                    // The 'geçen' pattern covers the five days before today through today: on day
                    // 10 it is 5 to 10.
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation) {
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE())) ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE()) ");
                    }

                } else if (normalizedSrc.toLowerCase().matches("(?=.*fatura)(?=.*bug[uü]n).*")) {
                    // This branch needs both 'fatura' and 'bugun'/'bugün' anywhere in the entry. A
                    // negated entry is ANDed into the name exclusions as '<>', and a positive one
                    // is ORed with the other bill-day terms. The skip list above does not cover
                    // this pattern, so a negated entry here also produces a NOT LIKE on name and
                    // code.
                    if (isNegation) {
                        if (notLikeCondition.length() > 1) {
                            notLikeCondition.append(" AND ");
                        }
                        notLikeCondition.append(" TCELLBILLDAY <> DAY(GETDATE()) ");
                    } else {
                        if (tcellBillDayCondition.length() > 1) {
                            tcellBillDayCondition.append(" OR ");
                        }
                        tcellBillDayCondition.append(" TCELLBILLDAY = DAY(GETDATE()) ");
                    }
                }
            }

            // Combine like and not-like conditions with AND
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                // Both groups present: they are ANDed, so a company must match some positive
                // pattern and pass every exclusion.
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

            // Decides whether the bill-day group needs a leading OR. When only bill-day terms
            // exist, they stand alone in the subquery WHERE.
            boolean hasLikeOrNotLike = likeCondition.length() > 1 || notLikeCondition.length() > 1;

            if (tcellBillDayCondition.length() > 1) {
                tcellBillDayCondition.append(")");
                condition.append(hasLikeOrNotLike ? " OR " : "").append(tcellBillDayCondition);
            }

            // Closes the subquery's 'WHERE (' and the 'IN (' bracket.
            condition.append(")) ");

            // If any negation is present, also include lines without a company
            if (billListRequest.getCompanySrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR L.COMPANYID IS NULL ");
            }
            // Closes the outer '(' opened before L.COMPANYID, so the IS NULL alternative stays
            // inside this group and cannot leak into neighbouring ANDed clauses.
            condition.append(") ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Name/code filter on Sites with the same layout as clauseCompanySrc but without bill-day
     * handling. '!' entries go, prefix included, to the NOT LIKE helper; the others go to the LIKE
     * helper. Both are CallListFilterSelectorNuxt methods, called with a last argument of false
     * where the company clause passes true. Any negated entry also admits lines with no site.
     */
    private static boolean clauseSiteSrc(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(L.SITEID IN ( SELECT SITEID FROM " + "Sites WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : billListRequest.getSiteSrc()) {
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
                }
            }
            // Positive and negated groups are ANDed. A group with no entries is left out entirely
            // rather than written as '()'.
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
            if (billListRequest.getSiteSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR L.SITEID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same construction as clauseSiteSrc against DEPARTMENT's DEPARTMENTNAME and DEPARTMENTCODE.
     * Any negated entry also admits lines whose DEPARTMENTID is NULL.
     */
    private static boolean clauseDepartmentSrc(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (L.DEPARTMENTID IN ( SELECT DEPARTMENTID FROM " + "DEPARTMENT WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : billListRequest.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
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
            if (billListRequest.getDepartmentSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR L.DEPARTMENTID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by Users.FIRSTNAME, with the SQL written inline rather than through
     * CallListFilterSelectorNuxt. Entries become raw LIKE patterns: single quotes are doubled, but
     * '*' and '?' are not translated as replaceParams does, so wildcards have to be written as '%'
     * and '_'. Positive patterns are ORed and negated ones ANDed. The CI_AI collation makes the
     * comparison case- and accent-insensitive.
     */
    private static boolean clauseUserSrc(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(L.USERID IN ( SELECT USERID FROM" + " USERS WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : billListRequest.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // NOT LIKE '_%' matches only empty first names, so a negated '_%' or '%_'
                    // keeps just those. The OR USERID = 0 term additionally keeps user 0 in the
                    // subquery result.
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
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
            // Any negation also lets through lines with no user, which the Users subquery on its
            // own can never return.
            if (billListRequest.getUserSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR L.USERID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters lines by the NOTES of their user through a Users subquery. Entries pass through
     * replaceParams, so 'abc*' becomes LIKE 'abc%'. Positive patterns are ORed and negated ones
     * ANDed. Any negation also keeps lines whose USERID is NULL or 0.
     */
    private boolean clauseNotes(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getUserNotes())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (L.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < billListRequest.getUserNotes().size(); i++) {
                if (billListRequest.getUserNotes().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(billListRequest.getUserNotes().get(i).substring(1)))
                            .append("' ");
                    // '!?*' and '!*?' become NOT LIKE '_%'. On its own that would drop users with
                    // NULL notes, because NOT LIKE on NULL is unknown in SQL. The added OR NOTES
                    // IS NULL keeps them, so the entry selects notes that are empty or NULL.
                    if (billListRequest.getUserNotes().get(i).strip().equals("!?*") ||
                            billListRequest.getUserNotes().get(i).strip().equals("!*?")) {
                        notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                    } else {
                        notLikeCondition.append(") ");
                    }
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(billListRequest.getUserNotes().get(i)))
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
            if (billListRequest.getUserNotes().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR L.USERID IS NULL OR L.USERID = 0 ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by Users.TITLE with replaceParams patterns: positives are ORed, and negatives are
     * ANDed, each accepting a NULL TITLE. undefinedCondition adds 'OR (L.USERID = 0 OR L.USERID IS
     * NULL)' and also supplies one closing bracket. A positive '?*' or '*?' anywhere in the list
     * swaps it for a bare ')', and the swap sticks for the rest of the loop.
     */
    private static boolean clauseUserTitle(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getTitles())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder undefinedCondition =
                    new StringBuilder(" OR (L.USERID = 0 OR L.USERID IS NULL)) ");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (L.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < billListRequest.getTitles().size(); i++) {
                boolean isAllOfThem = billListRequest.getTitles().get(i).equals("?*") ||
                        billListRequest.getTitles().get(i).equals("*?");
                if (billListRequest.getTitles().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(billListRequest.getTitles().get(i).substring(1)))
                            .append("' ");
                    notLikeCondition.append(" OR u2.TITLE IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(billListRequest
                                    .getTitles().get(i))).append("' ");
                }
                undefinedCondition = isAllOfThem ? new StringBuilder(")") : undefinedCondition;
            }
            // Bracket counts differ per branch. The like-only branch closes all three open
            // brackets with ' ))) ' and never adds the user-less alternative. The other two
            // branches rely on undefinedCondition to close one bracket. In the mixed branch it
            // lands inside the subquery WHERE after both groups; in the negated-only branch it
            // follows the closed IN list.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
                condition.append(undefinedCondition);
                condition.append(" )) ");
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
                condition.append(" ))) ");
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
                condition.append(" )) ");
                condition.append(undefinedCondition);
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same construction as clauseUserTitle applied to Users.USERNAME, including the
     * undefinedCondition swap on a positive '?*' or '*?'.
     */
    private static boolean clauseUsername(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getUserNames())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder undefinedCondition =
                    new StringBuilder(" OR (L.USERID = 0 OR L.USERID IS NULL)) ");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (L.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < billListRequest.getUserNames().size(); i++) {
                boolean isAllOfThem = billListRequest.getUserNames().get(i).equals("?*") ||
                        billListRequest.getUserNames().get(i).equals("*?");
                if (billListRequest.getUserNames().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(billListRequest.getUserNames().get(i).substring(1)))
                            .append("' ");
                    notLikeCondition.append(" OR u2.USERNAME IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(billListRequest.getUserNames().get(i))).append("' ");
                }
                undefinedCondition = isAllOfThem ? new StringBuilder(")") : undefinedCondition;
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
                condition.append(undefinedCondition);
                condition.append(" )) ");
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
                condition.append(" ))) ");
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
                condition.append(" )) ");
                condition.append(undefinedCondition);
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same construction as clauseUserTitle on Users.EMPLOYEERECORDNUMBER. Negated entries also
     * keep users whose record number is NULL.
     */
    private static boolean clauseRecordNumber(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getRecordNumbers())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder undefinedCondition =
                    new StringBuilder(" OR (L.USERID = 0 OR L.USERID IS NULL)) ");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (L.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < billListRequest.getRecordNumbers().size(); i++) {
                boolean isAllOfThem = billListRequest.getRecordNumbers().get(i).equals("?*") ||
                        billListRequest.getRecordNumbers().get(i).equals("*?");
                if (billListRequest.getRecordNumbers().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(billListRequest.getRecordNumbers().get(i).substring(1)))
                            .append("' ");
                    notLikeCondition.append(" OR u2.EMPLOYEERECORDNUMBER IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(billListRequest
                                    .getRecordNumbers().get(i))).append("' ");
                }
                undefinedCondition = isAllOfThem ? new StringBuilder(")") : undefinedCondition;
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
                condition.append(undefinedCondition);
                condition.append(" )) ");
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
                condition.append(" ))) ");
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
                condition.append(" )) ");
                condition.append(undefinedCondition);
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Keeps lines whose user has a DEFAULTBOSSID from the list. Each entry becomes its own
     * 'u2.DEFAULTBOSSID IN (x)' term ORed with the next, which matches the same rows as one IN
     * list. Lines with a NULL USERID never match, since the test is an IN over Users.
     */
    private static boolean clauseDefaultBossId(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getDefaultBossIds())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" L.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < billListRequest.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.DEFAULTBOSSID IN (")
                        .append(billListRequest.getDefaultBossIds().get(i).toString())
                        .append(" ) ");

            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * A value of 1 keeps lines whose user has a UserLogin row with no LOGOUTDATETIME, and 0 keeps
     * the other lines via NOT IN. Null or any other value writes nothing.
     */
    private static boolean clauseLoggedIn(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getLoggedIn())) {
            if (billListRequest.getLoggedIn() == 1) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" L.USERID IN (SELECT USERID FROM UserLogin")
                        .append(" WHERE LOGOUTDATETIME IS NULL")
                        .append(")");
                addFirstAND = Boolean.TRUE;
            }
            if (billListRequest.getLoggedIn() == 0) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" L.USERID NOT IN (SELECT USERID FROM UserLogin")
                        .append(" WHERE LOGOUTDATETIME IS NULL) ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Keeps lines whose user's USERTYPE is one of the requested values. Each value gets its own IN
     * term, ORed with the others.
     */
    private static boolean clauseUserTypes(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" L.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < billListRequest.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (")
                        .append(billListRequest.getUserType().get(i))
                        .append(" ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Line-level form of clauseBillItem. The LEVEL3 patterns run inside 'L.ID IN (SELECT BI.LINEID
     * FROM BillItems BI WHERE ...)', so a line qualifies when a single bill item satisfies both
     * the positive group and every exclusion. Patterns go through replaceParams; positives are
     * ORed and negatives ANDed.
     */
    private static boolean clauseBillItemLines(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getBillItem())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" L.ID IN (SELECT BI.LINEID").append(" FROM BillItems BI WHERE ");
            for (int i = 0; i < billListRequest.getBillItem().size(); i++) {
                String billItem = billListRequest.getBillItem().get(i);
                if (billItem.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (BI.LEVEL3 COLLATE SQL_Latin1_General_CP1_CI_AI " +
                                    "NOT LIKE '")
                            .append(replaceParams(billItem.substring(1)))
                            .append("' ");
                    // Only the exact '!?*' adds OR LEVEL3 IS NULL here; '!*?' is handled as an
                    // ordinary negated pattern.
                    if (billItem.strip().equals("!?*")) {
                        notLikeCondition.append(" OR BI.LEVEL3 IS NULL) ");
                    } else {
                        notLikeCondition.append(") ");
                    }

                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" BI.LEVEL3 COLLATE " +
                                    "SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(billItem))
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
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Line-level TYPE1 filter: a line qualifies when one of its bill items has a matching TYPE1.
     * The LEFT JOIN keeps bill items whose ITEMTYPEID has no BillItemTypes row; their BIT.TYPE1 is
     * NULL, which the 0 bucket accepts.
     */
    private static boolean clauseType1Lines(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getType1()) && !billListRequest.getType1().isEmpty()) {
            StringBuilder undefinedCondition = new StringBuilder();
            StringBuilder otherCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" L.ID IN (SELECT BI.LINEID ")
                    .append("FROM BillItems BI LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ")
                    .append("WHERE ");
            // 0 requests the undefined bucket. AND binds tighter than OR, so the text reads as
            // (TYPE1 outside 1 to 4, not 11 and not 12) OR TYPE1 IS NULL. The lookup uses a Short
            // 0 because contains relies on equals, which also compares the wrapper type.
            if (billListRequest.getType1().contains(Short.parseShort("0"))) {
                undefinedCondition.append(
                        "((BIT.TYPE1 < 1 OR BIT.TYPE1 > 4) AND BIT.TYPE1 != 11 AND " +
                                "BIT.TYPE1 != 12 OR BIT.TYPE1 IS NULL) ");
            }
            boolean isFirst = true;
            // Non-zero values build an IN list: for [0, 2, 3], otherCondition ends as '(BIT.TYPE1
            // IN (2,3))' and is ORed with the undefined bucket. isFirst stays true when the list
            // holds only zeros.
            for (Short type1Value : billListRequest.getType1()) {
                if (type1Value != 0) {
                    if (!isFirst) {
                        otherCondition.append(",");
                    }
                    otherCondition.append(type1Value);
                    isFirst = false;
                }
            }
            if (!isFirst) {
                otherCondition.insert(0, "(BIT.TYPE1 IN (");
                otherCondition.append("))");
            }
            // length() < 1 means no 0 was requested, and length() > 1 means that part was built.
            // The three branches therefore cover values only, both, and 0 only, and one of them
            // always fires for a non-empty list.
            if (undefinedCondition.length() < 1 &&
                    otherCondition.length() > 1) {
                condition.append(otherCondition);
            } else if (undefinedCondition.length() > 1 &&
                    otherCondition.length() > 1) {
                condition.append("(").append(otherCondition);
                condition.append(" OR ").append(undefinedCondition).append(")");
            } else if (undefinedCondition.length() > 1) {
                condition.append(undefinedCondition);
            }
            condition.append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Same as clauseType1Lines for TYPE2. Here the undefined bucket is TYPE2 below 1, above 6,
     * equal to 5, or NULL.
     */
    private static boolean clauseType2Lines(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getType2()) && !billListRequest.getType2().isEmpty()) {
            StringBuilder undefinedCondition = new StringBuilder();
            StringBuilder otherCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" L.ID IN (SELECT BI.LINEID ")
                    .append("FROM BillItems BI LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ")
                    .append("WHERE ");
            if (billListRequest.getType2().contains(Short.parseShort("0"))) {
                undefinedCondition.append(
                        "(BIT.TYPE2 < 1 OR BIT.TYPE2 > 6 OR BIT.TYPE2 = 5 OR BIT.TYPE2 IS NULL) ");
            }
            boolean isFirst = true;
            for (Short type2Value : billListRequest.getType2()) {
                if (type2Value != 0) {
                    if (!isFirst) {
                        otherCondition.append(",");
                    }
                    otherCondition.append(type2Value);
                    isFirst = false;
                }
            }
            if (!isFirst) {
                otherCondition.insert(0, "(BIT.TYPE2 IN (");
                otherCondition.append("))");
            }
            if (undefinedCondition.length() < 1 &&
                    otherCondition.length() > 1) {
                condition.append(otherCondition);
            } else if (undefinedCondition.length() > 1 &&
                    otherCondition.length() > 1) {
                condition.append("(").append(otherCondition);
                condition.append(" OR ").append(undefinedCondition).append(")");
            } else if (undefinedCondition.length() > 1) {
                condition.append(undefinedCondition);
            }
            condition.append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Same as clauseType1Lines for TYPE3. Here the undefined bucket is TYPE3 below 1, above 8,
     * equal to 5, or NULL.
     */
    private static boolean clauseType3Lines(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getType3()) && !billListRequest.getType3().isEmpty()) {
            StringBuilder undefinedCondition = new StringBuilder();
            StringBuilder otherCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" L.ID IN (SELECT BI.LINEID ")
                    .append("FROM BillItems BI LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ")
                    .append("WHERE ");
            if (billListRequest.getType3().contains(Short.parseShort("0"))) {
                undefinedCondition.append(
                        "(BIT.TYPE3 < 1 OR BIT.TYPE3 > 8 OR BIT.TYPE3 = 5 OR BIT.TYPE3 IS NULL) ");
            }
            boolean isFirst = true;
            for (Short type3Value : billListRequest.getType3()) {
                if (type3Value != 0) {
                    if (!isFirst) {
                        otherCondition.append(",");
                    }
                    otherCondition.append(type3Value);
                    isFirst = false;
                }
            }
            if (!isFirst) {
                otherCondition.insert(0, "(BIT.TYPE3 IN (");
                otherCondition.append("))");
            }
            if (undefinedCondition.length() < 1 &&
                    otherCondition.length() > 1) {
                condition.append(otherCondition);
            } else if (undefinedCondition.length() > 1 &&
                    otherCondition.length() > 1) {
                condition.append("(").append(otherCondition);
                condition.append(" OR ").append(undefinedCondition).append(")");
            } else if (undefinedCondition.length() > 1) {
                condition.append(undefinedCondition);
            }
            condition.append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Same LEVEL3 pattern logic as clauseBillItemLines, but written against the outer query's BI
     * alias, so it filters individual bill-item rows rather than whole lines. The group is wrapped
     * in ' ( ... ) '.
     */
    private static boolean clauseBillItem(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getBillItem())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" ( ");
            for (int i = 0; i < billListRequest.getBillItem().size(); i++) {
                String billItem = billListRequest.getBillItem().get(i);
                if (billItem.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (BI.LEVEL3 COLLATE SQL_Latin1_General_CP1_CI_AI " +
                            "NOT LIKE '")
                            .append(replaceParams(billItem.substring(1)))
                            .append("' ");
                    if (billItem.strip().equals("!?*")) {
                        notLikeCondition.append(" OR BI.LEVEL3 IS NULL) ");
                    } else {
                        notLikeCondition.append(") ");
                    }
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" BI.LEVEL3 COLLATE " +
                                    "SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(billItem))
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
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * TYPE1 filter written directly on the outer BIT alias with no subquery. Values only gives
     * '(BIT.TYPE1 IN (...))', both gives '((BIT.TYPE1 IN (...)) OR undefined)', and 0 only gives
     * the undefined expression, which carries its own outer brackets.
     */
    private static boolean clauseType1(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getType1()) && !billListRequest.getType1().isEmpty()) {
            StringBuilder undefinedCondition = new StringBuilder();
            StringBuilder otherCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            if (billListRequest.getType1().contains(Short.parseShort("0"))) {
                undefinedCondition.append(
                        "((BIT.TYPE1 < 1 OR BIT.TYPE1 > 4) AND BIT.TYPE1 != 11 AND " +
                                "BIT.TYPE1 != 12 OR BIT.TYPE1 IS NULL) ");
            }
            boolean isFirst = true;
            for (Short type1Value : billListRequest.getType1()) {
                if (type1Value != 0) {
                    if (!isFirst) {
                        otherCondition.append(",");
                    }
                    otherCondition.append(type1Value);
                    isFirst = false;
                }
            }
            if (!isFirst) {
                otherCondition.insert(0, "(BIT.TYPE1 IN (");
                otherCondition.append("))");
            }
            if (undefinedCondition.length() < 1 &&
                    otherCondition.length() > 1) {
                condition.append(otherCondition);
            } else if (undefinedCondition.length() > 1 &&
                    otherCondition.length() > 1) {
                condition.append("(").append(otherCondition);
                condition.append(" OR ").append(undefinedCondition).append(")");
            } else if (undefinedCondition.length() > 1) {
                condition.append(undefinedCondition);
            }
            // Nothing is opened around the term, so no closing bracket follows, unlike the Lines
            // variant.
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Same as clauseType1 for TYPE2, with the undefined bucket below 1, above 6, equal to 5, or
     * NULL.
     */
    private static boolean clauseType2(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getType2()) && !billListRequest.getType2().isEmpty()) {
            StringBuilder undefinedCondition = new StringBuilder();
            StringBuilder otherCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            if (billListRequest.getType2().contains(Short.parseShort("0"))) {
                undefinedCondition.append(
                    "(BIT.TYPE2 < 1 OR BIT.TYPE2 > 6 OR BIT.TYPE2 = 5 OR BIT.TYPE2 IS NULL) ");
            }
            boolean isFirst = true;
            for (Short type2Value : billListRequest.getType2()) {
                if (type2Value != 0) {
                    if (!isFirst) {
                        otherCondition.append(",");
                    }
                    otherCondition.append(type2Value);
                    isFirst = false;
                }
            }
            if (!isFirst) {
                otherCondition.insert(0, "(BIT.TYPE2 IN (");
                otherCondition.append("))");
            }
            if (undefinedCondition.length() < 1 &&
                    otherCondition.length() > 1) {
                condition.append(otherCondition);
            } else if (undefinedCondition.length() > 1 &&
                    otherCondition.length() > 1) {
                condition.append("(").append(otherCondition);
                condition.append(" OR ").append(undefinedCondition).append(")");
            } else if (undefinedCondition.length() > 1) {
                condition.append(undefinedCondition);
            }
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Same as clauseType1 for TYPE3, with the undefined bucket below 1, above 8, equal to 5, or
     * NULL.
     */
    private static boolean clauseType3(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getType3()) && !billListRequest.getType3().isEmpty()) {
            StringBuilder undefinedCondition = new StringBuilder();
            StringBuilder otherCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            if (billListRequest.getType3().contains(Short.parseShort("0"))) {
                undefinedCondition.append(
                        "(BIT.TYPE3 < 1 OR BIT.TYPE3 > 8 OR BIT.TYPE3 = 5 OR BIT.TYPE3 IS NULL) ");
            }
            boolean isFirst = true;
            for (Short type3Value : billListRequest.getType3()) {
                if (type3Value != 0) {
                    if (!isFirst) {
                        otherCondition.append(",");
                    }
                    otherCondition.append(type3Value);
                    isFirst = false;
                }
            }
            if (!isFirst) {
                otherCondition.insert(0, "(BIT.TYPE3 IN (");
                otherCondition.append("))");
            }
            if (undefinedCondition.length() < 1 &&
                    otherCondition.length() > 1) {
                condition.append(otherCondition);
            } else if (undefinedCondition.length() > 1 &&
                    otherCondition.length() > 1) {
                condition.append("(").append(otherCondition);
                condition.append(" OR ").append(undefinedCondition).append(")");
            } else if (undefinedCondition.length() > 1) {
                condition.append(undefinedCondition);
            }
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * TYPE3 filter for the discount audit. Each non-zero value is followed by 7 and 8, so [3]
     * becomes IN (3,7,8) and [3,4] becomes IN (3,7,8,4,7,8); the repeats do not change an IN test.
     * A list holding only 0 gives the same text as clauseType3.
     */
    private static boolean clauseType3Discount(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
            if (Objects.nonNull(billListRequest.getType3()) && !billListRequest.getType3().isEmpty()) {
            StringBuilder undefinedCondition = new StringBuilder();
            StringBuilder otherCondition = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            if (billListRequest.getType3().contains(Short.parseShort("0"))) {
                undefinedCondition.append(
                        "(BIT.TYPE3 < 1 OR BIT.TYPE3 > 8 OR BIT.TYPE3 = 5 OR BIT.TYPE3 IS NULL) ");
            }
            boolean isFirst = true;
            for (Short type3Value : billListRequest.getType3()) {
                if (type3Value != 0) {
                    if (!isFirst) {
                        otherCondition.append(",");
                    }
                    otherCondition.append(type3Value);
                    otherCondition.append(",").append(7);
                    otherCondition.append(",").append(8);
                    isFirst = false;
                }
            }
            if (!isFirst) {
                otherCondition.insert(0, "(BIT.TYPE3 IN (");
                otherCondition.append("))");
            }
            if (undefinedCondition.length() < 1 &&
                    otherCondition.length() > 1) {
                condition.append(otherCondition);
            } else if (undefinedCondition.length() > 1 &&
                    otherCondition.length() > 1) {
                condition.append("(").append(otherCondition);
                condition.append(" OR ").append(undefinedCondition).append(")");
            } else if (undefinedCondition.length() > 1) {
                condition.append(undefinedCondition);
            }
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Filters lines by summed bill-item cost. Each BillCostBF entry i builds a subquery that
     * returns the LINEIDs whose COST falls in [min, max], or differs from min when isNotPattern is
     * set. Items are restricted by the Type1BF/Type2BF/Type3BF and BillItemBF values at index i.
     * Later entries nest into the previous subquery using JoinOpBF at i. The BF lists are read by
     * index alongside BillCostBF, so each non-empty list must be at least as long, or get(i)
     * throws IndexOutOfBoundsException.
     */
    private static boolean clauseBillCost(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getBillCostBF())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" L.ID IN (( ");

            for (int i = 0; i < billListRequest.getBillCostBF().size(); i++) {
                StringBuilder lineIds = new StringBuilder(" SELECT LINEID FROM (");
                // With a negative min, the inner COST becomes SUM(COST) OVER (PARTITION BY
                // LINEID), which adds every row of a line in A into one total. Otherwise each
                // row's COST is kept, and DISTINCT LINEID, COST may leave two rows for one line. A
                // min that is not numeric throws NumberFormatException from Double.parseDouble.
                lineIds.append(" SELECT DISTINCT LINEID, ")
                       .append(StringUtils.hasLength(billListRequest.getBillCostBF().get(i).getMin()) &&
                               Double.parseDouble(billListRequest.getBillCostBF().get(i).getMin()) < 0
                               ? "SUM(COST) OVER (PARTITION BY LINEID)" : "COST").append(" AS COST")
                       .append(" FROM ( ");
                // A is built from two sources. itemTypes/itemBillItem pick the items that match
                // the filter, and their costs are summed per line.
                // nonExistentItemTypes/nonExistentBillItem pick items outside the filter and
                // report 0, excluding any line that has a matching item. A line with no matching
                // item therefore still appears, with COST 0, and passes any range that includes 0.
                StringBuilder itemTypes = new StringBuilder(" WHERE ITEMTYPEID IN (")
                        .append("SELECT ID FROM BillItemTypes WHERE ");
                StringBuilder nonExistentItemTypes = new StringBuilder(" WHERE ITEMTYPEID NOT IN (")
                        .append("SELECT ID FROM BillItemTypes WHERE ");
                StringBuilder excludeItemsHavingCostSum = new StringBuilder(" AND LINEID NOT IN (SELECT LINEID FROM BillItems WHERE " +
                                "ITEMTYPEID IN (")
                                .append("SELECT ID FROM BillItemTypes WHERE ");
                StringBuilder itemBillItem = new StringBuilder("  ID IN (SELECT ID FROM BillItems WHERE ");
                StringBuilder nonExistentBillItem = new StringBuilder("  ID NOT IN (SELECT ID FROM BillItems WHERE ");
                StringBuilder excludeBillItemHavingCostSum = new StringBuilder(
                        " AND LINEID NOT IN (SELECT LINEID FROM BillItems" +
                                " WHERE ID IN (SELECT ID FROM BillItems WHERE ");
                String itemHavingLinesCostSum =
                        " SELECT LINEID, SUM(COST) COST FROM BillItems ";
                String itemNonHavingLinesCostSum =
                        " SELECT LINEID, 0 AS COST FROM BillItems ";
                String unionAll = " UNION ALL ";
                String groupByLineId = " GROUP BY LINEID ";
                String groupByLineIdCost = " GROUP BY LINEID, COST ";
                String closeLineId = " ) A ";
                String closeLineIdCost = " ) B ";
                StringBuilder item = new StringBuilder();
                StringBuilder itemBill = new StringBuilder();

                // For i > 0, 'AND|OR LINEID IN ( ' is appended right after the previous entry's
                // 'WHERE COST ...', so entry i is combined into the WHERE of entry i-1. Two
                // entries joined by 'OR' read '... WHERE COST BETWEEN a AND b OR LINEID IN (
                // <entry 1> '. joinOperator throws for anything but AND or OR.
                if (i > 0) {
                    condition.append(joinOperator(billListRequest.getJoinOpBF().get(i)))
                            .append(" LINEID IN ( ");
                }

                // isFirst records whether any type test went into item, which later decides
                // between ' WHERE ' and ' AND '. A -1 at index i in a BF type list skips that type
                // test.
                boolean isFirst = true;
                if (!CollectionUtils.isEmpty(billListRequest.getType1BF()) &&
                        !billListRequest.getType1BF().get(i).equals(-1)) {
                    item.append(isFirst ? "" : " AND ")
                            .append(" TYPE1 = ").append(billListRequest.getType1BF().get(i));
                    isFirst = false;
                }
                if (!CollectionUtils.isEmpty(billListRequest.getType2BF()) &&
                        !billListRequest.getType2BF().get(i).equals(-1)) {
                    item.append(isFirst ? "" : " AND ")
                            .append(" TYPE2 = ").append(billListRequest.getType2BF().get(i));
                    isFirst = false;
                }
                if (!CollectionUtils.isEmpty(billListRequest.getType3BF()) &&
                        !billListRequest.getType3BF().get(i).equals(-1)) {
                    item.append(isFirst ? "" : " AND ")
                            .append(" TYPE3 = ").append(billListRequest.getType3BF().get(i));
                    isFirst = false;
                }
                // The name test for entry i follows the clauseNotes rules: replaceParams, '!'
                // negation, and '!?*' or '!*?' also accepting a NULL LEVEL3.
                if (!CollectionUtils.isEmpty(billListRequest.getBillItemBF()) &&
                        StringUtils.hasLength(billListRequest.getBillItemBF().get(i))) {
                    String billItem = billListRequest.getBillItemBF().get(i);
                    if (billItem.startsWith("!")) {
                        itemBill.append(" (LEVEL3 COLLATE SQL_Latin1_General_CP1_CI_AI " +
                                        "NOT LIKE '")
                                .append(replaceParams(billItem.substring(1)))
                                .append("' ");
                        if (billItem.strip().equals("!?*") || billItem.strip().equals("!*?")) {
                            itemBill.append(" OR LEVEL3 IS NULL ");
                        }
                        itemBill.append(") ");
                    } else {
                        itemBill.append(" LEVEL3 COLLATE " +
                                        "SQL_Latin1_General_CP1_CI_AI LIKE '")
                                .append(replaceParams(billItem))
                                .append("' ");
                    }
                }

                // The item and itemBill texts are each inserted twice: once to select matching
                // items, and once inside the NOT IN that removes lines having any matching item
                // from the zero-cost branch.
                itemTypes.append(item).append(") ");
                nonExistentItemTypes.append(item).append(") ");
                nonExistentItemTypes.append(excludeItemsHavingCostSum).append(item).append(")) ");
                itemBillItem.append(itemBill).append(") ");
                nonExistentBillItem.append(itemBill).append(") ");
                nonExistentBillItem.append(excludeBillItemHavingCostSum).append(itemBill).append(")) ");

                // Assembles zero-cost rows for lines without matching items, UNION ALL the summed
                // cost of matching items, grouped into A and then B. The itemBill prefix is '
                // WHERE ' or ' AND ' depending on whether a type text already opened a WHERE. With
                // no type and no item filter, both branches cover every line, so each line yields
                // a 0 row and its total.
                lineIds.append(itemNonHavingLinesCostSum)
                        .append((item.length() > 0 ? nonExistentItemTypes : ""))
                        .append((itemBill.length() > 0 ? (isFirst ? " WHERE " : " AND ") : ""))
                        .append((itemBill.length() > 0 ? nonExistentBillItem : ""))
                        .append(groupByLineId)
                        .append(unionAll)
                        .append(itemHavingLinesCostSum)
                        .append((item.length() > 0 ? itemTypes : ""))
                        .append((itemBill.length() > 0 ? (isFirst ? "WHERE " : " AND ") : ""))
                        .append((itemBill.length() > 0 ? itemBillItem : ""))
                        .append(groupByLineId)
                        .append(closeLineId)
                        .append(groupByLineIdCost)
                        .append(closeLineIdCost);

                // isNotPattern turns the test into COST != min and ignores max. numericLiteral
                // sends both bounds through BigDecimal, so ' 12.50 ' is written as 12.50.
                if (billListRequest.getBillCostBF().get(i).isNotPattern()) {
                    lineIds.append(" WHERE COST != ")
                            .append(numericLiteral(billListRequest.getBillCostBF().get(i).getMin()));
                } else {
                    lineIds.append(" WHERE COST BETWEEN ")
                            .append(numericLiteral(billListRequest.getBillCostBF().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(billListRequest.getBillCostBF().get(i).getMax()));
                }

                condition.append(lineIds);
            }
            // One ') ' per entry after the first closes the LINEID IN ( brackets, then ' )) '
            // closes 'L.ID IN (( '. Three entries therefore give two ') '.
            condition.append(") ".repeat(billListRequest.getBillCostBF().size() - 1));
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Both start and end are required; a single bound writes nothing. The values are written with
     * their toString inside quotes, so the database receives whatever text the request's date type
     * produces.
     */
    private boolean clauseDateTime(BillListReportRequest billListRequest, StringBuilder condition,
                                   boolean addFirstAnd) {
        if (Objects.nonNull(billListRequest.getDateStart()) && Objects.nonNull(billListRequest.getDateEnd())) {
            condition.append(addFirstAnd ? " AND " : "");
            condition.append("(").append(" BILLDATE BETWEEN ' ")
                    .append(billListRequest.getDateStart())
                    .append(" ' AND ' ")
                    .append(billListRequest.getDateEnd())
                    .append(" ') ");
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * ORs every range into one bracket, e.g. two ranges give '( BILLDATE BETWEEN 'a' AND 'b' OR
     * BILLDATE BETWEEN 'c' AND 'd') '. BETWEEN includes both ends.
     */
    private static boolean clauseDateRanges(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getDateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < billListRequest.getDateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" BILLDATE BETWEEN '")
                        .append(billListRequest.getDateRanges().get(i).getStartDate())
                        .append("' AND '")
                        .append(billListRequest.getDateRanges().get(i).getEndDate())
                        .append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Top-level form of the hour filter inlined in clauseNoDataSubscribers, applied to the outer
     * BILLDATE. Null or -1 writes nothing. -2 means timeStartHour to 23, and 0 means start to end,
     * wrapping past midnight. Other values write the always-true '1=1' but still set the flag. The
     * hour fields must be non-null for -2 and 0.
     */
    private boolean clauseTimeType(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAnd) {
        if (Objects.nonNull(billListRequest.getTimeType()) &&
                billListRequest.getTimeType() != -1) {

            condition.append(addFirstAnd ? " AND " : "");

            condition.append(" (");
            switch (billListRequest.getTimeType()) {

                case -2 ->
                        condition.append("DATEPART(hh, ").append("BILLDATE) BETWEEN '")
                                .append(billListRequest.getTimeStartHour().toString())
                                .append("' AND '").append("23").append(" ')");
                case 0 -> {

                    // Start 9 and end 17 keep hours 9 to 17. Start 22 and end 3 take the else
                    // branch and keep 22 to 23 and 0 to 3.
                    if (billListRequest.getTimeStartHour() <= billListRequest.getTimeEndHour()) {
                        condition.append("DATEPART(hh, ").append("BILLDATE) BETWEEN '")
                                .append(billListRequest.getTimeStartHour().toString())
                                .append("' AND '").append(billListRequest.getTimeEndHour().toString()).append(" ')");
                    } else {
                        condition.append("(DATEPART(hh, ").append("BILLDATE) BETWEEN '")
                                .append(billListRequest.getTimeStartHour().toString())
                                .append("' AND '23') OR (DATEPART(hh, ").append("BILLDATE) BETWEEN '0' AND ' ")
                                .append(billListRequest.getTimeEndHour().toString()).append(" ')");
                        condition.append(" ) ");
                    }

                }
                default -> condition.append("1=1 ) ");
            }
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * Comma-joins the requested line types into L.LINETYPE IN (...). There is no 0-means-NULL
     * alternative here, unlike the ID clauses.
     */
    private boolean clauseLineType(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAnd) {
        if (!CollectionUtils.isEmpty(billListRequest.getLineType())) {
            StringBuilder s = new StringBuilder();
            condition.append(addFirstAnd ? " AND " : "");
            condition.append("(").append(" L.LINETYPE IN ( ");
            for (int i = 0; i < billListRequest.getLineType().size(); i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append(billListRequest.getLineType().get(i));
            }
            condition.append(s).append(")) ");
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * Filters by L.GSMNO. Each entry is cleaned, then sorted into four lists by '!' negation and
     * by whether it holds a '%' or '_' wildcard. Exact numbers go into an IN list and wildcard
     * entries into LIKE terms. The positive and negative parts combine as 'positive AND NOT
     * negative', so an exclusion can carve numbers out of a wildcard match.
     */
    private boolean clauseGsm(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAnd) {
        if (CollectionUtils.isEmpty(billListRequest.getGsmNo())) {
            return addFirstAnd;
        }

        List<String> posIn = new ArrayList<>();
        List<String> posLike = new ArrayList<>();
        List<String> negIn = new ArrayList<>();
        List<String> negLike = new ArrayList<>();

        for (String gsmNo : billListRequest.getGsmNo()) {
            // Trimming, removing '--' and ';' and doubling quotes all happen before the '!' test,
            // so ' !5551 ' is still read as a negation of 5551.
            String trimmedGsm = gsmNo.trim().replace("--", "").replace(";", "").replace("'", "''");
            // Blank entries and a lone '!' are skipped. If every entry is skipped, nothing is
            // written and the incoming flag is returned unchanged.
            if (trimmedGsm.isEmpty()) continue;

            boolean isNegation = trimmedGsm.startsWith("!");
            String processedGsm = isNegation ? trimmedGsm.substring(1) : trimmedGsm;

            if (processedGsm.isEmpty()) continue;

            // Only SQL wildcards count here. '*' and '?' are not translated, so '555*' is compared
            // as an exact value in the IN list.
            boolean hasWildcard = processedGsm.contains("%") || processedGsm.contains("_");

            if (isNegation) {
                if (hasWildcard) {
                    negLike.add(processedGsm);
                } else {
                    negIn.add(processedGsm);
                }
            } else {
                if (hasWildcard) {
                    posLike.add(processedGsm);
                } else {
                    posIn.add(processedGsm);
                }
            }
        }

        String positivePart = buildSubClause(posIn, posLike);
        String negativePart = buildSubClause(negIn, negLike);

        // ['555%', '!5551'] writes " (L.GSMNO LIKE '555%' COLLATE SQL_Latin1_General_CP1_CI_AI AND
        // NOT L.GSMNO IN ('5551')) ".
        if (!positivePart.isEmpty() || !negativePart.isEmpty()) {
            condition.append(addFirstAnd ? " AND (" : " (");

            if (!positivePart.isEmpty() && !negativePart.isEmpty()) {
                condition.append(positivePart).append(" AND NOT ").append(negativePart);
            } else if (!positivePart.isEmpty()) {
                condition.append(positivePart);
            } else if (!negativePart.isEmpty()) {
                condition.append(" NOT ").append(negativePart);
            }
            condition.append(") ");
            addFirstAnd = true;
        }
        return addFirstAnd;
    }

    /**
     * Returns an empty string when both lists are empty, a single expression without brackets, or
     * several expressions ORed inside brackets. The brackets matter because clauseGsm may prefix
     * NOT, which must cover the whole OR. Values are inserted as given, so quotes must already be
     * doubled, as clauseGsm does.
     */
    private String buildSubClause(List<String> inList, List<String> likeList) {
        if (inList.isEmpty() && likeList.isEmpty()) {
            return "";
        }

        List<String> expressions = new ArrayList<>();

        if (!inList.isEmpty()) {
            // Exact numbers are quoted as string literals and joined with ', ': ['1', '2'] gives
            // "L.GSMNO IN ('1', '2')".
            String values = inList.stream().map(s -> "'" + s + "'").collect(Collectors.joining(", "));
            expressions.add("L.GSMNO IN (" + values + ")");
        }

        for (String pattern : likeList) {
            expressions.add("L.GSMNO LIKE '" + pattern + "' COLLATE SQL_Latin1_General_CP1_CI_AI");
        }

        if (expressions.size() > 1) {
            return "(" + String.join(" OR ", expressions) + ")";
        } else {
            return expressions.get(0);
        }
    }
    
    /**
     * Filters by the NOTES of AllGSMLines rows with the same GSMNO. Patterns go through
     * replaceParams; positives are ORed and negatives ANDed, each negative also accepting NULL
     * notes. Any negation also keeps lines whose GSMNO is NULL or 0.
     */
    private boolean clauseGsmNotes(BillListReportRequest billListRequest, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(billListRequest.getGsmNotes())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (L.GSMNO IN (( SELECT U2.GSMNO FROM AllGSMLines U2 WHERE ");
            for (int i = 0; i < billListRequest.getGsmNotes().size(); i++) {
                if (billListRequest.getGsmNotes().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(replaceParams(billListRequest.getGsmNotes().get(i).substring(1)))
                            .append("' ");
                    notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(billListRequest.getGsmNotes().get(i)))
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
            if (billListRequest.getGsmNotes().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR L.GSMNO IS NULL OR L.GSMNO = 0 ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Max and min are independent: either one alone gives a one-sided bound, and both give an
     * inclusive range. ISNULL(..., 0) counts a NULL as 0, so a max of 0 keeps lines that have no
     * INTERNALVOICE value.
     */
    private static boolean clauseInternalVoice(BillListReportRequest billListRequest, StringBuilder condition,
                                               boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getInternalVoiceMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INTERNALVOICE, 0) <= ")
                    .append(billListRequest.getInternalVoiceMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getInternalVoiceMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INTERNALVOICE, 0) >= ")
                    .append(billListRequest.getInternalVoiceMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * The bounds apply to the sum of INNETWORKVOICE, CROSSNETWORKVOICE and FIXEDVOICE, each NULL
     * counted as 0. With min 10, a line with 4, 6 and NULL sums to 10 and is kept.
     */
    private static boolean clauseDomesticVoice(BillListReportRequest billListRequest, StringBuilder condition,
                                               boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getDomesticVoiceMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) <= ")
                            .append(billListRequest.getDomesticVoiceMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getDomesticVoiceMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) >= ")
                            .append(billListRequest.getDomesticVoiceMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Bounds on the sum of INNETWORKSMS, CROSSNETWORKSMS and FIXEDSMS, each NULL counted as 0.
     */
    private static boolean clauseDomesticSms(BillListReportRequest billListRequest, StringBuilder condition,
                                             boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getDomesticSmsMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)  <= ")
                    .append(billListRequest.getDomesticSmsMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getDomesticSmsMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0) >= ")
                    .append(billListRequest.getDomesticSmsMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    /**
     * Inclusive bounds on DOMESTICINTERNET, with NULL counted as 0.
     */
    private static boolean clauseDomesticInternet(BillListReportRequest billListRequest, StringBuilder condition,
                                                  boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getDomesticInternetMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(DOMESTICINTERNET, 0) <= ")
                    .append(billListRequest.getDomesticInternetMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getDomesticInternetMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(DOMESTICINTERNET, 0) >= ")
                    .append(billListRequest.getDomesticInternetMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Bounds on ROAMINGOUTGOING plus ROAMINGINCOMING, each NULL counted as 0, so 3 plus NULL
     * compares as 3.
     */
    private static boolean clauseRoamingVoice(BillListReportRequest billListRequest, StringBuilder condition,
                                              boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getRoamingVoiceMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0) <= ")
                    .append(billListRequest.getRoamingVoiceMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getRoamingVoiceMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0) >= ")
                    .append(billListRequest.getRoamingVoiceMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Inclusive bounds on ROAMINGSMS, with NULL counted as 0.
     */
    private static boolean clauseRoamingSms(BillListReportRequest billListRequest, StringBuilder condition,
                                            boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getRoamingSmsMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(ROAMINGSMS, 0) <= ")
                    .append(billListRequest.getRoamingSmsMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getRoamingSmsMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(ROAMINGSMS, 0) >= ")
                    .append(billListRequest.getRoamingSmsMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Inclusive bounds on ROAMINGINTERNET, with NULL counted as 0.
     */
    private static boolean clauseRoamingInternet(BillListReportRequest billListRequest, StringBuilder condition,
                                                 boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getRoamingInternetMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(ROAMINGINTERNET, 0) <= ")
                    .append(billListRequest.getRoamingInternetMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getRoamingInternetMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(ROAMINGINTERNET, 0) >= ")
                    .append(billListRequest.getRoamingInternetMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Inclusive bounds on INTERNATIONALVOICE, with NULL counted as 0.
     */
    private static boolean clauseInternationalVoice(BillListReportRequest billListRequest, StringBuilder condition,
                                                    boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getInternationalVoiceMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INTERNATIONALVOICE, 0) <= ")
                    .append(billListRequest.getInternationalVoiceMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getInternationalVoiceMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INTERNATIONALVOICE, 0) >= ")
                    .append(billListRequest.getInternationalVoiceMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Inclusive bounds on INTERNATIONALSMS, with NULL counted as 0.
     */
    private static boolean clauseInternationalSms(BillListReportRequest billListRequest, StringBuilder condition,
                                                  boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getInternationalSmsMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INTERNATIONALSMS, 0) <= ")
                    .append(billListRequest.getInternationalSmsMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getInternationalSmsMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("ISNULL(INTERNATIONALSMS, 0) >= ")
                    .append(billListRequest.getInternationalSmsMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * These bounds are not wrapped in ISNULL. With either bound set, a line whose DAYSABROAD is
     * NULL fails the comparison and is dropped.
     */
    private static boolean clauseDaysAbroad(BillListReportRequest billListRequest, StringBuilder condition,
                                            boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getDaysAbroadMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("L.DAYSABROAD <= ")
                    .append(billListRequest.getDaysAbroadMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getDaysAbroadMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("L.DAYSABROAD >= ")
                    .append(billListRequest.getDaysAbroadMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Each flag set to 1 (domestic, international, roaming) adds a 'total > 0' test for its column
     * group. The tests are ORed, so a line passes with usage in any selected group. Only the first
     * selected test carries the leading AND and opens the bracket, which is closed once at the
     * end. Domestic plus roaming gives roughly ' AND  ((domestic sum > 0) OR  (roaming sum > 0)  )
     * '.
     */
    private static boolean clauseAnyUsage(BillListReportRequest billListRequest, StringBuilder condition,
                                          boolean addFirstAND) {
        boolean addFirstOR = false;
        StringBuilder usageCondition = new StringBuilder();
        if (Objects.nonNull(billListRequest.getDomestic()) && billListRequest.getDomestic() == 1) {
            usageCondition.append(addFirstAND ? " AND " : "");
            usageCondition.append(" (").append("(ISNULL(INTERNALVOICE,0) + ISNULL(INNETWORKVOICE,0) + " +
                    "ISNULL(CROSSNETWORKVOICE,0) + " +
                    "ISNULL(FIXEDVOICE,0) + " +
                    "ISNULL(INNETWORKSMS,0) +  ISNULL(CROSSNETWORKSMS,0) + ISNULL(FIXEDSMS,0) + " +
                    "ISNULL(DOMESTICINTERNET,0) > 0)");
            addFirstOR = true;
            addFirstAND = true;
        }
        if (Objects.nonNull(billListRequest.getInternational()) && billListRequest.getInternational() == 1) {
            usageCondition.append(addFirstOR ? " OR " : addFirstAND ? " AND " : "");
            usageCondition.append(addFirstOR ? " " : " (");
            usageCondition.append("(ISNULL(INTERNATIONALVOICE,0) + ISNULL(INTERNATIONALSMS,0) > 0) ");
            addFirstOR = true;
            addFirstAND = true;
        }
        if (Objects.nonNull(billListRequest.getRoaming()) && billListRequest.getRoaming() == 1) {
            usageCondition.append(addFirstOR ? " OR " : addFirstAND ? " AND " : "");
            usageCondition.append(addFirstOR ? " " : " (");
            usageCondition.append("(ISNULL(ROAMINGOUTGOING,0) + ISNULL(ROAMINGINCOMING,0) + " +
                    "ISNULL(ROAMINGSMS,0) + " +
                    "ISNULL(ROAMINGINTERNET,0) > 0) ");
            addFirstAND = true;
        }
        // length() > 1 fails only when no flag is 1, because every test writes far more than one
        // character.
        if (usageCondition.length() > 1) {
            condition.append(usageCondition).append(" ) ");
        }
        return addFirstAND;
    }

    /**
     * Each TariffeValue forms one bracketed group, and the groups are ORed. Within a group, every
     * include becomes an EXISTS over the line's bill items, ANDed together, and the excludes
     * become a single NOT EXISTS. includes, excludes and count are read without null checks, so
     * all three must be non-null lists. An empty count list means no count test.
     */
    private static boolean clauseTariffValues(BillListReportRequest billListRequest,
                                              StringBuilder condition,
                                              boolean addFirstAND) {
        List<TariffeValue> tariffValuesList = billListRequest.getTariffValues();
        if (Objects.nonNull(tariffValuesList) && !tariffValuesList.isEmpty()) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
            boolean firstTariffValue = true;

            for (TariffeValue tariffValue : tariffValuesList) {
                if (!firstTariffValue) {
                    condition.append(" OR ");
                }

                // hasPackage is true when any include in this group is negative, i.e. selects by
                // package type. It switches off the extra count check for the group's positive
                // includes.
                boolean hasIncludes = !tariffValue.getIncludes().isEmpty();
                boolean hasPackage = !tariffValue.getIncludes().isEmpty() &&
                        tariffValue.getIncludes().stream().anyMatch((value) -> value < 0);
                boolean hasExcludes = !tariffValue.getExcludes().isEmpty();
                boolean hasCount = !tariffValue.getCount().isEmpty();

                condition.append("(");

                if (hasIncludes) {
                    List<String> includeConditions = tariffValue.getIncludes().stream()
                            .map(value -> {
                                StringBuilder conditionInclude = new StringBuilder();
                                int cleanedValue = Math.abs(value);
                                // Negative include values select by Tariffs.PACKAGETYPE instead of
                                // tariff ID. -1000, -1010 and -1020 expand to the fixed lists
                                // 1,2,3,4, 11,12,3,4 and 21,22,3,4. Any other negative n selects
                                // PACKAGETYPE |n|, so -7 selects package type 7. Positive values
                                // are compared with BI.TARIFFID directly.
                                if (value < 0) {
                                    // Negative values select tariffs by package type
                                    if (value == -1000) {
                                        conditionInclude.append("EXISTS (SELECT LINEID FROM BillItems BI WHERE BI.LINEID = l.ID AND BI.TARIFFID IN (SELECT ID FROM Tariffs WHERE PACKAGETYPE IN (")
                                                .append("1,2,3,4")
                                                .append("))");
                                    } else if (value == -1010) {
                                        conditionInclude.append("EXISTS (SELECT LINEID FROM BillItems BI WHERE BI.LINEID = l.ID AND BI.TARIFFID IN (SELECT ID FROM Tariffs WHERE PACKAGETYPE IN (")
                                                .append("11,12,3,4")
                                                .append("))");
                                    } else if (value == -1020) {
                                        conditionInclude.append("EXISTS (SELECT LINEID FROM BillItems BI WHERE BI.LINEID = l.ID AND BI.TARIFFID IN (SELECT ID FROM Tariffs WHERE PACKAGETYPE IN (")
                                                .append("21,22,3,4")
                                                .append("))");
                                    } else {
                                        conditionInclude.append("EXISTS (SELECT LINEID FROM BillItems BI WHERE BI.LINEID = l.ID AND BI.TARIFFID IN (SELECT ID FROM Tariffs WHERE PACKAGETYPE IN (")
                                                .append(cleanedValue)
                                                .append("))");
                                    }
                                } else {
                                    conditionInclude.append("EXISTS (SELECT LINEID FROM BillItems BI WHERE BI.LINEID = l.ID AND BI.TARIFFID IN (")
                                            .append(value)
                                            .append(")");
                                }

                                // With a count, the EXISTS groups the line's matching items and
                                // requires exactly count.get(0) distinct tariffs among them. Any
                                // later entries in count are ignored.
                                if (hasCount) {
                                    int countValue = tariffValue.getCount().get(0);
                                    conditionInclude.append(" GROUP BY BI.LINEID HAVING COUNT(DISTINCT BI.TARIFFID) = ")
                                            .append(countValue);
                                }
                                conditionInclude.append(" )");

                                // Applies only to a positive include with a count and no package
                                // selector in the group. A second EXISTS requires that the line
                                // has no bill item whose tariff is a different ID with PACKAGETYPE
                                // at most 4: the LEFT JOIN to BI2 finds none, so BI2.LINEID IS
                                // NULL. It also reapplies the distinct-tariff count.
                                if (hasCount && value > 0 && !hasPackage) {
                                    int countValue = tariffValue.getCount().get(0);
                                    conditionInclude.append(" AND EXISTS (")
                                            .append(" SELECT BI.LINEID FROM BillItems BI LEFT JOIN BillItems BI2 ON BI2.LINEID = L.ID ")
                                            .append(" AND BI2.TARIFFID IN (SELECT ID FROM Tariffs WHERE ID != ")
                                            .append(value).append(" AND PACKAGETYPE <= 4) ")
                                            .append(" WHERE BI.LINEID = l.ID AND BI.TARIFFID IN (SELECT ID FROM Tariffs WHERE PACKAGETYPE IN (SELECT PACKAGETYPE FROM Tariffs WHERE BI.TARIFFID = " + value + "))")
                                            .append(" AND BI2.LINEID IS NULL ")
                                            .append(" GROUP BY BI.LINEID HAVING COUNT(DISTINCT BI.TARIFFID) =")
                                            .append(countValue)
                                            .append(")");
                                }
                                return conditionInclude.toString();
                            })
                            .collect(Collectors.toList());
                    condition.append(String.join(" AND ", includeConditions));
                }

                // Includes and excludes of the same group are ANDed, so the line must satisfy
                // every include and none of the excludes.
                if (hasIncludes && hasExcludes) {
                    condition.append(" AND ");
                }

                if (hasExcludes) {
                    condition.append(" NOT EXISTS (SELECT LINEID FROM BillItems BI WHERE BI.LINEID = l.ID AND (");
                    List<Integer> excludes = tariffValue.getExcludes();
                    List<Integer> negativeConditions = new ArrayList<>();
                    List<Integer> positiveConditions = new ArrayList<>();

                    // Excludes split the same way as includes: negative codes expand to
                    // package-type lists and positives stay tariff IDs. Overlapping codes such as
                    // -1000 and -1010 only repeat values in the IN list.
                    for (Integer value : excludes) {
                        if (value < 0) {
                            switch (value) {
                                case -1000:
                                    negativeConditions.addAll(Arrays.asList(1, 2, 3, 4));
                                    break;
                                case -1010:
                                    negativeConditions.addAll(Arrays.asList(11, 12, 3, 4));
                                    break;
                                case -1020:
                                    negativeConditions.addAll(Arrays.asList(21, 22, 3, 4));
                                    break;
                                default:
                                    negativeConditions.add(-value);
                                    break;
                            }
                        } else {
                            positiveConditions.add(value);
                        }
                    }

                    List<String> excludeConditions = new ArrayList<>();
                    if (!negativeConditions.isEmpty()) {
                        excludeConditions.add("BI.TARIFFID IN (SELECT ID FROM Tariffs WHERE PACKAGETYPE IN (" +
                                negativeConditions.stream().map(String::valueOf).collect(Collectors.joining(",")) + "))");
                    }
                    if (!positiveConditions.isEmpty()) {
                        excludeConditions.add("BI.TARIFFID IN (" +
                                positiveConditions.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")");
                    }

                    condition.append(String.join(" AND ", excludeConditions));
                    condition.append("))");
                }

                condition.append(")");
                firstTariffValue = false;
            }

            condition.append(") ");
            addFirstAND = true;
        }

        return addFirstAND;
    }

    /**
     * Independent max, min and IS NULL tests on DATALIMIT, all ANDed, with no ISNULL wrapping, so
     * a NULL DATALIMIT fails the numeric bounds. dataLimitNull applies only when true; null or
     * false writes nothing.
     */
    private static boolean clauseDataLimit(BillListReportRequest billListRequest, StringBuilder condition,
                                           boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getDataLimitMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" DATALIMIT <= ")
                    .append(billListRequest.getDataLimitMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getDataLimitMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" DATALIMIT >= ")
                    .append(billListRequest.getDataLimitMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getDataLimitNull()) && billListRequest.getDataLimitNull()) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" DATALIMIT IS NULL")
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same three independent tests as clauseDataLimit, applied to VOICELIMIT.
     */
    private static boolean clauseVoiceLimit(BillListReportRequest billListRequest, StringBuilder condition,
                                            boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getVoiceLimitMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICELIMIT <= ")
                    .append(billListRequest.getVoiceLimitMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getVoiceLimitMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICELIMIT >= ")
                    .append(billListRequest.getVoiceLimitMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getVoiceLimitNull()) && billListRequest.getVoiceLimitNull()) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICELIMIT IS NULL")
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same three independent tests as clauseDataLimit, applied to DOMESTICCOSTLIMIT.
     */
    private static boolean clauseDomesticCostLimit(BillListReportRequest billListRequest,
                                                   StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(billListRequest.getDomesticCostLimitMax())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" DOMESTICCOSTLIMIT <= ")
                    .append(billListRequest.getDomesticCostLimitMax())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getDomesticCostLimitMin())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" DOMESTICCOSTLIMIT >= ")
                    .append(billListRequest.getDomesticCostLimitMin())
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (Objects.nonNull(billListRequest.getDomesticCostLimitNull()) && billListRequest.getDomesticCostLimitNull()) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" DOMESTICCOSTLIMIT IS NULL")
                    .append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Accepts only AND or OR, trimmed and case-insensitive, and returns it padded with spaces, so
     * ' or ' gives ' OR '. Null, empty or any other text throws IllegalArgumentException, which
     * aborts the whole clause build. Locale.ROOT keeps the upper-casing independent of the default
     * locale.
     */
    private static String joinOperator(String operator) {
        String normalized = Objects.isNull(operator) ? "" : operator.trim().toUpperCase(Locale.ROOT);
        if (!normalized.equals("AND") && !normalized.equals("OR")) {
            throw new IllegalArgumentException("Unsupported join operator: " + operator);
        }
        return " " + normalized + " ";
    }

    /**
     * Normalises a numeric string through BigDecimal, so only a number reaches the SQL: ' 12.50 '
     * becomes 12.50 and '1E+2' becomes 100. Null throws NullPointerException from trim, and
     * non-numeric text throws NumberFormatException.
     */
    private static String numericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Turns the '*'/'?' wildcard syntax into LIKE syntax and doubles single quotes so the value
     * can sit inside a quoted literal; ' ab*c? ' becomes 'ab%c_'. A null value becomes an empty
     * string. A literal '%' or '_' in the input passes through and acts as a LIKE wildcard.
     */
    protected static String replaceParams(String value) {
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
