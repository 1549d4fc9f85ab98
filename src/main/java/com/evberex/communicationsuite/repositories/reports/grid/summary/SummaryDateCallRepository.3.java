package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDateCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import com.evberex.communicationsuite.utilities.reports.DateCallReportUtility;
import java.util.List;
import java.util.Objects;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds the date-period summary queries and maps their result rows to summary entities.
 */
@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository, LoggerSupport {

    private final StringBuilder from = new StringBuilder(" FROM ( ");

    private final StringBuilder unionAll = new StringBuilder(" UNION ALL ");
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (' ");
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(' ");
    private final StringBuilder asDateTime = new StringBuilder(" ' AS datetime) ");
    private final StringBuilder with = new StringBuilder(" ALL_CTE AS ( ");
    private final StringBuilder fromIncoming = new StringBuilder(" FROM Incomingcalls ic ");
    private final StringBuilder fromOutgoing = new StringBuilder(" FROM Outgoingcalls oc ");

    private final StringBuilder fromEndInternal = new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK) "
                                                                        + " LEFT JOIN Users U ON inte.ENDUSERID=U.USERID  ");
    private final StringBuilder fromStarterInternal = new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK)" + " LEFT JOIN Users U "
                                                                            + "ON ints.STARTERUSERID=U.USERID ");
    private final StringBuilder selectAggregate = new StringBuilder("SELECT *, SUM(ROWNUMBER) AS ROWNO, "
                                                                        + "SUM(LEGCOUNT) AS TOTALLEGCOUNT, SUM(DURATION) AS TOTALDURATION, SUM(COST) AS TOTALCOST "
                                                                        + "FROM ( ");
    private final StringBuilder closeAggregate = new StringBuilder(" ) A GROUP BY PREFIX, FLAG, STARTING, LEGCOUNT, DURATION, COST, YYYYMMDD, ROWNUMBER ");
    private final StringBuilder closeCallCount = new StringBuilder(" ) B ");
    private final StringBuilder closeOutPut = new StringBuilder(" ) C GROUP BY PREFIX, FLAG, PERIODICROWNO, "
                                                                       + " TOTALLEGS, TOTALDURATIONS,TOTALCOSTS,YYYYMMDD ");
    private final StringBuilder closeWith = new StringBuilder(" ) ");
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) D ");
    private final StringBuilder orderByy = new StringBuilder(" ORDER BY ");

    private JdbcTemplate jdbcTemplate;

    @Override
    public List<SummaryDateCallEntity> getCallDateListForDatePeriod(CallListReportNuxtRequest request) {

        boolean isMonthDatePeriod = request.getDatePeriod().equals("months");
        boolean isQuarterDatePeriod = request.getDatePeriod().equals("quarters");
        boolean isYearDatePeriod = request.getDatePeriod().equals("years");
        boolean isDayDatePeriod = request.getDatePeriod().equals("days");

        StringBuilder query = reportBuilderForDatePeriod(request);
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);

            ReportModel tmp = new ReportModel();
            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

            return SummaryDateCallEntity.builder()
                    .datePeriod(resultSet.getString("DATEPERIOD")) //datePeriod
                    .year(isYearDatePeriod ? resultSet.getInt("YEAR") : null) //year
                    .dayCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || isDayDatePeriod) ? resultSet.getInt("DAYCOUNT") : null) //dayCount
                    .monthCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("MONTHCOUNT")), request.getDigitsAfterFloatPoint()) : null) //monthCount
                    .callCount(resultSet.getInt("CALLCOUNT")) //callCount
                    .monthCounts((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? resultSet.getDouble("MONTHCOUNT") : null) //monthCounts
                    .legCount(resultSet.getInt("TOTALLEGS")) //legCount
                    .durationValue(resultSet.getInt("TOTALDURATIONS")) //durationValue
                    .cost(resultSet.getString("TOTALCOSTS")) //cost
                        
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                        
                    .grandTotalCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT")) //callCount
                    .grandTotalLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT")) //legCount
                    .grandTotalCost(resultSet.getString("GRANDTOTALCOST")) //cost
                    .grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION")) //durationValue
                    .grandTotalDayCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || isDayDatePeriod) ? resultSet.getInt("GRANDTOTALDAYCOUNT") : null) //dayCount
                    .grandTotalMonthCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALMONTHCOUNT")), request.getDigitsAfterFloatPoint()) : null) //monthCount
                        
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                        
                    .rCount(resultSet.getLong("RCOUNT")) //rCount

                    .build();

        });
    }

    @Override 
    public List<SummaryDateCallEntity> getCallDateListDetailForDatePeriod(CallListReportNuxtRequest request) {
        
        boolean isMonthDatePeriod = request.getDatePeriod().equals("months");
        boolean isQuarterDatePeriod = request.getDatePeriod().equals("quarters");
        boolean isYearDatePeriod = request.getDatePeriod().equals("years");
        boolean isDayDatePeriod = request.getDatePeriod().equals("days");

        StringBuilder query = reportBuilderForDatePeriodDetail(request);
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);

            ReportModel tmp = new ReportModel();
            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

            return SummaryDateCallEntity.builder()
                    
                    .datePeriod(resultSet.getString("DATEPERIOD")) //datePeriod
                    .year(isYearDatePeriod || (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) ? resultSet.getInt("YEAR") : null) //year
                    .dayCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || isDayDatePeriod) ? resultSet.getInt("DAYCOUNT") : null) //dayCount
                    .monthCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("MONTHCOUNT")), request.getDigitsAfterFloatPoint()) : null) //monthCount
                    .callCount(resultSet.getInt("CALLCOUNT")) //callCount
                    .monthCounts((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? resultSet.getDouble("MONTHCOUNT") : null) //monthCounts
                    .legCount(resultSet.getInt("TOTALLEGS")) //legCount
                    .durationValue(resultSet.getInt("TOTALDURATIONS")) //durationValue
                    .cost(resultSet.getString("TOTALCOSTS")) //cost

                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

                    .grandTotalCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT")) //callCount
                    .grandTotalLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT")) //legCount
                    .grandTotalCost(resultSet.getString("GRANDTOTALCOST")) //cost
                    .grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION")) //durationValue
                    .grandTotalDayCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || isDayDatePeriod) ? resultSet.getInt("GRANDTOTALDAYCOUNT") : null) //dayCount
                    .grandTotalMonthCount((isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALMONTHCOUNT")), request.getDigitsAfterFloatPoint()) : null) //monthCount

                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                    .durationValueDetail(resultSet.getInt("DURATIONDETAIL")) //durationValueDetail
                    .callCountDetail(resultSet.getInt("CALLCOUNTDETAIL")) //callCountDetail
                    .costDetail(resultSet.getString("COSTDETAIL")) //costDetail
                    .legCountDetail(resultSet.getInt("LEGCOUNTDETAIL"))  //legCountDetail
                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                    .rCount(resultSet.getLong("RCOUNT")) //rCount
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT")) //distinctCount
                    .denseRank(resultSet.getInt("DENSERANK")) //denseRank
                    .detail(resultSet.getString("DETAIL")) //detail

                    .build(); 

        });
    }
    
    private StringBuilder reportBuilder(CallListReportNuxtRequest request, Integer flag) {

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        boolean isShowInternalCalls = request.isShowInternalCalls();

        String startDate = Objects.isNull(request.getDateStart()) ?
                request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ?
                request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" ")
                        .append("GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());

            }
        }

        query.append(declareStart).append(escapeLiteral(startDate)).append(asDateTime)
                .append(declareEnd).append(escapeLiteral(endDate)).append(asDateTime)
                .append(";")
                .append(clauses.getWithData())
                .append(!clauses.getWithData().isEmpty() ? ", " : " WITH ") //if this is first with clause or other
                .append(with).append(selectOutPut).append(selectCallCount)
                .append(selectAggregate);
        switch (request.getDirection()) {
            case 0:
                query.append(innerSelectForOutgoing).append(fromOutgoing).append(clauses.getOutgoing())
                        .append(unionAll)
                        .append(innerSelectForIncoming).append(fromIncoming).append(clauses.getIncoming());

                if (isShowInternalCalls) {
                    query.append(unionAll)
                            .append(innerSelectForStarterInternal).append(fromStarterInternal).append(clauses.getInternalStarter())
                            .append(unionAll)
                            .append(innerSelectForEndInternal).append(fromEndInternal).append(clauses.getInternalEnd());
                }

                break;
            case 1:
                query.append(innerSelectForOutgoing).append(fromOutgoing).append(clauses.getOutgoing());

                if (isShowInternalCalls) {
                    query.append(unionAll)
                            .append(innerSelectForStarterInternal).append(fromStarterInternal).append(clauses.getInternalStarter());
                }

                break;
            case 2:
                query.append(innerSelectForIncoming).append(fromIncoming).append(clauses.getIncoming());

                if (isShowInternalCalls) {
                    query.append(unionAll)
                            .append(innerSelectForEndInternal).append(fromEndInternal).append(clauses.getInternalEnd());
                }
                break;
            default:
                StringBuilder reportQuery = new StringBuilder();
        }

        query.append(closeAggregate)
                .append(closeCallCount)
                .append(closeOutPut)
                .append(closeWith);
        query.append(selectGrandTotal).append(customGrandTotalColumnNames).append(from);
        addEmptyRows(request, flag, query);

        query.append(Objects.nonNull(request.getDays()) ? clauseDays(request) : "");

        query.append(closeGrandTotal)
                .append(DateCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(orderByy)
                .append(setOrderAndSort(request, tempSort, flag));

        query = new StringBuilder(
                query.toString()
                        .replace(":hidecallcount", isHide + "")
                        .replace(":busyCode", request.getBusyArrayStr())
        );

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
