/*
 * Builds and runs a SQL Server report of call legs grouped per person and per hunt group, and
 * returns either one page of rows or a single row of grand totals. Both queries share one
 * pipeline. A DATA common table expression unions incoming and receiver-side internal legs, and
 * optionally outgoing and starter-side internal legs. It then sums them per person, group and
 * type, folds rows at and past @limit into one 'DIGER' row, and adds per-person overall totals. A
 * DENSE_RANK over the chosen sort gives every person one rank, which drives paging in getCallList
 * and the person count in getTotal.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleePersonListRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository bean; its one dependency, the JdbcTemplate, comes in through the constructor
 * at the end of the class.
 */
@Repository
public class HuntCalleePersonListRepository implements IHuntCalleePersonListRepository, LoggerSupport {

	/**
	 * Set only by the constructor and used by both public queries.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * UNION ALL keeps identical leg rows, each of which must be counted once; a plain UNION would
	 * merge them before the sums. Like every StringBuilder field here, it is only read by append
	 * calls and never changed, so each built query starts from the same fixed text.
	 */
	private final StringBuilder union = new StringBuilder(" UNION ALL ");
	private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");
	/**
	 * Names the common table expression DATA; its closing parenthesis is the last one in
	 * closeSelect, and both the page query and the total query read it through selectOutput.
	 */
	private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");
	/**
	 * Produces one row per incoming call leg. When HUNTGROUPID equals the leg's own user,
	 * PERSONNEL is '0Unanswered' and every user detail column is '0'; otherwise PERSONNEL is first
	 * name, '-' and user id, with a missing first name replaced by a space. A leg counts as hunt
	 * group only when HUNTGROUPID is non-null, non-zero and that user has USERTYPE 2; it then gets
	 * the group's first name and '2HUNT-GROUP', while other legs get 'NON-HUNT-GROUP',
	 * '1NON-HUNT-GROUP' and '0' hunt details. Counts fill the external and total columns; internal
	 * columns stay 0.
	 */
	private final StringBuilder innerSelectForIncoming =
		new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) END PERSONNEL, "
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' ELSE " +
			" (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) END AS HUNTGROUP, " +
			" CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' ELSE '1NON-HUNT-GROUP' END" +
			"                                       HUNTTYPE,"
			+ " 1        AS LEGCOUNT,"
			+ " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED,"
			+ " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END SHORTDURATIONCOUNT,"
			+ " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  FAULTCOUNT,"
			+ " DURATION,"
			+ " 0        AS INTERNALLEGCOUNT,"
			+ " 0        AS INTERNALANSWERED,"
			+ " 0        AS INTERNALSHORTDURATIONCOUNT,"
			+ " 0        AS INTERNALFAULTCOUNT,"
			+ " 0        AS INTERNALDURATION,"
			+ " 1        AS TOTALLEGCOUNT,"
			+ " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED,"
			+ " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT,"
			+ " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  TOTALFAULTCOUNT,"
			+ " DURATION AS TOTALDURATION,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, "
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID,"
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hu.EMPLOYEERECORDNUMBER END HUNTEMPLOYEERECORDNUMBER, "
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hu.TITLE END "
			+ " HUNTTITLE,"
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hd.DEPARTMENTNAME END "
			+ " HUNTDEPARTMENTNAME,"
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hs.SITENAME END "
			+ " HUNTSITENAME, "
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hc.COMPANYNAME END "
			+ " HUNTCOMPANYNAME, "
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hd.DEPARTMENTID END "
			+ " HUNTDEPARTMENTID, "
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hs.SITEID END "
			+ " HUNTSITEID,"
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hc.COMPANYID END "
			+ " HUNTCOMPANYID"
			+ " FROM Incomingcalls ic"
			+ " LEFT JOIN Users u ON u.USERID = ic.USERID "
			+ " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID "
			+ " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID "
			+ " LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID "
			+ " LEFT JOIN Users hu ON hu.USERID = ic.HUNTGROUPID "
			+ " LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID "
			+ " LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID "
			+ " LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");

	/**
	 * Produces one row per outgoing call leg, using the same PERSONNEL rule as the incoming
	 * select. Every outgoing leg is labelled HUNTGROUP 'OUTGOING' and HUNTTYPE '0OUTGOING', and
	 * all hunt detail columns are the literal '0'. Per-leg flags work as follows: ANSWERED is 1
	 * for answer code 10, SHORTDURATIONCOUNT is 1 for answer code 30 with ISFAULT 0, and
	 * FAULTCOUNT is 1 for ISFAULT 1. Each flag is copied into the matching TOTAL column, while the
	 * internal columns are 0.
	 */
	private final StringBuilder innerSelectForOutgoing =
		new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) END PERSONNEL,"
			+ " 'OUTGOING' AS HUNTGROUP,"
			+ " '0OUTGOING' AS HUNTTYPE,"
			+ " 1          AS LEGCOUNT,"
			+ " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED,"
			+ " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END SHORTDURATIONCOUNT,"
			+ " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  FAULTCOUNT,"
			+ " DURATION,"
			+ " 0          AS INTERNALLEGCOUNT,"
			+ " 0        AS INTERNALANSWERED,"
			+ " 0        AS INTERNALSHORTDURATIONCOUNT,"
			+ " 0        AS INTERNALFAULTCOUNT,"
			+ " 0          AS INTERNALDURATION,"
			+ " 1          AS TOTALLEGCOUNT,"
			+ " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED,"
			+ " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT,"
			+ " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  TOTALFAULTCOUNT,"
			+ " DURATION   AS TOTALDURATION,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, "
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID,"
			+ " '0' HUNTEMPLOYEERECORDNUMBER, "
			+ " '0' HUNTTITLE,"
			+ " '0' HUNTDEPARTMENTNAME,"
			+ " '0' HUNTSITENAME,"
			+ " '0' HUNTCOMPANYNAME,"
			+ " '0' HUNTDEPARTMENTID,"
			+ " '0' HUNTSITEID,"
			+ " '0' HUNTCOMPANYID"

			+ " FROM Outgoingcalls oc"
			+ " LEFT JOIN Users u ON u.USERID = oc.USERID "
			+ " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID "
			+ " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID "
			+ " LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID "
			+ " LEFT JOIN Users hu ON hu.USERID = oc.HUNTGROUPID "
			+ " LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID "
			+ " LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID "
			+ " LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");

	/**
	 * Produces one row per internal call, seen from the user who started it (STARTERUSERID). Like
	 * outgoing legs it is labelled 'OUTGOING' and '0OUTGOING' with '0' hunt details, but its
	 * counts go to the INTERNAL and TOTAL columns while the external columns are 0. The table is
	 * read WITH (NOLOCK), so it takes no shared locks and can see uncommitted rows. The builders
	 * append it only when both internal and outgoing calls are requested.
	 */
	private final StringBuilder innerSelectForStarterInternal =
		new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) END PERSONNEL,"
			+ " 'OUTGOING' AS HUNTGROUP, " +
			" '0OUTGOING'AS HUNTTYPE, "
			+ " 0          AS LEGCOUNT,"
			+ " 0          AS ANSWERED,"
			+ " 0          AS SHORTDURATIONCOUNT,"
			+ " 0          AS FAULTCOUNT,"
			+ " 0          AS DURATION,"
			+ " 1          AS INTERNALLEGCOUNT,"
			+ " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  INTERNALANSWERED,"
			+ " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END INTERNALSHORTDURATIONCOUNT,"
			+ " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  INTERNALFAULTCOUNT,"
			+ " DURATION   AS INTERNALDURATION,"
			+ " 1          AS TOTALLEGCOUNT,"
			+ " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED,"
			+ " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT,"
			+ " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  TOTALFAULTCOUNT,"
			+ " DURATION   AS TOTALDURATION,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, "
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID," +
			" CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID," +
			" CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID," +
			" '0' HUNTEMPLOYEERECORDNUMBER, '0' HUNTTITLE, '0' HUNTDEPARTMENTNAME, '0' HUNTSITENAME,"
			+ " '0' HUNTCOMPANYNAME, '0' HUNTDEPARTMENTID, '0' HUNTSITEID, '0' HUNTCOMPANYID"

			+ " FROM Internalcalls ints WITH (NOLOCK)"
			+ " LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID "
			+ " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID "
			+ " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID "
			+ " LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID "
			+ " LEFT JOIN Users hu ON hu.USERID = ints.HUNTGROUPID "
			+ " LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID "
			+ " LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID "
			+ " LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");

	/**
	 * Produces one row per internal call, seen from the user who received it (ENDUSERID), with the
	 * same hunt-group labelling and hunt detail columns as incoming legs, keyed on
	 * inte.HUNTGROUPID. Counts go to the INTERNAL and TOTAL columns and the external columns are
	 * 0, so on any row TOTAL equals external plus internal. When the starter side is also
	 * appended, one internal call yields two rows: this one for the receiver and one for the
	 * starter.
	 */
	private final StringBuilder innerSelectForEndInternal =
		new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) END PERSONNEL, "
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' ELSE " +
			" (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) END AS HUNTGROUP, " +
			" CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' ELSE '1NON-HUNT-GROUP' END" +
			"                                         HUNTTYPE,"
			+ " 0          AS LEGCOUNT,"
			+ " 0          AS ANSWERED,"
			+ " 0          AS SHORTDURATIONCOUNT,"
			+ " 0          AS FAULTCOUNT,"
			+ " 0          AS DURATION,"
			+ " 1          AS INTERNALLEGCOUNT,"
			+ " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  INTERNALANSWERED,"
			+ " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END INTERNALSHORTDURATIONCOUNT,"
			+ " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  INTERNALFAULTCOUNT,"
			+ " DURATION   AS INTERNALDURATION,"
			+ " 1          AS TOTALLEGCOUNT,"
			+ " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED,"
			+ " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT,"
			+ " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  TOTALFAULTCOUNT,"
			+ " DURATION   AS TOTALDURATION,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, "
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID,"
			+ " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID,"
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hu.EMPLOYEERECORDNUMBER END "
			+ " HUNTEMPLOYEERECORDNUMBER, CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hu.TITLE END HUNTTITLE, CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hd.DEPARTMENTNAME END HUNTDEPARTMENTNAME, "
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hs.SITENAME END HUNTSITENAME, "
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hc.COMPANYNAME END HUNTCOMPANYNAME, CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hd.DEPARTMENTID END HUNTDEPARTMENTID, CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hs.SITEID END HUNTSITEID,"
			+ " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR  (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN '0' "
			+ " ELSE hc.COMPANYID END HUNTCOMPANYID"

			+ " FROM Internalcalls inte WITH (NOLOCK)"
			+ " LEFT JOIN Users u ON u.USERID = inte.ENDUSERID "
			+ " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID "
			+ " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID "
			+ " LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID "
			+ " LEFT JOIN Users hu ON hu.USERID = inte.HUNTGROUPID "
			+ " LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID "
			+ " LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID "
			+ " LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");

	private final StringBuilder select = new StringBuilder(" SELECT PERSONNEL, "
		+ " CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTGROUP END "
		+ "    HUNTGROUP, "
		+ " CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTTYPE END "
		+ "            HUNTTYPE, "
		+ " SUM(LEGCOUNT) LEGCOUNT, "
		+ " SUM(ANSWERED) ANSWERED, "
		+ " SUM(SHORTDURATIONCOUNT) SHORTDURATIONCOUNT, "
		+ " SUM(FAULTCOUNT) FAULTCOUNT, "
		+ " SUM(DURATION) DURATION, "
		+ " CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / SUM(ANSWERED) AS DECIMAL(19, 4)) ELSE 0 END AVGDURATION,"
		+ " SUM(INTERNALLEGCOUNT) INTERNALLEGCOUNT, "
		+ " SUM(INTERNALANSWERED) INTERNALANSWERED, "
		+ " SUM(INTERNALSHORTDURATIONCOUNT) INTERNALSHORTDURATIONCOUNT, "
		+ " SUM(INTERNALFAULTCOUNT) INTERNALFAULTCOUNT, "
		+ " SUM(INTERNALDURATION) INTERNALDURATION, "
		+ " CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / SUM(INTERNALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END INTERNALAVGDURATION,"
		+ " SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, "
		+ " SUM(TOTALANSWERED) TOTALANSWERED, "
		+ " SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT, "
		+ " SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT, "
		+ " SUM(TOTALDURATION) TOTALDURATION, "
		+ " CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / SUM(TOTALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END "
		+ " TOTALAVGDURATION,"
		+ " OVERALLLEGCOUNT, "
		+ " OVERALLANSWERED, "
		+ " OVERALLSHORTDURATIONCOUNT, "
		+ " OVERALLFAULTCOUNT, "
		+ " OVERALLDURATION, "
		+ " OVERALLAVGDURATION, "
		+ " OVERALLINTERNALLEGCOUNT, "
		+ " OVERALLINTERNALANSWERED, "
		+ " OVERALLINTERNALSHORTDURATIONCOUNT, "
		+ " OVERALLINTERNALFAULTCOUNT, "
		+ " OVERALLINTERNALDURATION, "
		+ " OVERALLINTERNALAVGDURATION, "
		+ " OVERALLTOTALLEGCOUNT,"
		+ " OVERALLTOTALANSWERED,"
		+ " OVERALLTOTALSHORTDURATIONCOUNT,"
		+ " OVERALLTOTALFAULTCOUNT,"
		+ " OVERALLTOTALDURATION,"
		+ " OVERALLTOTALAVGDURATION,"
		+ " EMPLOYEERECORDNUMBER, TITLE,"
		+ " DEPARTMENTNAME,"
		+ " SITENAME,"
		+ " COMPANYNAME,"
		+ " USERID,"
		+ " DEPARTMENTID,"
		+ " SITEID,"
		+ " COMPANYID,"
		+ " CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTEMPLOYEERECORDNUMBER END HUNTEMPLOYEERECORDNUMBER, "
		+ " CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTTITLE END HUNTTITLE, "
		+ " CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTDEPARTMENTNAME END HUNTDEPARTMENTNAME, "
		+ " CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTSITENAME END HUNTSITENAME, "
		+ " CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTCOMPANYNAME END HUNTCOMPANYNAME, "
		+ " CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTDEPARTMENTID END HUNTDEPARTMENTID, "
		+ " CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTSITEID END HUNTSITEID, "
		+ " CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTCOMPANYID END HUNTCOMPANYID, "
		+ " DISTINCTCOUNT"
		+ " FROM (  SELECT *, "
		+ " SUM(LEGCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)        "
		+ " AS OVERALLLEGCOUNT, SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)        "
		+ " AS OVERALLANSWERED, SUM(SHORTDURATIONCOUNT) OVER "
		+ " (PARTITION BY PERSONNEL, DISTINCTCOUNT)        AS OVERALLSHORTDURATIONCOUNT, SUM(FAULTCOUNT) OVER "
		+ " (PARTITION BY PERSONNEL, DISTINCTCOUNT)        AS OVERALLFAULTCOUNT, SUM(DURATION) OVER "
		+ " (PARTITION BY PERSONNEL, DISTINCTCOUNT)        "
		+ " AS OVERALLDURATION, CASE WHEN (SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 THEN "
		+ " CAST(SUM(DURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) / (SUM(ANSWERED) OVER "
		+ " (PARTITION BY PERSONNEL, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLAVGDURATION, SUM"
		+ " (INTERNALLEGCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) "
		+ " AS OVERALLINTERNALLEGCOUNT, SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) "
		+ " AS OVERALLINTERNALANSWERED, SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, "
		+ " DISTINCTCOUNT) AS OVERALLINTERNALSHORTDURATIONCOUNT, SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY "
		+ " PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALFAULTCOUNT, SUM(INTERNALDURATION) OVER (PARTITION BY "
		+ " PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, CASE WHEN (SUM(INTERNALANSWERED) OVER ("
		+ " PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION "
		+ " BY PERSONNEL, DISTINCTCOUNT) / (SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, "
		+ " DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLINTERNALAVGDURATION, SUM(TOTALLEGCOUNT) "
		+ " OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)    "
		+ " AS OVERALLTOTALLEGCOUNT, SUM(TOTALANSWERED) OVER "
		+ " (PARTITION BY PERSONNEL, DISTINCTCOUNT)    AS OVERALLTOTALANSWERED, SUM(TOTALSHORTDURATIONCOUNT) OVER "
		+ " (PARTITION BY PERSONNEL, DISTINCTCOUNT)    AS OVERALLTOTALSHORTDURATIONCOUNT, SUM(TOTALFAULTCOUNT) OVER "
		+ " (PARTITION BY PERSONNEL, DISTINCTCOUNT)    AS OVERALLTOTALFAULTCOUNT, SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, "
		+ " DISTINCTCOUNT)    AS OVERALLTOTALDURATION, CASE WHEN (SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 "
		+ " THEN CAST(SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) / "
		+ " (SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 "
		+ " END AS OVERALLTOTALAVGDURATION "
		+ " FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, MAX(ROWNO) OVER "
		+ " (PARTITION BY PERSONNEL)     AS DISTINCTCOUNT FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY PERSONNEL ORDER BY HUNTGROUP, HUNTTYPE) AS ROWNO "
		+ " FROM (SELECT DISTINCT PERSONNEL, HUNTGROUP, HUNTTYPE, SUM(LEGCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) "
		+ " AS LEGCOUNT, SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS ANSWERED, SUM(SHORTDURATIONCOUNT) OVER "
		+ " (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS SHORTDURATIONCOUNT, SUM(FAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) "
		+ " AS FAULTCOUNT, SUM(DURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS DURATION, SUM(INTERNALLEGCOUNT) OVER "
		+ " (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS INTERNALLEGCOUNT, SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) "
		+ " AS INTERNALANSWERED, SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) "
		+ " AS INTERNALSHORTDURATIONCOUNT, SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) "
		+ " AS INTERNALFAULTCOUNT, SUM(INTERNALDURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS INTERNALDURATION, "
		+ " SUM(TOTALLEGCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)    AS TOTALLEGCOUNT, SUM(TOTALANSWERED) OVER "
		+ " (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)    AS TOTALANSWERED, SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, "
		+ " HUNTTYPE, HUNTGROUP)    AS TOTALSHORTDURATIONCOUNT, SUM(TOTALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)   "
		+ " AS TOTALFAULTCOUNT, SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)    AS TOTALDURATION, "
		+ " EMPLOYEERECORDNUMBER, TITLE, DEPARTMENTNAME, SITENAME, COMPANYNAME, USERID, DEPARTMENTID, SITEID, COMPANYID, "
		+ " HUNTEMPLOYEERECORDNUMBER, HUNTTITLE, HUNTDEPARTMENTNAME, HUNTSITENAME, HUNTCOMPANYNAME, HUNTDEPARTMENTID, HUNTSITEID, "
		+ " HUNTCOMPANYID  FROM ( ");

	private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ) C ) D )  E GROUP BY PERSONNEL, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTGROUP END, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTTYPE END, OVERALLLEGCOUNT, "
		+ "OVERALLANSWERED, OVERALLFAULTCOUNT, OVERALLSHORTDURATIONCOUNT, OVERALLDURATION, OVERALLAVGDURATION, OVERALLINTERNALLEGCOUNT, "
		+ "OVERALLINTERNALANSWERED, OVERALLINTERNALSHORTDURATIONCOUNT, OVERALLINTERNALFAULTCOUNT, OVERALLINTERNALDURATION, "
		+ "OVERALLINTERNALAVGDURATION, OVERALLTOTALLEGCOUNT, OVERALLTOTALANSWERED, OVERALLTOTALSHORTDURATIONCOUNT, OVERALLTOTALFAULTCOUNT, "
		+ "OVERALLTOTALDURATION, OVERALLTOTALAVGDURATION, EMPLOYEERECORDNUMBER, TITLE, DEPARTMENTNAME, SITENAME, COMPANYNAME, USERID, DEPARTMENTID, "
		+ "SITEID, COMPANYID, CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTEMPLOYEERECORDNUMBER END, "
		+ "CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTTITLE END, CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTDEPARTMENTNAME END, "
		+ "CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTSITENAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTCOMPANYNAME END, "
		+ "CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTDEPARTMENTID END, CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTSITEID END, "
		+ "CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTCOMPANYID END, DISTINCTCOUNT) ");
	/**
	 * Wraps DATA so DENSE_RANK can be computed over it; the builders put orderBy and the rank sort
	 * keys right after this text.
	 */
	private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM "
		+ "(SELECT *, DENSE_RANK() OVER ( ");
	/**
	 * Finishes the rank column and reads DATA as RANKEDDATA. The unit and value filters are
	 * appended right after it, so they form the WHERE of this same SELECT. SQL applies WHERE
	 * before window functions, so filtered-out people take no rank and the remaining ranks stay
	 * consecutive. The sort keys are per-person values followed by PERSONNEL, so all rows of one
	 * person share one rank.
	 */
	private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK FROM "
		+ "(SELECT * FROM DATA) RANKEDDATA "
	);
	/**
	 * Closes the ranked subquery. The builders filter on DENSERANK outside it, because a window
	 * result cannot be used in the WHERE of the SELECT that computes it.
	 */
	private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");
	/**
	 * Used only by the total query, wrapped around the ranked rows. RCOUNT is the highest rank,
	 * which equals the number of people left after the unit and value filters. The GRAND sums add
	 * every remaining row; each person's rows, 'DIGER' included, split that person's legs without
	 * overlap, so the sums equal those over all included legs of the kept people. Each average
	 * divides duration by answered count when that count is above 0, and is 0 otherwise.
	 */
	private final StringBuilder selectGrandTotal =
		new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, "
			+ "SUM(LEGCOUNT)         AS GRANDLEGCOUNT, SUM(ANSWERED)         AS GRANDANSWERED, "
			+ "SUM(SHORTDURATIONCOUNT)         AS GRANDSHORTDURATIONCOUNT, SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT, "
			+ "SUM(DURATION)         AS GRANDDURATION, CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(ANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION, "
			+ "SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, SUM(INTERNALANSWERED) AS GRANDINTERNALANSWERED, "
			+ "SUM(INTERNALSHORTDURATIONCOUNT) AS GRANDINTERNALSHORTDURATIONCOUNT, SUM(INTERNALFAULTCOUNT) "
			+ "AS GRANDINTERNALFAULTCOUNT, SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, "
			+ "CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDINTERNALAVGDURATION, "
			+ "SUM(TOTALLEGCOUNT)    AS GRANDTOTALLEGCOUNT, SUM(TOTALANSWERED)    AS GRANDTOTALANSWERED, "
			+ "SUM(TOTALSHORTDURATIONCOUNT)    AS GRANDTOTALSHORTDURATIONCOUNT, SUM(TOTALFAULTCOUNT)    AS GRANDTOTALFAULTCOUNT, "
			+ "SUM(TOTALDURATION)    AS GRANDTOTALDURATION, CASE WHEN (SUM(TOTALANSWERED)) > 0 "
			+ "THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDTOTALAVGDURATION "
			+ "FROM (" +
			" ");
	/**
	 * Closes the FROM opened in selectGrandTotal; SQL Server needs an alias for every derived
	 * table, hence F.
	 */
	private final StringBuilder closeGrandTotal =
		new StringBuilder(""
			+ "        ) F ");

	/**
	 * Appended twice in the page query: once inside DENSE_RANK OVER and once for the final row
	 * order.
	 */
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

	/**
	 * Returns one page of report rows. Each row is a person with one hunt group (or 'DIGER') and
	 * its counts, plus that person's overall counts, DISTINCTCOUNT and DENSERANK.
	 */
	@Override
	public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {
		StringBuilder query = reportBuilder(reportInput);

		// The row mapper replaces a null or empty PERSONNEL or HUNTGROUP with "?"; all other
		// columns are read as they come. A SQL NULL, such as an id from an unmatched LEFT JOIN,
		// comes back as 0 from getLong, getDouble and getInt. A page with no matching rows yields
		// an empty list.
		return jdbcTemplate
			.query(query.toString(),
				(rs, rowNum) -> HuntCalleeEntity.builder().personnel(StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL"))
					.huntGroup(StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP"))
					.huntType(rs.getString("HUNTTYPE"))
					.externalLegCount(rs.getLong("LEGCOUNT"))
					.externalAnsweredCount(rs.getLong("ANSWERED"))
					.externalShortDurationCount(rs.getLong("SHORTDURATIONCOUNT"))
					.externalFaultCount(rs.getLong("FAULTCOUNT"))
					.externalDuration(rs.getLong("DURATION"))
					.externalAverageDuration(rs.getDouble("AVGDURATION"))
					.internalLegCount(rs.getLong("INTERNALLEGCOUNT"))
					.internalAnsweredCount(rs.getLong("INTERNALANSWERED"))
					.internalShortDurationCount(rs.getLong("INTERNALSHORTDURATIONCOUNT"))
					.internalFaultCount(rs.getLong("INTERNALFAULTCOUNT"))
					.internalDuration(rs.getLong("INTERNALDURATION"))
					.internalAverageDuration(rs.getDouble("INTERNALAVGDURATION"))
					.totalLegCount(rs.getLong("TOTALLEGCOUNT"))
					.totalAnsweredCount(rs.getLong("TOTALANSWERED"))
					.totalShortDurationCount(rs.getLong("TOTALSHORTDURATIONCOUNT"))
					.totalFaultCount(rs.getLong("TOTALFAULTCOUNT"))
					.totalDuration(rs.getLong("TOTALDURATION"))
					.totalAverageDuration(rs.getDouble("TOTALAVGDURATION"))
					.overallExternalLegCount(rs.getLong("OVERALLLEGCOUNT"))
					.overallExternalAnsweredCount(rs.getLong("OVERALLANSWERED"))
					.overallExternalShortDurationCount(rs.getLong("OVERALLSHORTDURATIONCOUNT"))
					.overallExternalFaultCount(rs.getLong("OVERALLFAULTCOUNT"))
					.overallExternalDuration(rs.getLong("OVERALLDURATION"))
					.overallExternalAverageDuration(rs.getDouble("OVERALLAVGDURATION"))
					.overallInternalLegCount(rs.getLong("OVERALLINTERNALLEGCOUNT"))
					.overallInternalAnsweredCount(rs.getLong("OVERALLINTERNALANSWERED"))
					.overallInternalShortDurationCount(rs.getLong("OVERALLINTERNALSHORTDURATIONCOUNT"))
					.overallInternalFaultCount(rs.getLong("OVERALLINTERNALFAULTCOUNT"))
					.overallInternalDuration(rs.getLong("OVERALLINTERNALDURATION"))
					.overallInternalAverageDuration(rs.getDouble("OVERALLINTERNALAVGDURATION"))
					.overallTotalLegCount(rs.getLong("OVERALLTOTALLEGCOUNT"))
					.overallTotalAnsweredCount(rs.getLong("OVERALLTOTALANSWERED"))
					.overallTotalShortDurationCount(rs.getLong("OVERALLTOTALSHORTDURATIONCOUNT"))
					.overallTotalFaultCount(rs.getLong("OVERALLTOTALFAULTCOUNT"))
					.overallTotalDuration(rs.getLong("OVERALLTOTALDURATION"))
					.overallTotalAverageDuration(rs.getDouble("OVERALLTOTALAVGDURATION"))
					.employeeRecordNumber(rs.getString("EMPLOYEERECORDNUMBER"))
					.title(rs.getString("TITLE"))
					.departmentName(rs.getString("DEPARTMENTNAME"))
					.siteName(rs.getString("SITENAME"))
					.companyName(rs.getString("COMPANYNAME"))
					.departmentId(rs.getLong("DEPARTMENTID"))
					.siteId(rs.getLong("SITEID"))
					.companyId(rs.getLong("COMPANYID"))
					.userId(rs.getLong("USERID"))
					.huntEmployeeRecordNumber(rs.getString("HUNTEMPLOYEERECORDNUMBER"))
					.huntTitle(rs.getString("HUNTTITLE"))
					.huntDepartmentName(rs.getString("HUNTDEPARTMENTNAME"))
					.huntSiteName(rs.getString("HUNTSITENAME"))
					.huntCompanyName(rs.getString("HUNTCOMPANYNAME"))
					.huntDepartmentId(rs.getLong("HUNTDEPARTMENTID"))
					.huntSiteId(rs.getLong("HUNTSITEID"))
					.huntCompanyId(rs.getLong("HUNTCOMPANYID"))
					.distinctCount(rs.getInt("DISTINCTCOUNT"))
					.denseRank(rs.getInt("DENSERANK"))
					.build());
	}

	/**
	 * Returns the grand totals and RCOUNT, the number of ranked people, built from the same
	 * filters and sort as getCallList.
	 */
	@Override
	public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
		StringBuilder query = reportTotalBuilder(reportInput);
		// queryForObject expects exactly one row. The outer aggregate has no GROUP BY, so it
		// returns one row even when no leg matches; MAX and SUM are then NULL, which getLong and
		// getDouble turn into 0.
		return this.jdbcTemplate
			.queryForObject(query.toString(),
				(rs, rowCount) -> (CountsOfHuntGroupReport.builder()
					.externalLegCount(rs.getLong("GRANDLEGCOUNT"))
					.externalAnsweredCount(rs.getLong("GRANDANSWERED"))
					.externalShortDurationCount(rs.getLong("GRANDSHORTDURATIONCOUNT"))
					.externalFaultCount(rs.getLong("GRANDFAULTCOUNT"))
					.externalDuration(rs.getLong("GRANDDURATION"))
					.externalAverageDuration(rs.getDouble("GRANDAVGDURATION"))
					.internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
					.internalAnsweredCount(rs.getLong("GRANDINTERNALANSWERED"))
					.internalShortDurationCount(rs.getLong("GRANDINTERNALSHORTDURATIONCOUNT"))
					.internalFaultCount(rs.getLong("GRANDINTERNALFAULTCOUNT"))
					.internalDuration(rs.getLong("GRANDINTERNALDURATION"))
					.internalAverageDuration(rs.getDouble("GRANDINTERNALAVGDURATION"))
					.totalLegCount(rs.getLong("GRANDTOTALLEGCOUNT"))
					.totalAnsweredCount(rs.getLong("GRANDTOTALANSWERED"))
					.totalShortDurationCount(rs.getLong("GRANDTOTALSHORTDURATIONCOUNT"))
					.totalFaultCount(rs.getLong("GRANDTOTALFAULTCOUNT"))
					.totalDuration(rs.getLong("GRANDTOTALDURATION"))
					.totalAverageDuration(rs.getDouble("GRANDTOTALAVGDURATION"))
					.rCount(rs.getLong("RCOUNT")).build()));
	}

	private StringBuilder reportBuilder(CallListReportRequest request) {
		// FilterSelector supplies one clause per leg source. Each clause is appended straight
		// after its FROM and joins, and the hunt condition that may follow starts with AND, so
		// each clause needs to leave the text inside a WHERE condition.
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// Copied into a builder so its emptiness can be tested later to choose WHERE or AND for
		// the value filters.
		StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
		boolean isShowInternalCalls = request.isShowInternalCalls();
		// Computed up front for the final ORDER BY only; the rank order comes from
		// setDenseRankOrderAndSort, which leaves out the per-row tie-breaker.
		String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();

		// @limit defaults to 5 when the request gives no row count, and incoming legs are always
		// the first union member. Without the non-hunt option, an extra condition keeps only legs
		// whose HUNTGROUPID user has USERTYPE 2. A leg with a NULL or unmatched HUNTGROUPID makes
		// that subquery NULL, so the condition is not true and the leg is dropped as well.
		query.append(declareStart)
			.append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
			.append(";")
			.append(with)
			.append(select)
			.append(innerSelectForIncoming)
			.append(clauses.getIncoming())
			.append(!request.isIncludeNonHunt() ? " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 " : "");

		// Receiver-side internal calls are added whenever internal calls are shown, whether or not
		// outgoing calls are included.
		if (isShowInternalCalls) {
			query.append(union)
				.append(innerSelectForEndInternal)
				.append(clauses.getInternalEnd())
				.append(!request.isIncludeNonHunt() ? " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 " : "");
		}
		// Outgoing legs, and under them the starter-side internal calls, are added only when
		// outgoing calls are requested; the starter side also needs internal calls to be shown.
		if (request.isIncludeOutgoing()) {
			query.append(union)
				.append(innerSelectForOutgoing)
				.append(clauses.getOutgoing())
				.append(!request.isIncludeNonHunt() ? " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = oc.HUNTGROUPID) = 2 " : "");
			if (isShowInternalCalls) {
				query.append(union)
					.append(innerSelectForStarterInternal)
					.append(clauses.getInternalStarter())
					.append(!request.isIncludeNonHunt() ? " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 " : "");
			}
		}

		// The value filters get " WHERE " when no unit filter was written and " AND " otherwise.
		// Paging keeps ranks start+1 to start+length. Example: start 20 and length 10 return ranks
		// 21 to 30, which is ten people, each with up to @limit rows.
		query.append(closeSelect)
			.append(selectOutput)
			.append(orderBy)
			.append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
			.append(closeDenseRank)
			.append(rowDetailCountFilter)
			.append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
			.append(closeOutput)
			.append(" WHERE DENSERANK BETWEEN ")
			.append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
			.append(orderBy)
			.append(order);

		// Logs the full SQL, including the request's filter values, at debug level.
		getLogger().debug("QUERY:: " + query);

		return query;
	}

	/**
	 * Builds the total query from the same DATA and rank steps as reportBuilder, so its sums cover
	 * exactly the people the page query can list. It has no final order and no page window.
	 */
	private StringBuilder reportTotalBuilder(CallListReportRequest request) {
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// Uses the same unit filter as the page query, so RCOUNT counts the same people that can
		// be paged through.
		StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
		boolean isShowInternalCalls = request.isShowInternalCalls();

		// @limit still decides which rows merge into 'DIGER'; the GRAND sums come out the same for
		// any @limit, because merging only regroups a person's rows.
		query.append(declareStart)
			.append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
			.append(";")
			.append(with)
			.append(select)
			.append(innerSelectForIncoming)
			.append(clauses.getIncoming())
			.append(!request.isIncludeNonHunt() ? " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 " : "");
		// These conditional unions must match the ones in reportBuilder, or the totals would cover
		// different legs than the listed rows.
		if (isShowInternalCalls) {
			query.append(union)
				.append(innerSelectForEndInternal)
				.append(clauses.getInternalEnd())
				.append(!request.isIncludeNonHunt() ? " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 " : "");
		}
		if (request.isIncludeOutgoing()) {
			query.append(union)
				.append(innerSelectForOutgoing)
				.append(clauses.getOutgoing())
				.append(!request.isIncludeNonHunt() ? " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = oc.HUNTGROUPID) = 2 " : "");
			if (isShowInternalCalls) {
				query.append(union)
					.append(innerSelectForStarterInternal)
					.append(clauses.getInternalStarter())
					.append(!request.isIncludeNonHunt() ? " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 " : "");
			}
		}
		// selectGrandTotal goes before selectOutput so that the ranked rows become its FROM
		// source. The sort keys always end with PERSONNEL and the other keys are constant per
		// person, so MAX(DENSERANK) equals the number of people whatever order is chosen. The rank
		// window from 0 to Integer.MAX_VALUE keeps every rank.
		query.append(closeSelect)
			.append(selectGrandTotal)
			.append(selectOutput)
			.append(orderBy)
			.append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
			.append(closeDenseRank)
			.append(rowDetailCountFilter)
			.append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
			.append(closeOutput)
			.append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE)
			.append(closeGrandTotal);
		// Logs the total SQL at debug level.
		getLogger().debug("COUNT QUERY:: " + query);

		return query;
	}

	/**
	 * Builds the WHERE on DISTINCTCOUNT, the number of group rows a person has before the 'DIGER'
	 * merge. Min 2 and max 4 give " WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 4", and only
	 * max 4 gives " WHERE  DISTINCTCOUNT <= 4". With neither, the result is an empty builder,
	 * which the callers test to choose WHERE or AND for the value filters.
	 */
	private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
		StringBuilder whereClause = new StringBuilder();

		if (!(request.getUnitMin() == null && request.getUnitMax() == null)) {
			whereClause.append(" WHERE ");
			if (request.getUnitMin() != null) {
				whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
			}
			if (request.getUnitMax() != null) {
				// The AND is needed only when a minimum was written before the maximum.
				if (request.getUnitMin() != null) {
					whereClause.append(" AND ");
				}
				whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
			}
		}

		return whereClause;
	}

	/**
	 * Turns the request's value filters into BETWEEN conditions on per-person OVERALL columns,
	 * prefixed with whereOrAnd. Ids 1 to 6 map to external columns, 7 to 12 to internal ones and
	 * 13 to 18 to total ones. Within each group the order is leg count, answered, short duration,
	 * fault, duration, average duration.
	 */
	private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
		StringBuilder result = new StringBuilder(whereOrAnd);

		// A null or empty filter list adds no condition.
		if (!(request.getValueFilters() == null || CollectionUtils.isEmpty(request.getValueFilters()))) {
			// The id check is part of the loop condition, so the loop stops at the first filter
			// whose id is not between 1 and 18 and ignores every filter after it, valid or not.
			// Example: ids 1, 0, 3 yield only the condition for id 1.
			for (int i = 0;
				 i < request.getValueFilters().size()
					 && request.getValueFilters().get(i).getId() > 0
					 && request.getValueFilters().get(i).getId() < 19; i++) {

				// Each filter after the first is joined with AND. Every id that passes the loop
				// condition writes exactly one condition, so no AND is left without a condition
				// after it.
				result.append((i > 0 ? " AND " : ""));
				// Min and max are appended as given. BETWEEN is inclusive, so min 10 and max 50
				// keep people whose overall leg count is from 10 to 50.
				if (request.getValueFilters().get(i).getId() == 1) {
					result.append(" (OVERALLLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 2) {
					result.append(" (OVERALLANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 3) {
					result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 4) {
					result.append(" (OVERALLFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 5) {
					result.append(" (OVERALLDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 6) {
					result.append(" (OVERALLAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 7) {
					result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 8) {
					result.append(" (OVERALLINTERNALANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 9) {
					result.append(" (OVERALLINTERNALSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 10) {
					result.append(" (OVERALLINTERNALFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 11) {
					result.append(" (OVERALLINTERNALDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 12) {
					result.append(" (OVERALLINTERNALAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 13) {
					result.append(" (OVERALLTOTALLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 14) {
					result.append(" (OVERALLTOTALANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 15) {
					result.append(" (OVERALLTOTALSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 16) {
					result.append(" (OVERALLTOTALFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 17) {
					result.append(" (OVERALLTOTALDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
				if (request.getValueFilters().get(i).getId() == 18) {
					result.append(" (OVERALLTOTALAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
				}
			}
		}

		// An unchanged prefix means no condition was added; returning an empty builder then avoids
		// leaving a bare " WHERE " or " AND " in the query.
		return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
	}

	/**
	 * Builds the final ORDER BY for the page rows. Index 0 sorts by person, 1 by site, and 2 to 19
	 * by the matching overall column. An index outside 0 to 19, or a keyword other than asc or
	 * desc in any case, falls back to PERSONNEL ascending. Only the checked keyword is appended
	 * from the request.
	 */
	private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
		StringBuilder orderKey = new StringBuilder();
		if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 19) {
			orderKey.append(" PERSONNEL ");
		} else {
			// The keyword check comes before the switch, so a valid index with a missing or other
			// keyword still sorts by PERSONNEL alone.
			if (Objects.nonNull(orderKeyword) && ((orderKeyword.equalsIgnoreCase("asc") || (orderKeyword.equalsIgnoreCase("desc"))))) {
				switch (rowNo) {
					case 0:
						orderKey.append(" PERSONNEL ").append(orderKeyword);
						break;
					// Orders people by site name, then each person's rows by the hunt group's site
					// name, both in the requested direction.
					case 1:
						orderKey.append(" SITENAME ").append(orderKeyword)
							.append(", PERSONNEL ").append(", HUNTSITENAME ").append(orderKeyword);
						break;
					case 2:
						// Indexes 2 to 19 share one pattern. The overall column orders people,
						// PERSONNEL (always ascending) keeps one person's rows together when
						// overall values tie, and the matching per-row column orders that person's
						// rows in the same direction. Example, index 3 desc: people by
						// OVERALLANSWERED highest first, then each person's rows by ANSWERED
						// highest first.
						orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", LEGCOUNT ").append(orderKeyword);
						break;
					case 3:
						orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", PERSONNEL ").append(", ANSWERED ").append(orderKeyword);
						break;
					case 4:
						orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", SHORTDURATIONCOUNT ").append(orderKeyword);
						break;
					case 5:
						orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", FAULTCOUNT ").append(orderKeyword);
						break;
					case 6:
						orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", DURATION ").append(orderKeyword);
						break;
					case 7:
						orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", AVGDURATION ").append(orderKeyword);
						break;
					case 8:
						orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALLEGCOUNT ").append(orderKeyword);
						break;
					case 9:
						orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALANSWERED ").append(orderKeyword);
						break;
					case 10:
						orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ")
							.append(", INTERNALSHORTDURATIONCOUNT ").append(orderKeyword);
						break;
					case 11:
						orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALFAULTCOUNT ").append(orderKeyword);
						break;
					case 12:
						orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALDURATION ").append(orderKeyword);
						break;
					case 13:
						orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALAVGDURATION ").append(orderKeyword);
						break;
					case 14:
						orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALLEGCOUNT ").append(orderKeyword);
						break;
					case 15:
						orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALANSWERED ").append(orderKeyword);
						break;
					case 16:
						orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALSHORTDURATIONCOUNT ").append(orderKeyword);
						break;
					case 17:
						orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALFAULTCOUNT ").append(orderKeyword);
						break;
					case 18:
						orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALDURATION ").append(orderKeyword);
						break;
					case 19:
						orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALAVGDURATION ").append(orderKeyword);
						break;
					default:
						orderKey.append(" PERSONNEL ");
						break;
				}
			} else {
				orderKey.append(" PERSONNEL ");
			}
		}
		return orderKey;
	}

	/**
	 * Builds the sort keys for DENSE_RANK with the same index and keyword rules as
	 * setOrderAndSort, but without the per-row column. Every key is therefore the same on all rows
	 * of a person, and the person gets one rank. Sort index n, for n from 2 to 19, names the same
	 * column as value filter id n minus 1.
	 */
	private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
		StringBuilder orderKey = new StringBuilder();

		if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 19) {
			orderKey.append(" PERSONNEL ");
		}
		else {
			if (Objects.nonNull(orderKeyword) && ((orderKeyword.equalsIgnoreCase("asc") || (orderKeyword.equalsIgnoreCase("desc"))))) {
				switch (rowNo) {
				case 0:
					orderKey.append(" PERSONNEL ").append(orderKeyword);
					break;
				case 1:
					// PERSONNEL after the site name gives people at the same site separate ranks,
					// so DENSE_RANK never puts two people on one rank.
					orderKey.append(" SITENAME ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 2:
					orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 3:
					orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", PERSONNEL " );
					break;
				case 4:
					orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL " );
					break;
				case 5:
					orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 6:
					orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 7:
					orderKey.append(" OVERALLAVGDURATION  ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 8:
					orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 9:
					orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 10:
					orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 11:
					orderKey.append(" OVERALLINTERNALFAULTCOUNT ")
							.append(orderKeyword).append(", PERSONNEL ");
					break;
				case 12:
					orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 13:
					orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 14:
					orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 15:
					orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 16:
					orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 17:
					orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 18:
					orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword).append(", PERSONNEL ");
					break;
				case 19:
					orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword).append(", PERSONNEL ");
					break;
				default:
					orderKey.append(" PERSONNEL ");
					break;
				}
			}
			else {
				orderKey.append(" PERSONNEL ");
			}
		}
		return orderKey;
	}

	/**
	 * Constructor injection: Spring supplies the JdbcTemplate bean.
	 */
	public HuntCalleePersonListRepository(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
