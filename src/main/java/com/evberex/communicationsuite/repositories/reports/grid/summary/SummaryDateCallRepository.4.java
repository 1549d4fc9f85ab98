package com.evberex.communicationsuite.repositories.reports.grid.summary;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.DateCallReportUtility;
import java.util.Objects;
import org.springframework.stereotype.Repository;

/*
 * Builds the summary date-call report query: the declarations, the per-direction select
 * blocks, the grand total and the ordering.
 */
@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository, LoggerSupport {

    private DateReportUtility dateReportUtility;

    private DateTimeUtility dateTimeUtility;

    private IPropertiesRepository propertiesRepository;

    private final StringBuilder unionAll = new StringBuilder(" UNION ALL ");
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (' ");
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(' ");
    private final StringBuilder asDateTime = new StringBuilder(" ' AS datetime) ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder with = new StringBuilder(" ALL_CTE AS ( ");
    private final StringBuilder fromIncoming = new StringBuilder(" FROM Incomingcalls ic ");
    private final StringBuilder fromOutgoing = new StringBuilder(" FROM Outgoingcalls oc ");
    private final StringBuilder fromEndInternal = new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK)  LEFT JOIN Users U ON inte.ENDUSERID=U.USERID  ");
    private final StringBuilder fromStarterInternal = new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users U ON ints.STARTERUSERID=U.USERID ");
    private final StringBuilder selectDetail = new StringBuilder(" , :detail AS DETAIL ");
    private final StringBuilder selectAggregate = new StringBuilder("SELECT *, SUM(ROWNUMBER) AS ROWNO, SUM(LEGCOUNT) AS TOTALLEGCOUNT, SUM(DURATION) AS TOTALDURATION, SUM(COST) AS TOTALCOST FROM ( ");
    private final StringBuilder closeAggregateDetail = new StringBuilder(" ) A GROUP BY PREFIX, FLAG, STARTING, LEGCOUNT, DURATION, COST, YYYYMMDD, ROWNUMBER,DETAIL ");
    private final StringBuilder yearGroupBy = new StringBuilder(" ,YEAR ");
    private final StringBuilder closeCallCount = new StringBuilder(" ) B ");
    private final StringBuilder closeWith = new StringBuilder(" ) ");
    private final StringBuilder fromDetailRank = new StringBuilder(" FROM (SELECT CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL,  DENSE_RANK() OVER (ORDER BY ");
    private final StringBuilder denseRank = new StringBuilder(" ) DENSERANK, ");
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) D ");
    private final StringBuilder orderByy = new StringBuilder(" ORDER BY ");
    private final StringBuilder yearQuery = new StringBuilder(" ,d.YEAR  AS YEAR ");
    private final StringBuilder fromDimDate = new StringBuilder(" FROM Dim_Date d ");
    private final StringBuilder outgoingJoinQuery = new StringBuilder("  JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder("  JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    private final StringBuilder internalStarterJoinQuery = new StringBuilder("  JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder("  JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    private StringBuilder reportDetailBuilder(CallListReportNuxtRequest request, Integer flag) {
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : ((DateRange) request.getDateRanges().get(0)).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : ((DateRange) request.getDateRanges().get(0)).getEndDate().split(" ");
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        if (request.getDateType() == 8) {
            start[0] = propertiesRepository.findByKey("ArchiveDate").getValue();
            request.setDateStart(start[0] + " " + start[1]);
        }
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        boolean isShowInternalCalls = request.isShowInternalCalls();
        boolean denseRankWithoutOther = request.getDetail().equals("callType") || request.getDetail().equals("callDir") || request.getDetail().equals("days") || request.getDetail().equals("months")
                                            || request.getDetail().equals("hours") || request.getDetail().equals("quarters");
        String startDate = Objects.isNull(request.getDateStart()) ? ((DateRange) request.getDateRanges().get(0)).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? ((DateRange) request.getDateRanges().get(0)).getEndDate() : request.getDateEnd();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames.append("ISNULL (" + "SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // Quotes in the dates are doubled so they stay inside the SQL string literals.
        query.append(declareStart).append(startDate.replace("'", "''")).append(asDateTime)
                .append(declareEnd).append(endDate.replace("'", "''")).append(asDateTime).append(";")
                .append(declareLimit).append(denseRankWithoutOther ? 20 : Objects.nonNull(request.getRow()) ? request.getRow() : 5).append("; ")
                .append(clauses.getWithData()).append(!clauses.getWithData().isEmpty() ? ", " : " WITH ")
                .append(with)
                .append(selectOutPutDetail).append(selectCallCountDetail).append(selectAggregate);

        switch (request.getDirection()) {
            case 0: {
                query.append(innerSelectForOutgoing).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")));
                if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(yearQuery).append(fromDimDate).append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(fromOutgoing).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                }
                query.append(unionAll).append(innerSelectForIncoming).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")));
                if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(yearQuery).append(fromDimDate).append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(fromIncoming).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                }
                if (isShowInternalCalls) {
                    query.append(unionAll).append(innerSelectForStarterInternal).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")));
                    if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(yearQuery).append(fromDimDate).append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(fromStarterInternal).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    }
                    query.append(unionAll).append(innerSelectForEndInternal).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")));
                    if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(yearQuery).append(fromDimDate).append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(fromEndInternal).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    }
                }
                break;
            }
            case 1: {
                query.append(innerSelectForOutgoing).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "OUTGOING")));
                if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(yearQuery).append(fromDimDate).append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(fromOutgoing).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                }
                if (isShowInternalCalls) {
                    query.append(unionAll).append(innerSelectForStarterInternal).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "STARTERINTERNAL")));
                    if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(yearQuery).append(fromDimDate).append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(fromStarterInternal).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    }
                }
                break;
            }
            case 2: {
                query.append(innerSelectForIncoming).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "INCOMING")));
                if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(yearQuery).append(fromDimDate).append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(fromIncoming).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                }
                if (isShowInternalCalls) {
                    query.append(unionAll).append(innerSelectForEndInternal).append(selectDetail.toString().replace(":detail", DateCallReportUtility.getRowDetailColumnName(request, "ENDINTERNAL")));
                    if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(yearQuery).append(fromDimDate).append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(fromEndInternal).append(DateCallReportUtility.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        query.append(closeAggregateDetail)
                .append(DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) ? yearGroupBy : "")
                .append(closeCallCount).append(closeOutPutDetail).append(closeWith);
        query.append(selectGrandTotalDetail).append(customGrandTotalColumnNames).append(fromDetailRank).append(setOrderAndSort(request, tempSort, flag)).append(denseRank);
        addInnerDetail(request, flag, query);
        addEmptyRowsDetail(request, flag, query);
        query.append(Objects.nonNull(request.getDays()) ? clauseDays(request) : "");
        query.append(closeGrandTotal).append(request.isHasCustomColumnDefinitions() ? " )DE " : "").append(DateCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(closeGrandTotalDetail).append(request.isHasCustomColumnDefinitions() ? customColumnNames : "").append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "");
        addGroupBy(flag, query);
        query.append(orderByy).append(setOrderAndSortDetail(request, tempSort, flag));
        query = new StringBuilder(query.toString().replace(":hidecallcount", isHide + "").replace(":busyCode", request.getBusyArrayStr()));
        getLogger().debug("QUERY:: " + query);
        return query;
    }

}
