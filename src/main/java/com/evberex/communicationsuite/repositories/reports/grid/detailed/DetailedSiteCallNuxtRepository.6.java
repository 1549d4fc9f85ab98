package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedSiteCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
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
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder piePersonnelChartBreakdown = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION,DETAIL FROM ( " + "SELECT ");
    private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder("GROUP BY ANSWERCODE ");
    private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder(") AS B GROUP BY DETAIL ");

    /**
     * Retrieves detailed information about specific site-related calls based on the provided {@link CallListReportNuxtRequest}.
     * This method queries the database using a dynamically constructed SQL query based on the input parameters,
     * and maps the result set to a list of {@link DetailedSiteCallNuxtEntity} objects.
     * Each entity encapsulates details about the site, call metrics, durations, costs, and other related information
     *
     * @param reportInput The request input containing details necessary to construct the report query.
     * @return A list of {@link DetailedSiteCallNuxtEntity} objects containing detailed call information for the specified site.
     */
    @Override
    public List<DetailedSiteCallNuxtEntity> getDetailList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportDetailQueryDelegator(reportInput);

        boolean companyNameTrim = reportInput.getCompanyNameTrim();
        boolean isMonthBreakdown = reportInput.getDetail().equals("months");
        boolean isQuarterBreakdown = reportInput.getDetail().equals("quarters");

        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            String name = companyNameTrim ? resultSet.getString("sitename").substring(resultSet.getString("sitename").indexOf(",") + 1).trim() : resultSet.getString("sitename");                    /*site fields*/
            Long value = resultSet.getObject("siteid") == null ? null : resultSet.getLong("siteid");

            // at most five optional columns are mapped
            int numOptionalColumns = !reportInput.isHasCustomColumnDefinitions() ? 0 : Math.min(reportInput.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(reportInput, tmp, resultSet, true, false);

            DetailedSiteCallNuxtEntity entity = DetailedSiteCallNuxtEntity.builder().organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "site", name, value)).build()).organizationId(value).detail(resultSet.getString("DETAIL")).organizationCode(resultSet.getObject("SITECODE") == null ? "" : resultSet.getString("SITECODE")).year(isMonthBreakdown || isQuarterBreakdown ? resultSet.getInt("YEAR") : null).legCountDetail(resultSet.getLong("LEGCOUNTDETAIL")).callCountDetail(resultSet.getLong("CALLCOUNTDETAIL")).answeredCountDetail(resultSet.getInt("ANSWEREDCOUNTDETAIL")).answeredCallRatioDetail(resultSet.getFloat("ANSWEREDCALLRATIO")).avgAnswerCallDetail(resultSet.getDouble("AVGANSWERCALLDETAIL")).missedCountDetail(resultSet.getInt("MISSEDCOUNTDETAIL")).missedCallRatioDetail(resultSet.getFloat("MISSEDCALLRATIO")).unansweredCallCountDetail(resultSet.getInt("USERMISSEDDETAIL")).unansweredCallRatioDetail(resultSet.getFloat("USERMISSEDCALLRATIO")).averageUnansweredTimeDetail(resultSet.getDouble("NOTANSWERCALLDETAIL")).shortDurationCountDetail(resultSet.getInt("SHORTDURATIONDETAIL")).shortDurationRatioDetail(resultSet.getFloat("SHORTDURATIONRATIO")).busyCountDetail(resultSet.getInt("BUSYCOUNTDETAIL")).busyRatioDetail(resultSet.getFloat("BUSYRATIO")).faultCountDetail(resultSet.getInt("FAULTCOUNTDETAIL")).faultRatioDetail(resultSet.getFloat("FAULTRATIO")).durationDetail(resultSet.getLong("DURATIONDETAIL")).averageDuration(resultSet.getDouble("AVGDURATION")).costDetail(resultSet.getDouble("COSTDETAIL")).userIdCount(resultSet.getObject("USERIDCOUNT")).avgDurationPersonnelDetail(resultSet.getLong("AVGDURATIONPERSONNEL")).averageCost(resultSet.getDouble("AVGCOST")).siteId(resultSet.getInt("SITEID")).optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null).optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null).optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null).optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null).optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null).grandTotalCallCount(resultSet.getLong("GRANDTOTALCALLCOUNT")).grandTotalLegCount(resultSet.getLong("GRANDTOTALLEGCOUNT")).grandTotalAnsweredCount(resultSet.getInt("GRANDTOTALANSWEREDCOUNT")).grandTotalAvgAnsweredCall(resultSet.getDouble("GRANDTOTALAVGANSWERCALL")).grandTotalMissedCount(resultSet.getInt("GRANDTOTALMISSEDCOUNT")).grandTotalUnansweredCount(resultSet.getInt("GRANDTOTALUSERMISSED")).grandTotalAvgUnansweredTime(resultSet.getDouble("GRANDTOTALNOTANSWERCALL")).grandTotalShortDuration(resultSet.getInt("GRANDTOTALSHORTDURATION")).grandTotalBusyCount(resultSet.getInt("GRANDTOTALBUSYCOUNT")).grandTotalFaultCount(resultSet.getInt("GRANDTOTALFAULTCOUNT")).grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION")).grandTotalCost(resultSet.getString("GRANDTOTALCOST")).grandTotalAvgCost(resultSet.getString("GRANDTOTALAVGCOST")).grandTotalAvgDuration(resultSet.getLong("GRANDTOTALAVGDURATION")).grandTotalPersonnelCount(resultSet.getInt("GRANDTOTALPERSONNELCOUNT")).grandTotalAvgPersonnelDuration(resultSet.getLong("GRANDTOTALAVGDURATIONPERSONNEL")).
                    grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null).
                    grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null).
                    grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null).
                    grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null).
                    grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null).
                    avgDurationPerPersonnel(resultSet.getFloat("AVGDURATIONPERSONNELMAIN")).legCount(resultSet.getLong("LEGCOUNT")).callCount(resultSet.getLong("CALLCOUNT")).duration(resultSet.getString("DURATION")).durationL(resultSet.getLong("DURATION")).cost(resultSet.getString("COST")).avgCost(resultSet.getString("SUMAVGCOST")).avgDuration(resultSet.getString("SUMAVGDURATION")).missedCallRatio(resultSet.getFloat("SUMMISSEDCALLRATIO")).missedCount(resultSet.getInt("MISSEDCOUNT")).answeredCallCount(resultSet.getInt("ANSWEREDCOUNT")).answeredCallRatio(resultSet.getFloat("SUMANSWEREDCALLRATIO")).unansweredCallCount(resultSet.getInt("USERMISSED")).unansweredCallRatio(resultSet.getFloat("SUMUSERMISSEDRATIO")).shortDurationCount(resultSet.getInt("SHORTDURATION")).shortDurationRatio(resultSet.getFloat("SUMSHORTDURATIONRATIO")).faultCount(resultSet.getInt("FAULTCOUNT")).faultRatio(resultSet.getFloat("SUMFAULTRATIO")).busyCount(resultSet.getInt("BUSYCOUNT")).busyRatio(resultSet.getFloat("SUMBUSYRATIO")).answer10CallSum(resultSet.getDouble("AVGANSWERCALL")).averageUnansweredTimeSum(resultSet.getDouble("NOTANSWERCALL")).distinctCount(resultSet.getInt("DISTINCTCOUNT")).denseRank(resultSet.getInt("DENSERANK")).uniquePersonnelCount(resultSet.getInt("UNIQUEPERSONCOUNTBYORGANIZATION")).optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null).optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null).optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null).optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null).optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null).rCount(resultSet.getLong("RCOUNT")).build();

            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            if (Objects.nonNull(reportInput.getUserColumns())) {
                for (int i = 1; i <= reportInput.getUserColumns().size(); i++) {
                    String columnName = "optional" + i;
                    String columnValue = resultSet.getString(columnName);
                    dynamicValues.put(columnName, columnValue);
                }
            }
            entity.setDynamicValues(dynamicValues);
            return entity;
        });
    }

    /**
     * Retrieves the distinct user count from the database for a given report input by personnel pie chart.
     * Each row returned from the query is mapped to a {@link DetailedSiteCallNuxtEntity}, containing the
     * site name, site id and unique personnel count.
     *
     * @param request The request input containing filter criteria to construct the query.
     * @return A list of {@link DetailedSiteCallNuxtEntity} representing distinct personnel used in site details for a specified report input.
     */
    @Override
    public List<DetailedSiteCallNuxtEntity> getPersonnelPieChart(CallListReportNuxtRequest request) {
        StringBuilder query = personnelPieChart(request);

        return this.jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> DetailedSiteCallNuxtEntity.builder()
                        .name(
                                request.getCompanyNameTrim() ?
                                        resultSet.getString("SITENAMES").substring(
                                                        resultSet.getString("SITENAMES").indexOf(",") + 1)
                                                .trim() : resultSet.getString("SITENAMES")
                        )
                        .siteId(resultSet.getInt("SITEID"))
                        .uniquePersonnelCount(resultSet.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * This method queries the database to obtain the unique personnel count for each detail (e.g., month, quarter).
     *
     * @param request Object containing call list report parameters.
     * @return A list of DetailedSiteCallNuxtEntity with unique personnel counts by detail.
     */
    @Override
    public List<DetailedSiteCallNuxtEntity> getPersonnelPieChartBreakdown(CallListReportNuxtRequest request) {
        StringBuilder query = personnelPieChartForBreakdown(request);

        return this.jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> DetailedSiteCallNuxtEntity.builder()
                        .name(resultSet.getString("DETAIL"))
                        .uniquePersonnelCount(resultSet.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * Builds the query that counts unique personnel with answered calls per detail, depending on the call direction.
     *
     * @param request the request input containing filter criteria and report specifications
     * @return StringBuilder query to get sum of unique person count data for breakdown
     */
    private StringBuilder personnelPieChartForBreakdown(CallListReportNuxtRequest request) {
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        boolean isShowInternalCalls = request.isShowInternalCalls();

        switch (request.getDirection()) {
            // incoming and outgoing calls
            case 0 -> {
                query.append(this.piePersonnelChartBreakdown)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID , :detail AS DETAIL FROM Incomingcalls ic "
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming())
                        .append(this.piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING")).append(this.union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM Outgoingcalls oc "
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing())
                        .append(this.piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints "
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter())
                            .append(this.piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                            .append(this.union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte "
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                            .append(clauses.getInternalEnd())
                            .append(this.piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                query.append(this.piePersonnelChartFinalBreakdown).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            }
            // outgoing calls
            case 1 -> {
                query.append(this.piePersonnelChartBreakdown).append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM  Outgoingcalls oc "
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                        .append(clauses.getOutgoing())
                        .append(this.piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints "
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter())
                            .append(this.piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }
                query.append(this.piePersonnelChartFinalBreakdown).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            }
            // incoming calls
            case 2 -> {
                query.append(this.piePersonnelChartBreakdown).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, :detail AS DETAIL FROM Incomingcalls ic "
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                        .append(clauses.getIncoming())
                        .append(this.piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte "
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                            .append(clauses.getInternalEnd())
                            .append(this.piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                query.append(this.piePersonnelChartFinalBreakdown).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            }
            default -> new StringBuilder();
        }

        getLogger().debug("QUERYUNIQEPERSONNEL:: " + query.toString());
        query = new StringBuilder(query.toString());

        return query;
    }
}
