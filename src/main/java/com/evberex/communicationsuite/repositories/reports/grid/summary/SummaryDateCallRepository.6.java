package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.DateCallReportUtility;
import java.util.Objects;
import org.springframework.stereotype.Repository;

@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository , LoggerSupport {

    private DateReportUtility dateReportUtility ;
    private DateTimeUtility dateTimeUtility;
    // REGION STRING TEMPLATE

    // SELECT
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    // FROM
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    // UNION ALL
    private final StringBuilder unionAll = new StringBuilder(" UNION ALL ");
    // DECLARE
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (' ");
    private final StringBuilder declareEnd = new StringBuilder( ", @ENDDATE DATETIME = CAST(' ");
    private final StringBuilder asDateTime = new StringBuilder(" ' AS datetime) ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    // SELECT DETAIL
    private final StringBuilder selectDetail = new StringBuilder(" , :detail AS DETAIL ");
    // ORDER BY

    private final StringBuilder orderByy = new StringBuilder(" ORDER BY ") ;

    // DENSERANK
    private final StringBuilder denseRankSelect = new StringBuilder(",DENSE_RANK() OVER ( ORDER BY ");

    // CROSS JOINS
    private final StringBuilder crossJoinYear = new StringBuilder("  JOIN MonthDay md ON G.DATEPERIOD = md.YEAR ");
    private final StringBuilder crossJoinMonth = new StringBuilder("  JOIN MonthDay md ON G.DATEPERIOD = md.Month ");
    private final StringBuilder crossJoinQuarter = new StringBuilder(" JOIN MonthDay md ON G.DATEPERIOD = md.Quarters ") ;

    //JOIN DAYCOUNT
    private final StringBuilder joinDayCount = new StringBuilder(" LEFT JOIN WeekdayCounts wc ON wc.DAYPERIOD = c.DATEPERIOD ");

    // SELECT DATEPERIOD
    private final StringBuilder selectDatePeriod = new StringBuilder(" SELECT :datePeriod AS DATEPERIOD ");

    // INNER SELECTS
    private final StringBuilder innerSelectIncoming = new StringBuilder(" ,1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST FROM Incomingcalls ic ");
    private final StringBuilder innerSelectOutgoing = new StringBuilder(", 1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST FROM Outgoingcalls oc ");
    private final StringBuilder innerSelectStarterInternal = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ");
    private final StringBuilder innerSelectEndInternal = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ");

    // YEAR
    private final StringBuilder yearQuery = new StringBuilder(" ,d.YEAR  AS YEAR ");

    // BASEQUERIES
    private final StringBuilder incomingBaseMonth = new StringBuilder(" ,1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder outgoingBaseMonth = new StringBuilder(" , 1 AS LEGCOUNT, CASE WHEN (LEGCOUNT IS NULL) OR (LEGORDER > 1) THEN 0 ELSE 1 END ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder starterInternalBaseMonth = new StringBuilder("  , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");
    private final StringBuilder endInternalBaseMonth = new StringBuilder(" , CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) ROWNUMBER,DURATION,COST  FROM Dim_Date d ");


    // JOINQUERIES
    private final StringBuilder outgoingJoinQuery = new StringBuilder( "  JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder( "  JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    private final StringBuilder internalStarterJoinQuery = new StringBuilder( "  JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");

    /*
    * Returns Query for DatePeriod even if the Row index is none but return 5 Row limit instead!
    * */

    private StringBuilder reportBuilderForDatePeriodDetail(CallListReportNuxtRequest request){
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request) ;
        StringBuilder query = new StringBuilder();
        String datePeriod = DateCallReportUtility.getRowColumnName(request);
        boolean isShowInternalCalls = request.isShowInternalCalls();
        boolean denseRankWithoutOther = request.getDetail().equals("callType") || request.getDetail().equals("callDir") || request.getDetail().equals("days") || request.getDetail().equals("months") || request.getDetail().equals("hours") || request.getDetail().equals("quarters");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd())  ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        String tempSort = request.getSort();
        if(Objects.nonNull(request.getSort()) && (request.getSort()).startsWith("-")){
            tempSort = request.getSort().substring(1);
        }
        int isHide = 0;
        boolean isMonthDatePeriod = request.getDatePeriod().equals("months");
        boolean isQuarterDatePeriod = request.getDatePeriod().equals("quarters");
        boolean isYearDatePeriod = request.getDatePeriod().equals("years");
        boolean isDayDatePeriod = request.getDatePeriod().equals("days");

        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        Integer dateDifference = dateTimeUtility.dayDiff(start[0],end[0]);
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()){
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions() ){
                customColumnFormulasAndDetailNames.append(", ")
                        .append(customColumnDefinition.getColumnDetailFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL") ;

                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");

                customGrandTotalColumnNames.append(", ");
                if(Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1))
                    customGrandTotalColumnNames.append("ISNULL (SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                else
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());

                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }

        }

        // QUERY BUILDER
        query.append(declareStart).append(escapeStringLiteral(startDate)).append(asDateTime)
                .append(declareEnd).append(escapeStringLiteral(endDate)).append(asDateTime).append(";")
                .append(declareLimit).append(
                        denseRankWithoutOther ? 20 : Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append("; ").append(clauses.getWithData());

        // WITH clause: month/quarter/year lookup, or weekday counts for the days date period
        if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod) {
            query.append(!clauses.getWithData().isEmpty() ? ", " : " WITH ");
            query.append(isYearDatePeriod ? this.withDayMonthDetailYear : isMonthDatePeriod ? this.withDayMonthDetailMonth : this.withDayMonthDetailQuarter);
        } else if (isDayDatePeriod) {
            query.append(!clauses.getWithData().isEmpty() ? ", " : " WITH ");
            query.append(this.withDayCount) ;
        }



        query.append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod
                ? isDayDatePeriod ? this.outerGrandSelectDayDetail : this.outerGrandSelectDetail
                : this.outerGrandSelectMonthDayDetail)
            // Append custom column names
                .append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod
                        ? isDayDatePeriod ? outerSelectDayDetail : outerSelectDetail
                        : this.outerSelectMonthDayDetail)
                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : ",YEAR ")
                // Append custom column names
                .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(denseRankSelect)
                .append(setOrderAndSortDatePeriodDetail(request, true))
                .append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod
                        || !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? !isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod ? DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? outerInnerDayYearDetail : isDayDatePeriod ? outerInnerDayDetail : outerInnerDetail : outerInnerMonthDetail : outerInnerMonthYearDetail)
                .append(request.isHasCustomColumnDefinitions() ? from : "")
                .append(request.isHasCustomColumnDefinitions() ? select : "")
                .append(request.isHasCustomColumnDefinitions() ? all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
                .append(!isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod
                        || !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? !isMonthDatePeriod && !isQuarterDatePeriod && !isYearDatePeriod ? DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? midInnerDayYearDetail : isDayDatePeriod ? midInnerDayDetail : midInnerDetail : midInnerMonthDetail : midInnerMonthYearDetail)
                .append(isDayDatePeriod ? " , DAYCOUNT " : "")
                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : ",YEAR ")
                .append(DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? outerInnerInnerMonthYearDetail : outerInnerInnerMonthDetail);

        switch(request.getDirection()) {
            case 0: {
                // MERGE OUTGOING , INCOMING, INTERNAL

                if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {

                    //TABLE QUERIES
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                    .append(outgoingBaseMonth)
                                    .append(outgoingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                    .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                                    .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail() , "OUTGOING"))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end)) ;
                    }else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                                .append(this.innerSelectOutgoing)
        ;
                                query.append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                              .append(clauses.getOutgoing());
                    }


                query.append(this.unionAll);

                //INCOMING
                if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod  || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                    .append(incomingBaseMonth)
                                    .append(incomingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                    .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                                    .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end));
                }else {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(this.innerSelectIncoming)
                            .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming())
                    ;

                        }

                if(isShowInternalCalls) {
                    query.append(this.unionAll);

                    //STARTERINTERNAL

                    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                        .append(starterInternalBaseMonth)
                                        .append(internalStarterJoinQuery)
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                        .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                        .append(" LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ")
                                        .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end))
                                        ;
                    } else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(this.innerSelectStarterInternal)
                                .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());

                    }

                    query.append(this.unionAll);

                    //ENDINTERNAL

                    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod  || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                        .append(endInternalBaseMonth)
                                        .append(this.internalEndJoinQuery)
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                        .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                        .append(" LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ")
                                        .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end));
                    }else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(this.innerSelectEndInternal)
                                .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd())
                        ;

                    }

                }
                break;
            }

            case 1: {
                // OUTGOING
                if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                    .append(outgoingBaseMonth)
                                    .append(outgoingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                    .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                                    .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end))
                    ;
                } else {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(this.innerSelectOutgoing)
                    ;
                    query.append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }

                if(isShowInternalCalls) {

                    query.append(this.unionAll);
                    // STARETER INTERNAL
                    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                        .append(starterInternalBaseMonth)
                                        .append(internalStarterJoinQuery)
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                        .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                        .append(" LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ")
                                        .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                        .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end))
                                        ;
                    } else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(this.innerSelectStarterInternal)
                                .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter())
                        ;
                    }
                }
                break ;


            }
            case 2: {
                // INCOMING
                if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery)
                                    .append(incomingBaseMonth)
                                    .append(incomingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end))
                                    .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                                    .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end))
                    ;
                } else {
                    query.append(selectDatePeriod)
                            .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(this.innerSelectIncoming)
                            .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming())
                    ;
                }

                if(isShowInternalCalls) {
                    query.append(this.unionAll);
                    // ENDINTERNAL
                    if (isMonthDatePeriod || isQuarterDatePeriod || isYearDatePeriod || DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail))) {
                        query.append(selectDatePeriod).append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL"))).append(!isYearDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : yearQuery).append(this.endInternalBaseMonth).append(this.internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference,2,start,end)).append(clauses.getInternalEnd().toString().replace("WHERE", " AND ")).append(" LEFT JOIN Users U ON inte.ENDUSERID=U.USERID ").append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(dateReportUtility.getArrangedDateAddString(dateDifference,3,start,end));
                    } else {
                        query.append(selectDatePeriod)
                                .append(this.selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(this.innerSelectEndInternal)
                                .append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd())
                        ;
                    }

                }
                break ;

            }
            default: {
            }
        }

        query.append(closeInnerAggregateDetail)
                .append(!isYearDatePeriod && !isQuarterDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? ")B ) C": " ,YEAR )B ) C ").append(isDayDatePeriod ? this.joinDayCount : "")
                                .append(closeOuterDetail)
                .append(!isYearDatePeriod && !isQuarterDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : " ,YEAR ")
                .append(isDayDatePeriod ? " ,DAYCOUNT" : "")
                .append(request.isHasCustomColumnDefinitions() ? ") D ) DE ) E) F " : ") D ) E) F ")
                .append(this.outerGroupBy)
                .append(!isYearDatePeriod && !isQuarterDatePeriod && !DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch((subDetail) -> request.getDetail().equals(subDetail)) ? "" : " ,YEAR ")
                .append(isDayDatePeriod ? " ,DAYCOUNT " : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(" ) G ")
                .append(isMonthDatePeriod ? crossJoinMonth : isYearDatePeriod ? this.crossJoinYear : isQuarterDatePeriod ? this.crossJoinQuarter : "")
                .append(DateCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(this.orderByy)
                .append(setOrderAndSortDatePeriodDetail(request, false));
;


        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", request.getBusyArrayStr()).replace(":datePeriod", datePeriod).replace("yyyy-MM",  "MM"));

        getLogger().debug("QUERY:: "+query.toString());

        return query;

    }

    private static String escapeStringLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
