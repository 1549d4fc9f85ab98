package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds and runs the detailed per-company call report queries and maps each result row onto
 * DetailedCompanyCallNuxtEntity or CountsOfReports. All SQL is assembled from string fragments, so
 * the column aliases read back in the row mappers must match the aliases the builders emit.
 */
@Repository
public class DetailedCompanyCallNuxtRepository implements IDetailedCompanyCallNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * Starts with a comma, so it must be appended straight after a select list. It closes that
     * list with DISTINCTCOUNT, UNIQUEPERSONCOUNTBYORGANIZATION and RROWNO as derived table G, then
     * groups into F. GRANDTOTAL is joined ON 1=1, so each F row carries the same grand-total
     * columns.
     */
    private final StringBuilder groupByDetails2Year = new StringBuilder(" ,DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION,RROWNO ) G " +
            "GROUP BY COMPANYID,COMPANYNAME,COMPANYCODE,DETAIL,YEAR,USERIDCOUNT,AVGDURATIONPERSONNEL,AVGDURATIONPERSONNELMAIN," +
            "LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDCOUNTDETAIL," +
            " SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL,MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED," +
            "SUMMISSEDCALLRATIO,SUMUSERMISSEDRATIO, NOTANSWERCALLDETAIL,NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION," +
            "SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT,SUMBUSYRATIO,FAULTCOUNTDETAIL," +
            " FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION,COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) " +
            "F LEFT JOIN HUNT hunt ON hunt.HCOMPANYID = F.COMPANYID  LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    /**
     * Closes two nested derived tables, aliased H and I, in that order.
     */
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I " );
    /**
     * Each join fragment ends with "<", so the caller must append the bucket's upper bound right
     * after it. The range is half-open: a call starting exactly at the next bucket's date falls
     * only in that next bucket, so adjacent buckets never count it twice.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    /**
     * Internalcalls is joined under two aliases, ints and inte, so the same table can appear twice
     * in one query without an alias clash.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");



    /**
     * A CTE body with no leading WITH or trailing comma, so it must follow WITH or a comma in the
     * caller's query. The OR in the Sites join means a user whose default site and extension site
     * differ yields one row per matching site. Only users with STATUS = 1 are included.
     */
    private final StringBuilder userColumns = new StringBuilder(" UserList AS (SELECT U.FIRSTNAME, S.COMPANYID, U.TITLE, U.USERTYPE, U.PROFILEID  "
            + "FROM Users U LEFT JOIN UserExtension UE ON U.USERID = UE.USERID "
            + "JOIN Sites S ON U.DEFAULTSITEID = S.SITEID OR UE.SITEID = S.SITEID "
            + "WHERE U.STATUS = 1 ) ");

    @Override
    public List<DetailedCompanyCallNuxtEntity> getCallList(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        // The flag also selects the builder and the boolean passed to it. When unique personnel is
        // hidden, the mapper never reads uniquePersonnelCount or avgDurationPersonnel, so that
        // query need not return them.
        StringBuilder query = isUniquePersonnelHidden ? reportDirectionQueryDelegator(request, true)
                : uniquePersonnelQueryBuilder(request, false);
        return jdbcTemplate.query(query.toString(), (res, rowNum) -> {
            // getLong and getInt return 0 for SQL NULL, so getObject is checked first to keep a
            // missing company as null rather than 0.
            String name = res.getObject("companyname") == null ? null : res.getString("companyname");
            Long value = res.getObject("companyid") == null ? null : res.getLong("companyid");
            // The entity has only five optional slots, so extra definitions are dropped. With 7
            // definitions, only values 1 to 5 are mapped. With none, every optional field stays
            // null.
            int numOptionalColumns = (!request.isHasCustomColumnDefinitions()) ? 0
                    : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // The two false flags select the plain per-row collector, not the detail or
            // grand-total one read elsewhere.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, res, false, false);
            DetailedCompanyCallNuxtEntity entity = DetailedCompanyCallNuxtEntity.builder()
                    .organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "company", name, value)).build())
                    .organizationId(value)
                    .legCount(res.getLong("LEGCOUNT"))
                    .organizationCode(res.getObject("COMPANYCODE") == null ? "" : res.getString("COMPANYCODE"))
                    .callCount(request.isShowInternalCalls() ? 0 : res.getLong("CALLCOUNT"))
                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : res.getInt("uniquePersonnelCount"))
                    .avgDurationPerPersonnel(isUniquePersonnelHidden ? 0 : res.getFloat("avgDurationPersonnel"))
                    .duration(String.valueOf(res.getLong("duration")))
                    .cost(res.getString("cost"))
                    .companyId(res.getInt("companyid"))
                    .avgCost(res.getString("avgcost"))
                    .avgDurationDb(res.getFloat("avgduration"))
                    .missedCallRatio(res.getFloat("missedcallratio"))
                    .missedCount(res.getInt("missedcount"))
                    .shortDurationCallCount(res.getInt("shortAnsweredCount"))
                    .shortDurationCallRatio(res.getFloat("shortAnsweredRatio"))
                    .answeredCallCount(res.getInt("answeredcount"))
                    .answeredCallRatio(res.getFloat("answeredcallratio"))
                    .unansweredCallCount(res.getInt("usermissedcount"))
                    .unansweredCallRatio(res.getFloat("usermissedcallratio"))
                    .faultCount(res.getInt("faultcount"))
                    .faultRatio(res.getFloat("faultratio"))
                    .busyCount(res.getInt("busycount"))
                    .busyRatio(res.getFloat("busyratio"))
                    .answer10CallSum(res.getDouble("ANSWER10CALLSUM"))
                    .averageUnansweredTimeSum(res.getDouble("NOTANSWER10CALLSUM"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .build();

            // LinkedHashMap keeps optional1..optionalN in column order. With 3 user columns it
            // reads optional1, optional2 and optional3. With no user columns the map is empty,
            // never null.
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            if (Objects.nonNull(request.getUserColumns())) {
                for (int i = 1; i <= request.getUserColumns().size(); i++) {
                    String columnName = "optional" + i;
                    String columnValue = res.getString(columnName);
                    dynamicValues.put(columnName, columnValue);
                }
            }
            entity.setDynamicValues(dynamicValues);
            return entity;
        });
    }

    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        // Same split as getCallList, so the totals row and the list rows carry matching columns
        // for the same flag.
        StringBuilder query = isUniquePersonnelHidden ? reportCountDirectionQueryDelegator(request) : uniquePersonnelCountQueryBuilder(request);

        // queryForObject expects exactly one row. Spring throws if the totals query returns none
        // or several.
        return jdbcTemplate.queryForObject(query.toString(), (res, rowNum) -> {
            int numOptionalColumns = (!request.isHasCustomColumnDefinitions()) ? 0
                    : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // The trailing true fills the grand-total collector, which is the only one read below.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, res, false, true);
            return CountsOfReports.builder()
                    .callCount(request.isShowInternalCalls() ? 0 : res.getLong("CALLCOUNT"))
                    .duration(res.getLong("duration"))
                    .cost(res.getDouble("cost"))
                    .rCount(res.getLong("rcount"))
                    .missedCallRatio(res.getFloat("missedcallratio"))
                    .avgCost(res.getDouble("avgcost"))
                    .avgDuration(res.getFloat("avgduration"))
                    .missedCount(res.getInt("missedcount"))
                    .legCount(res.getLong("LEGCOUNT"))
                    .answeredCallCount(res.getInt("answeredcount"))
                    .answeredCallRatio(res.getFloat("answeredcallratio"))
                    .shortDurationCount(res.getLong("shortAnsweredCount"))
                    .shortDurationRatio(res.getFloat("shortAnsweredRatio"))
                    .unansweredCallCount(res.getLong("usermissedcount"))
                    .unansweredCallRatio(res.getFloat("usermissedcallratio"))
                    .faultCounts(res.getString("faultcount"))
                    .faultRatio(res.getFloat("faultratio"))
                    .busyCount(res.getString("busycount"))
                    .busyRatio(res.getFloat("busyratio"))
                    .answer10CallSum(res.getDouble("ANSWER10CALLSUM"))
                    .averageUnansweredTimeSum(res.getDouble("NOTANSWER10CALLSUM"))
                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : res.getInt("uniquePersonnelCount"))
                    .avgDurationPersonnel(isUniquePersonnelHidden ? 0 : res.getFloat("avgDurationPersonnel"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });
    }

    @Override
    public List<DetailedCompanyCallNuxtEntity> getDetailList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportDetailQueryDelegator(reportInput);

    // Throws NullPointerException if detail is null. Only the "months" and "quarters" breakdowns
    // read YEAR, so other breakdowns need not return that column.
    boolean isMonthBreakdown = reportInput.getDetail().equals("months");
    boolean isQuarterBreakdown = reportInput.getDetail().equals("quarters");
    // Each row holds three levels at once: the detail bucket (…DETAIL columns), the company totals
    // repeated on every bucket row, and the GRANDTOTAL… columns repeated on every row.
    return jdbcTemplate.query(query.toString(), (res, rowNum) -> {
        String name = res.getObject("COMPANYNAME") == null ? null : res.getString("COMPANYNAME");
        Long value = res.getObject("COMPANYID") == null ? null : res.getLong("COMPANYID");
        int numOptionalColumns = (!reportInput.isHasCustomColumnDefinitions()) ? 0
                : Math.min(reportInput.getCustomColumnDefinitions().size(), 5);
        ReportModel tmp = new ReportModel();
        // The first true selects the detail collector, so both the detail and the plain optional
        // values are filled from this row.
        CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(reportInput, tmp, res, true, false);
        DetailedCompanyCallNuxtEntity entity = DetailedCompanyCallNuxtEntity.builder()
                .organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "company", name, value)).build())
                .organizationId(value)
                .detail(res.getString("DETAIL"))
                .organizationCode(res.getObject("COMPANYCODE") == null ? "" : res.getString("COMPANYCODE"))
                .year((isMonthBreakdown || isQuarterBreakdown) ? res.getInt("YEAR") : null)
                .legCountDetail(res.getLong("LEGCOUNTDETAIL"))
                .callCountDetail(res.getLong("CALLCOUNTDETAIL"))
                .answeredCountDetail(res.getInt("ANSWEREDCOUNTDETAIL"))
                .answeredCallRatioDetail(res.getFloat("ANSWEREDCALLRATIO"))
                .avgAnswerCallDetail(res.getDouble("AVGANSWERCALLDETAIL"))
                .missedCountDetail(res.getInt("MISSEDCOUNTDETAIL"))
                .missedCallRatioDetail(res.getFloat("MISSEDCALLRATIO"))
                .unansweredCallCountDetail(res.getInt("USERMISSEDDETAIL"))
                .unansweredCallRatioDetail(res.getFloat("USERMISSEDCALLRATIO"))
                .averageUnansweredTimeDetail(res.getDouble("NOTANSWERCALLDETAIL"))
                .shortDurationCountDetail(res.getInt("SHORTDURATIONDETAIL"))
                .shortDurationDetail(res.getFloat("SHORTDURATIONRATIO"))
                .busyCountDetail(res.getInt("BUSYCOUNTDETAIL"))
                .busyRatioDetail(res.getFloat("BUSYRATIO"))
                .faultCountDetail(res.getInt("FAULTCOUNTDETAIL"))
                .faultRatioDetail(res.getFloat("FAULTRATIO"))
                .durationDetail(res.getLong("DURATIONDETAIL"))
                .averageDuration(res.getDouble("AVGDURATION"))
                .costDetail(res.getDouble("COSTDETAIL"))
                .userIdCount(res.getObject("USERIDCOUNT"))
                .avgDurationPersonnelDetail(res.getLong("AVGDURATIONPERSONNEL"))
                .averageCost(res.getDouble("AVGCOST"))
                .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                .grandTotalCallCount(res.getLong("GRANDTOTALCALLCOUNT"))
                .grandTotalLegCount(res.getLong("GRANDTOTALLEGCOUNT"))
                .grandTotalAnsweredCount(res.getInt("GRANDTOTALANSWEREDCOUNT"))
                .grandTotalAvgAnsweredCall(res.getDouble("GRANDTOTALAVGANSWERCALL"))
                .grandTotalMissedCount(res.getInt("GRANDTOTALMISSEDCOUNT"))
                .grandTotalUnansweredCount(res.getInt("GRANDTOTALUSERMISSED"))
                .grandTotalAvgUnansweredTime(res.getDouble("GRANDTOTALNOTANSWERCALL"))
                .grandTotalShortDuration(res.getInt("GRANDTOTALSHORTDURATION"))
                .grandTotalBusyCount(res.getInt("GRANDTOTALBUSYCOUNT"))
                .grandTotalFaultCount(res.getInt("GRANDTOTALFAULTCOUNT"))
                .grandTotalDuration(res.getLong("GRANDTOTALDURATION"))
                .grandTotalCost(res.getString("GRANDTOTALCOST"))
                .grandTotalAvgCost(res.getString("GRANDTOTALAVGCOST"))
                .grandTotalAvgDuration(res.getLong("GRANDTOTALAVGDURATION"))
                .grandTotalPersonnelCount(res.getInt("GRANDTOTALPERSONNELCOUNT"))
                .grandTotalAvgPersonnelDuration(res.getLong("GRANDTOTALAVGDURATIONPERSONNEL"))
                .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                .avgDurationPerPersonnel(res.getFloat("AVGDURATIONPERSONNELMAIN"))
                .legCount(res.getLong("LEGCOUNT"))
                .callCount(res.getLong("CALLCOUNT"))
                .duration(res.getString("DURATION"))
                .durationL(res.getLong("DURATION"))
                .cost(res.getString("COST"))
                .avgCost(res.getString("SUMAVGCOST"))
                .avgDuration(res.getString("SUMAVGDURATION"))
                .missedCallRatio(res.getFloat("SUMMISSEDCALLRATIO"))
                .missedCount(res.getInt("MISSEDCOUNT"))
                .answeredCallCount(res.getInt("ANSWEREDCOUNT"))
                .answeredCallRatio(res.getFloat("SUMANSWEREDCALLRATIO"))
                .unansweredCallCount(res.getInt("USERMISSED"))
                .unansweredCallRatio(res.getFloat("SUMUSERMISSEDRATIO"))
                .shortDurationCallCount(res.getInt("SHORTDURATION"))
                .shortDurationCallRatio(res.getFloat("SUMSHORTDURATIONRATIO"))
                .faultCount(res.getInt("FAULTCOUNT"))
                .faultRatio(res.getFloat("SUMFAULTRATIO"))
                .busyCount(res.getInt("BUSYCOUNT"))
                .busyRatio(res.getFloat("SUMBUSYRATIO"))
                .answer10CallSum(res.getDouble("AVGANSWERCALL"))
                .averageUnansweredTimeSum(res.getDouble("NOTANSWERCALL"))
                .distinctCount(res.getInt("DISTINCTCOUNT"))
                .denseRank(res.getInt("DENSERANK"))
                .uniquePersonnelCount(res.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                .rCount(res.getLong("RCOUNT"))
                .build();

        // Same user-column handling as in getCallList: an empty map when there are no user
        // columns.
        Map<String, Object> dynamicValues = new LinkedHashMap<>();
        if (Objects.nonNull(reportInput.getUserColumns())) {
            for (int i = 1; i <= reportInput.getUserColumns().size(); i++) {
                String columnName = "optional" + i;
                String columnValue = res.getString(columnName);
                dynamicValues.put(columnName, columnValue);
            }
        }
        entity.setDynamicValues(dynamicValues);
        return entity;
    });
}

    @Override
    public List<DetailedCompanyCallNuxtEntity> getPersonnelPieChart(CallListReportNuxtRequest request) {
        StringBuilder query = personnelPieChart(request);
        // Yields one slice per returned row, labelled by COMPANYNAMES.
        return jdbcTemplate.query(query.toString(), (res, rowNum) -> {
            return DetailedCompanyCallNuxtEntity.builder()
                    .name(res.getString("COMPANYNAMES"))
                    .companyId(res.getInt("COMPANYID"))
                    .uniquePersonnelCount(res.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .build();
        });
    }

    @Override
    public List<DetailedCompanyCallNuxtEntity> getPersonnelPieChartBreakdown(CallListReportNuxtRequest request) {
        StringBuilder query = personnelPieChartForBreakdown(request);

        // The slice label comes from DETAIL, so each bucket of the breakdown is one slice, with no
        // company id.
        return jdbcTemplate.query(query.toString(), (res, rowNum) -> {
            return DetailedCompanyCallNuxtEntity.builder()
                    .name(res.getString("DETAIL"))
                    .uniquePersonnelCount(res.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .build();
        });
    }
}
