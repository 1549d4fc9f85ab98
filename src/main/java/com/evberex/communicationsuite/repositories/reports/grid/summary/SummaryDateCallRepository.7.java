package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/*
 * Builds the SQL for call summary reports by date.
 */
@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    private DateReportUtility dateReportUtility;

    private final StringBuilder selectTop1 = new StringBuilder(" SELECT TOP (1) * FROM ( ");
    private final StringBuilder closeSelect = new StringBuilder(" ) A ");
    private final StringBuilder incomingQuery = new StringBuilder(" SELECT ic.STARTDATETIME AS date FROM Incomingcalls ic WITH (NOLOCK) ");
    private final StringBuilder outgoingQuery = new StringBuilder(" SELECT oc.STARTDATETIME AS date FROM Outgoingcalls oc WITH (NOLOCK) ");
    private final StringBuilder internalQuery = new StringBuilder(" SELECT inte.STARTDATETIME AS date FROM Internalcalls inte WITH (NOLOCK) ");
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    private final StringBuilder union = new StringBuilder(" UNION ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY date ");
    private final StringBuilder asc = new StringBuilder(" ASC ");
    private final StringBuilder desc = new StringBuilder(" DESC ");

    private final StringBuilder selectLesser1day = new StringBuilder(" SELECT Date, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    private final StringBuilder selectLesser1month = new StringBuilder(" SELECT MonthName, Date, WeekDayName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    private final StringBuilder selectLesser1year = new StringBuilder(" SELECT DISTINCT Year, MonthName, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");
    private final StringBuilder selectGreater1year = new StringBuilder(" SELECT DISTINCT Year, PERIOD, FLAG, CASE WHEN 1 = :hidecallcount THEN 0 ELSE CALLCOUNT END CALLCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALCOSTS ");

    private final StringBuilder fromGreater1year = new StringBuilder(" FROM Dim_Date DH LEFT JOIN ALL_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year WHERE DH.Year BETWEEN YEAR(@STARTDATE) AND  YEAR(@ENDDATE) ");

    private final StringBuilder groupByLesser1day = new StringBuilder(", Date, MonthName ");
    private final StringBuilder groupBylesser1month = new StringBuilder("  ,MonthName, Date, WeekDayName ");
    private final StringBuilder groupBylesser1year = new StringBuilder("   ,Year, MonthName ");
    private final StringBuilder groupBygreater1year = new StringBuilder("  ,Year ");

    private void addEmptyRows (CallListReportNuxtRequest request, Integer flag, StringBuilder query) {

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        if (flag.equals(1)) {
            query.append(selectLesser1day)
                    .append(customColumnFormulasAndNames)
                    .append(fromLesser1day);
        } else if (flag.equals(2)) {
            query.append(selectLesser1month)
                    .append(customColumnFormulasAndNames)
                    .append(fromLesser1month);
        } else if (flag.equals(3)) {
            query.append(selectLesser1year)
                    .append(customColumnFormulasAndNames)
                    .append(fromLesser1year);
        } else {
            query.append(selectGreater1year)
                    .append(customColumnFormulasAndNames)
                    .append(fromGreater1year);
        }
    }

    private void addEmptyRowsDetail(CallListReportNuxtRequest request, Integer flag, StringBuilder query) {

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnDetailFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customGrandTotalColumnNames
                        .append(", ");
                        if(Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                            customGrandTotalColumnNames
                                    .append("ISNULL (SUM(")
                                    .append(customColumnDefinition.getColumnPlaceholderName())
                                    .append("DETAIL")
                                    .append(") OVER () ")
                                    .append(", 0) ");
                        } else {
                            customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                        }
                        customGrandTotalColumnNames
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());

            }
        }

        query
                .append(request.isHasCustomColumnDefinitions() ? from : "")
                .append(request.isHasCustomColumnDefinitions() ? select : "")
                .append(request.isHasCustomColumnDefinitions() ? all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
                .append(from);

        if (flag.equals(1)) {
            query.append(selectLesser1dayDetail)
                    .append(fromLesser1day);
        } else if (flag.equals(2)) {
            query.append(selectLesser1monthDetail)
                    .append(fromLesser1month);
        } else if (flag.equals(3)) {
            query.append(selectLesser1yearDetail)
                    .append(fromLesser1year);
        } else {
            query.append(selectGreater1yearDetail)
                    .append(fromGreater1year);
        }
    }

    private void addInnerDetail (CallListReportNuxtRequest request, Integer flag, StringBuilder query) {

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnDetailFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames
                        .append(", ")
                        .append(" CASE WHEN RROWNO = @limit THEN SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(") ")
                        .append((!flag.equals(1) && !flag.equals(2)) ? " OVER (PARTITION BY PERIOD, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE " : " OVER (PARTITION BY Date, CASE WHEN RROWNO = @limit THEN 1 ELSE 0 END) ELSE ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(" END AS ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customGrandTotalColumnNames
                        .append(", ");
                        if(Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                            customGrandTotalColumnNames
                                    .append("ISNULL (SUM(")
                                    .append(customColumnDefinition.getColumnPlaceholderName())
                                    .append("DETAIL")
                                    .append(") OVER () ")
                                    .append(", 0) ");
                        } else {
                            customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                        }
                        customGrandTotalColumnNames
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());

            }
        }

        if (flag.equals(1)) {
            query.append(lesser1dayDetailInner)
                    .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                    .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                    .append(fromLesser1monthDetailInner);
        } else if (flag.equals(2)) {
            query.append(lesser1monthDetailInner)
                    .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                    .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                    .append(fromLesser1monthDetailInner);
        } else if (flag.equals(3)) {
            query.append(lesser1yearDetailInner)
                    .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                    .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                    .append(fromLesserGreater1yearDetailInner);
        } else {
            query.append(greater1yearDetailInner)
                    .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                    .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                    .append(fromLesserGreater1yearDetailInner);
        }
    }

    private void addGroupBy(Integer flag, StringBuilder query) {
        if (flag.equals(1)) {
            query.append(groupByLesser1day);
        } else if (flag.equals(2)) {
            query.append(groupBylesser1month);
        } else if (flag.equals(3)) {
            query.append(groupBylesser1year);
        } else {
            query.append(groupBygreater1year);
        }
    }

    @Override
    public String getOldestRecordDate(CallListReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        final String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString());
        final String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString());
        final String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString());

        query.append(clauses.getWithData());
        switch (request.getDirection()) {
            case 0:
                query
                        .append(selectTop1)
                        .append(incomingQuery)
                        .append(incomingWhereClause)
                        .append(union)
                        .append(outgoingQuery)
                        .append(outgoingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(asc);
                break;
            case 1:
                query
                        .append(selectTop1)
                        .append(outgoingQuery)
                        .append(outgoingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(asc);
                break;
            default:
                query
                        .append(selectTop1)
                        .append(incomingQuery)
                        .append(incomingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(asc);
                break;
        }

        getLogger().debug("QUERY:: " + query.toString());
        try {
            return jdbcTemplate.queryForObject(query.toString(), String.class);
        } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
            return Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        }
    }

    @Override
    public String getNewestRecordDate(CallListReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        final String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString());
        final String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString());
        final String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString());

        query.append(clauses.getWithData());
        switch (request.getDirection()) {
            case 0:
                query
                        .append(selectTop1)
                        .append(incomingQuery)
                        .append(incomingWhereClause)
                        .append(union)
                        .append(outgoingQuery)
                        .append(outgoingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(desc);
                break;
            case 1:
                query
                        .append(selectTop1)
                        .append(outgoingQuery)
                        .append(outgoingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(desc);
                break;
            default:
                query
                        .append(selectTop1)
                        .append(incomingQuery)
                        .append(incomingWhereClause);
                if(request.isShowInternalCalls()) {
                    query
                            .append(union)
                            .append(internalQuery)
                            .append(internalEndWhereClause);
                }
                query.append(closeSelect)
                        .append(orderBy)
                        .append(desc);
                break;
        }

        getLogger().debug("QUERY:: " + query.toString());
        try {
            return jdbcTemplate.queryForObject(query.toString(), String.class);
        } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
            return request.getDateEnd();
        }
    }
}
