/*
 * Builds SQL Server query text for a per-number call report over the Outgoingcalls and
 * Incomingcalls tables, runs it through JdbcTemplate and maps the rows into report entities. Each
 * public method hands the request to a private builder: getCallList uses a paged grouped list,
 * getCallNumberDetail uses a ranked per-number breakdown by a detail dimension, and getTotal uses
 * a single-row aggregate. Each builder takes where clauses from CallListFilterSelectorNuxt,
 * appends the SQL fragments held in the final StringBuilder fields plus any custom column
 * formulas, and branches on the request direction. The ":hidecallcount" placeholder is then
 * replaced in the text. The shown code only reads the fragment fields, appending their contents
 * into a fresh builder, so one instance can serve every request.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberAllCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CityCallReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import com.evberex.communicationsuite.utilities.reports.NumberCallReportUtility;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository building and running the all-number call report queries.
 */
@Repository
public class NumberAllCallNuxtRepository implements INumberAllCallNuxtRepository, LoggerSupport {

    /**
     * Masks numeric GROUPID values in the row mappers according to the two permission levels read
     * for the current user.
     */
    private PhoneNumberFormat phoneNumberFormat;
    /**
     * Queried inside each row mapper for the user's read level on the number report page and on
     * the phonebook page, so every mapped row makes two permission lookups.
     */
    private IPermissionsRepository permissionsRepository;
    /**
     * Read only by the detail builder, when the request's date type is 8, to fetch the ArchiveDate
     * property.
     */
    private IPropertiesRepository propertiesRepository;

    /**
     * Direction codes compared with request.getDirection() in every builder switch; ALL unions
     * both call tables, OUTGOING and INCOMING use one table each, and any other value takes the
     * default branch.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Every query runs with no bind arguments, so each value the builders need, including the
     * hide-call-count flag, must already be written into the SQL text before execution.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Reusable SQL keyword fragments; their leading and trailing spaces keep them from fusing with
     * neighbouring tokens when they are appended back to back.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outermost select of the total query: RCOUNT counts the grouped rows of the derived table
     * tmp, and CALLCOUNT becomes 0 once ":hidecallcount" is replaced with 1; custom grand-total
     * formulas are appended straight after this select list.
     */
    private final StringBuilder countStart = new StringBuilder("SELECT COUNT(*) AS RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp.CALLCOUNT) END AS CALLCOUNT, SUM(tmp.DURATION) AS DURATION, SUM(tmp.COST) AS COST, SUM(tmp.LEGCOUNT) AS LEGCOUNT ");
    /**
     * Middle select of the total query, which re-sums the per-direction rows per GROUPID,
     * DESCRIPTION, owner and type, so an outgoing and an incoming row merge only when all four
     * agree; custom column formulas follow it.
     */
    private final StringBuilder countThen = new StringBuilder(" SELECT tmp2.GROUPID, tmp2.DESCRIPTION, tmp2.owner AS OWNER, tmp2.type AS TYPE, SUM(tmp2.CALLCOUNT) AS CALLCOUNT, SUM(tmp2.DURATION) AS DURATION, SUM(tmp2.COST) AS COST, SUM(tmp2.LEGCOUNT)  AS LEGCOUNT ");

    /**
     * Per-direction inner select for totals: CALLCOUNT counts only legs whose LEGORDER is 1, while
     * LEGCOUNT counts every leg, so a call stored as three legs adds 1 to CALLCOUNT and 3 to
     * LEGCOUNT; GROUPID is the value returned by getUserDefinitionString for the group and call
     * type.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT ISNULL(tn.DESCRIPTION, '') AS DESCRIPTION, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT," +
            "SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST, COUNT(*) AS " +
            "    LEGCOUNT, [dbo].[getUserDefinitionString](oc.GROUPID, oc.CALLTYPE) AS GROUPID,tn.USERID AS OWNER, oc.CALLTYPE AS TYPE FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN telnumbers tn WITH (NOLOCK) ON oc.TELNUMBERSID = tn.TELNUMBERSID ");
    /**
     * Incoming counterpart of countOutgoing, with the same columns and aliases so the two can be
     * joined with UNION ALL.
     */
    private final StringBuilder countIncoming = new StringBuilder("SELECT ISNULL(tn.DESCRIPTION, '') AS DESCRIPTION, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,"+
            "SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST, COUNT(*) AS " +
            "    LEGCOUNT, [dbo].[getUserDefinitionString](ic.GROUPID, ic.CALLTYPE) AS GROUPID, tn.USERID AS OWNER, ic.CALLTYPE AS TYPE FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN telnumbers tn WITH (NOLOCK) ON ic.TELNUMBERSID = tn.TELNUMBERSID ");
    /**
     * Closes the union as tmp2, groups it on the four non-aggregated columns, and closes tmp,
     * which countStart aggregates into a single row.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 GROUP BY tmp2.GROUPID, tmp2.DESCRIPTION, tmp2.OWNER, tmp2.TYPE) tmp");

    /**
     * Outer projection of the list query over the derived table num: it sums the metrics per
     * number group and keeps descriptive columns; CALLCOUNT is forced to 0 when ":hidecallcount"
     * becomes 1.
     */
    private final StringBuilder queryStart = new StringBuilder(" num.DESCRIPTION, num.ISUNDEFINED, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(num.CALLCOUNT) END AS CALLCOUNT, SUM(num.DURATION) AS DURATION, SUM(num.COST) AS COST, num.GROUPID AS GROUPID, num.OWNER AS OWNER, num.TYPE AS TYPE, num.TELNUMBERCOMPANYID AS TELNUMBERCOMPANYID, num.TELNUMBERCOMPANYNAME AS TELNUMBERCOMPANYNAME, num.LABELS AS LABELS,SUM(num.LEGCOUNT)  AS LEGCOUNT ");

    /**
     * Outgoing base select for the list: ISUNDEFINED is 1 when GROUPID is negative, and the ISNULL
     * defaults ('0' company id, ' ' company name and labels, owner 0) keep the values from the two
     * LEFT JOINs non-null for the row mapper.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" ISNULL(tn.DESCRIPTION, '') AS DESCRIPTION, CASE WHEN oc.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT," +
            "SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST, COUNT(*) AS " +
            "    LEGCOUNT, [dbo].[getUserDefinitionString](oc.GROUPID, oc.CALLTYPE) AS GROUPID, ISNULL(tn.USERID, 0) AS OWNER, oc.CALLTYPE AS TYPE, ISNULL(tnco.TELNUMBERSCOMPANIESID, '0') AS TELNUMBERCOMPANYID, ISNULL(tnco.DESCRIPTION, ' ') AS TELNUMBERCOMPANYNAME, ISNULL(tn.LABELS, ' ') AS LABELS FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN telnumbers tn WITH (NOLOCK) " +
            "ON oc.TELNUMBERSID = tn.TELNUMBERSID LEFT JOIN telnumberscompanies tnco WITH (NOLOCK) ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ");
    /**
     * Incoming counterpart of outgoingQuery; its column order and aliases must stay identical so
     * the UNION ALL lines up.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" ISNULL(tn.DESCRIPTION, '') AS DESCRIPTION, CASE WHEN ic.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,"+
            "SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST, COUNT(*) AS "+
            "    LEGCOUNT, [dbo].[getUserDefinitionString](ic.GROUPID, ic.CALLTYPE) AS GROUPID, ISNULL(tn.USERID, 0) AS OWNER, ic.CALLTYPE AS TYPE, ISNULL(tnco.TELNUMBERSCOMPANIESID, '0') AS TELNUMBERCOMPANYID, ISNULL(tnco.DESCRIPTION, ' ') AS TELNUMBERCOMPANYNAME, ISNULL(tn.LABELS, ' ') AS LABELS FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN telnumbers tn WITH (NOLOCK) " +
            "ON ic.TELNUMBERSID = tn.TELNUMBERSID LEFT JOIN telnumberscompanies tnco WITH (NOLOCK) ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID ");
    /**
     * Closes the direction subqueries as num and groups on every non-summed column of queryStart;
     * adding a column to queryStart requires adding it here too, or SQL Server rejects the select.
     */
    private final StringBuilder queryEnd = new StringBuilder(") num GROUP BY num.GROUPID, num.DESCRIPTION, num.OWNER, num.TYPE, num.TELNUMBERCOMPANYNAME, num.TELNUMBERCOMPANYID, num.labels, num.ISUNDEFINED ");
    /**
     * Closes the derived table that the builder opened with "SELECT * FROM (" right after the WITH
     * data, giving it the alias nums so value filters and the final ORDER BY apply to it.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) nums ");
    /**
     * Inner GROUP BY for the outgoing list select; it repeats ISNULL(tn.DESCRIPTION, '') exactly
     * as selected and lists every column outgoingQuery reads from oc, tn and tnco outside an
     * aggregate.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder("oc.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, oc.CALLTYPE,  tnco.TELNUMBERSCOMPANIESID, tnco.DESCRIPTION, tn.LABELS");
    /**
     * Incoming counterpart of outgoingGroupBy; keep both lists in step with their select
     * fragments.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder("ic.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, ic.CALLTYPE,  tnco.TELNUMBERSCOMPANIESID, tnco.DESCRIPTION, tn.LABELS");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    /**
     * Outermost select of the detail query; its window functions run before the page filter that
     * is appended later, so RCOUNT (the highest dense rank, i.e. the number of ranked groups) and
     * the grand totals cover the whole result, not just one page.
     */
    private final StringBuilder startCountQuery = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) OVER ()       RCOUNT, SUM(LEGCOUNTDETAIL) OVER ()  GRANDTOTALLEGCOUNT, SUM(CALLCOUNTDETAIL) OVER () GRANDTOTALCALLCOUNT, SUM(DURATIONDETAIL) OVER ()  GRANDTOTALDURATION, SUM(COSTDETAIL) OVER ()      GRANDTOTALCOST ");
    private final StringBuilder startQuery = new StringBuilder(" FROM (SELECT GROUPID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, ISUNDEFINED, DISTINCTCOUNT ");

    /**
     * Same select as startQuery but keeps every DETAIL as it is; chosen for the days, hours,
     * months and quarters breakdowns.
     */
    private final StringBuilder startQueryWithoutDiger = new StringBuilder(" FROM (SELECT GROUPID,  DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, ISUNDEFINED, DISTINCTCOUNT ");

    /**
     * Opens the DENSE_RANK window; sortDenseRank appends its ORDER BY, and because that order uses
     * group-level totals plus GROUPID, every detail row of one number shares one rank, so paging
     * by rank pages whole numbers.
     */
    private final StringBuilder denseRank = new StringBuilder(", DENSE_RANK() OVER (");
    private final StringBuilder year = new StringBuilder(" ) DENSERANK,YEAR FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY GROUPID)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID ORDER BY GROUPID) AS ROWNO ");
    /**
     * Month and quarter variant of midSum, keeping YEAR; the DISTINCT removes the duplicate rows
     * that the window sums would otherwise leave.
     */
    private final StringBuilder midSumYear = new StringBuilder(" FROM (SELECT DISTINCT GROUPID, DETAIL,ISUNDEFINED, YEAR, SUM(LEGCOUNT) OVER (PARTITION BY GROUPID,DESCRIPTION, DETAIL)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY GROUPID,DESCRIPTION, DETAIL) CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY GROUPID,DESCRIPTION, DETAIL)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY GROUPID,DESCRIPTION, DETAIL)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY GROUPID)          LEGCOUNT, SUM(CALLCOUNT) OVER (PARTITION BY GROUPID)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY GROUPID)          DURATION, SUM(COST) OVER (PARTITION BY GROUPID)              COST FROM (  ");
    /**
     * Adds the call's year as YEAR; the month and quarter branches insert it right after SELECT
     * and before the base detail columns.
     */
    private final StringBuilder yearQuery = new StringBuilder( " DATEPART(YEAR, STARTDATETIME)   AS YEAR,");


    private final StringBuilder midQuery = new StringBuilder(" ) DENSERANK FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY GROUPID)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID ORDER BY GROUPID) AS ROWNO ");
    /**
     * Turns the base rows into per-detail sums (partitioned by GROUPID, DESCRIPTION and DETAIL)
     * alongside per-number totals (partitioned by GROUPID), so each output row carries both its
     * detail figures and its group figures.
     */
    private final StringBuilder midSum = new StringBuilder(" FROM (SELECT DISTINCT GROUPID, DETAIL,ISUNDEFINED, SUM(LEGCOUNT) OVER (PARTITION BY GROUPID,DESCRIPTION, DETAIL)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY GROUPID,DESCRIPTION, DETAIL) CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY GROUPID,DESCRIPTION, DETAIL)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY GROUPID,DESCRIPTION, DETAIL)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY GROUPID)          LEGCOUNT, SUM(CALLCOUNT) OVER (PARTITION BY GROUPID)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY GROUPID)          DURATION, SUM(COST) OVER (PARTITION BY GROUPID)              COST FROM (  ");
    /**
     * Incoming base select for the detail query; ":detail" is replaced as text with the column
     * expression from getRowDetailColumnName before appending, and the matching table join follows
     * it.
     */
    private final StringBuilder incomingBaseDetail = new StringBuilder(" ISNULL(tn.DESCRIPTION, '') AS DESCRIPTION,  :detail AS DETAIL, CASE WHEN ic.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, COUNT(*) AS " +
            "    LEGCOUNT, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,"+
            "SUM(DURATION)     AS DURATION, SUM(COST)         AS COST, [dbo].[getUserDefinitionString](ic.GROUPID, ic.CALLTYPE) AS GROUPID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN telnumbers tn WITH (NOLOCK) " +
            "ON ic.TELNUMBERSID = tn.TELNUMBERSID ");
    /**
     * Outgoing counterpart of incomingBaseDetail; the two must keep the same column order for the
     * UNION ALL.
     */
    private final StringBuilder outgoingBaseDetail = new StringBuilder(" ISNULL(tn.DESCRIPTION, '') AS DESCRIPTION,  :detail AS DETAIL, CASE WHEN oc.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, COUNT(*) AS " +
            "     LEGCOUNT, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT, SUM(DURATION)     AS DURATION, SUM(COST)         AS COST, [dbo].[getUserDefinitionString](oc.GROUPID, oc.CALLTYPE) AS GROUPID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN telnumbers tn WITH (NOLOCK) " +
            "ON oc.TELNUMBERSID = tn.TELNUMBERSID ");

    /**
     * Month and quarter variant of the incoming base select: it counts ic.ID and wraps the sums in
     * ISNULL(..., 0), and the builder appends no extra detail table join after it.
     */
    private final StringBuilder incomingBaseDetailMonth = new StringBuilder(" ISNULL(tn.DESCRIPTION, '') AS DESCRIPTION,  :detail AS DETAIL, CASE WHEN ic.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, COUNT(ic.ID)             AS LEGCOUNT, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,"+
            "ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, [dbo].[getUserDefinitionString](ic.GROUPID, ic.CALLTYPE) AS GROUPID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN telnumbers tn WITH (NOLOCK) " +
            "ON ic.TELNUMBERSID = tn.TELNUMBERSID ");
    /**
     * Outgoing counterpart of incomingBaseDetailMonth.
     */
    private final StringBuilder outgoingBaseDetailMonth = new StringBuilder(" ISNULL(tn.DESCRIPTION, '') AS DESCRIPTION,  :detail AS DETAIL, CASE WHEN oc.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, COUNT(oc.ID)              AS LEGCOUNT, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, [dbo].[getUserDefinitionString](oc.GROUPID, oc.CALLTYPE) AS GROUPID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN telnumbers tn WITH (NOLOCK) " +
            "ON oc.TELNUMBERSID = tn.TELNUMBERSID ");

    /**
     * Starts with AND, so it must follow clauses.getOutgoing(); it drops rows whose GROUPID is 0
     * and opens the GROUP BY, to which getRowDetailGroupByClause then adds the detail columns.
     */
    private final StringBuilder innerGroupByOutgoing = new StringBuilder("  AND oc.GROUPID != 0 GROUP BY tn.DESCRIPTION,[dbo].[getUserDefinitionString](oc.GROUPID, oc.CALLTYPE),oc.GROUPID ");

    /**
     * Incoming counterpart of innerGroupByOutgoing, with the same ordering requirement after
     * clauses.getIncoming().
     */
    private final StringBuilder innerGroupByIncoming = new StringBuilder("  AND ic.GROUPID != 0 GROUP BY tn.DESCRIPTION,[dbo].[getUserDefinitionString](ic.GROUPID, ic.CALLTYPE), ic.GROUPID ");
    /**
     * Closes the base union, which midSum or midSumYear opened.
     */
    private final StringBuilder closeBase= new StringBuilder(" ) A ");
    /**
     * Appended only when custom columns exist, balancing the extra derived table that the builder
     * opens to compute the custom formulas.
     */
    private final StringBuilder closeCustomColumns= new StringBuilder(" ) AB ");
    /**
     * Closes the midSum level and the two row-numbering levels; value filters are appended right
     * after, so they filter individual detail rows before the regrouping.
     */
    private final StringBuilder closeBaseMid = new StringBuilder(" ) B) C) D ");
    /**
     * GROUP BY for the level that startQuery opens; it repeats the 'DIGER' CASE expression
     * exactly, because SQL Server needs the selected expression to match the grouping.
     */
    private final StringBuilder closeQuery = new StringBuilder(" GROUP BY GROUPID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT,ISUNDEFINED ");
    /**
     * GROUP BY paired with startQueryWithoutDiger for the days and hours breakdowns.
     */
    private final StringBuilder closeQueryWithoutDiger = new StringBuilder(" GROUP BY GROUPID, DETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT,ISUNDEFINED ");

    /**
     * GROUP BY for the month and quarter breakdowns, which also keeps YEAR apart.
     */
    private final StringBuilder closeQueryYear = new StringBuilder(" GROUP BY GROUPID, DETAIL,YEAR, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT,ISUNDEFINED ");

    /**
     * Closes the two derived tables opened by startCountQuery and startQuery, so the page filter
     * that follows runs on the outermost select.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) E) F ");


    /**
     * Runs the list query and maps each grouped row into a NumberAllCallEntity, including an
     * actionable number value, formatted duration and cost, and up to five optional custom
     * columns.
     */
    @Override
    public List<NumberAllCallEntity> getCallList(CallListReportNuxtRequest request) {


        // Builds the complete SQL text, including paging, sorting and the hide-call-count value.
        StringBuilder query = reportDirectionQueryDelegator(request);

       // The mapper runs once per result row, so everything inside it, including the permission
       // lookups, is repeated for every row.
       return  jdbcTemplate.query(query.toString(), ((rs, rowNum) -> {

           // Needs a user in the ContextManager context on the thread that runs the query, because
           // both permission lookups use its id.
           final User user = ContextManager.get().getUser();
           // Accepts only digits, '*', '#', '+', parentheses, spaces and hyphens; the match on the
           // raw GROUPID decides whether the actionable value is tagged "number" or "description".
           final String numberFormatRegex = "[0-9*#+() -]*";
           final Pattern pattern = Pattern.compile(numberFormatRegex);
           final Matcher matcher = pattern
                   .matcher(rs.getString("GROUPID"));
           // Read level on the number report page, passed with the phonebook level to maskNumber.
           final Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.call.list.number");
           final Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");

           // Strips every character except letters, digits and '_' before the parse test: "+1
           // (555) 0100" becomes "15550100", which parses and is masked, while a textual GROUPID
           // fails the test and is shown unchanged.
           final String phoneNumber =
                   NumberUtils.isParsable(rs.getObject("GROUPID").toString().replaceAll("[^a-zA-Z0-9_]", ""))
                           ? phoneNumberFormat.maskNumber(rs.getObject("GROUPID").toString(), readF, phoneBookPermission)
                           : rs.getObject("GROUPID").toString();

           // The entity has five optional slots, so seven custom definitions give 5 and none gives
           // 0; slots above this count stay null.
           final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(),5);
           ReportModel tmp = new ReportModel();
           // Fills tmp's value collectors from the current row; this mapper passes (false, false),
           // the detail mapper (true, false) and the total mapper (false, true).
           CustomColumnBuilder.resolveOptionalColumnValues(request,tmp,rs,false,false);

           // The address-book action appears only for rows whose ISUNDEFINED is true (a negative
           // GROUPID in the query) when the user's phonebook level is at least 5; the chart link
           // is always set.
           return NumberAllCallEntity
                   .builder()

                   .number(ActionableData
                           .builder()
                           .text(phoneNumber)
                           .values(ReportUtility.buildActionableDataValue("phone-number", (Boolean.TRUE.equals(matcher.matches()) ? "number" : "description"), phoneNumber))
                           .build())
                   .callType(rs.getShort("TYPE"))
                   .companyId(rs.getInt("TELNUMBERCOMPANYID"))
                   .companyName(rs.getString("TELNUMBERCOMPANYNAME"))
                   .sumCallCount(rs.getInt("CALLCOUNT"))
                   .description(rs.getString("DESCRIPTION"))
                   .durations(DateTimeUtility.setDurationOfReports(rs.getLong("DURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                   .cost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COST")), request.getDigitsAfterFloatPoint()))
                   .label(rs.getString("LABELS"))
                   .owner(rs.getInt("OWNER"))
                   .legCount(rs.getInt("LEGCOUNT"))
                   .groupId(rs.getString("GROUPID"))
                   .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                   .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                   .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                   .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                   .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                   .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                   .actions(Boolean.TRUE.equals(rs.getBoolean("ISUNDEFINED")) && phoneBookPermission >= 5
                   ? "<a href=\"#\"><i class=\"far fa-address-book\"></i></a>" : null)
                   .build();

       }));

    }

    /**
     * Runs the ranked breakdown query and maps each detail row, which carries its own detail
     * figures next to its number's totals, the grand totals, RCOUNT, DENSERANK and DISTINCTCOUNT.
     */
    @Override
    public List<NumberAllCallEntity> getCallNumberDetail(CallListReportNuxtRequest request) {
        // Builds the detail query; it may overwrite the request's start date when the date type is
        // 8.
        StringBuilder query = reportDetailQueryDelegator(request);
        // YEAR is selected only for the months and quarters breakdowns, so the mapper reads it
        // only then and sets year to null otherwise.
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");

        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {

            // As in getCallList, the current user and both permission levels are looked up again
            // for every row.
            final User user = ContextManager.get().getUser();
            String numberFormatRegex = "[0-9*#+() -]*";
            final Pattern pattern = Pattern.compile(numberFormatRegex);
            final Matcher matcher = pattern
                    .matcher(rs.getString("groupid"));
            Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.call.list.number");
            Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
            // Same masking rule as in getCallList: mask when the stripped GROUPID parses as a
            // number, otherwise pass the text through.
            final String phoneNumber = NumberUtils.isParsable(rs.getObject("GROUPID").toString().replaceAll("[^a-zA-Z0-9_]", ""))
                    ? phoneNumberFormat.maskNumber(rs.getObject("GROUPID").toString(), readF, phoneBookPermission) : rs.getObject("GROUPID").toString();
            // Caps the optional slots at five, as in the list mapper; the detail and grand-total
            // collectors use the same cap.
            final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(),5);
            ReportModel tmp = new ReportModel();
            // The (true, false) flags make the helper also fill the detail collectors read by
            // optional1Detail to optional5Detail.
            CustomColumnBuilder.resolveOptionalColumnValues(request,tmp,rs,true,false);
            // callCountDetail and callCountGrandTotal are forced to 0 when the request shows
            // internal calls; rCount, distinctCount and denseRank let the caller page and group
            // the detail rows.
            return NumberAllCallEntity.builder()

                   .number(ActionableData
                           .builder()
                           .text(phoneNumber)
                           .values(ReportUtility.buildActionableDataValue("phone-number", (Boolean.TRUE.equals(matcher.matches()) ? "number" : "description"), phoneNumber))
                           .build())
                    .legCount(rs.getInt("LEGCOUNT"))
                    .groupId(rs.getString("GROUPID"))
                    .sumCallCount(rs.getInt("CALLCOUNT"))
                    .year((!isMonthBreakdown && !isQuarterBreakdown) ? null : rs.getInt("YEAR"))
                    .durations(DateTimeUtility.setDurationOfReports(rs.getLong("DURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .durationL(rs.getLong("DURATION"))
                    .cost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COST")), request.getDigitsAfterFloatPoint()))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .detail(rs.getString("DETAIL"))
                    .legCountDetail(rs.getLong("LEGCOUNTDETAIL"))
                    .callCountDetail(request.isShowInternalCalls() ? 0 : rs.getLong("CALLCOUNTDETAIL"))
                    .durationDetail(DateTimeUtility.setDurationOfReports( rs.getLong("DURATIONDETAIL"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .durationLDetail(rs.getLong("DURATIONDETAIL"))
                    .costDetail(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COSTDETAIL")), request.getDigitsAfterFloatPoint()))
                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                    .legCountGrandTotal(rs.getLong("GRANDTOTALLEGCOUNT"))
                    .callCountGrandTotal(request.isShowInternalCalls() ? 0 : rs.getLong("GRANDTOTALCALLCOUNT"))
                    .durationGrandTotal(DateTimeUtility.setDurationOfReports( rs.getLong("GRANDTOTALDURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .costGrandTotal(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .rCount(rs.getLong("RCOUNT"))
                    .distinctCount(rs.getInt("DISTINCTCOUNT"))
                    .denseRank(rs.getInt("DENSERANK"))
                    .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                    .actions(Boolean.TRUE.equals(rs.getBoolean("ISUNDEFINED")) && phoneBookPermission >= 5
                            ? "<a href=\"#\"><i class=\"far fa-address-book\"></i></a>" : null)
                    .build();



        });

    }
    /**
     * Runs the total query and returns its single aggregate row as CountsOfReports, with optional
     * grand-total values for up to five custom columns.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request) {
        // The query ends in an aggregate select with no GROUP BY, so it yields exactly one row
        // even when nothing matches, which queryForObject requires.
        StringBuilder query = reportCountDirectionQueryDelegator(request);
        // On an empty match the SUM columns are SQL NULL, and ResultSet.getLong and getDouble turn
        // them into 0.
        return jdbcTemplate.queryForObject(query.toString(), ((rs, rowNum) -> {

            // Uses the same five-slot cap; only the grand-total collectors are read here.
            final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(),5);
            ReportModel tmp = new ReportModel();
            // The (false, true) flags make the helper fill the grand-total collectors from the
            // GRANDTOTAL-prefixed columns.
            CustomColumnBuilder.resolveOptionalColumnValues(request,tmp,rs,false,true);
            return CountsOfReports.builder()
                    .callCount(rs.getLong("CALLCOUNT"))
                    .duration(rs.getLong("DURATION"))
                    .cost(rs.getDouble("COST"))
                    .rCount(rs.getLong("RCOUNT"))
                    .legCount(rs.getLong("LEGCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        }));

    }
    /**
     * Assembles the total query: WITH data, countStart with the custom grand totals, FROM,
     * countThen with the custom formulas, FROM, one or two direction selects, countEnd, then the
     * value-filter clause on tmp.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request)
    {

        // Supplies the WITH data, the per-direction WHERE text and the hide-call-count flag used
        // below.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();

        // Becomes the literal 0 or 1 that replaces ":hidecallcount"; 1 makes countStart report
        // CALLCOUNT as 0.
        int isHide = 0;
        if(clauses.getHideCallCount()){
            isHide = 1;
        }
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // For a placeholder such as optional1, each definition adds ", <formula> optional1" to the
        // middle select and ", <grand total formula> GRANDTOTALoptional1" to the outer one, which
        // are the aliases the total mapper reads.
        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // The WITH data must come first, because a common table expression has to start the
        // statement.
        countQuery
                .append(clauses.getWithData())
                .append(countStart)
                .append(customGrandTotalColumnNames)
                .append(from)
                .append(countThen)
                .append(customColumnFormulasAndNames)
                .append(from);
        // Picks which call tables feed the middle select; every branch ends with countEnd and the
        // same value filter.
        switch (request.getDirection()) {

            // Unions the grouped outgoing and incoming rows; each side excludes GROUPID 0 and
            // groups on its own columns before countThen merges them.
            case ALL:
                countQuery
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(" AND oc.GROUPID!=0 ")
                        .append(groupBy)
                        .append("oc.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, oc.CALLTYPE")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(" AND ic.GROUPID!=0 ")
                        .append(groupBy)
                        .append("ic.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, ic.CALLTYPE")
                        .append(countEnd)
                        .append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request, NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS));
                break;
            // Uses the outgoing table only and omits the UNION ALL.
            case OUTGOING:
                countQuery
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(" AND oc.GROUPID!=0 ")
                        .append(groupBy)
                        .append("oc.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, oc.CALLTYPE")
                        .append(countEnd)
                        .append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request, NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS));
                break;
            // Uses the incoming table only; countEnd and the value filter are appended in a second
            // statement, with the same result as the other branches.
            case INCOMING:
                countQuery
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(" AND ic.GROUPID!=0 ")
                        .append(groupBy)
                        .append("ic.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, ic.CALLTYPE");
                countQuery
                        .append(countEnd)
                        .append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request, NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS));
                break;
            // An unknown direction drops everything appended so far and leaves an empty builder.
            default:
                countQuery = new StringBuilder();
                break;
        }
        // Replaces every ":hidecallcount" occurrence with 0 or 1; it runs after all appends
        // because no parameters are bound at execution.
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide));

        // Logs the final SQL text at debug level.
        getLogger().debug("QUERY:: " + countQuery);
        return countQuery;
    }

    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request)
    {
        // Drops a leading '-' to get the sort key, so "-cost" becomes "cost"; the sort helpers
        // read the direction from request.getSort() again, and a null sort becomes "" and takes
        // their default branches.
        String tempSort = (Objects.toString(request.getSort(), "").startsWith("-")) ? request.getSort().substring(1) : Objects.toString(request.getSort(), "");

        // Splits the start date on spaces into a date part and a time part; when dateStart is null
        // the request must have at least one date range.
        String[] start =   Objects.nonNull(request.getDateStart()) ?
                request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ") ;
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");
        boolean isDaysBreakdown = request.getDetail().equals("days");

        // date type 8 reads the start date from the archive date property
        if(request.getDateType() == 8)
        {
            // For date type 8 the date part is replaced with the ArchiveDate property while the
            // time part is kept, and the request is updated before createWhereClause reads it;
            // this split also needs a time part after the space.
            start[0] = propertiesRepository.findByKey("ArchiveDate").getValue();
            request.setDateStart(start[0] + " " +  start[1]);
        }
        // Must run after the date type 8 adjustment so the where clauses use the adjusted start
        // date.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // Built once here and appended after closeBaseMid, where it filters individual detail
        // rows.
        StringBuilder valueFilters =  NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request, NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS);

        // Null-safe form of the hide flag: a null value counts as not hidden.
        int isHide = Boolean.TRUE.equals(clauses.getHideCallCount()) ? 1 : 0;

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition adds five pieces; for placeholder optional2 they are "<detail formula>
        // optional2DETAIL", "<formula> optional2", ", optional2", "SUM(optional2DETAIL)
        // optional2DETAIL", and a GRANDTOTALoptional2 column.
        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnDetailFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                // A customTotalType of 1 makes the grand total a window sum of the detail column
                // over the whole result, with 0 for an empty sum; any other or null type uses the
                // definition's own grand-total formula.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames.append("ISNULL (SUM(");
                    customGrandTotalColumnNames.append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        StringBuilder query = new StringBuilder();
        // Sets @limit to 20 for the callType and callDir breakdowns, otherwise to
        // request.getRow(), or 5 when no row value is given; with @limit 5, each number keeps at
        // most four separate details before the rest are merged.
        query.append(declareLimit).append(!request.getDetail().equals("callType") && !request.getDetail().equals("callDir") ? !Objects.nonNull(request.getRow()) ? 5 : request.getRow() : 20).append("; ")
                .append(clauses.getWithData())
                .append(startCountQuery).append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append(!isDaysBreakdown && !isMonthBreakdown && !isQuarterBreakdown && !isHoursBreakdown ? startQuery : startQueryWithoutDiger);
        // The custom names must come before denseRank, because the DENSE_RANK opened here receives
        // its ORDER BY from sortDenseRank on the next line and is closed by midQuery or year.
        query.append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "").append(request.isHasCustomColumnDefinitions() ? customColumnNames : "").append(denseRank);
        // Must run exactly here: it writes the ORDER BY into the still-open OVER clause of
        // DENSE_RANK.
        sortDenseRank(request, query, tempSort);
        // year also selects YEAR, which startQueryWithoutDiger and closeQueryYear rely on for the
        // months and quarters breakdowns.
        query.append(!isMonthBreakdown && !isQuarterBreakdown ?
                midQuery : year);
        // With custom columns, opens "FROM ( SELECT * , …" so the detail and group formulas can
        // read the summed columns that midSum produces; closeCustomColumns balances this level.
        query.append(request.isHasCustomColumnDefinitions() ? from : "").append(request.isHasCustomColumnDefinitions() ? select : "").append(request.isHasCustomColumnDefinitions() ? all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "").append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "");
        // Must match the choice made at the year/midQuery step, so YEAR reaches the levels that
        // select it.
        query.append(!isMonthBreakdown && !isQuarterBreakdown ?
                midSum : midSumYear);
        // Appends the base select for each direction inside the midSum level; every path ends with
        // getRowDetailGroupByClause after the inner GROUP BY.
        switch (request.getDirection()) {

            // Outgoing and incoming base rows are combined with UNION ALL, and each side is
            // grouped by its own detail columns first.
            case ALL:
                query.append(select);
                // Other breakdowns add the table join for the detail dimension; months and
                // quarters instead prefix yearQuery and use the month templates without that join.
                if(!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(outgoingBaseDetail.toString().replace(":detail", NumberCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(NumberCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing())
                            .append(innerGroupByOutgoing);
                }
                else
                {
                    query.append(yearQuery).append(outgoingBaseDetailMonth.toString().replace(":detail", NumberCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                                    .append(clauses.getOutgoing())
                                    .append(innerGroupByOutgoing);
                }
                // Appends the detail columns to the GROUP BY that the inner group-by fragment has
                // just opened.
                query.append(NumberCallReportUtility.getRowDetailGroupByClause(request.getDetail()));
                query.append(union);
                query.append(select);
                if(!isMonthBreakdown && !isQuarterBreakdown){
                    query.append(incomingBaseDetail.toString().replace(":detail", NumberCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(NumberCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming())
                            .append(innerGroupByIncoming);

                }
                else
                {
                    query.append(yearQuery).append(incomingBaseDetailMonth.toString().replace(":detail", NumberCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(clauses.getIncoming())
                            .append(innerGroupByIncoming);
                }
                query.append(NumberCallReportUtility.getRowDetailGroupByClause(request.getDetail()));
                break;
            // Same as the outgoing half of ALL, without the union.
            case OUTGOING:
                query.append(select);
                if(!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(outgoingBaseDetail.toString().replace(":detail", NumberCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(NumberCallReportUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing())
                            .append(innerGroupByOutgoing);

                }
                else
                {
                    query.append(yearQuery).append(outgoingBaseDetailMonth.toString().replace(":detail", NumberCallReportUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(clauses.getOutgoing())
                            .append(innerGroupByOutgoing);

                }
                query.append(NumberCallReportUtility.getRowDetailGroupByClause(request.getDetail()));
                break;
            // Same as the incoming half of ALL, without the union.
            case INCOMING:
                query.append(select);
                if(!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(incomingBaseDetail.toString().replace(":detail", NumberCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(NumberCallReportUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming())
                            .append(innerGroupByIncoming);

                }
                else
                {
                    query.append(yearQuery)
                            .append(incomingBaseDetailMonth.toString().replace(":detail", NumberCallReportUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(clauses.getIncoming())
                            .append(innerGroupByIncoming);
                }
                query.append(NumberCallReportUtility.getRowDetailGroupByClause(request.getDetail()));
                break;
            // An unknown direction resets the builder, so no base select is produced.
            default:
                query = new StringBuilder();
                break;
        }

        // The closers must follow the opening order in reverse: A, then AB when the custom wrapper
        // was opened, then B, C and D.
        query.append(closeBase);
        query.append(request.isHasCustomColumnDefinitions() ? closeCustomColumns : "");
        // Days and hours use the grouping without DIGER, months and quarters the one with YEAR,
        // and every other breakdown the one that repeats the DIGER CASE.
        query.append(closeBaseMid).append(valueFilters)
                .append(!isDaysBreakdown && !isHoursBreakdown ?  (!isMonthBreakdown && !isQuarterBreakdown ? closeQuery : closeQueryYear)
                        : closeQueryWithoutDiger);
        // Custom column names join the GROUP BY before closeAll closes the last two levels.
        query.append(request.isHasCustomColumnDefinitions() ? customColumnNames : "").append(closeAll);
        // Page size as given by ReportHelper.delegateSizeOfReports for perPage and the optional
        // top limit.
        final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        // True when top is set and perPage × page exceeds it; the last page then ends at top
        // instead of count × page.
        final boolean existTop = Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) >  request.getTop());

        // Pages by dense rank, so each page holds whole numbers with all their detail rows: with
        // count 10, page 3 gives ranks 21 to 30, or 21 to 25 when top is 25 and existTop applies.
        query.append(" WHERE DENSERANK BETWEEN ")
                .append(((request.getPage() - 1) * count) + 1)
                .append(" AND ").append(existTop ? request.getTop() : (count * request.getPage()));
        // Appends the final ORDER BY after the page filter.
        sortDetails(request, query, tempSort);
        // Same textual replacement as in the other builders; this must stay the last change to the
        // text.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));


        // The guard skips building the long log string when debug logging is off.
        if (getLogger().isDebugEnabled())
            getLogger().debug("QUERY:: " + query);

        return query;
    }
    /**
     * Assembles the list query: WITH data, an outer "SELECT * FROM ( SELECT [TOP n] queryStart …",
     * the direction selects, queryEnd and queryEnd2, then value filters, ORDER BY and
     * OFFSET/FETCH.
     */
    private StringBuilder reportDirectionQueryDelegator(final CallListReportNuxtRequest request) {

        // TOP perPage × page, for example 25 × 3 = 75, keeps enough rows in each inner select to
        // fill the requested page before OFFSET/FETCH.
        StringBuilder topQuery = new StringBuilder("TOP ").append((request.getPerPage() * request.getPage()));
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        int isHide = 0;
        // Becomes the literal that replaces ":hidecallcount" in queryStart.
        if(clauses.getHideCallCount()){
            isHide = 1;
        }
        // Same sort-key handling as in the detail builder: the '-' prefix is dropped, and a null
        // sort becomes "".
        String tempSort = Objects.toString(request.getSort(), "");
        if(Objects.nonNull(request.getSort()) &&request.getSort().startsWith("-"))
        {
            tempSort = request.getSort().substring(1);
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Same pieces as in the total builder; only the formulas with their placeholder aliases
        // are appended into this query.
        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // The WITH data has to start the statement, ahead of every SELECT.
        query.append(clauses.getWithData());

        query
                .append(select)
                .append(all)
                .append(from)
                .append(select);
        // With value filters the TOP is omitted, so the filter sees all grouped rows rather than
        // an already truncated set.
        if(request.getValueFilters() == null)
        {
            query.append(topQuery);
        }
        // Custom formulas are computed at the num level, which is why the outer ORDER BY refers to
        // the optional placeholders by alias.
        query.append(queryStart)
                .append(customColumnFormulasAndNames)
                .append(from);

        switch (request.getDirection()) {

            // Wraps each direction in its own "SELECT * FROM ( SELECT [TOP] … ) alias" so each
            // side can carry its own ORDER BY before the UNION ALL.
            case ALL:
                query
                        .append(select)
                        .append(all)
                        .append(from)
                        .append(select);
                // The TOP and the inner ORDER BY are always added or left out together; SQL Server
                // accepts an ORDER BY inside a derived table only alongside TOP.
                if(request.getValueFilters() == null)
                {
                    query.append(topQuery);
                }
                query.append(outgoingQuery)

                        .append(clauses.getOutgoing())
                        .append(" AND oc.GROUPID!=0 ")
                        .append(groupBy)
                        .append(outgoingGroupBy);
                // The inner order passes isInner true, so an optional sort refers to the
                // definition's base SQL column, which exists at this level, rather than to the
                // placeholder alias.
                if(request.getValueFilters() == null)
                {
                    query.append(orderBy)
                            .append(setOrderAndSort(request, tempSort,true));
                }
                // Closes the outgoing derived table as outg and opens the incoming one in the same
                // wrapped form.
                query.append(") outg ")
                        .append(union)
                        .append(select)
                        .append(all)
                        .append(from)
                        .append(select);
                if(request.getValueFilters() == null)
                {
                    query.append(topQuery);
                }
                query.append(incomingQuery)

                        .append(clauses.getIncoming())
                        .append(" AND ic.GROUPID!=0 ")
                        .append(groupBy)
                        .append(incomingGroupBy);
                if(request.getValueFilters() == null)
                {
                    query.append(orderBy)
                            .append(setOrderAndSort(request, tempSort,true));
                }
                // Closes the incoming side as incg, then queryEnd closes and groups num; the ORDER
                // BY after it pairs with the TOP given to queryStart.
                query.append(") incg ").append(queryEnd);
                // This order passes isInner false, because by now the optional values exist as
                // placeholder aliases.
                if(request.getValueFilters() == null)
                {
                    query.append(orderBy)
                            .append(setOrderAndSort(request, tempSort,false));
                }
                query.append(queryEnd2);
                break;
            // With one direction, the base select sits directly inside the FROM opened after
            // queryStart, with no outg or incg wrapper.
            case OUTGOING:
                query
                        .append(select);
                if(request.getValueFilters() == null)
                {
                    query.append(topQuery);
                }
                query.append(outgoingQuery)

                        .append(clauses.getOutgoing())
                        .append(" AND oc.GROUPID!=0 ")
                        .append(groupBy)
                        .append(outgoingGroupBy);
                if(request.getValueFilters() == null)
                {
                    query.append(orderBy)
                            .append(setOrderAndSort(request, tempSort,true));
                }
                query.append(queryEnd);
                if(request.getValueFilters() == null)
                {
                    query.append(orderBy)
                            .append(setOrderAndSort(request, tempSort,false));
                }
                query.append(queryEnd2);
                break;
            // Mirror of the outgoing branch on the incoming table.
            case INCOMING:
                query
                        .append(select);
                if(request.getValueFilters() == null)
                {
                    query.append(topQuery);
                }
                query.append(incomingQuery)

                        .append(clauses.getIncoming())
                        .append(" AND ic.GROUPID!=0 ")

                        .append(groupBy)
                        .append(incomingGroupBy);
                if(request.getValueFilters() == null)
                {
                    query.append(orderBy)
                            .append(setOrderAndSort(request, tempSort,true));
                }
                query.append(queryEnd);
                if(request.getValueFilters() == null)
                {
                    query.append(orderBy)
                            .append(setOrderAndSort(request, tempSort,false));
                }
                query.append(queryEnd2);
                break;
            // An unknown direction resets the builder.
            default:
                query = new StringBuilder();
                break;
        }



        final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        final boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) >  request.getTop());

        // Value filters apply to nums, and the final ORDER BY and OFFSET/FETCH are always
        // appended; OFFSET/FETCH needs that ORDER BY, and the offset and fetch counts come from
        // ReportHelper.
        query.append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request, NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS))
                .append(orderBy)
               .append(setOrderAndSort(request, tempSort,false))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");



        // Replaces every ":hidecallcount" in the finished text with 0 or 1.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));

        getLogger().debug("QUERY:: " + query);

        return query;
    }
    /**
     * Returns only the ORDER BY body for a sort key, with DESC when the raw sort starts with '-';
     * numeric keys add GROUPID as a tie-breaker so row order, and therefore paging, is stable.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort, boolean isInner) {

        StringBuilder orderKey = new StringBuilder();

        // tempSort is never null here; an empty or unknown key falls to the default branch, which
        // does not read request.getSort().
        switch (sort) {
            case "number":
                orderKey.append(" GROUPID ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                orderKey.append(",GROUPID ");
                break;
            case "sumCallCount":
                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                orderKey.append(",GROUPID ");
                break;
            case "durations":
                orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                orderKey.append(",GROUPID ");
                break;
            case "cost":
                orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                orderKey.append(",GROUPID ");
                break;
            // Sorts by an optional column only when some definition uses that placeholder;
            // otherwise it falls back to GROUPID ascending.
            case "optional1":
                if (request.isHasCustomColumnDefinitions()) {
                   if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1")))
                       orderOptionals(request, isInner, orderKey, "optional1");
                   else
                       orderKey.append("GROUPID ASC");
                } else
                    orderKey.append("GROUPID ").append("asc");
                break;
           case "optional2":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2")))
                        orderOptionals(request, isInner, orderKey, "optional2");
                    else
                        orderKey.append("GROUPID ASC");
                } else
                    orderKey.append("GROUPID ").append("asc");
                break;
            case "optional3":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3")))
                        orderOptionals(request, isInner, orderKey, "optional3");
                    else
                        orderKey.append("GROUPID ASC");

                } else
                    orderKey.append("GROUPID ").append("asc");
                break;
            case "optional4":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4")))
                        orderOptionals(request, isInner, orderKey, "optional4");
                    else
                        orderKey.append("GROUPID ASC");
                } else
                    orderKey.append("GROUPID ").append("asc");
                break;
            case "optional5":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5")))
                        orderOptionals(request, isInner, orderKey, "optional5");
                    else
                        orderKey.append("GROUPID ASC");
                } else
                    orderKey.append("GROUPID ").append("asc");
                break;
            // Both paths give GROUPID ascending; they differ only in letter case.
            default:
                if(request.isHasCustomColumnDefinitions())
                {
                    orderKey.append("GROUPID ASC");
                }
                else
                {
                    orderKey.append("GROUPID ").append("asc");
                }
        }
        return orderKey;
    }

    /**
     * Appends the sort column for an optional placeholder; isInner chooses between a base SQL
     * column and the placeholder alias.
     */
    private void orderOptionals(CallListReportNuxtRequest request, boolean isInner, StringBuilder orderKey, String optionalType) {
        if (isInner) {
            // Takes the first base column of the first matching definition that has base columns,
            // or "sitename" when none does.
            String order = request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(optionalType)
              && !CollectionUtils.isEmpty(customColumnDefinition.getBaseColumns())).map(CustomColumnDefinition::getBaseColumns).findFirst().orElse(Collections.singletonList("sitename")).get(0);
            // Maps that key to an SQL column with
            // NUMBER_CALL_ALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP, keeping the key itself when it
            // has no entry.
            orderKey
                    .append(NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.getOrDefault(order, order))
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
        }
        else
        {
            // Outer levels sort by the placeholder alias itself, for example "optional3 DESC" for
            // sort "-optional3".
            orderKey
                    .append(optionalType)
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");

        }
    }

    /**
     * Writes the ORDER BY inside DENSE_RANK OVER; the GROUPID tie-breaker gives numbers with equal
     * totals distinct ranks, so two numbers with CALLCOUNT 9 and one with 4 under "-sumCallCount"
     * rank 1, 2 and 3.
     */
    private void sortDenseRank(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "number":
                query.append(" ORDER BY GROUPID ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "sumCallCount":
                query.append(" ORDER BY CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", GROUPID ");
                break;
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", GROUPID ");
                break;
            case "durations":
                query.append(" ORDER BY DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", GROUPID ");
                break;
            case "cost":
                query.append(" ORDER BY COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", GROUPID ");
                break;
            // The optional placeholder is visible here because the custom column names were
            // appended to the ranked select just before DENSE_RANK.
            case "optional1":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query.append(" ORDER BY ").append("optional1").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        query.append(", GROUPID ");
                    } else
                        query.append(" ORDER BY GROUPID ");
                } else
                    query.append(" ORDER BY GROUPID ");
                break;
            case "optional2":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        query.append(" ORDER BY ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        query.append(", GROUPID ");
                    } else
                        query.append(" ORDER BY GROUPID ");
                } else
                    query.append(" ORDER BY GROUPID ");
                break;
            case "optional3":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        query.append(" ORDER BY ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        query.append(", GROUPID ");
                    } else
                        query.append(" ORDER BY GROUPID ");
                } else
                    query.append(" ORDER BY GROUPID ");
                break;
            case "optional4":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        query.append(" ORDER BY ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        query.append(", GROUPID ");
                    } else
                        query.append(" ORDER BY GROUPID ");
                } else
                    query.append(" ORDER BY GROUPID ");
                break;
            case "optional5":
                if (request.isHasCustomColumnDefinitions()) {
                    if (request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        query.append(" ORDER BY ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        query.append(", GROUPID ");
                    } else
                        query.append(" ORDER BY GROUPID ");
                } else
                    query.append(" ORDER BY GROUPID ");
                break;
            // An empty or unknown key ranks by GROUPID in ascending order.
            default:
                query.append(" ORDER BY GROUPID ");
        }
        return;
    }

    /**
     * Writes the final ORDER BY of the detail query: the primary key is the same group-level
     * column used for ranking, which keeps a number's detail rows together, and the secondary key
     * depends on the breakdown kind.
     */
    private void sortDetails(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        // True when the detail is in the month or the quarter sub-detail list from CallListUtil;
        // such rows are then ordered by YEAR and DETAIL within each number.
        boolean isMonthOrQuarter = CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        // Checks run in a fixed order: month or quarter first, then call type, then any breakdown
        // outside the number-range, call-type and call-direction lists, which is ordered by its
        // own detail metric.
        switch (tempSort) {
            case "number":
                query.append(" ORDER BY GROUPID ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if(isMonthOrQuarter)
                {
                    query.append(", YEAR, DETAIL ");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(", DETAIL ");
                }
                else if(CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    // The detail label follows the same direction as the number sort.
                    query.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }

                break;
            case "sumCallCount":
                query.append(" ORDER BY CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                if(isMonthOrQuarter)
                {
                    query.append(", YEAR, DETAIL ");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(", DETAIL ");
                }
                else if(NumberCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    // For other breakdowns each number's details are ordered by their own call
                    // count, in the same direction as the number sort.
                    query.append(", CALLCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    query.append(", GROUPID ");
                }
                break;
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                if(isMonthOrQuarter)
                {
                    query.append(", YEAR, DETAIL ");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(", DETAIL ");
                }
                else if(NumberCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    // Orders each number's details by their own leg count.
                    query.append(", LEGCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    query.append(", GROUPID ");
                }
                break;
            case "durations":
                query.append(" ORDER BY DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if(isMonthOrQuarter)
                {
                    query.append(", YEAR, DETAIL ");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(", DETAIL ");
                }
                else if(NumberCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    // Orders each number's details by their own duration.
                    query.append(", DURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    query.append(", GROUPID ");
                }
                break;
            case "cost":
                query.append(" ORDER BY COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if(isMonthOrQuarter)
                {
                    query.append(", YEAR, DETAIL ");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    query.append(", DETAIL ");
                }
                else if(NumberCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                {
                    // Orders each number's details by their own cost.
                    query.append(", COSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    query.append(", GROUPID ");
                }
                break;
            // Covers the optional placeholders and empty or unknown keys; with custom columns an
            // optional sort is used only when a definition has that placeholder.
            default:

                if (request.isHasCustomColumnDefinitions()) {

                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query.append(" ORDER BY ").append("optional1").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        query.append(" ORDER BY ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        query.append(" ORDER BY ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        query.append(" ORDER BY ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        query.append(" ORDER BY ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else
                        query.append(" ORDER BY GROUPID ");

                    // With custom columns, most breakdowns then order details by COSTDETAIL, and
                    // this line uses Objects.toString so a null sort counts as ascending;
                    // call-type and number-range breakdowns order by DETAIL instead.
                    if(CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))
                            && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(", COSTDETAIL ").append(Objects.toString(request.getSort(), "").startsWith("-") ? "DESC" : "ASC");
                    }
                    else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                            || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                    {
                        query.append(" ,DETAIL ");
                    }

                    query.append(query.toString().contains("GROUPID") ? "" : ", GROUPID ");
                }
                else
                {
                    // Without custom columns the order is GROUPID ascending, and only quarter
                    // breakdowns add YEAR and DETAIL.
                    query.append(" ORDER BY GROUPID ");
                    if(CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                    {
                        query.append(", YEAR," +
                                "DETAIL ");
                    }
                    else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                            || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                    {
                        query.append(" ,DETAIL ");
                    }
                }
        }
        return;
    }

    /**
     * All four collaborators arrive through this constructor, which Spring calls for the
     * repository bean; none of them is replaced afterwards.
     */
    public NumberAllCallNuxtRepository(final PhoneNumberFormat phoneNumberFormat,
                                       final IPermissionsRepository permissionsRepository,
                                       final IPropertiesRepository propertiesRepository,
                                       final JdbcTemplate jdbcTemplate) {
        this.phoneNumberFormat = phoneNumberFormat;
        this.permissionsRepository = permissionsRepository;
        this.propertiesRepository = propertiesRepository;
        this.jdbcTemplate = jdbcTemplate;
    }

}
