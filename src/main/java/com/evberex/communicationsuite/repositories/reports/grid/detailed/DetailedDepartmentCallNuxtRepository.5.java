package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DetailedDepartmentCallNuxtRepository implements IDetailedDepartmentCallNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final StringBuilder piePersonnelChartBreakdown = new StringBuilder( "SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION,DETAIL FROM ( SELECT ");

    private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder( "GROUP BY ANSWERCODE "
    );

    private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder( ") AS B GROUP BY DETAIL ");

    @Override
    public List<DetailedDepartmentCallNuxtEntity> getDetailList(final CallListReportNuxtRequest reportInput) {
        final StringBuilder query = reportDetailQueryDelegator(reportInput);
        final boolean isMonthBreakdown = reportInput.getDetail().equals("months");
        final boolean isQuarterBreakdown = reportInput.getDetail().equals("quarters");

        return this.jdbcTemplate
                .query(query.toString(), (rs, rowNum) -> {
                    final String name = rs.getString("DEPARTMENTNAME");
                    final Long value = (rs.getObject("DEPARTMENTID") == null) ? null : rs.getLong("DEPARTMENTID");
                    final int numOptionalColumns = (!reportInput.isHasCustomColumnDefinitions()) ? 0 : Math.min(reportInput.getCustomColumnDefinitions().size(), 5);

                    final ReportModel tmp = new ReportModel();
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(reportInput, tmp, rs, true, false);

                    final DetailedDepartmentCallNuxtEntity dpd = DetailedDepartmentCallNuxtEntity.builder()
                            .organization(
                                    ActionableData.builder()
                                            .text(name)
                                            .values(ReportUtility.buildActionableDataValue("organization", "department", name, value))
                                            .build()
                            )
                            .organizationId(value)
                            .detail(rs.getString("DETAIL"))
                            .organizationCode(
                                    (rs.getObject("DEPARTMENTCODE") == null) ? "" : rs.getString("DEPARTMENTCODE")
                            )
                            .legCountDetail(rs.getLong("LEGCOUNTDETAIL"))
                            .year((!isMonthBreakdown && !isQuarterBreakdown) ? null : rs.getInt("YEAR"))
                            .callCountDetail(rs.getLong("CALLCOUNTDETAIL"))
                            .answeredCountDetail(rs.getInt("ANSWEREDCOUNTDETAIL"))
                            .answeredCallRatioDetail(rs.getFloat("ANSWEREDCALLRATIO"))
                            .avgAnswerCallDetail(rs.getDouble("AVGANSWERCALLDETAIL"))
                            .missedCountDetail(rs.getInt("MISSEDCOUNTDETAIL"))
                            .missedCallRatioDetail(rs.getFloat("MISSEDCALLRATIO"))
                            .unansweredCallCountDetail(rs.getInt("USERMISSEDDETAIL"))
                            .unansweredCallRatioDetail(rs.getFloat("USERMISSEDCALLRATIO"))
                            .averageUnansweredTimeDetail(rs.getDouble("NOTANSWERCALLDETAIL"))
                            .shortDurationCountDetail(rs.getInt("SHORTDURATIONDETAIL"))
                            .shortDurationDetail(rs.getFloat("SHORTDURATIONRATIO"))
                            .busyCountDetail(rs.getInt("BUSYCOUNTDETAIL"))
                            .busyRatioDetail(rs.getFloat("BUSYRATIO"))
                            .faultCountDetail(rs.getInt("FAULTCOUNTDETAIL"))
                            .faultRatioDetail(rs.getFloat("FAULTRATIO"))
                            .durationDetail(rs.getLong("DURATIONDETAIL"))
                            .averageDuration(rs.getDouble("AVGDURATION"))
                            .costDetail(rs.getDouble("COSTDETAIL"))
                            .userIdCount(rs.getObject("USERIDCOUNT"))
                            .avgDurationPersonnelDetail(rs.getLong("AVGDURATIONPERSONNEL"))
                            .averageCost(rs.getDouble("AVGCOST"))
                            .optional1Detail((numOptionalColumns >= 1) ? tmp.getOptionalDetailValueCollector()[0] : null)
                            .optional2Detail((numOptionalColumns >= 2) ? tmp.getOptionalDetailValueCollector()[1] : null)
                            .optional3Detail((numOptionalColumns >= 3) ? tmp.getOptionalDetailValueCollector()[2] : null)
                            .optional4Detail((numOptionalColumns >= 4) ? tmp.getOptionalDetailValueCollector()[3] : null)
                            .optional5Detail((numOptionalColumns >= 5) ? tmp.getOptionalDetailValueCollector()[4] : null)
                            .grandTotalCallCount(rs.getLong("GRANDTOTALCALLCOUNT"))
                            .grandTotalLegCount(rs.getLong("GRANDTOTALLEGCOUNT"))
                            .grandTotalAnsweredCount(rs.getInt("GRANDTOTALANSWEREDCOUNT"))
                            .grandTotalAvgAnsweredCall(rs.getDouble("GRANDTOTALAVGANSWERCALL"))
                            .grandTotalMissedCount(rs.getInt("GRANDTOTALMISSEDCOUNT"))
                            .grandTotalUnansweredCount(rs.getInt("GRANDTOTALUSERMISSED"))
                            .grandTotalAvgUnansweredTime(rs.getDouble("GRANDTOTALNOTANSWERCALL"))
                            .grandTotalShortDuration(rs.getInt("GRANDTOTALSHORTDURATION"))
                            .grandTotalBusyCount(rs.getInt("GRANDTOTALBUSYCOUNT"))
                            .grandTotalFaultCount(rs.getInt("GRANDTOTALFAULTCOUNT"))
                            .grandTotalDuration(rs.getLong("GRANDTOTALDURATION"))
                            .grandTotalCost(rs.getString("GRANDTOTALCOST"))
                            .grandTotalAvgCost(rs.getString("GRANDTOTALAVGCOST"))
                            .grandTotalAvgDuration(rs.getLong("GRANDTOTALAVGDURATION"))
                            .grandTotalPersonnelCount(rs.getInt("GRANDTOTALPERSONNELCOUNT"))
                            .grandTotalAvgPersonnelDuration(rs.getLong("GRANDTOTALAVGDURATIONPERSONNEL"))
                            .grandTotalOptional1((numOptionalColumns >= 1) ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2((numOptionalColumns >= 2) ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3((numOptionalColumns >= 3) ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4((numOptionalColumns >= 4) ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5((numOptionalColumns >= 5) ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .avgDurationPerPersonnel(rs.getFloat("AVGDURATIONPERSONNELMAIN"))
                            .legCount(rs.getLong("LEGCOUNT"))
                            .durationL(rs.getLong("DURATION"))
                            .callCount(rs.getLong("CALLCOUNT"))
                            .duration(rs.getString("DURATION"))
                            .cost(rs.getString("COST"))
                            .avgCost(rs.getString("SUMAVGCOST"))
                            .avgDuration(rs.getString("SUMAVGDURATION"))
                            .missedCallRatio(rs.getFloat("SUMMISSEDCALLRATIO"))
                            .missedCount(rs.getInt("MISSEDCOUNT"))
                            .answeredCallCount(rs.getInt("ANSWEREDCOUNT"))
                            .answeredCallRatio(rs.getFloat("SUMANSWEREDCALLRATIO"))
                            .unansweredCallCount(rs.getInt("USERMISSED"))
                            .unansweredCallRatio(rs.getFloat("SUMUSERMISSEDRATIO"))
                            .shortDurationCallCount(rs.getInt("SHORTDURATION"))
                            .shortDurationRatio(rs.getFloat("SUMSHORTDURATIONRATIO"))
                            .faultCount(rs.getInt("FAULTCOUNT"))
                            .faultRatio(rs.getFloat("SUMFAULTRATIO"))
                            .busyCount(rs.getInt("BUSYCOUNT"))
                            .busyRatio(rs.getFloat("SUMBUSYRATIO"))
                            .answer10CallSum(rs.getDouble("AVGANSWERCALL"))
                            .averageUnansweredTimeSum(rs.getDouble("NOTANSWERCALL"))
                            .distinctCount(rs.getInt("DISTINCTCOUNT"))
                            .denseRank(rs.getInt("DENSERANK"))
                            .uniquePersonnelCount(rs.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .optional1((numOptionalColumns >= 1) ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2((numOptionalColumns >= 2) ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3((numOptionalColumns >= 3) ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4((numOptionalColumns >= 4) ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5((numOptionalColumns >= 5) ? tmp.getOptionalValueCollector()[4] : null)
                            .rCount(rs.getLong("RCOUNT"))
                            .build();

                    ////////////////////////////////////
                    // Custom query dynamic columns
                    ////////////////////////////////////
                    final Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    if (Objects.nonNull(reportInput.getUserColumns())) {
                        for (int i = 1; i <= reportInput.getUserColumns().size(); i++) {
                            final String columnName = "optional".concat(String.valueOf(i));
                            final String columnValue = rs.getString(columnName);
                            dynamicValues.put(columnName, columnValue);
                        }
                    }
                    dpd.setDynamicValues(dynamicValues);
                    return dpd;
                });
    }

    @Override
    public List<DetailedDepartmentCallNuxtEntity> getPersonnelPieChart(final CallListReportNuxtRequest request){
        final StringBuilder query=personnelPieChart(request);
        return this.jdbcTemplate.query(
                query.toString(),
                (rs,rowNum)-> DetailedDepartmentCallNuxtEntity.builder()
                        .name((request.getCompanyNameTrim()) ? rs.getString("DEPARTMENTNAMES").substring(rs.getString("DEPARTMENTNAMES").indexOf(",") + 1).trim(): rs.getString("DEPARTMENTNAMES"))
                        .departmentId(rs.getInt("DEPARTMENTID"))
                        .uniquePersonnelCount(rs.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build()
        );
    }

    @Override
    public List<DetailedDepartmentCallNuxtEntity> getPersonnelPieChartBreakdown(final CallListReportNuxtRequest request){
        final StringBuilder query=personnelPieChartForBreakdown(request);
        return this.jdbcTemplate.query(
                query.toString(),
                (rs,rowNum)->{
                   final DetailedDepartmentCallNuxtEntity personnelEntity=DetailedDepartmentCallNuxtEntity.builder()
                           .name(rs.getString("DETAIL"))
                           .uniquePersonnelCount(rs.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                           .build();
                   return personnelEntity;
                }
        );

    }

    private StringBuilder personnelPieChartForBreakdown(final CallListReportNuxtRequest request){
        final CallReportWhereClauses clauses= CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query= new StringBuilder();
        final boolean isShowInternalCalls=request.isShowInternalCalls();

        switch(request.getDirection()){
            case 0:
                query.append(piePersonnelChartBreakdown)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID , :detail AS DETAIL FROM Incomingcalls ic ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"INCOMING"))
                        .append(clauses.getIncoming())
                        .append(piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"INCOMING"))
                        .append(union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM Outgoingcalls oc ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"OUTGOING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"OUTGOING"))
                        .append(clauses.getOutgoing())
                        .append(piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"OUTGOING"));
                // INTERNAL COLS ARE ADDED
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints ".replace(":detail", CallListUtil.getRowDetailColumnName(request,"STARTERINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter())
                            .append(piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"STARTERINTERNAL"))
                            .append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"ENDINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"ENDINTERNAL"))
                            .append(clauses.getInternalEnd())
                            .append(piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"ENDINTERNAL"));
                }
                query.append(piePersonnelChartFinalBreakdown)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case 1:
                query.append(piePersonnelChartBreakdown)
                        .append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM  Outgoingcalls oc ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"OUTGOING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"OUTGOING"))
                        .append(clauses.getOutgoing())
                        .append(piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"OUTGOING"));
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints ".replace(":detail", CallListUtil.getRowDetailColumnName(request,"STARTERINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter())
                            .append(piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"STARTERINTERNAL"));
                }
                query.append(piePersonnelChartFinalBreakdown)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case 2:
                query.append(piePersonnelChartBreakdown)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, :detail AS DETAIL FROM Incomingcalls ic ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"INCOMING"))
                        .append(clauses.getIncoming())
                        .append(piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"INCOMING"));
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"ENDINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"ENDINTERNAL"))
                            .append(clauses.getInternalEnd())
                            .append(piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"ENDINTERNAL"));
                }
                query.append(piePersonnelChartFinalBreakdown)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
        }
        this.getLogger().debug("QUERYUNIQEPERSONNEL:: " + query.toString());
        query = new StringBuilder(query.toString());
        return query;
    }

}
