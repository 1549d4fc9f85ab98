package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DetailedPersonCallNuxtRepository implements IDetailedPersonCallNuxtRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;

    private ReportUtility utility;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.userid, tmp2.ext) tmp");
    private final StringBuilder queryEnd = new StringBuilder(") usr GROUP BY usr.userid, usr.firstname, usr.defaultdepartmentid, usr.lastname, usr.department, usr.site, usr.usertitle, usr.EMPLOYEERECORDNUMBER, usr.ext ");
    private final StringBuilder queryEnd2 = new StringBuilder(" )person ");
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY person.");
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request) {
        StringBuilder query = reportCountDirectionQueryDelegator(request);
        return jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) -> {
                    int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0: Math.min(request.getCustomColumnDefinitions().size(), 5);

                    ReportModel tmp = new ReportModel();
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, true);

                    return CountsOfReports.builder()
                            .legCount(rs.getLong("LEGCOUNT"))
                            .duration(rs.getLong("duration"))
                            .cost(rs.getDouble("cost"))
                            .rCount(rs.getLong("rcount"))
                            .missedCallRatio(rs.getFloat("missedcallratio"))
                            .avgCost(rs.getDouble("avgcost"))
                            .avgDuration(rs.getFloat("avgduration"))
                            .missedCount(rs.getInt("missedcount"))
                            .answeredCallCount(rs.getInt("answeredcount"))
                            .answeredCallRatio(rs.getFloat("answeredcallratio"))
                            .unansweredCallCount(rs.getLong("usermissedcount"))
                            .unansweredCallRatio(rs.getFloat("usermissedcallratio"))
                            .shortDurationCount((rs.getLong("shortAnsweredCount")))
                            .shortDurationRatio(rs.getFloat("shortdurationratio"))
                            .faultCounts(rs.getString("faultcount"))
                            .faultRatio(rs.getFloat("faultratio"))
                            .busyCount(rs.getString("busycount"))
                            .busyRatio(rs.getFloat("busyratio"))
                            .answer10CallSum(rs.getDouble("ANSWER10CALLSUM"))
                            .averageUnansweredTimeSum(rs.getDouble("NOTANSWER10CALLSUM"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .build();
                }
        );
    }

    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        CallReportWhereClauses clausesForNonContact = CallListFilterSelectorNuxt.createWhereClauseForNonContact(request);

        StringBuilder countQuery = new StringBuilder();

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ") .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ") .append(customColumnDefinition.getGrandTotalColumnFormula()) .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        countQuery.append(clauses.getWithData()).append(countStart).append(customGrandTotalColumnNames).append(from).append(countThen).append(customColumnFormulasAndNames).append(from);
        // direction: 0 = all, 1 = outgoing, 2 = incoming
        switch (request.getDirection()) {
            case 0:
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.USERID")
                        .append(",oc.EXT")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.USERID")
                        .append(",ic.EXT");
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERUSERID")
                            .append(",ints.STARTEREXT")
                            .append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDUSERID")
                            .append(",inte.ENDEXT");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact).append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, true));
                break;
            case 1:
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.USERID")
                        .append(",oc.EXT");
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERUSERID")
                            .append(",ints.STARTEREXT");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact).append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, true));
                break;
            case 2:
                countQuery.append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.USERID")
                        .append(",ic.EXT");
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDUSERID")
                            .append(",inte.ENDEXT");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact).append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, true));
                break;
            default:
                countQuery = new StringBuilder();
                break;
        }

        countQuery = new StringBuilder(countQuery.toString().replace(":busyCode",request.getBusyArrayStr()));
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        CallReportWhereClauses clausesForNonContact = CallListFilterSelectorNuxt.createWhereClauseForNonContact(request);
        String limit = String.valueOf((request.getPage() - 1) * request.getPerPage());
        StringBuilder query = new StringBuilder();

        if (Objects.isNull(request.getDateStart()) && Objects.isNull(request.getDateEnd()) && Objects.nonNull(request.getDateRanges())) {
            request.setDateStart(request.getDateRanges().get(0).getStartDate());
            request.setDateEnd(request.getDateRanges().get(0).getEndDate());
        }
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ") .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ") .append(customColumnDefinition.getGrandTotalColumnFormula()) .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        query.append(clauses.getWithData()).append(select).append(all).append(from).append(select);
        query.append(queryStart).append(customColumnFormulasAndNames).append(from);
        // direction: 0 = all, 1 = outgoing, 2 = incoming
        switch (request.getDirection()) {
            case 0:
                query.append(select);
                query.append(outgoingQuery.toString()
                                .replace(":startDate","'"+request.getDateStart()+"'")
                                .replace(":endDate","'"+request.getDateEnd()+"'")
                        )
                        .append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID, oc.EXT ,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE");

                query.append(union).append(select);
                query.append(incomingQuery.toString()
                                .replace(":startDate","'"+request.getDateStart()+"'")
                                .replace(":endDate","'"+request.getDateEnd()+"'")
                        )
                        .append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID, ic.EXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery.toString()
                                    .replace(":startDate","'"+request.getDateStart()+"'")
                                    .replace(":endDate","'"+request.getDateEnd()+"'")
                            )
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID, ints.STARTEREXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                    query.append(union).append(select);
                    query.append(inteQuery.toString()
                                    .replace(":startDate","'"+request.getDateStart()+"'")
                                    .replace(":endDate","'"+request.getDateEnd()+"'")
                            )
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID, inte.ENDEXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE");
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            case 1:
                query.append(select);
                query.append(outgoingQuery.toString()
                                .replace(":startDate","'"+request.getDateStart()+"'")
                                .replace(":endDate","'"+request.getDateEnd()+"'")
                        )
                        .append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID, oc.EXT ,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery.toString()
                                    .replace(":startDate","'"+request.getDateStart()+"'")
                                    .replace(":endDate","'"+request.getDateEnd()+"'")
                            )
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID, ints.STARTEREXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            case 2:
                query.append(select);
                query.append(incomingQuery.toString()
                                .replace(":startDate","'"+request.getDateStart()+"'")
                                .replace(":endDate","'"+request.getDateEnd()+"'")
                        )
                        .append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID, ic.EXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(inteQuery.toString()
                                    .replace(":startDate","'"+request.getDateStart()+"'")
                                    .replace(":endDate","'"+request.getDateEnd()+"'")
                            )
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID, inte.ENDEXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            default:
                query = new StringBuilder();
                break;
        }

        Long totalReports = ReportHelper.delegateSizeOfReports((long)request.getPerPage(), request.getTop());
        boolean existsTop = !(request.getPage().equals(1)) && Objects.nonNull(request.getTop()) && (request.getPerPage()*request.getPage()) > request.getTop();
        query.append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, false))
            .append(queryEnd3)
            .append(setOrderAndSort(request, tempSort))
            .append(" OFFSET ")
            .append(ReportHelper.resolveOffset(request))
            .append(" ROWS FETCH NEXT ")
            .append(ReportHelper.resolveFetch(request))
            .append(" ROWS ONLY");
        query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

}
