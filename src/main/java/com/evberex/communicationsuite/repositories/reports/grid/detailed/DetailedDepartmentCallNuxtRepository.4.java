package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallNuxtEntity;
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

/**
 * This repository runs the department call report queries for the Nuxt request. The SQL fragment
 * fields are shared by every call on this instance.
 */
@Repository
public class DetailedDepartmentCallNuxtRepository implements IDetailedDepartmentCallNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    /**
     * The leading ")" closes the subquery aliased dep, so this must follow text that opened it.
     * The grouped result is aliased B.
     */
    private final StringBuilder groupByDetailsComYear = new StringBuilder(" ) dep GROUP BY DEPARTMENTID, DEPARTMENTNAME," +
            "DEPARTMENTCODE, DETAIL,YEAR) B ");

    /**
     * This starts inside an open subquery and closes C, D and E. It ends with a trailing comma, so
     * a last GROUP BY term such as groupByDetailsDetail or groupByDetailsDetailWithoutDiger must
     * always be appended after it.
     */
    private final StringBuilder groupByDetails = new StringBuilder( "GROUP BY DEPARTMENTNAME,DEPARTMENTCODE," +
            "DEPARTMENTID,DETAIL,LEGCOUNT,CALLCOUNT,USERIDCOUNT,answeredcount,answeredcallratio,ANSWER10CALLSUM," +
            "missedcount,missedcallratio,usermissedcount,usermissedcallratio, NOTANSWER10CALLSUM,shortAnsweredCount," +
            "shortAnsweredRatio,busycount,busyratio,faultcount,faultratio,duration,avgduration,cost,avgcost) C) D) E " +
            "LEFT JOIN HUNT hunt on hunt.HDEPARTMENTID = E.DEPARTMENTID GROUP BY DEPARTMENTNAME,DEPARTMENTCODE, " +
            "E.DEPARTMENTID, LEGCOUNT, MISSEDCOUNT, DURATION, LEGCOUNT, MISSEDCOUNT, COST, ANSWEREDCOUNT, CALLCOUNT, " +
            "AVGANSWERCALL, USERMISSED, NOTANSWERCALL, SHORTDURATION, BUSYCOUNT, FAULTCOUNT, ");

    /**
     * This matches groupByDetails but also groups by YEAR at both levels. It also ends with a
     * comma, and pairs with groupByDetailsYear.
     */
    private final StringBuilder groupByDetailsYears = new StringBuilder("GROUP BY DEPARTMENTNAME,DEPARTMENTCODE," +
            "DEPARTMENTID,DETAIL,YEAR,LEGCOUNT,CALLCOUNT,USERIDCOUNT,answeredcount,answeredcallratio,ANSWER10CALLSUM," +
            "missedcount,missedcallratio,usermissedcount,usermissedcallratio, NOTANSWER10CALLSUM,shortAnsweredCount," +
            "shortAnsweredRatio,busycount,busyratio,faultcount,faultratio,duration,avgduration,cost,avgcost) C) D) E " +
            "LEFT JOIN HUNT hunt on hunt.HDEPARTMENTID = E.DEPARTMENTID GROUP BY DEPARTMENTNAME, DEPARTMENTCODE," +
            "E.DEPARTMENTID, LEGCOUNT,YEAR, MISSEDCOUNT, DURATION, LEGCOUNT, MISSEDCOUNT, COST, ANSWEREDCOUNT, " +
            "CALLCOUNT, AVGANSWERCALL, USERMISSED, NOTANSWERCALL, SHORTDURATION, BUSYCOUNT, FAULTCOUNT, ");

    private final StringBuilder groupByDetailsDetail = new StringBuilder("CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE " +
            "DETAIL END ");

    private final StringBuilder groupByDetailsDetailWithoutDiger = new StringBuilder(" DETAIL ");

    private final StringBuilder groupByDetailsYear = new StringBuilder(" DETAIL,YEAR ");

    /**
     * The leading comma means this continues a select list. ON 1=1 pairs every department row with
     * every GRANDTOTAL row, so more than one GRANDTOTAL row would multiply the result rows.
     */
    private final StringBuilder groupByDetails2 = new StringBuilder(" , DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION," +
            "RROWNO ) G GROUP BY DEPARTMENTID,DEPARTMENTNAME,DEPARTMENTCODE,DETAIL,USERIDCOUNT,AVGDURATIONPERSONNEL," +
            "AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT," +
            "ANSWEREDCOUNTDETAIL, SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL," +
            "MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO,SUMUSERMISSEDRATIO, NOTANSWERCALLDETAIL," +
            "NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT," +
            "SUMBUSYRATIO,FAULTCOUNTDETAIL, FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION," +
            "COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F LEFT JOIN HUNT hunt ON hunt.HDEPARTMENTID = " +
            "F.DEPARTMENTID  LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    /**
     * This is the same tail as groupByDetails2, with YEAR added to the grouping.
     */
    private final StringBuilder groupByDetails2Year = new StringBuilder(" , DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION," +
            "RROWNO ) G GROUP BY DEPARTMENTID,DEPARTMENTNAME,DEPARTMENTCODE,DETAIL,YEAR,USERIDCOUNT,AVGDURATIONPERSONNEL," +
            "AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT," +
            "ANSWEREDCOUNTDETAIL, SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL," +
            "MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO,SUMUSERMISSEDRATIO, NOTANSWERCALLDETAIL," +
            "NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT," +
            "SUMBUSYRATIO,FAULTCOUNTDETAIL, FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION," +
            "COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F LEFT JOIN HUNT hunt ON hunt.HDEPARTMENTID = " +
            "F.DEPARTMENTID  LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I ");

    /**
     * The fragment ends with "<", so the caller must append the upper bound of the date window.
     * Calls are then matched on the half-open range from d.[Date] inclusive to that bound
     * exclusive. WITH (NOLOCK) lets the count include rows from uncommitted transactions.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON" +
            " oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");

    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON " +
            "ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");

    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON " +
            "ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");

    /**
     * Internalcalls is joined a second time under the alias inte, so ints and inte can both appear
     * in one query without an alias clash.
     */
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON " +
            "inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    /**
     * There is no leading WITH, so this must follow WITH or a comma in a CTE list. Only users with
     * STATUS = 1 are listed. A user matches both through the default department and through any
     * UserExtension department, so one user can appear under several departments.
     */
    private final StringBuilder userColumns = new StringBuilder(" UserList AS (SELECT U.FIRSTNAME, D.DEPARTMENTID, " +
            "U.TITLE, U.USERTYPE, U.PROFILEID  FROM Users U LEFT JOIN UserExtension UE ON U.USERID = UE.USERID JOIN " +
            "Department D ON U.DEFAULTDEPARTMENTID = D.DEPARTMENTID or UE.DEPARTMENTID = D.DEPARTMENTID WHERE U.STATUS = 1 ) ");

    /**
     * When unique personnel is hidden, the direction delegator builds the query. Otherwise the
     * unique personnel builder does, and the mapper then also reads uniquePersonnelCount and
     * avgDurationPersonnel.
     */
    @Override
    public List<DetailedDepartmentCallNuxtEntity> getCallList(CallListReportNuxtRequest callListReportNuxtRequest,
                                                            boolean isUniquePersonnelHidden) {
        StringBuilder query;
        if (isUniquePersonnelHidden) {
            query = this.reportDirectionQueryDelegator(callListReportNuxtRequest, true);
        } else {
            query = uniquePersonnelQueryBuilder(callListReportNuxtRequest, false);
        }

        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> {
                    String rDepartmentName = rs.getString("departmentname");
                    // getLong returns 0 for SQL NULL, so getObject is checked first to keep a
                    // missing id as null.
                    Long rDepartmentId = rs.getObject("departmentid") == null ? null : rs.getLong("departmentid");

                    // at most five custom columns are mapped
                    int customColumnSize = !callListReportNuxtRequest.isHasCustomColumnDefinitions() ? 0 :
                            Math.min(callListReportNuxtRequest.getCustomColumnDefinitions().size(), 5);

                    // resolve optional columns
                    ReportModel tmp = new ReportModel();
                    // This fills tmp from the current row. The per-row values are then read back
                    // from getOptionalValueCollector.
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(callListReportNuxtRequest,
                            tmp, rs, false, false);

                    // organizationId keeps a null id, while departmentId below uses getInt and
                    // becomes 0 for the same row. A null DEPARTMENTCODE becomes "". callCount is 0
                    // whenever internal calls are shown. The unique personnel fields are 0 when
                    // hidden, without reading those columns.
                    DetailedDepartmentCallNuxtEntity entity =
                            DetailedDepartmentCallNuxtEntity.builder()
                                    .organization(ActionableData.builder()
                                            .text(rDepartmentName)
                                            .values(ReportUtility.buildActionableDataValue("organization", "department", rDepartmentName, rDepartmentId))
                                            .build())
                                    .organizationId(rDepartmentId)
                                    .legCount(rs.getLong("LEGCOUNT"))
                                    .organizationCode(rs.getObject("DEPARTMENTCODE") == null ? "" : rs.getString("DEPARTMENTCODE"))
                                    .callCount(callListReportNuxtRequest.isShowInternalCalls() ? 0 : rs.getLong("CALLCOUNT"))
                                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : rs.getInt("uniquePersonnelCount"))
                                    .avgDurationPerPersonnel(isUniquePersonnelHidden ? 0 : rs.getFloat("avgDurationPersonnel"))
                                    .duration(String.valueOf(rs.getLong("duration")))
                                    .cost(rs.getString("cost"))
                                    .departmentId(rs.getInt("departmentid"))
                                    .avgCost(rs.getString("avgcost"))
                                    .avgDurationDb(rs.getFloat("avgduration"))
                                    .missedCallRatio(rs.getFloat("missedcallratio"))
                                    .missedCount(rs.getInt("missedcount"))
                                    .shortDurationCallCount(rs.getInt("shortAnsweredCount"))
                                    .shortDurationRatio(rs.getFloat("shortAnsweredRatio"))
                                    .answeredCallCount(rs.getInt("answeredcount"))
                                    .answeredCallRatio(rs.getFloat("answeredcallratio"))
                                    .unansweredCallCount(rs.getInt("usermissedcount"))
                                    .unansweredCallRatio(rs.getFloat("usermissedcallratio"))
                                    .faultCount(rs.getInt("faultcount"))
                                    .faultRatio(rs.getFloat("faultratio"))
                                    .busyCount(rs.getInt("busycount"))
                                    .busyRatio(rs.getFloat("busyratio"))
                                    .answer10CallSum(rs.getDouble("ANSWER10CALLSUM"))
                                    .averageUnansweredTimeSum(rs.getDouble("NOTANSWER10CALLSUM"))
                                    .optional1(customColumnSize >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                                    .optional2(customColumnSize >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                                    .optional3(customColumnSize >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                                    .optional4(customColumnSize >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                                    .optional5(customColumnSize >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                                    .build();

                    // LinkedHashMap keeps optional1..optionalN in column order. Each optionalN
                    // column must exist in the result set, otherwise getString throws. A null or
                    // empty user column list gives an empty map.
                    Map<String,Object> dynamicValues = new LinkedHashMap<>();
                    if(Objects.nonNull(callListReportNuxtRequest.getUserColumns())) {
                        for (int i = 1; i <= callListReportNuxtRequest.getUserColumns().size(); i++){
                            String columnName = "optional"+i;
                            String columnValue = rs.getString(columnName);
                            dynamicValues.put(columnName,columnValue);
                        }
                    }

                    entity.setDynamicValues(dynamicValues);

                    return entity;
                });
    }

    /**
     * The totals query is chosen by the same flag as getCallList, so both stay consistent about
     * the unique personnel columns.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest callListReportNuxtRequest, boolean isUniquePersonnelHidden) {
        StringBuilder query;

        if (isUniquePersonnelHidden) {
            query = this.reportCountDirectionQueryDelegator(callListReportNuxtRequest);
        } else {
            query = uniquePersonnelCountQueryBuilder(callListReportNuxtRequest);
        }

        // queryForObject requires exactly one row. It throws EmptyResultDataAccessException for
        // none and IncorrectResultSizeDataAccessException for more than one.
        return jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) -> {
                    int customColumnSize = !callListReportNuxtRequest.isHasCustomColumnDefinitions() ? 0 :
                            Math.min(callListReportNuxtRequest.getCustomColumnDefinitions().size(), 5);
                    // resolve optional columns
                    ReportModel tmp = new ReportModel();
                    // Here the last flag is true, and the grand-total collector is read below
                    // instead of the per-row one.
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(callListReportNuxtRequest,
                            tmp, rs, false, true);
                    // faultcount and busycount are read as strings here but as ints in
                    // getCallList. callCount is 0 whenever internal calls are shown.
                    return CountsOfReports.builder()
                            .callCount(callListReportNuxtRequest.isShowInternalCalls() ? 0 : rs.getLong("CALLCOUNT"))
                            .duration(rs.getLong("duration"))
                            .cost(rs.getDouble("cost"))
                            .rCount(rs.getLong("rcount"))
                            .missedCallRatio(rs.getFloat("missedcallratio"))
                            .avgCost(rs.getDouble("avgcost"))
                            .avgDuration(rs.getFloat("avgduration"))
                            .missedCount(rs.getInt("missedcount"))
                            .legCount(rs.getLong("LEGCOUNT"))
                            .answeredCallCount(rs.getInt("answeredcount"))
                            .answeredCallRatio(rs.getFloat("answeredcallratio"))
                            .shortDurationCount(rs.getLong("shortAnsweredCount"))
                            .shortDurationRatio(rs.getFloat("shortAnsweredRatio"))
                            .unansweredCallCount(rs.getLong("usermissedcount"))
                            .unansweredCallRatio(rs.getFloat("usermissedcallratio"))
                            .faultCounts(rs.getString("faultcount"))
                            .faultRatio(rs.getFloat("faultratio"))
                            .busyCount(rs.getString("busycount"))
                            .busyRatio(rs.getFloat("busyratio"))
                            .answer10CallSum(rs.getDouble("ANSWER10CALLSUM"))
                            .averageUnansweredTimeSum(rs.getDouble("NOTANSWER10CALLSUM"))
                            .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : rs.getInt("uniquePersonnelCount"))
                            .avgDurationPersonnel(isUniquePersonnelHidden ? 0 : rs.getFloat("avgDurationPersonnel"))
                            .grandTotalOptional1(customColumnSize >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(customColumnSize >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(customColumnSize >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(customColumnSize >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(customColumnSize >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .build();
                });
    }

}
