/*
 * Builds an SQL WHERE-clause fragment for a job-order report from the many optional filters of a
 * JobOrderReportRequest. The two public entry points seed a builder with " AND " and run a fixed
 * chain of clause helpers. Each helper appends its own predicate only when its request field is
 * set, and returns a flag that tells the next helper whether an " AND " separator is now needed.
 * The fragment refers to the aliases G, U, C, A and CT and to unqualified columns such as
 * PROCESSTIME, T1, T2 and OPERATIONDETAIL, so the enclosing query must provide them. Text filters
 * take a leading "!" for negation, and several map * and ? to SQL wildcards. An unknown T2 type,
 * or an operation-code list with no allowed code, ends the build with an IllegalArgumentException.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

/**
 * The class declares no fields, so the Lombok builder, equals, hashCode and toString all work on
 * an empty state and any two instances compare equal; the instance methods below read no instance
 * data either.
 */
@Builder
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class JobOrdersReportFilter {
    
    /**
     * Runs every clause helper in a fixed order and passes the separator flag from one to the
     * next. The first predicate written relies on the seeded " AND ", and each later one adds its
     * own prefix. The order only decides where each predicate appears in the text, because the
     * helpers are independent of each other. Example: a request whose only filter is users [7]
     * yields " AND (U.USERID IN (7)) ".
     */
    public StringBuilder getWhereClause(JobOrderReportRequest request) {
        // The leading " AND " lets the caller append the fragment after an existing condition; the
        // same text is the sentinel tested before returning.
        StringBuilder condition = new StringBuilder(" AND ");
        // Starts false because the seed already supplies the AND for whichever clause writes
        // first.
        boolean addFirstAnd = false;

        addFirstAnd = clauseSubscribers(request, condition, addFirstAnd);
        addFirstAnd = clauseUsers(request, condition, addFirstAnd);
        addFirstAnd = clauseUserSrc(request, condition, addFirstAnd);
        addFirstAnd = clauseDepartments(request, condition, addFirstAnd);
        addFirstAnd = clauseDepartmentSrc(request, condition, addFirstAnd);
        addFirstAnd = clauseCompanies(request, condition, addFirstAnd);
        addFirstAnd = clauseCompanySrc(request, condition, addFirstAnd);
        addFirstAnd = clauseSites(request, condition, addFirstAnd);
        addFirstAnd = clauseSiteSrc(request, condition, addFirstAnd);
        addFirstAnd = clauseNotes(request, condition, addFirstAnd);
        addFirstAnd = clauseUserTitle(request, condition, addFirstAnd);
        addFirstAnd = clauseUsername(request, condition, addFirstAnd);
        addFirstAnd = clauseRecordNumber(request, condition, addFirstAnd);
        addFirstAnd = clauseDefaultBossId(request, condition, addFirstAnd);
        addFirstAnd = clauseLoggedIn(request, condition, addFirstAnd);
        addFirstAnd = clauseUserTypes(request, condition, addFirstAnd);
        addFirstAnd = clauseLineType(request, condition, addFirstAnd);
        addFirstAnd = clauseGsm(request, condition, addFirstAnd);
        addFirstAnd = clauseDateTimeT1(request, condition, addFirstAnd);
        addFirstAnd = clauseDateRangesT1(request, condition, addFirstAnd);

        addFirstAnd = clauseDateTimeT2(request, condition, addFirstAnd);
        addFirstAnd = clauseDateRangesT2(request, condition, addFirstAnd);

        addFirstAnd = clauseT2Type(request, condition, addFirstAnd);
        addFirstAnd = clauseOperationCode(request, condition, addFirstAnd);
        addFirstAnd = clausePermanentTariffValues(request, condition, addFirstAnd);
        addFirstAnd = clauseOrderedTariffValues(request, condition, addFirstAnd);
        addFirstAnd = clauseSendNow(request, condition, addFirstAnd);
        addFirstAnd = clauseCompletedDays(request, condition, addFirstAnd);
        addFirstAnd = clauseConfirmedInHours(request, condition, addFirstAnd);
        addFirstAnd = clauseStatusReportedInHours(request, condition, addFirstAnd);
        addFirstAnd = clauseJobList(request, condition, addFirstAnd);
        addFirstAnd = clausePermanent(request, condition, addFirstAnd);
        addFirstAnd = clauseJobNote(request, condition, addFirstAnd);
        addFirstAnd = clauseChannel(request, condition, addFirstAnd);

        // If no helper wrote anything the builder still equals the seed, and an empty builder is
        // returned instead, so the caller can append the result without checking it.
        return condition.toString().equals(" AND ") ? new StringBuilder() : condition;
    }

    /**
     * Uses the same chain and the same empty-result rule as getWhereClause. It leaves out the T2
     * date and range filters, the T2 type, ordered tariffs, send-now, completion, confirmation and
     * status timing, the job list, the permanent bitmask and the job-note filter. It keeps the
     * user and organisation filters, the creation-date filters, operation code, permanent tariff
     * values and channel.
     */
    public StringBuilder getWhereClauseCompany(JobOrderReportRequest request) {
        StringBuilder condition = new StringBuilder(" AND ");
        boolean addFirstAnd = false;

        addFirstAnd = clauseSubscribers(request, condition, addFirstAnd);
        addFirstAnd = clauseUsers(request, condition, addFirstAnd);
        addFirstAnd = clauseUserSrc(request, condition, addFirstAnd);
        addFirstAnd = clauseDepartments(request, condition, addFirstAnd);
        addFirstAnd = clauseDepartmentSrc(request, condition, addFirstAnd);
        addFirstAnd = clauseCompanies(request, condition, addFirstAnd);
        addFirstAnd = clauseCompanySrc(request, condition, addFirstAnd);
        addFirstAnd = clauseSites(request, condition, addFirstAnd);
        addFirstAnd = clauseSiteSrc(request, condition, addFirstAnd);
        addFirstAnd = clauseNotes(request, condition, addFirstAnd);
        addFirstAnd = clauseUserTitle(request, condition, addFirstAnd);
        addFirstAnd = clauseUsername(request, condition, addFirstAnd);
        addFirstAnd = clauseRecordNumber(request, condition, addFirstAnd);
        addFirstAnd = clauseDefaultBossId(request, condition, addFirstAnd);
        addFirstAnd = clauseLoggedIn(request, condition, addFirstAnd);
        addFirstAnd = clauseUserTypes(request, condition, addFirstAnd);
        addFirstAnd = clauseLineType(request, condition, addFirstAnd);
        addFirstAnd = clauseGsm(request, condition, addFirstAnd);
        addFirstAnd = clauseDateTimeT1(request, condition, addFirstAnd);
        addFirstAnd = clauseDateRangesT1(request, condition, addFirstAnd);
        addFirstAnd = clauseOperationCode(request, condition, addFirstAnd);
        addFirstAnd = clausePermanentTariffValues(request, condition, addFirstAnd);
        addFirstAnd = clauseChannel(request, condition, addFirstAnd);

        return condition.toString().equals(" AND ") ? new StringBuilder() : condition;
    }

    /**
     * Adds a G.DATETIME BETWEEN test only when both start and end are present; a single bound on
     * its own is ignored. Both bounds go through escapeQuotes, so any value type is written in its
     * String.valueOf form. If clauseDateRangesT1 also writes a predicate, the two are ANDed, so a
     * row must satisfy both.
     */
    private boolean clauseDateTimeT1(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT1DateStart()) && Objects.nonNull(request.getT1DateEnd())) {
            // The separator is written before the opening parenthesis, so each clause stays
            // self-contained and can be reordered in the chain without rebalancing brackets.
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" ( ").append(" G.DATETIME BETWEEN ' ")
                    .append(escapeQuotes(request.getT1DateStart()))
                    .append(" ' AND ' ")
                    .append(escapeQuotes(request.getT1DateEnd()))
                    .append(" ') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Turns each T1 range into a BETWEEN on G.DATETIME and ORs the tests inside one pair of
     * parentheses, so a row that falls in any range passes. For ranges a..b and c..d the text is
     * "( G.DATETIME BETWEEN 'a' AND 'b' OR  G.DATETIME BETWEEN 'c' AND 'd') ". A null or empty
     * list adds nothing and leaves the flag as it was.
     */
    private static boolean clauseDateRangesT1(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getT1DateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            
            // Build the condition with OR between ranges
            for (int i = 0; i < request.getT1DateRanges().size(); i++) {
                // OR is written before every range except the first, so no trailing separator has
                // to be trimmed afterwards.
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" G.DATETIME BETWEEN '")
                    .append(escapeQuotes(request.getT1DateRanges().get(i).getStartDate()))
                    .append("' AND '")
                    .append(escapeQuotes(request.getT1DateRanges().get(i).getEndDate()))
                    .append("'");
            }
            
            // The outer parentheses keep the ORs of the ranges from binding with the ANDs of the
            // neighbouring clauses.
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same rule as the T1 pair, applied to G.PROCESSTIME: both bounds must be set, and values are
     * written in escaped String.valueOf form.
     */
    private boolean clauseDateTimeT2(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT2DateStart()) && Objects.nonNull(request.getT2DateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" ( ").append(" G.PROCESSTIME BETWEEN ' ")
                    .append(escapeQuotes(request.getT2DateStart()))
                    .append(" ' AND ' ")
                    .append(escapeQuotes(request.getT2DateEnd()))
                    .append(" ') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same OR-of-BETWEEN construction as the T1 ranges, applied to G.PROCESSTIME; if a single T2
     * pair is also set, the two predicates are ANDed.
     */
    private static boolean clauseDateRangesT2(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getT2DateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            
            // Build the condition with OR between ranges
            for (int i = 0; i < request.getT2DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" G.PROCESSTIME BETWEEN '")
                    .append(escapeQuotes(request.getT2DateRanges().get(i).getStartDate()))
                    .append("' AND '")
                    .append(escapeQuotes(request.getT2DateRanges().get(i).getEndDate()))
                    .append("'");
            }
            
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }


    /**
     * Maps the T2 type code to a test on the unqualified PROCESSTIME column. Code 1 keeps rows
     * where it is null, 2 keeps rows where it equals 0, and 3 keeps rows where it is greater than
     * 0. Any other non-null code throws, with the message looked up in the "messages" bundle. A
     * null code writes nothing.
     */
    private static boolean clauseT2Type(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        // The context user's locale is read before the null check, so it is resolved on every
        // call, even when no T2 type is set.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (request.getT2Type() != null) {
            switch (request.getT2Type()) {
                case 1:
                    condition.append(addFirstAND ? " AND " : "")
                            .append(" PROCESSTIME IS NULL ");
                    break;
                case 2:
                    condition.append(addFirstAND ? " AND " : "")
                            .append(" PROCESSTIME = 0 ");
                    break;
                case 3:
                    // Code 3 applies only when T2DateType is null or 8; with any other date type
                    // nothing is written.
                    if ((request.getT2DateType() == null || request.getT2DateType() == 8)) {
                        condition.append(addFirstAND ? " AND " : "")
                                .append(" PROCESSTIME > 0 ");
                    } else {
                        // Returning here skips the flag update below, so the next clause sees
                        // exactly the separator state it would have seen without this filter.
                        return addFirstAND;
                    }
                    break;
                default:
                    throw new IllegalArgumentException(bundle.getString("Invalid_parameter_set"));
            }
            // Reached only after cases 1 to 3 have written a predicate, because the default branch
            // throws first.
            addFirstAND = true;
        }

        return addFirstAND;
    }

    /**
     * Restricts G.OPERATIONCODE to the requested codes that appear in a fixed allow-list. Codes
     * outside the list are dropped rather than rejected, as long as at least one allowed code
     * remains. Example: ["activate", "foo"] gives " G.OPERATIONCODE IN ('activate')". Only
     * allow-listed strings are quoted into the SQL, so request strings reach the text only when
     * they equal one of them.
     */
    private static boolean clauseOperationCode(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (request.getOperationCode() != null && !request.getOperationCode().isEmpty()) {
            condition.append(addFirstAnd ? " AND " : "");
            // The IN prefix is written before validation. When the exception below is thrown, the
            // builder already holds a partial clause and must not be used.
            condition.append(" G.OPERATIONCODE IN (");

            List<String> validOperationCodes = Arrays.asList("setOnline", "setOffline", "cancelOnline", "cancelOffline", "activate", "deactivate");
            List<String> filteredCodes = request.getOperationCode().stream()
                    .filter(validOperationCodes::contains)
                    .toList();

            // An empty filtered list means every requested code was unknown. The request is then
            // rejected rather than producing an empty IN list.
            if (filteredCodes.isEmpty()) {
                throw new IllegalArgumentException("Invalid operation code value in the list");
            }

            // Quotes each allowed code and joins them with ", ", so two codes give 'setOnline',
            // 'activate'.
            String joinedCodes = filteredCodes.stream()
                    .map(code -> "'" + code + "'")
                    .collect(Collectors.joining(", "));

            condition.append(joinedCodes);
            condition.append(")");
            addFirstAnd = true;
        }

        return addFirstAnd;
    }


    /**
     * Filters on the comma-separated tariff id column A.PERMINENTTARIFFS. Each TariffeValue
     * becomes one parenthesised group in which all include and exclude terms are ANDed, and the
     * groups are joined with OR. A positive value n looks for the text ",n," in the column, and a
     * negative value selects by package type through an EXISTS subquery over Tariffs. Each entry's
     * include and exclude lists are dereferenced without a null check, so both must be non-null.
     */
    private static boolean clausePermanentTariffValues(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {

        List<TariffeValue> perminentTariffList = request.getPermanentTariffValues();
        if (Objects.nonNull(perminentTariffList) && !perminentTariffList.isEmpty()) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");

            boolean firstPackageValue = true;

            // The groups are ORed, so a row passes if it satisfies every include and exclude of
            // any single TariffeValue.
            for (TariffeValue perminentTariff : perminentTariffList) {
                if (!firstPackageValue) {
                    condition.append(" OR ");
                }

                // These two flags decide whether each half is written and whether the AND that
                // joins them below is needed.
                boolean hasIncludes = !perminentTariff.getIncludes().isEmpty();
                boolean hasExcludes = !perminentTariff.getExcludes().isEmpty();

                // Each group gets its own parentheses, so the ANDs inside it bind before the ORs
                // between groups.
                condition.append("(");

                if (hasIncludes) {
                    List<String> includeConditions = perminentTariff.getIncludes().stream()
                            .map(value -> {
                                StringBuilder conditionInclude = new StringBuilder();
                                // For the fallback negative branch the absolute value is the
                                // package type itself: -7 becomes PACKAGETYPE IN (7).
                                int cleanedValue = Math.abs(value);
                                // Handle negative values (packageType lookup)
                                if (value < 0) {
                                    // Three negative codes expand to fixed package-type sets:
                                    // -1000 to 1,2,3,4, -1010 to 11,12,3,4 and -1020 to 21,22,3,4.
                                    // Any other negative value matches the single type equal to
                                    // its absolute value.
                                    if (value==-1000){
                                        // The subquery wraps the stored list in commas and
                                        // compares it with ",id,", so an id at the very start or
                                        // end of the list is found as well as one in the middle.
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T  WHERE ',' + A.PERMINENTTARIFFS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                .append("1,2,3,4))");

                                    }else if (value==-1010){
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T  WHERE ',' + A.PERMINENTTARIFFS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                .append("11,12,3,4))");

                                    }else if (value==-1020){
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T  WHERE ',' + A.PERMINENTTARIFFS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                .append("21,22,3,4))");

                                    }else {
                                        conditionInclude.append("EXISTS (SELECT 1 FROM Tariffs T  WHERE ',' + A.PERMINENTTARIFFS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                .append(cleanedValue)
                                                .append("))");
                                    }

                                } else {
                                    // Positive values (direct match)
                                    conditionInclude.append("  A.PERMINENTTARIFFS LIKE '%,")
                                            .append(value)
                                            .append(",%'");
                                }

                                return conditionInclude.toString();
                            })
                            .collect(Collectors.toList());

                    // Every include within a group must hold. Example: includes [5, -1010] give "
                    // A.PERMINENTTARIFFS LIKE '%,5,%' AND EXISTS (... PACKAGETYPE IN
                    // (11,12,3,4))".
                    condition.append(String.join(" AND ", includeConditions));
                }

                if (hasIncludes && hasExcludes) {
                    condition.append(" AND ");
                }

                if (hasExcludes) {
                    // Excludes mirror the includes, using NOT LIKE and NOT EXISTS with the same
                    // code-to-package-type mapping, and are also ANDed. A group with includes [5]
                    // and excludes [7] therefore needs id 5 present and id 7 absent.
                    List<String> excludeConditions = perminentTariff.getExcludes().stream()
                            .map(value -> {
                                StringBuilder conditionExclude = new StringBuilder();
                                int cleanedValue = Math.abs(value);
                                // Handle negative values (packageType lookup)
                                if (value < 0) {

                                    // The switch checks the three fixed codes first; every other
                                    // negative value falls to the single-type default.
                                    switch (value) {
                                        case -1020 ->
                                                conditionExclude.append(" NOT EXISTS (SELECT 1 FROM Tariffs T  WHERE ',' + A.PERMINENTTARIFFS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (21,22,3,4))");
                                        case -1010 ->
                                                conditionExclude.append(" NOT EXISTS (SELECT 1 FROM Tariffs T  WHERE ',' + A.PERMINENTTARIFFS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (11,12,3,4))");
                                        case -1000 ->
                                                conditionExclude.append(" NOT EXISTS (SELECT 1 FROM Tariffs T  WHERE ',' + A.PERMINENTTARIFFS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (1,2,3,4))");
                                        default ->
                                                conditionExclude.append(" NOT EXISTS (SELECT 1 FROM Tariffs T  WHERE ',' + A.PERMINENTTARIFFS + ',' LIKE '%,' + CAST(T.ID AS VARCHAR) + ',%' AND PACKAGETYPE IN (")
                                                        .append(cleanedValue)
                                                        .append("))");
                                    }

                                } else {
                                    // Positive values (direct match)
                                    conditionExclude.append(" A.PERMINENTTARIFFS NOT LIKE '%,")
                                            .append(value)
                                            .append(",%'");
                                }

                                return conditionExclude.toString();
                            }).collect(Collectors.toList());

                    condition.append(String.join(" AND ", excludeConditions));
                }

                // Closes the group opened before the includes, whether one or both halves were
                // written.
                condition.append(")");

                // Cleared after the first group so that every later group is preceded by OR.
                firstPackageValue = false;
            }

            // Closes the outer parenthesis opened after the separator, which keeps the ORs between
            // groups apart from the other clauses.
            condition.append(") ");
            addFirstAND = true;
        }

        return addFirstAND;
    }

    /**
     * Uses only the first include of each ordered-tariff entry and ignores excludes and any
     * further includes. Its absolute value is compared with the unqualified OPERATIONDETAIL column
     * as a quoted string. Entries with null or empty includes, or with a null first element, are
     * skipped. Example: entries with includes [-42, 9] and [] give " ( OPERATIONDETAIL = '42' ) ".
     */
    private static boolean clauseOrderedTariffValues(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        List<TariffeValue> orderedTariffsList = request.getOrderedTariffs();
        if (Objects.nonNull(orderedTariffsList) && !orderedTariffsList.isEmpty()) {
            // The first element is taken before the null filter, so an entry whose first include
            // is null contributes nothing even if later includes are set.
            List<Integer> firstIncludeIds = orderedTariffsList.stream()
                    .filter(t -> t.getIncludes() != null && !t.getIncludes().isEmpty())
                    .map(t -> t.getIncludes().get(0))
                    .filter(Objects::nonNull)
                    .toList();
            // The separator and the opening parenthesis are written only after filtering, so a
            // list with no usable include leaves both the builder and the flag untouched.
            if (!firstIncludeIds.isEmpty()) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" (");
                
                boolean firstPackageValue = true;
                for (Integer includeIds : firstIncludeIds) {
                    if (!firstPackageValue) {
                        condition.append(" OR ");
                    }

                    // The sign is dropped, so -42 and 42 select the same OPERATIONDETAIL value.
                    int cleanedValue = Math.abs(includeIds);

                    condition.append(" OPERATIONDETAIL = '")
                            .append(cleanedValue)
                            .append("' ");

                    firstPackageValue = false;
                }
                condition.append(") ");
                addFirstAND = true;
            }
        }

        return addFirstAND;
    }

    /**
     * Applies only when both the subscriber mode and the viewer id are set. MYSELF keeps the
     * viewer's own rows. DEPEND_ME keeps rows of users that usersforboss lists under the viewer as
     * BOSSID, plus the viewer's own rows. Any other mode writes nothing and leaves the flag as it
     * was.
     */
    protected static boolean clauseSubscribers(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
            // equals compares boxed values, so the mode field must have the same boxed type as the
            // short produced by the cast for a match to happen.
            if (request.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append("(").append("U.USERID IN (").append(request.getViewerUserId()).append(")) ");
                addFirstAND = Boolean.TRUE;
            } else if (request.getSubscribers().equals((short) SubscriberEnums.DEPEND_ME.getValue())) {
                condition.append(addFirstAND ? " AND " : "");
                // The subquery and the direct USERID test are ORed inside one pair of parentheses,
                // so the viewer is included even without a usersforboss row.
                condition.append("(").append("U.USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
                        .append("WHERE BOSSID = ")
                        .append(request.getViewerUserId())
                        .append(") OR U.USERID = ")
                        .append(request.getViewerUserId())
                        .append(") ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Writes the user ids as an unquoted IN list. A 0 in the list also admits rows whose U.USERID
     * is null, because a null id can never match an IN list. Example: [3, 0] gives "(U.USERID IN
     * (3,0) OR U.USERID IS NULL ) ".
     */
    private static boolean clauseUsers(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            // The ids are collected in a separate builder with commas only between elements, and
            // then appended in one go.
            StringBuilder users = new StringBuilder();
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("U.USERID IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    users.append(",");
                }

                users.append(request.getUsers().get(i));
            }
            condition.append(users)
                    .append(")");

            // contains(0) looks for a boxed Integer zero, so the null case is added only when the
            // list holds an Integer 0.
            if (request.getUsers().contains(0)) {
                condition.append(" OR U.USERID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same shape as the user filter, applied to U.DEFAULTDEPARTMENTID. A 0 entry also keeps rows
     * with no default department, so [2, 0] gives "(U.DEFAULTDEPARTMENTID IN (2,0) OR
     * U.DEFAULTDEPARTMENTID IS NULL ) ".
     */
    protected static boolean clauseDepartments(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.DEFAULTDEPARTMENTID")
                    .append(" IN (");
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
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Company id filter on C.COMPANYID with the same rule: a 0 entry adds rows whose company id is
     * null, which the IN test alone would drop.
     */
    protected static boolean clauseCompanies(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(C.COMPANYID")
                    .append(" IN (");

            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }

                condition.append(request.getCompanies().get(i));
            }
            condition.append(")");

            if (request.getCompanies().contains(0)) {
                condition.append(" OR C.COMPANYID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Site id filter on U.DEFAULTSITEID, following the same IN-list and zero-means-null rules as
     * the department and company filters.
     */
    private static boolean clauseSites(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.DEFAULTSITEID")
                    .append(" IN (");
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
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches company search terms through a subquery on COMPANY that combines name/code pattern
     * terms with bill-day terms on the TCELLBILLDAY column. A leading "!" negates a term. Positive
     * terms go to appendSrcLikeCondition with likeCondition and negated ones to
     * appendSrcNotLikeCondition with notLikeCondition, in both cases with true as the last
     * argument, where the site and department searches pass false. Bill-day terms come from
     * day-number and relative-date patterns, are ORed together, and are then ORed with the
     * name/code part.
     */
    private static boolean clauseCompanySrc(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(C.COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE ( ");
            // All three builders start with "(", so a length above 1 means at least one term was
            // added. The same test decides the separators and which parts are combined.
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder tcellBillDayCondition = new StringBuilder("(");

            for (String src : request.getCompanySrc()) {
                // The raw term, still carrying its "!", is what is passed to the helpers;
                // normalizedSrc without the "!" is used only for the bill-day pattern checks.
                boolean isNegation = src.startsWith("!");
                String normalizedSrc = isNegation ? src.substring(1) : src;

                // Handle regular company name/code matching
                if (isNegation) {
                    // A negated term that matches a bill-day pattern is not passed to the not-like
                    // helper, so "!15sirket" contributes only a bill-day exclusion. Positive terms
                    // are always passed to the like helper, bill-day patterns included.
                    if (!normalizedSrc.toLowerCase().matches("fatura.*(yaklaşan|geçen).*")
                            && !normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")
                            && !normalizedSrc.matches("fatura.*\\d{1,2}.*")) {
                        // Handle negation: For "!", check company name/code is not LIKE
                        CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                    }
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                }

                // Explicit day numbers. For "15sirket", splitting on non-digits keeps the leading
                // "15". For "fatura odeme gun 20", the replacement keeps the first one- or
                // two-digit run after "fatura", which is "20". These checks are case-sensitive,
                // unlike the relative-date checks below, which lowercase the term first. The day
                // is written unquoted, as in TCELLBILLDAY = 15.
                if (normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*") || normalizedSrc.matches("fatura.*\\d{1,2}.*")) {
                    // Direct day-of-month format: "15sirket" or "fatura ödeme gün 20"
                    String billDay;

                    if (normalizedSrc.matches("\\d{1,2}.*(?:şirket|sirket|comp).*")) {
                        // For "15sirket" or "15şirket" format
                        billDay = normalizedSrc.split("\\D+")[0];
                    } else {
                        // For "fatura ödeme gün 20" format - extract day number
                        billDay = normalizedSrc.replaceAll(".*fatura.*?(\\d{1,2}).*", "$1");
                    }

                    // If we already have a dayCondition, add OR
                    if (tcellBillDayCondition.length() > 1) {
                        tcellBillDayCondition.append(" OR ");
                    }

                    // A negated day wraps the equality in NOT, so "!15sirket" gives NOT
                    // (TCELLBILLDAY = 15), joined by OR with any other day terms.
                    if (isNegation) {
                        // For negation, add NOT
                        tcellBillDayCondition.append(" NOT (TCELLBILLDAY = ").append(billDay).append(") ");
                    } else {
                        // For regular, add TCELLBILLDAY = day
                        tcellBillDayCondition.append(" TCELLBILLDAY = ").append(billDay);
                    }

                } else {
                    // The relative windows use the server's current day of month. An upcoming term
                    // keeps days 1 to 5 after today, and a past term keeps today and the 5 days
                    // before it. On the 10th these are 11..15 and 5..10.
                    if (normalizedSrc.toLowerCase().matches("fatura.*yaklaşan.*")) {
                        // Approaching invoice days
                        if (tcellBillDayCondition.length() > 1) {
                            tcellBillDayCondition.append(" OR ");
                        }

                        if (isNegation) {
                            tcellBillDayCondition.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5) ");
                        } else {
                            tcellBillDayCondition.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) + 1 AND DAY(GETDATE()) + 5 ");
                        }
                    } else if (normalizedSrc.toLowerCase().matches("fatura.*geçen.*")) {
                        // Past invoice days
                        if (tcellBillDayCondition.length() > 1) {
                            tcellBillDayCondition.append(" OR ");
                        }

                        if (isNegation) {
                            tcellBillDayCondition.append(" NOT (TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE())) ");
                        } else {
                            tcellBillDayCondition.append(" TCELLBILLDAY BETWEEN DAY(GETDATE()) - 5 AND DAY(GETDATE()) ");
                        }
                    } else if (normalizedSrc.toLowerCase().matches("(?=.*fatura)(?=.*bug[uü]n).*")) {
                        // Invoice day for today
                        if (isNegation) {
                            // A negated today term is ANDed into the not-like group, so it must
                            // hold together with the name exclusions. A positive today term joins
                            // the ORed day terms instead.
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
                    }                }
            }

            // Combine all conditions
            boolean hasLikeOrNotLike = false;

            // The name/code parts combine as like AND not-like. The day part is then ORed after
            // them, so a company passes if it meets the name/code terms or any day term.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
                hasLikeOrNotLike = true;
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
                hasLikeOrNotLike = true;
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
                hasLikeOrNotLike = true;
            }

            // Add day condition if it exists
            if (tcellBillDayCondition.length() > 1) {
                // Closes the day group before it is ORed in, so its inner ORs stay grouped.
                tcellBillDayCondition.append(")");
                condition.append(hasLikeOrNotLike ? " OR " : "").append(tcellBillDayCondition);
            }

            // Closes the subquery WHERE and the IN list; the outer parenthesis opened with the
            // separator stays open for the optional null case.
            condition.append(")) ");
            // Any negated term in the list also lets through rows whose C.COMPANYID is null, which
            // the IN subquery alone would drop.
            if (request.getCompanySrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR C.COMPANYID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Site search on SITENAME and SITECODE with the same like/not-like combination as the company
     * search, but without bill-day terms and with false as the helpers' last argument. Every term
     * that starts with "!" goes to the not-like helper with its "!" still attached.
     */
    private static boolean clauseSiteSrc(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.DEFAULTSITEID IN ( SELECT SITEID FROM Sites WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
                }
            }

            // Combine conditions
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
            // As with companies, a negated term also admits rows with a null U.DEFAULTSITEID,
            // which cannot satisfy the IN subquery.
            if (request.getSiteSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR U.DEFAULTSITEID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Department search on DEPARTMENTNAME and DEPARTMENTCODE through the shared helpers, built the
     * same way as the site search. A negated term also admits rows with no default department.
     */
    private static boolean clauseDepartmentSrc(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (U.DEFAULTDEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    CallListFilterSelectorNuxt.appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                } else {
                    CallListFilterSelectorNuxt.appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                }
            }

            // Combine conditions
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
            if (request.getDepartmentSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR U.DEFAULTDEPARTMENTID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches users by FIRSTNAME only, written inline rather than through the shared helpers.
     * Unlike the title, username and notes filters, the pattern does not pass through
     * replaceParams, so it is used with the SQL wildcards % and _ as given; only single quotes are
     * doubled. The collation makes the match case- and accent-insensitive. Positive terms are ORed
     * and negated terms are ANDed.
     */
    private static boolean clauseUserSrc(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(U.USERID IN ( SELECT USERID FROM USERS WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    // The "!" is removed here, so the special-pattern check below sees the bare
                    // pattern.
                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE ")
                            .append("'").append(src.replace("'", "''")).append("'")
                            .append(" COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // For "!_%" or "!%_" the NOT LIKE part can only match an empty FIRSTNAME, and
                    // the extra OR USERID = 0 adds the user with id 0 to the result.
                    if (src.strip().equals("_%") || src.strip().equals("%_")) {
                        notLikeCondition.append(" OR USERID = 0 ");
                    }
                    notLikeCondition.append(") ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("FIRSTNAME LIKE ")
                            .append("'").append(src.replace("'", "''")).append("'")
                            .append(" COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            // Combine conditions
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
            // Any negated term also lets through rows whose U.USERID is null, which the IN
            // subquery would otherwise exclude.
            if (request.getUserSrc().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR U.USERID IS NULL ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Matches users by u2.NOTES with replaceParams patterns, so * and ? act as % and _. Positive
     * terms are ORed and negated terms are ANDed, each negated term written as its own
     * parenthesised NOT LIKE. Example: ["*vip*"] gives " u2.NOTES ... LIKE '%vip%' " inside the
     * subquery.
     */
    private boolean clauseNotes(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNotes())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

            for (int i = 0; i < request.getUserNotes().size(); i++) {
                if (request.getUserNotes().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE ")
                            .append("'").append(replaceParams(request.getUserNotes().get(i).substring(1))).append("' ");

                    // The raw term "!?*" or "!*?" becomes NOT LIKE '_%' or '%_', which is true
                    // only for empty notes. The added OR u2.NOTES IS NULL also keeps users with no
                    // notes, because NOT LIKE on null is not true.
                    if (request.getUserNotes().get(i).strip().equals("!?*") || request.getUserNotes().get(i).strip().equals("!*?")) {
                        notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                    } else {
                        notLikeCondition.append(") ");
                    }

                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE ")
                            .append("'").append(replaceParams(request.getUserNotes().get(i))).append("' ");
                }
            }

            // Combine like and notLike conditions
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

            // Closes the subquery and the IN list; the outer parenthesis stays open for the
            // optional null-user case.
            condition.append(" )) ");
            // With any negated term, rows whose U.USERID is null or 0 also pass, outside the
            // subquery.
            if (request.getUserNotes().stream().anyMatch(s -> s.startsWith("!"))) {
                condition.append(" OR U.USERID IS NULL OR U.USERID = 0 ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Title filter with the same pattern rules as notes; each negated term also accepts a null
     * title. The subquery opens three parentheses, and each branch below closes them differently.
     * The like-only branch closes with " ))) ". The not-like-only branch closes two and then
     * appends undefinedCondition, which ORs in rows whose U.USERID is 0 or null and closes the
     * last one.
     */
    private static boolean clauseUserTitle(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getTitles())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            // undefinedCondition carries its own closing parenthesis, so replacing it with ")"
            // keeps the parentheses balanced while dropping the OR.
            StringBuilder undefinedCondition = new StringBuilder(" OR (U.USERID = 0 OR U.USERID IS NULL)) ");

            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

            for (int i = 0; i < request.getTitles().size(); i++) {
                // Only the exact positive terms "?*" and "*?" count; after replaceParams they
                // match any non-empty title.
                boolean isAllOfThem = request.getTitles().get(i).equals("?*") || request.getTitles().get(i).equals("*?");

                if (request.getTitles().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE ")
                            .append("'").append(replaceParams(request.getTitles().get(i).substring(1))).append("' ");
                    notLikeCondition.append(" OR u2.TITLE IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE ")
                            .append("'").append(replaceParams(request.getTitles().get(i))).append("' ");
                }

                // The assignment keeps the previous value when the term is not an all-match, so
                // once a "?*" or "*?" term is seen the replacement sticks for the rest of the
                // list. Such a term is positive and makes likeCondition non-empty, so the
                // replacement only affects the mixed branch, where it removes the OR for
                // unassigned users.
                undefinedCondition = isAllOfThem ? new StringBuilder(")") : undefinedCondition;
            }

            // Combine like and notLike conditions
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
     * Username filter built exactly like the title filter but on u2.USERNAME. It has the same
     * sticky "?*"/"*?" switch and the same three closing variants, and each negated term also
     * accepts a null username.
     */
    private static boolean clauseUsername(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder undefinedCondition = new StringBuilder(" OR (U.USERID = 0 OR U.USERID IS NULL)) ");

            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

            for (int i = 0; i < request.getUserNames().size(); i++) {
                // A positive all-match term makes undefinedCondition a bare ")" for the rest of
                // the loop, as in the title filter.
                boolean isAllOfThem = request.getUserNames().get(i).equals("?*") || request.getUserNames().get(i).equals("*?");

                if (request.getUserNames().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE ")
                            .append("'").append(replaceParams(request.getUserNames().get(i).substring(1))).append("' ");
                    notLikeCondition.append(" OR u2.USERNAME IS NULL) ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE ")
                            .append("'").append(replaceParams(request.getUserNames().get(i))).append("' ");
                }

                undefinedCondition = isAllOfThem ? new StringBuilder(")") : undefinedCondition;
            }

            // Combine like and notLike conditions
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
     * Employee record number filter on u2.EMPLOYEERECORDNUMBER, following the title and username
     * construction. Patterns go through replaceParams, positive terms are ORed, and negated terms
     * are ANDed and also accept a null value.
     */
    private static boolean clauseRecordNumber(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            StringBuilder undefinedCondition = new StringBuilder(" OR (U.USERID = 0 OR U.USERID IS NULL)) ");

            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                boolean isAllOfThem = request.getRecordNumbers().get(i).equals("?*") || request.getRecordNumbers().get(i).equals("*?");

                if (request.getRecordNumbers().get(i).startsWith("!")) {
                    if (notLikeCondition.length() > 1)
                        notLikeCondition.append(" AND ");
                    notLikeCondition.append(" (u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE ")
                            .append("'").append(replaceParams(request.getRecordNumbers().get(i).substring(1))).append("' ");
                    notLikeCondition.append(" OR u2.EMPLOYEERECORDNUMBER IS NULL) ");
                } else {
                    if (likeCondition.length() > 1)
                        likeCondition.append(" OR ");
                    likeCondition.append(" u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI LIKE ")
                            .append("'").append(replaceParams(request.getRecordNumbers().get(i))).append("' ");
                }

                undefinedCondition = isAllOfThem ? new StringBuilder(")") : undefinedCondition;
            }

            // Combine like and notLike conditions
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
     * Keeps users whose default boss is any listed id. Each id gets its own IN test, the tests are
     * joined by OR inside the subquery, and ids are written with toString. Example: [4, 9] gives "
     * U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE  u2.DEFAULTBOSSID IN (4 )  OR
     * u2.DEFAULTBOSSID IN (9 )  )) ". No outer parentheses are needed, because the whole predicate
     * is a single IN test.
     */
    private static boolean clauseDefaultBossId(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" U.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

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

    /*
        Loggedin
        1 : users logged in
        0 : users not logged in
     */
    private static boolean clauseLoggedIn(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        // An open session is a UserLogin row with a null LOGOUTDATETIME. Any value other than 0 or
        // 1 writes nothing and leaves the flag unchanged.
        if (Objects.nonNull(request.getLoggedIn())) {
            if (request.getLoggedIn() == 1) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" U.USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
                addFirstAND = Boolean.TRUE;
            }
            if (request.getLoggedIn() == 0) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(" U.USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL) ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }

    /**
     * Keeps users whose USERTYPE equals any listed value. Like the boss filter, it uses one IN
     * test per value joined by OR inside a single subquery, so [1, 3] gives " u2.USERTYPE IN (1 )
     * OR  u2.USERTYPE IN (3 ) ".
     */
    private static boolean clauseUserTypes(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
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
     * Restricts A.LINETYPE to the listed values, written unquoted and joined with commas. Example:
     * [1, 3] gives "( A.LINETYPE IN ( 1,3)) ".
     */
    private boolean clauseLineType(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (!CollectionUtils.isEmpty(request.getLineType())) {
            StringBuilder s = new StringBuilder();
            condition.append(addFirstAnd ? " AND " : "");
            condition.append("(").append(" A.LINETYPE IN ( ");
            for (int i = 0; i < request.getLineType().size(); i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append(request.getLineType().get(i));
            }
            condition.append(s).append(")) ");
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * Matches G.GSMNO against patterns that are used with SQL wildcards as given, with no
     * replaceParams. Each entry is trimmed, has "--" and ";" removed and quotes doubled, and only
     * then is checked for "!". Positive patterns are ORed, negated ones are ANDed, and the two
     * groups are joined with AND inside one outer pair of parentheses.
     */
    private boolean clauseGsm(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (!CollectionUtils.isEmpty(request.getGsmNo())) {
            condition.append(addFirstAnd ? " AND " : "").append(" (");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            // Process each GSM number
            for (String gsmNo : request.getGsmNo()) {
                // SQL injection prevention: sanitize input
                String trimmedGsm = gsmNo.trim()
                        .replace("--", "")
                        .replace(";", "")
                        .replace("'", "''");

                // Check if it's a negation
                boolean isNegation = trimmedGsm.startsWith("!");
                String processedGsm = isNegation ? trimmedGsm.substring(1) : trimmedGsm;

                // An entry that is empty after trimming, cleaning and removing the "!" is skipped,
                // so "!" or a blank entry adds no term.
                if (!processedGsm.isEmpty()) {
                    if (isNegation) {
                        // Handle negative condition
                        if (notLikeCondition.length() > 1) {
                            notLikeCondition.append(" AND ");
                        }
                        notLikeCondition.append(" (G.GSMNO")
                                .append(" NOT LIKE '")
                                .append(processedGsm)
                                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                        notLikeCondition.append(") ");
                    } else {
                        // Handle positive condition
                        if (likeCondition.length() > 1) {
                            likeCondition.append(" OR ");
                        }
                        likeCondition.append("G.GSMNO")
                                .append(" LIKE '")
                                .append(processedGsm)
                                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    }
                }
            }

            // Combine like and notLike conditions
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                // Example: ["555%", "!%123"] gives " ((G.GSMNO LIKE '555%' COLLATE ... ) AND (
                // (G.GSMNO NOT LIKE '%123' COLLATE ... ) )) ".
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

            // Closes the parenthesis opened together with the separator, which wraps both groups.
            condition.append(") ");
            addFirstAnd = true;
        }
        return addFirstAnd;
    }

    /**
     * Restricts G.ID to the listed job ids, each written with toString and joined with commas.
     * Example: [10, 11] gives " (G.ID IN (10,11)) ".
     */
    private boolean clauseJobList(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (!CollectionUtils.isEmpty(request.getJobList())) {

            condition.append(addFirstAnd ? " AND " : "");
            condition.append(" (");
            condition
                    .append("G.ID")
                    .append(" IN (")
                    .append(String.join(",", request.getJobList().stream().map(Object::toString).toList()))
                    .append(")");
            condition.append(") ");
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;

    }



    /**
     * Filters on a bitmask computed per row from the package types of the tariffs in
     * A.PERMINENTTARIFFS. The permanent value requires bits and the excludePermanent value forbids
     * bits. Each setting writes its own predicate, and when both are given they are ANDed.
     */
    private static boolean clausePermanent(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        // Sums a weight for each tariff whose id is in A.PERMINENTTARIFFS: types 1 and 2 count 1,
        // 3 and 4 count 2, 11 and 12 count 4, 21 and 22 count 8, and any other type counts 0.
        // Spaces are removed and the list is wrapped in commas before CHARINDEX, so ids at either
        // end are found. ISNULL turns a sum over no matching tariff into 0.
        String calcExpression = "  ISNULL(( SELECT SUM(CASE WHEN T.PACKAGETYPE IN (1, 2) THEN 1  WHEN T.PACKAGETYPE IN (3, 4) THEN 2  WHEN T.PACKAGETYPE IN (11, 12) THEN 4  WHEN T.PACKAGETYPE IN (21, 22) THEN 8  ELSE 0 END) FROM Tariffs T  WHERE CHARINDEX(',' + CAST(T.ID AS VARCHAR) + ',', ',' + REPLACE(A.PERMINENTTARIFFS, ' ', '') + ',') > 0 ), 0) ";
        if (request.getPermanent() != null) {
            condition.append(addFirstAnd ? " AND " : "");

            // A & P = P keeps rows where every bit of P is set. Example: tariffs of types 1 and 11
            // sum to 5, so permanent 5 gives 5 & 5 = 5 and passes, while permanent 2 gives 5 & 2 =
            // 0 and fails.
            condition.append("(").append(calcExpression).append(" & ").append(request.getPermanent()).append(" = ").append(request.getPermanent()).append(")");
            addFirstAnd = true;
        }

        if (request.getExcludePermanent() != null) {
            condition.append(addFirstAnd ? " AND " : "");
            // Keeps rows where none of the given bits are set. With a sum of 5, exclude 8 passes
            // because 5 & 8 = 0, and exclude 4 fails because 5 & 4 = 4.
            condition.append("(").append(calcExpression).append(" & ").append(request.getExcludePermanent()).append(" = 0)");
            addFirstAnd = true;
        }

        return addFirstAnd;
    }

    /**
     * Uses the send-now value as a LIKE pattern on G.GSMNO, with quotes doubled by escapeQuotes
     * and no wildcard translation, so it combines by AND with any clauseGsm terms.
     */
    private boolean clauseSendNow(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (Objects.nonNull(request.getSendNow())) {
            condition.append(addFirstAnd ? " AND " : "");
            condition.append(" (");
            condition.append(" G.GSMNO").append(" LIKE ").append("'").append(escapeQuotes(request.getSendNow())).append("' ");
            condition.append(") ");
            addFirstAnd = Boolean.TRUE;
        }
        return addFirstAnd;
    }

    /**
     * The sign of the day count picks the direction. A value of 0 or more keeps processed jobs
     * whose completion came fewer than that many day boundaries after PROCESSTIME. A negative
     * value -n keeps jobs that took more than n days, plus processed jobs that still have no
     * COMPLETIONTIME and whose CT.CREATETIME is later than PROCESSTIME. Example: 3 gives
     * DATEDIFF(DD, ...) < 3, and -3 gives > 3.
     */
    private static boolean clauseCompletedDays(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (Objects.nonNull(request.getCompletedDays())) {
            // Unboxing is safe here because the null check has already passed; a null count writes
            // nothing.
            int completedInDays = request.getCompletedDays();
            if (completedInDays >= 0) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" ( PROCESSTIME != 0 AND DATEDIFF(DD, PROCESSTIME, COMPLETIONTIME) < ")
                        .append(completedInDays)
                        .append(") ");
                addFirstAnd = Boolean.TRUE;
            } else {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" (( PROCESSTIME != 0 AND DATEDIFF(DD, PROCESSTIME, COMPLETIONTIME) > ")
                        .append(Math.abs(completedInDays))
                        .append(") OR (PROCESSTIME != 0 AND COMPLETIONTIME IS NULL AND CT.CREATETIME > PROCESSTIME)) ");
                addFirstAnd = Boolean.TRUE;
            }
        }
        return addFirstAnd;
    }

    /**
     * Applies the same sign rule in hours between PROCESSTIME and T1. Seconds divided by 3600.0
     * give fractional hours, so PROCESSTIME 10:00 and T1 11:30 give 1.5, which passes a limit of
     * 2. T1 must be later than the fixed date literal. In the negative case, a processed job with
     * a null T1 also counts as exceeding the limit.
     */
    private static boolean clauseConfirmedInHours(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (Objects.nonNull(request.getConfirmedInHours())) {
            int confirmedInHours = request.getConfirmedInHours();
            if (confirmedInHours >= 0) {
                condition.append(addFirstAnd ? " AND " : "");
                // DATEDIFF_BIG counts in seconds, and dividing by 3600.0 rather than 3600 keeps
                // the fraction, so 1.5 hours is not truncated to 1.
                condition.append(" ( PROCESSTIME != 0 AND T1 > '2000-01-01 00:00:00.000' AND DATEDIFF_BIG(SECOND, PROCESSTIME, T1) / 3600.0 < ")
                        .append(confirmedInHours)
                        .append(") ");
                addFirstAnd = Boolean.TRUE;
            } else {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" (( PROCESSTIME != 0 AND T1 > '2000-01-01 00:00:00.000' AND DATEDIFF_BIG(SECOND, PROCESSTIME, T1) / 3600.0 > ")
                        .append(Math.abs(confirmedInHours))
                        .append(") OR (PROCESSTIME != 0 AND T1 IS NULL)) ");
                addFirstAnd = Boolean.TRUE;
            }
        }
        return addFirstAnd;
    }

    /**
     * Same construction as the confirmation window, measured to T2. A non-negative value keeps
     * rows reported in under that many hours. A negative value keeps rows that took longer, or
     * processed rows whose T2 is null.
     */
    private static boolean clauseStatusReportedInHours(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (Objects.nonNull(request.getStatusReportedInHours())) {
            int statusReportedInHours = request.getStatusReportedInHours();
            if (statusReportedInHours >= 0) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" ( PROCESSTIME != 0 AND T2 > '2000-01-01 00:00:00.000' AND DATEDIFF_BIG(SECOND, PROCESSTIME, T2) / 3600.0 < ")
                        .append(statusReportedInHours)
                        .append(") ");
                addFirstAnd = Boolean.TRUE;
            } else {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" (( PROCESSTIME != 0 AND T2 > '2000-01-01 00:00:00.000' AND DATEDIFF_BIG(SECOND, PROCESSTIME, T2) / 3600.0 > ")
                        .append(Math.abs(statusReportedInHours))
                        .append(") OR (PROCESSTIME != 0 AND T2 IS NULL)) ");
                addFirstAnd = Boolean.TRUE;
            }
        }
        return addFirstAnd;
    }

    /**
     * Creates a WHERE clause condition based on job notes filtering criteria.
     * 
     * This method processes a comma-separated list of note patterns and builds appropriate
     * SQL WHERE conditions. {@code *} and {@code ?} in a pattern become {@code %} and {@code _}.
     * 
     * <ul>
     *   <li>Positive filter: {@code "note1,note2"} - Matches jobs whose notes are LIKE any of the patterns</li>
     *   <li>Negative filter: {@code "!note1,!note2"} - Excludes jobs whose notes are LIKE any of the patterns</li>
     *   <li>Mixed filter: {@code "note1,!note2"} - Both conditions are combined with AND</li>
     * </ul>
     * 
     * <pre>
     * // Input: notes = "*email*, *sms*"
     * // Output SQL: ((G.NOTES LIKE '%email%' COLLATE ...) OR (G.NOTES LIKE '%sms%' COLLATE ...))
     * 
     * // Input: notes = "!*note1*"
     * // Output SQL: ((G.NOTES NOT LIKE '%note1%' COLLATE ... OR G.NOTES IS NULL OR G.NOTES = ''))
     * </pre>
     * 
     * @param request The job orders report request containing filter criteria
     * @param condition The StringBuilder to append the WHERE clause condition to
     * @param addFirstAND Whether to add "AND" prefix before conditions
     * @return Updated addFirstAND flag for chaining multiple clause methods
     */
    private static boolean clauseJobNote(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAND) {
        // Terms are split on commas and trimmed, so a pattern cannot itself contain a comma. An
        // empty segment, as in "a,,b", becomes a LIKE '' term.
        String notesStr = request.getJobNotes();
        if (notesStr != null && !notesStr.trim().isEmpty()) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            // Parse notes by comma
            String[] notesArray = notesStr.split(",");

            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");

            for (String note : notesArray) {
                note = note.trim();
                // The "!" test runs after trimming, so " !x" still counts as a negated term.
                if (note.startsWith("!")) {
                    // Negative filtering - exclude notes matching this pattern
                    excluded.append("(")
                            .append("G.NOTES")
                            .append(" NOT LIKE ")
                            .append("'")
                            .append(replaceParams(note.substring(1)))
                            .append("'")
                            .append(" COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
                            .append("G.NOTES")
                            .append(" IS NULL OR ")
                            .append("G.NOTES")
                            .append(" = '') AND ");
                } else {
                    // Positive filtering - include notes matching this pattern
                    included.append("(")
                            .append("G.NOTES")
                            .append(" LIKE ")
                            .append("'")
                            .append(replaceParams(note))
                            .append("'")
                            .append(" COLLATE SQL_Latin1_General_CP1_CI_AI")
                            .append(") OR ");
                }
            }

            // Add positive filters if they exist
            if (included.length() > 0) {
                // Remove trailing "OR "
                included.setLength(included.length() - 3);
                // Each positive term ends in ") OR ". Cutting three characters leaves ") ", and
                // the extra parentheses group the ORs before any AND with the negated part.
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }

            // Add negative filters if they exist
            if (excluded.length() > 0) {
                if (included.length() > 0) {
                    condition.append(" AND ");
                }
                excluded.setLength(excluded.length() - 4); // Remove trailing "AND "
                excluded.insert(0, "(");
                excluded.append(")");
                condition.append(excluded);
            }

            // Closes the parenthesis opened with the separator, which holds the positive group,
            // the negated group, or both joined by AND.
            condition.append(") ");
            addFirstAND = true;
        }

        return addFirstAND;
    }

    /**
     * Compares the channel text exactly and case-sensitively. "oss" keeps rows where T1 and T2 are
     * both 0, and "agent" keeps rows where each is positive or null. Any other value writes
     * nothing and leaves the flag unchanged.
     */
    private static boolean clauseChannel(JobOrderReportRequest request, StringBuilder condition, boolean addFirstAnd) {
        if (Objects.nonNull(request.getChannel())) {
            String channel = request.getChannel();

            if (channel.equals("oss")) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" (T1=0 AND T2=0) ");
                addFirstAnd = Boolean.TRUE;
            } else if (channel.equals("agent")) {
                condition.append(addFirstAnd ? " AND " : "");
                condition.append(" ((T1>0 OR T1 IS NULL) AND (T2>0 OR T2 IS NULL))  ");
                addFirstAnd = Boolean.TRUE;
            }
        }
        return addFirstAnd;
    }


    // Escape single quotes in a value placed inside a quoted literal
    private static String escapeQuotes(Object value) {
        // String.valueOf writes the value's toString form, so dates and numbers appear in whatever
        // text form their type produces; only the quote doubling is added.
        return String.valueOf(value).replace("'", "''");
    }

    // Replace * and ? by % and _, and escape single quotes
    protected static String replaceParams(String value) {
        // Returns an empty string for null. Example: " O'Br*n? " becomes "O''Br%n_". Literal % and
        // _ in the input are left unchanged and therefore still act as wildcards.
        String newValue = "";
        if (Objects.nonNull(value)) {
            newValue = value
                    .trim()
                    .replace("*", "%")
                    .replace("?", "_")
                    .replace("'", "''");
        }
        return newValue;
    }
}
