package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.Objects;
import org.springframework.stereotype.Repository;

@Repository
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder fromOutgoingcalls = new StringBuilder("FROM Outgoingcalls oc ");
    private final StringBuilder fromIncomingcalls = new StringBuilder("FROM Incomingcalls ic ");
    private final StringBuilder fromInternalEnd = new StringBuilder("FROM Internalcalls inte ");
    private final StringBuilder fromInternalStarter = new StringBuilder("FROM Internalcalls ints ");


    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder(
            "GROUP BY STARTERSITEID, USERID, ANSWERCODE ");
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(
            ") B group by STARTERSITEID) ");

    private final StringBuilder groupByGrandTotal = new StringBuilder(" GROUP BY USERID, ANSWERCODE ");

    private final StringBuilder detailStartQueryWithoutDiger =
            new StringBuilder(" FROM (SELECT SITENAME, SITEID,SITECODE,  DETAIL ");
    private final StringBuilder detailStartYear =
            new StringBuilder(" FROM (SELECT SITENAME, SITEID,SITECODE,  DETAIL,YEAR ");
    private final StringBuilder detailStartQuery1 =
            new StringBuilder(
                    " FROM (SELECT SITENAME, SITEID,SITECODE,  CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END " +
                            "DETAIL ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");
    private final StringBuilder detailOutgoingFrom =
            new StringBuilder("FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites si ON oc.STARTERSITEID = si.SITEID ");
    private final StringBuilder detailIncomingFrom =
            new StringBuilder("FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID ");
    private final StringBuilder detailIntsFrom =
            new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites si ON ints.STARTERSITEID = si" +
                    ".SITEID ");
    private final StringBuilder detailInteFrom =
            new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID" +
                    " ");
    private final StringBuilder detailIncomingFromDimDate =
            new StringBuilder(" FROM Dim_Date d  JOIN Sites si ON 1=1 JOIN " +
                    "(SELECT DISTINCT STARTERSITEID FROM Incomingcalls ic1 WHERE ");
    private final StringBuilder detailOutgoingFromDimDate =
            new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 JOIN " +
                    "(SELECT DISTINCT STARTERSITEID FROM Outgoingcalls oc1 WHERE ");
    private final StringBuilder detailInteFromDimDate =
            new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 JOIN " +
                    "(SELECT DISTINCT ENDSITEID FROM Internalcalls inte1 WHERE ");
    private final StringBuilder detailIntsFromDimDate =
            new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 JOIN " +
                    "(SELECT DISTINCT STARTERSITEID FROM Internalcalls ints1 WHERE ");
    private final StringBuilder groupByInner =
            new StringBuilder("GROUP BY si.SITENAME, si.SITEID, si.SITECODE, ANSWERCODE ");
    private final StringBuilder
            groupByDetailsCom = new StringBuilder(" ) sit GROUP BY SITENAME, siteid, sitecode, DETAIL) B ");
    private final StringBuilder
            groupByDetailsComYear =
            new StringBuilder(" ) sit GROUP BY SITENAME, siteid, sitecode, DETAIL,YEAR) B ");
    private final StringBuilder groupByDetailsDetail =
            new StringBuilder("CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END ");
    private final StringBuilder groupByDetailsDetailWithoutDiger =
            new StringBuilder(" DETAIL ");
    private final StringBuilder groupByDetailsYear =
            new StringBuilder(" DETAIL,YEAR ");
    private final StringBuilder closeCustomColumns =
            new StringBuilder(" ) H) I ");
    private ReportUtility utility;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;

    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        boolean includeInternal = request.isShowInternalCalls() &&
                ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        String[] start = (Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") :
                request.getDateRanges().get(0).getStartDate().split(" ")) ;
        String[] end = (Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") :
                request.getDateRanges().get(0).getEndDate().split(" "));
        Integer dateDifference =
                dateTimeUtility.dayDiff(start[0], end[0]);
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");

        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString());
        incomingWhereClause = incomingWhereClause.replaceAll("ic", "ic1");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString());
        outgoingWhereClause = outgoingWhereClause.replaceAll("oc", "oc1");
        String internalStartWhereClause =
                dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString());
        internalStartWhereClause = internalStartWhereClause.replaceAll("ints", "ints1");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString());
        internalEndWhereClause = internalEndWhereClause.replaceAll("inte", "inte1");


        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(
                        customColumnDefinition.getColumnDetailFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(
                        customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType())) {
                    if (customColumnDefinition.getCustomTotalType().equals(1)) {
                        customGrandTotalColumnNames.append("ISNULL (SUM(")
                                .append(customColumnDefinition.getColumnPlaceholderName())
                                .append("DETAIL").append(") OVER () ").append(", 0) ");
                    } else {
                        customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                    }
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

        String offsetValue = String.valueOf((request.getPage() - 1) * request.getPerPage());

        query.append(declareLimit)
                .append(!request.getDetail().equals("callType") && !request.getDetail().equals("callDir")  ?
                        (Objects.nonNull(request.getRow()) ? request.getRow() : 5) : 20)
                .append("; ");

        StringBuilder userColumn = new StringBuilder();
        if (Objects.nonNull(request.getUserColumns())) {
            userColumn.append(" , ").append(userColumns).append(" SELECT *,");
            if (Objects.nonNull(request.getUserColumns())) {
                int index = 1;
                for (UserColumns column : request.getUserColumns()) {
                    String columnName = "optional" + index++;
                    String filterCondition = "";
                    String countCondition = "";

                    if (column.getTitle() != null) {
                        filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"+
                                CallListUtil.replaceParams(column.getTitle())+ "'";
                        countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"+
                                CallListUtil.replaceParams(column.getTitle()) + "'";
                    } else if (column.getUserType() != null) {
                        filterCondition = "UL2.USERTYPE = " + column.getUserType();
                        countCondition = "UL.USERTYPE = " +  column.getUserType();
                    } else if (column.getProfileId() != null) {
                        filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                        countCondition = "UL.PROFILEID = " + column.getProfileId();
                    }
                    userColumn.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL WHERE UL.SITEID = F.SITEID AND ")
                            .append(countCondition)
                            .append(") <= 3 THEN ")
                            .append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
                            .append("WHERE UL2.SITEID = F.SITEID AND ")
                            .append(filterCondition)
                            .append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
                            .append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.SITEID = F.SITEID AND ")
                            .append(filterCondition)
                            .append(") AS NVARCHAR) + ' ki\u015fi' END ")
                            .append("AS '").append(columnName).append("',");
                }
            }
        }

        switch (request.getDirection()) {
            case 0:
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                query.append(fromIncomingcalls).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy)
                        .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, " +
                                "STARTERSITEID ")
                        .append(fromOutgoingcalls).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS " +
                                    "STARTERUSERID, STARTERSITEID ").append(fromInternalStarter)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERSITEID, ANSWERCODE ")
                            .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDSITEID ")
                            .append(fromInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel)
                        .append(fromIncomingcalls)
                        .append(clauses.getIncoming()).append(groupByGrandTotal)
                        .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID ")
                        .append(fromOutgoingcalls).append(clauses.getOutgoing())
                        .append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS " +
                                    "STARTERUSERID ").append(fromInternalStarter).append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE ")
                            .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID ")
                            .append(fromInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    // drop the trailing comma of the last user column
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select)
                            .append(all)
                            .append(customGrandTotalColumnNames)
                            .append(from)
                            .append(select)
                            .append(all)
                            .append(customColumnFormulasAndDetailNames)
                            .append(customColumnFormulasAndNames)
                            .append(from)
                            .append(select)
                            .append(all);
                }
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                        detailStartQueryWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append( isQuarterBreakdown || isMonthBreakdown ?  detailMainQueryYear : detailMainQuery1)
                        .append(isMonthBreakdown || isQuarterBreakdown ? detailMainQueryYears: detailMainQuery)
                        .append(detailsContinue)
                        .append(isQuarterBreakdown || isMonthBreakdown ? ", YEAR ": "")
                        .append(from)
                        .append(select)
                        .append(isMonthBreakdown || isQuarterBreakdown ? yearQuery : "")
                        .append(detailsOutgoingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                "OUTGOING")))
                        .append(isMonthBreakdown || isQuarterBreakdown  ?
                        detailOutgoingFromDimDate: detailOutgoingFrom);

                        if(isMonthBreakdown || isQuarterBreakdown) {
                            query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                            start, end))
                                    .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") :
                                                    outgoingWhereClause)
                                    .append(") occ ON si.SITEID = occ.STARTERSITEID")
                                    .append(outgoingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                    .append(" AND si.SITEID = oc.STARTERSITEID")
                                    .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                        } else {
                            query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                                    .append(clauses.getOutgoing());
                        }

                        query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
                query.append(union)
                        .append(select)
                        .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                        .append(detailsIncomingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                "INCOMING")))
                        .append(isMonthBreakdown || isQuarterBreakdown ?
                                detailIncomingFromDimDate: detailIncomingFrom);

                if(isMonthBreakdown || isQuarterBreakdown) {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") :
                                    incomingWhereClause)
                            .append(") icd ON si.SITEID = icd.STARTERSITEID")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = ic.STARTERSITEID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }

                query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                            .append(detailsintsQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                    "STARTERINTERNAL")))
                            .append(isMonthBreakdown || isQuarterBreakdown ?
                                    detailIntsFromDimDate: detailIntsFrom);

                    if(isMonthBreakdown || isQuarterBreakdown) {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") :
                                        internalStartWhereClause)
                                .append(") intsc ON si.SITEID = intsc.STARTERSITEID")
                                .append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND si.SITEID = ints.STARTERSITEID")
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());
                    }

                    query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                    query.append(union)
                            .append(select)
                            .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                            .append(detailsInteQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                    "ENDINTERNAL")))
                            .append(isMonthBreakdown || isQuarterBreakdown ?
                                    detailInteFromDimDate: detailInteFrom);

                    if(isMonthBreakdown || isQuarterBreakdown) {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") :
                                        internalEndWhereClause)
                                .append(") intec ON si.SITEID = intec.ENDSITEID")
                                .append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND si.SITEID = inte.ENDSITEID")
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }

                    query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));

                }
                query.append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsComYear :groupByDetailsCom)
                        .append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsYears : groupByDetails)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                groupByDetailsDetailWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isQuarterBreakdown || isMonthBreakdown ?groupByDetails2Year : groupByDetails2);

                query.append(closeCustomColumns);
                break;
            case 1:
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                query.append(fromOutgoingcalls).append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS " +
                                    "STARTERUSERID, STARTERSITEID ").append(fromInternalStarter)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERSITEID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel)
                        .append(fromOutgoingcalls)
                        .append(clauses.getOutgoing()).append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS " +
                                    "STARTERUSERID ").append(fromInternalStarter).append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select)
                            .append(all)
                            .append(customGrandTotalColumnNames)
                            .append(from)
                            .append(select)
                            .append(all)
                            .append(customColumnFormulasAndDetailNames)
                            .append(customColumnFormulasAndNames)
                            .append(from)
                            .append(select)
                            .append(all);
                }
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                detailStartQueryWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append( isQuarterBreakdown || isMonthBreakdown ?  detailMainQueryYear : detailMainQuery1)
                        .append(isMonthBreakdown || isQuarterBreakdown ? detailMainQueryYears : detailMainQuery)
                        .append(detailsContinue)
                        .append(isQuarterBreakdown || isMonthBreakdown ? ", YEAR ": "")
                        .append(from)
                        .append(select)
                        .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")
                        .append(detailsOutgoingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                "OUTGOING")))
                        .append(isMonthBreakdown || isQuarterBreakdown  ?
                                detailOutgoingFromDimDate: detailOutgoingFrom);

                if(isMonthBreakdown || isQuarterBreakdown) {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ?
                                    outgoingWhereClause.replace("WHERE", " AND ") :
                                    outgoingWhereClause)
                            .append(") occ ON si.SITEID = occ.STARTERSITEID")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = oc.STARTERSITEID")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }

                query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                            .append(detailsintsQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                    "STARTERINTERNAL")))
                            .append(isMonthBreakdown || isQuarterBreakdown ?
                                    detailIntsFromDimDate: detailIntsFrom);

                    if(isMonthBreakdown || isQuarterBreakdown) {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") :
                                        internalStartWhereClause)
                                .append(") intsc ON si.SITEID = intsc.STARTERSITEID")
                                .append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND si.SITEID = ints.STARTERSITEID")
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter());
                    }

                    query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }
                query.append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsComYear :groupByDetailsCom)
                        .append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsYears : groupByDetails)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                groupByDetailsDetailWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isQuarterBreakdown || isMonthBreakdown ?groupByDetails2Year : groupByDetails2);
                query.append(closeCustomColumns);
                break;
            case 2:
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                query.append(fromIncomingcalls).append(clauses.getIncoming())
                        .append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID," +
                                    " ENDSITEID ").append(fromInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal)
                        .append(withGrandTotalUniquePersonnel)
                        .append(fromIncomingcalls)
                        .append(clauses.getIncoming()).append(groupByGrandTotal);

                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID " +
                            "").append(fromInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select)
                            .append(all)
                            .append(customGrandTotalColumnNames)
                            .append(from)
                            .append(select)
                            .append(all)
                            .append(customColumnFormulasAndDetailNames)
                            .append(customColumnFormulasAndNames)
                            .append(from)
                            .append(select)
                            .append(all);
                }
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                detailStartQueryWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append( isQuarterBreakdown || isMonthBreakdown ?  detailMainQueryYear : detailMainQuery1)
                        .append(isMonthBreakdown || isQuarterBreakdown ? detailMainQueryYears : detailMainQuery)
                        .append(detailsContinue)
                        .append(isQuarterBreakdown || isMonthBreakdown ? ", YEAR ": "")
                        .append(from)
                        .append(select)
                        .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")
                        .append(detailsIncomingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                "INCOMING")))
                        .append(isMonthBreakdown || isQuarterBreakdown  ?
                                detailIncomingFromDimDate: detailIncomingFrom);

                if(isMonthBreakdown || isQuarterBreakdown) {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") :
                                    incomingWhereClause)
                            .append(") icd ON si.SITEID = icd.STARTERSITEID")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = ic.STARTERSITEID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }

                query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                            .append(detailsInteQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                    "ENDINTERNAL")))
                            .append(isMonthBreakdown || isQuarterBreakdown ?
                                    detailInteFromDimDate: detailInteFrom);

                    if(isMonthBreakdown || isQuarterBreakdown) {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") :
                                        internalEndWhereClause)
                                .append(") intec ON si.SITEID = intec.ENDSITEID")
                                .append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND si.SITEID = inte.ENDSITEID")
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }
                    query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                query.append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsComYear :groupByDetailsCom )
                        .append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsYears : groupByDetails)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                groupByDetailsDetailWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isQuarterBreakdown || isMonthBreakdown ?groupByDetails2Year : groupByDetails2);
                query.append(closeCustomColumns);

                break;
            default:
                query = new StringBuilder();
        }
        long sizeOfData =
                ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                request.getPerPage() * request.getPage() > request.getTop();
        query.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false)).append(orderBy).append(setDetailsOrderAndSort(request
                        , tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        query = new StringBuilder(query.toString().replace(":hidecallcount", Integer.toString(isHide))
                .replace(":busyCode", request.getBusyArrayStr()));
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

}
