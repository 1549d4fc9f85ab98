package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.Objects;
import org.springframework.web.bind.annotation.RestController;

/**
 * Repository that builds the detailed per-person call report query. The SQL text
 * is chosen by call direction and breakdown, then paging and archiving are applied.
 */
@RestController
public class DetailedPersonCallNuxtRepository implements IDetailedPersonCallNuxtRepository, LoggerSupport {

    private ReportUtility utility;

    private DateTimeUtility dateTimeUtility;

    private DateReportUtility dateReportUtility;

    private final StringBuilder select = new StringBuilder(" SELECT ");

    private final StringBuilder all = new StringBuilder(" * ");

    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder detailStartQuery1 = new StringBuilder("SELECT * FROM (SELECT USERID, " +
            "FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE, SITE, DEPARTMENT, EXTENSION, " +
            " CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, ");

    private final StringBuilder detailStartQueryWithoutDiger = new StringBuilder("SELECT * FROM (SELECT USERID, " +
            "FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE, SITE, DEPARTMENT, EXTENSION, DETAIL, ");

    private final StringBuilder detailStartQueryYear = new StringBuilder("SELECT * FROM (SELECT USERID, " +
            "FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE, SITE, DEPARTMENT, EXTENSION, DETAIL,YEAR, ");


    private final StringBuilder from = new StringBuilder(" FROM ( ");

    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");


    private final StringBuilder detailOutgoingFrom = new StringBuilder("FROM Outgoingcalls oc WITH (NOLOCK) " +
            "INNER JOIN Users u ON oc.USERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    private final StringBuilder detailIncomingFrom = new StringBuilder("FROM Incomingcalls ic WITH (NOLOCK) " +
            "INNER JOIN Users u ON ic.USERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");


    private final StringBuilder detailIntsFrom = new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) " +
            "INNER JOIN Users u ON ints.STARTERUSERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");


    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) " +
            "INNER JOIN Users u ON inte.ENDUSERID=u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID JOIN (SELECT DISTINCT USERID,EXT FROM Incomingcalls ic1 WHERE ");

    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID JOIN (SELECT DISTINCT USERID,EXT FROM Outgoingcalls oc1 WHERE");


    private final StringBuilder detailInteFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID JOIN (SELECT DISTINCT ENDUSERID,ENDEXT FROM Internalcalls inte1 WHERE");


    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID JOIN (SELECT DISTINCT STARTERUSERID,STARTEREXT FROM Internalcalls ints1 WHERE");


    private final StringBuilder detailInnerGroupBy = new StringBuilder(" GROUP BY u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER," +
            "u.TITLE ");

    private final StringBuilder detailGroupingBy2 = new StringBuilder(" CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, DISTINCTCOUNT) G ) F ");

    private final StringBuilder detailGroupingByWithoutDiger = new StringBuilder(" DETAIL, DISTINCTCOUNT) G ) F ");

    private final StringBuilder detailGroupingByYear = new StringBuilder(" DETAIL,YEAR, DISTINCTCOUNT) G ) F ");

    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I ");


    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {

        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();

        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        final CallReportWhereClauses clausesForNonContact = CallListFilterSelectorNuxt.createWhereClauseForNonContact(request);

        //Calculate date time range
        final String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        final String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        final Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);


        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");

        final String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("ic", "ic1");
        final String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("oc", "oc1");
        final String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("ints", "ints1");
        final String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("inte", "inte1");


        String.valueOf((request.getPage() - 1) * request.getPerPage());
        StringBuilder query = new StringBuilder();

        if ((Objects.isNull(request.getDateStart()) && Objects.isNull(request.getDateEnd())) && Objects.nonNull(request.getDateRanges())) {

            request.setDateStart(request.getDateRanges().get(0).getStartDate());
            request.setDateEnd(request.getDateRanges().get(0).getEndDate());
        }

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

        // Call type and call direction breakdowns are limited to 20 rows
        query.append(declareLimit).append(!request.getDetail().equals("callType")
                && !request.getDetail().equals("callDir") ?
                (Objects.nonNull(request.getRow())? request.getRow() : 5) : 20).append("; ")
                .append(clauses.getWithData()).append(select).append(all).append(customGrandTotalColumnNames)
                .append(from).append(select).append(all).append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                .append(from).append(detailGrandTotalQuery).append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? detailStartQuery1 : detailStartQueryYear)
                        : detailStartQueryWithoutDiger).append(detailStartQuery).append(!isMonthBreakdown && !isQuarterBreakdown ? detailMainQuery1 : detailMainQueryYear)
                .append(!isMonthBreakdown && !isQuarterBreakdown ? detailMainQuery : detailMainQueryYears).append(detailsContinue)
                .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : ", YEAR ")
                .append(from);

        switch (request.getDirection()) {
            case 0:
                query.append(select).append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                query.append(outgoingSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'").replace(":endDate", "'" + request.getDateEnd() + "'")
                                .replace("oc.EXT", !isMonthBreakdown && !isQuarterBreakdown ? "oc.EXT" : "ocp.EXT")
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? detailOutgoingFrom : detailOutgoingFromDimDate);

                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") ocp ON u.USERID = ocp.USERID").append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND u.USERID = oc.USERID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }

                query.append(detailInnerGroupBy)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? ", oc.EXT,U.USERID " : ", ocp.EXT,U.USERID ").append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                query.append(union).append(select)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                query.append(incomingSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                .replace(":endDate", "'" + request.getDateEnd() + "'").replace("ic.EXT", !isMonthBreakdown && !isQuarterBreakdown ? "ic.EXT" : "icp.EXT")
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? detailIncomingFrom : detailIncomingFromDimDate);

                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icp ON u.USERID = icp.USERID").append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND u.USERID = ic.USERID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }

                query.append(detailInnerGroupBy)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? ", ic.EXT,U.USERID " : ", icp.EXT,U.USERID ")
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                if (includeInternal) {
                    query.append(union).append(select)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                    query.append(internalStarterSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                    .replace(":endDate", "'" + request.getDateEnd() + "'").replace("ints.STARTEREXT", !isMonthBreakdown && !isQuarterBreakdown ? "ints.STARTEREXT" : "intsp.STARTEREXT")
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? detailIntsFrom : detailIntsFromDimDate);

                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsp ON u.USERID = intsp.STARTERUSERID").append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND u.USERID = ints.STARTERUSERID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(detailInnerGroupBy)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? ", ints.STARTEREXT,U.USERID " : ", intsp.STARTEREXT,U.USERID ")
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));

                    query.append(union).append(select)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                    query.append(internalEndSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                    .replace(":endDate", "'" + request.getDateEnd() + "'").replace("inte.ENDEXT", !isMonthBreakdown && !isQuarterBreakdown ? "inte.ENDEXT" : "intep.ENDEXT")
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? detailInteFrom : detailInteFromDimDate);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intep ON u.USERID = intep.ENDUSERID").append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND u.USERID = inte.ENDUSERID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(detailInnerGroupBy)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? ", inte.ENDEXT,U.USERID " : ", intep.ENDEXT,U.USERID ")
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }

                query.append(!isMonthBreakdown && !isQuarterBreakdown ? detailsGroupingBy : detailsGroupingByYear)
                        .append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? detailGroupingBy2 : detailGroupingByYear) : detailGroupingByWithoutDiger);

                query.append(closeCustomColumns);
                break;
            case 1:
                query.append(select)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                query.append(outgoingSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'").replace(":endDate", "'" + request.getDateEnd() + "'")
                                .replace("oc.EXT", !isMonthBreakdown && !isQuarterBreakdown ? "oc.EXT" : "ocp.EXT")
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? detailOutgoingFrom : detailOutgoingFromDimDate);
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") ocp ON u.USERID = ocp.USERID").append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND u.USERID = oc.USERID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }

                query.append(detailInnerGroupBy)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? ", oc.EXT,U.USERID " : ", ocp.EXT,U.USERID ").append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                if (includeInternal) {
                    query.append(union).append(select)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                    query.append(internalStarterSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                    .replace(":endDate", "'" + request.getDateEnd() + "'").replace("ints.STARTEREXT", !isMonthBreakdown && !isQuarterBreakdown ? "ints.STARTEREXT" : "intsp.STARTEREXT")
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? detailIntsFrom : detailIntsFromDimDate);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsp ON u.USERID = intsp.STARTERUSERID").append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND u.USERID = ints.STARTERUSERID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(detailInnerGroupBy)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? ", ints.STARTEREXT,U.USERID " : ", intsp.STARTEREXT,U.USERID ")
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }

                query.append(!isMonthBreakdown && !isQuarterBreakdown ? detailsGroupingBy : detailsGroupingByYear)
                        .append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? detailGroupingBy2 : detailGroupingByYear) : detailGroupingByWithoutDiger);

                query.append(closeCustomColumns);
                break;
            case 2:
                query.append(select)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                query.append(incomingSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'").replace(":endDate", "'" + request.getDateEnd() + "'")
                                .replace("ic.EXT", !isMonthBreakdown && !isQuarterBreakdown ? "ic.EXT" : "icp.EXT")
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? detailIncomingFrom : detailIncomingFromDimDate);
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icp ON u.USERID = icp.USERID").append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND u.USERID = ic.USERID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }

                query.append(detailInnerGroupBy)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? ", ic.EXT,U.USERID " : ", icp.EXT,U.USERID ").append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                if (includeInternal) {
                    query.append(union).append(select)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                    query.append(internalEndSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                    .replace(":endDate", "'" + request.getDateEnd() + "'").replace("inte.ENDEXT", !isMonthBreakdown && !isQuarterBreakdown ? "inte.ENDEXT" : "intep.ENDEXT")
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? detailInteFrom : detailInteFromDimDate);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intep ON u.USERID = intep.ENDUSERID").append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND u.USERID = inte.ENDUSERID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(detailInnerGroupBy)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? ", inte.ENDEXT,U.USERID " : ", intep.ENDEXT,U.USERID ")
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }

                query.append(!isMonthBreakdown && !isQuarterBreakdown ? detailsGroupingBy : detailsGroupingByYear)
                        .append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? detailGroupingBy2 : detailGroupingByYear) : detailGroupingByWithoutDiger);

                query.append(closeCustomColumns);
                break;
            default:
                query = new StringBuilder();
        }

        long result = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        query.append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, false))
                .append("ORDER BY ").append(setDetailsOrderAndSort(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        query = new StringBuilder(query.toString().replace(":busyCode",request.getBusyArrayStr()));
        query = utility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }
}
