/*
 * Builds SQL WHERE fragments for the call-transfer report by appending one condition per filled-in
 * field of a CallTransferReportNuxtRequest to a shared StringBuilder. Each clause helper takes and
 * returns an addFirstAND flag, so a helper writes a leading " AND " only when something is already
 * in the builder, and the order of calls is the order of the terms. Most helpers wrap their
 * condition in a PBXCALLID IN subquery opened by resolveByCallTablePbxId and closed by the helper
 * itself. createWhereClause then rewrites the generic table alias to the incoming, outgoing or
 * internal alias. transferReportWhereClause builds a separate WHERE on the transfer path pattern.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.enums.TransferType;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportNuxtRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * Holds only static helpers. It extends CallListFilterSelectorNuxt to reuse inherited methods such
 * as clauseDateTime, clauseDateRanges, clauseTimeType, replaceParams and the call-list clause
 * methods called from builderWhereClause.
 */
public class CallTransferNuxtFilterSelector extends CallListFilterSelectorNuxt implements LoggerSupport {

    /**
     * Builds the shared clause, rewrites every occurrence of the generic ALL alias to the alias
     * for the given table, and stores the result in the matching slot of a new
     * CallReportWhereClauses. For "ic" only the incoming slot is set, for "oc" only the outgoing
     * slot, and for "ints" only the internal-starter slot. Any other table name returns an object
     * with no slot set.
     */
    public static CallReportWhereClauses createWhereClause(CallTransferReportNuxtRequest dto, String tableName) {
        CallReportWhereClauses callReportWhereClauses = new CallReportWhereClauses();
        StringBuilder sqlPhrase;
        StringBuilder builderWhereClause = builderWhereClause(dto, tableName);
        // builderWhereClause always seeds the builder with the call-type condition, so this length
        // check never sees an empty builder.
        if (!(builderWhereClause.length() == 0)) {
            // replaceAll treats the ALL value as a regular expression and runs over the whole
            // text, including the subqueries. This also rewrites the date conditions that the
            // helpers wrote with TableAliasEnums.ALL.
            if (tableName.equals("ic")) {
                sqlPhrase = new StringBuilder(
                        builderWhereClause.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
                callReportWhereClauses.setIncoming(sqlPhrase);
            } else if (tableName.equals("oc")) {
                sqlPhrase = new StringBuilder(
                        builderWhereClause.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
                callReportWhereClauses.setOutgoing(sqlPhrase);
            } else if (tableName.equals("ints")) {
                sqlPhrase = new StringBuilder(
                        builderWhereClause.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()));
                callReportWhereClauses.setInternalStarter(sqlPhrase);
            }
        }
        return callReportWhereClauses;
    }


    /**
     * Concatenates every filter as AND-joined terms after a fixed call-type exclusion. The table
     * alias string goes to the subquery helpers, and TableAliasEnums.ALL goes to helpers whose
     * alias createWhereClause rewrites afterwards.
     */
    public static StringBuilder builderWhereClause(CallTransferReportNuxtRequest dto, String table) {
        StringBuilder sb = new StringBuilder();
        sb.append(" CALLTYPE NOT IN (6, 7)  ");
        // Starts as true because the call-type condition is already in the builder, so the first
        // filter term is joined with " AND ".
        boolean addFirstAND = true;
        // The company filter applies only when sites, departments and users are all null; a
        // narrower selection replaces it. The test is for null, so an empty but non-null list
        // still suppresses it.
        if (Objects.isNull(dto.getSites()) && Objects.isNull(dto.getDepartments()) && Objects.isNull(dto.getUsers())) {
            addFirstAND = clauseCompanies(dto, table, sb, addFirstAND);
        }
        // Sites and departments are skipped whenever a users list is present, so a user selection
        // takes precedence over them.
        if (Objects.isNull(dto.getUsers())) {
            addFirstAND = clauseSites(dto, table, sb, addFirstAND);
        }
        if (Objects.isNull(dto.getUsers())) {
            addFirstAND = clauseDepartments(dto, table, sb, addFirstAND);
        }
        addFirstAND = clauseUsers(dto, table, sb, addFirstAND);

        addFirstAND = clauseUserSrc(dto, table, sb, addFirstAND);
        addFirstAND = clauseDepartmentSrc(dto, table, sb, addFirstAND);
        addFirstAND = clauseSiteSrc(dto, table, sb, addFirstAND);
        addFirstAND = clauseCompanySrc(dto, table, sb, addFirstAND);

        // Subscribers and the call-level columns below are qualified through the ALL alias rather
        // than the table string.
        addFirstAND = clauseSubscribers(dto, TableAliasEnums.ALL, sb, addFirstAND);

        addFirstAND = clauseHunt(dto, table, sb, addFirstAND);
        addFirstAND = clauseExtension(dto, table, sb, addFirstAND);
        // A trailing dot is added here because clauseCountries and clauseCities compare against
        // "ints." and append column names directly after the alias.
        addFirstAND = clauseCountries(dto, table + ".", sb, addFirstAND);
        addFirstAND = clauseCities(dto, table + ".", sb, addFirstAND);

        addFirstAND = clauseCallDirection(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clauseDirection(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clauseCallSource(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clausePbxCallId(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clausePort(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clausePortGroup(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clausePhoneNumber(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clausePhoneDescription(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clausePhonePrefix(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sb, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sb, addFirstAND, " STARTDATETIME ");
        addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sb, addFirstAND, " STARTDATETIME ");

        addFirstAND = clauseUserNote(dto, table, sb, addFirstAND);
        addFirstAND = clauseUserTitle(dto, table, sb, addFirstAND);
        addFirstAND = clauseUsername(dto, table, sb, addFirstAND);
        addFirstAND = clauseRecordNumber(dto, table, sb, addFirstAND);
        addFirstAND = clauseDefaultBossId(dto, table, sb, addFirstAND);
        addFirstAND = clauseLoggedIn(dto, table, sb, addFirstAND);

        // Transfer-leg bounds are written on the unqualified LEGCOUNT column.
        addFirstAND = clauseMinTransferLeg(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clauseMaxTransferLeg(dto, TableAliasEnums.ALL, sb, addFirstAND);

        addFirstAND = clauseDepartmentTransferType(dto, table, sb, addFirstAND);
        addFirstAND = clauseSiteTransferType(dto, table, sb, addFirstAND);

        // Logs the finished fragment at trace level before returning it.
        LoggerSupport.getLogger("CallTransferFilter").trace("buildWhereClause: " + sb);

        return sb;
    }

    /**
     * Builds a stand-alone clause on the USERS column from the include and exclude transfer
     * patterns. The flag starts false because nothing precedes the first term.
     */
    public static StringBuilder transferReportWhereClause (CallTransferReportNuxtRequest dto){
        StringBuilder sb = new StringBuilder();
        boolean addFirstAND = false;
        addFirstAND = clauseIncludeTransferPattern(dto, TableAliasEnums.ALL, sb, addFirstAND);
        addFirstAND = clauseExcludeTransferPattern(dto, TableAliasEnums.ALL, sb, addFirstAND);
        // " WHERE " is prefixed only when a pattern term was written, so with both patterns absent
        // or "-1" the result is an empty builder. For example, with include "A%" and exclude "-1"
        // the result is " WHERE  USERS LIKE '<A% after replaceParams>'".
        if (sb.length() > 0) {
            sb.insert(0, " WHERE ");
        }
        LoggerSupport.getLogger("CallTransferFilter").trace("transferReportWhereClause: " + sb);
        return sb;
    }

    /**
     * Opens "PBXCALLID IN (SELECT PBXCALLID FROM <table> <alias> WHERE " with a leading AND when
     * needed. The caller must append its own condition and the closing ") ". "ic" maps to
     * Incomingcalls and "oc" to Outgoingcalls. Every other alias, including "ints", maps to
     * Internalcalls.
     */
    private static void resolveByCallTablePbxId(String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        sqlPhrase.append(addFirstAND ? " AND " : "");
        sqlPhrase.append(" PBXCALLID IN (SELECT PBXCALLID FROM ");
        if (tableAlias.equals("ic"))
            sqlPhrase.append(" Incomingcalls ic ");
        else if (tableAlias.equals("oc"))
            sqlPhrase.append(" Outgoingcalls oc ");
        else
            sqlPhrase.append(" Internalcalls ints ");
        sqlPhrase.append(" WHERE ");
    }

    /**
     * Keeps calls whose user has notes matching any given LIKE pattern. Each note is used as the
     * pattern exactly as given after replaceParams, with no added % wildcards, unlike the title,
     * username and record-number filters.
     */
    private static boolean clauseUserNote(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getUserNotes())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < dto.getUserNotes().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(" OR ");
                }
                // The SQL Server collation SQL_Latin1_General_CP1_CI_AI makes the comparison case-
                // and accent-insensitive.
                sqlPhrase.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '").append(replaceParams(dto.getUserNotes().get(i))).append("' ");
            }
            sqlPhrase.append(" )) ");
            // After the user condition, the subquery already has a term, so the date conditions
            // that follow must be AND-joined.
            addFirstAND = Boolean.valueOf(true);
            // Repeats the report's date, date-range and time-type limits inside the subquery so
            // the PBXCALLID lookup stays within the same period.
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            // Closes the subquery opened by resolveByCallTablePbxId.
            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Same subquery shape as the notes filter, but each title is wrapped as '%value%', so it
     * matches anywhere in TITLE. Several titles are ORed.
     */
    private static boolean clauseUserTitle(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getTitles())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < dto.getTitles().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(" OR ");
                }
                sqlPhrase.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(dto.getTitles().get(i))).append("%' ");
            }
            sqlPhrase.append(" )) ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Matches USERNAME by substring, as '%value%', for each given name. Any single match selects
     * the user.
     */
    private static boolean clauseUsername(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getUserNames())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < dto.getUserNames().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(" OR ");
                }
                sqlPhrase.append(" u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(dto.getUserNames().get(i))).append("%' ");
            }
            sqlPhrase.append(" )) ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Matches EMPLOYEERECORDNUMBER by substring for each given record number, ORed together inside
     * the Users subquery.
     */
    private static boolean clauseRecordNumber(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getRecordNumbers())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < dto.getRecordNumbers().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(" OR ");
                }
                sqlPhrase.append(" u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(dto.getRecordNumbers().get(i))).append("%' ");
            }
            sqlPhrase.append(" )) ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Each boss id becomes its own "u2.DEFAULTBOSSID IN (id )" term, ORed together. For example,
     * ids 3 and 8 give "u2.DEFAULTBOSSID IN (3 )  OR  u2.DEFAULTBOSSID IN (8 )". The id is
     * appended through toString without quoting.
     */
    private static boolean clauseDefaultBossId(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getDefaultBossIds())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");
            for (int i = 0; i < dto.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(" OR ");
                }
                sqlPhrase.append(" u2.DEFAULTBOSSID IN (").append(dto.getDefaultBossIds().get(i).toString() + " ) ");
            }
            sqlPhrase.append(" )) ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Only 1 and 0 produce a term; any other value, or null, leaves the builder and flag
     * unchanged. A user counts as logged in when UserLogin has a row for them with a null
     * LOGOUTDATETIME. A value of 1 keeps those users' calls, and 0 keeps calls of all other users.
     */
    private static boolean clauseLoggedIn(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (dto.getLoggedIn() != null && (dto.getLoggedIn().equals(1) || dto.getLoggedIn().equals(0))) {
            if (dto.getLoggedIn().equals(1)) {
                resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
                sqlPhrase.append(tableAlias).append(".USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            if (dto.getLoggedIn().equals(0)) {
                resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
                sqlPhrase.append(tableAlias).append(".USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Selects calls by explicit user ids, appending each list element comma-separated inside
     * USERID IN. For example, users 5 and 9 with alias "oc" give "... FROM  Outgoingcalls oc
     * WHERE oc.USERID IN (5,9) " followed by the date terms and ") ".
     */
    private static boolean clauseUsers(CallTransferReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getUsers())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".USERID IN (");
            for (int i = 0; i < dto.getUsers().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(",");
                }
                sqlPhrase.append(dto.getUsers().get(i));
            }
            sqlPhrase.append(") ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Same shape as the user-id filter, on DEPARTMENTID.
     */
    private static boolean clauseDepartments(CallTransferReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getDepartments())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".DEPARTMENTID IN (");
            for (int i = 0; i < dto.getDepartments().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(",");
                }
                sqlPhrase.append(dto.getDepartments().get(i));
            }
            sqlPhrase.append(") ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Site ids are matched against STARTERSITEID, the starting site of the call leg, not a generic
     * site column.
     */
    private static boolean clauseSites(CallTransferReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getSites())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".STARTERSITEID IN (");
            for (int i = 0; i < dto.getSites().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(",");
                }
                sqlPhrase.append(dto.getSites().get(i));
            }
            sqlPhrase.append(") ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Same shape as the user-id filter, on COMPANYID. builderWhereClause calls it only when sites,
     * departments and users are all null.
     */
    private static boolean clauseCompanies(CallTransferReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getCompanies())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".COMPANYID IN (");
            for (int i = 0; i < dto.getCompanies().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(",");
                }
                sqlPhrase.append(dto.getCompanies().get(i));
            }
            sqlPhrase.append(") ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Filters by first-name patterns. An entry starting with "!" is an exclusion. Inclusions are
     * ORed, exclusions are ANDed, and when both kinds exist the two groups are ANDed. Single
     * quotes are doubled before the pattern is embedded.
     */
    private static boolean clauseUserSrc(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getUserSrc())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".USERID IN ( SELECT USERID FROM USERS WHERE ( ");

            // Both builders start as "(", so a length of exactly 1 means no term of that kind was
            // added. Every entry adds to one of them, so a non-empty list always yields at least
            // one group.
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String userName : dto.getUserSrc()) {
                if (userName.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    // Strips the "!" marker so only the pattern goes into NOT LIKE.
                    userName = userName.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(userName.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");

                    // For the patterns "_%" or "%_" (any non-empty name), the exclusion also keeps
                    // the row with USERID 0. For example, "!_%" gives " (FIRSTNAME NOT LIKE '_%'
                    // COLLATE ...  OR USERID = 0 ) ".
                    if (userName.strip().equals("_%") || userName.strip().equals("%_")) {
                        notLikeCondition.append(" OR USERID = 0 ");
                    }

                    notLikeCondition.append(") ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("FIRSTNAME LIKE '").append(userName.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            // Each group gets its closing parenthesis only when it is emitted. For example,
            // ["Ann%", "!Bob"] gives "(FIRSTNAME LIKE 'Ann%' ...) AND ( (FIRSTNAME NOT LIKE 'Bob'
            // ...) )".
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {

                likeCondition.append(")");
                notLikeCondition.append(")");

                sqlPhrase.append(likeCondition).append(" AND ").append(notLikeCondition);

            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                sqlPhrase.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                sqlPhrase.append(notLikeCondition);
            }

            // Closes the "WHERE (" group and the USERID IN subquery before the outer date terms
            // are added.
            sqlPhrase.append(")) ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Matches departments by pattern, restricted to DEPARTMENT rows with STATUS = 1. The "!"
     * prefix and the group combination work as in the first-name filter. The
     * appendSrcLikeCondition and appendSrcNotLikeCondition helpers write each term against
     * DEPARTMENTNAME and DEPARTMENTCODE.
     */
    private static boolean clauseDepartmentSrc(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getDepartmentSrc())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".DEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String departmentName : dto.getDepartmentSrc()) {
                if (departmentName.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition,
                            departmentName,
                            "DEPARTMENTNAME",
                            "DEPARTMENTCODE",
                            false);
                } else {
                    appendSrcLikeCondition(likeCondition,
                            departmentName,
                            "DEPARTMENTNAME",
                            "DEPARTMENTCODE",
                            false);
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {

                likeCondition.append(")");
                notLikeCondition.append(")");

                sqlPhrase.append(likeCondition).append(" AND ").append(notLikeCondition);

            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                sqlPhrase.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                sqlPhrase.append(notLikeCondition);
            }

            sqlPhrase.append(")) ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Site patterns resolve to SITEID values of Sites rows with STATUS = 1, and calls are matched
     * on STARTERSITEID. Terms are written against SITENAME and SITECODE.
     */
    private static boolean clauseSiteSrc(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getSiteSrc())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".STARTERSITEID IN ( SELECT SITEID FROM Sites WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String sitename : dto.getSiteSrc()) {
                if (sitename.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition,
                            sitename,
                            "SITENAME",
                            "SITECODE",
                            false);
                } else {
                    appendSrcLikeCondition(likeCondition,
                            sitename,
                            "SITENAME",
                            "SITECODE",
                            false);
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {

                likeCondition.append(")");
                notLikeCondition.append(")");
                sqlPhrase.append(likeCondition).append(" AND ").append(notLikeCondition);

            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                sqlPhrase.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                sqlPhrase.append(notLikeCondition);
            }

            sqlPhrase.append(")) ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Company patterns resolve through COMPANY rows with STATUS = 1 against COMPANYNAME and
     * COMPANYCODE. Unlike the department and site filters, this one passes true as the last
     * argument to the shared term helpers.
     */
    private static boolean clauseCompanySrc(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getCompanySrc())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append(tableAlias).append(".COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String pattern : dto.getCompanySrc()) {
                if (pattern.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition,
                            pattern,
                            "COMPANYNAME",
                            "COMPANYCODE",
                            true);
                } else {
                    appendSrcLikeCondition(likeCondition,
                            pattern,
                            "COMPANYNAME",
                            "COMPANYCODE",
                            true);
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {

                likeCondition.append(")");
                notLikeCondition.append(")");
                sqlPhrase.append(likeCondition).append(" AND ").append(notLikeCondition);

            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                sqlPhrase.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                sqlPhrase.append(notLikeCondition);
            }

            sqlPhrase.append(")) ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Wraps each extension as "(alias.EXT LIKE '<value>')", ORed inside one parenthesised group
     * within the subquery.
     */
    private static boolean clauseExtension(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getExtensions())) {
            resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
            sqlPhrase.append("(");
            for (int i = 0; i < dto.getExtensions().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(" OR ");
                }
                sqlPhrase.append("(").append(tableAlias).append(".EXT");
                sqlPhrase.append(" LIKE '").append(replaceParams(dto.getExtensions().get(i))).append("')");
            }
            sqlPhrase.append(") ");
            addFirstAND = Boolean.valueOf(true);
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Reads -1 as "any hunt group" (HUNTGROUPID > 0) and 0 as "no hunt group" (HUNTGROUPID = 0);
     * positive values are explicit ids. When either of those two markers is present, a parenthesis
     * is opened and the later terms join it with OR.
     */
    private static boolean clauseHunt(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getHunts())) {
            boolean existsExceptHunts = false;
            if (dto.getHunts().contains(-1)) {

                resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
                sqlPhrase.append("  ( HUNTGROUPID > 0 ");

                existsExceptHunts = true;
                addFirstAND = Boolean.valueOf(true);
            }
            // If -1 already opened the group, "= 0" is ORed in. Otherwise this is the first term,
            // so the subquery is opened here.
            if (dto.getHunts().contains(0)) {

                if (existsExceptHunts)
                    sqlPhrase.append(" OR HUNTGROUPID = 0 ");
                else {
                    resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);
                    sqlPhrase.append("  ( HUNTGROUPID = 0 ");
                }

                existsExceptHunts = true;
                addFirstAND = Boolean.valueOf(true);
            }

            // Only the count of positive ids decides whether an IN term is written. For example,
            // [7, 9] alone opens the subquery directly and writes "ic.HUNTGROUPID IN (7,9) " with
            // no extra parenthesis.
            List<Integer> rawHunts = dto.getHunts().stream().filter(p -> p > 0).toList();

            if (rawHunts.size() > 0) {

                if (existsExceptHunts)
                    sqlPhrase.append(" OR ");
                else
                    resolveByCallTablePbxId(tableAlias, sqlPhrase, addFirstAND);

                sqlPhrase.append(tableAlias).append(".HUNTGROUPID IN (");

                for (int i = 0; i < dto.getHunts().size(); i++) {
                    if (i > 0) {
                        sqlPhrase.append(",");
                    }
                    sqlPhrase.append(dto.getHunts().get(i));
                }
                sqlPhrase.append(") ");
            }

            // Closes the parenthesis opened for the -1 or 0 markers; it is not written when only
            // positive ids were given.
            if (existsExceptHunts)
                sqlPhrase.append(" ) ");

            addFirstAND = Boolean.valueOf(true);

            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sqlPhrase, addFirstAND, " STARTDATETIME ");

            // Closes the PBXCALLID subquery, which was opened by whichever branch wrote the first
            // term.
            sqlPhrase.append(") ");
        }
        return addFirstAND;
    }

    /**
     * Unlike the user-level filters, this adds no PBXCALLID subquery and conditions the row
     * directly. The alias arrives with its trailing dot. For "ints." the end site's
     * SITECOUNTRYCODE is matched through a Sites subquery; any other alias matches its own
     * COUNTRYCODE column.
     */
    private static boolean clauseCountries(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getCountries())) {
            sqlPhrase.append(addFirstAND ? " AND " : "");
            if (tableAlias.equals("ints.")) {
                sqlPhrase.append(tableAlias).append("ENDSITEID in ( select SITEID from Sites where SITECOUNTRYCODE in (");
            } else {
                sqlPhrase.append(tableAlias).append("COUNTRYCODE in (");
            }
            for (int i = 0; i < dto.getCountries().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(",");
                }
                // Country values are appended as-is, comma-separated and without quoting.
                sqlPhrase.append(dto.getCountries().get(i));
            }
            sqlPhrase.append(") ");
            // The extra parenthesis closes the Sites subquery opened only for the internal-call
            // alias.
            if (tableAlias.equals("ints.")) {
                sqlPhrase.append(") ");
            }
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * Same pattern as the country filter, but on area codes: SITEAREACODE of the end site for
     * "ints.", and the AREACODE column otherwise.
     */
    private static boolean clauseCities(CallListReportNuxtRequest dto, String tableAlias, StringBuilder sqlPhrase, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getCities())) {
            sqlPhrase.append(addFirstAND ? " AND " : "");
            if (tableAlias.equals("ints.")) {
                sqlPhrase.append(tableAlias).append("ENDSITEID in ( select SITEID from Sites where SITEAREACODE in (");
            } else {
                sqlPhrase.append(tableAlias).append("AREACODE in (");
            }
            for (int i = 0; i < dto.getCities().size(); i++) {
                if (i > 0) {
                    sqlPhrase.append(",");
                }
                sqlPhrase.append(dto.getCities().get(i));
            }
            sqlPhrase.append(") ");
            if (tableAlias.equals("ints.")) {
                sqlPhrase.append(") ");
            }
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * This overload takes the enum alias and writes a direct "SITEID IN (...)" term without a
     * subquery. builderWhereClause passes a String alias, so its call resolves to the
     * STARTERSITEID subquery version instead.
     */
    private static boolean clauseSites(CallListReportNuxtRequest dto, TableAliasEnums tableAlias, StringBuilder sb, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(dto.getSites())) {
            sb.append(addFirstAND ? " AND " : "");
            sb.append(tableAlias.getValue()).append("SITEID IN (");
            for (int i = 0; i < dto.getSites().size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(dto.getSites().get(i));
            }
            sb.append(") ");
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * Written only when both a start and an end time are set. It requires the time-of-day of both
     * STARTDATE and ENDDATE to fall in the BETWEEN range, with single quotes doubled in the
     * values.
     */
    private static boolean clauseStartAndEndTime(CallListReportNuxtRequest dto, TableAliasEnums tableAlias, StringBuilder sb, boolean addFirstAND) {
        if (Objects.nonNull(dto.getTimeStart()) && Objects.nonNull(dto.getTimeEnd())) {
            sb.append(addFirstAND ? " AND " : "");
            String timeStart = String.valueOf(dto.getTimeStart()).replace("'", "''");
            String timeEnd = String.valueOf(dto.getTimeEnd()).replace("'", "''");
            sb.append("(CAST(").append(tableAlias.getValue()).append("STARTDATE AS TIME) ").append("BETWEEN '").append(timeStart).append("' AND '").append(timeEnd).append("') ");
            sb.append(addFirstAND ? " AND " : "");
            sb.append("(CAST(").append(tableAlias.getValue()).append("ENDDATE AS TIME) ").append("BETWEEN '").append(timeStart).append("' AND '").append(timeEnd).append("') ");
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * A minimum of 0 is read as "no lower bound". For example, a minimum of 2 writes "LEGCOUNT >=
     * 2". The alias parameter is not used.
     */
    private  static boolean clauseMinTransferLeg (CallTransferReportNuxtRequest dto, TableAliasEnums tableAliasEnums, StringBuilder sb, boolean addFirstAND){
        if (Objects.nonNull(dto.getMinTransferLeg()) && !dto.getMinTransferLeg().equals(0)) {
            sb.append(addFirstAND ? " AND " : "");
            sb.append("LEGCOUNT >= ").append(dto.getMinTransferLeg());
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * A maximum of -1 is read as "no upper bound"; any other value writes "LEGCOUNT <= n".
     */
    private static boolean clauseMaxTransferLeg (CallTransferReportNuxtRequest dto, TableAliasEnums tableAliasEnums, StringBuilder sb, boolean addFirstAND){
        if (Objects.nonNull(dto.getMaxTransferLeg()) && !dto.getMaxTransferLeg().equals(-1)) {
            sb.append(addFirstAND ? " AND " : "");
            sb.append("LEGCOUNT <= ").append(dto.getMaxTransferLeg());
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * The string "-1" means no include pattern. Otherwise USERS must match the pattern after
     * replaceParams, wrapped in single quotes.
     */
    private static boolean clauseIncludeTransferPattern (CallTransferReportNuxtRequest dto, TableAliasEnums tableAliasEnums, StringBuilder sb, boolean addFirstAND){
        if (Objects.nonNull(dto.getTransferPattern()) && !dto.getTransferPattern().equals("-1")) {
            sb.append(addFirstAND ? " AND " : "");
            sb.append(" USERS LIKE ").append("'" + replaceParams(dto.getTransferPattern()) + "'");
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * Mirrors the include pattern with NOT LIKE, using "-1" as the same "no filter" value.
     */
    private static boolean clauseExcludeTransferPattern (CallTransferReportNuxtRequest dto, TableAliasEnums tableAliasEnums, StringBuilder sb, boolean addFirstAND){
        if (Objects.nonNull(dto.getExcludeTransfer()) && !dto.getExcludeTransfer().equals("-1")) {
            sb.append(addFirstAND ? " AND " : "");
            sb.append(" USERS NOT LIKE ").append("'" + replaceParams(dto.getExcludeTransfer()) + "'");
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * Only INTER_SITE and INTRA_SITE are acted on; other values, or null, add nothing. INTER_SITE
     * keeps calls that have a leg with LEGORDER > 1 and SITE1ST = 1, and INTRA_SITE keeps the
     * calls that have no such leg.
     */
    private static boolean clauseSiteTransferType(CallTransferReportNuxtRequest dto, String tableAlias, StringBuilder sb, boolean addFirstAND){
        if (Objects.nonNull(dto.getSiteTransferType()) &&
                (dto.getSiteTransferType().equals(TransferType.INTER_SITE) || dto.getSiteTransferType().equals(TransferType.INTRA_SITE))) {
            sb.append(addFirstAND ? " AND " : "");
            sb.append(" PBXCALLID ");
            sb.append(dto.getSiteTransferType().equals(TransferType.INTER_SITE) ? " IN " : " NOT IN "); //Inter, Intra
            sb.append(" (SELECT PBXCALLID FROM ");
            // The table is chosen from the alias the same way as in resolveByCallTablePbxId. This
            // subquery is written inline because it needs IN or NOT IN rather than always IN.
            if (tableAlias.equals("ic"))
                sb.append(" Incomingcalls ic ");
            else if (tableAlias.equals("oc"))
                sb.append(" Outgoingcalls oc ");
            else
                sb.append(" Internalcalls ints ");

            sb.append(" WHERE ").append(tableAlias).append(".LEGORDER > 1 AND ").append(tableAlias).append(".SITE1ST = 1 ");

            // Passes true because the subquery's WHERE already holds the leg condition, so the
            // date terms must start with AND.
            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sb, true, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sb, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sb, addFirstAND, " STARTDATETIME ");

            sb.append(") ");
            // The outer flag is forced to true after the subquery closes, regardless of what the
            // date helpers returned.
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

    /**
     * Department version of the site transfer-type filter. INTER_DEPARTMENT keeps, and
     * INTRA_DEPARTMENT drops, calls with a leg where LEGORDER > 1 and DEPARTMENT1ST = 1.
     */
    private static boolean clauseDepartmentTransferType(CallTransferReportNuxtRequest dto, String tableAlias, StringBuilder sb, boolean addFirstAND){
        if (Objects.nonNull(dto.getDepartmentTransferType()) &&
                (dto.getDepartmentTransferType().equals(TransferType.INTER_DEPARTMENT) || dto.getDepartmentTransferType().equals(TransferType.INTRA_DEPARTMENT))) {
            sb.append(addFirstAND ? " AND " : "");
            sb.append(" PBXCALLID ");
            sb.append(dto.getDepartmentTransferType().equals(TransferType.INTER_DEPARTMENT) ? " IN " : " NOT IN "); //Inter, Intra
            sb.append(" (SELECT PBXCALLID FROM ");
            if (tableAlias.equals("ic"))
                sb.append(" Incomingcalls ic ");
            else if (tableAlias.equals("oc"))
                sb.append(" Outgoingcalls oc ");
            else
                sb.append(" Internalcalls ints ");

            // The leg condition is qualified with the same alias that the FROM clause just
            // declared for the chosen table.
            sb.append(" WHERE ").append(tableAlias).append(".LEGORDER > 1 AND ").append(tableAlias).append(".DEPARTMENT1ST = 1 ");

            addFirstAND = clauseDateTime(dto, TableAliasEnums.ALL, sb, true, " STARTDATETIME ");
            addFirstAND = clauseDateRanges(dto, TableAliasEnums.ALL, sb, addFirstAND, " STARTDATETIME ");
            addFirstAND = clauseTimeType(dto, TableAliasEnums.ALL, sb, addFirstAND, " STARTDATETIME ");

            sb.append(") ");
            addFirstAND = Boolean.valueOf(true);
        }
        return addFirstAND;
    }

}
