package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.Objects;
import org.springframework.stereotype.Repository;

@Repository
public class DetailedDepartmentCallNuxtRepository implements IDetailedDepartmentCallNuxtRepository, LoggerSupport {

    private ReportUtility utility;

    private DateTimeUtility dateTimeUtility;

    private DateReportUtility dateReportUtility;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder fromOutgoingcalls = new StringBuilder("FROM Outgoingcalls oc ");
    private final StringBuilder fromIncomingcalls = new StringBuilder("FROM Incomingcalls ic ");
    private final StringBuilder fromInternalEnd = new StringBuilder("FROM Internalcalls inte ");
    private final StringBuilder fromInternalStarter = new StringBuilder("FROM Internalcalls ints ");
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY DEPARTMENTID, USERID, ANSWERCODE ");
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B GROUP BY DEPARTMENTID) ");
    private final StringBuilder groupByGrandTotal = new StringBuilder(" GROUP BY USERID, ANSWERCODE ");
    private final StringBuilder detailStartQueryWithoutDiger = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,  DETAIL ");
    private final StringBuilder detailStartYear = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,DETAIL,YEAR ");
    private final StringBuilder detailStartQuery1 = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,  CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");

    private final StringBuilder detailOutgoingFrom = new StringBuilder("FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID ");
    private final StringBuilder detailIncomingFrom = new StringBuilder("FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID ");
    private final StringBuilder detailIntsFrom = new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");
    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");

    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" FROM Dim_Date d  JOIN Department dp ON 1=1 JOIN (SELECT DISTINCT DEPARTMENTID FROM Incomingcalls ic1 WHERE ");
    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Department dp ON 1=1 JOIN (SELECT DISTINCT DEPARTMENTID FROM Outgoingcalls oc1 WHERE ");
    private final StringBuilder detailInteFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Department dp ON 1=1 JOIN (SELECT DISTINCT ENDDEPTID FROM Internalcalls inte1 WHERE ");
    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Department dp ON 1=1 JOIN (SELECT DISTINCT STARTERDEPTID FROM Internalcalls ints1 WHERE ");

    private final StringBuilder groupByInner = new StringBuilder("GROUP BY dp.DEPARTMENTNAME, dp.DEPARTMENTCODE, dp.DEPARTMENTID, ANSWERCODE ");
    private final StringBuilder groupByDetailsCom = new StringBuilder( " ) dep GROUP BY DEPARTMENTID, DEPARTMENTNAME, DEPARTMENTCODE,DETAIL) B ");
    private final StringBuilder groupByDetailsComYear = new StringBuilder(" ) dep GROUP BY DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, DETAIL,YEAR) B ");
    private final StringBuilder groupByDetailsDetail = new StringBuilder("CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END ");

    // Builds the paged detailed department call query for the requested call direction.
    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {
        String tempSort;
        tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : ((DateRange) request.getDateRanges().get(0)).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : ((DateRange) request.getDateRanges().get(0)).getEndDate().split(" ");
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("ic","ic1");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("oc","oc1");
        String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("ints","ints1");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("inte","inte1");

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnDetailFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames.append("ISNULL (SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        String offset = String.valueOf((request.getPage() - 1) * request.getPerPage());

        query.append(declareLimit)
             .append(
                 !request.getDetail().equals("callType") && !request.getDetail().equals("callDir")
                 ? Objects.nonNull(request.getRow())
                   ? request.getRow()
                   : 5
                 : 20
             )
             .append("; ");

        StringBuilder userColumn = new StringBuilder();
        if(Objects.nonNull(request.getUserColumns())) {
            userColumn.append(" , ")
                    .append(userColumns)
                    .append(" SELECT *,");
            if (Objects.nonNull(request.getUserColumns())) {
                int index = 1;
                for (UserColumns column : request.getUserColumns()) {
                    String columnName = "optional" + index++;
                    String filterCondition = "";
                    String countCondition = "";
                    if (column.getTitle() != null) {
                        filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" + CallListUtil.replaceParams(column.getTitle()) + "'";
                        countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" + CallListUtil.replaceParams(column.getTitle()) + "'";
                    } else if (column.getUserType() != null) {
                        filterCondition = "UL2.USERTYPE = " + column.getUserType();
                        countCondition = "UL.USERTYPE = " + column.getUserType();
                    } else if (column.getProfileId() != null) {
                        filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                        countCondition = "UL.PROFILEID = " + column.getProfileId();
                    }
                    userColumn.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL ")
                            .append("WHERE UL.DEPARTMENTID = F.DEPARTMENTID AND ")
                            .append(countCondition)
                            .append(") <= 3 THEN ")
                            .append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
                            .append("WHERE UL2.DEPARTMENTID = F.DEPARTMENTID AND ")
                            .append(filterCondition)
                            .append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
                            .append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.DEPARTMENTID = F.DEPARTMENTID AND ")
                            .append(filterCondition)
                            .append(") AS NVARCHAR) + ' kişi' END AS '")
                            .append(columnName).append("',");
                }
            }
        }
        switch (request.getDirection()) {
            case 0: // all directions
                // with'li queryler
                if(!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }

                query.append(fromIncomingcalls).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy)
                     .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, DEPARTMENTID ")
                     .append(fromOutgoingcalls).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERDEPTID ")
                         .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERDEPTID, ANSWERCODE ")
                         .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDDEPTID ")
                         .append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel).append(fromIncomingcalls)
                     .append(clauses.getIncoming()).append(groupByGrandTotal).append(union)
                     .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID ")
                     .append(fromOutgoingcalls).append(clauses.getOutgoing()).append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID ")
                         .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, ANSWERCODE ")
                         .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID ")
                         .append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1); // remove the comma
                    query.append(userColumn);
                } else {
                    query.append(select).append(all).append(customGrandTotalColumnNames).append(from)
                            .append(select).append(all)
                            .append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                            .append(from).append(select).append(all);
                }
                query.append(detailGrandTotalQuery)
                     .append(ratioDetail)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                        ? (!isQuarterBreakdown && !isMonthBreakdown
                            ? detailStartQuery1
                            : detailStartYear
                        )
                        : detailStartQueryWithoutDiger)
                        .append(detailStartQuery)
                        .append((!isQuarterBreakdown&& !isMonthBreakdown ? detailMainQuery1 : detailMainQueryYear))
                        .append((!isMonthBreakdown&& !isQuarterBreakdown ? detailMainQuery : detailMainQueryYears))
                        .append(detailsContinue)
                        .append(!isQuarterBreakdown && !isMonthBreakdown ? "" : ", YEAR ")
                        .append(from);

                query.append(select)
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? "" : yearQuery)
                     .append(detailsOutgoingQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailOutgoingFrom : detailOutgoingFromDimDate);

                if (!isMonthBreakdown&& !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                         .append(clauses.getOutgoing());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                         .append( outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                         .append(") occ ON dp.DEPARTMENTID = occ.DEPARTMENTID").append(outgoingJoinQuery)
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = oc.DEPARTMENTID")
                         .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                }
                query .append(groupByInner)
                      .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                query.append(union).append(select)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                     .append(detailsIncomingQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailIncomingFrom : detailIncomingFromDimDate);

                if (!isMonthBreakdown&& !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                         .append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                         .append( incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                         .append(") icd ON dp.DEPARTMENTID = icd.DEPARTMENTID").append(incomingJoinQuery)
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = ic.DEPARTMENTID")
                         .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                }
                query .append(groupByInner)
                      .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                if(includeInternal) {
                        query.append(union).append(select)
                             .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                             .append(detailsintsQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                             .append(!isMonthBreakdown&& !isQuarterBreakdown ?detailIntsFrom : detailIntsFromDimDate);

                    if (!isMonthBreakdown&& !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                             .append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                             .append( internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                             .append(") intsc ON dp.DEPARTMENTID = intsc.STARTERDEPTID").append(internalStarterJoinQuery)
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = ints.STARTERDEPTID")
                             .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                    }
                    query .append(groupByInner)
                          .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));

                    query.append(union).append(select)
                         .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                         .append(detailsInteQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                         .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailInteFrom : detailInteFromDimDate);

                    if (!isMonthBreakdown&& !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                             .append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                             .append( internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                             .append(") intec ON dp.DEPARTMENTID = intec.ENDDEPTID").append(internalEndJoinQuery)
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = inte.ENDDEPTID")
                             .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                    }
                    query .append(groupByInner)
                          .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                query.append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetailsCom : groupByDetailsComYear)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails : groupByDetailsYears)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? groupByDetailsDetail
                                : groupByDetailsYear
                             )
                             : groupByDetailsDetailWithoutDiger)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails2 : groupByDetails2Year);
                query .append(closeCustomColumns);

                break;
            case 1://outgoing

                // with'li queryler
                if(!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                query.append(fromOutgoingcalls).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if(includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERDEPTID ")
                         .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERDEPTID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel)
                     .append(fromOutgoingcalls).append(clauses.getOutgoing()).append(groupByGrandTotal);
                if(includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID ")
                         .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1); // remove the comma
                    query.append(userColumn);
                } else {
                    query.append(select).append(all).append(customGrandTotalColumnNames).append(from)
                            .append(select).append(all)
                            .append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                            .append(from).append(select).append(all);
                }
                query.append(detailGrandTotalQuery)
                     .append(ratioDetail)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? detailStartQuery1
                                : detailStartYear
                             )
                             : detailStartQueryWithoutDiger)
                     .append(detailStartQuery)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? detailMainQuery1 : detailMainQueryYear)
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailMainQuery : detailMainQueryYears)
                     .append(detailsContinue)
                     .append(!isQuarterBreakdown && !isMonthBreakdown ? "" : ", YEAR ")
                     .append(from);

                query.append(select)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                     .append(detailsOutgoingQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailOutgoingFrom : detailOutgoingFromDimDate);

                if (!isMonthBreakdown&& !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                         .append(clauses.getOutgoing());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                         .append( outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                         .append(") occ ON dp.DEPARTMENTID = occ.DEPARTMENTID").append(outgoingJoinQuery)
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = oc.DEPARTMENTID")
                         .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                }
                query .append(groupByInner)
                      .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                if(includeInternal) {
                    query.append(union).append(select)
                         .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                         .append(detailsintsQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                         .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailIntsFrom : detailIntsFromDimDate);

                    if (!isMonthBreakdown&& !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                             .append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                             .append( internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                             .append(") intsc ON dp.DEPARTMENTID = intsc.STARTERDEPTID").append(internalStarterJoinQuery)
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = ints.STARTERDEPTID")
                             .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                    }
                    query .append(groupByInner)
                          .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }
                query.append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetailsCom : groupByDetailsComYear)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails : groupByDetailsYears)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? groupByDetailsDetail
                                : groupByDetailsYear
                             )
                             : groupByDetailsDetailWithoutDiger)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails2 : groupByDetails2Year);

                query .append(closeCustomColumns);
                break;

            case 2: // incoming
                // with'li queryler
                if(!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }

                query.append(fromIncomingcalls).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDDEPTID ")
                         .append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel).append(fromIncomingcalls)
                     .append(clauses.getIncoming()).append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID ")
                         .append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1); // remove the comma
                    query.append(userColumn);
                } else {
                    query.append(select).append(all).append(customGrandTotalColumnNames).append(from)
                            .append(select).append(all)
                            .append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                            .append(from).append(select).append(all);
                }
                query.append(detailGrandTotalQuery)
                     .append(ratioDetail)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? detailStartQuery1
                                : detailStartYear
                             )
                             : detailStartQueryWithoutDiger)
                     .append(detailStartQuery)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? detailMainQuery1 : detailMainQueryYear)
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailMainQuery : detailMainQueryYears)
                     .append(detailsContinue)
                     .append(!isQuarterBreakdown && !isMonthBreakdown ? "" : ", YEAR ")
                     .append(from);

                query.append(select)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                     .append(detailsIncomingQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailIncomingFrom : detailIncomingFromDimDate);

                if (!isMonthBreakdown&& !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                         .append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                         .append( incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                         .append(") icd ON dp.DEPARTMENTID = icd.DEPARTMENTID").append(incomingJoinQuery)
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = ic.DEPARTMENTID")
                         .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                }
                query .append(groupByInner)
                      .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                if(includeInternal) {
                    query.append(union).append(select)
                         .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                         .append(detailsInteQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                         .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailInteFrom : detailInteFromDimDate);

                    if (!isMonthBreakdown&& !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                             .append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                             .append( internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                             .append(") intec ON dp.DEPARTMENTID = intec.ENDDEPTID").append(internalEndJoinQuery)
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = inte.ENDDEPTID")
                             .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                    }
                    query .append(groupByInner)
                          .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                query.append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetailsCom : groupByDetailsComYear)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails : groupByDetailsYears)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? groupByDetailsDetail
                                : groupByDetailsYear
                             )
                             : groupByDetailsDetailWithoutDiger)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails2 : groupByDetails2Year);
                query .append(closeCustomColumns);

                break;
            default: query = new StringBuilder(); break;
        }

        long lastPage = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        query.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                .append(orderBy)
                .append(setDetailsOrderAndSort(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS ")
                .append("FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide)
                .replace(":busyCode", request.getBusyArrayStr()));

        query = utility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

}
