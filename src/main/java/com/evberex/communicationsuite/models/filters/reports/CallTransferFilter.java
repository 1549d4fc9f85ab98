/*
 * Turns a CallTransferReportRequest into SQL WHERE text for the call transfer report.
 * createWhereClause runs builderWhereClause, which starts from a fixed CALLTYPE exclusion and then
 * calls one helper per filter in a fixed order. The boolean addFirstAND is passed through every
 * call, so a fragment gets a leading " AND " only when something already comes before it. Helpers
 * given TableAliasEnums.ALL write a shared alias placeholder, which createWhereClause later swaps
 * for the incoming, outgoing or internal alias; helpers given the table name write that alias
 * directly. Most entity and user filters open a PBXCALLID subquery with resolveByCallTablePbxId,
 * repeat the date, range and time-type filters inside it, and then close it with a parenthesis.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.enums.TransferType;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * Holds no fields and every method is static, so all state lives in the StringBuilder and the
 * addFirstAND flag passed from call to call. clauseDateTime, clauseDateRanges, clauseTimeType,
 * clauseSubscribers, replaceParams and the appendSrc helpers are inherited rather than declared
 * here.
 */
public class CallTransferFilter extends FilterSelector implements LoggerSupport {

  /**
   * create Incoming & Outgoing & Internal starter Where clause
   *
   * @param request   values
   * @param tableName incomingcalls or outgoingcalls or internalcalls(ic,oc,ints)
   */
  public static CallReportWhereClauses createWhereClause(CallTransferReportRequest request, String tableName) {
    // Each call fills at most one of the three slots of the result, chosen by tableName.
    CallReportWhereClauses callReportWhereClauses = new CallReportWhereClauses();
    StringBuilder condition = new StringBuilder();
    // builderWhereClause always begins with the CALLTYPE exclusion, so tmpStr is never empty and
    // the length check below always passes.
    StringBuilder tmpStr = builderWhereClause(request, tableName);
    if (tmpStr.length() != 0) {
      // tableName is compared exactly and case-sensitively. A null tableName throws
      // NullPointerException here at the latest, and any value other than "ic", "oc" or "ints"
      // leaves every slot of the result unset.
      if (tableName.equals("ic")) {
        // replaceAll treats the ALL placeholder value as a regular expression and replaces every
        // occurrence with the incoming-call alias value, so fragments written by helpers given
        // TableAliasEnums.ALL end up on the ic table.
        condition.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.IN_COMING.getValue()));
        callReportWhereClauses.setIncoming(condition);
      } else if (tableName.equals("oc")) {
        condition.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.OUT_GOING.getValue()));
        callReportWhereClauses.setOutgoing(condition);
      } else if (tableName.equals("ints")) {
        // Internal calls get the internal-starter alias and fill the internal-starter slot; the
        // text is otherwise identical to the other two branches.
        condition.append(tmpStr.toString().replaceAll(TableAliasEnums.ALL.getValue(), TableAliasEnums.INTERNAL_STARTER.getValue()));
        callReportWhereClauses.setInternalStarter(condition);
      }
    }
    // When no alias matched, the object is returned with none of its three clauses set.
    return callReportWhereClauses;
  }

  // Builder CallTable Where clause
  /**
   * @param request   values
   * @param tableName incomingcalls or outgoingcalls or internalcalls(ic,oc,ints)
   */
  public static StringBuilder builderWhereClause(CallTransferReportRequest request, String tableName) {
    // Each helper appends after the previous one and returns whether anything has been written, so
    // the AND chain stays correct whichever filters are set. Example: only users [4] with
    // tableName "ic" gives " CALLTYPE NOT IN (6, 7)   AND  PBXCALLID IN (SELECT PBXCALLID FROM
    // Incomingcalls ic  WHERE ic.USERID IN (4) ...) ", followed by any top-level date filters.
    StringBuilder condition = new StringBuilder();
    // This exclusion is always written, which is why the builder is never empty and why the first
    // real filter must be joined with AND.
    condition.append(" CALLTYPE NOT IN (6, 7)  ");
    // Starts true because the CALLTYPE text already occupies the start of the condition.
    boolean addFirstAND = true;
    // Entity filter where clause
    if (Objects.isNull(request.getSites()) &&
        Objects.isNull(request.getDepartments()) &&
        Objects.isNull(request.getUsers())) {
      // Companies apply only when sites, departments and users are all null. An empty but non-null
      // list counts as set here, even though its own helper writes nothing for an empty list.
      addFirstAND = clauseCompanies(request, tableName, condition, addFirstAND);
    }
    // A user filter takes precedence: when users are present, the site and department ID filters
    // are skipped. Sites and departments can both apply together.
    if (Objects.isNull(request.getUsers())) {
      // With a String alias, this call resolves to the clauseSites overload that takes a
      // CallTransferReportRequest and wraps the site IDs in a PBXCALLID subquery.
      addFirstAND = clauseSites(request, tableName, condition, addFirstAND);
    }
    if (Objects.isNull(request.getUsers())) {
      addFirstAND = clauseDepartments(request, tableName, condition, addFirstAND);
    }
    // Always called, because it writes nothing when the user list is null or empty.
    addFirstAND = clauseUsers(request, tableName, condition, addFirstAND);
    // entity src filter
    addFirstAND = clauseUserSrc(request, tableName, condition, addFirstAND);
    addFirstAND = clauseDepartmentSrc(request, tableName, condition, addFirstAND);
    addFirstAND = clauseSiteSrc(request, tableName, condition, addFirstAND);
    addFirstAND = clauseCompanySrc(request, tableName, condition, addFirstAND);
    // Call tab filter
    addFirstAND = clauseSubscribers(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clauseHunt(request, tableName, condition, addFirstAND);
    addFirstAND = clauseExtension(request, tableName, condition, addFirstAND);
    // Countries and cities receive the alias with a trailing dot, because those helpers put it
    // straight in front of column names and test for "ints." to switch to the site lookup.
    addFirstAND = clauseCountries(request, tableName + ".", condition, addFirstAND);
    addFirstAND = clauseCities(request, tableName + ".", condition, addFirstAND);
    addFirstAND = clauseCallDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clauseDirection(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clauseCallSource(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clausePbxCallId(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clausePort(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clausePortGroup(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clausePhoneNumber(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clausePhoneDescription(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clausePhonePrefix(request, TableAliasEnums.ALL, condition, addFirstAND);
    // These top-level date filters limit the outer rows; each subquery helper repeats the same
    // three filters inside its own SELECT.
    addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
    addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
    addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
    addFirstAND = clauseUserNote(request, tableName, condition, addFirstAND);
    addFirstAND = clauseUserTitle(request, tableName, condition, addFirstAND);
    addFirstAND = clauseUsername(request, tableName, condition, addFirstAND);
    addFirstAND = clauseRecordNumber(request, tableName, condition, addFirstAND);
    addFirstAND = clauseDefaultBossId(request, tableName, condition, addFirstAND);
    addFirstAND = clauseLoggedIn(request, tableName, condition, addFirstAND);
    // Leg-count bounds compare LEGCOUNT with no alias in front.
    addFirstAND = clauseMinTransferLeg(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clauseMaxTransferLeg(request, TableAliasEnums.ALL, condition, addFirstAND);
    // Department and site transfer types each open their own PBXCALLID subquery over rows with
    // LEGORDER > 1.
    addFirstAND = clauseDepartmentTransferType(request, tableName, condition, addFirstAND);
    addFirstAND = clauseSiteTransferType(request, tableName, condition, addFirstAND);

    // The text is logged at trace level before it is returned, while it still holds the
    // placeholder alias.
    LoggerSupport.getLogger("CallTransferFilter").trace("buildWhereClause: " + condition);
    return condition;
  }

  /**
   * Builds a WHERE for the transfer-pattern filters alone, separate from the call-table clause.
   * The USERS column is written with no alias.
   */
  public static StringBuilder transferReportWhereClause(CallTransferReportRequest request) {

    StringBuilder condition = new StringBuilder();
    // False because nothing comes before the first pattern in this builder.
    boolean addFirstAND = false;
    addFirstAND = clauseIncludeTransferPattern(request, TableAliasEnums.ALL, condition, addFirstAND);
    addFirstAND = clauseExcludeTransferPattern(request, TableAliasEnums.ALL, condition, addFirstAND);
    // The keyword is inserted only when at least one pattern applied, so when both patterns are
    // unset the returned builder is empty.
    if (condition.length() > 0) {
      condition.insert(0, " WHERE ");
    }
    LoggerSupport.getLogger("CallTransferFilter").trace("transferReportWhereClause: " + condition);
    return condition;
  }

  /**
   * Writes "PBXCALLID IN (SELECT PBXCALLID FROM <table> WHERE " and leaves both the WHERE and the
   * parenthesis open; every caller must append its own predicate and then a closing ")". Because
   * matching is by PBXCALLID, an outer row is kept whenever any row of that table with the same
   * PBXCALLID satisfies the predicate, not only when the row itself does.
   */
  private static void resolveByCallTablePbxId(String tableAlias, StringBuilder condition, boolean addFirstAND) {
    condition.append(addFirstAND ? " AND " : "");
    condition.append(" PBXCALLID IN (SELECT PBXCALLID FROM ");
    // Any alias other than "ic" or "oc" falls through to the internal-calls table.
    if (tableAlias.equals("ic")) {
      condition.append(" Incomingcalls ic ");
    } else if (tableAlias.equals("oc")) {
      condition.append(" Outgoingcalls oc ");
    } else {
      condition.append(" Internalcalls ints ");
    }
    condition.append(" WHERE ");
  }

  /**
   * Writes "alias.USERID IN (( SELECT U2.USERID FROM Users U2 WHERE n1 OR n2 ))" inside the
   * PBXCALLID subquery, then repeats the date filters there and closes it. With a null or empty
   * note list nothing is written and addFirstAND is returned unchanged.
   */
  private static boolean clauseUserNote(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getUserNotes())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".USERID IN (")
          .append("( SELECT U2.USERID FROM Users U2 WHERE ");
      for (int i = 0; i < request.getUserNotes().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        // Each note is used as the LIKE pattern exactly as replaceParams returns it, with no %
        // added, under a case- and accent-insensitive collation. Titles, usernames and record
        // numbers are wrapped in % instead.
        condition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '")
            .append(replaceParams(request.getUserNotes().get(i)))
            .append("' ");
      }
      // Closes the inner USERID subquery and the "IN (" around it, which was written with a
      // doubled parenthesis.
      condition.append(" )) ");
      // The subquery's WHERE now holds a predicate, so the date helpers must join with AND. The
      // outer flag is also true from here on.
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      // Closes the parenthesis opened by resolveByCallTablePbxId.
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Same shape as clauseUserNote but over u2.TITLE. Several titles are ORed, so a user matching
   * any of them qualifies.
   */
  private static boolean clauseUserTitle(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getTitles())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".USERID IN (")
          .append("( SELECT U2.USERID FROM Users U2 WHERE ");
      for (int i = 0; i < request.getTitles().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        // The % on both sides turns each title into a substring match rather than a whole-value
        // pattern.
        condition.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%")
            .append(replaceParams(request.getTitles().get(i)))
            .append("%' ");
      }
      condition.append(" )) ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Same shape as the title filter but over USERNAME, also as a substring match on each value.
   */
  private static boolean clauseUsername(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getUserNames())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".USERID IN (")
          .append("( SELECT U2.USERID FROM Users U2 WHERE ");
      for (int i = 0; i < request.getUserNames().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        condition.append(" u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%")
            .append(replaceParams(request.getUserNames().get(i)))
            .append("%' ");
      }
      condition.append(" )) ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Same shape over EMPLOYEERECORDNUMBER. Record numbers are compared as text with LIKE and % on
   * both sides, not as numbers.
   */
  private static boolean clauseRecordNumber(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".USERID IN (")
          .append("( SELECT U2.USERID FROM Users U2 WHERE ");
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
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Each boss ID becomes its own ORed term, so [3, 5] gives "u2.DEFAULTBOSSID IN (3 )  OR
   * u2.DEFAULTBOSSID IN (5 ) ". Values are written through toString without quotes, so a null
   * element throws NullPointerException.
   */
  private static boolean clauseDefaultBossId(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".USERID IN (")
          .append("( SELECT U2.USERID FROM Users U2 WHERE ");
      for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        condition.append(" u2.DEFAULTBOSSID IN (")
            .append(request.getDefaultBossIds().get(i).toString() + " ) ");
      }
      condition.append(" )) ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Only 1 and 0 take effect. 1 keeps calls whose user has a UserLogin row with no LOGOUTDATETIME,
   * and 0 keeps the rest. Null or any other value writes nothing and returns the flag unchanged.
   */
  private static boolean clauseLoggedIn(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (request.getLoggedIn() != null && (request.getLoggedIn().equals(1) || request.getLoggedIn().equals(0))) {
      // The two branches cannot both run, so exactly one subquery is opened before the shared date
      // filters and the closing parenthesis.
      if (request.getLoggedIn().equals(1)) {
        resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
        condition.append(tableAlias)
            .append(".USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
      }
      if (request.getLoggedIn().equals(0)) {
        resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
        condition.append(tableAlias)
            .append(".USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
      }
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      // Closes the subquery opened by whichever branch ran.
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Writes the user IDs as an unquoted comma list inside the PBXCALLID subquery; users [4, 9] with
   * alias "ic" give "ic.USERID IN (4,9) ", followed by the date filters and ")".
   */
  private static boolean clauseUsers(CallTransferReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getUsers())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".USERID IN (");
      for (int i = 0; i < request.getUsers().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        // Elements are appended as they are, so the IDs must already be numbers or valid SQL
        // literals.
        condition.append(request.getUsers().get(i));
      }
      condition.append(") ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Same shape as clauseUsers over DEPARTMENTID. Called only when users are null.
   */
  private static boolean clauseDepartments(CallTransferReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getDepartments())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".DEPARTMENTID IN (");
      for (int i = 0; i < request.getDepartments().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        condition.append(request.getDepartments().get(i));
      }
      condition.append(") ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Same shape as clauseUsers, but compares against STARTERSITEID rather than SITEID.
   */
  private static boolean clauseSites(CallTransferReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getSites())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".STARTERSITEID IN (");
      for (int i = 0; i < request.getSites().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        condition.append(request.getSites().get(i));
      }
      condition.append(") ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Same shape over COMPANYID. Reached only when sites, departments and users are all null.
   */
  private static boolean clauseCompanies(CallTransferReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getCompanies())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".COMPANYID IN (");
      for (int i = 0; i < request.getCompanies().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        condition.append(request.getCompanies().get(i));
      }
      condition.append(") ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Splits the search terms into two groups. Terms starting with "!" become NOT LIKE exclusions
   * joined by AND; the rest become LIKE inclusions joined by OR. When both groups exist they are
   * joined with AND. Only FIRSTNAME is matched.
   */
  private static boolean clauseUserSrc(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getUserSrc())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias)
          .append(".USERID IN ( SELECT USERID FROM USERS WHERE ( ");
      // Both builders start with "(", so a length above 1 means at least one term has been added
      // to that group.
      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");
      for (String src : request.getUserSrc()) {
        if (src.startsWith("!")) {
          if (notLikeCondition.length() > 1)
            notLikeCondition.append(" AND ");
          // The "!" is dropped before the pattern is written, and single quotes are doubled.
          src = src.substring(1);
          // quotes are doubled so the pattern stays inside the SQL literal
          notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
          // After trimming, an exclusion of "_%" or "%_" rejects every first name of at least one
          // character, so rows with USERID = 0 are let through explicitly.
          if (src.strip().equals("_%") || src.strip().equals("%_"))
            notLikeCondition.append(" OR USERID = 0 ");
          notLikeCondition.append(") ");
          continue;
        }
        if (likeCondition.length() > 1)
          likeCondition.append(" OR ");
        // Example: ["jo%", "!john"] gives "(FIRSTNAME LIKE 'jo%' ...)" AND "( (FIRSTNAME NOT LIKE
        // 'john' ... ) )".
        likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
      }
      // The list is non-empty, so at least one builder has grown and one of these branches always
      // runs; the "( " opened after WHERE never encloses nothing.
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
      // Closes the "( " after WHERE and the "IN (" of the USERS subquery; the later ")" ends the
      // PBXCALLID subquery.
      condition.append(")) ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Same include/exclude split as clauseUserSrc, but the text for each term comes from
   * appendSrcLikeCondition and appendSrcNotLikeCondition over the name and code columns. Only
   * departments with STATUS = 1 are searched.
   */
  private static boolean clauseDepartmentSrc(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias)
          .append(".DEPARTMENTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE STATUS = 1 AND ( ");
      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");
      for (String src : request.getDepartmentSrc()) {
        if (src.startsWith("!")) {
          // The final argument is false here and for sites, and true for companies.
          appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
          continue;
        }
        appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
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
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Site version of the search filter. Matched site IDs are compared with STARTERSITEID, and only
   * sites with STATUS = 1 are searched.
   */
  private static boolean clauseSiteSrc(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".STARTERSITEID IN ( SELECT SITEID FROM Sites WHERE STATUS = 1 AND ( ");
      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");
      for (String src : request.getSiteSrc()) {
        if (src.startsWith("!")) {
          appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
          continue;
        }
        appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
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
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Company version over COMPANYNAME and COMPANYCODE, limited to companies with STATUS = 1. It
   * passes true as the final helper argument, where departments and sites pass false.
   */
  private static boolean clauseCompanySrc(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append(tableAlias).append(".COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE STATUS = 1 AND ( ");
      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");
      for (String src : request.getCompanySrc()) {
        if (src.startsWith("!")) {
          appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
          continue;
        }
        appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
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
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Each extension becomes "(alias.EXT LIKE 'value')", and all of them are ORed inside one
   * parenthesis. No % is added here.
   */
  private static boolean clauseExtension(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getExtensions())) {
      resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
      condition.append("(");
      for (int i = 0; i < request.getExtensions().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        condition.append("(").append(tableAlias).append(".EXT");
        condition.append(" LIKE '")
            .append(replaceParams(request.getExtensions().get(i)))
            .append("')");
      }
      condition.append(") ");
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }


  /**
   * Hunt IDs carry two special values: -1 selects HUNTGROUPID > 0 and 0 selects HUNTGROUPID = 0,
   * while positive IDs go into an IN list. When either special value is present, all parts are
   * ORed inside one parenthesised group.
   */
  private static boolean clauseHunt(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getHunts())) {
      // Records that the "( " group has been opened, so later parts join with OR and the group is
      // closed at the end.
      boolean existsExceptHunts = false;
      if (request.getHunts().contains(-1)) {
        resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
        condition.append("  ( HUNTGROUPID > 0 ");
        existsExceptHunts = true;
        addFirstAND = Boolean.TRUE;
      }
      if (request.getHunts().contains(0)) {
        if (existsExceptHunts) {
          condition.append(" OR HUNTGROUPID = 0 ");
        } else {
          resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
          condition.append("  ( HUNTGROUPID = 0 ");
        }
        existsExceptHunts = true;
        addFirstAND = Boolean.TRUE;
      }
      // verify there has real hunts
      List<Integer> rawHunts = request.getHunts().stream().filter(hunt -> hunt > 0).toList();
      if (rawHunts.size() > 0) {
        // Positive IDs join the open group with OR; otherwise they open the subquery themselves.
        if (existsExceptHunts) {
          condition.append(" OR ");
        } else {
          resolveByCallTablePbxId(tableAlias, condition, addFirstAND);
        }
        condition.append(tableAlias).append(".HUNTGROUPID IN (");
        // The list is written from the full hunts list, so -1 and 0 also appear in it. For
        // example, [-1, 0, 7] with "ic" gives "  ( HUNTGROUPID > 0  OR HUNTGROUPID = 0  OR
        // ic.HUNTGROUPID IN (-1,0,7)  ) ".
        for (int i = 0; i < request.getHunts().size(); i++) {
          if (i > 0) {
            condition.append(",");
          }
          condition.append(request.getHunts().get(i));
        }
        condition.append(") ");
      }
      if (existsExceptHunts) {
        condition.append(" ) ");
      }
      // The hunt predicate now fills the subquery's WHERE, so the date helpers join with AND.
      addFirstAND = Boolean.TRUE;
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
    }
    return addFirstAND;
  }

  /**
   * Countries filter the outer row directly, not through a PBXCALLID subquery. For internal calls,
   * ENDSITEID is matched against Sites rows by SITECOUNTRYCODE; other tables compare their own
   * COUNTRYCODE column. Values are written unquoted.
   */
  private static boolean clauseCountries(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getCountries())) {
      condition.append(addFirstAND ? " AND " : "");
      // tableAlias arrives with its trailing dot, so the test must be against "ints." and not
      // "ints".
      if (tableAlias.equals("ints.")) {
        condition.append(tableAlias)
            .append("ENDSITEID in ( select SITEID from Sites where SITECOUNTRYCODE in (");
      } else {
        condition.append(tableAlias).append("COUNTRYCODE in (");
      }
      for (int i = 0; i < request.getCountries().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        condition.append(request.getCountries().get(i));
      }
      condition.append(") ");
      // Closes the Sites subquery opened only on the internal-call branch; for example, "ints."
      // with [90] gives "ints.ENDSITEID in ( select SITEID from Sites where SITECOUNTRYCODE in
      // (90) ) ".
      if (tableAlias.equals("ints.")) {
        condition.append(") ");
      }
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Same split as clauseCountries but with area codes: internal calls go through ENDSITEID and
   * Sites.SITEAREACODE, while other tables use their AREACODE column.
   */
  private static boolean clauseCities(CallListReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getCities())) {
      condition.append(addFirstAND ? " AND " : "");
      if (tableAlias.equals("ints.")) {
        condition.append(tableAlias)
            .append("ENDSITEID in ( select SITEID from Sites where SITEAREACODE in (");
      } else {
        condition.append(tableAlias).append("AREACODE in (");
      }
      for (int i = 0; i < request.getCities().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        condition.append(request.getCities().get(i));
      }
      condition.append(") ");
      if (tableAlias.equals("ints.")) {
        condition.append(") ");
      }
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  private static boolean clauseSites(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getSites())) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(tableAlias.getValue()).append("SITEID IN (");
      for (int i = 0; i < request.getSites().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        condition.append(request.getSites().get(i));
      }
      condition.append(") ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  private static boolean clauseStartAndEndTime(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getTimeStart())
        &&
        Objects.nonNull(request.getTimeEnd())) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append("(CAST(").append(tableAlias.getValue()).append("STARTDATE AS TIME) ")
          .append("BETWEEN ").append("'").append(request.getTimeStart()).append("'")
          .append(" AND ").append("'").append(request.getTimeEnd()).append("')");
      condition.append(" ");
      condition.append(addFirstAND ? " AND " : "");
      condition.append("(CAST(").append(tableAlias.getValue()).append("ENDDATE AS TIME) ")
          .append("BETWEEN ").append("'").append(request.getTimeStart()).append("'")
          .append(" AND ").append("'").append(request.getTimeEnd()).append("') ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }


  /**
   * A null or 0 minimum means no lower bound. A value of 2 appends "LEGCOUNT >= 2" with no
   * trailing space, which works because any later fragment starts with " AND ".
   */
  private static boolean clauseMinTransferLeg(CallTransferReportRequest request, TableAliasEnums tableAliasEnums, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getMinTransferLeg()) && !request.getMinTransferLeg().equals(0)) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append("LEGCOUNT >= ").append(request.getMinTransferLeg());
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * A null or -1 maximum means no upper bound. Here 0 is a real bound, unlike the minimum, where 0
   * is skipped.
   */
  private static boolean clauseMaxTransferLeg(CallTransferReportRequest request, TableAliasEnums tableAliasEnums, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getMaxTransferLeg()) && !request.getMaxTransferLeg().equals(-1)) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append("LEGCOUNT <= ").append(request.getMaxTransferLeg());
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * The string "-1" and null both mean no include pattern. Otherwise USERS must match the pattern
   * with LIKE, using the value as replaceParams returns it.
   */
  private static boolean clauseIncludeTransferPattern(CallTransferReportRequest request, TableAliasEnums tableAliasEnums, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getTransferPattern()) && !request.getTransferPattern().equals("-1")) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(" USERS LIKE ").append("'" + replaceParams(request.getTransferPattern()) + "'");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Mirror of the include pattern using NOT LIKE; when both patterns apply, they are joined with
   * AND.
   */
  private static boolean clauseExcludeTransferPattern(CallTransferReportRequest request, TableAliasEnums tableAliasEnums, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getExcludeTransfer()) && !request.getExcludeTransfer().equals("-1")) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(" USERS NOT LIKE ").append("'" + replaceParams(request.getExcludeTransfer()) + "'");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Only INTER_SITE and INTRA_SITE take effect; any other TransferType or null writes nothing.
   * Both test membership in the same set of call IDs, taken from rows with LEGORDER > 1 and
   * SITE1ST = 1. INTER_SITE keeps calls in that set and INTRA_SITE keeps calls outside it.
   */
  private static boolean clauseSiteTransferType(CallTransferReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if
    (
        Objects.nonNull(request.getSiteTransferType())
            &&
            (
                request.getSiteTransferType().equals(TransferType.INTER_SITE)
                    ||
                    request.getSiteTransferType().equals(TransferType.INTRA_SITE)
            )
    ) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(" PBXCALLID ");
      // The choice between IN and NOT IN is the only difference between the two transfer types.
      condition.append(request.getSiteTransferType().equals(TransferType.INTER_SITE) ? " IN " : " NOT IN ");
      condition.append(" (SELECT PBXCALLID FROM ");
      if (tableAlias.equals("ic")) {
        condition.append(" Incomingcalls ic ");
      } else if (tableAlias.equals("oc")) {
        condition.append(" Outgoingcalls oc ");
      } else {
        condition.append(" Internalcalls ints ");
      }
      condition
          .append(" WHERE ")
          .append(tableAlias)
          .append(".LEGORDER > 1 AND ")
          .append(tableAlias)
          .append(".SITE1ST = 1 ");
      // true is passed directly because the subquery's WHERE already holds the LEGORDER test, so
      // the date helpers must join with AND.
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, true, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
      // Set after the closing parenthesis so the outer chain continues with AND, whatever the date
      // helpers returned.
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  /**
   * Department counterpart of clauseSiteTransferType over DEPARTMENT1ST: INTER_DEPARTMENT uses IN
   * and INTRA_DEPARTMENT uses NOT IN. Other values write nothing.
   */
  private static boolean clauseDepartmentTransferType(CallTransferReportRequest request, String tableAlias, StringBuilder condition, boolean addFirstAND) {
    if
    (
        Objects.nonNull(request.getDepartmentTransferType())
            &&
            (
                request.getDepartmentTransferType().equals(TransferType.INTER_DEPARTMENT)
                    ||
                    request.getDepartmentTransferType().equals(TransferType.INTRA_DEPARTMENT)
            )
    ) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(" PBXCALLID ");
      condition.append(request.getDepartmentTransferType().equals(TransferType.INTER_DEPARTMENT) ? " IN " : " NOT IN ");
      condition.append(" (SELECT PBXCALLID FROM ");
      if (tableAlias.equals("ic")) {
        condition.append(" Incomingcalls ic ");
      } else if (tableAlias.equals("oc")) {
        condition.append(" Outgoingcalls oc ");
      } else {
        condition.append(" Internalcalls ints ");
      }
      condition
          .append(" WHERE ")
          .append(tableAlias)
          .append(".LEGORDER > 1 AND ")
          .append(tableAlias)
          .append(".DEPARTMENT1ST = 1 ");
      // As in the site version, true is passed because the LEGORDER and DEPARTMENT1ST tests
      // already occupy the subquery's WHERE.
      addFirstAND = clauseDateTime(request, TableAliasEnums.ALL, condition, true, " STARTDATETIME ");
      addFirstAND = clauseDateRanges(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      addFirstAND = clauseTimeType(request, TableAliasEnums.ALL, condition, addFirstAND, " STARTDATETIME ");
      condition.append(") ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

}
