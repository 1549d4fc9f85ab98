/*
 * Turns a CurrentUsageReportRequest into SQL condition text for the current usage report, written
 * as plain strings into one StringBuilder. getWhereClause and getWhereClauseEndOfUsage each seed
 * the builder with " AND " and run a fixed chain of helpers. Each helper reads its own request
 * fields, appends a fragment or nothing, and returns whether the next fragment needs a joining "
 * AND ". That flag threads through the calls, and their order sets the order of fragments. Request
 * values go into the SQL text itself: ids as written, most patterns with single quotes doubled,
 * usage bounds after a pattern check. The aliases CT, U and L, and unqualified columns such as
 * BILLDATE, must exist in the query that receives the text.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.CollectionUtils;

import static com.evberex.communicationsuite.utilities.reports.CurrentUsageUtility.readableInternetSizeForMbDefaultValueFilter;
import static java.util.Objects.nonNull;

/**
 * The class declares no fields, so the Lombok annotations yield only a no-argument constructor, an
 * empty builder, and field-less equals, hashCode and toString. All working state is the
 * StringBuilder passed from helper to helper, created fresh by each public entry point.
 */
@NoArgsConstructor
@Data
@Builder
/** Builds the SQL where clause fragments of the current usage report from the
 *  given request parameters. */
public class CurrentUsageReportFilter {

    /**
     * Runs the filter helpers in a fixed order against one builder and returns it, or returns an
     * empty builder when nothing was written. The text starts with " AND ", so the caller can
     * append it after a WHERE that already holds a condition. isPerson only decides whether the
     * status filter runs. Example: with isPerson false and users [5, 7] as the only set field, the
     * result is " AND (CT.USERID IN (5,7)) ".
     */
    public StringBuilder getWhereClause(final CurrentUsageReportRequest request,
                                        final boolean isPerson) {

        // The seed " AND " is also the sentinel for the emptiness test at the end: the builder
        // still equals it only when no helper appended anything.
        final StringBuilder condition = new StringBuilder(" AND ");
        // false lets the first fragment follow the seed directly. Every helper except the final
        // allGsmLinesClauses returns true once it has written, so each later fragment gets its own
        // joining " AND ".
        boolean addFirstAnd = false;
        // Each call hands the returned flag to the next. A helper that writes nothing returns the
        // flag it received, so a later fragment is prefixed with " AND " only when something
        // precedes it.
        addFirstAnd = CurrentUsageReportFilter.clauseSubscribers(request, condition, addFirstAnd);
        // Explicit ids come first, then first-name patterns on USERS; both constrain CT.USERID and
        // are AND-joined when both are given.
        addFirstAnd = CurrentUsageReportFilter.clauseUsers(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseUserSrc(request, condition, addFirstAnd);
        // Department ids and department name patterns both test U.DEFAULTDEPARTMENTID, so U must
        // be the user table joined in the outer query.
        addFirstAnd = CurrentUsageReportFilter.clauseDepartments(request, condition, addFirstAnd);
        addFirstAnd =
            CurrentUsageReportFilter.clauseDepartmentSrc(request, condition, addFirstAnd);
        // Company ids and company text entries both test CT.COMPANYID; the text helper also
        // understands bill-day forms.
        addFirstAnd = CurrentUsageReportFilter.clauseCompanies(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseCompanySrc(request, condition, addFirstAnd);
        // Site ids and site name patterns both test U.DEFAULTSITEID.
        addFirstAnd = CurrentUsageReportFilter.clauseSites(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseSiteSrc(request, condition, addFirstAnd);
        // clauseNotes, clauseLineType and clauseGsm are instance methods, hence the this. prefix.
        // None of them reads instance state, and the class has none.
        addFirstAnd = this.clauseNotes(request, condition, addFirstAnd);
        // Title, username and record number each open their own Users subquery on CT.USERID, so
        // giving several of them ANDs independent subqueries.
        addFirstAnd = CurrentUsageReportFilter.clauseUserTitle(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseUsername(request, condition, addFirstAnd);
        addFirstAnd =
            CurrentUsageReportFilter.clauseRecordNumber(request, condition, addFirstAnd);
        // Boss ids, login state and user types follow, each as a CT.USERID subquery or test.
        addFirstAnd = CurrentUsageReportFilter
            .clauseDefaultBossId(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseLoggedIn(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseUserTypes(request,
            condition, addFirstAnd);
        // Line type and GSM number filter CT columns directly, without a subquery.
        addFirstAnd = this.clauseLineType(request, condition, addFirstAnd);
        addFirstAnd = this.clauseGsm(request, condition, addFirstAnd);
        // Only person reports filter on CT.STATUS. clauseStatus writes a default status set when
        // the request's status is null, so with isPerson true a request with no other filter still
        // yields a non-empty result.
        if (isPerson) {
            addFirstAnd = CurrentUsageReportFilter.clauseStatus(request,
                condition, addFirstAnd);
        }
        // The tariff filters come in this order: current tariff ids on CT.TARIFFIDS, package names
        // on CT.TARIFFNAMES, then, after the travel and roaming filters, tariff ids with optional
        // counts on L.TARIFFIDS.
        addFirstAnd = CurrentUsageReportFilter.clauseCurrentTariffValues(request,
            condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseCurrentPackageValues(request,
            condition, addFirstAnd);
        // Travel states are ORed inside one group, while each roaming type is written as its own
        // AND-joined term. An unknown roaming type throws IllegalArgumentException, which abandons
        // the whole build.
        addFirstAnd = CurrentUsageReportFilter.clauseTravelStatus(request,
            condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseRoamingType(request,
            condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseTariffValues(request,
            condition, addFirstAnd);
        // Process type runs only when both processType and jobDate lists are filled. The
        // permanent-type bit tests follow it.
        addFirstAnd = CurrentUsageReportFilter.clauseProcessType(request,
            condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clausePermanent(request,
                condition, addFirstAnd);
        // Usage ranges for the INTn, SMSn, VOICEn and INTLn columns, n from 1 to 6. Each helper
        // may write up to three AND-joined terms: max, min and IS NULL. The slot-0 columns are
        // handled only by getWhereClauseEndOfUsage.
        addFirstAnd = CurrentUsageReportFilter.clauseInternet1(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseInternet2(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseInternet3(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseInternet4(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseInternet5(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseInternet6(request, condition, addFirstAnd);
        // SMS bounds pass through usageBound only, so unlike the internet bounds they are compared
        // as written, with no unit conversion.
        addFirstAnd = CurrentUsageReportFilter.clauseSms1(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseSms2(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseSms3(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseSms4(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseSms5(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseSms6(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseVoice1(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseVoice2(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseVoice3(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseVoice4(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseVoice5(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseVoice6(request, condition, addFirstAnd);
        addFirstAnd =
            CurrentUsageReportFilter.clauseInternational1(request, condition, addFirstAnd);
        addFirstAnd =
            CurrentUsageReportFilter.clauseInternational2(request, condition, addFirstAnd);
        addFirstAnd =
            CurrentUsageReportFilter.clauseInternational3(request, condition, addFirstAnd);
        addFirstAnd =
            CurrentUsageReportFilter.clauseInternational4(request, condition, addFirstAnd);
        addFirstAnd =
            CurrentUsageReportFilter.clauseInternational5(request, condition, addFirstAnd);
        addFirstAnd =
            CurrentUsageReportFilter.clauseInternational6(request, condition, addFirstAnd);
        // Runs last. It gathers conditions on the AllGSMLines table into one subquery on CT.GSMNO,
        // and the flag it returns is not read afterwards.
        addFirstAnd = CurrentUsageReportFilter.allGsmLinesClauses(request, condition, addFirstAnd);
        // Compares with the seed text rather than testing for emptiness, because the builder
        // always holds the five seed characters.
        if (condition.toString().equals(" AND ")) {
            return new StringBuilder();
        }
        return condition;
    }

    /**
     * Builds the same kind of " AND "-prefixed text, but only from bounds on ENDOFINT, ENDOFSMS,
     * ENDOFVOICE and ENDOFINTL. It shares no helper with getWhereClause. Example: with only int0X
     * set, the result is " AND  (ENDOFINT IS NULL)".
     */
    public StringBuilder getWhereClauseEndOfUsage(final CurrentUsageReportRequest request) {
        final StringBuilder condition = new StringBuilder(" AND ");
        boolean addFirstAnd = false;
        // The order here only fixes the text order; each of the four helpers writes up to three
        // AND-joined terms.
        addFirstAnd = CurrentUsageReportFilter.clauseInternet0(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseSms0(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseVoice0(request, condition, addFirstAnd);
        addFirstAnd = CurrentUsageReportFilter.clauseInternational0(request, condition, addFirstAnd);
        // Returns a fresh empty builder when no bound was set, so an unfiltered request adds no
        // text at all.
        if (condition.toString().equals(" AND ")) {
            return new StringBuilder();
        }
        return condition;
    }

    /**
     * Collects AllGSMLines conditions into a separate builder. Its own first-AND flag starts
     * false, because those conditions follow the subquery's WHERE rather than the outer text. The
     * subquery is written only when something was collected, in the form CT.GSMNO IN (SELECT GSMNO
     * FROM AllGSMLines AGL WHERE …).
     */
    protected static boolean allGsmLinesClauses(final CurrentUsageReportRequest request,
                                                final StringBuilder condition,
                                                final boolean addFirstAND) {
        boolean addFirtANDForGsmLineClauses = false;
        final StringBuilder allGsmLinesClauses = new StringBuilder();
        addFirtANDForGsmLineClauses =
                CurrentUsageReportFilter.clauseGsmNotes(request, allGsmLinesClauses, addFirtANDForGsmLineClauses);
        // StringBuilder.isEmpty, a CharSequence default method, is true when clauseGsmNotes wrote
        // nothing, which happens when gsmNotes is null or empty.
        if (!allGsmLinesClauses.isEmpty()) {
            condition.append(addFirstAND ? " AND " : "");
            // The AGL alias is defined here, so fragments from clauseGsmNotes may use AGL columns,
            // while CT must come from the outer query.
            condition.append("CT.GSMNO IN (SELECT GSMNO FROM AllGSMLines AGL WHERE ");
            condition.append(allGsmLinesClauses).append(") ");
        }
        return addFirstAND;
    }

    /**
     * Filters by the viewer's position. MYSELF keeps only the viewer's own rows; DEPEND_ME keeps
     * rows of users listed with the viewer as BOSSID in usersforboss, plus the viewer. Both
     * subscribers and viewerUserId must be non-null. Any other subscribers value writes nothing
     * and passes the flag through. Example: viewer 42 with MYSELF gives "(CT.USERID IN (42)) ".
     */
    protected static boolean clauseSubscribers(final CurrentUsageReportRequest request,
                                               final StringBuilder condition,
                                               final boolean addFirstAND) {
        // equals compares boxed values. Casting each enum value to short makes it box to Short,
        // and Short.equals is true only for another Short of the same value, so the match depends
        // on that cast.
        if (nonNull(request.getSubscribers()) && nonNull(request.getViewerUserId())) {
            //select myself
            if (request.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(")
                        .append("CT.USERID IN (")
                        .append(request.getViewerUserId())
                        .append(")) ");
                return Boolean.TRUE;
            }
            //select the users who depend on me
            else if (request.getSubscribers().equals((short) SubscriberEnums.DEPEND_ME.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                // The subquery lists the viewer's dependents, and the trailing OR adds the viewer.
                // Example: viewer 42 gives "(CT.USERID IN (SELECT DISTINCT USERID FROM
                // usersforboss WHERE BOSSID = 42) OR CT.USERID = 42) ".
                condition.append("(")
                        .append("CT.USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ")
                        .append(request.getViewerUserId())
                        .append(") OR CT.USERID = ")
                        .append(request.getViewerUserId())
                        .append(") ");
                return Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Keeps rows whose CT.USERID is in the requested id list. An id of 0 in the list also admits
     * rows with no user. Ids are written in their toString form, comma-joined. Example: users [3,
     * 0] gives "(CT.USERID IN (3,0) OR CT.USERID IS NULL ) ".
     */
    private static boolean clauseUsers(final CurrentUsageReportRequest request,
                                       final StringBuilder condition,
                                       final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            // The comma-joined ids are built apart and appended after the opening IN (. The index
            // test puts commas only between items.
            final StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append("CT.USERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    users.append(",");
                }
                users.append(request.getUsers().get(i));
            }
            condition.append(users).append(")");
            // The NULL test sits inside the same parentheses as the IN list, so it is ORed with it
            // and the pair stays one AND-joined unit.
            if (request.getUsers().contains(0)) {
                condition.append(" OR CT.USERID IS NULL ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same shape as clauseUsers on U.DEFAULTDEPARTMENTID, with ids written straight into the text.
     * Departments [4, 9] give "(U.DEFAULTDEPARTMENTID IN (4,9)) ", and a 0 in the list adds OR
     * U.DEFAULTDEPARTMENTID IS NULL inside the parentheses.
     */
    protected static boolean clauseDepartments(final CurrentUsageReportRequest request,
                                               final StringBuilder condition,
                                               final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.DEFAULTDEPARTMENTID IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getDepartments().get(i));
            }
            condition.append(")");
            if (request.getDepartments().contains(0)) {
                condition.append(" OR U.DEFAULTDEPARTMENTID IS NULL ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Public and static, unlike most helpers here. It filters CT.COMPANYID by the id list, with 0
     * also admitting rows whose company id is NULL, as in the department and site filters.
     */
    public static boolean clauseCompanies(final CurrentUsageReportRequest request,
                                          final StringBuilder condition,
                                          final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(CT.COMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getCompanies().get(i));
            }
            condition.append(")");
            if (request.getCompanies().contains(0)) {
                condition.append(" OR CT.COMPANYID IS NULL ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Site ids on U.DEFAULTSITEID, built like clauseDepartments. Sites [2] give "(U.DEFAULTSITEID
     * IN (2)) ".
     */
    private static boolean clauseSites(final CurrentUsageReportRequest request,
                                       final StringBuilder condition,
                                       final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.DEFAULTSITEID IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getSites().get(i));
            }
            condition.append(")");
            if (request.getSites().contains(0)) {
                condition.append(" OR U.DEFAULTSITEID IS NULL ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters CT.COMPANYID through a subquery on COMPANY built from text entries. An entry is
     * either a name or code pattern, or a bill-day form: a leading number with şirket, sirket or
     * comp; fatura followed by a number; or fatura with yaklaşan, geçen or bugün. Pattern terms go
     * to likeCondition or notLikeCondition, and bill-day terms go to tcellBillDayCondition. The
     * name groups are AND-joined, and the bill-day group is ORed onto them.
     */
    public static boolean clauseCompanySrc(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            // Opens three parentheses: the outer group, the IN list and the subquery's WHERE.
            // After the loop, ")) " closes the last two and the final ") " closes the first.
            condition.append("(CT.COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");
            // Each group starts as "(", so a length above 1 later means it received a term. The
            // closing ")" is added only to groups that are written.
            final StringBuilder likeCondition = new StringBuilder("("); // Conditions for LIKE
            final StringBuilder notLikeCondition = new StringBuilder("("); // Conditions for NOT LIKE
            final StringBuilder tcellBillDayCondition = new StringBuilder("("); // Conditions for TCELLBILLDAY comparison

            for (final String src : request.getCompanySrc()) {
                // A leading '!' negates the entry. The pattern checks below run on the text after
                // it, while the helpers still receive the full entry.
                final boolean isNegation = src.startsWith("!");
                final String normalizedSrc = isNegation ? src.substring(1) : src;

                // Negated bill day entries (day number, fatura…yaklaşan or fatura…geçen) add no
                // name/code exclusion, so they filter only through the bill day group. Every positive
                // entry adds a name/code LIKE, even when it also sets a bill day.
                if (isNegation) {
                    // Exclude faturalı conditions (day number, fatura + geçen/yaklaşan)
                    if (!normalizedSrc.toLowerCase().matches("fatura.*(yaklaşan|geçen).*")
                            && !normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")
                            && !normalizedSrc.matches("fatura.*\\d{1,2}.*")) {
                        // The raw entry, '!' included, is passed on with true as the last
                        // argument, where the site and department filters pass false.
                        CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                        "COMPANYNAME","COMPANYCODE", true);
                    }
                } else {
                    // Include general LIKE condition
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src,
                    "COMPANYNAME","COMPANYCODE", true);
                }

                // Append additional conditions for TCELLBILLDAY comparison
                if (normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*") || normalizedSrc.matches("fatura.*\\d{1,2}.*")) {
                    // Extract the number from patterns
                    String billDay;
                    // A leading-number form takes the digits before the first non-digit run. For
                    // "15 comp", split("\\D+") gives ["15"], so the bill day is 15.
                    if (normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")) {
                        billDay = normalizedSrc.split("\\D+")[0];
                    } else {
                        // For the fatura form, the lazy .*? before the group picks the first digit
                        // run after fatura, up to two digits, and the whole string is replaced by
                        // it. "fatura 27" gives 27.
                        billDay = normalizedSrc.replaceAll(".*fatura.*?(\\d{1,2}).*", "$1");
                    }

                    // Terms in the bill-day group are ORed. The length test again relies on the
                    // "(" seed to know whether a term is already there.
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    // Negated numeric entries become NOT (TCELLBILLDAY = n) in the same OR group.
                    // "!15 comp" alone yields "( NOT (TCELLBILLDAY = 15) )".
                    if (isNegation) {
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY = ").append(billDay).append(") ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY = ").append(billDay);
                    }
                } else if (normalizedSrc.toLowerCase().matches("fatura.*yaklaşan.*")) {
                    // Handle "fatura yaklaşan"
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation) {
                        // The yaklaşan window is the five day-of-month numbers after today's: on
                        // day 10 it is 11 to 15. An entry that also holds a number never reaches
                        // here, because the numeric branch is tested first.
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5) ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5 ");
                    }
                } else if (normalizedSrc.toLowerCase().matches("fatura.*geçen.*")) {
                    // Handle "fatura geçen"
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation) {
                        // The geçen window is today's day of month and the five before it: on day
                        // 10 it is 5 to 10.
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE())) ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE()) ");
                    }
                } else if (normalizedSrc.toLowerCase().matches("(?=.*fatura)(?=.*bug[uü]n).*")) {
                    // Handle "fatura bugün"
                    if (!isNegation && tcellBillDayCondition.length() > 1) {
                        // This branch takes fatura and bugün or bugun in either order, through two
                        // lookaheads on the lowercased entry. A positive entry adds TCELLBILLDAY =
                        // DAY(GETDATE()) to the OR group. A negated one instead adds TCELLBILLDAY
                        // <> DAY(GETDATE()) to notLikeCondition with AND. Because it is not among
                        // the forms skipped at the top of the loop, it also gets a name/code
                        // exclusion from the helper.
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation && notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    if (isNegation) {
                        notLikeCondition.append(" TCELLBILLDAY <> DAY(GETDATE()) ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY = DAY(GETDATE()) ");
                    }
                }
            }

            // Combine all conditions
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                // When both name groups exist they are AND-joined, so a company must match a
                // positive entry and avoid every negated one. Otherwise whichever group exists is
                // written alone.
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

            // The bill-day group is ORed after the name groups, so a company passes by name or by
            // bill day. Example: ["15 comp"] writes the helper's LIKE term for the entry, then "
            // OR ", then "( TCELLBILLDAY = 15)". A positive numeric entry yields both.
            boolean hasLikeOrNotLike = likeCondition.length() > 1 || notLikeCondition.length() > 1;
            if (tcellBillDayCondition.length() > 1) {
                tcellBillDayCondition.append(")");
                condition.append(hasLikeOrNotLike ? " OR " : "").append(tcellBillDayCondition);
            }

            // Closes the subquery's WHERE parenthesis and the IN list. The outer group stays open
            // for the NULL term.
            condition.append(")) ");
            // Any negated entry also admits rows without a company, since a NULL CT.COMPANYID is
            // never found by IN.
            if (request.getCompanySrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR CT.COMPANYID IS NULL ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Site filter built like the company filter but without bill-day forms. Negated entries go to
     * the NOT LIKE helper and the others to the LIKE helper, each with SITENAME, SITECODE and
     * false. The two groups are AND-joined inside a subquery on Sites. Any negated entry also
     * admits rows whose U.DEFAULTSITEID is NULL.
     */
    private static boolean clauseSiteSrc(final CurrentUsageReportRequest request,
                                         final StringBuilder condition,
                                         final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.DEFAULTSITEID IN ( SELECT SITEID FROM Sites WHERE ( ");
            final StringBuilder likeCondition = new StringBuilder("("); // Conditions for LIKE
            final StringBuilder notLikeCondition = new StringBuilder("("); // Conditions for NOT LIKE
            for (final String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                    "SITENAME","SITECODE", false);

                } else {

                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src,
                    "SITENAME","SITECODE", false);
                }
            }
            // Only non-empty groups are closed and written; their "(" seed stays open until then.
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
            // Tests the original list for '!', since the helpers, not this method, handled each
            // entry.
            if (request.getSiteSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR U.DEFAULTSITEID IS NULL ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same structure as clauseSiteSrc over DEPARTMENT, using DEPARTMENTNAME and DEPARTMENTCODE and
     * constraining U.DEFAULTDEPARTMENTID. The leading space before the parenthesis does not change
     * the SQL.
     */
    private static boolean clauseDepartmentSrc(final CurrentUsageReportRequest request,
                                               final StringBuilder condition,
                                               final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (U.DEFAULTDEPARTMENTID IN ( SELECT DEPARTMENTID FROM ");
            condition.append("DEPARTMENT WHERE ( ");
            final StringBuilder likeCondition = new StringBuilder("("); // Conditions for LIKE
            final StringBuilder notLikeCondition = new StringBuilder("("); // Conditions for NOT LIKE
            for (final String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src,
                    "DEPARTMENTNAME","DEPARTMENTCODE", false);

                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src,
                    "DEPARTMENTNAME","DEPARTMENTCODE", false);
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
            // As in the site filter, one negated entry is enough to let rows with a NULL
            // department through.
            if (request.getDepartmentSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR U.DEFAULTDEPARTMENTID IS NULL ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches CT.USERID against USERS by FIRSTNAME, writing the LIKE terms itself instead of
     * through the shared helpers. Entries are used as SQL LIKE patterns with only single quotes
     * doubled, so % and _ are the wildcards here, not * and ?. Positive entries are ORed, negated
     * ones ANDed, and the two groups ANDed. Example: ["Al%", "!Ali"] gives "(FIRSTNAME LIKE 'Al%'
     * …) AND ( (FIRSTNAME NOT LIKE 'Ali' …) )".
     */
    private static boolean clauseUserSrc(final CurrentUsageReportRequest request,
                                         final StringBuilder condition,
                                         final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(CT.USERID IN ( SELECT USERID FROM ");
            condition.append("USERS WHERE ( ");
            final StringBuilder likeCondition = new StringBuilder("("); // Conditions for LIKE
            final StringBuilder notLikeCondition = new StringBuilder("("); // Conditions for NOT LIKE
            // The loop variable is not final because negated entries are rewritten inside the
            // loop.
            for (String src: request.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    // Dropping the '!' here means the quote doubling and the special-pattern test
                    // see only the pattern.
                    src = src.substring(1);
                    // COLLATE SQL_Latin1_General_CP1_CI_AI makes each comparison case- and
                    // accent-insensitive.
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // A negated _% or %_ excludes every non-empty first name, so the term also
                    // admits USERID = 0. strip() affects only this test; the written pattern keeps
                    // any surrounding spaces.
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
            // Runs on the request's list, which still holds the '!' that the loop removed only
            // from its local variable.
            if (request.getUserSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR CT.USERID IS NULL ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches CT.USERID against Users rows by NOTES. Entries go through replaceParams, so * and ?
     * act as wildcards. Positive patterns are ORed and negated ones ANDed. A negated !?* or !*?
     * (_% after translation) also admits NULL notes, which NOT LIKE alone would drop. When any
     * entry is negated, rows with a NULL or 0 CT.USERID pass too. Example: ["*vip*"] yields a LIKE
     * '%vip%' term.
     */
    private boolean clauseNotes(final CurrentUsageReportRequest request,
                                final StringBuilder condition,
                                final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNotes())) {
            final StringBuilder likeCondition = new StringBuilder("(");
            final StringBuilder notLikeCondition = new StringBuilder("(");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (CT.USERID IN (( SELECT U2.USERID ")
                    .append("FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserNotes().size(); i++) {
                // negation params
                if (request.getUserNotes().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI" +
                            " NOT LIKE '").append(replaceParams(request.getUserNotes().get(i).substring(1))).append("' ");
                    // The test uses the stripped entry with its '!', so only an entry that is
                    // exactly !?* or !*?, apart from surrounding spaces, takes the IS NULL branch.
                    if (!request.getUserNotes().get(i).strip().equals("!?*")
                            && !request.getUserNotes().get(i).strip().equals("!*?")) {
                        notLikeCondition.append(") ");
                    } else {
                        notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                    }
                }
                // non negation params
                else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(request.getUserNotes().get(i))).append("' ");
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
            // Closes the IN list and the doubled parenthesis of the subquery. The outer "(" opened
            // with the fragment is closed after the optional NULL/0 term.
            condition.append(" )) ");
            if (request.getUserNotes().stream().anyMatch(s -> s.startsWith("!"))) {
                // Rows with no user can never appear in the Users subquery, so this explicit term
                // is what lets them through when exclusions are given.
                condition.append(" OR CT.USERID IS NULL OR CT.USERID = 0 ");
            }
            condition.append(") ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Filters by TITLE like clauseNotes, but every negated term also accepts a NULL title, and the
     * closing text depends on the case. Positive-only text closes all three opening parentheses at
     * once. With negated terms, undefinedCondition ORs in rows whose CT.USERID is 0 or NULL and
     * closes the outer parenthesis. If some entry is exactly ?* or *?, it is only ")" and adds no
     * such rows.
     */
    private static boolean clauseUserTitle(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getTitles())) {
            final StringBuilder likeCondition = new StringBuilder("(");
            final StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder undefinedCondition = new StringBuilder(" OR (CT.USERID = 0 OR CT.USERID IS NULL)) ");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (CT.USERID IN (( SELECT U2.USERID ")
                    .append("FROM Users U2 WHERE ");
            for (int i = 0; i < request.getTitles().size(); i++) {
                // Tested on the raw entry, so it is true only for an unnegated ?* or *? with no
                // surrounding spaces.
                boolean isAllOfThem = request.getTitles().get(i).equals("?*")
                        || request.getTitles().get(i).equals("*?");
                // negation params
                if (request.getTitles().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI" +
                            " NOT LIKE '").append(replaceParams(request.getTitles().get(i).substring(1))).append("' ");
                    // Every negated title term accepts NULL titles, so users without a title are
                    // never excluded by a title pattern.
                    notLikeCondition.append(" OR u2.TITLE IS NULL) ");
                }
                // non negation params
                else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(request.getTitles().get(i))).append("' ");
                }
                // Once any entry sets it to ")", later iterations keep that value, since the
                // ternary otherwise returns the current builder.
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
                // Three closings, for the IN list, the derived parenthesis and the outer group,
                // because this path writes no undefinedCondition.
                condition.append(" ))) ");
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
                condition.append(" )) ");
                // The undefined term follows the closed IN test, ORing in user-less rows and then
                // closing the outer group. Example: ["!Intern"] ends with "… )) OR (CT.USERID = 0
                // OR CT.USERID IS NULL)) ".
                condition.append(undefinedCondition);
            }

            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same construction as clauseUserTitle applied to u2.USERNAME. It includes the NULL allowance
     * on negated terms and the ?* / *? switch for user-less rows.
     */
    private static boolean clauseUsername(final CurrentUsageReportRequest request,
                                          final StringBuilder condition,
                                          final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            final StringBuilder likeCondition = new StringBuilder("(");
            final StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder undefinedCondition = new StringBuilder(" OR (CT.USERID = 0 OR CT.USERID IS NULL)) ");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (CT.USERID IN (( SELECT U2.USERID ")
                    .append("FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserNames().size(); i++) {
                boolean isAllOfThem = request.getUserNames().get(i).equals("?*")
                        || request.getUserNames().get(i).equals("*?");
                // negation params
                if (request.getUserNames().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    // Patterns pass through replaceParams, so "!adm*" becomes NOT LIKE 'adm%',
                    // with NULL usernames also accepted.
                    notLikeCondition.append(" (u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI" +
                            " NOT LIKE '").append(replaceParams(request.getUserNames().get(i).substring(1))).append("' ");
                    notLikeCondition.append(" OR u2.USERNAME IS NULL) ");
                }
                // non negation params
                else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(request.getUserNames().get(i))).append("' ");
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
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same construction as clauseUserTitle on u2.EMPLOYEERECORDNUMBER. Entries pass through
     * replaceParams, so "12*" becomes the pattern '12%'.
     */
    private static boolean clauseRecordNumber(final CurrentUsageReportRequest request,
                                              final StringBuilder condition,
                                              final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            final StringBuilder likeCondition = new StringBuilder("(");
            final StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder undefinedCondition = new StringBuilder(" OR (CT.USERID = 0 OR CT.USERID IS NULL)) ");
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (CT.USERID IN (( SELECT U2.USERID ")
                    .append("FROM Users U2 WHERE ");
            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                boolean isAllOfThem = request.getRecordNumbers().get(i).equals("?*")
                        || request.getRecordNumbers().get(i).equals("*?");
                // negation params
                if (request.getRecordNumbers().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI" +
                            " NOT LIKE '").append(replaceParams(request.getRecordNumbers().get(i).substring(1))).append("' ");
                    // As with titles and usernames, a negated record-number pattern keeps users
                    // whose number is NULL.
                    notLikeCondition.append(" OR u2.EMPLOYEERECORDNUMBER IS NULL) ");
                }
                // non negation params
                else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
                            .append(replaceParams(request.getRecordNumbers().get(i))).append("' ");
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
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Keeps rows whose user has a DEFAULTBOSSID in the list, with one IN term per id ORed inside a
     * subquery on Users. Each id is written with toString. Example: [5, 9] gives " CT.USERID IN ((
     * SELECT U2.USERID FROM Users U2 WHERE  u2.DEFAULTBOSSID IN (5 )  OR  u2.DEFAULTBOSSID IN (9 )
     * )) ".
     */
    private static boolean clauseDefaultBossId(final CurrentUsageReportRequest request,
                                               final StringBuilder condition,
                                               final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" CT.USERID IN (( SELECT U2.USERID ")
                    .append("FROM Users U2 WHERE ");
            for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.DEFAULTBOSSID IN (")
                        .append(request.getDefaultBossIds().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * 1 keeps users with a UserLogin row whose LOGOUTDATETIME is NULL, and 0 keeps the rest. Any
     * other value, or null, writes nothing and returns the flag unchanged.
     */
    private static boolean clauseLoggedIn(final CurrentUsageReportRequest request,
                                          final StringBuilder condition,
                                          final boolean addFirstAND) {
        if (nonNull(request.getLoggedIn())) {
            if (request.getLoggedIn() == 1) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" CT.USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
                return Boolean.TRUE;
            }
            if (request.getLoggedIn() == 0) {
                condition.append(addFirstAND ? " AND " : "");
                // A NULL CT.USERID does not satisfy NOT IN whenever the subquery returns rows, so
                // user-less rows drop out under 0.
                condition.append(" CT.USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL) ");
                return Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * One IN term per user type, ORed in a Users subquery, as in clauseDefaultBossId. [1, 3]
     * yields "u2.USERTYPE IN (1 )  OR  u2.USERTYPE IN (3 )".
     */
    private static boolean clauseUserTypes(
            final CurrentUsageReportRequest request,
            final StringBuilder condition,
            final boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" CT.USERID IN (( SELECT U2.USERID ")
                    .append("FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (")
                        .append(request.getUserType().get(i)).append(" ) ");
            }
            condition.append(" )) ");
            return Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Writes the line types as one comma-joined IN list: [2, 5] gives "( CT.LINETYPE IN ( 2,5)) ".
     */
    private boolean clauseLineType(final CurrentUsageReportRequest request,
                                   final StringBuilder condition,
                                   final boolean addFirstAnd) {
        if (!CollectionUtils.isEmpty(request.getLineType())) {
            final StringBuilder s = new StringBuilder();
            condition.append(addFirstAnd ? " AND " : "");

            condition.append("(").append(" CT.LINETYPE IN ( ");
            for (int i = 0; i < request.getLineType().size(); i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append(request.getLineType().get(i));
            }
            condition.append(s).append(
                    ")) ");
            return Boolean.TRUE;
        }

        return addFirstAnd;
    }

    /**
     * Filters CT.GSMNO directly with LIKE patterns, case- and accent-insensitive. Each entry is
     * trimmed, loses every "--" and ";", and then a leading '!' marks it as an exclusion. Quotes
     * are doubled, and % and _ act as wildcards. Example: ["555%", "!5551%"] gives " ((CT.GSMNO
     * LIKE '555%' …) AND ( (CT.GSMNO NOT LIKE '5551%' …) )) ".
     */
    private boolean clauseGsm(final CurrentUsageReportRequest request,
                              final StringBuilder condition,
                              final boolean addFirstAnd) {
        if (!CollectionUtils.isEmpty(request.getGsmNo())) {
            condition.append(addFirstAnd ? " AND " : "").append(" (");
            final StringBuilder likeCondition = new StringBuilder("("); // Conditions for LIKE
            final StringBuilder notLikeCondition = new StringBuilder("("); // Conditions for NOT LIKE
            for (String gsmNo : request.getGsmNo()) {
                // Trimming runs before the '!' test, so " !12%" counts as negated. The removals
                // run after trimming, so spaces they expose stay: "1-- 2" becomes "1 2".
                gsmNo = gsmNo.trim().replace("--", "").replace(";", "");
                final boolean isNegation = gsmNo.startsWith("!");
                final String processedGsm = isNegation ? gsmNo.substring(1) : gsmNo;
                // An entry that was only "!", or that became empty after the removals, adds no
                // term.
                if (!processedGsm.isEmpty()) {
                    if (isNegation) {
                        if (notLikeCondition.length() > 1) {
                            notLikeCondition.append(" AND ");
                        }
                        notLikeCondition.append(" (CT.GSMNO NOT LIKE '").append(processedGsm.replace("'", "''"))
                                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");

                        notLikeCondition.append(") ");
                    } else {
                        if (likeCondition.length() > 1) {
                            likeCondition.append(" OR ");
                        }
                        likeCondition.append("CT.GSMNO LIKE '").append(processedGsm.replace("'", "''"))
                                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    }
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
            return true;
        }
        return addFirstAnd;
    }

    /**
     * Maps status -1 to CT.STATUS = 255, and 0 to 3 to an equality on the same value. A null
     * status writes CT.STATUS IN (1,2,3). Any other non-null value writes nothing and returns the
     * flag it got. The == comparisons unbox the status and run only after the null check.
     */
    private static boolean clauseStatus(final CurrentUsageReportRequest request,
                                        final StringBuilder condition,
                                        final boolean addFirstAnd) {
        if (request.getStatus() != null) {
            if (request.getStatus() == -1) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" CT.STATUS = 255 ");
                return Boolean.TRUE;
            } else if (request.getStatus() == 0) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" CT.STATUS = 0 ");
                return Boolean.TRUE;
            } else if (request.getStatus() == 1) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" CT.STATUS = 1 ");
                return Boolean.TRUE;
            } else if (request.getStatus() == 2) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" CT.STATUS = 2 ");
                return Boolean.TRUE;
            } else if (request.getStatus() == 3) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" CT.STATUS = 3 ");
                return Boolean.TRUE;
            }
        } else {
            condition.append(addFirstAnd ? " AND " : "");
            condition.append(" CT.STATUS IN (1,2,3) ");
            return Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * ORs the selected travel states inside one parenthesised group, using BILLDATE and
     * CT.STARTDATE from the outer query. 1: no Travels row for the line reaching from CT.STARTDATE
     * into the month after the day before BILLDATE. 3: a travel covering today. 4: a travel
     * starting after today, within three days or by BILLDATE plus one month. 5: a travel covering
     * BILLDATE plus one month; 6: none does. 2: a travel ended since CT.STARTDATE and over a day
     * ago, with neither 3 nor 4.
     */
    private static boolean clauseTravelStatus(final CurrentUsageReportRequest request,
                                              final StringBuilder condition,
                                              final boolean addFirstAnd) {
        if (request.getTravelStatus() != null && !request.getTravelStatus().isEmpty()) {
            if (addFirstAnd) {
                condition.append(" AND ");
            }
            // The whole OR list sits in one parenthesis so it joins the other fragments as a
            // single AND term.
            condition.append(" ( ");
            boolean addFirstOr = false;
            for (Integer travelStatus : request.getTravelStatus()) {
                if (addFirstOr) {
                    condition.append(" OR ");
                }
                switch (travelStatus) {
                    case 1 -> condition.append(" NOT EXISTS ( SELECT 1 FROM Travels T  ")
                            .append("WHERE T.GSMNO = CT.GSMNO  ")
                            .append(" AND T.STARTDATE <= DATEADD(MONTH,1,DATEADD(DAY, -1, BILLDATE)) ")
                            .append(" AND T.ENDDATE >= CT.STARTDATE) ");
                    case 2 -> condition.append(" EXISTS (SELECT 1 FROM Travels T WHERE T.GSMNO = CT.GSMNO AND T.ENDDATE >= CT.STARTDATE AND T.ENDDATE < DATEADD(DAY, -1, GETDATE())) ") // Tamamlanan
                            .append(" AND NOT EXISTS (SELECT 1 FROM Travels T WHERE T.GSMNO = CT.GSMNO AND CAST(T.STARTDATE AS DATE) > CAST(GETDATE() AS DATE) AND  (CAST(T.STARTDATE AS DATE) <= DATEADD(DAY, 3, CAST(GETDATE() AS DATE)) OR CAST(T.STARTDATE AS DATE) <= DATEADD(MONTH,1, BILLDATE)))  AND CT.GSMNO NOT IN (SELECT T.GSMNO FROM Travels T WHERE CAST(T.STARTDATE AS DATE) <= CAST(GETDATE() AS DATE) AND CAST(T.ENDDATE AS DATE) >= CAST(GETDATE() AS DATE)) "); //Aktif ya da bir sonraki aya veya son 3 güne aktif bir seyahati yoksa
                    case 3 -> condition.append(" CT.GSMNO IN (SELECT T.GSMNO FROM Travels T WHERE CAST(T.STARTDATE AS DATE) <= CAST(GETDATE() AS DATE) AND CAST(T.ENDDATE AS DATE) >= CAST(GETDATE() AS DATE)) "); //Aktif
                    case 4 -> condition.append(" CT.GSMNO IN (SELECT T.GSMNO FROM Travels T WHERE CAST(T.STARTDATE AS DATE) > CAST(GETDATE() AS DATE) AND  (CAST(T.STARTDATE AS DATE) <= DATEADD(DAY, 3, CAST(GETDATE() AS DATE)) OR CAST(T.STARTDATE AS DATE) <= DATEADD(MONTH,1, BILLDATE))) "); //Yaklaşan
                    case 5 -> condition.append(" CT.GSMNO IN (SELECT T.GSMNO FROM Travels T WHERE CAST(T.STARTDATE AS DATE) <= DATEADD(MONTH,1,BILLDATE)  ")
                            .append(" AND CAST(T.ENDDATE AS DATE) >= DATEADD(MONTH,1,BILLDATE)) "); //Bu Fatura Dön. Aktif
                    case 6 -> condition.append(" CT.GSMNO NOT IN (SELECT T.GSMNO FROM Travels T WHERE CAST(T.STARTDATE AS DATE) <= DATEADD(MONTH,1,BILLDATE)  ")
                            .append(" AND CAST(T.ENDDATE AS DATE) >= DATEADD(MONTH,1,BILLDATE)) "); //Bu Fatura Dön. Seyahat yok
                    default -> condition.append(" ");
                }
                // Set after every entry, including unknown ones that write only a space, so each
                // later entry is preceded by OR.
                addFirstOr = true;
            }
            condition.append(" ) ");
            return true;
        }
        return addFirstAnd;
    }

    /**
     * Writes one AND-joined term per roaming type, so [1, 3] requires both. Types 1, 2 and 5 check
     * today's CurrentTariffs row for the line: 1 needs both deltas at 0, 2 needs DELTAAYD above 0,
     * 5 needs DELTATYG above 0. Types 3 and 4 compare outer-row columns: DELTAAYD above 0 with
     * AYDVOLUME equal to it (3) or greater (4). Types 6 and 7 do the same for TYG. Other values
     * throw IllegalArgumentException mid-build.
     */
    private static boolean clauseRoamingType(final CurrentUsageReportRequest request,
                                             final StringBuilder condition,
                                             boolean addFirstAnd) {
        if (request.getRoamingType() != null && !request.getRoamingType().isEmpty()) {
            for (Integer roamingType : request.getRoamingType()) {
                // Only the first entry, and only when nothing came before, is written without a
                // leading AND.
                condition.append(addFirstAnd ? " AND " : "");
                switch (roamingType) {
                    case 1 -> condition.append(" CT.GSMNO IN (")
                            .append("SELECT C.GSMNO FROM CurrentTariffs C WITH (NOLOCK) WHERE C.DELTAAYD = 0 ")
                            .append("AND C.DELTATYG = 0 AND DATE = CAST(GETDATE() AS DATE)) ");
                    case 2 -> condition.append(" CT.GSMNO IN (")
                            .append("SELECT C.GSMNO FROM CurrentTariffs C WITH (NOLOCK) WHERE C.DELTAAYD > 0 ")
                            .append("AND DATE = CAST(GETDATE() AS DATE)) ");
                    case 3 -> condition.append(" (DELTAAYD > 0 AND AYDVOLUME = DELTAAYD) "); //Ayd Min
                    case 4 -> condition.append("  (DELTAAYD > 0 AND AYDVOLUME > DELTAAYD) ");
                    case 5 -> condition.append(" CT.GSMNO IN (")
                            .append("SELECT C.GSMNO FROM CurrentTariffs C WITH (NOLOCK) WHERE C.DELTATYG > 0 ")
                            .append("AND DATE = CAST(GETDATE() AS DATE)) ");
                    case 6 -> condition.append(" (DELTATYG > 0 AND TYGVOLUME = DELTATYG) "); //Tyg Min
                    case 7 -> condition.append("  (DELTATYG > 0 AND TYGVOLUME > DELTATYG) ");
                    default -> throw new IllegalArgumentException("Invalid roaming type value" +
                            " in the list");
                }
                addFirstAnd = true;
            }
        }

        return addFirstAnd;
    }

    /**
     * Filters lines by job activity on today (jobDate 1), yesterday (2) or the day before (3),
     * chosen by processTypes. Both lists must be non-empty, otherwise nothing is written. With 0
     * in processTypes, each date requires that CT.JOBORDERS is empty or lacks that day's
     * "(dd.MM)", and these conditions are ANDed. Otherwise, 1 and 2 together require JOBORDERS to
     * hold the date, 1 alone or 2 alone check that day's GsmLogs rows, and the date groups are
     * ORed.
     */
    private static boolean clauseProcessType(final CurrentUsageReportRequest request,
                                             final StringBuilder condition,
                                             boolean addFirstAnd) {
        List<Integer> processTypes = request.getProcessType();
        List<Integer> jobDates = request.getJobDate();

        if (processTypes != null && !processTypes.isEmpty() && jobDates != null && !jobDates.isEmpty()) {
            List<String> outerConditions = new ArrayList<>();
            // Computed once, it decides both the shape of each date's condition and whether date
            // conditions are joined with AND or OR. A list holding none of 0, 1 or 2 writes
            // nothing.
            boolean hasNotJobOrders = processTypes.contains(0);
            for (Integer jobDate : jobDates) {
                List<String> subConditions = new ArrayList<>();

                // Processtypes içinde 0 varsa, JOBORDERS'ta olmayanlar için koşul ekle
                if (processTypes.contains(0)) {
                    // jobDate values other than 1, 2 and 3 fall to the empty default and add
                    // nothing for that date.
                    switch (jobDate) {
                        // The pattern is the day's dd.MM text inside parentheses, surrounded by %.
                        // NULL and empty JOBORDERS are accepted explicitly, because NOT LIKE on
                        // NULL is not true.
                        case 1 -> subConditions.add("((CT.JOBORDERS IS NULL OR CT.JOBORDERS = '') " +
                                "OR CT.JOBORDERS NOT LIKE '%(" + getFormattedDate(0) + ")%')");
                        case 2 -> subConditions.add("((CT.JOBORDERS IS NULL OR CT.JOBORDERS = '') " +
                                "OR CT.JOBORDERS NOT LIKE '%(" + getFormattedDate(-1) + ")%')");
                        case 3 -> subConditions.add("((CT.JOBORDERS IS NULL OR CT.JOBORDERS = '') " +
                                "OR CT.JOBORDERS NOT LIKE '%(" + getFormattedDate(-2) + ")%')");
                        default -> {
                        }
                    }
                }
                // Processtypes içinde 0 yoksa, mevcut koşulları ekle
                else {
                    boolean hasRegularOrSplitted = processTypes.contains(1) && processTypes.contains(2);
                    if (hasRegularOrSplitted) {
                        // 1 ve 2 her ikisi de varsa, JOBORDERS LIKE kullan
                        switch (jobDate) {
                            // With both 1 and 2 requested, the test is positive text presence of
                            // the day in JOBORDERS, not a GsmLogs lookup.
                            case 1 -> subConditions.add(" CT.JOBORDERS LIKE '%(" + getFormattedDate(0) + ")%' ");
                            case 2 -> subConditions.add(" CT.JOBORDERS LIKE '%(" + getFormattedDate(-1) + ")%' ");
                            case 3 -> subConditions.add(" CT.JOBORDERS LIKE '%(" + getFormattedDate(-2) + ")%' ");
                            default -> {
                            }
                        }
                    }
                    // processtypes == 1,(3)
                    else if (processTypes.contains(1)) {
                        switch (jobDate) {
                            // Requires a GsmLogs row for the line with NULL or 0 PROCESSTIME and
                            // operation code setOnline, cancelonline or pass, dated on the chosen
                            // day by the database clock. Cases 2 and 3 shift GETDATE() back one
                            // and two days.
                            case 1 ->
                                    subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = CT.GSMNO AND (GL.PROCESSTIME IS NULL OR GL.PROCESSTIME = 0) " +
                                            " AND GL.OPERATIONCODE IN ('setOnline', 'cancelonline', 'pass') AND CAST(GL.DATETIME AS DATE) = CAST(GETDATE() AS DATE)) "); //Bugün

                            case 2 ->
                                    subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = CT.GSMNO AND (GL.PROCESSTIME IS NULL OR GL.PROCESSTIME = 0) " +
                                            " AND GL.OPERATIONCODE IN ('setOnline', 'cancelonline', 'pass') AND CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -1, GETDATE()) AS DATE)) "); //dün
                            case 3 ->
                                    subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = CT.GSMNO AND (GL.PROCESSTIME IS NULL OR GL.PROCESSTIME = 0) " +
                                            " AND GL.OPERATIONCODE IN ('setOnline', 'cancelonline', 'pass') AND CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -2, GETDATE()) AS DATE)) "); //Önceki Gün
                            default -> {
                            }
                        }
                    } else if (processTypes.contains(2)) {  // if processtypes == 2,(3)
                        switch (jobDate) {
                            // The processType 2 variant requires PROCESSTIME above 0 and leaves
                            // pass out of the operation codes.
                            case 1 ->
                                    subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = CT.GSMNO AND GL.PROCESSTIME > 0 " +
                                            " AND GL.OPERATIONCODE IN ('setOnline', 'cancelonline') AND CAST(GL.DATETIME AS DATE) = CAST(GETDATE() AS DATE)) "); //Bugün Bolunen

                            case 2 ->
                                    subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = CT.GSMNO AND GL.PROCESSTIME > 0 " +
                                            " AND GL.OPERATIONCODE IN ('setOnline', 'cancelonline') AND CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -1, GETDATE()) AS DATE)) "); //dün Bolunen
                            case 3 ->
                                    subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = CT.GSMNO AND GL.PROCESSTIME > 0 " +
                                            " AND GL.OPERATIONCODE IN ('setOnline', 'cancelonline') AND CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -2, GETDATE()) AS DATE)) "); //Önceki Gün Bolunen
                            default -> {
                            }
                        }
                    }
                }
                // Each date adds at most one entry, so on the OR path the parentheses wrap a
                // single condition. Dates that produced nothing are skipped.
                if (!subConditions.isEmpty()) {
                    // processtypes içinde 0 varsa, tüm koşulları ayrı ayrı ekle
                    if (hasNotJobOrders) {
                        outerConditions.addAll(subConditions);
                    }
                    // Diğer durumlarda, alt koşulları OR ile birleştir ve bir grup olarak ekle
                    else {
                        outerConditions.add("(" + String.join(" OR ", subConditions) + ")");
                    }
                }
            }
            // Example: processTypes [1] with jobDates [1, 2] gives "((EXISTS … today …) OR (EXISTS
            // … yesterday …))". processTypes [0] with the same dates ANDs the two JOBORDERS
            // conditions instead.
            if (!outerConditions.isEmpty()) {
                if (addFirstAnd) {
                    condition.append(" AND ");
                }
                // 0 varsa " AND " kullan, yoksa " OR " kullan
                condition.append("(")
                        .append(String.join(hasNotJobOrders ? " AND " : " OR ", outerConditions))
                        .append(")");
                // The flag turns true only when a group was actually written, since unknown
                // jobDate values can leave outerConditions empty.
                addFirstAnd = true;
            }
        }
        return addFirstAnd;
    }

    /**
     * Filters on CT.TARIFFIDS, a comma-separated id list, with one parenthesised group per
     * TariffeValue. Groups are ORed, and every include and exclude term within a group is ANDed.
     * Each entry's includes and excludes must be non-null, as isEmpty is called on them directly.
     * Positive values test for that tariff id. Negative values test for a tariff of a package
     * type: -1000, -1010 and -1020 stand for fixed type sets, and any other -n for type n.
     */
    private static boolean clauseCurrentTariffValues(final CurrentUsageReportRequest request,
                                                     final StringBuilder condition,
                                                     boolean addFirstAND) {
        List<TariffeValue> tariffValuesList = request.getCurrentTariffValues();
        if (nonNull(tariffValuesList) && !tariffValuesList.isEmpty()) {
            condition.append(addFirstAND ? " AND " : ""); // Add `AND` only if needed
            condition.append(" (");
            boolean firstTariffValue = true; // Flag to track first condition in the list
            for (TariffeValue tariffValue : tariffValuesList) {
                // Add ` OR ` before every condition except the first
                if (!firstTariffValue) {
                    condition.append(" OR ");
                }
                boolean hasIncludes = !tariffValue.getIncludes().isEmpty();
                boolean hasExcludes = !tariffValue.getExcludes().isEmpty();

                condition.append("(");// Ensure each tariff condition is enclosed in parentheses

                if (hasIncludes) {
                    List<String> includeConditions = tariffValue.getIncludes().stream()
                            .map(value -> {
                                StringBuilder conditionInclude = new StringBuilder();
                                // cleanedValue is used only on the generic negative path, where -7
                                // becomes PACKAGETYPE IN (7).
                                int cleanedValue = Math.abs(value);
                                if (value < 0) {
                                    if (value == -1000) {
                                        // Package-type terms look for any Tariffs row whose id
                                        // occurs in CT.TARIFFIDS and whose PACKAGETYPE is in the
                                        // set. -1000 selects types 1, 2, 3 and 4, -1010 types 11,
                                        // 12, 3, 4, and -1020 types 21, 22, 3, 4.
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + CT.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append("1,2,3,4))");
                                    } else if (value == -1010) {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + CT.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append("11,12,3,4))");
                                    } else if (value == -1020) {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + CT.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append("21,22,3,4))");
                                    } else {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + CT.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append(cleanedValue).append("))");
                                    }

                                } else {
                                    // Both the id list and the id are wrapped in commas so only
                                    // whole ids match. For TARIFFIDS "12,45", id 45 tests
                                    // ",12,45," LIKE "%,45,%" and matches, while id 4 tests
                                    // "%,4,%" and does not.
                                    conditionInclude.append("  ',' + CT.TARIFFIDS + ','")
                                            .append(" LIKE '%,' + CAST(").append(value)
                                            .append(" AS VARCHAR) + ',%'");
                                }
                                return conditionInclude.toString();
                            })
                            .collect(Collectors.toList());
                    // Includes are ANDed, so a group with includes [12, 45] needs both ids on the
                    // line.
                    condition.append(String.join(" AND ", includeConditions));
                }

                if (hasIncludes && hasExcludes) {
                    condition.append(" AND ");
                }

                if (hasExcludes) {
                    List<String> excludeConditions = tariffValue.getExcludes().stream()
                            .map(value -> {
                                StringBuilder conditionExclude = new StringBuilder();
                                int cleanedValue = Math.abs(value);
                                // Excludes mirror the includes with NOT EXISTS and NOT LIKE: -1000
                                // removes lines holding any tariff of types 1 to 4, and 45 removes
                                // lines whose list contains 45.
                                if (value < 0) {
                                    // Negative values select package types
                                    switch (value) {
                                        case -1020 -> conditionExclude.append(" NOT EXISTS ")
                                                .append("(SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + CT.TARIFFIDS ")
                                                .append("+ ',' LIKE '%,' + ")
                                                .append("CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (21,22,3,4))");  //Fatura Tarifesi hariç
                                        case -1010 -> conditionExclude.append(" NOT EXISTS ")
                                                .append("(SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + CT.TARIFFIDS ")
                                                .append("+ ',' LIKE '%,' + ")
                                                .append("CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (11,12,3,4))");  //Faturası yatan hatta ikisi de varsa Seçenek 1e göre
                                        case -1000 -> conditionExclude.append(" NOT EXISTS ")
                                                .append("(SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + CT.TARIFFIDS ")
                                                .append("+ ',' LIKE '%,' + ")
                                                .append("CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (1,2,3,4))");    //Paket, TYD veya AYD var mı ikisi de varsa diye sorar
                                        default -> conditionExclude.append(" NOT EXISTS ")
                                                .append("(SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + CT.TARIFFIDS ")
                                                .append("+ ',' LIKE '%,' + ")
                                                .append("CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append(cleanedValue).append("))");
                                    }
                                } else {
                                    // Direct tariff ID value
                                    conditionExclude.append("  ',' + CT.TARIFFIDS + ','")
                                            .append(" NOT LIKE '%,' + CAST(").append(value)
                                            .append(" AS VARCHAR) + ',%'");
                                }
                                return conditionExclude.toString();
                            })
                            .collect(Collectors.toList());
                    condition.append(String.join(" AND ", excludeConditions));
                }

                condition.append(")"); // Close parentheses for the current tariffValue
                firstTariffValue = false; // Update flag after first iteration
            }

            // Closes the group list opened after the leading AND; two entries give " ((…) OR (…))
            // ".
            condition.append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Filters CT.TARIFFNAMES by display names. Each include is a TariffDetails id whose
     * DISPLAYNAME must occur anywhere in TARIFFNAMES, and each exclude one whose name must not.
     * Groups are ORed and terms within a group ANDed, as in clauseCurrentTariffValues. The match
     * is by substring, so the name "Plan A" also matches a line carrying "Plan AB".
     */
    private static boolean clauseCurrentPackageValues(final CurrentUsageReportRequest request,
                                                      final StringBuilder condition,
                                                      boolean addFirstAND) {
        List<TariffeValue> packageValuesList = request.getCurrentPackageValues();
        if (nonNull(packageValuesList) && !packageValuesList.isEmpty()) {
            condition.append(addFirstAND ? " AND " : ""); // Add `AND` only if needed
            condition.append(" (");
            boolean firstPackageValue = true; // Flag to track first condition in the list
            for (TariffeValue packageValue : packageValuesList) {
                // Add ` OR ` before every condition except the first
                if (!firstPackageValue) {
                    condition.append(" OR ");
                }
                boolean hasIncludes = !packageValue.getIncludes().isEmpty();
                boolean hasExcludes = !packageValue.getExcludes().isEmpty();

                condition.append("(");// Ensure each package condition is enclosed in parentheses

                if (hasIncludes) {
                    List<String> includeConditions = packageValue.getIncludes().stream()
                            .map(value -> {
                                StringBuilder conditionInclude = new StringBuilder();
                                // The id goes straight into a scalar subquery, so TariffDetails
                                // must hold at most one row per ID for the concatenation to
                                // evaluate.
                                conditionInclude.append("  CT.TARIFFNAMES LIKE '%' + ")
                                        .append("(SELECT DISPLAYNAME FROM TariffDetails ")
                                        .append("WHERE ID = ").append(value).append(") + '%'");
                                return conditionInclude.toString();
                            })
                            .collect(Collectors.toList());
                    condition.append(String.join(" AND ", includeConditions));
                }

                if (hasIncludes && hasExcludes) {
                    condition.append(" AND ");
                }

                if (hasExcludes) {
                    List<String> excludeConditions = packageValue.getExcludes().stream()
                            .map(value -> {
                                StringBuilder conditionExclude = new StringBuilder();
                                conditionExclude.append(" CT.TARIFFNAMES NOT LIKE '%' + ")
                                        .append("(SELECT DISPLAYNAME FROM TariffDetails ")
                                        .append("WHERE ID = ").append(value).append(") + '%'");
                                return conditionExclude.toString();
                            })
                            .collect(Collectors.toList());
                    condition.append(String.join(" AND ", excludeConditions));
                }

                condition.append(")"); // Close parentheses for the current packageValue
                firstPackageValue = false; // Update flag after first iteration
            }

            condition.append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Filters on L.TARIFFIDS with the same include and exclude rules as clauseCurrentTariffValues,
     * plus an optional count: the first element of the entry's count list, which must be non-null.
     * hasPackage is true when any include is negative, and it decides which count form applies.
     */
    private static boolean clauseTariffValues(final CurrentUsageReportRequest request,
                                              final StringBuilder condition,
                                              boolean addFirstAND) {
        List<TariffeValue> tariffValuesList = request.getTariffValues();
        if (nonNull(tariffValuesList) && !tariffValuesList.isEmpty()) {
            condition.append(addFirstAND ? " AND " : ""); // Add `AND` only if needed
            condition.append(" (");
            boolean firstTariffValue = true; // Flag to track first condition in the list
            for (TariffeValue tariffValue : tariffValuesList) {
                // Add ` OR ` before every condition except the first
                if (!firstTariffValue) {
                    condition.append(" OR ");
                }
                boolean hasIncludes = !tariffValue.getIncludes().isEmpty();
                boolean hasPackage = !tariffValue.getIncludes().isEmpty() && tariffValue.getIncludes().stream().anyMatch(value -> value < 0);
                boolean hasExcludes = !tariffValue.getExcludes().isEmpty();
                // Only the first count element is used; a group with no counts gets plain id and
                // package-type terms.
                boolean hasCount = !tariffValue.getCount().isEmpty();

                condition.append("(");// Ensure each tariff condition is enclosed in parentheses

                if (hasIncludes) {
                    List<String> includeConditions = tariffValue.getIncludes().stream()
                            .map(value -> {
                                StringBuilder conditionInclude = new StringBuilder();
                                int cleanedValue = Math.abs(value);
                                if (value < 0) {
                                    if (value == -1000) {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + L.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append("1,2,3,4))");
                                    } else if (value == -1010) {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + L.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append("11,12,3,4))");
                                    } else if (value == -1020) {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + L.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append("21,22,3,4))");
                                    } else {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + L.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append(cleanedValue).append("))");
                                    }
                                } else {
                                    // Direct tariff ID value
                                    conditionInclude.append("  ',' + L.TARIFFIDS + ','")
                                            .append(" LIKE '%,' + CAST(").append(value)
                                            .append(" AS VARCHAR) + ',%'");
                                }

                                // For a negative include with a count, the number of Tariffs rows
                                // in L.TARIFFIDS whose PACKAGETYPE equals the absolute value must
                                // equal the count. Include -7 with count [2] requires exactly two
                                // type-7 tariffs on the line.
                                if (hasCount && (value < 0) && hasPackage) {
                                    int countValue = tariffValue.getCount().get(0);
                                    conditionInclude.append(" AND (SELECT COUNT(*) FROM Tariffs T ")
                                            .append("WHERE ',' + L.TARIFFIDS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' ")
                                            .append("AND T.PACKAGETYPE = ").append(cleanedValue).append(") = ").append(countValue);
                                }

                                // For a positive include with a count, in a group with no negative
                                // include, the id list is split with STRING_SPLIT, joined to
                                // Tariffs of types 1 to 4, and the rows with that id are counted
                                // against the count. When negatives and positives are mixed, only
                                // the negatives get a count term, and an include of 0 gets
                                // neither.
                                if (hasCount && (value > 0) && !hasPackage) {
                                    int countValue = tariffValue.getCount().get(0); // Alınacak referans sayı
                                    conditionInclude
                                            .append(" AND EXISTS (")
                                            .append(" SELECT 1 FROM ")
                                            .append("( SELECT value AS TARIFFID FROM STRING_SPLIT(L.TARIFFIDS, ',') )");
                                    conditionInclude.append(" SplitTariff ")
                                            .append(" INNER JOIN Tariffs T ON T.ID = CAST(SplitTariff.TARIFFID AS INT) ")
                                            .append(" WHERE T.PACKAGETYPE IN (1, 2, 3, 4) ") // Paket, TYD, AYD, Fatura
                                            .append(" AND T.ID = ").append(value) // Tarife ID
                                            .append("HAVING COUNT(*) = ").append(countValue).append(")");
                                }
                                return conditionInclude.toString();
                            })
                            .collect(Collectors.toList());
                    condition.append(String.join(" AND ", includeConditions));
                }

                if (hasIncludes && hasExcludes) {
                    condition.append(" AND ");
                }

                // Excludes match clauseCurrentTariffValues except that they read L.TARIFFIDS, and
                // they never carry a count.
                if (hasExcludes) {
                    List<String> excludeConditions = tariffValue.getExcludes().stream()
                            .map(value -> {
                                StringBuilder conditionExclude = new StringBuilder();
                                int cleanedValue = Math.abs(value);
                                if (value < 0) {
                                    // Negative values select package types
                                    switch (value) {
                                        case -1020 -> conditionExclude.append(" NOT EXISTS ")
                                                .append("(SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + L.TARIFFIDS ")
                                                .append("+ ',' LIKE '%,' + ")
                                                .append("CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (21,22,3,4))");  //Fatura Tarifesi hariç
                                        case -1010 -> conditionExclude.append(" NOT EXISTS ")
                                                .append("(SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + L.TARIFFIDS ")
                                                .append("+ ',' LIKE '%,' + ")
                                                .append("CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (11,12,3,4))");  //Faturası yatan hatta ikisi de varsa Seçenek 1e göre
                                        case -1000 -> conditionExclude.append(" NOT EXISTS ")
                                                .append("(SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + L.TARIFFIDS ")
                                                .append("+ ',' LIKE '%,' + ")
                                                .append("CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (1,2,3,4))");    //Paket, TYD veya AYD var mı ikisi de varsa diye sorar
                                        default -> conditionExclude.append(" NOT EXISTS ")
                                                .append("(SELECT 1 FROM Tariffs T ")
                                                .append(" WHERE ',' + L.TARIFFIDS ")
                                                .append("+ ',' LIKE '%,' + ")
                                                .append("CAST(T.ID AS VARCHAR) + ',%' ")
                                                .append("AND PACKAGETYPE IN (")
                                                .append(cleanedValue).append("))");
                                    }
                                } else {
                                    // Direct tariff ID value
                                    conditionExclude.append("  ',' + L.TARIFFIDS + ','")
                                            .append(" NOT LIKE '%,' + CAST(").append(value)
                                            .append(" AS VARCHAR) + ',%'");
                                }
                                return conditionExclude.toString();
                            })
                            .collect(Collectors.toList());
                    condition.append(String.join(" AND ", excludeConditions));
                }

                condition.append(")"); // Close parentheses for the current tariffValue
                firstTariffValue = false; // Update flag after first iteration
            }

            condition.append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * A numeric bound is converted to MB with the request's data unit. A column label like
     * "[INT3]" set by the mapper is written as given through usageBound, like the voice bounds.
     */
    private static String internetBound(String value, String dataUnit, Integer floatingPoint) {
        // Accepts an optional minus, digits, an optional fraction and an optional E exponent.
        // "12", "-3.25" and "2E5" go to the unit conversion with 4 as the last argument. ".5",
        // "1e5" and "+1" fall through to usageBound, which rejects them too.
        return value.matches("-?\\d+(\\.\\d+)?(E-?\\d+)?") ? readableInternetSizeForMbDefaultValueFilter(Double.valueOf(value), dataUnit, floatingPoint) : usageBound(value);
    }

    /**
     * A usage bound is written into the SQL only as a number or as a column label such as
     * "[INT3]" or "[TOTALUSAGEVOICE]" set by the mapper. Any other text is refused.
     */
    private static String usageBound(String value) {
        // Allowed forms are the number syntax of internetBound, or brackets around uppercase
        // letters with optional trailing digits. "[INT3]" and "-40" pass, while "[int3]",
        // "[INT_3]" and "12 MB" throw IllegalArgumentException, which ends the whole build. A null
        // value fails on matches, so callers test nonNull first.
        if (!value.matches("-?\\d+(\\.\\d+)?(E-?\\d+)?|\\[[A-Z]+\\d*\\]")) {
            throw new IllegalArgumentException("Invalid usage bound value");
        }
        return value;
    }

    /**
     * Bounds on ENDOFINT, up to three AND-joined terms. Max and min go through internetBound, and
     * ISNULL reads a missing value as 0. So with a max of 0 or more, rows without ENDOFINT still
     * pass the max test. Example: int0Max "100" writes "(ISNULL(ENDOFINT, 0) <= " plus the
     * converted 100 plus ") ".
     */
    private static boolean clauseInternet0(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           boolean addFirstAND) {
        if (nonNull(request.getInt0Max())) {
            condition.append(addFirstAND ? " AND " : "");
            // ENDOFINT değeri null olduğunda 0 olarak kabul edilir.
            condition.append("(").append("ISNULL(ENDOFINT, 0) <= ")
                    .append(internetBound(request.getInt0Max(),
                            request.getDataUnit(),4)).append(") ");
            // The parameter is reassigned so the next term in this method, or the next helper,
            // gets its AND.
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt0Min())) {
            condition.append(addFirstAND ? " AND " : "");
            // ENDOFINT değeri null olduğunda 0 olarak kabul edilir.
            condition.append("(").append("ISNULL(ENDOFINT, 0) >= ")
                    .append(internetBound(request.getInt0Min(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        // int0X only has to be non-null; its value is never read. With it set, only NULL ENDOFINT
        // rows pass, and any max or min is then tested against 0 through ISNULL.
        if (nonNull(request.getInt0X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (ENDOFINT IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Range on INT1 with internetBound conversion. Unlike slot 0 there is no ISNULL, so a NULL
     * INT1 fails any max or min, as comparisons with NULL are not true. Example: int1Max "5" and
     * int1Min "1" write "( INT1 <= …) " then " AND ( INT1 >= …) " with the converted values.
     */
    private static boolean clauseInternet1(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           boolean addFirstAND) {
        if (nonNull(request.getInt1Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT1 <= ")
                    .append(internetBound(request.getInt1Max(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt1Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT1 >= ")
                    .append(internetBound(request.getInt1Min(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt1X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INT1 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same as clauseInternet1 for INT2. The data unit is read from the request on each call, so
     * all internet bounds of one request share it.
     */
    private static boolean clauseInternet2(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           boolean addFirstAND) {
        if (nonNull(request.getInt2Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT2 <= ")
                    .append(internetBound(request.getInt2Max(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt2Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT2 >= ")
                    .append(internetBound(request.getInt2Min(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt2X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INT2 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same pattern for INT3. Setting both min and max gives an inclusive range, since both terms
     * are AND-joined.
     */
    private static boolean clauseInternet3(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           boolean addFirstAND) {
        if (nonNull(request.getInt3Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT3 <= ")
                    .append(internetBound(request.getInt3Max(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt3Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT3 >= ")
                    .append(internetBound(request.getInt3Min(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt3X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INT3 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INT4 bounds, built like the other slots; a min above the max simply matches no rows.
     */
    private static boolean clauseInternet4(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           boolean addFirstAND) {
        if (nonNull(request.getInt4Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT4 <= ")
                    .append(internetBound(request.getInt4Max(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt4Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT4 >= ")
                    .append(internetBound(request.getInt4Min(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt4X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INT4 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INT5 bounds. The X flag adds an IS NULL term that is ANDed, not ORed, with any bound.
     */
    private static boolean clauseInternet5(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           boolean addFirstAND) {
        if (nonNull(request.getInt5Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT5 <= ")
                    .append(internetBound(request.getInt5Max(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt5Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT5 >= ")
                    .append(internetBound(request.getInt5Min(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt5X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INT5 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INT6 bounds, last of the internet slots in getWhereClause's chain.
     */
    private static boolean clauseInternet6(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           boolean addFirstAND) {
        if (nonNull(request.getInt6Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT6 <= ")
                    .append(internetBound(request.getInt6Max(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt6Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INT6 >= ")
                    .append(internetBound(request.getInt6Min(),
                            request.getDataUnit(),4)).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getInt6X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INT6 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Bounds on ENDOFVOICE pass through usageBound only, so numbers are compared as written, with
     * no unit conversion. voice0Max "30" writes "(ISNULL(ENDOFVOICE, 0) <= 30) ".
     */
    private static boolean clauseVoice0(final CurrentUsageReportRequest request,
                                        final StringBuilder condition,
                                        boolean addFirstAND) {
        if (nonNull(request.getVoice0Max())) {
            condition.append(addFirstAND ? " AND " : "");
            // ENDOFVOICE değeri null olduğunda 0 olarak kabul edilir.
            condition.append("(").append("ISNULL(ENDOFVOICE, 0) <= ").append(usageBound(request.getVoice0Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice0Min())) {
            condition.append(addFirstAND ? " AND " : "");
            // ENDOFVOICE değeri null olduğunda 0 olarak kabul edilir.
            condition.append("(").append("ISNULL(ENDOFVOICE, 0) >= ").append(usageBound(request.getVoice0Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice0X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (ENDOFVOICE IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * VOICE1 bounds without ISNULL, so NULL usage fails any numeric bound. voice1Min "10" writes
     * "( VOICE1 >= 10) ".
     */
    private static boolean clauseVoice1(final CurrentUsageReportRequest request,
                                        final StringBuilder condition,
                                        boolean addFirstAND) {
        if (nonNull(request.getVoice1Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE1 <= ").append(usageBound(request.getVoice1Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice1Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE1 >= ").append(usageBound(request.getVoice1Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice1X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (VOICE1 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * VOICE2 bounds; a bracketed label such as "[VOICE1]" compares two columns of the same row.
     */
    private static boolean clauseVoice2(final CurrentUsageReportRequest request,
                                        final StringBuilder condition,
                                        boolean addFirstAND) {
        if (nonNull(request.getVoice2Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE2 <= ").append(usageBound(request.getVoice2Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice2Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE2 >= ").append(usageBound(request.getVoice2Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice2X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (VOICE2 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * VOICE3 bounds, same three optional terms as the other voice slots.
     */
    private static boolean clauseVoice3(final CurrentUsageReportRequest request,
                                        final StringBuilder condition,
                                        boolean addFirstAND) {
        if (nonNull(request.getVoice3Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE3 <= ").append(usageBound(request.getVoice3Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice3Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE3 >= ").append(usageBound(request.getVoice3Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice3X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (VOICE3 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * VOICE4 bounds; an invalid bound text throws before anything of this slot is written.
     */
    private static boolean clauseVoice4(final CurrentUsageReportRequest request,
                                        final StringBuilder condition,
                                        boolean addFirstAND) {
        if (nonNull(request.getVoice4Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE4 <= ").append(usageBound(request.getVoice4Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice4Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE4 >= ").append(usageBound(request.getVoice4Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice4X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (VOICE4 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * VOICE5 bounds; max and min are each checked separately by usageBound.
     */
    private static boolean clauseVoice5(final CurrentUsageReportRequest request,
                                        final StringBuilder condition,
                                        boolean addFirstAND) {
        if (nonNull(request.getVoice5Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE5 <= ").append(usageBound(request.getVoice5Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice5Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE5 >= ").append(usageBound(request.getVoice5Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice5X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (VOICE5 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * VOICE6 bounds, last of the voice slots.
     */
    private static boolean clauseVoice6(final CurrentUsageReportRequest request,
                                        final StringBuilder condition,
                                        boolean addFirstAND) {
        if (nonNull(request.getVoice6Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE6 <= ").append(usageBound(request.getVoice6Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice6Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" VOICE6 >= ").append(usageBound(request.getVoice6Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getVoice6X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (VOICE6 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Bounds on ENDOFSMS, with ISNULL reading a missing count as 0. sms0Min "1" therefore drops
     * rows whose ENDOFSMS is NULL, since 0 >= 1 is false.
     */
    private static boolean clauseSms0(final CurrentUsageReportRequest request,
                                      final StringBuilder condition,
                                      boolean addFirstAND) {
        if (nonNull(request.getSms0Max())) {
            condition.append(addFirstAND ? " AND " : "");
            // ENDOFSMS değeri null olduğunda 0 olarak kabul edilir.
            condition.append("(").append("ISNULL(ENDOFSMS, 0) <= ").append(usageBound(request.getSms0Max())).append(") ");
            addFirstAND = Boolean.TRUE;

        }
        if (nonNull(request.getSms0Min())) {
            condition.append(addFirstAND ? " AND " : "");
            // ENDOFSMS değeri null olduğunda 0 olarak kabul edilir.
            condition.append("(").append("ISNULL(ENDOFSMS, 0) >= ").append(usageBound(request.getSms0Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms0X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (ENDOFSMS IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * SMS1 bounds, compared as given. sms1Max "0" keeps only rows with SMS1 at 0 or below.
     */
    private static boolean clauseSms1(final CurrentUsageReportRequest request,
                                      final StringBuilder condition,
                                      boolean addFirstAND) {
        if (nonNull(request.getSms1Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS1 <= ").append(usageBound(request.getSms1Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms1Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS1 >= ").append(usageBound(request.getSms1Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms1X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (SMS1 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * SMS2 bounds, same construction as SMS1.
     */
    private static boolean clauseSms2(final CurrentUsageReportRequest request,
                                      final StringBuilder condition,
                                      boolean addFirstAND) {
        if (nonNull(request.getSms2Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS2 <= ").append(usageBound(request.getSms2Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms2Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS2 >= ").append(usageBound(request.getSms2Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms2X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (SMS2 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * SMS3 bounds; the X term alone keeps rows where SMS3 is NULL.
     */
    private static boolean clauseSms3(final CurrentUsageReportRequest request,
                                      final StringBuilder condition,
                                      boolean addFirstAND) {
        if (nonNull(request.getSms3Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS3 <= ").append(usageBound(request.getSms3Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms3Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS3 >= ").append(usageBound(request.getSms3Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms3X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (SMS3 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * SMS4 bounds, each term wrapped in its own parentheses.
     */
    private static boolean clauseSms4(final CurrentUsageReportRequest request,
                                      final StringBuilder condition,
                                      boolean addFirstAND) {
        if (nonNull(request.getSms4Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS4 <= ").append(usageBound(request.getSms4Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms4Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS4 >= ").append(usageBound(request.getSms4Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms4X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (SMS4 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * SMS5 bounds, built like the other SMS slots.
     */
    private static boolean clauseSms5(final CurrentUsageReportRequest request,
                                      final StringBuilder condition,
                                      boolean addFirstAND) {
        if (nonNull(request.getSms5Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS5 <= ").append(usageBound(request.getSms5Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms5Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS5 >= ").append(usageBound(request.getSms5Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms5X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (SMS5 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * SMS6 bounds, last SMS slot in the chain.
     */
    private static boolean clauseSms6(final CurrentUsageReportRequest request,
                                      final StringBuilder condition,
                                      boolean addFirstAND) {
        if (nonNull(request.getSms6Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS6 <= ").append(usageBound(request.getSms6Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms6Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" SMS6 >= ").append(usageBound(request.getSms6Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getSms6X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (SMS6 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Bounds on ENDOFINTL, with ISNULL reading a missing value as 0, as in the other end-of-usage
     * helpers.
     */
    private static boolean clauseInternational0(final CurrentUsageReportRequest request,
                                                final StringBuilder condition,
                                                boolean addFirstAND) {
        if (nonNull(request.getIntl0Max())) {
            condition.append(addFirstAND ? " AND " : "");
            // ENDOFINTL değeri null olduğunda 0 olarak kabul edilir.
            condition.append("(").append("ISNULL(ENDOFINTL, 0) <= ").append(usageBound(request.getIntl0Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl0Min())) {
            condition.append(addFirstAND ? " AND " : "");
            // ENDOFINTL değeri null olduğunda 0 olarak kabul edilir.
            condition.append("(").append("ISNULL(ENDOFINTL, 0) >= ").append(usageBound(request.getIntl0Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl0X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (ENDOFINTL IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INTL1 bounds without ISNULL. intl1Max "2.5" writes "( INTL1 <= 2.5) ".
     */
    private static boolean clauseInternational1(final CurrentUsageReportRequest request,
                                                final StringBuilder condition,
                                                boolean addFirstAND) {
        if (nonNull(request.getIntl1Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL1 <= ").append(usageBound(request.getIntl1Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl1Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL1 >= ").append(usageBound(request.getIntl1Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl1X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INTL1 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INTL2 bounds, same construction as INTL1.
     */
    private static boolean clauseInternational2(final CurrentUsageReportRequest request,
                                                final StringBuilder condition,
                                                boolean addFirstAND) {
        if (nonNull(request.getIntl2Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL2 <= ").append(usageBound(request.getIntl2Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl2Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL2 >= ").append(usageBound(request.getIntl2Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl2X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INTL2 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INTL3 bounds; number and label forms are accepted as in usageBound.
     */
    private static boolean clauseInternational3(final CurrentUsageReportRequest request,
                                                final StringBuilder condition,
                                                boolean addFirstAND) {
        if (nonNull(request.getIntl3Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL3 <= ").append(usageBound(request.getIntl3Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl3Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL3 >= ").append(usageBound(request.getIntl3Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl3X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INTL3 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INTL4 bounds, three optional AND-joined terms.
     */
    private static boolean clauseInternational4(final CurrentUsageReportRequest request,
                                                final StringBuilder condition,
                                                boolean addFirstAND) {
        if (nonNull(request.getIntl4Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL4 <= ").append(usageBound(request.getIntl4Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl4Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL4 >= ").append(usageBound(request.getIntl4Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl4X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INTL4 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INTL5 bounds, built like the other international slots.
     */
    private static boolean clauseInternational5(final CurrentUsageReportRequest request,
                                                final StringBuilder condition,
                                                boolean addFirstAND) {
        if (nonNull(request.getIntl5Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL5 <= ").append(usageBound(request.getIntl5Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl5Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL5 >= ").append(usageBound(request.getIntl5Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl5X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INTL5 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * INTL6 bounds, the last helper before the AllGSMLines subquery.
     */
    private static boolean clauseInternational6(final CurrentUsageReportRequest request,
                                                final StringBuilder condition,
                                                boolean addFirstAND) {
        if (nonNull(request.getIntl6Max())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL6 <= ").append(usageBound(request.getIntl6Max())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl6Min())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append(" INTL6 >= ").append(usageBound(request.getIntl6Min())).append(") ");
            addFirstAND = Boolean.TRUE;
        }
        if (nonNull(request.getIntl6X())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (INTL6 IS NULL)");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Builds AllGSMLines NOTES terms into the builder handed over by allGsmLinesClauses, with
     * entries passed through replaceParams. Positive entries are ORed, and negated ones are ANDed
     * and also accept NULL or empty notes. The two groups are then ANDed. Example: ["*a*", "!*b*"]
     * gives "(((AGL.NOTES LIKE '%a%' …) ) AND ((AGL.NOTES NOT LIKE '%b%' … OR AGL.NOTES ='') )) ".
     */
    private static boolean clauseGsmNotes(final CurrentUsageReportRequest request,
                                          final StringBuilder condition,
                                          final boolean addFirtANDForGsmLineClauses) {
        if (!CollectionUtils.isEmpty(request.getGsmNotes())) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();
            condition.append(addFirtANDForGsmLineClauses ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getGsmNotes().size(); i++) {
                // negation params
                if (request.getGsmNotes().get(i).startsWith("!")) {
                    excluded.append("(AGL.NOTES NOT LIKE '")
                            .append(replaceParams(request.getGsmNotes().get(i).substring(1)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR AGL.NOTES IS NULL OR AGL.NOTES ='') AND ");
                }
                // non negation params
                else {
                    included.append("(AGL.NOTES LIKE '").append(replaceParams(request.getGsmNotes().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            if (included.length() > 0) {
                // Cuts three characters of the trailing " OR ", leaving one space: "(A) OR "
                // becomes "(A) ".
                included.setLength(included.length() - 3);
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }
            if (excluded.length() > 0) {
                if (included.length() > 0) {
                    condition.append(" AND ");
                }
                // Cuts four characters of the trailing " AND ", again leaving one space.
                excluded.setLength(excluded.length() - 4);
                excluded.insert(0, "(");
                excluded.append(")");
                condition.append(excluded);
            }
            condition.append(") ");
            return true;
        }
        return addFirtANDForGsmLineClauses;
    }

    /**
     * Checks bit masks on CT.PERMANENTTYPES. permanent 6 writes (CT.PERMANENTTYPES & 6 = 6), true
     * only when bits 2 and 4 are both set. excludePermanent 1 writes (CT.PERMANENTTYPES & 1 = 0).
     * Both may be given and are AND-joined. A permanent of 0 makes its test true for any non-null
     * column value.
     */
    private static boolean clausePermanent(final CurrentUsageReportRequest request,
                                           final StringBuilder condition,
                                           boolean addFirstAnd) {
        if (request.getPermanent() != null) {
            // PERMANENTTYPES sütunu ile kullanıcı tarafından belirlenen maske değerini bitwise AND işlemine tabi tutuyoruz.
            // (PERMANENTTYPES & <permanent_value>) sonucu, <permanent_value> ile eşleşen değerin olup olmadığını döner.
            condition.append(addFirstAnd ? " AND " : "");
            condition.append("(CT.PERMANENTTYPES & ").append(request.getPermanent())
                    .append(" = ").append(request.getPermanent()).append(")");
            addFirstAnd = true;
        }
        if (request.getExcludePermanent() != null) {
            // PERMANENTTYPES sütunu ile hariç tutulacak değeri bitwise AND işlemine tabi tutuyoruz.
            // (PERMANENTTYPES & <excludePermanent_value>) sonucu 0 olmalıdır, yani bu değere sahip olunmamalıdır.
            condition.append(addFirstAnd ? " AND " : "");
            condition.append("(CT.PERMANENTTYPES & ")
                    .append(request.getExcludePermanent()).append(" = 0)");
            addFirstAnd = true;
        }
        return addFirstAnd;
    }

    // Converts wildcards ('*' to '%', '?' to '_') and escapes single quotes
    protected static String replaceParams(final String value) {
        // A null value gives an empty string. Trimming comes first, so " a*b? " becomes "a%b_",
        // and "it's" becomes "it''s". Literal % and _ in the input stay wildcards.
        String newValue = "";
        if (nonNull(value)) {
            newValue = value.trim().replace("*", "%").replace("?", "_").replace("'", "''");
        }
        return newValue;
    }

    /**
     * Adds offset days (0, -1 or -2 from the callers) to the current date in the system default
     * time zone. It formats the result as a two-digit day, a dot and a two-digit month, with no
     * year, matching the text searched for inside parentheses in JOBORDERS.
     */
    private static String getFormattedDate(final int offset) {
        LocalDate date = LocalDate.now().plusDays(offset);
        return date.format(DateTimeFormatter.ofPattern("dd.MM"));
    }
}
