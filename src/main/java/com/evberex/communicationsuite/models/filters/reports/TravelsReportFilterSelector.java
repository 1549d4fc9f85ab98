/*
 * Turns the filter fields of an OrganizationGsm request into SQL Server WHERE-clause text for
 * travel reports. getClauseString and getClauseTravelDay each seed a StringBuilder with a leading
 * keyword. Each then passes that builder and a running boolean through a fixed chain of clause
 * methods. A clause method appends its fragment only when its request field is set, writes " AND "
 * first only when the boolean says an earlier fragment exists, and returns the updated boolean.
 * Values are written into the SQL text directly, after quote doubling, wildcard mapping or numeric
 * parsing chosen per filter. The fragments use table aliases and columns (U, t, C, AL, b, T,
 * BILLINGDATE, TCELLBILLDAY and others) that the caller's query must provide.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring registers this class as a bean. It has no fields, so each result depends only on the
 * request passed in and on the current date read from the JVM and from the database's GETDATE().
 */
@Component
public class TravelsReportFilterSelector {

    /**
     * Builds the general report filter. With travelInfo true the text starts with " AND ", so it
     * can extend a WHERE the caller already wrote; otherwise it starts with " WHERE ". The flag
     * starts false, so the first fragment is joined straight to that keyword and each later one
     * gets its own " AND ". Example: users [5,7] and loggedIn 1 give " WHERE (U.USERID IN (5,7))
     * AND U.USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)".
     */
    public StringBuilder getClauseString(OrganizationGsm request, boolean travelInfo) {
        // The same two seed strings are compared again at the end to detect an empty result, so
        // both places must stay in step.
        StringBuilder condition = new StringBuilder(travelInfo ? " AND " : " WHERE ");
        boolean addFirstAnd = false;

        // The call order only fixes the order of the fragments, because every fragment is joined
        // with AND. Each method must receive the flag returned by the one before it, though, or a
        // fragment is appended without its AND.
        addFirstAnd = clauseUsers(request, condition, addFirstAnd);

        addFirstAnd = clauseDepartments(request, condition, addFirstAnd);

        addFirstAnd = clauseCompanies(request, condition, addFirstAnd);

        addFirstAnd = clauseSites(request, condition, addFirstAnd);

        addFirstAnd = clauseCompanySrc(request, condition, addFirstAnd);

        addFirstAnd = clauseSiteSrc(request, condition, addFirstAnd);

        addFirstAnd = clauseDepartmentSrc(request, condition, addFirstAnd);

        addFirstAnd = clauseUserSrc(request, condition, addFirstAnd);

        addFirstAnd = clauseNotes(request, condition, addFirstAnd);

        // This call rewrites entries of request.getRecordNumbers() that start with "!?", so the
        // request leaves this method changed.
        addFirstAnd = clauseRecordNumber(request, condition, addFirstAnd);

        addFirstAnd = clauseUserTitle(request, condition, addFirstAnd);

        addFirstAnd = clauseUsername(request, condition, addFirstAnd);

        addFirstAnd = clauseLoggedIn(request, condition, addFirstAnd);

        addFirstAnd = clauseDefaultBossId(request, condition, addFirstAnd);

        addFirstAnd = clauseUserTypes(request, condition, addFirstAnd);

        addFirstAnd = clauseSubscribers(request, condition, addFirstAnd);

        addFirstAnd = clauseDateTimeForRegistration(request, condition, addFirstAnd);

        addFirstAnd = clauseDateRangesForRegistration(request, condition, addFirstAnd);

        addFirstAnd = clauseDateTimeForReturn(request, condition, addFirstAnd);

        addFirstAnd = clauseDateRangesForReturn(request, condition, addFirstAnd);

        addFirstAnd = clauseBeginningLastBillingPeriodForReturn(request, condition, addFirstAnd);

        addFirstAnd = clauseLastBillingPeriodForReturn(request, condition, addFirstAnd);

        addFirstAnd = clausePreviousBillingPeriodForReturn(request, condition, addFirstAnd);

        addFirstAnd = clauseNextBillingPeriodForReturn(request, condition, addFirstAnd);

        addFirstAnd = clauseDateTimeForDeparture(request, condition, addFirstAnd);

        addFirstAnd = clauseDateRangesForDeparture(request, condition, addFirstAnd);

        addFirstAnd = clauseBeginningLastBillingPeriodForDeparture(request, condition, addFirstAnd);

        addFirstAnd = clauseLastBillingPeriodForDeparture(request, condition, addFirstAnd);

        addFirstAnd = clausePreviousBillingPeriodForDeparture(request, condition, addFirstAnd);

        addFirstAnd = clauseNextBillingPeriodForDeparture(request, condition, addFirstAnd);

        addFirstAnd = clauseDestination(request, condition, addFirstAnd);

        addFirstAnd = clauseGsm(request, condition, addFirstAnd);

        addFirstAnd = clauseOperator(request, condition, addFirstAnd);

        addFirstAnd = clauseNote(request, condition, addFirstAnd);

        addFirstAnd = clauseLineType(request, condition, addFirstAnd);

        addFirstAnd = clauseCurrentTariffValues(request, condition, addFirstAnd);

        // clauseProcessType runs after this call and also reads processType. A 0 there only takes
        // clauseProcessType's JOBORDERS branch when orderedTariffs is null; otherwise the 0 only
        // inverts the tests built here.
        addFirstAnd = clauseOrderedTariffs(request, condition, addFirstAnd);

        addFirstAnd = clauseProcessType(request, condition, addFirstAnd);

        addFirstAnd = clauseSearchText(request, condition, addFirstAnd);

        // Finding only the seed text means no clause method wrote anything. The caller then gets
        // an empty builder instead of a bare WHERE or AND.
        if (condition.toString().equals(travelInfo ? " AND " : " WHERE ")) {
            return new StringBuilder();
        }
        return condition;
    }

    /**
     * Builds the separate day-count filter, always seeded with " WHERE ", from the travel-day,
     * after-bill, before-bill and days-left fields. Its fragments use unqualified STARTDATE,
     * ENDDATE, BILLINGDATE, STATUSVALUE, TCELLBILLDAY and DAYSLEFT plus the alias b, so the query
     * it is appended to must expose those names.
     */
    public StringBuilder getClauseTravelDay(OrganizationGsm request) {
        StringBuilder condition = new StringBuilder(" WHERE ");
        boolean addFirstAnd = false;

        addFirstAnd = clauseTravelDay(request, condition, addFirstAnd);

        addFirstAnd = clauseDaysAfterBill(request, condition, addFirstAnd);

        addFirstAnd = clauseDaysBeforeBill(request, condition, addFirstAnd);

        addFirstAnd = clauseDaysLeft(request, condition, addFirstAnd);

        // As in getClauseString, an empty builder lets callers append the result without checking
        // it first.
        if (condition.toString().equals(" WHERE ")) {
            return new StringBuilder();
        }
        return condition;
    }

    /**
     * Adds an IN list over U.USERID. The elements are written with their toString form and no
     * quotes, so they must be numeric IDs; [3,9] becomes "(U.USERID IN (3,9)) ". A null or empty
     * list leaves both the text and the flag untouched.
     */
    private static boolean clauseUsers(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("U.USERID IN (");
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
     * Same shape as clauseUsers for U.DEFAULTDEPARTMENTID, appending the elements straight into
     * the condition instead of a side buffer; [4] yields "(U.DEFAULTDEPARTMENTID IN (4)) ".
     */
    private static boolean clauseDepartments(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.DEFAULTDEPARTMENTID IN (");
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
     * Filters on the JSON array held in t.NOTES. travelNotes is one comma-separated string, and
     * each trimmed piece becomes an EXISTS over OPENJSON that compares each element's note
     * property with an accent- and case-insensitive LIKE. Pieces starting with "!" become NOT
     * EXISTS. Includes are ORed, excludes are ANDed, and the two groups are ANDed, so
     * "trip*,!cancel*" keeps rows that have some note starting "trip" and none starting "cancel".
     */
    private static boolean clauseNote(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!StringUtils.isEmpty(request.getTravelNotes())) {
            // String.split keeps empty pieces between commas but drops trailing ones. "a,,b"
            // therefore yields a middle "" that becomes LIKE '' and only matches an empty note.
            String[] noteFilters = request.getTravelNotes().split(",");
            StringBuilder includes = new StringBuilder();
            StringBuilder excludes = new StringBuilder();

            for (int i = 0; i < noteFilters.length; i++) {
                String filter = noteFilters[i].trim();
                boolean isExcluded = filter.startsWith("!");

                // OPENJSON with a WITH schema exposes each array element's note as an
                // NVARCHAR(MAX) column under the alias json_notes. The EXISTS passes when at least
                // one element matches.
                StringBuilder jsonQuery = new StringBuilder("EXISTS (SELECT 1 FROM OPENJSON(t.NOTES) ");
                jsonQuery.append("WITH (note NVARCHAR(MAX) '$.note') AS json_notes WHERE ");
                // The "!" is cut off first, then replaceParams runs (trim, * to %, ? to _), then
                // quotes are doubled; "!o'k*" becomes LIKE 'o''k%'.
                jsonQuery.append("(json_notes.note LIKE ").append("'" + replaceParams(filter.substring(isExcluded ? 1 : 0))
                        .replaceAll("'", "''") + "' COLLATE SQL_Latin1_General_CP1_CI_AI)");
                jsonQuery.append(")");

                if (isExcluded) {
                    if (excludes.length() > 0) {
                        excludes.append(" AND ");
                    }
                    excludes.append("NOT ").append(jsonQuery);
                } else {
                    if (includes.length() > 0) {
                        includes.append(" OR ");
                    }
                    includes.append(jsonQuery);
                }
            }

            // Within this class condition always holds at least its seed keyword here, so the
            // length test never blocks the AND and the flag alone decides.
            if (condition.length() > 0 && addFirstAND) {
                condition.append(" AND ");
            }

            // The outer parentheses keep the ORed include group from binding with neighbouring
            // fragments. With only excludes the text is "((NOT EXISTS (...) AND NOT EXISTS (...)))
            // ".
            condition.append("(");
            if (includes.length() > 0) {
                condition.append("(").append(includes).append(")");
            }
            if (includes.length() > 0 && excludes.length() > 0) {
                condition.append(" AND ");
            }
            if (excludes.length() > 0) {
                condition.append("(").append(excludes).append(")");
            }

            condition.append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Matches t.COMPANYID against unquoted company IDs. Unlike the user, department and site lists
     * it has no surrounding parentheses; none are needed because the fragment contains no OR.
     */
    private static boolean clauseCompanies(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" t.COMPANYID IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getCompanies().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same shape as clauseDepartments, for U.DEFAULTSITEID.
     */
    private static boolean clauseSites(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.DEFAULTSITEID IN (");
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
     * Turns free-text company searches into a subquery over COMPANY. Each entry is a pattern,
     * optionally prefixed with "!" for negation. Ordinary patterns go to
     * CallListFilterSelectorNuxt's like and not-like helpers with COMPANYNAME and COMPANYCODE.
     * Keyword forms built on "fatura", "şirket"/"sirket"/"comp", "yaklaşan", "geçen" and "bugün"
     * become TCELLBILLDAY tests instead. The name/code part and the TCELLBILLDAY part are ORed
     * inside the subquery, and any negated entry also lets rows with a NULL t.COMPANYID through.
     */
    private static boolean clauseCompanySrc(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(t.COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");
            // All three buffers start with "(", so length() > 1 is the "something was added" test
            // throughout this method, and the closing ")" is only appended when it holds.
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder tcellBillDayCondition = new StringBuilder("(");

            for (String src : request.getCompanySrc()) {
                boolean isNegation = src.startsWith("!");
                String normalizedSrc = isNegation ? src.substring(1) : src;

                if (isNegation) {
                    // A negated entry skips the name/code helper when it has one of the bill-day
                    // keyword forms, since those are written as TCELLBILLDAY tests below. The
                    // first pattern is tested on the lower-cased text but the two digit patterns
                    // on the text as given. A non-negated entry always reaches the like helper,
                    // keyword form or not.
                    if (!normalizedSrc.toLowerCase().matches("fatura.*(yaklaşan|geçen).*")
                            && !normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")
                            && !normalizedSrc.matches("fatura.*\\d{1,2}.*")) {
                        // The helper receives src with its leading "!" still in place, not
                        // normalizedSrc.
                        CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                    }
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                }

                // The digit forms are checked first and so win over the yaklaşan, geçen and bugün
                // forms: "fatura 3 yaklaşan" is read as bill day 3. matches() is anchored and case
                // sensitive, so "15 şirket" qualifies while "x 15 şirket" and "Fatura 15" produce
                // no bill-day test.
                if (normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*") ||
                    normalizedSrc.matches("fatura.*\\d{1,2}.*")) {

                    String billDay;
                    if (normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")) {
                        // Splitting on runs of non-digits leaves the whole leading digit run as
                        // element 0: "15 şirket" gives "15".
                        billDay = normalizedSrc.split("\\D+")[0];
                    } else {
                        // The replacement keeps the first one- or two-digit group after the word:
                        // "fatura günü 7" gives "7".
                        billDay = normalizedSrc.replaceAll(".*fatura.*?(\\d{1,2}).*", "$1");
                    }
                    // A separator is added only when a test is already present, judged by the "("
                    // seed length. The tests are ORed, so "15 şirket" and "20 şirket" together
                    // select bill day 15 or 20.
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation) {
                        // A negated bill-day form is written as NOT (...) inside the same OR
                        // group.
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY = ").append(billDay).append(") ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY = ").append(billDay);
                    }
                } else if (normalizedSrc.toLowerCase().matches("fatura.*yaklaşan.*")) {
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation) {
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5) ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5 ");
                    }
                } else if (normalizedSrc.toLowerCase().matches("fatura.*geçen.*")) {
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }
                    if (isNegation) {
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE())) ");
                    } else {
                        tcellBillDayCondition.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE()) ");
                    }
                } else if (normalizedSrc.toLowerCase().matches("(?=.*fatura)(?=.*bug[uü]n).*")) {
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

            // When both name/code groups exist they are ANDed; with only one, it is appended
            // alone. Either way the result sits inside the "WHERE ( " opened above.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else {
                if (likeCondition.length() > 1) {
                    likeCondition.append(")");
                    condition.append(likeCondition);
                }
                if (notLikeCondition.length() > 1) {
                    notLikeCondition.append(")");
                    condition.append(notLikeCondition);
                }
            }

            // Whichever group was written already carries its closing ")", so length() > 1 still
            // tells whether it was used.
            boolean hasLikeOrNotLike = likeCondition.length() > 1 || notLikeCondition.length() > 1;

            if (tcellBillDayCondition.length() > 1) {
                tcellBillDayCondition.append(")");
                // The bill-day group is ORed after the name/code groups, giving "(...) OR (
                // TCELLBILLDAY = 15)" inside the subquery's WHERE, or stands alone when there were
                // none.
                condition.append(hasLikeOrNotLike ? " OR " : "").append(tcellBillDayCondition);
            }
            // Closes the subquery's WHERE and the IN list. The outer "(" opened first is closed
            // only after the optional NULL test.
            condition.append(")) ");

            // A single negated entry anywhere in the list is enough to keep travels with no
            // company. A NULL COMPANYID can never satisfy the IN subquery, so those rows need this
            // separate test.
            if (request.getCompanySrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR t.COMPANYID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Site counterpart of clauseCompanySrc without the bill-day keywords. Each entry, "!"
     * included, goes to FilterSelector's like or not-like helper for SITENAME and SITECODE, with
     * false where the company version passes true. A negated entry adds t.SITEID IS NULL.
     */
    private static boolean clauseSiteSrc(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(t.SITEID IN ( SELECT SITEID FROM Sites WHERE ( ");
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
            } else {
                if (likeCondition.length() > 1) {
                    likeCondition.append(")");
                    condition.append(likeCondition);
                }
                if (notLikeCondition.length() > 1) {
                    notLikeCondition.append(")");
                    condition.append(notLikeCondition);
                }
            }
            condition.append(")) ");

            if (request.getSiteSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR t.SITEID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same structure for DEPARTMENT: entries are matched on DEPARTMENTNAME and DEPARTMENTCODE, and
     * a NULL t.DEPARTMENTID is admitted when any entry is negated.
     */
    private static boolean clauseDepartmentSrc(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (t.DEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");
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
            } else {
                if (likeCondition.length() > 1) {
                    likeCondition.append(")");
                    condition.append(likeCondition);
                }
                if (notLikeCondition.length() > 1) {
                    notLikeCondition.append(")");
                    condition.append(notLikeCondition);
                }
            }
            condition.append(")) ");

            if (request.getDepartmentSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR t.DEPARTMENTID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * User counterpart that writes the FIRSTNAME tests itself instead of calling a helper. Plain
     * entries are ORed as LIKE and negated entries ANDed as NOT LIKE, both accent- and
     * case-insensitive through SQL_Latin1_General_CP1_CI_AI. Entries only get quote doubling, not
     * replaceParams, so "*" and "?" reach SQL unchanged and callers must send % and _ themselves.
     */
    private static boolean clauseUserSrc(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(t.USERID IN ( SELECT USERID FROM USERS WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    // Reassigning the loop variable changes only the local copy; the request list
                    // is not modified here, unlike in clauseRecordNumber.
                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(escapeLiteral(src)).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // '_%' and '%_' match every name with at least one character, so NOT LIKE on
                    // them would drop every user with a first name. The extra USERID = 0 test
                    // keeps the row with USERID 0 in that case. The check uses the stripped text
                    // while the LIKE uses the text as given.
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
                        notLikeCondition.append(" OR USERID = 0 ");
                    }
                    notLikeCondition.append(") ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("FIRSTNAME LIKE '").append(escapeLiteral(src)).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else {
                if (likeCondition.length() > 1) {
                    likeCondition.append(")");
                    condition.append(likeCondition);
                }
                if (notLikeCondition.length() > 1) {
                    notLikeCondition.append(")");
                    condition.append(notLikeCondition);
                }
            }
            condition.append(")) ");

            if (request.getUserSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR t.USERID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Delegates to setWhereSearchClause and appends only a non-blank result. Input that reduces to
     * nothing, such as "0", therefore leaves the flag as it was.
     */
    private boolean clauseSearchText(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!StringUtils.isBlank(request.getSearch())) {
            String searchClause = setWhereSearchClause(request.getSearch());
            if (StringUtils.isNotBlank(searchClause)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(searchClause);
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Filters U.NOTES with a list of patterns. Included patterns are ORed and "!" patterns ANDed,
     * and an exclusion also passes rows whose notes are NULL or empty. Each pattern goes through
     * replaceParams and then quote doubling.
     */
    private boolean clauseNotes(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNotes())) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");

            for (int i = 0; i < request.getUserNotes().size(); i++) {
                if (request.getUserNotes().get(i).startsWith("!")) {
                    excluded.append("(U.NOTES NOT LIKE '")
                            .append(escapeLiteral(replaceParams(request.getUserNotes().get(i).substring(1))))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR U.NOTES IS NULL OR U.NOTES ='') AND ");
                } else {
                    included.append("(U.NOTES LIKE '")
                            .append(escapeLiteral(replaceParams(request.getUserNotes().get(i))))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }

            // Each included piece ends in ") OR ", so cutting three characters removes the
            // trailing "OR " and leaves ") ". ["a*","b"] gives "((U.NOTES LIKE 'a%' COLLATE ...)
            // OR (U.NOTES LIKE 'b' COLLATE ...) )".
            if (included.length() > 0) {
                included.setLength(included.length() - 3);
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }

            if (excluded.length() > 0) {
                if (included.length() > 0) {
                    condition.append(" AND ");
                }
                // Excluded pieces end in ") AND ", so four characters are cut here.
                excluded.setLength(excluded.length() - 4);
                excluded.insert(0, "(");
                excluded.append(")");
                condition.append(excluded);
            }

            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches U.USERID against users whose EMPLOYEERECORDNUMBER fits the patterns. Plain patterns
     * are ORed with LIKE and "!" patterns ANDed with NOT LIKE, both after replaceParams and quote
     * doubling. The "((" before SELECT pairs with the final ")))" together with the "(" written
     * first.
     */
    private static boolean clauseRecordNumber(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            condition.append(addFirstAND ? " AND (" : "(");
            condition.append("U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                // An entry starting with "!?" after stripping loses its first character in the
                // request list itself. "!?12" is stored back as "?12", then treated as a plain
                // pattern and becomes LIKE '_12'. The list must therefore be modifiable, and a
                // later call with the same request sees the rewritten value.
                if (request.getRecordNumbers().get(i).strip().startsWith("!?")) {
                    request.getRecordNumbers().set(i, request.getRecordNumbers().get(i).substring(1));
                }
                if (request.getRecordNumbers().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append("u2.EMPLOYEERECORDNUMBER NOT LIKE '")
                            .append(escapeLiteral(replaceParams(request.getRecordNumbers().get(i).substring(1))))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("u2.EMPLOYEERECORDNUMBER LIKE '")
                            .append(escapeLiteral(replaceParams(request.getRecordNumbers().get(i))))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else {
                if (likeCondition.length() > 1) {
                    likeCondition.append(")");
                    condition.append(likeCondition);
                }
                if (notLikeCondition.length() > 1) {
                    notLikeCondition.append(")");
                    condition.append(notLikeCondition);
                }
            }
            condition.append("))) ");

            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same shape for u2.TITLE. An exclusion also keeps users whose TITLE is NULL, and the
     * collation is applied to the column before NOT LIKE.
     */
    private static boolean clauseUserTitle(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getTitles())) {
            condition.append(addFirstAND ? " AND (" : "(");
            condition.append("u.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (int i = 0; i < request.getTitles().size(); i++) {
                if (request.getTitles().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(escapeLiteral(replaceParams(request.getTitles().get(i).substring(1)))).append("' ");
                    notLikeCondition.append(" OR u2.TITLE IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("u2.TITLE LIKE '")
                            .append(escapeLiteral(replaceParams(request.getTitles().get(i))))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else {
                if (likeCondition.length() > 1) {
                    likeCondition.append(")");
                    condition.append(likeCondition);
                }
                if (notLikeCondition.length() > 1) {
                    notLikeCondition.append(")");
                    condition.append(notLikeCondition);
                }

            }
            condition.append("))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Username counterpart of clauseUserTitle: plain patterns are ORed, negated ones ANDed, and a
     * NULL USERNAME also passes an exclusion.
     */
    private static boolean clauseUsername(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            condition.append(addFirstAND ? " AND (" : "(");
            condition.append("U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (int i = 0; i < request.getUserNames().size(); i++) {
                if (request.getUserNames().get(i).strip().startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
                            .append(escapeLiteral(replaceParams(request.getUserNames().get(i).substring(1)))).append("' ");
                    notLikeCondition.append(" OR u2.USERNAME IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("u2.USERNAME LIKE '")
                            .append(escapeLiteral(replaceParams(request.getUserNames().get(i))))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else {
                if (likeCondition.length() > 1) {
                    likeCondition.append(")");
                    condition.append(likeCondition);
                }
                if (notLikeCondition.length() > 1) {
                    notLikeCondition.append(")");
                    condition.append(notLikeCondition);
                }
            }
            condition.append("))) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * 1 keeps users that have a UserLogin row with no LOGOUTDATETIME, and 0 keeps all others. Any
     * other value, or null, adds nothing and leaves the flag unchanged.
     */
    private static boolean clauseLoggedIn(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (request.getLoggedIn() != null && (request.getLoggedIn().equals(1) || request.getLoggedIn().equals(0))) {
            if (request.getLoggedIn().equals(1)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("U.USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            if (request.getLoggedIn().equals(0)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("U.USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Each boss ID becomes its own "u2.DEFAULTBOSSID IN (id )" test and the tests are ORed, so
     * [2,8] selects users whose default boss is 2 or 8. IDs are written with toString, unquoted.
     */
    private static boolean clauseDefaultBossId(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

            for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.DEFAULTBOSSID IN (").append(request.getDefaultBossIds().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same ORed IN-per-element pattern for u2.USERTYPE; elements are written unquoted.
     */
    private static boolean clauseUserTypes(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i)).append(" ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Restricts rows either to the viewer's own travels or to those of the viewer and of the users
     * listed under the viewer as BOSSID in usersforboss. Both subscribers and viewerUserId must be
     * non-null. Any subscribers value other than MYSELF or DEPEND_ME adds nothing. The enum values
     * are narrowed to short before equals, and boxed equals needs the same type, so getSubscribers
     * must hold a Short for either branch to match.
     */
    protected static boolean clauseSubscribers(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
            if (request.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append("t.USERID IN (").append(request.getViewerUserId()).append(")) ");
                addFirstAND = Boolean.TRUE;
            } else if (request.getSubscribers().equals((short) SubscriberEnums.DEPEND_ME.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append("t.USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ").append(request.getViewerUserId()).append(") OR t.USERID = ")
                        .append(request.getViewerUserId()).append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Inclusive BETWEEN on t.CREATEDATETIME, written only when both T2 bounds are set; a single
     * bound is ignored. The bounds are quoted with a space on each side and their quotes doubled.
     */
    private boolean clauseDateTimeForRegistration(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT2DateStart()) && Objects.nonNull(request.getT2DateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" ( ").append(" t.CREATEDATETIME BETWEEN ' ").append(escapeLiteral(request.getT2DateStart())).append(" ' AND ' ")
                    .append(escapeLiteral(request.getT2DateEnd())).append(" ') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Each T2 range becomes its own BETWEEN on t.CREATEDATETIME, and the ranges are ORed inside
     * one pair of parentheses. This is independent of the single T2 range; when both are given,
     * the two fragments are ANDed.
     */
    private static boolean clauseDateRangesForRegistration(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getT2DateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getT2DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" t.CREATEDATETIME BETWEEN '").append(escapeLiteral(request
                                .getT2DateRanges()
                                .get(i)
                                .getStartDate()))
                        .append("' AND '")
                        .append(escapeLiteral(request
                                .getT2DateRanges()
                                .get(i)
                                .getEndDate()))
                        .append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Return filter: the T1 bounds apply to ENDDATE, quoted the same way as the registration
     * bounds.
     */
    private boolean clauseDateTimeForReturn(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT1DateStart()) && Objects.nonNull(request.getT1DateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" ( ").append(" ENDDATE BETWEEN ' ").append(escapeLiteral(request.getT1DateStart())).append(" ' AND ' ")
                    .append(escapeLiteral(request.getT1DateEnd())).append(" ') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * ORed list of ENDDATE ranges from T1DateRanges, built like the registration ranges.
     */
    private static boolean clauseDateRangesForReturn(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getT1DateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getT1DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" ENDDATE BETWEEN '").append(escapeLiteral(request
                                .getT1DateRanges()
                                .get(i)
                                .getStartDate()))
                        .append("' AND '")
                        .append(escapeLiteral(request
                                .getT1DateRanges()
                                .get(i)
                                .getEndDate()))
                        .append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * T1DateType 21 keeps travels whose ENDDATE falls on or after the start of the current billing
     * period taken from C.TCELLBILLDAY. That period starts on this month's bill day once today has
     * reached it, otherwise on last month's, clamped to last month's final day if that month is
     * shorter. With bill day 15, the start is the 15th of this month on the 20th and the 15th of
     * last month on the 10th. With bill day 30 and a 28-day previous month, the start on the 10th
     * is that month's 28th.
     */
    private static boolean clauseBeginningLastBillingPeriodForReturn(OrganizationGsm request,
                                                                     StringBuilder condition,
                                                                     boolean addFirstAND) {
        if (Objects.nonNull(request.getT1DateType())
                && request.getT1DateType().equals(21)) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append(" ENDDATE >= (CASE WHEN CAST(GETDATE() AS DATE)  >= " +
                            "DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY) THEN " +
                            "DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY)  ELSE" +
                            " DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), " +
                            "MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY))END) ");
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * T1DateType 22 keeps travels whose t.ENDDATE lies in the current billing period. The period
     * runs from its start, computed as for type 21, to the day before the next period starts. With
     * bill day 15, on the 20th the window is the 15th of this month to the 14th of next month; on
     * the 10th it is the 15th of last month to the 14th of this month.
     */
    private static boolean clauseLastBillingPeriodForReturn(OrganizationGsm request,
                                                            StringBuilder condition,
                                                            boolean addFirstAND) {
        if (Objects.nonNull(request.getT1DateType()) && request.getT1DateType().equals(22)) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append("t.ENDDATE BETWEEN IIF(CAST(GETDATE() AS DATE)  >= " +
                            "DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY)," +
                            "DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), c.TCELLBILLDAY),  " +
                            "DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), " +
                            "MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(c.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), c.TCELLBILLDAY))) AND DATEADD(DAY, -1," +
                            "IIF(CAST(GETDATE() AS DATE)  >= DATEFROMPARTS(YEAR(GETDATE()),  " +
                            "MONTH(GETDATE()),  C.TCELLBILLDAY)," +
                            "DATEFROMPARTS(YEAR(DATEADD(MONTH, 1, GETDATE())), " +
                            "MONTH(DATEADD(MONTH, 1, GETDATE())), c.TCELLBILLDAY)," +
                            "   DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), c.TCELLBILLDAY))) ");
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * T1DateType 23 selects the previous billing period: from one month before the current
     * period's start up to the day before that start. With bill day 15, on the 20th that is the
     * 15th of last month to the 14th of this month.
     */
    private static boolean clausePreviousBillingPeriodForReturn(OrganizationGsm request,
                                                               StringBuilder condition,
                                                               boolean addFirstAND) {
        if (Objects.nonNull(request.getT1DateType()) && request.getT1DateType().equals(23)) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append("t.ENDDATE BETWEEN  " +
                            "DATEADD(MONTH, -1, " +
                            "IIF(CAST(GETDATE() AS DATE)  >= " +
                            "DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY), " +
                            "DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), c.TCELLBILLDAY),  " +
                            "DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), " +
                            "MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(c.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), c.TCELLBILLDAY)) ))  AND DATEADD(DAY, -1,  " +
                            "IIF(CAST(GETDATE() AS DATE)  >= DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY), " +
                            "DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), c.TCELLBILLDAY),   " +
                            "DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), " +
                            "MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(c.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), c.TCELLBILLDAY))) ) ");
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * T1DateType 26 keeps travels ending on or after the next period's start. That start is next
     * month's bill day once today has reached this month's, and this month's otherwise: the 15th
     * of next month on the 20th, the 15th of this month on the 10th. Only 21, 22, 23 and 26
     * produce a fragment, and each of the four methods tests one value, so at most one of them
     * writes.
     */
    private static boolean clauseNextBillingPeriodForReturn(OrganizationGsm request,
                                                            StringBuilder condition,
                                                            boolean addFirstAND) {
        if (Objects.nonNull(request.getT1DateType()) && request.getT1DateType().equals(26)) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append(" ENDDATE >= (CASE WHEN CAST(GETDATE() AS DATE)  >= " +
                            "DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY) THEN " +
                            "DATEFROMPARTS(YEAR(DATEADD(MONTH, 1, GETDATE())), " +
                            "MONTH(DATEADD(MONTH, 1, GETDATE())), C.TCELLBILLDAY)  ELSE" +
                            " DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY) END) ");
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Departure filter: the T3 bounds apply to STARTDATE, with the same quoting.
     */
    private boolean clauseDateTimeForDeparture(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT3DateStart()) && Objects.nonNull(request.getT3DateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" ( ").append(" STARTDATE BETWEEN ' ").append(escapeLiteral(request.getT3DateStart())).append(" ' AND ' ")
                    .append(escapeLiteral(request.getT3DateEnd())).append(" ') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * ORed list of STARTDATE ranges from T3DateRanges.
     */
    private static boolean clauseDateRangesForDeparture(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getT3DateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getT3DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" STARTDATE BETWEEN '").append(escapeLiteral(request
                                .getT3DateRanges()
                                .get(i)
                                .getStartDate()))
                        .append("' AND '")
                        .append(escapeLiteral(request
                                .getT3DateRanges()
                                .get(i)
                                .getEndDate()))
                        .append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same computation as the type-21 return filter, applied to STARTDATE and driven by
     * T3DateType.
     */
    private static boolean clauseBeginningLastBillingPeriodForDeparture(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT3DateType()) && request.getT3DateType().equals(21)) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append(" STARTDATE >= (CASE WHEN CAST(GETDATE() AS DATE)  >= " +
                            "DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY) THEN " +
                            "DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY)  ELSE" +
                            " DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY))END) ");
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Type 22 for departures: t.STARTDATE within the current billing period, with the same window
     * as the return version.
     */
    private static boolean clauseLastBillingPeriodForDeparture(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT3DateType()) && request.getT3DateType().equals(22)) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append("t.STARTDATE BETWEEN IIF(CAST(GETDATE() AS DATE)  >= DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY),DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), c.TCELLBILLDAY),  DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(c.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), c.TCELLBILLDAY))) AND DATEADD(DAY, -1,IIF(CAST(GETDATE() AS DATE)  >= DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY),DATEFROMPARTS(YEAR(DATEADD(MONTH, 1, GETDATE())), MONTH(DATEADD(MONTH, 1, GETDATE())), c.TCELLBILLDAY),   DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), c.TCELLBILLDAY))) ");
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Type 23 for departures: t.STARTDATE within the previous billing period.
     */
    private static boolean clausePreviousBillingPeriodForDeparture(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT3DateType()) && request.getT3DateType().equals(23)) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append("t.STARTDATE BETWEEN  DATEADD(MONTH, -1, IIF(CAST(GETDATE() AS DATE)  >= DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY), DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), c.TCELLBILLDAY),  DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(c.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), c.TCELLBILLDAY)) ))  AND DATEADD(DAY, -1,  IIF(CAST(GETDATE() AS DATE)  >= DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY), DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), c.TCELLBILLDAY),   DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), IIF(c.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), c.TCELLBILLDAY))) ) ");
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Type 26 for departures: STARTDATE on or after the next period's start.
     */
    private static boolean clauseNextBillingPeriodForDeparture(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT3DateType()) && request.getT3DateType().equals(26)) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(")
                    .append(" STARTDATE >= (CASE WHEN CAST(GETDATE() AS DATE)  >= DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY) THEN DATEFROMPARTS(YEAR(DATEADD(MONTH, 1, GETDATE())), MONTH(DATEADD(MONTH, 1, GETDATE())), C.TCELLBILLDAY)  ELSE DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY) END) ");
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * t.COUNTRYCODE IN the destination list. The elements are written unquoted, so each toString
     * must already be a valid SQL literal.
     */
    private static boolean clauseDestination(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDestination())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" t.COUNTRYCODE IN (");
            for (int i = 0; i < request.getDestination().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }
                condition.append(request.getDestination().get(i));
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Each GSM number is trimmed, stripped of "--" and ";", quote-doubled and compared with LIKE,
     * and the tests are ORed. No wildcard is added, so an entry without % or _ matches only that
     * exact number, while "532%" matches numbers starting with 532.
     */
    private boolean clauseGsm(OrganizationGsm request, StringBuilder condition, boolean addFirstAnd) {
        if (!CollectionUtils.isEmpty(request.getGsmNumber())) {
            StringBuilder s = new StringBuilder();
            condition.append(addFirstAnd ? " AND " : "");
            condition.append(" (");
            for (int i = 0; i < request.getGsmNumber().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" t.GSMNO LIKE '").append(escapeLiteral(request.getGsmNumber().get(i).trim().replace("--", "").replace(";", "")))
                        .append("' ");
            }
            condition.append(s).append(") ");
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * getOperator holds comma-separated operator IDs as text. When that text contains the
     * character 0 anywhere, rows with a NULL AL.OPERATORID also pass.
     */
    private static boolean clauseOperator(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getOperator())) {
            condition.append(addFirstAND ? " AND " : "");
            if (request.getOperator().contains("0")) {
                condition.append(" (").append(" AL.OPERATORID IN (").append(numericList(request.getOperator()))
                        .append(") OR AL.OPERATORID IS NULL) ");
            } else {
                condition.append(" (").append(" AL.OPERATORID IN (").append(numericList(request.getOperator())).append(")) ");
            }
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * t.LINETYPE IN the lineTypes list, joined in a side buffer and then appended; the elements
     * are unquoted.
     */
    private boolean clauseLineType(OrganizationGsm request, StringBuilder condition, boolean addFirstAnd) {
        if (!CollectionUtils.isEmpty(request.getLineTypes())) {
            StringBuilder s = new StringBuilder();
            condition.append(addFirstAnd ? " AND " : "");
            condition.append("(").append(" t.LINETYPE IN ( ");
            for (int i = 0; i < request.getLineTypes().size(); i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append(request.getLineTypes().get(i));
            }
            condition.append(s).append(")) ");
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * Writes the travel-length and trip-day filters. Travel length is DATEDIFF(DAY, STARTDATE,
     * ENDDATE) + 1, so a travel from the 3rd to the 5th counts 3 days. Trip day is the day number
     * of a travel that is running on the reference day. With sumBased true, previousDayCount is
     * added to every expression so that earlier travels on the same GSMNO in the billing window
     * count toward the total.
     */
    private static boolean clauseTravelDay(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        // Only Boolean.TRUE enables sum mode; null counts as false.
        boolean isSumTravel = Objects.nonNull(request.getSumBased()) && request.getSumBased();
        // Extra days from earlier travels. It is 0 when this travel starts a month or more after
        // BILLINGDATE. When the travel overlaps [BILLINGDATE, BILLINGDATE + 1 month), it is the
        // summed day counts of other Travels rows with the same GSMNO as b that end on or after a
        // billing date computed inside the subquery, start before this travel and have STATUS
        // outside 1 and 2. Each of those is counted from the later of its start and that date, and
        // ISNULL turns no rows into 0. A travel matching neither branch gets NULL, so in sum mode
        // no comparison on it is true.
        StringBuilder previousDayCount = new StringBuilder("+ CASE WHEN STARTDATE >= DATEADD(MONTH, 1, BILLINGDATE) THEN 0  " +
                "WHEN ((STARTDATE >= BILLINGDATE AND STARTDATE < DATEADD(MONTH, 1, BILLINGDATE)) OR   " +
                "(ENDDATE >= BILLINGDATE AND ENDDATE < DATEADD(MONTH, 1, BILLINGDATE)) OR   " +
                "(STARTDATE < BILLINGDATE AND ENDDATE >= DATEADD(MONTH, 1, BILLINGDATE))) THEN ISNULL(" +
                "(SELECT SUM(DATEDIFF(DAY, CASE WHEN t2.STARTDATE >= BILLINGDATE THEN t2.STARTDATE ELSE " +
                "BILLINGDATE END, t2.ENDDATE) + 1)  " +
                "FROM Travels t2 " +
                "CROSS APPLY (VALUES (CASE WHEN DAY(GETDATE()) >= TCELLBILLDAY THEN " +
                "DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()),TCELLBILLDAY)  " +
                "ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())),MONTH(DATEADD" +
                "(MONTH, -1, GETDATE())),IIF(TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), TCELLBILLDAY)) END)) AS Billing(BILLINGDATE)   " +
                "WHERE t2.GSMNO = b.GSMNO AND t2.ENDDATE >= BILLINGDATE AND t2.STARTDATE < b.STARTDATE AND STATUS NOT IN (1, 2)), 0) END ");
        // Travel Day
        if (request.getMinTravelDay() != null && request.getMaxTravelDay() != null) {
            // Min and max together use BETWEEN, so both ends are inclusive: min 3 and max 5 keep
            // 3-, 4- and 5-day travels. Only one bound gives >= or <= instead.
            condition.append(addFirstAND ? " AND " : "");
            // In sum mode the comparison is on this travel's length plus previousDayCount: a 4-day
            // travel with 6 counted earlier days totals 10.
            condition.append("((DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 ").append(isSumTravel ? previousDayCount : "").append(") BETWEEN ")
                    .append(request.getMinTravelDay()).append(" AND ").append(request.getMaxTravelDay()).append(") ");
            addFirstAND = true;
        } else if (request.getMinTravelDay() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 ").append(isSumTravel ? previousDayCount : "").append(") >= ")
                    .append(request.getMinTravelDay()).append(") ");
            addFirstAND = true;
        } else if (request.getMaxTravelDay() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 ").append(isSumTravel ? previousDayCount : "").append(") <= ")
                    .append(request.getMaxTravelDay()).append(") ");
            addFirstAND = true;
        }

        // The operator form is independent of min and max and is ANDed with them when both are
        // given. comparisonOperator accepts only =, <, >, <=, >=, <> and != and otherwise throws
        // IllegalArgumentException, which aborts the whole clause build.
        if (request.getDurationOp() != null && request.getDurationNum() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 ").append(isSumTravel ? previousDayCount : "")
                    .append(") ").append(comparisonOperator(request.getDurationOp())).append(" ").append(request.getDurationNum()).append(") ");
            addFirstAND = true;
        }

        // Trip Day
        String tripStartCase =
                " CASE WHEN CAST(GETDATE() AS DATE) > BILLINGDATE AND STARTDATE < BILLINGDATE AND " +
                        "ENDDATE >= BILLINGDATE THEN BILLINGDATE ELSE STARTDATE END ";

        // tripStartCase counts a trip that crossed BILLINGDATE from BILLINGDATE once today is past
        // that date, otherwise from STARTDATE. tripStartCase0 makes the same choice as of
        // tomorrow. Example: a trip that started 10 days ago with BILLINGDATE 3 days ago has
        // today's trip day DATEDIFF(BILLINGDATE, today) + 1 = 4, not 11.
        String tripStartCase0 =
                " CASE WHEN DATEADD(DAY, 1, CAST(GETDATE() AS DATE)) > BILLINGDATE AND " +
                        "STARTDATE < BILLINGDATE AND " +
                        "ENDDATE >= BILLINGDATE THEN BILLINGDATE ELSE STARTDATE END ";

        // Trip-day tests always require the travel to cover the reference day. A minimum of 0
        // moves the reference day to tomorrow and drops the + 1, so a travel starting tomorrow
        // counts as day 0 while one that started today still counts as day 1. With min 0 and a max
        // above 0, either today or tomorrow must lie in the travel; with both at 0, tomorrow must.
        if (request.getMinTripDay() != null && request.getMaxTripDay() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(request.getMinTripDay().equals(0) ?
                            (request.getMaxTripDay().equals(0) ? "((DATEADD(DAY, 1, CAST(GETDATE() AS DATE))" +
                                    " BETWEEN STARTDATE AND ENDDATE) AND " :
                                    "(((CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) OR " +
                                            "(DATEADD(DAY, 1, CAST(GETDATE() AS DATE)) BETWEEN STARTDATE AND ENDDATE)) AND ") :
                            "((CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) AND ")
                    .append("((DATEDIFF(DAY, ")
                    .append(request.getMinTripDay().equals(0) ? tripStartCase0 : tripStartCase)
                    .append(request.getMinTripDay().equals(0) ? ", DATEADD(DAY, 1, CAST(GETDATE() AS DATE))) " : ", CAST(GETDATE() AS DATE)) + 1 ").append(isSumTravel ? previousDayCount : "")
                    .append(") BETWEEN ").append(request.getMinTripDay()).append(" AND ").append(request.getMaxTripDay()).append(")) ");
            addFirstAND = true;
        } else if (request.getMinTripDay() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(request.getMinTripDay().equals(0) ?
                            "((DATEADD(DAY, 1, CAST(GETDATE() AS DATE)) BETWEEN STARTDATE AND ENDDATE) AND " :
                            "((CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) AND ")
                    .append("((DATEDIFF(DAY, ")
                    .append(request.getMinTripDay().equals(0) ? tripStartCase0 : tripStartCase)
                    .append(request.getMinTripDay().equals(0) ? ", DATEADD(DAY, 1, CAST(GETDATE() AS DATE))) " : ", CAST(GETDATE() AS DATE)) + 1 ").append(isSumTravel ? previousDayCount : "")
                    .append(") >= ").append(request.getMinTripDay()).append(")) ");
            addFirstAND = true;
        } else if (request.getMaxTripDay() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) AND ")
                    .append("((DATEDIFF(DAY, ")
                    .append(tripStartCase).append(", CAST(GETDATE() AS DATE)) + 1 ").append(isSumTravel ? previousDayCount : "")
                    .append(") <= ").append(request.getMaxTripDay()).append(")) ");
            addFirstAND = true;
        }

        // The tomorrow form is used only for the exact pair "> 0"; any other operator or number
        // counts from today, so ">= 1" keeps travels on their first day or later. The operator is
        // compared as given here but trimmed inside comparisonOperator, so " >" with 0 takes the
        // today form.
        if (request.getTripDayOp() != null && request.getTripDayNum() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(request.getTripDayNum().equals(0) && request.getTripDayOp().equals(">") ?
                            "((DATEADD(DAY, 1, CAST(GETDATE() AS DATE)) BETWEEN STARTDATE AND ENDDATE) AND " :
                            "((CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) AND ")
                    .append("((DATEDIFF(DAY, ")
                    .append(request.getTripDayNum().equals(0) && request.getTripDayOp().equals(">") ? tripStartCase0 : tripStartCase)
                    .append(request.getTripDayNum().equals(0) && request.getTripDayOp().equals(">") ? ", DATEADD(DAY, 1, CAST(GETDATE() AS DATE))) " : ", CAST(GETDATE() AS DATE)) + 1 ").append(isSumTravel ? previousDayCount : "")
                    .append(") ").append(comparisonOperator(request.getTripDayOp())).append(" ").append(request.getTripDayNum()).append(")) ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Filters on the days a travel spends past the end of the billing month that starts at
     * BILLINGDATE. daysAfterBillCase is -1 for STATUSVALUE 1, 2 or 6. For a travel touching that
     * month it is the full length when the travel starts on the bill day or exactly on the next
     * bill date. When the travel runs across the next bill date it is the days from that date to
     * ENDDATE; otherwise it is 0. Example: next bill date on the 15th and a travel from the 12th
     * to the 20th give DATEDIFF(15th, 20th) + 1 = 6.
     */
    private static boolean clauseDaysAfterBill(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        // The text opens two parentheses and closes one, so every use appends its comparison
        // followed by a ")" that closes the other.
        String daysAfterBillCase = "((CASE WHEN STATUSVALUE IN (1, 2, 6) THEN -1 WHEN " +
                "STARTDATE <= DATEADD(MONTH, 1, BILLINGDATE) AND ENDDATE >= BILLINGDATE THEN " +
                "CASE WHEN DAY(STARTDATE) = TCELLBILLDAY THEN DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 " +
                "WHEN ENDDATE >= DATEADD(MONTH, 1, BILLINGDATE) THEN " +
                "CASE WHEN STARTDATE >= DATEADD(MONTH, 1, BILLINGDATE) THEN DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 " +
                "ELSE DATEDIFF(DAY, DATEADD(MONTH, 1, BILLINGDATE), ENDDATE) + 1 END ELSE 0 END ELSE 0 END)";
        // -1 lies below any non-negative minimum, so travels with those status values drop out of
        // ranges with a minimum but pass a maximum alone. Min 0 and max 0 keeps travels that touch
        // the month without running past it.
        if (request.getMinTravelDayAfterBill() != null && request.getMaxTravelDayAfterBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(daysAfterBillCase). append(" BETWEEN ").append(request.getMinTravelDayAfterBill())
                    .append(" AND ").append(request.getMaxTravelDayAfterBill()).append(") ");
            addFirstAND = true;
        } else if (request.getMinTravelDayAfterBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(daysAfterBillCase).append(" >= ").append(request.getMinTravelDayAfterBill()).append(") ");
            addFirstAND = true;
        } else if (request.getMaxTravelDayAfterBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(daysAfterBillCase).append(" <= ").append(request.getMaxTravelDayAfterBill()).append(") ");
            addFirstAND = true;
        }
        // Operator form, appended directly after the CASE text; comparisonOperator checks the
        // operator.
        if (request.getDurationOpAfterBill() != null && request.getDurationNumAfterBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(daysAfterBillCase).append(comparisonOperator(request.getDurationOpAfterBill())).append(" ")
                    .append(request.getDurationNumAfterBill()).append(") ");
            addFirstAND = true;
        }
        // Trip day after the bill counts only when today is on or after the next bill date and
        // inside the travel, from STARTDATE with + 1.
        String tripDayAfterBillCondition = "((CAST(GETDATE() AS DATE) >= DATEADD(MONTH, 1, BILLINGDATE)) AND (CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) AND (DATEDIFF(DAY, STARTDATE, CAST(GETDATE() AS DATE)) + 1 ";
        if (request.getMinTripDayAfterBill() != null && request.getMaxTripDayAfterBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tripDayAfterBillCondition).append("BETWEEN ").append(request.getMinTripDayAfterBill())
                    .append(" AND ").append(request.getMaxTripDayAfterBill()).append(")) ");
            addFirstAND = true;
        } else if (request.getMinTripDayAfterBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tripDayAfterBillCondition).append(">= ").append(request.getMinTripDayAfterBill()).append(")) ");
            addFirstAND = true;
        } else if (request.getMaxTripDayAfterBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tripDayAfterBillCondition).append("<= ").append(request.getMaxTripDayAfterBill()).append(")) ");
            addFirstAND = true;
        }
        // Same test with an operator, written out inline. DATEDIFF with DAY counts date
        // boundaries, so using GETDATE() without CAST gives the same day number.
        if (request.getTripDayOpAfterBill() != null && request.getTripDayNumAfterBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((CAST(GETDATE() AS DATE) >= DATEADD(MONTH, 1, BILLINGDATE)) AND ")
                    .append("(CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) AND ")
                    .append("(DATEDIFF(DAY, STARTDATE, GETDATE()) + 1 ")
                    .append(comparisonOperator(request.getTripDayOpAfterBill())).append(" ").append(request.getTripDayNumAfterBill()).append(")) ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Filters on the days of a travel that fall inside the billing month [BILLINGDATE, BILLINGDATE
     * + 1 month - 1 day]. daysBeforeBillCase is -1 for STATUSVALUE 1, 2 or 6. Otherwise it is the
     * inclusive overlap, from the later of BILLINGDATE and STARTDATE to the earlier of the month's
     * last day and ENDDATE. With BILLINGDATE on the 15th, a travel from the 10th to the 20th of
     * that month gives 6, and a travel ending before BILLINGDATE gives 0 or less.
     */
    private static boolean clauseDaysBeforeBill(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        boolean isSumTravel = Objects.nonNull(request.getSumBasedBeforeBill()) && request.getSumBasedBeforeBill();
        String daysBeforeBillCase = "((CASE WHEN STATUSVALUE IN (1, 2, 6) THEN -1 ELSE " +
                "DATEDIFF(DAY, CASE WHEN BILLINGDATE > STARTDATE THEN BILLINGDATE ELSE STARTDATE END, " +
                "CASE WHEN DATEADD(DAY, -1, DATEADD(MONTH, 1, BILLINGDATE)) < ENDDATE THEN " +
                "DATEADD(DAY, -1, DATEADD(MONTH, 1, BILLINGDATE)) ELSE ENDDATE END ) + 1 END) ";
        // Same text as previousDayCount in clauseTravelDay; a change to one must also be made to
        // the other for sum mode to count alike in both filters.
        StringBuilder previousDayCount = new StringBuilder("+ CASE WHEN STARTDATE >= DATEADD(MONTH, 1, BILLINGDATE) THEN 0  " +
                "WHEN ((STARTDATE >= BILLINGDATE AND STARTDATE < DATEADD(MONTH, 1, BILLINGDATE)) OR   " +
                "(ENDDATE >= BILLINGDATE AND ENDDATE < DATEADD(MONTH, 1, BILLINGDATE)) OR   " +
                "(STARTDATE < BILLINGDATE AND ENDDATE >= DATEADD(MONTH, 1, BILLINGDATE))) THEN ISNULL(" +
                "(SELECT SUM(DATEDIFF(DAY, CASE WHEN t2.STARTDATE >= BILLINGDATE THEN t2.STARTDATE ELSE " +
                "BILLINGDATE END, t2.ENDDATE) + 1)  " +
                "FROM Travels t2 " +
                "CROSS APPLY (VALUES (CASE WHEN DAY(GETDATE()) >= TCELLBILLDAY THEN " +
                "DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()),TCELLBILLDAY)  " +
                "ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())),MONTH(DATEADD" +
                "(MONTH, -1, GETDATE())),IIF(TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), TCELLBILLDAY)) END)) AS Billing(BILLINGDATE)   " +
                "WHERE t2.GSMNO = b.GSMNO AND t2.ENDDATE >= BILLINGDATE AND t2.STARTDATE < b.STARTDATE AND STATUS NOT IN (1, 2)), 0) END ");

        if (request.getMinTravelDayBeforeBill() != null && request.getMaxTravelDayBeforeBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            // The comparison is on the overlap, plus previous days in sum mode, and the trailing
            // ")" closes the parenthesis daysBeforeBillCase left open.
            condition.append(daysBeforeBillCase).append(isSumTravel ? previousDayCount : "").append(" BETWEEN ")
                    .append(request.getMinTravelDayBeforeBill()).append(" AND ").append(request.getMaxTravelDayBeforeBill()).append(") ");
            addFirstAND = true;
        } else if (request.getMinTravelDayBeforeBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(daysBeforeBillCase).append(isSumTravel ? previousDayCount : "").append(" >= ").append(request.getMinTravelDayBeforeBill()).append(") ");
            addFirstAND = true;
        } else if (request.getMaxTravelDayBeforeBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(daysBeforeBillCase).append(isSumTravel ? previousDayCount : "").append(" <= ").append(request.getMaxTravelDayBeforeBill()).append(") ");
            addFirstAND = true;
        }

        // Operator form of the overlap test, checked by comparisonOperator and ANDed with any
        // min/max test.
        if (request.getDurationOpBeforeBill() != null && request.getDurationNumBeforeBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(daysBeforeBillCase).append(isSumTravel ? previousDayCount : "").append(comparisonOperator(request.getDurationOpBeforeBill())).append(" ")
                    .append(request.getDurationNumBeforeBill()).append(") ");
            addFirstAND = true;
        }

        // Before-bill trip day requires today to be before the next bill date and inside the
        // travel, counting from STARTDATE with + 1. The 0 variant looks at tomorrow instead,
        // excludes the case where tomorrow is the next bill date, and drops the + 1, so a travel
        // starting tomorrow is day 0.
        String tripDayBeforeBillCondition = "((CAST(GETDATE() AS DATE) < DATEADD(MONTH, 1, BILLINGDATE)) AND (CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) AND (DATEDIFF(DAY, STARTDATE, CAST(GETDATE() AS DATE)) + 1 ";
        String tripDayBeforeBillCondition0 = "((CAST(GETDATE() AS DATE) < DATEADD(MONTH, 1, BILLINGDATE)) AND (DATEADD(DAY, 1, CAST(GETDATE() AS DATE)) BETWEEN STARTDATE AND ENDDATE) AND (DATEADD(DAY, 1, CAST(GETDATE() AS DATE)) <> DATEADD(MONTH, 1, BILLINGDATE)) AND (DATEDIFF(DAY, STARTDATE, DATEADD(DAY, 1, CAST(GETDATE() AS DATE))) ";
        // A minimum of 0 selects the tomorrow variant, as in clauseTravelDay; a maximum alone
        // always uses today.
        if (request.getMinTripDayBeforeBill() != null && request.getMaxTripDayBeforeBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(request.getMinTripDayBeforeBill().equals(0) ? tripDayBeforeBillCondition0 : tripDayBeforeBillCondition).append(isSumTravel ? previousDayCount : "").append("BETWEEN ").append(request.getMinTripDayBeforeBill())
                    .append(" AND ").append(request.getMaxTripDayBeforeBill()).append(")) ");
            addFirstAND = true;
        } else if (request.getMinTripDayBeforeBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(request.getMinTripDayBeforeBill().equals(0) ? tripDayBeforeBillCondition0 : tripDayBeforeBillCondition).append(isSumTravel ? previousDayCount : "").append(">= ").append(request.getMinTripDayBeforeBill()).append(")) ");
            addFirstAND = true;
        } else if (request.getMaxTripDayBeforeBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tripDayBeforeBillCondition).append(isSumTravel ? previousDayCount : "").append("<= ").append(request.getMaxTripDayBeforeBill()).append(")) ");
            addFirstAND = true;
        }
        // As in clauseTravelDay, only the exact pair "> 0" selects the tomorrow variant.
        if (request.getTripDayOpBeforeBill() != null && request.getTripDayNumBeforeBill() != null) {
            condition.append(addFirstAND ? " AND " : "");
            String tripDayOpBeforeCondition = "((CAST(GETDATE() AS DATE) < DATEADD(MONTH, 1, BILLINGDATE)) AND (CAST(GETDATE() AS DATE) BETWEEN STARTDATE AND ENDDATE) AND (DATEDIFF(DAY, STARTDATE, GETDATE()) + 1 ";
            String tripDayOpBeforeCondition0 = "((CAST(GETDATE() AS DATE) < DATEADD(MONTH, 1, BILLINGDATE)) AND (DATEADD(DAY, 1, CAST(GETDATE() AS DATE)) BETWEEN STARTDATE AND ENDDATE) AND (DATEADD(DAY, 1, CAST(GETDATE() AS DATE)) <> DATEADD(MONTH, 1, BILLINGDATE)) AND (DATEDIFF(DAY, STARTDATE, DATEADD(DAY, 1, GETDATE())) ";
            condition.append(request.getTripDayNumBeforeBill().equals(0) && request.getTripDayOpBeforeBill().equals(">") ? tripDayOpBeforeCondition0 : tripDayOpBeforeCondition).append(isSumTravel ? previousDayCount : "").append(comparisonOperator(request.getTripDayOpBeforeBill())).append(" ").append(request.getTripDayNumBeforeBill()).append(")) ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * daysLeft only switches the clause on. The inclusive bounds come from minXDays and maxXDays
     * and are written as they are, so both must be set whenever daysLeft is.
     */
    private static boolean clauseDaysLeft(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDaysLeft())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
            condition.append("DAYSLEFT BETWEEN ").append(request.getMinXDays()).append(" AND ").append(request.getMaxXDays())
                    .append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Filters on the tariff IDs in the newest CurrentTariffs row for the travel's GSMNO (TOP 1 by
     * DATE descending). Each TariffeValue forms one group whose includes and excludes are all
     * ANDed, and the groups are ORed. The stored TARIFFIDS list is wrapped in commas before LIKE
     * '%,id,%', so for "12,45" id 45 matches (",12,45," contains ",45,") while id 4 does not.
     */
    private static boolean clauseCurrentTariffValues(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        List<TariffeValue> tariffValuesList = request.getCurrentTariffValues();

        // A null or empty list adds nothing and keeps the flag.
        if (Objects.nonNull(tariffValuesList) && !tariffValuesList.isEmpty()) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");

            boolean firstTariffValue = true;
            for (TariffeValue tariffValue : tariffValuesList) {
                if (!firstTariffValue) {
                    condition.append(" OR ");
                }
                // getIncludes and getExcludes are dereferenced directly, so both lists must be
                // non-null even when they are empty.
                boolean hasIncludes = !tariffValue.getIncludes().isEmpty();
                boolean hasExcludes = !tariffValue.getExcludes().isEmpty();
                condition.append("(");

                if (hasIncludes) {
                    List<String> includeConditions = tariffValue.getIncludes().stream()
                            .map(value -> {
                                StringBuilder conditionInclude = new StringBuilder();
                                // A negative value is not a tariff ID. It asks for any listed
                                // tariff whose PACKAGETYPE equals its absolute value, so -5 gives
                                // PACKAGETYPE IN (5). -1000, -1010 and -1020 instead expand to the
                                // fixed sets (1,2,3,4), (11,12,3,4) and (21,22,3,4).
                                int cleanedValue = Math.abs(value);

                                if (value < 0) {
                                    if (value == -1000) {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs TA ")
                                                .append(" WHERE ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC) + ',' LIKE '%,' + CAST(TA.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                .append("1,2,3,4))");
                                    }else if (value == -1010) {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs TA ")
                                                .append(" WHERE ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC) + ',' LIKE '%,' + CAST(TA.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                .append("11,12,3,4))");
                                    }else if (value == -1020) {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs TA ")
                                                .append(" WHERE ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC) + ',' LIKE '%,' + CAST(TA.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                .append("21,22,3,4))");
                                    }
                                    else{
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs TA ")
                                                .append(" WHERE ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC) + ',' LIKE '%,' + CAST(TA.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                .append(cleanedValue).append("))");
                                    }
                                } else {
                                    // A non-negative value is a tariff ID tested directly against
                                    // the comma-wrapped TARIFFIDS text.
                                    conditionInclude.append("  ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC)")
                                            .append(" + ',' LIKE '%,' + CAST(").append(value).append(" AS VARCHAR) + ',%'");
                                }
                                return conditionInclude.toString();
                            })
                            .collect(Collectors.toList());
                    // Includes [10, 20] require both tariff 10 and tariff 20 in the newest
                    // TARIFFIDS.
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

                                // Exclusions mirror the inclusions with NOT EXISTS and NOT LIKE
                                // and use the same -1000, -1010 and -1020 sets.
                                if (value < 0) {
                                    switch (value) {
                                        case -1020:
                                            conditionExclude.append(" NOT EXISTS (SELECT 1 FROM Tariffs TA  WHERE ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC) + ',' LIKE '%,' + CAST(TA.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (21,22,3,4))");
                                            break;
                                        case -1010:
                                            conditionExclude.append(" NOT EXISTS (SELECT 1 FROM Tariffs TA  WHERE ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC) + ',' LIKE '%,' + CAST(TA.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (11,12,3,4))");
                                            break;
                                        case -1000:
                                            conditionExclude.append(" NOT EXISTS (SELECT 1 FROM Tariffs TA  WHERE ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC) + ',' LIKE '%,' + CAST(TA.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (1,2,3,4))");
                                            break;
                                        default:
                                            conditionExclude.append(" NOT EXISTS (SELECT 1 FROM Tariffs TA  WHERE ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC) + ',' LIKE '%,' + CAST(TA.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                    .append(cleanedValue).append("))");
                                            break;
                                    }
                                } else {
                                    conditionExclude.append("  ',' + (SELECT TOP 1 CT.TARIFFIDS FROM CurrentTariffs CT WITH (NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC)")
                                            .append(" + ',' NOT LIKE '%,' + CAST(").append(value).append(" AS VARCHAR) + ',%'");
                                }
                                return conditionExclude.toString();
                            })
                            .collect(Collectors.toList());
                    condition.append(String.join(" AND ", excludeConditions));
                }
                condition.append(")");
                firstTariffValue = false;
            }
            // Closes the " (" opened before the first group.
            condition.append(") ");
            addFirstAND = true;
        }
        return addFirstAND;
    }

    /**
     * Filters on tariff orders recorded in GsmLogs rather than on current tariffs.
     * hasNotJobOrders, meaning processType contains 0, inverts the include tests to NOT EXISTS and
     * joins groups with AND instead of OR. jobType limits positive-value tests to the mapped
     * OPERATIONCODE values, and jobDate picks the log time window through buildMultiDateCondition.
     */
    private static boolean clauseOrderedTariffs(OrganizationGsm request, StringBuilder condition, boolean addFirstAND) {
        List<TariffeValue> orderedTariffs = request.getOrderedTariffs();
        if (orderedTariffs == null || orderedTariffs.isEmpty()) {
            return addFirstAND;
        }

        // processType may be null here; a 0 in it inverts the logic whether or not
        // clauseProcessType also writes a fragment.
        boolean hasNotJobOrders = Objects.nonNull(request.getProcessType()) && request.getProcessType().contains(0);
        boolean hasJobTypeFilter = request.getJobType() != null && !request.getJobType().isEmpty();

        StringBuilder operationCodes = new StringBuilder();
        // jobType 1, 2 and 3 map to 'setOnline', 'cancelonline' and 'setoffline', each followed by
        // a comma, and other numbers add nothing. The trim after the loop needs at least one
        // mapped code; with none the length is 0 and setLength(-1) throws.
        if (hasJobTypeFilter) {
            for (Integer type : request.getJobType()) {
                switch (type) {
                    case 1:
                        operationCodes.append("'setOnline',");
                        break;
                    case 2:
                        operationCodes.append("'cancelonline',");
                        break;
                    case 3:
                        operationCodes.append("'setoffline',");
                        break;
                    default:
                        break;
                }
            }
            operationCodes.setLength(operationCodes.length() - 1);
        }

        // The length is saved before anything is written. If every group turns out empty, the text
        // is cut back to it and the flag returned unchanged, so no bare " AND (" is left behind.
        int clauseStart = condition.length();
        condition.append(addFirstAND ? " AND " : "");
        condition.append(" (");
        boolean isFirstClause = true;

        for (TariffeValue tariffValue : orderedTariffs) {
            boolean hasIncludes = !tariffValue.getIncludes().isEmpty();
            boolean hasExcludes = !tariffValue.getExcludes().isEmpty();
            // A group with neither includes nor excludes is skipped without a separator.
            if (!hasIncludes && !hasExcludes) {
                continue;
            }

            if (!isFirstClause) {
                // Groups are joined with OR normally and with AND when the include tests have been
                // inverted.
                condition.append(hasNotJobOrders ? " AND " : " OR ");
            }

            condition.append("(");
            if (hasIncludes) {
                List<String> includeClauses = tariffValue.getIncludes().stream()
                        .map(value -> {
                            StringBuilder sb = new StringBuilder();
                            int cleanedValue = Math.abs(value);
                            // For a negative value, the newest log row in the date window is
                            // taken, its OPERATIONDETAIL converted with TRY_CAST to a tariff ID,
                            // and that tariff's PACKAGETYPE tested against the absolute value or
                            // the fixed set. The jobType codes are not applied on this path.
                            if (value < 0) {
                                sb.append(hasNotJobOrders ? "NOT EXISTS" : "EXISTS")
                                        .append(" (SELECT 1 FROM Tariffs TA WHERE TA.ID = (SELECT TOP 1 TRY_CAST(GL.OPERATIONDETAIL AS SMALLINT) ")
                                        .append("FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME > 0 OR GL.PROCESSTIME IS NULL) AND ")
                                        .append(buildMultiDateCondition(request.getJobDate()))
                                        .append(" ORDER BY GL.DATETIME DESC) AND PACKAGETYPE IN (");
                                if (value == -1000) {
                                    sb.append("1,2,3,4))");
                                } else if (value == -1010) {
                                    sb.append("11,12,3,4))");
                                } else if (value == -1020) {
                                    sb.append("21,22,3,4))");
                                } else {
                                    sb.append(cleanedValue).append("))");
                                }
                            } else {
                                // For a positive value, any log row in the window passes whose
                                // OPERATIONDETAIL matches the value as a LIKE pattern (no
                                // wildcards are added, so the match is exact) and, when jobType is
                                // given, whose OPERATIONCODE is among the mapped codes.
                                sb.append(hasNotJobOrders ? " NOT EXISTS (SELECT 1 FROM GSMLOGS GL " : " EXISTS (SELECT 1 FROM GSMLOGS GL ")
                                        .append("WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME > 0 OR GL.PROCESSTIME IS NULL) ")
                                        .append(hasJobTypeFilter ? " AND GL.OPERATIONCODE IN (" + operationCodes + ") " : "")
                                        .append("AND GL.OPERATIONDETAIL LIKE '").append(value).append("' ")
                                        .append("AND (").append(buildMultiDateCondition(request.getJobDate())).append(")").append(")");
                            }
                            return sb.toString();
                        })
                        .collect(Collectors.toList());
                // All include tests of a group must hold together.
                condition.append(String.join(" AND ", includeClauses));
            }

            if (hasIncludes && hasExcludes) {
                condition.append(" AND ");
            }

            if (hasExcludes) {
                List<String> excludeClauses = tariffValue.getExcludes().stream()
                        .map(value -> {
                            StringBuilder sb = new StringBuilder();
                            int cleanedValue = Math.abs(value);

                            // Exclusions always use NOT EXISTS. hasNotJobOrders flips the inner
                            // test instead, to PACKAGETYPE NOT IN or OPERATIONDETAIL NOT LIKE.
                            if (value < 0) {
                                sb.append("NOT EXISTS")
                                        .append(" (SELECT 1 FROM Tariffs TA WHERE TA.ID = (SELECT TOP 1 TRY_CAST(GL.OPERATIONDETAIL AS SMALLINT) ")
                                        .append("FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME > 0 OR GL.PROCESSTIME IS NULL) AND ")
                                        .append(buildMultiDateCondition(request.getJobDate()))
                                        .append(" ORDER BY GL.DATETIME DESC) AND PACKAGETYPE ");
                                sb.append(hasNotJobOrders ? "NOT IN (" : "IN (");
                                if (value == -1000) {
                                    sb.append("1,2,3,4))");
                                } else if (value == -1010) {
                                    sb.append("11,12,3,4))");
                                } else if (value == -1020) {
                                    sb.append("21,22,3,4))");

                                } else {
                                    sb.append(cleanedValue).append("))");
                                }
                            } else {
                                sb.append("NOT EXISTS (SELECT 1 FROM GSMLOGS GL ")
                                        .append("WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME > 0 OR GL.PROCESSTIME IS NULL) ")
                                        .append(hasJobTypeFilter ? " AND GL.OPERATIONCODE IN (" + operationCodes + ") " : "")
                                        .append(hasNotJobOrders ? "AND GL.OPERATIONDETAIL NOT LIKE '" : "AND GL.OPERATIONDETAIL LIKE '")
                                        .append(value).append("' AND (").append(buildMultiDateCondition(request.getJobDate())).append(")").append(")");
                            }
                            return sb.toString();
                        })
                        .collect(Collectors.toList());
                condition.append(String.join(" AND ", excludeClauses));
            }

            condition.append(")");
            isFirstClause = false;
        }

        // Still true means no group produced any text.
        if (isFirstClause) {
            condition.setLength(clauseStart);
            return addFirstAND;
        }
        // A fragment was written, so true is returned whatever flag came in.
        condition.append(")");
        return true;
    }

    /**
     * Filters on job activity per jobDate code: -7 for the last seven days, 1 for today, 2 for
     * yesterday and 3 for the day before. processType and jobDate must both be non-empty. With 0
     * and a null orderedTariffs, JOBORDERS in CurrentTariffs must lack a day marker; with 1 and 2
     * together, it must contain one. With 1 alone, GsmLogs rows with PROCESSTIME NULL or 0 are
     * sought; with 2 alone, rows with PROCESSTIME above 0 or NULL.
     */
    private static boolean clauseProcessType(OrganizationGsm request,
                                             StringBuilder condition,
                                             boolean addFirstAnd) {
        List<Integer> processTypes = request.getProcessType();
        List<Integer> jobDates = request.getJobDate();
        List<Integer> jobTypes = request.getJobType();

        if (processTypes == null || processTypes.isEmpty() || jobDates == null || jobDates.isEmpty()) {
            return addFirstAnd;
        }

        List<String> outerConditions = new ArrayList<>();
        boolean hasNotJobOrders = processTypes.contains(0);

        // Each jobDate builds its own list of tests; a code the chosen branch does not handle
        // produces none.
        for (Integer jobDate : jobDates) {
            List<String> subConditions = new ArrayList<>();
            // JOBORDERS is read from the newest CurrentTariffs row for the GSMNO and searched for
            // a "(dd.MM)" marker, day and month two digits each. The markers are built from the
            // JVM's current date, while the GsmLogs branches use the database's GETDATE().
            String subquery = "(SELECT TOP 1 CT.JOBORDERS FROM CurrentTariffs CT WITH(NOLOCK) WHERE T.GSMNO = CT.GSMNO ORDER BY DATE DESC)";

            // orderedTariffs must be null, not merely empty, to enter this branch. When it is
            // non-null, even empty, this branch is skipped and the 0 only affects
            // clauseOrderedTariffs.
            if (processTypes.contains(0) && Objects.isNull(request.getOrderedTariffs())) {
                switch (jobDate) {
                    case -7:
                        StringBuilder dateString = new StringBuilder();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM");
                        LocalDate today = LocalDate.now();
                        // Seven markers cover six days ago through today. The row passes when no
                        // CurrentTariffs row for the GSMNO has a non-blank JOBORDERS containing
                        // any of them.
                        LocalDate startDate = today.minusDays(6);

                        dateString.append(" NOT EXISTS (SELECT 1 FROM CurrentTariffs CT WITH(NOLOCK) WHERE CT.GSMNO = T.GSMNO AND CT.JOBORDERS IS NOT NULL ")
                                .append("AND LTRIM(RTRIM(CT.JOBORDERS)) <> '' AND (");

                        for (int i = 0; i <= 6; i++) {
                            String date = startDate.plusDays(i).format(formatter);
                            if (i > 0) {
                                dateString.append(" OR ");
                            }
                            dateString.append("CT.JOBORDERS LIKE '%(").append(date).append(")%'");
                        }
                        dateString.append("))");
                        subConditions.add(dateString.toString());
                        break;
                    case 1:
                        // Passes when the newest JOBORDERS is NULL, empty or lacks today's marker;
                        // cases 2 and 3 shift the marker by -1 and -2 days.
                        subConditions.add("(( " + subquery + " IS NULL OR " + subquery + " = '') OR " + subquery + " NOT LIKE '%(" + getFormattedDate(0) + ")%')");
                        break;
                    case 2:
                        subConditions.add("(( " + subquery + " IS NULL OR " + subquery + " = '') OR " + subquery + " NOT LIKE '%(" + getFormattedDate(-1) + ")%')");
                        break;
                    case 3:
                        subConditions.add("(( " + subquery + " IS NULL OR " + subquery + " = '') OR " + subquery + " NOT LIKE '%(" + getFormattedDate(-2) + ")%')");
                        break;
                }
            } else if ((processTypes.contains(1) && processTypes.contains(2))) {
                switch (jobDate) {
                    case -7:
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM");
                        LocalDate today = LocalDate.now();
                        LocalDate startDate = today.minusDays(6);
                        StringBuilder dateString = new StringBuilder();
                        // Unlike codes 1 to 3, -7 accepts any CurrentTariffs row for the GSMNO,
                        // not only the newest, whose JOBORDERS contains one of the seven markers.
                        dateString.append(" EXISTS (SELECT 1 FROM CurrentTariffs CT WITH(NOLOCK) ")
                                .append("WHERE CT.GSMNO = T.GSMNO AND (");

                        for (int i = 0; i <= 6; i++) {
                            if (i > 0) {
                                dateString.append(" OR ");
                            }
                            String date = startDate.plusDays(i).format(formatter);
                            dateString.append(" CT.JOBORDERS LIKE '%(").append(date).append(")%'");
                        }
                        dateString.append("))");
                        subConditions.add(dateString.toString());
                        break;
                    case 1:
                        subConditions.add(subquery + " LIKE '%(" + getFormattedDate(0) + ")%'");
                        break;
                    case 2:
                        subConditions.add(subquery + " LIKE '%(" + getFormattedDate(-1) + ")%'");
                        break;
                    case 3:
                        subConditions.add(subquery + " LIKE '%(" + getFormattedDate(-2) + ")%'");
                        break;
                 }
            } else if (processTypes.contains(1)) {
                // With no jobType all three operation codes are tried, and numbers outside 1 to 3
                // are skipped by continue. Each code yields its own EXISTS, later ORed within the
                // jobDate.
                for (Integer type : (jobTypes != null && !jobTypes.isEmpty()) ? jobTypes : List.of(1, 2, 3)) {
                    String operationCodes;
                    switch (type) {
                        case 1: operationCodes = "'setOnline'"; break;
                        case 2: operationCodes = "'cancelonline'"; break;
                        case 3: operationCodes = "'setOffline'"; break;
                        default: continue;
                    }

                    switch (jobDate) {
                        case -7:
                            // -7 here is a rolling window from exactly seven days before now up to
                            // now, not a span of calendar days.
                            subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME IS NULL OR GL.PROCESSTIME = 0) " +
                                    " AND GL.OPERATIONCODE IN (" + operationCodes + ")" +
                                    " AND GL.DATETIME BETWEEN DATEADD(DAY, -7, CAST(GETDATE() AS DATETIME)) AND GETDATE()) ");
                            break;
                        case 1:
                            subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME IS NULL OR GL.PROCESSTIME = 0) " +
                                    " AND GL.OPERATIONCODE IN (" + operationCodes + ")" +
                                    " AND CAST(GL.DATETIME AS DATE) = CAST(GETDATE() AS DATE)) ");
                            break;
                        case 2:
                            subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME IS NULL OR GL.PROCESSTIME = 0) " +
                                    " AND GL.OPERATIONCODE IN (" + operationCodes + ")" +
                                    " AND CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -1, GETDATE()) AS DATE)) ");
                            break;
                        case 3:
                            subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME IS NULL OR GL.PROCESSTIME = 0) " +
                                    " AND GL.OPERATIONCODE IN (" + operationCodes + ")" +
                                    " AND CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -2, GETDATE()) AS DATE)) ");
                            break;
                    }
                }
            } else if (processTypes.contains(2)) {
                // Same as the branch above, but for log rows with PROCESSTIME above 0 or NULL.
                for (Integer type : (jobTypes != null && !jobTypes.isEmpty()) ? jobTypes : List.of(1, 2, 3)) {
                    String operationCodes;
                    switch (type) {
                        case 1: operationCodes = "'setOnline'"; break;
                        case 2: operationCodes = "'cancelonline'"; break;
                        case 3: operationCodes = "'setoffline'"; break;
                        default: continue;
                    }

                    switch (jobDate) {
                        case -7:
                            subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) " +
                                    "WHERE GL.GSMNO = T.GSMNO " +
                                    "AND (GL.PROCESSTIME > 0 OR GL.PROCESSTIME IS NULL)  " +
                                    "AND GL.OPERATIONCODE IN (" + operationCodes + ") " +
                                    "AND GL.DATETIME BETWEEN DATEADD(DAY, -7, CAST(GETDATE() AS DATETIME)) AND GETDATE()) ");
                            break;
                        case 1:
                            subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) " +
                                    "WHERE GL.GSMNO = T.GSMNO " +
                                    "AND (GL.PROCESSTIME > 0 OR GL.PROCESSTIME IS NULL) " +
                                    "AND GL.OPERATIONCODE IN (" + operationCodes + ") " +
                                    "AND CAST(GL.DATETIME AS DATE) = CAST(GETDATE() AS DATE)) ");
                            break;
                        case 2:
                            subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) " +
                                    "WHERE GL.GSMNO = T.GSMNO " +
                                    "AND (GL.PROCESSTIME > 0 OR GL.PROCESSTIME IS NULL)  " +
                                    "AND GL.OPERATIONCODE IN (" + operationCodes + ") " +
                                    "AND CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -1, GETDATE()) AS DATE)) ");
                            break;
                        case 3:
                            subConditions.add(" EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) " +
                                    "WHERE GL.GSMNO = T.GSMNO " +
                                    "AND (GL.PROCESSTIME > 0 OR GL.PROCESSTIME IS NULL)  " +
                                    "AND GL.OPERATIONCODE IN (" + operationCodes + ") " +
                                    "AND CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -2, GETDATE()) AS DATE)) ");
                            break;
                    }
                }
            }

            // Without the 0 mode, each jobDate's tests form one OR group and the groups are ORed.
            // With it, every test stays separate and all are ANDed, so each day and each code must
            // pass.
            if (!subConditions.isEmpty()) {
                if (hasNotJobOrders) {
                    outerConditions.addAll(subConditions);
                } else {
                    outerConditions.add("(" + String.join(" OR ", subConditions) + ")");
                }
            }
        }

        // Nothing is written when no jobDate code produced a test, so unknown codes leave the flag
        // untouched.
        if (!outerConditions.isEmpty()) {
            if (addFirstAnd) {
                condition.append(" AND ");
            }
            condition.append("(")
                    .append(String.join(hasNotJobOrders ? " AND " : " OR ", outerConditions))
                    .append(")");
            addFirstAnd = true;
        }

        return addFirstAnd;
    }

    /**
     * Turns the search text into suffix matches on t.GSMNO for number-like terms and substring
     * matches on u.SEARCH for the rest, all ANDed. Returns null for blank input and an empty
     * string when every term is skipped.
     */
    private String setWhereSearchClause(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Each pair of spaces becomes one before splitting; replaceParams then trims and maps *
        // and ? to % and _.
        text = text.replaceAll(" {2}", " ");
        text = replaceParams(text);
        // Input containing at least one digit is kept as a single term, so a phone number typed
        // with spaces stays together; only digit-free input is split on spaces.
        String[] textSplit = (text.replaceAll("[^\\d]", "").matches("\\d+")) ? new String[] { text } : text.split(" ");
        List<String> textList = new ArrayList<>(Arrays.asList(textSplit));
        // A word under 3 characters in either of the first two positions is merged with the other,
        // so "Al Can Demir" becomes the terms "Al Can" and "Demir". Only the first pair is
        // checked.
        if (textSplit.length > 1 && (textSplit[1].length() < 3 || textSplit[0].length() < 3)) {
            StringBuilder concatString = new StringBuilder();
            concatString.append(textSplit[0]).append(" ").append(textSplit[1]);
            textList.remove(0);
            textList.remove(0);
            textList.add(0, concatString.toString());
        }

        String resultString = "";
        List<String> result = new ArrayList<>();

        for (String s : textList) {
            String cleanedInput = s.replaceAll("[^\\d]", "");

            // Terms whose digits are exactly "0" or "90" are dropped entirely.
            if (cleanedInput.equals("0") || cleanedInput.equals("90")) {
                continue;
            }

            // A leading 0, or else a leading 90, is removed, and at most the last ten digits are
            // kept. "0532 123 45 67" and "+90 532 123 45 67" both reduce to 5321234567.
            if (cleanedInput.startsWith("0")) {
                cleanedInput = cleanedInput.substring(1);
            } else if (cleanedInput.startsWith("90")) {
                cleanedInput = cleanedInput.substring(2);
            }

            if (cleanedInput.length() > 10) {
                cleanedInput = cleanedInput.substring(cleanedInput.length() - 10);
            }

            // Four or more digits give a suffix match on t.GSMNO; otherwise the original term,
            // with quotes doubled, is matched anywhere in u.SEARCH. A digit-free term leaves
            // cleanedInput empty, so "Ali" becomes u.SEARCH LIKE '%Ali%'.
            if (cleanedInput.matches("\\d+") && cleanedInput.length() >= 4) {
                result.add(" (t.GSMNO LIKE '%" + cleanedInput + "' COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            } else {
                result.add(" u.SEARCH LIKE '%" + s.replace("'", "''") + "%' COLLATE SQL_Latin1_General_CP1_CI_AI ");
            }
        }
        // With a single term no AND appears; with two, both must match.
        resultString = String.join(" AND ", result);
        return resultString;
    }

        /**
         * Maps the user wildcards * and ? to LIKE's % and _ after trimming; null yields an empty
         * string instead of an exception.
         */
        private static String replaceParams(String value) {
        String newValue = "";
        if (Objects.nonNull(value)) {
            newValue = value.trim().replace("*", "%").replace("?", "_");
        }
        return newValue;
    }

    /**
     * String.valueOf turns null into the text "null". Single quotes are doubled, which is how
     * T-SQL writes a quote inside a string literal.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Every item must parse as a long, or NumberFormatException is thrown. Re-joining drops spaces
     * and leading zeros, so " 03, 5" becomes "3,5".
     */
    private static String numericList(String value) {
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .map(Long::parseLong)
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * The switch checks the trimmed operator, but the original text, spaces included, is returned.
     */
    private static String comparisonOperator(String op) {
        switch (op.trim()) {
            case "=":
            case "<":
            case ">":
            case "<=":
            case ">=":
            case "<>":
            case "!=":
                return op;
            default:
                throw new IllegalArgumentException("Unsupported comparison operator: " + op);
        }
    }

    /**
     * Gives today's date plus offset as day and month in dd.MM form, matching the JOBORDERS
     * markers.
     */
    private static String getFormattedDate(int offset) {
        LocalDate date = LocalDate.now().plusDays(offset);
        return date.format(DateTimeFormatter.ofPattern("dd.MM"));
    }

    /**
     * Maps jobDate codes to GL.DATETIME tests joined with OR, and unknown codes fall back to
     * today. The result has no outer parentheses; the positive-value path in clauseOrderedTariffs
     * wraps it in its own.
     */
    private static String buildMultiDateCondition(List<Integer> jobDates) {
        if (jobDates == null || jobDates.isEmpty()) {
            // Without job dates, logs are taken from the travel's creation or from the day after it ends
            return " GL.DATETIME >=  CASE WHEN GETDATE() < DATEADD(DAY, 1, T.ENDDATE) THEN T.CREATEDATETIME ELSE DATEADD(DAY, 1, T.ENDDATE) END";
        }
        List<String> conditions = new ArrayList<>();
        for (Integer jd : jobDates) {
            switch (jd) {
                // -7 is the rolling seven days up to now, while 1, 2 and 3 compare calendar dates
                // with today, yesterday and the day before.
                case -7:
                    conditions.add( "GL.DATETIME BETWEEN DATEADD(DAY, -7, CAST(GETDATE() AS DATETIME)) AND GETDATE()");
                    break;
                case 1:
                    conditions.add( "CAST(GL.DATETIME AS DATE)  = CAST(GETDATE() AS DATE)");
                    break;
                case 2:
                    conditions.add( "CAST(GL.DATETIME AS DATE) = CAST(DATEADD(DAY, -1, GETDATE()) AS DATE)");
                    break;
                case 3:
                    conditions.add( "CAST(GL.DATETIME AS DATE)  = CAST(DATEADD(DAY, -2, GETDATE()) AS DATE)");
                    break;
                default:
                    conditions.add("CAST(GL.DATETIME AS DATE) = CAST(GETDATE() AS DATE)");
                    break;
            }
        }
        return String.join(" OR ", conditions);
    }

}
