package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds the SQL pieces for the per-person call report and maps the result rows into
 * DetailedPersonCallNuxtEntity.
 */
@RestController
public class DetailedPersonCallNuxtRepository implements IDetailedPersonCallNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * These fields are shared by every request this instance handles. Appending to a builder in
     * place changes it for every later query.
     */
    private final StringBuilder detailIntsFrom = new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) " +
            "INNER JOIN Users u ON ints.STARTERUSERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * The :detail, :busyCode, :startDate and :endDate placeholders must all be replaced before the
     * text runs. :busyCode appears twice, and both uses need the same list. avgduration divides
     * total duration only by legs with ANSWERCODE below 20, and returns 0 when there are none. For
     * example, 10 legs, 4 of them coded 20 or above, and 600 seconds in total give 600 / 6 = 100.
     * missedcallratio casts to float so the ratio is not truncated: 4 / 10 gives 0.4, where
     * integer division would give 0.
     */
    private final StringBuilder internalEndSelect = new StringBuilder(" COUNT(inte.ID) AS LEGCOUNT, " +
            "SUM(inte.DURATION) AS duration, "+
            " :detail AS DETAIL, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0" +
            " THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "SUM(inte.COST) AS cost, " +
            "AVG(inte.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, u.LASTNAME AS LASTNAME, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS SITE, u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            " dbo.getDepartmentsOfExtension(inte.ENDEXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, " +
            "inte.ENDEXT AS EXTENSION," +
            " " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM," +
            " " +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Joining on 1=1 pairs every date row with every user, so a user gets a row for each date even
     * when there were no calls. The text stops right after WHERE with no trailing space, so the
     * appended condition must start with a space. The same holds at 59 and 68. At 54 the text
     * already ends with a space.
     */
    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" " +
            "FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "JOIN (SELECT DISTINCT STARTERUSERID,STARTEREXT FROM Internalcalls ints1 WHERE");

    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" " +
            "FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "JOIN (SELECT DISTINCT USERID,EXT FROM Incomingcalls ic1 WHERE ");

    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" " +
            "FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "JOIN (SELECT DISTINCT USERID,EXT FROM Outgoingcalls oc1 WHERE");

    /**
     * Here internal calls are tied to the user at the receiving end, the counterpart of the
     * starter-side join above.
     */
    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) " +
            "INNER JOIN Users u ON inte.ENDUSERID=u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " );

    private final StringBuilder detailInteFromDimDate = new StringBuilder(" " +
            "FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "JOIN (SELECT DISTINCT ENDUSERID,ENDEXT FROM Internalcalls inte1 WHERE");

    private final StringBuilder detailInnerGroupBy = new StringBuilder(" GROUP BY u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");

    /**
     * This closes subquery usr and then B, C, D and E, so the parentheses must match the nesting
     * opened in the text placed before it. It ends with a comma, so one of the endings with DETAIL
     * and DISTINCTCOUNT must follow.
     */
    private final StringBuilder detailsGroupingBy = new StringBuilder(" ) usr  GROUP BY usr.USERID, usr.FIRSTNAME, usr.DEPARTMENT, usr.SITE, usr.USERTITLE, usr.EMPLOYEERECORDNUMBER, usr.EXTENSION, usr.defaultdepartmentid, usr.DETAIL" +
            "  ) B) C) D) E  GROUP BY USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE,SITE,DEPARTMENT,EXTENSION," +
            "  LEGCOUNT,MISSEDCOUNT,DURATION,LEGCOUNT, MISSEDCOUNT,COST, ANSWEREDCOUNT,AVGANSWERCALL,USERMISSED,NOTANSWERCALL,SHORTDURATION,BUSYCOUNT,FAULTCOUNT, ");

    /**
     * This is the same as the grouping above with YEAR added at both levels. Use it together with
     * detailGroupingByYear so that YEAR stays in the outer grouping.
     */
    private final StringBuilder detailsGroupingByYear = new StringBuilder(" ) usr  GROUP BY usr.USERID, usr.FIRSTNAME, usr.DEPARTMENT, usr.SITE,YEAR, usr.USERTITLE, usr.EMPLOYEERECORDNUMBER, usr.EXTENSION, usr.defaultdepartmentid, usr.DETAIL" +
            "  ) B) C) D) E  GROUP BY USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE,SITE,DEPARTMENT,EXTENSION,YEAR," +
            "  LEGCOUNT,MISSEDCOUNT,DURATION,LEGCOUNT, MISSEDCOUNT,COST, ANSWEREDCOUNT,AVGANSWERCALL,USERMISSED,NOTANSWERCALL,SHORTDURATION,BUSYCOUNT,FAULTCOUNT, ");

    private final StringBuilder detailGroupingBy2 = new StringBuilder(" CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, DISTINCTCOUNT) G ) F ");

    private final StringBuilder detailGroupingByWithoutDiger= new StringBuilder( " DETAIL, DISTINCTCOUNT) G ) F ");

    private final StringBuilder detailGroupingByYear= new StringBuilder( " DETAIL,YEAR, DISTINCTCOUNT) G ) F ");

    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I ");

    /**
     * Each join text stops at "<", so the caller must append the upper bound of the date bucket.
     * The half-open range (from d.[Date] inclusive, up to the bound exclusive) keeps a call that
     * starts exactly on a boundary from being counted in two buckets.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");


    @Override
    public List<DetailedPersonCallNuxtEntity> getCallList(CallListReportNuxtRequest request) {

        StringBuilder query = reportDirectionQueryDelegator(request);

        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            String name = resultSet.getString("firstname");
            // getLong returns 0, not null, when USERID is SQL NULL.
            Long value = resultSet.getLong("userid");

            // Custom column values are mapped to at most five optional fields. Any definitions
            // after the fifth are ignored.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(),5);


            ReportModel tmp = new ReportModel();
            // This fills tmp's collectors from the current row. Only the first numOptionalColumns
            // entries are read below.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, false);

            return DetailedPersonCallNuxtEntity.builder()
                    .nameSurname(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                            .build())
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .duration(resultSet.getString("duration"))
                    .cost(resultSet.getString("cost"))
                    .departmentId(resultSet.getInt("departmentcode"))
                    .userId(resultSet.getInt("userid"))
                    .department(request.getCompanyNameTrim() ? resultSet.getString("department").substring(resultSet.getString("department").indexOf(",") + 1).trim() : resultSet.getString("department"))
                    .site(resultSet.getString("site"))
                    .title(resultSet.getString("usertitle"))
                    .employeeRecordNo(resultSet.getString("employeerecordnumber"))
                    .avgCost(resultSet.getString("avgcost"))
                    .avgDuration(resultSet.getString("avgduration"))
                    .missedCallRatio(resultSet.getFloat("missedcallratio"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .extension(resultSet.getString("ext"))
                    .answeredCallCount(resultSet.getInt("answeredcount"))
                    .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                    .unansweredCallCount(resultSet.getInt("usermissedcount"))
                    .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                    .shortDurationCount(resultSet.getInt("shortAnsweredCount"))
                    .shortDurationRatio(resultSet.getFloat("shortdurationratio"))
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
        });
    }


    @Override
    public List<DetailedPersonCallNuxtEntity> getDetailList(CallListReportNuxtRequest reportInput) {

        StringBuilder query = reportDetailQueryDelegator(reportInput);
        // YEAR is read only for month and quarter breakdowns, where the same month or quarter
        // label can appear in more than one year. For other breakdowns year stays null.
        boolean isMonthBreakdown = reportInput.getDetail().equals("months");
        boolean isQuarterBreakdown = reportInput.getDetail().equals("quarters");

        // Each detail row carries three sets of values: the bucket figures (*DETAIL), the user's
        // grand totals (GRANDTOTAL*), and the per-user summary figures. There are also ranking
        // columns for DISTINCTCOUNT, DENSERANK and RCOUNT.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            String name = resultSet.getString("FIRSTNAME");
            Long value = resultSet.getLong("USERID");

            int numOptionalColumns = !reportInput.isHasCustomColumnDefinitions() ? 0 : Math.min(reportInput.getCustomColumnDefinitions().size(),5);

            ReportModel tmp = new ReportModel();
            // This differs from the summary list in the third argument. The per-detail and
            // grand-total collectors are read below as well.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(reportInput, tmp, resultSet, true, false);

            return DetailedPersonCallNuxtEntity.builder()
                    .nameSurname(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                            .build())
                    .detail(resultSet.getString("DETAIL"))
                    .legCountDetail(resultSet.getLong("LEGCOUNTDETAIL"))
                    .answeredCountDetail(resultSet.getInt("ANSWEREDCOUNTDETAIL"))
                    .answeredCallRatio(resultSet.getFloat("ANSWEREDCALLRATIO"))
                    .avgAnswerCallDetail(resultSet.getDouble("AVGANSWERCALLDETAIL"))
                    .missedCountDetail(resultSet.getInt("MISSEDCOUNTDETAIL"))
                    .missedCallRatio(resultSet.getFloat("MISSEDCALLRATIO"))
                    .unansweredCallCountDetail(resultSet.getInt("USERMISSEDDETAIL"))
                    .unansweredCallRatio(resultSet.getFloat("USERMISSEDCALLRATIO"))
                    .averageUnansweredTimeDetail(resultSet.getDouble("NOTANSWERCALLDETAIL"))
                    .shortDurationCountDetail(resultSet.getInt("SHORTDURATIONDETAIL"))
                    .shortDurationRatio(resultSet.getFloat("SHORTDURATIONRATIO"))
                    .busyCountDetail(resultSet.getInt("BUSYCOUNTDETAIL"))
                    .year(isMonthBreakdown || isQuarterBreakdown ? resultSet.getInt("YEAR") : null)
                    .busyRatio(resultSet.getFloat("BUSYRATIO"))
                    .faultCountDetail(resultSet.getInt("FAULTCOUNTDETAIL"))
                    .faultRatio(resultSet.getFloat("FAULTRATIO"))
                    .durationDetail(resultSet.getLong("DURATIONDETAIL"))
                    .averageDuration(resultSet.getDouble("AVGDURATION"))
                    .costDetail(resultSet.getDouble("COSTDETAIL"))
                    .avgCost(resultSet.getString("AVGCOST"))
                    .optional1Detail(numOptionalColumns >= 1? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5? tmp.getOptionalDetailValueCollector()[4] : null)
                    .userId(resultSet.getInt("USERID"))
                    .department((reportInput.getCompanyNameTrim() ? resultSet.getString("DEPARTMENT").substring(resultSet.getString("DEPARTMENT").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENT")))
                    .site(resultSet.getString("SITE"))
                    .title(resultSet.getString("USERTITLE"))
                    .employeeRecordNo(resultSet.getString("EMPLOYEERECORDNUMBER"))
                    .extension(resultSet.getString("EXTENSION"))
                    .grandTotalLegCount(resultSet.getLong("GRANDTOTALLEGCOUNT"))
                    .grandTotalAnsweredCount(resultSet.getInt("GRANDTOTALANSWEREDCOUNT"))
                    .grandTotalAvgAnsweredCall(resultSet.getDouble("GRANDTOTALAVGANSWERCALL"))
                    .grandTotalMissedCount(resultSet.getInt("GRANDTOTALMISSEDCOUNT"))
                    .grandTotalUnansweredCount(resultSet.getInt("GRANDTOTALUSERMISSED"))
                    .grandTotalAvgUnansweredTime(resultSet.getDouble("GRANDTOTALNOTANSWERCALL"))
                    .grandTotalShortDuration(resultSet.getInt("GRANDTOTALSHORTDURATION"))
                    .grandTotalBusyCount(resultSet.getInt("GRANDTOTALBUSYCOUNT"))
                    .grandTotalFaultCount(resultSet.getInt("GRANDTOTALFAULTCOUNT"))
                    .grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION"))
                    .grandTotalCost(resultSet.getString("GRANDTOTALCOST"))
                    .grandTotalAvgCost(resultSet.getString("GRANDTOTALAVGCOST"))
                    .grandTotalAvgDuration(resultSet.getLong("GRANDTOTALAVGDURATION"))
                    .grandTotalOptional1(numOptionalColumns >= 1? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .duration(resultSet.getString("DURATION"))
                    .durationL(resultSet.getLong("DURATION"))
                    .cost(resultSet.getString("COST"))
                    .avgCost(resultSet.getString("SUMAVGCOST"))
                    .avgDuration(resultSet.getString("SUMAVGDURATION"))
                    .missedCallRatio(resultSet.getFloat("SUMMISSEDCALLRATIO"))
                    .missedCount(resultSet.getInt("MISSEDCOUNT"))
                    .answeredCallCount(resultSet.getInt("ANSWEREDCOUNT"))
                    .answeredCallRatio(resultSet.getFloat("SUMANSWEREDCALLRATIO"))
                    .unansweredCallCount(resultSet.getInt("USERMISSED"))
                    .unansweredCallRatio(resultSet.getFloat("SUMUSERMISSEDRATIO"))
                    .shortDurationCount(resultSet.getInt("SHORTDURATION"))
                    .shortDurationRatio(resultSet.getFloat("SUMSHORTDURATIONRATIO"))
                    .faultCount(resultSet.getInt("FAULTCOUNT"))
                    .faultRatio(resultSet.getFloat("SUMFAULTRATIO"))
                    .busyCount(resultSet.getInt("BUSYCOUNT"))
                    .busyRatio(resultSet.getFloat("SUMBUSYRATIO"))
                    .answer10CallSum(resultSet.getDouble("AVGANSWERCALL"))
                    .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWERCALL"))
                    .optional1(numOptionalColumns >= 1? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5? tmp.getOptionalValueCollector()[4] : null)
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .build();
        });
    }
}
