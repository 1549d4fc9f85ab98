package com.evberex.communicationsuite.repositories.reports.grid.summary;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.DateCallReportUtility;
import java.util.Objects;
import org.springframework.stereotype.Repository;

@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository, LoggerSupport {

  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder all = new StringBuilder(" * ");
  private final StringBuilder from = new StringBuilder(" FROM ( ");
  private final StringBuilder unionAll = new StringBuilder(" UNION ALL ");
  private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (' ");
  private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(' ");
  private final StringBuilder asDateTime = new StringBuilder(" ' AS datetime) ");
  private final StringBuilder orderByy = new StringBuilder(" ORDER BY ");
  private final StringBuilder midSelect = new StringBuilder(" FROM (SELECT case when 1 = 0 then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY DATEPERIOD) end CALLCOUNT,  TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DATEPERIOD  ");
  private final StringBuilder midSelectDay = new StringBuilder(" FROM (SELECT case when 1 = 0 then 0 else SUM(PERIODICROWNO) OVER (PARTITION BY DATEPERIOD) end CALLCOUNT,  TOTALLEGS,TOTALDURATIONS,TOTALCOSTS,DATEPERIOD,DAYCOUNT ");
  private final StringBuilder joinDayCount = new StringBuilder(" LEFT JOIN WeekdayCounts wc ON wc.DAYPERIOD = c.DATEPERIOD ");
  private final StringBuilder joinMonthDay = new StringBuilder(" JOIN MonthDay md ON C.YEAR_MONTH = md.YEAR_MONTH");
  private final StringBuilder selectDatePeriod = new StringBuilder(" SELECT :datePeriod AS DATEPERIOD ");
  private final StringBuilder innerSelectIncoming = new StringBuilder(" ,1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST FROM Incomingcalls ic ");
  private final StringBuilder innerSelectOutgoing = new StringBuilder(", 1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST FROM Outgoingcalls oc ");
  private final StringBuilder innerSelectStarterInternal = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ");
  private final StringBuilder innerSelectEndInternal = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ");
  private final StringBuilder yearQuery = new StringBuilder(" ,d.YEAR  AS YEAR ");
  private final StringBuilder starterInternalBaseDetailMonth = new StringBuilder("  , CAST(1 AS INT) LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
  private final StringBuilder endInternalBaseDetailMonth = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT,FORMAT(d.Date, 'yyyy-MM') AS YEAR_MONTH, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
  private final StringBuilder outgoingJoinQuery = new StringBuilder("  JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
  private final StringBuilder incomingJoinQuery = new StringBuilder("  JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
  private final StringBuilder internalStarterJoinQuery = new StringBuilder("  JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
  private final StringBuilder internalEndJoinQuery = new StringBuilder("  JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

  private DateReportUtility dateReportUtility;
  private DateTimeUtility dateTimeUtility;

  private StringBuilder reportBuilderForDatePeriod(CallListReportNuxtRequest request) {
    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    String datePeriod = DateCallReportUtility.getRowColumnName(request);
    boolean isShowInternalCalls = request.isShowInternalCalls();
    String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
    String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

    String tempSort = request.getSort();
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    }
    int isHide = 0;
    boolean isMonthDatePeriod = request.getDatePeriod().equals("months");
    boolean isQuarterDatePeriod = request.getDatePeriod().equals("quarters");
    boolean isYearDatePeriod = request.getDatePeriod().equals("years");
    boolean isDayDatePeriod = request.getDatePeriod().equals("days");
    String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
    String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
    Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
    if (clauses.getHideCallCount()) {
      isHide = 1;
    }
    StringBuilder customColumnFormulasAndNames = new StringBuilder();
    StringBuilder customColumnNames = new StringBuilder();
    StringBuilder customGrandTotalColumnNames = new StringBuilder();
    if (request.isHasCustomColumnDefinitions()) {
      for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
        customColumnFormulasAndNames
            .append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
        customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
        customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(
            customColumnDefinition.getColumnPlaceholderName());
      }
    }

    query.append(declareStart).append(startDate).append(asDateTime).
        append(declareEnd).append(endDate).append(asDateTime).append(";").append(clauses.getWithData());
    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
      query.append(!clauses.getWithData().isEmpty() ? ", " : " WITH ").append(withDayMonths);
    }else if(isDayDatePeriod){
      query.append(!clauses.getWithData().isEmpty() ? ", " : " WITH ").append(withDayCount);
    }
    query.append(!(isMonthDatePeriod||isQuarterDatePeriod||isYearDatePeriod)?(isDayDatePeriod?outerSelectDay:outerSelect):outerSelectMonthDay).append(customGrandTotalColumnNames).append(from).append(select).append(all).append(
        customColumnFormulasAndNames)
        .append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod?(isDayDatePeriod?midSelectDay:midSelect):midSelectMonthDay)
        .append(isYearDatePeriod ? ",YEAR " : "")
            .append((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod)? outerInnerSelectMonthDay : "")
            .append(isYearDatePeriod ? ",YEAR " : "")
            .append(innerSelect);
    switch (request.getDirection()) {
      case 0:
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
          query.append(selectDatePeriod).
              append(isYearDatePeriod ? yearQuery : "").
              append(outgoingBaseDetailMonth).
              append(outgoingJoinQuery).
              append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
              append(clauses.getOutgoing().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
        } else {
          query.append(selectDatePeriod).append(innerSelectOutgoing).append(clauses.getOutgoing());
        }
        query.append(unionAll);
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
          query.append(selectDatePeriod).
              append(isYearDatePeriod ? yearQuery : "").
              append(incomingBaseDetailMonth).
              append(incomingJoinQuery).
              append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
              append(clauses.getIncoming().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

        } else {
          query.append(selectDatePeriod).append(innerSelectIncoming).append(clauses.getIncoming());
        }
        if (isShowInternalCalls) {
          query.append(unionAll);
          if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(selectDatePeriod).
                append(isYearDatePeriod ? yearQuery : "").
                append(starterInternalBaseDetailMonth).
                append(internalStarterJoinQuery).
                append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
                append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

          } else {
            query.append(selectDatePeriod).append(innerSelectStarterInternal).append(clauses.getInternalStarter());
          }
          query.append(unionAll);
          if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(selectDatePeriod).
                append(isYearDatePeriod ? yearQuery : "").
                append(endInternalBaseDetailMonth).
                append(internalEndJoinQuery).
                append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
                append(clauses.getInternalEnd().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

          } else {
            query.append(selectDatePeriod).append(innerSelectEndInternal).append(clauses.getInternalEnd());
          }
        }
        break;
      case 1:
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
          query.append(selectDatePeriod).
              append(isYearDatePeriod ? yearQuery : "").
              append(outgoingBaseDetailMonth).
              append(outgoingJoinQuery).
              append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
              append(clauses.getOutgoing().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

        } else {
          query.append(selectDatePeriod).append(innerSelectOutgoing).append(clauses.getOutgoing());
        }
        if (isShowInternalCalls) {
          query.append(unionAll);
          if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(selectDatePeriod).
                append(isYearDatePeriod ? yearQuery : "").
                append(starterInternalBaseDetailMonth).
                append(internalStarterJoinQuery).
                append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
                append(clauses.getInternalStarter().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

          } else {
            query.append(selectDatePeriod).append(innerSelectStarterInternal).append(clauses.getInternalStarter());
          }
        }
        break;
      case 2:
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
          query.append(selectDatePeriod).
              append(isYearDatePeriod ? yearQuery : "").
              append(incomingBaseDetailMonth).
              append(incomingJoinQuery).
              append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
              append(clauses.getIncoming().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

        } else {
          query.append(selectDatePeriod).append(innerSelectIncoming).append(clauses.getIncoming());
        }
        if (isShowInternalCalls) {
          query.append(unionAll);
          if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(selectDatePeriod).
                append(isYearDatePeriod ? yearQuery : "").
                append(endInternalBaseDetailMonth).
                append(internalEndJoinQuery).
                append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).
                append( clauses.getInternalEnd().toString().replace("WHERE", " AND ")).append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));

          } else {
            query.append(selectDatePeriod).append(innerSelectEndInternal).append(clauses.getInternalEnd());
          }
        }
        break;
      default:
        StringBuilder dateCallWithForCount = new StringBuilder();
        break;
    }

    query.append(closeInnerAggregate);
    query.append((isMonthDatePeriod || isQuarterDatePeriod) ? ",YEAR_MONTH )B ) C " : isYearDatePeriod ? " ,YEAR,YEAR_MONTH )B ) C " : ")B ) C");
    query.append(((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod)) ? joinMonthDay :(isDayDatePeriod?joinDayCount:""));
    query.append(closeOuter)
          .append((isMonthDatePeriod||isQuarterDatePeriod)?",DAYCOUNT,DAYOFMONTHCOVERAGE,md.YEAR_MONTH )D ) E ) F ":
              (isYearDatePeriod?",YEAR,DAYCOUNT,DAYOFMONTHCOVERAGE,md.YEAR_MONTH )D ) E ) F ":
                  (isDayDatePeriod?",DAYCOUNT) D ) E ":")D ) E ")))
        .append(DateCallReportUtility.unitMinMaxValueFilterWhereClause(request))
        .append(orderByy).append(setOrderAndSortDatePeriod(request, tempSort));
    // Fill in the named placeholders used by the query fragments
    query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide)
        .replace(":busyCode", request.getBusyArrayStr()).replace(":datePeriod", datePeriod));
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

}
