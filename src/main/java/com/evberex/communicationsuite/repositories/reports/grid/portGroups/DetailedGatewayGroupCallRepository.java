/*
 * Builds SQL Server report queries over outgoing and incoming call legs and runs them through a
 * JdbcTemplate, grouping legs by port group, or by port when showDetail is 1. Each public method
 * calls its private builder. The builder joins the static SQL fragments in a fixed nesting order
 * and picks the outgoing, incoming or unioned branch from request.getDirection(). It then adds
 * filter, sort and paging text, and the method runs the result and maps it row by row.
 * getTrunkList pages per-group totals and ratios, getTrunkDetailList splits each group by a detail
 * column with the tail merged into a 'DIGER' row, and getTotal returns one row of grand totals.
 * The hidden flag decides whether location, area code, tariff group and PBX are selected, grouped
 * and read back, so builder and mapper must agree on it.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.IDetailedGatewayGroupCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.TrunkGroupReportsUtility;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository bean and builds it through the constructor at the
 * end of the class.
 */
@Repository
public class DetailedGatewayGroupCallRepository implements IDetailedGatewayGroupCallRepository, LoggerSupport {
    
    /**
     * Runs all three report queries; it is assigned once by the constructor and not changed
     * afterwards.
     */
    private JdbcTemplate jdbcTemplate;
    
    /**
     * Values of request.getDirection() that every builder switches on: ALL unions both call
     * tables, OUTGOING reads Outgoingcalls only and INCOMING reads Incomingcalls only.
     */
    private static final int ALL = 0;
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;
    
    /**
     * Shared fragments are appended into a fresh StringBuilder on every call and are only read
     * here. Appending to one of these static builders would change every later query in every
     * thread, since StringBuilder has no locking.
     */
    private static final StringBuilder SELECT = new StringBuilder(" SELECT ");
	private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
	private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");
	
	/**
	 * Outer wrapper of the summary query. It turns the ratio layer into the derived table C, so
	 * the min/max filter and the ORDER BY that follow can refer to the ratio and average aliases.
	 */
	private static final StringBuilder SELECT_FROM = new StringBuilder("SELECT * FROM ( ");
	/**
	 * Outer wrapper of the detail query. MAX(DENSERANK) over the whole set is the number of
	 * distinct port group names, and it is computed before OFFSET/FETCH, so every page reports the
	 * full count. Example: group X with 3 rows and group Y with 5 rows get ranks 1 and 2, so
	 * RCOUNT is 2 on all 8 rows.
	 */
	private static final StringBuilder SELECT_FROM_RCOUNT = new StringBuilder("SELECT *, MAX(DENSERANK) OVER ()  RCOUNT FROM ( ");
	/**
	 * Declares the T-SQL variable that caps the detail rows per group; the detail builder appends
	 * a ? placeholder and a semicolon right after it.
	 */
	private static final StringBuilder DECLARE = new StringBuilder("DECLARE @limit int = ");
	private static final StringBuilder GRAND_TOTAL_BEGIN = new StringBuilder("SELECT *,DENSE_RANK() OVER (ORDER BY PORTGROUPNAME)"
			+ " DENSERANK, SUM(LEGCOUNTDETAIL) OVER ()    "
			+ "GRANDTOTALLEGCOUNT, SUM(CALLCOUNTDETAIL) OVER ()   "
			+ "GRANDTOTALCALLCOUNT, SUM(ANSWEREDCOUNTDETAIL) OVER ()"
			+ "         GRANDTOTALANSWEREDCOUNT,"
			+ " SUM(AVGANSWEREDDURATION / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "
			+ "  GRANDTOTALAVGANSWEREDDURATION,"
			+ " SUM(UNANSWEREDCOUNTDETAIL) OVER ()       "
			+ "GRANDTOTALUNANSWEREDCOUNT, SUM(USERMISSEDCOUNTDETAIL) OVER ()  "
			+ "     GRANDTOTALUSERMISSEDCOUNT, SUM(AVGUNANSWEREDDURATION / "
			+ "(CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "
			+ "GRANDTOTALAVGUNANSWEREDDURATION, "
			+ "SUM(SHORTDURATIONCOUNTDETAIL) OVER ()GRANDTOTALSHORTDURATION, "
			+ "SUM(BUSYCOUNTDETAIL) OVER ()   GRANDTOTALBUSYCOUNT, "
			+ "SUM(FAULTCOUNTDETAIL) OVER ()  GRANDTOTALFAULTCOUNT, "
			+ "SUM(DURATIONDETAIL) OVER ()    GRANDTOTALDURATION, "
			+ "SUM(COSTDETAIL) OVER ()        GRANDTOTALCOST, "
			+ "SUM(AVGDURATION / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER ()"
			+ "GRANDTOTALAVGDURATION, SUM(AVGCOST / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () "
			+ "GRANDTOTALAVGCOST  FROM (SELECT * FROM (SELECT *, "
			+ " IIF(LEGCOUNT = 0, 0, ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                   "
			+ " ANSWEREDRATIO, IIF(ANSWEREDCOUNT = 0, 0, ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)))"
			+ "       AVGANSWEREDDURATION, IIF(LEGCOUNT = 0, 0, UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))  "
			+ "                UNANSWEREDRATIO, IIF(LEGCOUNT = 0, 0, USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4))) "
			+ " USERMISSEDRATIO, IIF(UNANSWEREDCOUNT = 0, 0, UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4)))"
			+ " AVGUNANSWEREDDURATION, IIF(LEGCOUNT = 0, 0, SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))  "
			+ "             SHORTDURATIONRATIO, IIF(LEGCOUNT = 0, 0, BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))  "
			+ "                      BUSYRATIO, IIF(LEGCOUNT = 0, 0, FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4))) "
			+ "                      FAULTRATIO, IIF(LEGCOUNT = 0, 0, DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4))) "
			+ "                        AVGDURATION, IIF(LEGCOUNT = 0, 0, COST / CAST(LEGCOUNT AS DECIMAL(19, 4))) "
			+ "                            AVGCOST FROM (SELECT CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE DETAIL END AS DETAIL, PORTGROUPNAME, PORTGROUPNO, "
			);
	
	/**
	 * For the merged 'DIGER' row, the detail counts and durations are added across the merged
	 * rows. The ratio and average detail columns are recomputed from those sums.
	 */
	private static final StringBuilder GRAND_TOTAL_INNER_SUM = new StringBuilder(" CALLCOUNT AS CALLCOUNT, LEGCOUNT "
			+ " AS LEGCOUNT, ANSWEREDCOUNT               "
			+ " AS ANSWEREDCOUNT, ANSWEREDDURATION            "
			+ " AS ANSWEREDDURATION, UNANSWEREDCOUNT            "
			+ " AS UNANSWEREDCOUNT, UNANSWEREDDURATION         "
			+ " AS UNANSWEREDDURATION, USERMISSEDCOUNT            "
			+ " AS USERMISSEDCOUNT, SHORTDURATIONCOUNT         "
			+ " AS SHORTDURATIONCOUNT, BUSYCOUNT                  "
			+ " AS BUSYCOUNT, FAULTCOUNT                 "
			+ " AS FAULTCOUNT, DURATION                   "
			+ " AS DURATION, COST                       "
			+ " AS COST, SUM(CALLCOUNTDETAIL)             "
			+ " AS CALLCOUNTDETAIL, SUM(LEGCOUNTDETAIL)              "
			+ " AS LEGCOUNTDETAIL, SUM(ANSWEREDCOUNTDETAIL)         "
			+ " AS ANSWEREDCOUNTDETAIL, CASE WHEN SUM(LEGCOUNTDETAIL) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNTDETAIL) / CAST(SUM(LEGCOUNTDETAIL) AS DECIMAL(19, 4)) END         "
			+ " AS ANSWEREDRATIODETAIL, SUM(ANSWEREDDURATIONDETAIL)      "
			+ " AS ANSWEREDDURATIONDETAIL, CASE WHEN SUM(ANSWEREDCOUNTDETAIL) = 0 THEN 0 ELSE SUM(ANSWEREDDURATIONDETAIL) / CAST(SUM(ANSWEREDCOUNTDETAIL) AS DECIMAL(19, 4)) END   "
			+ " AS AVGANSWEREDDURATIONDETAIL, SUM(UNANSWEREDCOUNTDETAIL)       "
			+ " AS UNANSWEREDCOUNTDETAIL, CASE WHEN SUM(LEGCOUNTDETAIL) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNTDETAIL) / CAST(SUM(LEGCOUNTDETAIL) AS DECIMAL(19, 4)) END       "
			+ " AS UNANSWEREDRATIODETAIL, SUM(UNANSWEREDDURATIONDETAIL)    "
			+ " AS UNANSWEREDDURATIONDETAIL, CASE WHEN SUM(UNANSWEREDCOUNTDETAIL) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATIONDETAIL) / CAST(SUM(UNANSWEREDCOUNTDETAIL) AS DECIMAL(19, 4)) END "
			+ " AS AVGUNANSWEREDDURATIONDETAIL, SUM(USERMISSEDCOUNTDETAIL)       "
			+ " AS USERMISSEDCOUNTDETAIL, CASE WHEN SUM(LEGCOUNTDETAIL) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNTDETAIL) / CAST(SUM(LEGCOUNTDETAIL) AS DECIMAL(19, 4)) END       "
			+ " AS USERMISSEDRATIODETAIL, SUM(SHORTDURATIONCOUNTDETAIL)    "
			+ " AS SHORTDURATIONCOUNTDETAIL, CASE WHEN SUM(LEGCOUNTDETAIL) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNTDETAIL) / CAST(SUM(LEGCOUNTDETAIL) AS DECIMAL(19, 4)) END    "
			+ " AS SHORTDURATIONRATIODETAIL, SUM(BUSYCOUNTDETAIL)             "
			+ " AS BUSYCOUNTDETAIL, CASE WHEN SUM(LEGCOUNTDETAIL) = 0 THEN 0 ELSE SUM(BUSYCOUNTDETAIL) / CAST(SUM(LEGCOUNTDETAIL) AS DECIMAL(19, 4)) END             "
			+ " AS BUSYRATIODETAIL, SUM(FAULTCOUNTDETAIL)             "
			+ " AS FAULTCOUNTDETAIL, CASE WHEN SUM(LEGCOUNTDETAIL) = 0 THEN 0 ELSE SUM(FAULTCOUNTDETAIL) / CAST(SUM(LEGCOUNTDETAIL) AS DECIMAL(19, 4)) END            "
			+ " AS FAULTRATIODETAIL, SUM(DURATIONDETAIL)               "
			+ " AS DURATIONDETAIL, CASE WHEN SUM(LEGCOUNTDETAIL) = 0 THEN 0 ELSE SUM(DURATIONDETAIL) / CAST(SUM(LEGCOUNTDETAIL) AS DECIMAL(19, 4)) END            "
			+ " AS AVGDURATIONDETAIL, SUM(COSTDETAIL)                  "
			+ " AS COSTDETAIL, CASE WHEN SUM(LEGCOUNTDETAIL) = 0 THEN 0 ELSE SUM(COSTDETAIL) / CAST(SUM(LEGCOUNTDETAIL) AS DECIMAL(19, 4)) END               "
			+ " AS AVGCOSTDETAIL, DISTINCTCOUNT");
	
	/**
	 * Group totals for the detail query. Each measure is summed over all detail rows of a port
	 * group name and repeated on every row. DISTINCTCOUNT is the same on all rows of a group, so
	 * it does not split the partition. The totals are computed before the 'DIGER' merge, so the
	 * merge leaves them as they are. The last FROM (SELECT *, leads into QUERY_WITH_DETAIL_INNER.
	 */
	private static final StringBuilder QUERY_WITH_DETAIL = new StringBuilder(" FROM (SELECT *, "
			+ "SUM(LEGCOUNTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  "
			+ "LEGCOUNT, SUM(CALLCOUNTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)    "
			+ " CALLCOUNT, SUM(ANSWEREDCOUNTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)"
			+ " ANSWEREDCOUNT, SUM(ANSWEREDDURATIONDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT"
			+ ") ANSWEREDDURATION, SUM(UNANSWEREDCOUNTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)"
			+ "   UNANSWEREDCOUNT, SUM(UNANSWEREDDURATIONDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)"
			+ " UNANSWEREDDURATION, SUM(USERMISSEDCOUNTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) "
			+ " USERMISSEDCOUNT, SUM(SHORTDURATIONCOUNTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) "
			+ "  SHORTDURATIONCOUNT, SUM(BUSYCOUNTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)     "
			+ "BUSYCOUNT, SUM(FAULTCOUNTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)    "
			+ "FAULTCOUNT, SUM(DURATIONDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)      "
			+ "DURATION, SUM(COSTDETAIL) OVER (PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)          "
			+ "COST FROM (SELECT *, ");
	
	private static final StringBuilder QUERY_WITH_DETAIL_INNER = new StringBuilder(
			  "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE ANSWEREDCOUNTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END   "
			+ "ANSWEREDRATIODETAIL,  "
			+ "CASE WHEN ANSWEREDCOUNTDETAIL = 0 THEN 0 ELSE ANSWEREDDURATIONDETAIL / CAST(ANSWEREDCOUNTDETAIL AS DECIMAL(19, 4)) END"
			+ " AVGANSWEREDDURATIONDETAIL,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE UNANSWEREDCOUNTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END       "
			+ " UNANSWEREDRATIODETAIL,  "
			+ "CASE WHEN UNANSWEREDCOUNTDETAIL = 0 THEN 0 ELSE UNANSWEREDDURATIONDETAIL / CAST(UNANSWEREDCOUNTDETAIL AS DECIMAL(19, 4)) END"
			+ " AVGUNANSWEREDDURATIONDETAIL,  "
			+ "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE USERMISSEDCOUNTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END       "
			+ "USERMISSEDRATIODETAIL,   CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE SHORTDURATIONCOUNTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END    "
			+ "SHORTDURATIONRATIODETAIL,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE BUSYCOUNTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END             "
			+ "BUSYRATIODETAIL,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE FAULTCOUNTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END            "
			+ "FAULTRATIODETAIL,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE COSTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END                  "
			+ "AVGCOSTDETAIL,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE DURATIONDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END              "
			+ "AVGDURATIONDETAIL,  CASE WHEN ROWNO > @limit - 1  THEN @limit ELSE ROWNO END AS GROUPROWNO, ");
	
	/**
	 * ROWNO ranks the details inside a port group name by CALLCOUNTDETAIL and then LEGCOUNTDETAIL,
	 * both descending, with the DETAIL value breaking ties. DISTINCTCOUNT is the highest ROWNO of
	 * the group, which equals its number of distinct detail values. It feeds the grand-total
	 * averages and appears on every output row. The trailing SELECT DISTINCT opens the layer that
	 * collapses the legs.
	 */
	private static final StringBuilder QUERY_WITH_DETAIL_INNER2 = new StringBuilder(" MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME)"
		+ " AS DISTINCTCOUNT FROM (SELECT * , " 
		+ "  ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNTDETAIL DESC, LEGCOUNTDETAIL DESC, DETAIL) AS ROWNO "
		+ "FROM (SELECT DISTINCT PORTGROUPNO, PORTGROUPNAME, ");
	
	/**
	 * Sums each leg measure over the legs that share port group number, name and detail value. The
	 * window sums repeat on every leg of that partition, and the SELECT DISTINCT this fragment
	 * completes reduces them to one row per combination. ISNULL shows a missing detail as an empty
	 * string. The final FROM ( opens the innermost layer, where the leg query for the chosen
	 * direction is appended.
	 */
	private static final StringBuilder QUERY_WITH_DETAIL_INNER3 = new StringBuilder(" ISNULL(DETAIL,'') AS DETAIL, "
			+ "SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS CALLCOUNTDETAIL, SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS ANSWEREDCOUNTDETAIL, SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS ANSWEREDDURATIONDETAIL, SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS UNANSWEREDCOUNTDETAIL, SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS UNANSWEREDDURATIONDETAIL,  SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS USERMISSEDCOUNTDETAIL, SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS SHORTDURATIONCOUNTDETAIL,  SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS BUSYCOUNTDETAIL,  SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS FAULTCOUNTDETAIL,   SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL)       AS DURATIONDETAIL, SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME,DETAIL) AS COSTDETAIL FROM (");
	
	private static final StringBuilder GROUP_BY_DETAIL = new StringBuilder(") A) B) C) D) E GROUP BY PORTGROUPNAME, PORTGROUPNO,"
			+ " CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE DETAIL END, GROUPROWNO, DISTINCTCOUNT,"
			+ " LEGCOUNT,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDDURATION,UNANSWEREDCOUNT,UNANSWEREDDURATION,USERMISSEDCOUNT,SHORTDURATIONCOUNT,BUSYCOUNT,FAULTCOUNT,DURATION,COST) B) Y  GROUP BY PORTGROUPNAME, PORTGROUPNO, ");
	
	/**
	 * Same closing and grouping as GROUP_BY_DETAIL, with LOCATION, AREACODE, TARIFFGROUP and PBX
	 * added to both GROUP BY lists. The builder picks it when hidden is false, which is when those
	 * columns exist in the merge select and in Y.
	 */
	private static final StringBuilder GROUP_BY_DETAIL_HIDDEN = new StringBuilder(") A) B) C) D) E GROUP BY PORTGROUPNAME,"
			+ " LOCATION,AREACODE,TARIFFGROUP,PBX, PORTGROUPNO, CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE DETAIL END,"
			+ " GROUPROWNO,DISTINCTCOUNT, LEGCOUNT,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDDURATION,UNANSWEREDCOUNT,UNANSWEREDDURATION,USERMISSEDCOUNT,SHORTDURATIONCOUNT,BUSYCOUNT,FAULTCOUNT,DURATION,COST) "
			+ "B) Y  GROUP BY PORTGROUPNAME, PORTGROUPNO,LOCATION,AREACODE,TARIFFGROUP,PBX, ");
	
	/**
	 * Ends the column list of the outer GROUP BY over Y. The list names every column Y carries, so
	 * the grouping only folds rows that match in all of them, and SELECT * stays valid. Adding a
	 * column to any inner layer of the detail query means adding it here too. The closing ) F is
	 * the source of the grand-total select, and the unit min/max filter is appended right after
	 * it.
	 */
	private static final StringBuilder GROUP_BY_DETAIL_CONTINUE = new StringBuilder(" DETAIL, CALLCOUNT, LEGCOUNT, "
			+ "ANSWEREDCOUNT, ANSWEREDDURATION, "
			+ " UNANSWEREDCOUNT, UNANSWEREDDURATION, USERMISSEDCOUNT, SHORTDURATIONCOUNT, BUSYCOUNT, FAULTCOUNT,  DURATION,"
			+ " COST, CALLCOUNTDETAIL, LEGCOUNTDETAIL, ANSWEREDCOUNTDETAIL, ANSWEREDRATIODETAIL,  "
			+ "ANSWEREDDURATIONDETAIL, AVGANSWEREDDURATIONDETAIL, UNANSWEREDCOUNTDETAIL, "
			+ " UNANSWEREDRATIODETAIL, UNANSWEREDDURATIONDETAIL, AVGUNANSWEREDDURATIONDETAIL, USERMISSEDCOUNTDETAIL,  "
			+ "USERMISSEDRATIODETAIL, SHORTDURATIONCOUNTDETAIL, SHORTDURATIONRATIODETAIL, BUSYCOUNTDETAIL, "
			+ " BUSYRATIODETAIL, FAULTCOUNTDETAIL, FAULTRATIODETAIL, DURATIONDETAIL, AVGDURATIONDETAIL, COSTDETAIL, "
			+ "AVGCOSTDETAIL,  DISTINCTCOUNT, ANSWEREDRATIO, AVGANSWEREDDURATION, UNANSWEREDRATIO, AVGUNANSWEREDDURATION, "
			+ "USERMISSEDRATIO, SHORTDURATIONRATIO, BUSYRATIO, FAULTRATIO, AVGDURATION, AVGCOST) F");
	
	/**
	 * Ratio layer of the summary and count queries. Each ratio and average divides by a column
	 * cast to DECIMAL(19, 4), which avoids integer division: ANSWEREDCOUNT 3 over LEGCOUNT 4 gives
	 * 0.75 rather than 0. IIF returns 0 when the denominator is 0. Ratios divide by LEGCOUNT,
	 * while the answered and unanswered average durations divide by their own counts. The trailing
	 * FROM (SELECT starts the grouping layer.
	 */
	private static final StringBuilder QUERY_BEGIN = new StringBuilder(" *,  IIF(LEGCOUNT = 0, 0, ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                   " +
		" ANSWEREDRATIO, IIF(ANSWEREDCOUNT = 0, 0, ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)))       " +
		"AVGANSWEREDDURATION, IIF(LEGCOUNT = 0, 0, UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                  " +
		"UNANSWEREDRATIO, IIF(LEGCOUNT = 0, 0, USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                  " +
		"USERMISSEDRATIO, IIF(UNANSWEREDCOUNT = 0, 0, UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4))) " +
		"AVGUNANSWEREDDURATION, IIF(LEGCOUNT = 0, 0, SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))               " +
		"SHORTDURATIONRATIO, IIF(LEGCOUNT = 0, 0, BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                        " +
		"BUSYRATIO, IIF(LEGCOUNT = 0, 0, FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                       " +
		"FAULTRATIO, IIF(LEGCOUNT = 0, 0, DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4)))                         " +
		"AVGDURATION, IIF(LEGCOUNT = 0, 0, COST / CAST(LEGCOUNT AS DECIMAL(19, 4)))                             " +
		"AVGCOST FROM (SELECT PORTGROUPNAME, PORTGROUPNO, ");
	
	/**
	 * Extra grouping columns, appended only when hidden is false. The same columns then have to
	 * come from the *_QUERY_HIDDEN fragments in the leg query and appear in the matching GROUP BY
	 * closing, or the query cannot resolve them.
	 */
	private static final StringBuilder QUERY_BEGIN_INFO = new StringBuilder(" LOCATION, AREACODE, TARIFFGROUP, PBX, ");
	
	/**
	 * Totals the per-leg measures of the innermost query for each group. Its FROM ( opens layer A,
	 * which QUERY_END or one of its variants closes together with the GROUP BY.
	 */
	private static final StringBuilder QUERY_BEGIN_CONT = new StringBuilder("  SUM(CALLCOUNT)          " +
		"AS CALLCOUNT, SUM(LEGCOUNT)           " +
		"AS LEGCOUNT, SUM(ANSWEREDCOUNT)      " +
		"AS ANSWEREDCOUNT, SUM(ANSWEREDDURATION)   " +
		"AS ANSWEREDDURATION, SUM(UNANSWEREDCOUNT)    " +
		"AS UNANSWEREDCOUNT, SUM(UNANSWEREDDURATION) " +
		"AS UNANSWEREDDURATION, SUM(USERMISSEDCOUNT)    " +
		"AS USERMISSEDCOUNT, SUM(SHORTDURATIONCOUNT) " +
		"AS SHORTDURATIONCOUNT, SUM(BUSYCOUNT)          " +
		"AS BUSYCOUNT, SUM(FAULTCOUNT)         " +
		"AS FAULTCOUNT, SUM(DURATION)           " +
		"AS DURATION, SUM(COST)               " +
		"AS COST FROM ( ");
	
	/**
	 * Show-detail variant of QUERY_BEGIN. The ratio columns are the same, but the grouping layer
	 * outputs a port label instead of PORTGROUPNAME and PORTGROUPNO, built from the group name, a
	 * dot and the port number. Group 'Main' with port '3' gives 'Main.3', and a leg without a port
	 * group gives '-.3'. Those two columns are missing from this result, so the row mappers skip
	 * them when showDetail is 1.
	 */
	private static final StringBuilder QUERY_BEGIN_SHOW_DETAIL = new StringBuilder(" *,  IIF(LEGCOUNT = 0, 0, ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                   " +
			" ANSWEREDRATIO, IIF(ANSWEREDCOUNT = 0, 0, ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)))       " +
			"AVGANSWEREDDURATION, IIF(LEGCOUNT = 0, 0, UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                  " +
			"UNANSWEREDRATIO, IIF(LEGCOUNT = 0, 0, USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                  " +
			"USERMISSEDRATIO, IIF(UNANSWEREDCOUNT = 0, 0, UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4))) " +
			"AVGUNANSWEREDDURATION, IIF(LEGCOUNT = 0, 0, SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))               " +
			"SHORTDURATIONRATIO, IIF(LEGCOUNT = 0, 0, BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                        " +
			"BUSYRATIO, IIF(LEGCOUNT = 0, 0, FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                       " +
			"FAULTRATIO, IIF(LEGCOUNT = 0, 0, DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4)))                         " +
			"AVGDURATION, IIF(LEGCOUNT = 0, 0, COST / CAST(LEGCOUNT AS DECIMAL(19, 4)))                             " +
			"AVGCOST FROM (SELECT PORTGROUPNAME + '.' + PORTNO AS PORTNO, ");
	
	/**
	 * Per-leg measures for the outgoing table: one row per leg with LEGCOUNT 1, plus 0/1 flags or
	 * seconds that the outer layers sum. ANSWEREDCOUNT and UNANSWEREDCOUNT split on ANSWERCODE =
	 * 10 versus != 10, so a leg with a NULL ANSWERCODE counts in neither. Durations are the
	 * seconds from STARTDATETIME to ENDDATETIME minus DURATION: 10:00:00 to 10:01:30 with DURATION
	 * 60 gives 30. Cause code 17 goes to BUSYCOUNT and is kept out of USERMISSEDCOUNT. The LEFT
	 * JOIN keeps legs that have no Portgroups row.
	 */
	private static final StringBuilder OUTGOING_QUERY_INNER = new StringBuilder(" oc.PORTGROUPNO  AS PORTGROUPNO, "
		+ "1                                                                   "
		+ "AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END                            "
		+ "AS CALLCOUNT, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END                         "
		+ "AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION "
		+ "ELSE 0 END                                                          AS ANSWEREDDURATION,"
		+ " CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END                        AS UNANSWEREDCOUNT, CASE "
		+ "WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION "
		+ "ELSE 0 END                                                          AS UNANSWEREDDURATION,"
		+ " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT)"
		+ " NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                          "
		+ "AS USERMISSEDCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        "
		+ "AS SHORTDURATIONCOUNT, CASE WHEN CAST(CAUSECODE AS BIGINT) "
		+ "IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             "
		+ "AS FAULTCOUNT, COST                                                                "
		+ "AS COST, DURATION                                                            AS DURATION "
		+ "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Portgroups pg on oc.PORTGROUPNO = pg.PORTGROUPNO ");
	
	/**
	 * Show-detail outgoing variant. It selects PORTNO and PORTGROUPNAME, each replaced by '-' when
	 * NULL, in place of PORTGROUPNO. The per-leg measures are the same as in OUTGOING_QUERY_INNER,
	 * and it adds a LEFT JOIN to Portinfo on the leg's PORT.
	 */
	private static final StringBuilder OUTGOING_QUERY_INNER_SHOW_DETAIL = new StringBuilder(" IIF((PORTNO) IS NULL, '-', PORTNO) AS PORTNO, "
			+ "IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME)    AS PORTGROUPNAME,  1                                 "
			+ "                  "
			+ "AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END                            AS CALLCOUNT, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END                         AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION "
			+ "ELSE 0 END                                                          AS ANSWEREDDURATION,"
			+ " CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END                        AS UNANSWEREDCOUNT, CASE "
			+ "WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION "
			+ "ELSE 0 END                                                          AS UNANSWEREDDURATION,"
			+ " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT)"
			+ " NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                          "
			+ "AS USERMISSEDCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        "
			+ "AS SHORTDURATIONCOUNT, CASE WHEN CAST(CAUSECODE AS BIGINT) "
			+ "IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             "
			+ "AS FAULTCOUNT, COST                                                                "
			+ "AS COST, DURATION                                                            AS DURATION "
			+ "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Portgroups pg on oc.PORTGROUPNO = pg.PORTGROUPNO "
			+ " LEFT JOIN Portinfo pif ON pif.PORTID = oc.PORT ");
	
	/**
	 * Group name for the queries without show-detail, set to '-' when the LEFT JOIN finds no port
	 * group. The row mappers test for exactly '-' to disable the link actions. It is left out in
	 * show-detail mode, where the inner variant selects the name itself.
	 */
	private static final StringBuilder OUTGOING_QUERY = new StringBuilder(" IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME)"
			+ " AS PORTGROUPNAME,");
	
	/**
	 * Descriptive columns read from the tables that HIDDEN_COLUMN_JOIN brings in; appended when
	 * hidden is false. AREACODE is built as '+', the country code, a space and the area code in
	 * parentheses, so country code '44' with area code 20 gives '+44 (20)'.
	 */
	private static final StringBuilder OUTGOING_QUERY_HIDDEN = new StringBuilder("s.SITENAME  AS LOCATION,  "
			+ "'+' + pg.COUNTRYCODE  + ' (' + CAST(pg.AREACODE AS NVARCHAR(10)) + ')' AS AREACODE,  "
			+ "PRICEGROUPNAME AS TARIFFGROUP,   pbx.NAME AS PBX, ");
	
	/**
	 * Incoming copy of OUTGOING_QUERY_INNER over Incomingcalls with alias ic. In the ALL
	 * direction, UNION ALL matches the two branches' columns by position, so a change to one list
	 * has to be mirrored in the other at the same position.
	 */
	private static final StringBuilder INCOMING_QUERY_INNER = new StringBuilder(" ic.PORTGROUPNO  AS PORTGROUPNO, "
			+ "1                                                                   "
			+ "AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END                            "
			+ "AS CALLCOUNT, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END                         "
			+ "AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION "
			+ "ELSE 0 END                                                          AS ANSWEREDDURATION,"
			+ " CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END                        AS UNANSWEREDCOUNT, CASE "
			+ "WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION "
			+ "ELSE 0 END                                                          AS UNANSWEREDDURATION,"
			+ " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT)"
			+ " NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                          "
			+ "AS USERMISSEDCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        "
			+ "AS SHORTDURATIONCOUNT, CASE WHEN CAST(CAUSECODE AS BIGINT) "
			+ "IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             "
			+ "AS FAULTCOUNT, COST                                                                "
			+ "AS COST, DURATION                                                            AS DURATION "
			+ "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Portgroups pg on ic.PORTGROUPNO = pg.PORTGROUPNO ");

	/**
	 * Incoming copy of OUTGOING_QUERY_INNER_SHOW_DETAIL, joined to Portinfo on ic.PORT. It keeps
	 * the same column order as the outgoing variant so that the UNION ALL lines up.
	 */
	private static final StringBuilder INCOMING_QUERY_INNER_SHOW_DETAIL = new StringBuilder(" IIF((PORTNO) IS NULL, '-', PORTNO) AS PORTNO, "
			+ "IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME)    AS PORTGROUPNAME,  1                                 "
			+ "                  "
			+ "AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END                            AS CALLCOUNT, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END                         AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION "
			+ "ELSE 0 END                                                          AS ANSWEREDDURATION,"
			+ " CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END                        AS UNANSWEREDCOUNT, CASE "
			+ "WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION "
			+ "ELSE 0 END                                                          AS UNANSWEREDDURATION,"
			+ " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT)"
			+ " NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                          "
			+ "AS USERMISSEDCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        "
			+ "AS SHORTDURATIONCOUNT, CASE WHEN CAST(CAUSECODE AS BIGINT) "
			+ "IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             "
			+ "AS FAULTCOUNT, COST                                                                "
			+ "AS COST, DURATION                                                            AS DURATION "
			+ "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Portgroups pg on ic.PORTGROUPNO = pg.PORTGROUPNO "
			+ " LEFT JOIN Portinfo pif ON pif.PORTID = ic.PORT ");
	
	/**
	 * Incoming counterpart of OUTGOING_QUERY. The alias pg resolves because the inner fragment
	 * appended after it joins Portgroups as pg.
	 */
	private static final StringBuilder INCOMING_QUERY = new StringBuilder(" IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME)"
			+ " AS PORTGROUPNAME,");
	
	/**
	 * Incoming counterpart of OUTGOING_QUERY_HIDDEN. It relies on HIDDEN_COLUMN_JOIN being
	 * appended to the incoming branch as well.
	 */
	private static final StringBuilder INCOMING_QUERY_HIDDEN = new StringBuilder("s.SITENAME  AS LOCATION,  "
			+ "'+' + pg.COUNTRYCODE  + ' (' + CAST(pg.AREACODE AS NVARCHAR(10)) + ')' AS AREACODE,  "
			+ "PRICEGROUPNAME AS TARIFFGROUP,   pbx.NAME AS PBX, ");
    
	/**
	 * Joins for the descriptive columns, all keyed from pg, so this fragment has to follow the
	 * Portgroups join. The LEFT joins keep a leg even when its group has no price group, PBX or
	 * site; those columns are then NULL. The summary and count builders add it only when hidden is
	 * false, while the detail builder adds it on every branch.
	 */
	private static final StringBuilder HIDDEN_COLUMN_JOIN = new StringBuilder("LEFT JOIN PriceGroups prg ON pg.PRICEGROUPID "
			+ "= prg.PRICEGROUPID LEFT JOIN Pbxs pbx ON pbx.ID = pg.PBXID LEFT JOIN Sites s on pg.SITEID = s.SITEID ");

	/**
	 * Closes the summary nesting: ) A ends the leg query and groups it per port group, ) B ends
	 * the grouping layer, and ) C ends the ratio layer. The min/max filter appended right after C
	 * can therefore test ratio and average columns. Used when hidden is true.
	 */
	private static final StringBuilder QUERY_END = new StringBuilder(" ) A GROUP BY PORTGROUPNAME, PORTGROUPNO )"
			+ " B )C ");
	
	/**
	 * Same closing as QUERY_END, but it also groups by the four descriptive columns. The builders
	 * pick it when hidden is false, which is when those columns are selected.
	 */
	private static final StringBuilder QUERY_END_HIDDEN = new StringBuilder(" ) A GROUP BY "
			+ "PORTGROUPNAME, PORTGROUPNO,LOCATION,AREACODE,TARIFFGROUP,PBX "
			+ ") B ) C");
	
	/**
	 * Show-detail closing used when hidden is true. It groups by PORTNO and PORTGROUPNAME, the two
	 * inner columns the port label is built from.
	 */
	private static final StringBuilder QUERY_END_SHOW_DETAIL = new StringBuilder(" ) A GROUP BY PORTNO,PORTGROUPNAME) B )"
			+ " C ");
	
	/**
	 * Show-detail closing used when hidden is false; the descriptive columns are added to the
	 * grouping.
	 */
	private static final StringBuilder QUERY_END_SHOW_DETAIL_HIDDEN = new StringBuilder(" ) A GROUP BY "
			+ "PORTNO,LOCATION,AREACODE,TARIFFGROUP,PBX,PORTGROUPNAME ) B ) C");
    
    /**
     * Count query head. The inner select aggregates every summary row left after the min/max
     * filter. RCOUNT is the number of groups, or of ports in show-detail mode, and the outer IIFs
     * turn the summed counts into ratios. A grand ratio is therefore a ratio of totals, not an
     * average of row ratios. The GRANDAVG duration columns add per-row averages after CAST to INT
     * truncates each one, so 2.7 and 3.6 give 5. GRANDAVGCOST sums without truncation.
     */
    private static final StringBuilder COUNT_QUERY_BEGIN = new StringBuilder(" SELECT *, "
		+ "IIF(GRANDLEGCOUNT = 0, 0, GRANDANSWEREDCOUNT / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))"
		+ "                   " 
		+ " GRANDANSWEREDRATIO, IIF(GRANDLEGCOUNT = 0, 0, GRANDUNANSWEREDCOUNT / CAST(GRANDLEGCOUNT "
		+ "AS DECIMAL(19, 4)))  " 
		+ "GRANDUNANSWEREDRATIO, IIF(GRANDLEGCOUNT = 0, 0, GRANDUSERMISSEDCOUNT / CAST(GRANDLEGCOUNT "
		+ "AS DECIMAL(19, 4)))      " 
		+ "  GRANDUSERMISSEDRATIO, IIF(GRANDLEGCOUNT = 0, 0, GRANDSHORTDURATIONCOUNT / CAST(GRANDLEGCOUNT"
		+ " AS DECIMAL(19, 4)))   " 
		+ "GRANDSHORTDURATIONRATIO, IIF(GRANDLEGCOUNT = 0, 0, GRANDBUSYCOUNT / "
		+ "CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))  " 
		+ "                      GRANDBUSYRATIO, IIF(GRANDLEGCOUNT = 0, 0, GRANDFAULTCOUNT /"
		+ " CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))     " 
		+ "  GRANDFAULTRATIO  FROM( SELECT COUNT(*) AS RCOUNT, SUM(CALLCOUNT)          AS "
		+ "GRANDCALLCOUNT, SUM(LEGCOUNT)           " 
		+ "AS GRANDLEGCOUNT, SUM(ANSWEREDCOUNT)      AS GRANDANSWEREDCOUNT,"
		+ " SUM(ANSWEREDDURATION)   AS GRANDANSWEREDDURATION, SUM(UNANSWEREDCOUNT)   "
		+ " AS GRANDUNANSWEREDCOUNT, SUM(CAST(AVGANSWEREDDURATION AS INT))   AS "
		+ "GRANDAVGANSWEREDDURATION,  SUM(CAST(AVGUNANSWEREDDURATION AS INT)) "
		+ "AS GRANDAVGUNANSWEREDDURATION,  SUM(CAST(AVGDURATION AS INT)) AS"
		+ " GRANDAVGDURATION,  SUM(AVGCOST) AS GRANDAVGCOST, SUM(UNANSWEREDDURATION) "
		+ "AS GRANDUNANSWEREDDURATION, SUM(USERMISSEDCOUNT)    AS GRANDUSERMISSEDCOUNT, SUM(SHORTDURATIONCOUNT) "
		+ "AS GRANDSHORTDURATIONCOUNT, SUM(BUSYCOUNT)     "
		+ "     AS GRANDBUSYCOUNT, SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT, SUM(DURATION)                "
		+ "AS GRANDDURATION, SUM(COST)               AS GRANDCOST FROM(");
    
    /**
     * Appended straight after each direction's where clause and begins with AND. The clause text
     * from CallListFilterSelectorNuxt therefore has to contain a WHERE with at least one condition
     * already.
     */
    private static final StringBuilder WHERE_GSM_NOT_IN = new StringBuilder(" AND SOURCEID NOT IN (SELECT ID FROM Pbxs WHERE TYPE=-1) ");

    
    /**
     * Runs one page of the summary query and maps each row. In show-detail mode a row is a port,
     * so only trunk is filled and the group link fields stay null. Otherwise trunkGroup and action
     * carry values built from the group number, or a disabled entry when the name is '-'. The
     * descriptive fields are read only when hidden is false, because only then does the SQL select
     * them.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(CallListReportNuxtRequest request, boolean hidden, Integer showDetail) {
        StringBuilder query = reportQueryBuilder(request, hidden, showDetail);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            // getObject is checked first because getInt returns 0 for SQL NULL; a leg with no
            // group number keeps null here instead of 0.
            Integer portGroupNo = showDetail == 1 ? null : rs.getObject("PORTGROUPNO") == null ? null : rs.getInt("PORTGROUPNO");
            String portName = showDetail == 1 ? null : rs.getObject("PORTGROUPNAME") == null ? null : rs.getString("PORTGROUPNAME");
            // The SQL writes '-' when the LEFT JOIN finds no port group, so such rows get disabled
            // actions without link values.
            boolean isnullPortName = Objects.nonNull(portName) && portName.equals("-");
            // trunk reads PORTNO, which exists only in the show-detail result.
            return PortGroupsReportEntity.builder()
                    .trunkGroup(showDetail != 1 ? isnullPortName ? ActionableData.builder().text(portName).disabled(true).build() : ActionableData.builder()
                            .text(portName)
                            .values(ReportUtility.buildActionableDataValue("trunk-gateway-groups", "trunkGroups", portGroupNo))
                            .build() : null)
                    .trunk(showDetail == 1 ? rs.getString("PORTNO") : null)
                    .areaCode(hidden ? null : rs.getString("AREACODE"))
                    .location(hidden ? null : rs.getString("LOCATION"))
                    .tariffGroup(hidden ? null : rs.getString("TARIFFGROUP"))
                    .pbx(hidden ? null : rs.getString("PBX"))
                    .legCount(rs.getInt("LEGCOUNT"))
                    .callCount(rs.getInt("CALLCOUNT"))
                    .answeredCount(rs.getInt("ANSWEREDCOUNT"))
                    .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                    .avgAnsweredDuration(rs.getFloat("AVGANSWEREDDURATION"))
                    .unansweredCount(rs.getInt("UNANSWEREDCOUNT"))
                    .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                    .avgUnansweredDuration(rs.getFloat("AVGUNANSWEREDDURATION"))
                    .userMissedCount(rs.getInt("USERMISSEDCOUNT"))
                    .userMissedRatio(rs.getDouble("USERMISSEDRATIO"))
                    .shortDurationCount(rs.getInt("SHORTDURATIONCOUNT"))
                    .shortDurationRatio(rs.getDouble("SHORTDURATIONRATIO"))
                    .busyCount(rs.getInt("BUSYCOUNT"))
                    .busyRatio(rs.getDouble("BUSYRATIO"))
                    .faultCount(rs.getInt("FAULTCOUNT"))
                    .faultRatio(rs.getDouble("FAULTRATIO"))
                    .duration(rs.getInt("DURATION"))
                    .avgDuration(rs.getFloat("AVGDURATION"))
                    .cost(rs.getFloat("COST"))
                    .avgCost(rs.getFloat("AVGCOST"))
                    .action(showDetail != 1 ? isnullPortName ? ActionableData.builder().text("").disabled(true).build() : ActionableData.builder()
                            .text("")
                            .values(ReportUtility.buildActionableDataValue("trunk-gateway-groups", "trunkGroups", portGroupNo))
                            .build() : null)
                    .build();
        });
    }

    @Override
    public List<PortGroupsReportEntity> getTrunkDetailList(CallListReportNuxtRequest request, boolean hidden, Integer showDetail) {
        StringBuilder query = reportDetailQueryBuilder(request, hidden, showDetail);
        // Value for the @limit placeholder. With no row count in the request it is 5, which keeps
        // four details per group and folds the rest into 'DIGER'.
        Object limit = Objects.nonNull(request.getRow()) ? request.getRow() : 5;
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            Integer portGroupNo = showDetail == 1 ? null : rs.getObject("PORTGROUPNO") == null ? null : rs.getInt("PORTGROUPNO");
            String portName = showDetail == 1 ? null : rs.getObject("PORTGROUPNAME") == null ? null : rs.getString("PORTGROUPNAME");
            boolean isnullPortName = Objects.nonNull(portName) && portName.equals("-");
            return PortGroupsReportEntity.builder()
                    .trunkGroup(showDetail != 1 ? isnullPortName ? ActionableData.builder().text(portName).disabled(true).build() : ActionableData.builder()
                            .text(portName)
                            .values(ReportUtility.buildActionableDataValue("trunk-gateway-groups", "trunkGroups", portGroupNo))
                            .build() : null)
                    .trunk(showDetail == 1 ? rs.getString("PORTNO") : null)
                    .areaCode(hidden ? null : rs.getString("AREACODE"))
                    .location(hidden ? null : rs.getString("LOCATION"))
                    .tariffGroup(hidden ? null : rs.getString("TARIFFGROUP"))
                    .pbx(hidden ? null : rs.getString("PBX"))
                    .legCount(rs.getInt("LEGCOUNT"))
                    .callCount(rs.getInt("CALLCOUNT"))
                    .detail(rs.getString("DETAIL"))
                    .answeredCount(rs.getInt("ANSWEREDCOUNT"))
                    .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                    .avgAnsweredDuration(rs.getFloat("AVGANSWEREDDURATION"))
                    .unansweredCount(rs.getInt("UNANSWEREDCOUNT"))
                    .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                    .avgUnansweredDuration(rs.getFloat("AVGUNANSWEREDDURATION"))
                    .userMissedCount(rs.getInt("USERMISSEDCOUNT"))
                    .userMissedRatio(rs.getDouble("USERMISSEDRATIO"))
                    .shortDurationCount(rs.getInt("SHORTDURATIONCOUNT"))
                    .shortDurationRatio(rs.getDouble("SHORTDURATIONRATIO"))
                    .busyCount(rs.getInt("BUSYCOUNT"))
                    .busyRatio(rs.getDouble("BUSYRATIO"))
                    .faultCount(rs.getInt("FAULTCOUNT"))
                    .faultRatio(rs.getDouble("FAULTRATIO"))
                    .duration(rs.getInt("DURATION"))
                    .avgDuration(rs.getFloat("AVGDURATION"))
                    .cost(rs.getFloat("COST"))
                    .avgCost(rs.getFloat("AVGCOST"))
                    .legCountDetail(rs.getInt("LEGCOUNTDETAIL"))
                    .callCountDetail(rs.getInt("CALLCOUNTDETAIL"))
                    .answeredCountDetail(rs.getInt("ANSWEREDCOUNTDETAIL"))
                    .answeredRatioDetail(rs.getDouble("ANSWEREDRATIODETAIL"))
                    .avgAnsweredDurationDetail(rs.getFloat("AVGANSWEREDDURATIONDETAIL"))
                    .unansweredCountDetail(rs.getInt("UNANSWEREDCOUNTDETAIL"))
                    .unansweredRatioDetail(rs.getDouble("UNANSWEREDRATIODETAIL"))
                    .avgUnansweredDurationDetail(rs.getFloat("AVGUNANSWEREDDURATIONDETAIL"))
                    .userMissedCountDetail(rs.getInt("USERMISSEDCOUNTDETAIL"))
                    .userMissedRatioDetail(rs.getDouble("USERMISSEDRATIODETAIL"))
                    .shortDurationCountDetail(rs.getInt("SHORTDURATIONCOUNTDETAIL"))
                    .shortDurationRatioDetail(rs.getDouble("SHORTDURATIONRATIODETAIL"))
                    .busyCountDetail(rs.getInt("BUSYCOUNTDETAIL"))
                    .busyRatioDetail(rs.getDouble("BUSYRATIODETAIL"))
                    .faultCountDetail(rs.getInt("FAULTCOUNTDETAIL"))
                    .faultRatioDetail(rs.getDouble("FAULTRATIODETAIL"))
                    .durationDetail(rs.getInt("DURATIONDETAIL"))
                    .avgDurationDetail(rs.getFloat("AVGDURATIONDETAIL"))
                    .costDetail(rs.getFloat("COSTDETAIL"))
                    .avgCostDetail(rs.getFloat("AVGCOSTDETAIL"))
                    .grandTotalCallCount(rs.getLong("GRANDTOTALCALLCOUNT"))
                    .grandTotalLegCount(rs.getLong("GRANDTOTALLEGCOUNT"))
                    .grandTotalAnsweredCount(rs.getInt("GRANDTOTALANSWEREDCOUNT"))
                    .grandTotalAvgAnsweredCall(rs.getDouble("GRANDTOTALAVGANSWEREDDURATION"))
                    .grandTotalMissedCount(rs.getInt("GRANDTOTALUNANSWEREDCOUNT"))
                    .grandTotalUnansweredCount(rs.getInt("GRANDTOTALUSERMISSEDCOUNT"))
                    .grandTotalAvgUnansweredTime(rs.getDouble("GRANDTOTALAVGUNANSWEREDDURATION"))
                    .grandTotalShortDuration(rs.getInt("GRANDTOTALSHORTDURATION"))
                    .grandTotalBusyCount(rs.getInt("GRANDTOTALBUSYCOUNT"))
                    .grandTotalFaultCount(rs.getInt("GRANDTOTALFAULTCOUNT"))
                    .grandTotalDuration(rs.getLong("GRANDTOTALDURATION"))
                    .grandTotalCost(rs.getString("GRANDTOTALCOST"))
                    .grandTotalAvgCost(rs.getString("GRANDTOTALAVGCOST"))
                    .grandTotalAvgDuration(rs.getLong("GRANDTOTALAVGDURATION"))
                    .rCount(rs.getLong("RCOUNT"))
                    .denseRank(rs.getInt("DENSERANK"))
                    .distinctCount(rs.getInt("DISTINCTCOUNT"))
                    .action(showDetail != 1 ? isnullPortName ? ActionableData.builder().text("").disabled(true).build() : ActionableData.builder()
                            .text("")
                            .values(ReportUtility.buildActionableDataValue("trunk-gateway-groups", "trunkGroups", portGroupNo))
                            .build() : null)
                    .build();
        }, limit);
    }

    /**
     * Runs the count query and maps its single row. The aggregate has no GROUP BY, so a row comes
     * back even when no legs match: RCOUNT is 0 and the sums are NULL. getLong, getInt, getFloat
     * and getDouble read those NULLs as 0, and getString reads them as null.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request, boolean hidden, Integer showDetail) {
        StringBuilder query = reportCountQueryBuilder(request, hidden, showDetail);
        // queryForObject needs exactly one row, which the ungrouped aggregate supplies.
        return jdbcTemplate.queryForObject(
                query.toString(),
                (rs, rowNum) -> CountsOfReports.builder()
                        .rCount(rs.getLong("RCOUNT"))
                        .legCount(rs.getLong("GRANDLEGCOUNT"))
                        .callCount(rs.getLong("GRANDCALLCOUNT"))
                        .answeredCallCount(rs.getInt("GRANDANSWEREDCOUNT"))
                        .answeredCallRatio(rs.getFloat("GRANDANSWEREDRATIO"))
                        .answer10CallSum(rs.getDouble("GRANDAVGANSWEREDDURATION"))
                        .unansweredCallCount(rs.getLong("GRANDUNANSWEREDCOUNT"))
                        .unansweredCallRatio(rs.getFloat("GRANDUNANSWEREDRATIO"))
                        .averageUnansweredTimeSum(rs.getDouble("GRANDAVGUNANSWEREDDURATION"))
                        .missedCount(rs.getInt("GRANDUSERMISSEDCOUNT"))
                        .missedCallRatio(rs.getFloat("GRANDUSERMISSEDRATIO"))
                        .shortDurationCount(rs.getLong("GRANDSHORTDURATIONCOUNT"))
                        .shortDurationRatio(rs.getFloat("GRANDSHORTDURATIONRATIO"))
                        .busyCount(rs.getString("GRANDBUSYCOUNT"))
                        .busyRatio(rs.getFloat("GRANDBUSYRATIO"))
                        .faultCounts(rs.getString("GRANDFAULTCOUNT"))
                        .faultRatio(rs.getFloat("GRANDFAULTRATIO"))
                        .duration(rs.getLong("GRANDDURATION"))
                        .avgDuration(rs.getFloat("GRANDAVGDURATION"))
                        .cost(rs.getDouble("GRANDCOST"))
                        .avgCost(rs.getDouble("GRANDAVGCOST"))
                        .build()
        );
    }
    
    /**
     * Assembles the summary query: SELECT * FROM ( ratio layer FROM ( grouping layer FROM ( leg
     * query ) A GROUP BY ) B ) C. The min/max filter, ORDER BY and OFFSET/FETCH paging follow.
     * showDetail picks the port or group fragments, and hidden picks whether the descriptive
     * columns and joins are added. The closing ternaries must group by the same columns the
     * opening selected.
     */
    private StringBuilder reportQueryBuilder(CallListReportNuxtRequest request, boolean hidden, Integer showDetail) {
        // Create Where Clauses
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // The sort name may start with '-' for descending. The stripped name selects the column,
        // and the sort methods read the original name to choose DESC or ASC, so '-callCount' gives
        // CALLCOUNT DESC.
        String tempSort = request.getSort();
        if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
        	tempSort = request.getSort().substring(1);
        } 
        // Page size for FETCH NEXT, derived by ReportHelper from the per-page setting and the
        // request's top value.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        // Build Query
        StringBuilder query = new StringBuilder();
        // Opens the outer wrapper and the ratio and grouping layers; the direction branch below
        // has to close them with a QUERY_END variant.
        query.append(SELECT_FROM)
                .append(SELECT).append(showDetail == 1 ? QUERY_BEGIN_SHOW_DETAIL : QUERY_BEGIN).append(hidden ? "" : QUERY_BEGIN_INFO).append(QUERY_BEGIN_CONT);
       // Each case appends the leg query for its direction, followed by the same closing, filter,
       // sort and paging tail. A direction other than 0, 1 or 2 matches no case, so nothing is
       // appended beyond this prefix.
       switch (request.getDirection()) {
        // ALL stacks outgoing and incoming legs with UNION ALL, which keeps every leg, so a
        // group's totals include both directions. Each branch gets its own where clause and its
        // own Pbxs exclusion.
        case ALL: {
            query.append(SELECT).append(showDetail == 1 ? "" : OUTGOING_QUERY).append(hidden ? "" :  OUTGOING_QUERY_HIDDEN)
            .append(showDetail == 1 ? OUTGOING_QUERY_INNER_SHOW_DETAIL : OUTGOING_QUERY_INNER).append(hidden ? "" :  HIDDEN_COLUMN_JOIN)
                    .append(clauses.getOutgoing())
                    .append(WHERE_GSM_NOT_IN)
                    .append(UNION)
                    .append(SELECT).append(showDetail == 1 ? "" : INCOMING_QUERY).append(hidden ? "" : INCOMING_QUERY_HIDDEN)
                    .append(showDetail == 1 ? INCOMING_QUERY_INNER_SHOW_DETAIL : INCOMING_QUERY_INNER)
                    .append(hidden ? "" : HIDDEN_COLUMN_JOIN)
                    .append(clauses.getIncoming())
                    .append(WHERE_GSM_NOT_IN)
                    .append(showDetail == 1 ? 
                            (hidden ? QUERY_END_SHOW_DETAIL : QUERY_END_SHOW_DETAIL_HIDDEN) : 
                            	(hidden ? QUERY_END : QUERY_END_HIDDEN))
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(ORDER_BY)
                    .append(setOrderAndSort(request, tempSort, showDetail, hidden))
                    .append(" OFFSET ")
                    .append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ")
                    .append(count)
                    .append(" ROWS ONLY");
            break;
        }
        // Outgoing legs only, with the same tail as ALL.
        case OUTGOING: {
            query.append(SELECT).append(showDetail == 1 ? "" : OUTGOING_QUERY).append(hidden ? "" : OUTGOING_QUERY_HIDDEN)
            .append(showDetail == 1 ? OUTGOING_QUERY_INNER_SHOW_DETAIL : OUTGOING_QUERY_INNER).append(hidden ?  "" : HIDDEN_COLUMN_JOIN)
                    .append(clauses.getOutgoing())
                    .append(WHERE_GSM_NOT_IN)
                    .append(showDetail == 1 ? (hidden ? QUERY_END_SHOW_DETAIL : QUERY_END_SHOW_DETAIL_HIDDEN) : 
                    	(hidden ? QUERY_END : QUERY_END_HIDDEN))
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(ORDER_BY)
                    .append(setOrderAndSort(request, tempSort, showDetail, hidden))
                    .append(" OFFSET ")
                    .append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ")
                    .append(count)
                    .append(" ROWS ONLY");
            break;
        }
        // Incoming legs only, using the incoming where clause.
        case INCOMING: {
            query.append(SELECT).append(showDetail == 1 ? "" : INCOMING_QUERY).append(hidden ? "" : INCOMING_QUERY_HIDDEN)
            .append(showDetail == 1 ? INCOMING_QUERY_INNER_SHOW_DETAIL : INCOMING_QUERY_INNER)
            .append(hidden ? "" : HIDDEN_COLUMN_JOIN)
                    .append(clauses.getIncoming())
                    .append(WHERE_GSM_NOT_IN)
                    .append(showDetail == 1 ? 
                            (hidden ? QUERY_END_SHOW_DETAIL : QUERY_END_SHOW_DETAIL_HIDDEN) : 
                            	(hidden ? QUERY_END : QUERY_END_HIDDEN))
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(ORDER_BY)
                    .append(setOrderAndSort(request, tempSort, showDetail, hidden))
                    .append(" OFFSET ")
                    .append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ")
                    .append(count)
                    .append(" ROWS ONLY");
            break;
        }
        }

        // Logs the finished SQL at debug level.
        getLogger().debug("QUERY:: " + query);

        return query;
    }
    
    private StringBuilder reportDetailQueryBuilder(CallListReportNuxtRequest request, boolean hidden,
			Integer showDetail) {
        // Create Where Clauses
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        String tempSort = request.getSort();
        if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
        	tempSort = request.getSort().substring(1);
        } 
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        // Build Query
        StringBuilder query = new StringBuilder();
        
        // The ? is bound to the limit argument that getTrunkDetailList passes to
        // jdbcTemplate.query, so the logged SQL shows ? rather than the number. The semicolon ends
        // the DECLARE before the SELECT that follows.
        query.append(DECLARE).append("?").append("; ");
        // When hidden is false, QUERY_BEGIN_INFO is added twice. One copy goes into the merge
        // select inside GRAND_TOTAL_BEGIN and one into the DISTINCT layer, so the descriptive
        // columns reach every layer that groups on them.
        query.append(SELECT_FROM_RCOUNT)
                .append(GRAND_TOTAL_BEGIN)
                .append(hidden ? "" : QUERY_BEGIN_INFO)
                .append(GRAND_TOTAL_INNER_SUM)
                .append(QUERY_WITH_DETAIL)
                .append(QUERY_WITH_DETAIL_INNER)
                .append(QUERY_WITH_DETAIL_INNER2)
                .append(hidden ? "" : QUERY_BEGIN_INFO)
                .append(QUERY_WITH_DETAIL_INNER3);
       switch (request.getDirection()) {
        // getRowDetailColumnName is inserted just before OUTGOING_QUERY_INNER in the select list.
        // The outer layers read a column named DETAIL, so the fragment it returns has to supply
        // that column. getRowDetailTableJoin adds the join the detail column needs, ahead of the
        // where clause. HIDDEN_COLUMN_JOIN is added whatever the value of hidden.
        case ALL: {
            query.append(SELECT).append(OUTGOING_QUERY).append(hidden ? "" :  OUTGOING_QUERY_HIDDEN)
            .append(TrunkGroupReportsUtility.getRowDetailColumnName(request))
            .append(OUTGOING_QUERY_INNER)
            .append(HIDDEN_COLUMN_JOIN)
            .append(TrunkGroupReportsUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing())
                    .append(WHERE_GSM_NOT_IN)
                    .append(UNION)
                    .append(SELECT).append(INCOMING_QUERY).append(hidden ? "" : INCOMING_QUERY_HIDDEN)
                    .append(TrunkGroupReportsUtility.getRowDetailColumnName(request))
                    .append(INCOMING_QUERY_INNER)
                    .append(HIDDEN_COLUMN_JOIN)
                    .append(TrunkGroupReportsUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming())
                    .append(WHERE_GSM_NOT_IN)
                    .append(hidden ? GROUP_BY_DETAIL : GROUP_BY_DETAIL_HIDDEN)
                    .append(GROUP_BY_DETAIL_CONTINUE)
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(" )G ")
                    .append(ORDER_BY)
                    .append(setOrderAndSortDetails(request, tempSort, showDetail, hidden))
                    .append(" OFFSET ")
                    .append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ")
                    .append(count)
                    .append(" ROWS ONLY");
            break;
        }
        // Outgoing-only detail query; the closing, filter, ) G wrapper and paging match the ALL
        // case.
        case OUTGOING: {
            query.append(SELECT).append(OUTGOING_QUERY).append(hidden ? "" : OUTGOING_QUERY_HIDDEN)
            .append(TrunkGroupReportsUtility.getRowDetailColumnName(request))
            .append(OUTGOING_QUERY_INNER)
            .append(HIDDEN_COLUMN_JOIN)
            .append(TrunkGroupReportsUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing())
                    .append(WHERE_GSM_NOT_IN)
                    .append(hidden ? GROUP_BY_DETAIL : GROUP_BY_DETAIL_HIDDEN)
                    .append(GROUP_BY_DETAIL_CONTINUE)
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(" )G ")
                    .append(ORDER_BY)
                    .append(setOrderAndSortDetails(request, tempSort, showDetail, hidden))
                    .append(" OFFSET ")
                    .append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ")
                    .append(count)
                    .append(" ROWS ONLY");
            break;
        }
        // Incoming-only detail query, with the same tail as the other cases.
        case INCOMING: {
            query.append(SELECT).append(INCOMING_QUERY).append(hidden ? "" : INCOMING_QUERY_HIDDEN)
            .append(TrunkGroupReportsUtility.getRowDetailColumnName(request))
            .append(INCOMING_QUERY_INNER)
            .append(HIDDEN_COLUMN_JOIN)
            .append(TrunkGroupReportsUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming())
                    .append(WHERE_GSM_NOT_IN)
                    .append(hidden ? GROUP_BY_DETAIL : GROUP_BY_DETAIL_HIDDEN)
                    .append(GROUP_BY_DETAIL_CONTINUE)
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(" )G ")
                    .append(ORDER_BY)
            .append(setOrderAndSortDetails(request, tempSort, showDetail, hidden))
                    .append(" OFFSET ")
                    .append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ")
                    .append(count)
                    .append(" ROWS ONLY");
            break;
        }
        }

        getLogger().debug("QUERY:: " + query);

        return query;
	}
	
	/**
	 * Assembles the count query. COUNT_QUERY_BEGIN wraps the same summary body as
	 * reportQueryBuilder, but without the SELECT * FROM ( wrapper, ORDER BY and paging. Its ) C
	 * therefore closes the aggregate's inner FROM(, and the totals cover every filtered row rather
	 * than one page. The trailing ) D closes the aggregate select.
	 */
	private StringBuilder reportCountQueryBuilder(CallListReportNuxtRequest request, boolean hidden, Integer showDetail) {
        // Create Where Clauses
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // Build Query
        StringBuilder query = new StringBuilder();
        query.append(COUNT_QUERY_BEGIN).append(SELECT).append(showDetail == 1 ? QUERY_BEGIN_SHOW_DETAIL : QUERY_BEGIN).append(hidden ? "" : QUERY_BEGIN_INFO).append(QUERY_BEGIN_CONT);
       // The direction cases match reportQueryBuilder fragment for fragment, so RCOUNT and the
       // totals cover the same rows the summary list pages through.
       switch (request.getDirection()) {
        case ALL: {
            query.append(SELECT).append(showDetail == 1 ? "" : OUTGOING_QUERY).append(hidden ? "" :  OUTGOING_QUERY_HIDDEN)
            .append(showDetail == 1 ? OUTGOING_QUERY_INNER_SHOW_DETAIL : OUTGOING_QUERY_INNER)
            .append(hidden ? "" :  HIDDEN_COLUMN_JOIN)
                    .append(clauses.getOutgoing())
                    .append(WHERE_GSM_NOT_IN)
                     .append(UNION)
                    .append(SELECT).append(showDetail == 1 ? "" : INCOMING_QUERY).append(hidden ? "" : INCOMING_QUERY_HIDDEN)
                    .append(showDetail == 1 ? INCOMING_QUERY_INNER_SHOW_DETAIL : INCOMING_QUERY_INNER)
                    .append(hidden ? "" : HIDDEN_COLUMN_JOIN)
                    .append(clauses.getIncoming())
                    .append(WHERE_GSM_NOT_IN)
                    .append(showDetail == 1 ? 
                            (hidden ? QUERY_END_SHOW_DETAIL : QUERY_END_SHOW_DETAIL_HIDDEN) : 
                            	(hidden ? QUERY_END : QUERY_END_HIDDEN))
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(" )D");
            break;
        }
        case OUTGOING: {
            query.append(SELECT).append(showDetail == 1 ? "" : OUTGOING_QUERY).append(hidden ?  "" : OUTGOING_QUERY_HIDDEN)
            .append(showDetail == 1 ? OUTGOING_QUERY_INNER_SHOW_DETAIL : OUTGOING_QUERY_INNER).append(hidden ?  "" : HIDDEN_COLUMN_JOIN)
                    .append(clauses.getOutgoing())
                    .append(WHERE_GSM_NOT_IN)
                    .append(showDetail == 1 ? 
                            (hidden ? QUERY_END_SHOW_DETAIL : QUERY_END_SHOW_DETAIL_HIDDEN) : 
                            	(hidden ? QUERY_END : QUERY_END_HIDDEN))
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(" )D");
            break;
        }
        case INCOMING: {
            query.append(SELECT).append(showDetail == 1 ? "" : INCOMING_QUERY).append(hidden ? "" : INCOMING_QUERY_HIDDEN)
            .append(showDetail == 1 ? INCOMING_QUERY_INNER_SHOW_DETAIL : INCOMING_QUERY_INNER)
            .append(hidden ? "" : HIDDEN_COLUMN_JOIN)
                    .append(clauses.getIncoming())
                    .append(WHERE_GSM_NOT_IN)
                    .append(showDetail == 1 ? 
                            (hidden ? QUERY_END_SHOW_DETAIL : QUERY_END_SHOW_DETAIL_HIDDEN) : 
                            	(hidden ? QUERY_END : QUERY_END_HIDDEN))
                    .append(TrunkGroupReportsUtility.unitMinMaxValueFilterWhereClause(request))
                    .append(" )D");
            break;
        }
        }

        getLogger().debug("QUERY:: " + query);
        return query;
    }
    
	/**
	 * Maps the sort name to an ORDER BY key for the summary query. Only the fixed column names in
	 * this switch reach the SQL, and the direction comes from the '-' prefix of the original sort
	 * string.
	 */
	private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort, Integer showDetail, boolean hidden) {
		StringBuilder orderKey = new StringBuilder();
		switch(sort) {
		// In show-detail mode the trunk group column holds the port label, so PORTNO is the sort
		// column.
		case "trunkGroup": 
			orderKey.append(showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "location":
			// The descriptive columns are missing when hidden is true, so sorting by them falls
			// back to the port label or group name.
			orderKey.append(hidden ? (showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ") : " LOCATION ").
			append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "areaCode":
			orderKey.append(hidden ? (showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ") : " AREACODE ").
			append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "tariffGroup":
			orderKey.append(hidden ? (showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ") : " TARIFFGROUP ").
			append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "pbx":
			orderKey.append(hidden ? (showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ") : " PBX ").
			append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "legCount":
			// The measure sorts use the column names produced by the grouping and ratio layers.
			orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "callCount":
			orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "answeredCount":
			orderKey.append(" ANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		// Request names for ratios and averages are plural, for example answeredRatios, while the
		// matching SQL columns are singular.
		case "answeredRatios":
			orderKey.append(" ANSWEREDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "avgAnsweredDurations":
			orderKey.append(" AVGANSWEREDDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "unansweredCount":
			orderKey.append(" UNANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "unansweredRatios":
			orderKey.append(" UNANSWEREDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "avgUnansweredDurations":
			orderKey.append(" AVGUNANSWEREDDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "userMissedCount":
			orderKey.append(" USERMISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "userMissedRatios":
			orderKey.append(" USERMISSEDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "shortDurationCount":
			orderKey.append(" SHORTDURATIONCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "shortDurationRatios":
			orderKey.append(" SHORTDURATIONRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "busyCount":
			orderKey.append(" BUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "busyRatios":
			orderKey.append(" BUSYRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "faultCount":
			orderKey.append(" FAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "faultRatios":
			orderKey.append(" FAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "durations":
			orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "avgDurations":
			orderKey.append(" AVGDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
        // costValue and averageCost map to COST and AVGCOST.
        case "costValue":
			orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
        case "averageCost":
			orderKey.append(" AVGCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
        default:
        	// An unknown sort name orders by the port label or group name, ascending.
        	orderKey.append(showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ").append("asc");
		}
		return orderKey;
	}
	
	/**
	 * Detail-query counterpart of setOrderAndSort. The first key orders by a group-level value
	 * that repeats on all of a group's rows, and the second key orders rows inside a group. For
	 * detail kinds in subDetailsByNumberRanges the second key is DETAIL ascending. Otherwise a
	 * measure sort adds the matching detail column in the same direction, while the label sorts
	 * add no second key.
	 */
	private StringBuilder setOrderAndSortDetails(CallListReportNuxtRequest request, String sort, Integer showDetail, boolean hidden) {
		StringBuilder orderKey = new StringBuilder();
		// Detail kinds whose rows inside a group are ordered by the DETAIL value itself rather
		// than by a measure.
		List<String> subDetailsByNumberRanges = List.of("duration", "ringDuration", "totalDuration");
		switch(sort) {
		case "trunkGroup": 
			orderKey.append(showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			// A matching detail kind adds DETAIL ascending, whatever the direction of the first
			// key.
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			}
			break;
		case "location":
			orderKey.append(hidden ? (showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ") : " LOCATION ").
			append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			}
			break;
		case "areaCode":
			orderKey.append(hidden ? (showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ") : " AREACODE ").
			append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			}
			break;
		case "tariffGroup":
			orderKey.append(hidden ? (showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ") : " TARIFFGROUP ").
			append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			}
			break;
		case "pbx":
			orderKey.append(hidden ? (showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ") : " PBX ").
			append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			}
			break;
		case "legCount":
			// With detail 'duration' and sort '-legCount', the key is LEGCOUNT DESC, DETAIL. With
			// any other detail kind it is LEGCOUNT DESC, LEGCOUNTDETAIL DESC.
			orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				orderKey.append(", LEGCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "callCount":
			orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				orderKey.append(", CALLCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "answeredCount":
			orderKey.append(" ANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				orderKey.append(", ANSWEREDCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "answeredRatios":
			orderKey.append(" ANSWEREDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				orderKey.append(", ANSWEREDRATIODETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "avgAnsweredDurations":
			orderKey.append(" AVGANSWEREDDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				orderKey.append(", AVGANSWEREDDURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "unansweredCount":
			orderKey.append(" UNANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				orderKey.append(", UNANSWEREDCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "unansweredRatios":
			orderKey.append(" UNANSWEREDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				orderKey.append(", UNANSWEREDRATIODETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "avgUnansweredDurations":
			orderKey.append(" AVGUNANSWEREDDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", AVGUNANSWEREDDURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "userMissedCount":
			orderKey.append(" USERMISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", USERMISSEDCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "userMissedRatios":
			orderKey.append(" USERMISSEDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", USERMISSEDRATIODETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "shortDurationCount":
			orderKey.append(" SHORTDURATIONCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", SHORTDURATIONCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "shortDurationRatios":
			orderKey.append(" SHORTDURATIONRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", SHORTDURATIONRATIODETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "busyCount":
			orderKey.append(" BUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", BUSYCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "busyRatios":
			orderKey.append(" BUSYRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", BUSYRATIODETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "faultCount":
			orderKey.append(" FAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", FAULTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "faultRatios":
			orderKey.append(" FAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", FAULTRATIODETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "durations":
			orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", DURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
		case "avgDurations":
			orderKey.append(" AVGDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", AVGDURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
        case "costValue":
			orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", COSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
        case "averageCost":
			orderKey.append(" AVGCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
			orderKey.append(", AVGCOSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			}
			break;
        default:
        	// The default sort is the label ascending, with DETAIL as the second key for the range
        	// detail kinds.
        	orderKey.append(showDetail == 1 ? " PORTNO " : " PORTGROUPNAME ").append(" ASC ");
        	if(subDetailsByNumberRanges.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
        		orderKey.append(", DETAIL ");
        	}
		}
		return orderKey;
	}
    
    /**
     * Spring supplies the JdbcTemplate through this constructor, the only one the class declares.
     */
    public DetailedGatewayGroupCallRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
