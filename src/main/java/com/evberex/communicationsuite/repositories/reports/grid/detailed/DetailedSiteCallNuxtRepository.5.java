package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedSiteCallNuxtEntity;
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

/**
 * Loads call list rows and totals from the database and holds the fixed SQL
 * fragments used to build those queries.
 */
@Repository
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * Closes the nested subqueries C, D and E, then joins HUNT on the starter site id and opens a
     * second GROUP BY. The text ends in a trailing comma, so a column expression must be appended
     * before the query is valid.
     */
    private final StringBuilder groupByDetails = new StringBuilder(
            "GROUP BY SITENAME,SITECODE,SITEID,DETAIL,LEGCOUNT,CALLCOUNT,USERIDCOUNT,answeredcount," +
                    "answeredcallratio,ANSWER10CALLSUM,missedcount," +
                    "missedcallratio,usermissedcount,usermissedcallratio, " +
                    "NOTANSWER10CALLSUM," +
                    "shortAnsweredCount,shortAnsweredRatio,busycount,busyratio,faultcount,faultratio,duration,avgduration,cost,avgcost) C) D) E " +
                    "LEFT JOIN HUNT hunt on hunt.HSTARTERSITEID = E.SITEID GROUP BY SITENAME, SITECODE," +
                    "SITEID, LEGCOUNT, MISSEDCOUNT, DURATION, " +
                    "LEGCOUNT, MISSEDCOUNT, COST, ANSWEREDCOUNT, CALLCOUNT, AVGANSWERCALL, " +
                    "USERMISSED, NOTANSWERCALL, SHORTDURATION, BUSYCOUNT, FAULTCOUNT, ");

    /**
     * Same as groupByDetails, but YEAR is added to both GROUP BY lists so rows split per year.
     * Keep the two lists in step when editing either.
     */
    private final StringBuilder groupByDetailsYears = new StringBuilder(
            "GROUP BY SITENAME,SITECODE,SITEID,DETAIL,YEAR,LEGCOUNT,CALLCOUNT,USERIDCOUNT,answeredcount," +
                    "answeredcallratio,ANSWER10CALLSUM,missedcount," +
                    "missedcallratio,usermissedcount,usermissedcallratio, " +
                    "NOTANSWER10CALLSUM," +
                    "shortAnsweredCount,shortAnsweredRatio,busycount,busyratio,faultcount,faultratio,duration,avgduration,cost,avgcost) C) D) E " +
                    "LEFT JOIN HUNT hunt on hunt.HSTARTERSITEID = E.SITEID " +
                    "GROUP BY SITENAME,SITECODE, SITEID, LEGCOUNT,YEAR, " +
                    "MISSEDCOUNT, DURATION, " +
                    "LEGCOUNT, MISSEDCOUNT, COST, ANSWEREDCOUNT, CALLCOUNT, AVGANSWERCALL, " +
                    "USERMISSED, NOTANSWERCALL, SHORTDURATION, BUSYCOUNT, FAULTCOUNT, ");

    private final StringBuilder groupByDetailsDetail = new StringBuilder(
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END ");

    /**
     * Plain DETAIL without the RROWNO relabelling, for queries that keep every detail value as it
     * is.
     */
    private final StringBuilder groupByDetailsDetailWithoutDiger = new StringBuilder(
            " DETAIL ");

    /**
     * Detail expression for the year variant. It pairs with groupByDetailsYears and
     * groupByDetails2Year.
     */
    private final StringBuilder groupByDetailsYear = new StringBuilder(
            " DETAIL,YEAR ");

    /**
     * Starts with a comma because it continues an open GROUP BY list, then closes subqueries G and
     * F. GRANDTOTAL is joined ON 1=1, so every row carries the grand total columns. HUNT and
     * GRANDTOTAL must be defined earlier in the query.
     */
    private final StringBuilder groupByDetails2 = new StringBuilder(" , DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION," +
            "RROWNO ) G GROUP BY " +
            "SITEID,SITENAME,SITECODE,DETAIL,USERIDCOUNT,AVGDURATIONPERSONNEL,AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDCOUNTDETAIL," +
            " SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL,MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO," +
            "SUMUSERMISSEDRATIO, " +
            "NOTANSWERCALLDETAIL,NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT,SUMBUSYRATIO,FAULTCOUNTDETAIL, " +
            "FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION,COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F " +
            "LEFT JOIN HUNT hunt ON hunt.HSTARTERSITEID = F.SITEID  " +
            "LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    /**
     * Year variant of groupByDetails2, with YEAR in the GROUP BY list.
     */
    private final StringBuilder groupByDetails2Year = new StringBuilder(" , DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION," +
            "RROWNO ) G GROUP BY " +
            "SITEID,SITENAME,SITECODE,DETAIL,YEAR,USERIDCOUNT,AVGDURATIONPERSONNEL,AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDCOUNTDETAIL," +
            " SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL,MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO," +
            "SUMUSERMISSEDRATIO, " +
            "NOTANSWERCALLDETAIL,NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT,SUMBUSYRATIO,FAULTCOUNTDETAIL, " +
            "FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION,COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F " +
            "LEFT JOIN HUNT hunt ON hunt.HSTARTERSITEID = F.SITEID  " +
            "LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    /**
     * Closes the custom column subqueries H and I. It must follow the custom column SQL.
     */
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I ");

    /**
     * The join condition stops after "<", so the caller must append the exclusive upper bound.
     * Each day then covers [d.Date, bound). NOLOCK can return rows that are not yet committed.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) " +
            "ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");

    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) " +
            "ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");

    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) " +
            "ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");

    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) " +
            "ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    /**
     * No leading WITH, so this text must follow an open WITH list or a comma. A user whose default
     * site and extension site differ matches both through the OR join, giving one row per site.
     * Only users with STATUS = 1 are listed.
     */
    private final StringBuilder userColumns = new StringBuilder(
            " UserList AS (" +
                    "SELECT U.FIRSTNAME, S.SITEID, U.TITLE, U.USERTYPE, U.PROFILEID " +
                    " FROM Users U LEFT JOIN UserExtension UE ON U.USERID = UE.USERID JOIN Sites S ON U.DEFAULTSITEID = S.SITEID OR UE.SITEID = S.SITEID " +
                    "WHERE U.STATUS = 1 ) ");

    @Override
    public List<DetailedSiteCallNuxtEntity> getCallList(final CallListReportNuxtRequest request,
                                                        final boolean isUniquePersonnelHidden) {
        // The flag must match the builder chosen here. The mapper reads uniquePersonnelCount and
        // avgDurationPersonnel only when the flag is false.
        StringBuilder query = isUniquePersonnelHidden ?
                reportDirectionQueryDelegator(request, true) :
                uniquePersonnelQueryBuilder(request, false);
        boolean companyNameTrim = request.getCompanyNameTrim();
        // When trimming, everything up to and including the first comma is dropped, e.g. "North,
        // Depot" becomes "Depot". With no comma, indexOf gives -1, so the whole name is kept, only
        // trimmed.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            // When trimming, keep only the part of the site name after the first comma
            String name = companyNameTrim ? resultSet.getString("sitename")
                    .substring(resultSet.getString("sitename").indexOf(",") + 1).trim()
                    : resultSet.getString("sitename");
            // getLong returns 0 for SQL NULL, so the getObject check keeps a missing site id as
            // null. siteId below still reads 0 in that case.
            Long value = resultSet.getObject("siteid") == null ? null : resultSet.getLong("siteid");
            // Only five optional slots exist, so extra custom column definitions are ignored, e.g.
            // 7 definitions give 5.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, false);
            // callCount is forced to 0 when internal calls are shown. A null SITECODE becomes "".
            DetailedSiteCallNuxtEntity entity = DetailedSiteCallNuxtEntity.builder()
                    .organization(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue(
                                    "organization", "site", name, value)).build())
                    .organizationId(value)
                    .organizationCode(resultSet.getObject("SITECODE") == null ? "" : resultSet.getString("SITECODE"))
                    .uniquePersonnelCount(
                            isUniquePersonnelHidden ? 0 : resultSet.getInt("uniquePersonnelCount"))
                    .avgDurationPerPersonnel(
                            isUniquePersonnelHidden ? 0.0f : resultSet.getFloat("avgDurationPersonnel"))
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .callCount(request.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                    .duration(String.valueOf(resultSet.getLong("duration")))
                    .cost(resultSet.getString("cost"))
                    .siteId(resultSet.getInt("siteid"))
                    .avgCost(resultSet.getString("avgcost"))
                    .avgDurationDb(resultSet.getFloat("avgduration"))
                    .missedCallRatio(resultSet.getFloat("missedcallratio"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .shortDurationCallCount(resultSet.getInt("shortAnsweredCount"))
                    .shortDurationRatio(resultSet.getFloat("shortAnsweredRatio"))
                    .answeredCallCount(resultSet.getInt("answeredcount"))
                    .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                    .unansweredCallCount(resultSet.getInt("usermissedcount"))
                    .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                    .faultCount(resultSet.getInt("faultcount"))
                    .faultRatio(resultSet.getFloat("faultratio"))
                    .busyCount(resultSet.getInt("busycount"))
                    .busyRatio(resultSet.getFloat("busyratio"))
                    .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                    .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .build();
            // LinkedHashMap keeps the keys in order optional1..n, matching the order of the user
            // columns.
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            if (Objects.nonNull(request.getUserColumns())) {
                // User columns are read from result columns optional1 to optionalN, 1-based. The
                // query must expose one column per entry.
                for (int i = 1; i <= request.getUserColumns().size(); i++) {
                    String columnName = "optional" + i;
                    String columnValue = resultSet.getString(columnName);
                    dynamicValues.put(columnName, columnValue);
                }
            }
            entity.setDynamicValues(dynamicValues);
            return entity;
        });
    }

    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        StringBuilder query = isUniquePersonnelHidden ?
                reportCountDirectionQueryDelegator(request) :
                uniquePersonnelCountQueryBuilder(request);
        // queryForObject expects exactly one row. Zero or several rows throw
        // IncorrectResultSizeDataAccessException.
        return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> {
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, true);
            // faultcount and busycount are read as strings here, while getCallList reads them as
            // ints. The optional totals come from the grand total collector, not the row
            // collector.
            return CountsOfReports.builder()
                    .callCount(request.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                    .duration(resultSet.getLong("duration"))
                    .cost(resultSet.getDouble("cost"))
                    .rCount(resultSet.getLong("rcount"))
                    .missedCallRatio(resultSet.getFloat("missedcallratio"))
                    .avgCost(resultSet.getDouble("avgcost"))
                    .avgDuration(resultSet.getFloat("avgduration"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .answeredCallCount(resultSet.getInt("answeredcount"))
                    .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                    .shortDurationCount(resultSet.getLong("shortAnsweredCount"))
                    .shortDurationRatio(resultSet.getFloat("shortAnsweredRatio"))
                    .unansweredCallCount(resultSet.getLong("usermissedcount"))
                    .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                    .faultCounts(resultSet.getString("faultcount"))
                    .faultRatio(resultSet.getFloat("faultratio"))
                    .busyCount(resultSet.getString("busycount"))
                    .busyRatio(resultSet.getFloat("busyratio"))
                    .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                    .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : resultSet.getInt("uniquePersonnelCount"))
                    .avgDurationPersonnel(isUniquePersonnelHidden ? 0.0f : resultSet.getFloat("avgDurationPersonnel"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });
    }

}
