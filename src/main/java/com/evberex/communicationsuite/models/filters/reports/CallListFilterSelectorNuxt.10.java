package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import lombok.Builder;
import org.springframework.util.CollectionUtils;

// Builds SQL filter clauses for call-list reports: unit, company, subscriber and personnel
// conditions, plus helpers for source matching and date ranges.
@Builder
public class CallListFilterSelectorNuxt extends Formatter implements LoggerSupport {

  protected static boolean clauseUnitIdSite(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition,
      boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getSites())) {
      StringBuilder sitesList = new StringBuilder();

      condition.append(addFirstAND ? " AND " : "");
      condition.append(" (" + tableAlias.getValue()).append("UnitID IN (");

      for (int i = 0; i < request.getSites().size(); i++) {
        if (i > 0) {
          sitesList.append(",");
        }
        sitesList.append(request.getSites().get(i));
      }

      condition.append(sitesList)
          .append(" ) or UnitID in ( select USERID from Users where DEFAULTSITEID in ( ")
          .append(sitesList).append(" ))) ");

      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  protected static boolean clauseUnitIdCompany(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getCompanies())) {
      StringBuilder companyList = new StringBuilder();

      condition.append(addFirstAND ? " AND " : "");
      condition.append(" ( (UnitType = 4 AND " + tableAlias.getValue()).append("UnitID IN (");

      for (int i = 0; i < request.getCompanies().size(); i++) {
        if (i > 0) {
          companyList.append(",");
        }
        companyList.append(request.getCompanies().get(i));
      }

      condition.append(companyList)
          .append(" )) or (UnitType = 3 AND "
              + " UnitID in ( select SITEID from Sites where COMPANYID in ( ")
          .append(companyList).append(" )))").append(" or (UnitType = 2 AND UnitID in ( "
              + "select DEPARTMENTID from Department where COMPANYID in ( ")
          .append(companyList).append(" ))) ").append(" or (UnitType = 1 AND UnitID in ( "
              + "select USERID from Users where DEFAULTDEPARTMENTID in ( "
              + "select DEPARTMENTID from Department where COMPANYID in ( ").append(companyList)
          .append(" ))))) ");

      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  protected static boolean clauseUnitIdSubscribers(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
      if (request.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {
        condition.append(addFirstAND ? " AND " : "");
        condition.append("(").append(tableAlias.getValue()).append("UnitID IN (")
            .append(request.getViewerUserId()).append(")) ");
        addFirstAND = Boolean.TRUE;
      } else if (request.getSubscribers().equals((short) SubscriberEnums.DEPEND_ME.getValue())) {
        condition.append(addFirstAND ? " AND " : "");
        condition.append("(").append(tableAlias.getValue())
            .append("UnitID IN (SELECT DISTINCT USERID FROM usersforboss ").append("WHERE BOSSID = ")
            .append(request.getViewerUserId()).append(") OR ").append(tableAlias.getValue())
            .append("UnitID = ").append(request.getViewerUserId()).append(") ");
        addFirstAND = Boolean.TRUE;
      }
    }
    return addFirstAND;
  }

  public static StringBuilder personnelInfo(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

    addFirstAND = clauseUserNote(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseUserTitle(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseUsername(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseRecordNumber(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseDefaultBossId(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseLoggedIn(request, tableAlias, condition, addFirstAND);
    addFirstAND = clauseUserTypeWithPlaceholder(request, tableAlias, condition, addFirstAND);


    LoggerSupport.getLogger("FilterSelector").trace("personnelInfo: " + condition);
    return condition;
  }

  private static boolean clauseRecordNumber(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
      condition.append(addFirstAND ? " AND (" : "(");
      condition.append(tableAlias.getValue() + ":USERID IN (( " +
          "SELECT U2.USERID FROM Users U2 WHERE ");

      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");

      for (int i = 0; i < request.getRecordNumbers().size(); i++) {
        if (request.getRecordNumbers().get(i).strip().startsWith("!?")) {
          request.getRecordNumbers()
              .set(i, request.getRecordNumbers().get(i).substring(1));
        }
        if (request.getRecordNumbers().get(i).strip().startsWith("!")) {
          if (notLikeCondition.length() > 1) {
            notLikeCondition.append(" AND ");
          }
          notLikeCondition.append("u2.EMPLOYEERECORDNUMBER NOT LIKE '")
              .append(replaceParams(request.getRecordNumbers().get(i).substring(1)))
              .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        } else {
          if (likeCondition.length() > 1) {
            likeCondition.append(" OR ");
          }
          likeCondition.append("u2.EMPLOYEERECORDNUMBER LIKE '")
              .append(replaceParams(request.getRecordNumbers().get(i)))
              .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
      }

      if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
        likeCondition.append(")");
        notLikeCondition.append(")");
        condition.append(likeCondition)
            .append(" AND ").append(notLikeCondition);
      } else if (likeCondition.length() > 1) {
        likeCondition.append(")");
        condition.append(likeCondition);
      } else if (notLikeCondition.length() > 1) {
        notLikeCondition.append(")");
        condition.append(notLikeCondition);
      }

      condition.append("))) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  private static boolean clauseUserNote(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getUserNotes())) {
      condition.append(addFirstAND ? " AND (" : "(");

      condition.append(tableAlias.getValue() +
          ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE ");

      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");

      for (int i = 0; i < request.getUserNotes().size(); i++) {
        if (request.getUserNotes().get(i).strip().startsWith("!")) {
          if (notLikeCondition.length() > 1) {
            notLikeCondition.append(" AND ");
          }
          notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
              .append(replaceParams(request.getUserNotes().get(i).substring(1))).append("' ");
          // "not anything" also matches users without notes
          if (request.getUserNotes().get(i).strip().equals("!?*") ||
              request.getUserNotes().get(i).strip().equals("!*?")) {
            notLikeCondition.append(" OR u2.NOTES IS NULL) ");
          } else {
            notLikeCondition.append(") ");
          }
        } else {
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
        condition.append(likeCondition)
            .append(" AND ").append(notLikeCondition);
      } else if (likeCondition.length() > 1) {
        likeCondition.append(")");
        condition.append(likeCondition);
      } else if (notLikeCondition.length() > 1) {
        notLikeCondition.append(")");
        condition.append(notLikeCondition);
      }

      condition.append(" )) ");

      if (request.getUserNotes().stream().anyMatch(s -> s.startsWith("!"))) {
        condition.append(" OR ").append(tableAlias.getValue()).append(":USERID IS NULL")
            .append(" OR ").append(tableAlias.getValue()).append(":USERID = 0 ");
      }

      condition.append(") ");


      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  private static boolean clauseUserTitle(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getTitles())) {
      condition.append(addFirstAND ? " AND (" : "(");
      condition.append(tableAlias.getValue() + ":USERID IN (( " +
          "SELECT U2.USERID FROM Users U2 WHERE ");

      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");

      for (int i = 0; i < request.getTitles().size(); i++) {
        if (request.getTitles().get(i).strip().startsWith("!")) {
          if (notLikeCondition.length() > 1) {
            notLikeCondition.append(" AND ");
          }
          notLikeCondition.append(" (u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
              .append(replaceParams(request.getTitles().get(i).substring(1))).append("' ")
              .append(" OR u2.TITLE IS NULL) ");
        } else {
          if (likeCondition.length() > 1) {
            likeCondition.append(" OR ");
          }
          likeCondition.append("u2.TITLE LIKE '")
              .append(replaceParams(request.getTitles().get(i)))
              .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }

      }

      if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
        likeCondition.append(")");
        notLikeCondition.append(")");
        condition.append(likeCondition)
            .append(" AND ").append(notLikeCondition);
      } else if (likeCondition.length() > 1) {
        likeCondition.append(")");
        condition.append(likeCondition);
      } else if (notLikeCondition.length() > 1) {
        notLikeCondition.append(")");
        condition.append(notLikeCondition);
      }
      condition.append("))) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  private static boolean clauseUsername(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getUserNames())) {
      condition.append(addFirstAND ? " AND (" : "(");
      condition.append(tableAlias.getValue() + ":USERID IN (( " +
          "SELECT U2.USERID FROM Users U2 WHERE ");

      StringBuilder likeCondition = new StringBuilder("(");
      StringBuilder notLikeCondition = new StringBuilder("(");

      for (int i = 0; i < request.getUserNames().size(); i++) {
        if (request.getUserNames().get(i).strip().startsWith("!")) {
          if (notLikeCondition.length() > 1) {
            notLikeCondition.append(" AND ");
          }
          notLikeCondition.append(" (u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '")
              .append(replaceParams(request.getUserNames().get(i).substring(1))).append("' ")
              .append(" OR u2.USERNAME IS NULL) ");
        } else {
          if (likeCondition.length() > 1) {
            likeCondition.append(" OR ");
          }
          likeCondition.append("u2.USERNAME LIKE '")
              .append(replaceParams(request.getUserNames().get(i)))
              .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }

      }

      if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
        likeCondition.append(")");
        notLikeCondition.append(")");
        condition.append(likeCondition)
            .append(" AND ").append(notLikeCondition);
      } else if (likeCondition.length() > 1) {
        likeCondition.append(")");
        condition.append(likeCondition);
      } else if (notLikeCondition.length() > 1) {
        notLikeCondition.append(")");
        condition.append(notLikeCondition);
      }
      condition.append("))) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  // Turns user wildcards (* and ?) into SQL LIKE wildcards and escapes single quotes
  protected static String replaceParams(String value) {
    String newValue = "";
    if (Objects.nonNull(value)) {
      newValue = value.trim().replace("*", "%").replace("?", "_").replace("'", "''");
    }
    return newValue;
  }

  private static boolean clauseDefaultBossId(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(tableAlias.getValue() + ":USERID IN (( " +
          "SELECT U2.USERID FROM Users U2 WHERE ");
      for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        condition.append(" u2.DEFAULTBOSSID IN (")
            .append(request.getDefaultBossIds().get(i).toString()).append(" ) ");
      }
      condition.append(" )) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

  protected static boolean clauseSubscribers(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())) {
      if (request.getSubscribers() == (short) SubscriberEnums.MYSELF.getValue()) {
        condition.append(addFirstAND ? " AND " : "");
        condition.append("(").append(tableAlias.getValue()).append("USERID IN (")
            .append(request.getViewerUserId()).append(")) ");
        addFirstAND = Boolean.TRUE;
      } else if (request.getSubscribers() == (short) SubscriberEnums.DEPEND_ME.getValue()) {
        condition.append(addFirstAND ? " AND " : "");
        condition.append("(").append(tableAlias.getValue())
            .append("USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
            .append("WHERE BOSSID = ")
            .append(request.getViewerUserId()).append(") OR ").append(tableAlias.getValue())
            .append("USERID = ").append(request.getViewerUserId()).append(") ");
        addFirstAND = Boolean.TRUE;
      }
    }
    return addFirstAND;
  }

  protected static boolean clauseCompanies(CallListReportNuxtRequest request,
      TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getCompanies())) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append(tableAlias.getValue()).append("COMPANYID")
          .append(" IN (");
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

  public static void appendSrcLikeCondition(StringBuilder condition, String srcString,
      String nameColumn, String codeColumn, boolean isCompanySrc) {
    if (condition.length() > 1) {
      condition.append(" OR ");
    }
    condition.append(nameColumn)
        .append(" LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString)
        .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
        .append(codeColumn)
        .append(" LIKE '").append(srcString).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
  }

  public static void appendSrcNotLikeCondition(StringBuilder condition, String srcString,
      String nameColumn, String codeColumn, boolean isCompanySrc) {
    if (condition.length() > 1) {
      condition.append(" AND ");
    }
    srcString = srcString.substring(1);
    condition.append(" (").append(nameColumn)
        .append(" NOT LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString)
        .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");

    if (srcString.strip().equals("_%") || srcString.strip().equals("%_")) {
      condition.append(" OR ")
          .append(nameColumn.replace("NAME", "ID")).append(" = 0 ");
    }

    condition.append(") AND ( ")
        .append(codeColumn).append(" IS NULL OR ")
        .append(codeColumn).append(" NOT LIKE '").append(srcString)
        .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) ");
  }

  public StringBuilder getDimDateClause(CallListReportNuxtRequest request) {

    StringBuilder condition = new StringBuilder(" WHERE ");

    boolean hasStartEnd = Objects.nonNull(request.getDateStart()) &&
        Objects.nonNull(request.getDateEnd());
    boolean hasRanges = !CollectionUtils.isEmpty(request.getDateRanges());

    if (hasStartEnd) {
      condition.append("(")
          .append(" Date BETWEEN ")
          .append("'")
          .append(request.getDateStart())
          .append("'")
          .append(" AND ")
          .append("'")
          .append(request.getDateEnd())
          .append("'")
          .append(") ");
    }

    if (hasRanges) {
      if (hasStartEnd) {
        condition.append(" OR ");
      }
      condition.append("(");
      for (int i = 0; i < request.getDateRanges().size(); i++) {
        if (i > 0) {
          condition.append(" OR ");
        }
        condition.append(" Date BETWEEN ")
            .append("'")
            .append(request.getDateRanges().get(i).getStartDate())
            .append("'")
            .append(" AND ")
            .append("'")
            .append(request.getDateRanges().get(i).getEndDate())
            .append("'");
      }
      condition.append(") ");
    }
    return condition;
  }
}
