/*
 * Builds and runs SQL Server reports of the calls taken through hunt groups, broken down per
 * member, along with a matching grand-total query and a lookup of a hunt group id by name.
 * reportBuilder and reportTotalBuilder join the shared StringBuilder fragments into one statement,
 * in a fixed order. Between the fragments they insert the request-driven pieces: the
 * FilterSelector clauses, the member cap, the ranking keys and the unit and value filters.
 * getCallList and getTotal run that text through jdbcTemplate and map columns by name onto
 * builders. Each fragment opens or closes SQL that the next one completes, so inserting or
 * reordering pieces breaks the statement.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleePersonGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no per-request state: every report call builds a fresh StringBuilder, and the fragment
 * fields below are only read, by being appended.
 */
@Repository
public class HuntCalleePersonGroupRepository implements IHuntCalleePersonGroupRepository, LoggerSupport {
	/**
	 * Runs the two report queries, whose SQL text is fully assembled by concatenation before
	 * execution.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Used only by getHuntId, which binds the group name as a named parameter.
	 */
	private NamedParameterJdbcTemplate parameterJdbcTemplate;
	/**
	 * Joins the incoming and internal branches; ALL keeps duplicate rows, so two identical call
	 * legs still count twice.
	 */
	private final StringBuilder union = new StringBuilder(" UNION ALL ");
	/**
	 * The builders append the per-group row cap after this (5 when the request gives none). Rows
	 * numbered at or past the cap are merged into one 'DIGER' row with '0' details and summed
	 * counters. Example with cap 5 and a group of 8 persons: persons 1 to 4 keep their own rows,
	 * persons 5 to 8 become one row, and DISTINCTCOUNT stays 8.
	 */
	private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");
	/**
	 * Follows the semicolon that ends the DECLARE, since SQL Server requires the statement before
	 * a WITH to be terminated.
	 */
	private final StringBuilder with = new StringBuilder(" WITH ");

	/**
	 * Holds the per-person call counters for each hunt group. The inner union yields one row per
	 * call leg with 0 or 1 flags. The window SUMs over HUNTGROUP, HUNTTYPE, PERSONNEL put that
	 * person's totals on each of their rows, and SELECT DISTINCT folds the repeats into one.
	 * Example: three incoming legs for one member, two with ANSWERCODE 10, become one row with
	 * LEGCOUNT 3 and ANSWERED 2. A leg with ANSWERCODE 30 and ISFAULT 1 counts only as a fault.
	 * The fragment ends at its FROM list, so the caller supplies the WHERE.
	 */
	private final StringBuilder innerSelectForIncoming = new StringBuilder(" CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_CALL_RECORDS AS (SELECT DISTINCT PERSONNEL, HUNTGROUP, HUNTTYPE," +
			" SUM(LEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)      AS LEGCOUNT," +
			" SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS ANSWERED," +
			" SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS SHORTDURATIONCOUNT," +
			" SUM(FAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS FAULTCOUNT," +
			" SUM(DURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)      AS DURATION," +
			" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)                AS INTERNALLEGCOUNT," +
			" SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALANSWERED," +
			" SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALSHORTDURATIONCOUNT," +
			" SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALFAULTCOUNT," +
			" SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)                AS INTERNALDURATION," +
			" SUM(TOTALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS TOTALLEGCOUNT," +
			" SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALANSWERED," +
			" SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALSHORTDURATIONCOUNT," +
			" SUM(TOTALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALFAULTCOUNT," +
			" SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS TOTALDURATION," +
			" FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE, DEPARTMENTNAME, SITENAME, COMPANYNAME, USERID, DEPARTMENTID, SITEID, COMPANYID, HUNTGROUPID, HUNTEMPLOYEERECORDNUMBER, HUNTTITLE, HUNTDEPARTMENTNAME, HUNTSITENAME, HUNTCOMPANYNAME, HUNTDEPARTMENTID, HUNTSITEID, HUNTCOMPANYID FROM (" +
			"SELECT " +
			"CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID)            PERSONNEL, " +
			"(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) AS HUNTGROUP, " +
			"'2HUNT-GROUP'                                                        HUNTTYPE, " +
			"1                                                                 AS LEGCOUNT, " +
			"CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, " +
			"CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END SHORTDURATIONCOUNT, " +
			"CASE WHEN ISFAULT = 1 THEN " +
			" 1 " +
			" ELSE 0    END  FAULTCOUNT, " +
			"DURATION, " +
			"0        AS INTERNALLEGCOUNT, " +
			"0        AS INTERNALANSWERED, " +
			"0        AS INTERNALSHORTDURATIONCOUNT, " +
			"0        AS INTERNALFAULTCOUNT, " +
			"0        AS INTERNALDURATION, " +
			"1        AS TOTALLEGCOUNT, " +
			"CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED, " +
			"CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
			"CASE WHEN ISFAULT = 1 THEN " +
			" 1 " +
			" ELSE 0    END  TOTALFAULTCOUNT, " +
			"DURATION     AS TOTALDURATION, " +
			"u.FIRSTNAME, " +
			"u.EMPLOYEERECORDNUMBER, " +
			"u.TITLE, " +
			"d.DEPARTMENTNAME, " +
			"s.SITENAME, " +
			"c.COMPANYNAME, " +
			"u.USERID, " +
			"d.DEPARTMENTID, " +
			"s.SITEID, " +
			"c.COMPANYID, " +
			"hu.USERID                                                            HUNTGROUPID, " +
			"hu.EMPLOYEERECORDNUMBER                                              HUNTEMPLOYEERECORDNUMBER, " +
			"hu.TITLE                                                             HUNTTITLE, " +
			"hd.DEPARTMENTNAME                                                    HUNTDEPARTMENTNAME, " +
			"hs.SITENAME                                                          HUNTSITENAME, " +
			"hc.COMPANYNAME                                                       HUNTCOMPANYNAME, " +
			"hd.DEPARTMENTID                                                      HUNTDEPARTMENTID, " +
			"hs.SITEID                                                            HUNTSITEID, " +
			"hc.COMPANYID                                                         HUNTCOMPANYID " +
			"FROM Incomingcalls ic " +
			"LEFT JOIN Users u ON u.USERID = ic.USERID " +
			"LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
			"LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
			"LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
			"LEFT JOIN Users hu ON hu.USERID = ic.HUNTGROUPID " +
			"LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID " +
			"LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID " +
			"LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");

	/**
	 * Second UNION ALL branch, giving one row per internal call leg, with ENDUSERID as the person.
	 * It matches the incoming branch column for column, because UNION ALL pairs columns by
	 * position. Its flags go into the INTERNAL columns and the external ones are zero, so after
	 * summing TOTAL equals external plus internal. Example: 2 incoming and 3 internal legs give
	 * LEGCOUNT 2, INTERNALLEGCOUNT 3 and TOTALLEGCOUNT 5. Like the incoming branch, it leaves the
	 * WHERE to the caller.
	 */
	private final StringBuilder innerSelectForEndInternal = new StringBuilder(" SELECT CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID)              PERSONNEL, " +
			"(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) AS HUNTGROUP, '2HUNT-GROUP'                                                          HUNTTYPE, 0          AS LEGCOUNT, 0          AS ANSWERED, 0          AS SHORTDURATIONCOUNT, 0          AS FAULTCOUNT, 0           AS DURATION, 1                                                                   AS INTERNALLEGCOUNT, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  INTERNALANSWERED, CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END INTERNALSHORTDURATIONCOUNT, CASE WHEN ISFAULT = 1 THEN " +
			" 1 " +
			" ELSE 0    END " +
			" INTERNALFAULTCOUNT, DURATION                                                            AS INTERNALDURATION, 1                                                                   AS TOTALLEGCOUNT, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED, CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, CASE WHEN ISFAULT = 1 THEN " +
			" 1 " +
			" ELSE 0    END  TOTALFAULTCOUNT, DURATION                                                            AS TOTALDURATION, u.FIRSTNAME, u.EMPLOYEERECORDNUMBER, u.TITLE, d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, u.USERID, d.DEPARTMENTID, s.SITEID, c.COMPANYID," +
			" hu.USERID                                                              HUNTGROUPID, hu.EMPLOYEERECORDNUMBER                                                HUNTEMPLOYEERECORDNUMBER, hu.TITLE                                                               HUNTTITLE, hd.DEPARTMENTNAME                                                      HUNTDEPARTMENTNAME, hs.SITENAME                                                            HUNTSITENAME, hc.COMPANYNAME                                                         HUNTCOMPANYNAME, hd.DEPARTMENTID                                                        HUNTDEPARTMENTID, hs.SITEID                                                              HUNTSITEID, hc.COMPANYID                                                           HUNTCOMPANYID " +
			"FROM Internalcalls inte WITH (NOLOCK) " +
			"LEFT JOIN Users u ON u.USERID = inte.ENDUSERID " +
			"LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
			"LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
			"LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
			"LEFT JOIN Users hu ON hu.USERID = inte.HUNTGROUPID " +
			"LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID " +
			"LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID " +
			"LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");

	/**
	 * Closes derived table A and the first CTE; the trailing comma lets the next CTE follow in the
	 * same WITH list.
	 */
	private static final StringBuilder CLOSE_CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_CALL_RECORDS = new StringBuilder(" ) A), ");
	/**
	 * Starts from HuntMembers so that every current member of a group appears, with or without
	 * calls. The LEFT JOIN onto the first CTE leaves the counters NULL when the member has no call
	 * row for that hunt id. Members who took calls also come from the first CTE. Both sources take
	 * every column from the same Users, Department, Sites and Company rows, so the SELECT DISTINCT
	 * in DATA reduces such pairs to one row. The optional hunt filter is appended right after this
	 * fragment, as a WHERE over these joins.
	 */
	private static final StringBuilder CURRENT_HUNT_MEMBERS_WITH_WITHOUT_CALL_RECORDS_EXCLUDES_MISSED = new StringBuilder(" CURRENT_HUNT_MEMBERS_WITH_WITHOUT_CALL_RECORDS_EXCLUDES_MISSED AS (SELECT " +
			"CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID)      PERSONNEL, " +
			"(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = h.HUNTID) AS HUNTGROUP, " +
			"'2HUNT-GROUP'                                                  HUNTTYPE, LEGCOUNT, ANSWERED, " +
			"SHORTDURATIONCOUNT, FAULTCOUNT, DURATION, INTERNALLEGCOUNT, INTERNALANSWERED, " +
			"INTERNALSHORTDURATIONCOUNT, INTERNALFAULTCOUNT, INTERNALDURATION, TOTALLEGCOUNT, " +
			"TOTALANSWERED, TOTALSHORTDURATIONCOUNT, TOTALFAULTCOUNT, TOTALDURATION, u.FIRSTNAME, " +
			"u.EMPLOYEERECORDNUMBER, u.TITLE, d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, " +
			"u.USERID, d.DEPARTMENTID, s.SITEID, c.COMPANYID, h.HUNTID HUNTGROUPID, hu.EMPLOYEERECORDNUMBER HUNTEMPLOYEERECORDNUMBER, hu.TITLE HUNTTITLE, hd.DEPARTMENTNAME HUNTDEPARTMENTNAME, hs.SITENAME HUNTSITENAME, hc.COMPANYNAME HUNTCOMPANYNAME, hd.DEPARTMENTID HUNTDEPARTMENTID, hs.SITEID HUNTSITEID, hc.COMPANYID HUNTCOMPANYID FROM HuntMembers h " +
			"LEFT JOIN CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_CALL_RECORDS ON (h.HUNTID = CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_CALL_RECORDS.HUNTGROUPID AND h.USERID = CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_CALL_RECORDS.USERID) " +
			"LEFT JOIN Users u ON u.USERID = h.USERID " +
			"LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
			"LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
			"LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
			"LEFT JOIN Users hu ON hu.USERID = h.HUNTID " +
			"LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID " +
			"LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID " +
			"LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");
	/**
	 * Closes the HuntMembers CTE after the optional hunt filter.
	 */
	private static final StringBuilder CLOSE_CURRENT_HUNT_MEMBERS_WITH_WITHOUT_CALL_RECORDS_EXCLUDES_MISSED = new StringBuilder("  ), ");
	private static final StringBuilder DATA = new StringBuilder(" CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_WITHOUT_CALL_RECORDS AS ( SELECT * FROM CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_CALL_RECORDS " +
			"UNION ALL " +
			"SELECT * FROM CURRENT_HUNT_MEMBERS_WITH_WITHOUT_CALL_RECORDS_EXCLUDES_MISSED ), " +
			"DATA AS (SELECT HUNTGROUP, HUNTTYPE, " +
			"CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END PERSONNEL, " +
			"SUM(LEGCOUNT)   LEGCOUNT, " +
			"SUM(ANSWERED) ANSWERED, " +
			"SUM(SHORTDURATIONCOUNT) SHORTDURATIONCOUNT, " +
			"SUM(FAULTCOUNT) FAULTCOUNT, " +
			"SUM(DURATION)  DURATION, " +
			"CASE " +
			"WHEN (SUM(ANSWERED)) > 0 THEN " +
			"CAST(SUM(DURATION) / SUM(ANSWERED) AS DECIMAL(19, 4)) ELSE 0 " +
			"END AVGDURATION, " +
			"SUM(INTERNALLEGCOUNT) INTERNALLEGCOUNT, " +
			"SUM(INTERNALANSWERED) INTERNALANSWERED, " +
			"SUM(INTERNALSHORTDURATIONCOUNT) INTERNALSHORTDURATIONCOUNT, " +
			"SUM(INTERNALFAULTCOUNT) INTERNALFAULTCOUNT, " +
			"SUM(INTERNALDURATION)  INTERNALDURATION, " +
			"CASE " +
			"WHEN (SUM(INTERNALANSWERED)) > 0 THEN " +
			"CAST(SUM(INTERNALDURATION) / SUM(INTERNALANSWERED) AS DECIMAL(19, 4)) ELSE 0 " +
			"END INTERNALAVGDURATION, " +
			"SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, " +
			"SUM(TOTALANSWERED) TOTALANSWERED, " +
			"SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT, " +
			"SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT, " +
			"SUM(TOTALDURATION)   TOTALDURATION, " +
			"CASE " +
			"WHEN (SUM(TOTALANSWERED)) > 0 THEN " +
			"CAST(SUM(TOTALDURATION) / SUM(TOTALANSWERED) AS DECIMAL(19, 4)) ELSE 0 " +
			"END TOTALAVGDURATION, " +
			"OVERALLLEGCOUNT, " +
			"OVERALLANSWERED, " +
			"OVERALLSHORTDURATIONCOUNT, " +
			"OVERALLFAULTCOUNT, " +
			"OVERALLDURATION, " +
			"OVERALLAVGDURATION, " +
			"OVERALLINTERNALLEGCOUNT, " +
			"OVERALLINTERNALANSWERED, " +
			"OVERALLINTERNALSHORTDURATIONCOUNT, " +
			"OVERALLINTERNALFAULTCOUNT, " +
			"OVERALLINTERNALDURATION, " +
			"OVERALLINTERNALAVGDURATION, " +
			"OVERALLTOTALLEGCOUNT, " +
			"OVERALLTOTALANSWERED, " +
			"OVERALLTOTALSHORTDURATIONCOUNT, " +
			"OVERALLTOTALFAULTCOUNT, " +
			"OVERALLTOTALDURATION, " +
			"OVERALLTOTALAVGDURATION, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE TITLE END                TITLE, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTNAME END       DEPARTMENTNAME, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE SITENAME END             SITENAME, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END          COMPANYNAME, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE USERID END               USERID, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTID END         DEPARTMENTID, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE SITEID END               SITEID, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END            COMPANYID, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTGROUPID END HUNTGROUPID, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTEMPLOYEERECORDNUMBER END HUNTEMPLOYEERECORDNUMBER, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTTITLE END HUNTTITLE, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTDEPARTMENTNAME END HUNTDEPARTMENTNAME, " +
			"HUNTSITENAME, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTCOMPANYNAME END HUNTCOMPANYNAME, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTDEPARTMENTID END HUNTDEPARTMENTID, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTSITEID END HUNTSITEID, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTCOMPANYID END HUNTCOMPANYID, " +
			"DISTINCTCOUNT FROM (SELECT *, " +
			"SUM(LEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLLEGCOUNT, " +
			"SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLANSWERED, " +
			"SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLSHORTDURATIONCOUNT, " +
			"SUM(FAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLFAULTCOUNT, " +
			"SUM(DURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLDURATION, " +
			"CASE " +
			"WHEN (SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN " +
			"CAST(SUM(DURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / " +
			"(SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
			"ELSE 0 " +
			"END AS OVERALLAVGDURATION, " +
			"SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
			"SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALANSWERED, " +
			"SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALSHORTDURATIONCOUNT, " +
			"SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALFAULTCOUNT, " +
			"SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
			"CASE " +
			"WHEN (SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN " +
			"CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / " +
			"(SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
			"ELSE 0 " +
			"END AS OVERALLINTERNALAVGDURATION, " +
			"SUM(TOTALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALLEGCOUNT, " +
			"SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALANSWERED, " +
			"SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALSHORTDURATIONCOUNT, " +
			"SUM(TOTALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALFAULTCOUNT, " +
			"SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALDURATION, " +
			"CASE " +
			"WHEN (SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN " +
			"CAST(SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / " +
			"(SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
			"ELSE 0 " +
			"END AS OVERALLTOTALAVGDURATION " +
			"FROM (SELECT *, " +
			"CASE " +
			"WHEN ROWNO > @limit THEN @limit " +
			"ELSE ROWNO " +
			"END AS ROWNOS, " +
			"MAX(ROWNO) OVER (PARTITION BY HUNTGROUP)            AS DISTINCTCOUNT " +
			"FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY HUNTGROUP ORDER BY PERSONNEL, HUNTGROUPID) AS ROWNO " +
			"FROM ( " +
			"SELECT DISTINCT " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '!Unanswered' " +
			"ELSE CONCAT(CONCAT(COALESCE(cfh.FIRSTNAME, ' '), '-'), cfh.USERID) END PERSONNEL, " +
			"HUNTGROUP, " +
			"CASE " +
			"WHEN EXISTS(SELECT * FROM HuntMembers WHERE HUNTID = cfh.HUNTGROUPID) " +
			"THEN '2HUNT-GROUP' " +
			"ELSE '2HUNT-GROUP*' " +
			"END                                         HUNTTYPE, " +
			"cfh.LEGCOUNT, " +
			"cfh.ANSWERED, " +
			"cfh.SHORTDURATIONCOUNT, " +
			"cfh.FAULTCOUNT, " +
			"cfh.DURATION, " +
			"INTERNALLEGCOUNT, " +
			"INTERNALANSWERED, " +
			"INTERNALSHORTDURATIONCOUNT, " +
			"INTERNALFAULTCOUNT, " +
			"INTERNALDURATION, " +
			"TOTALLEGCOUNT, " +
			"TOTALANSWERED, " +
			"TOTALSHORTDURATIONCOUNT, " +
			"TOTALFAULTCOUNT, " +
			"TOTALDURATION, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.FIRSTNAME END            FIRSTNAME, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.TITLE END                TITLE, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.DEPARTMENTNAME END       DEPARTMENTNAME, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.SITENAME END             SITENAME, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.COMPANYNAME END          COMPANYNAME, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.USERID END               USERID, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.DEPARTMENTID END         DEPARTMENTID, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.SITEID END               SITEID, " +
			"CASE WHEN cfh.HUNTGROUPID = cfh.USERID THEN '0' ELSE cfh.COMPANYID END            COMPANYID, " +
			"cfh.HUNTGROUPID, " +
			"HUNTEMPLOYEERECORDNUMBER, " +
			"HUNTTITLE, " +
			"HUNTDEPARTMENTNAME, " +
			"HUNTSITENAME, " +
			"HUNTCOMPANYNAME, " +
			"HUNTDEPARTMENTID, " +
			"HUNTSITEID, " +
			"HUNTCOMPANYID " +
			"FROM CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_WITHOUT_CALL_RECORDS cfh " +
			"LEFT JOIN Users u ON u.USERID = cfh.USERID " +
			"LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
			"LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
			"LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
			"LEFT JOIN Internalcalls inte ON u.USERID = inte.ENDUSERID " +
			"LEFT JOIN Incomingcalls ic ON u.USERID = ic.USERID ) B) C) D) E " +
			"GROUP BY " +
			"CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, " +
			"HUNTGROUP, " +
			"HUNTTYPE, " +
			"OVERALLLEGCOUNT, " +
			"OVERALLANSWERED, " +
			"OVERALLFAULTCOUNT, " +
			"OVERALLSHORTDURATIONCOUNT, " +
			"OVERALLDURATION, " +
			"OVERALLAVGDURATION, " +
			"OVERALLINTERNALLEGCOUNT, " +
			"OVERALLINTERNALANSWERED, " +
			"OVERALLINTERNALSHORTDURATIONCOUNT, " +
			"OVERALLINTERNALFAULTCOUNT, " +
			"OVERALLINTERNALDURATION, " +
			"OVERALLINTERNALAVGDURATION, " +
			"OVERALLTOTALLEGCOUNT, " +
			"OVERALLTOTALANSWERED, " +
			"OVERALLTOTALSHORTDURATIONCOUNT, " +
			"OVERALLTOTALFAULTCOUNT, " +
			"OVERALLTOTALDURATION, " +
			"OVERALLTOTALAVGDURATION, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE EMPLOYEERECORDNUMBER END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE TITLE END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTNAME END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE SITENAME END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE USERID END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTID END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE SITEID END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTGROUPID END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTEMPLOYEERECORDNUMBER END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTTITLE END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTDEPARTMENTNAME END, " +
			"HUNTSITENAME, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTCOMPANYNAME END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTDEPARTMENTID END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTSITEID END, " +
			"CASE WHEN ROWNOS = @limit THEN '0' ELSE HUNTCOMPANYID END, " +
			"DISTINCTCOUNT) ");

	/**
	 * Wraps DATA so DENSE_RANK can run over it. The caller appends ORDER BY and group-level keys
	 * from setDenseRankOrderAndSort, so every row of one hunt group shares a rank and the ranks
	 * number groups, not rows.
	 */
	private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
	/**
	 * The unit and value filters are appended right after RANKEDDATA, at the same SELECT level as
	 * DENSE_RANK. WHERE is evaluated before window functions, so the ranks stay gapless over the
	 * groups that pass the filters.
	 */
	private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
	/**
	 * Closes the ranked derived table so DENSERANK can be filtered from outside, since a window
	 * result cannot appear in the WHERE of its own SELECT.
	 */
	private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");

	/**
	 * Aggregates every ranked row into a single row. MAX(DENSERANK) is the number of hunt groups
	 * left after filtering, because the ranks run 1 to n without gaps. The GRAND sums add the
	 * per-row counters, so a 'DIGER' row contributes all of its merged members. The averages use
	 * the same guard against nothing answered as DATA.
	 */
	private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, " +
			"SUM(LEGCOUNT) AS GRANDLEGCOUNT, " +
			"SUM(ANSWERED)         AS GRANDANSWERED, " +
			"SUM(SHORTDURATIONCOUNT)         AS GRANDSHORTDURATIONCOUNT, " +
			"SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT, " +
			"SUM(DURATION)         AS GRANDDURATION, " +
			"CASE " +
			"WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / " +
			"(SUM(ANSWERED)) AS DECIMAL(19, 4)) " +
			"ELSE 0 " +
			"END AS GRANDAVGDURATION, " +
			"SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, " +
			"SUM(INTERNALANSWERED) AS GRANDINTERNALANSWERED, " +
			"SUM(INTERNALSHORTDURATIONCOUNT) AS GRANDINTERNALSHORTDURATIONCOUNT, " +
			"SUM(INTERNALFAULTCOUNT) AS GRANDINTERNALFAULTCOUNT, " +
			"SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
			"CASE " +
			"WHEN (SUM(INTERNALANSWERED)) > 0 THEN " +
			"CAST(SUM(INTERNALDURATION) / " +
			"(SUM(INTERNALANSWERED)) AS DECIMAL(19, 4)) " +
			"ELSE 0 " +
			"END AS GRANDINTERNALAVGDURATION, " +
			"SUM(TOTALLEGCOUNT)    AS GRANDTOTALLEGCOUNT, " +
			"SUM(TOTALANSWERED)    AS GRANDTOTALANSWERED, " +
			"SUM(TOTALSHORTDURATIONCOUNT)    AS GRANDTOTALSHORTDURATIONCOUNT, " +
			"SUM(TOTALFAULTCOUNT)    AS GRANDTOTALFAULTCOUNT, " +
			"SUM(TOTALDURATION)    AS GRANDTOTALDURATION, " +
			"CASE " +
			"WHEN (SUM(TOTALANSWERED)) > 0 THEN " +
			"CAST(SUM(TOTALDURATION) / " +
			"(SUM(TOTALANSWERED)) AS DECIMAL(19, 4)) " +
			"ELSE 0 " +
			"END AS GRANDTOTALAVGDURATION FROM ( ");
	/**
	 * Alias closing the derived table read by the grand-total SELECT.
	 */
	private final StringBuilder closeGrandTotal = new StringBuilder(" ) TOTAL ");
	/**
	 * Used twice in the paged query, once inside the DENSE_RANK window and once for the final row
	 * order, each time followed by its own key list.
	 */
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

	/**
	 * Builds the paged member query and maps each row to a HuntCalleeEntity. An empty or null
	 * PERSONNEL or HUNTGROUP becomes "?", as happens when the call's user or hunt user has no
	 * Users row. JDBC getLong and getDouble return 0 for SQL NULL, so members without calls, whose
	 * counters are NULL, show zeros. Rows arrive in the order from setOrderAndSort, and denseRank
	 * tells which group on the page each row belongs to.
	 */
	@Override
	public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) { StringBuilder query = reportBuilder(reportInput);
		// Columns are read by name, so the aliases in DATA and the ranked wrapper must keep
		// exactly these names.
		return jdbcTemplate.query(query.toString(), (rs, rowNum) ->
				HuntCalleeEntity.builder()
						.personnel(StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL"))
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
						.huntId(rs.getLong("HUNTGROUPID"))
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
	 * Runs the grand-total query through queryForObject, which needs exactly one row. An aggregate
	 * SELECT without GROUP BY returns one even when no group matches; its SUMs and MAX are then
	 * NULL and the getters yield 0. Paging values from the request play no part here, so the
	 * totals cover every group that passes the filters.
	 */
	@Override
	public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) { StringBuilder query = reportTotalBuilder(reportInput);
		// Column names must match the aliases in selectGrandTotal.
		return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
				CountsOfHuntGroupReport.builder().externalLegCount(rs.getLong("GRANDLEGCOUNT"))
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
						.rCount(rs.getLong("RCOUNT")).build());
		
	}


	/**
	 * Assembles the paged member query in order: the row cap, the four CTEs with request filters
	 * placed between their fragments, then the ranked wrapper with unit and value filters. A
	 * DENSERANK page window and the final ORDER BY follow. Paging keeps ranks getStart()+1 through
	 * getStart()+getLength(), so start 10 and length 10 return groups 11 to 20 with all their
	 * member rows. getStart and getLength must be non-null, because intValue is called on them.
	 */
	private StringBuilder reportBuilder(CallListReportRequest request) { CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		// Starts with WHERE so clauseHunt can append its conditions; it is used only when
		// clauseHunt returns true, so this bare WHERE never reaches the SQL on its own.
		StringBuilder huntFilter = new StringBuilder(" WHERE ");
		boolean hasHuntFilter = FilterSelector.clauseHunt(request, TableAliasEnums.NONE, huntFilter, false);
		// Empty when neither unit bound is set; whether it is empty decides below if the value
		// filters open with WHERE or AND.
		StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
		// Key list for the final ORDER BY, built from the same column index and keyword as the
		// DENSE_RANK keys.
		String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
		StringBuilder query = new StringBuilder();
		// Each FilterSelector clause goes straight after its branch's FROM list and is followed by
		// an AND, so the clause must already contain a WHERE. That AND keeps only calls whose
		// HUNTGROUPID user has USERTYPE 2. The hunt filter is rewritten from HUNTGROUPID to
		// HUNTID, because the HuntMembers CTE reads the group id from h.HUNTID.
		query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";").append(with)
				.append(innerSelectForIncoming).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ")
				.append(union)
				.append(innerSelectForEndInternal).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ")
				.append(CLOSE_CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_CALL_RECORDS)
				.append(CURRENT_HUNT_MEMBERS_WITH_WITHOUT_CALL_RECORDS_EXCLUDES_MISSED)
				.append(hasHuntFilter? huntFilter.toString().replace("HUNTGROUPID", "HUNTID") : "")
				.append(CLOSE_CURRENT_HUNT_MEMBERS_WITH_WITHOUT_CALL_RECORDS_EXCLUDES_MISSED)
				.append(DATA)
				.append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
				.append(closeDenseRank).append(rowDetailCountFilter).append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
				.append(closeOutput).append(" WHERE DENSERANK BETWEEN ").append (request.getStart().intValue() + 1)
				.append(" AND ").append(request.getStart().intValue() + request.getLength().intValue())
				.append(orderBy).append(order);
		// Logs the full SQL text at debug level, including the filter values written into it.
		getLogger().debug("QUERY:: " + query);
		return query;
	}

	/**
	 * Builds the grand-total query for the same request, repeating reportBuilder's prefix piece
	 * for piece. The totals describe the same groups as the pages only while the two prefixes stay
	 * identical. The ranked output is wrapped in the grand-total SELECT, and the rank window
	 * widens to 0 through Integer.MAX_VALUE so every filtered group counts. There is no ORDER BY,
	 * which SQL Server rejects inside a derived table without TOP.
	 */
	private StringBuilder reportTotalBuilder(CallListReportRequest request) {
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder huntFilter = new StringBuilder(" WHERE ");
		boolean hasHuntFilter = FilterSelector.clauseHunt(request, TableAliasEnums.NONE, huntFilter, false);
		StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
		StringBuilder query = new StringBuilder();
		query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";").append(with)
				.append(innerSelectForIncoming).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ")
				.append(union)
				.append(innerSelectForEndInternal).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ")
				.append(CLOSE_CURRENT_FORMER_HUNT_MEMBERS_ANSWERED_MISSED_CALL_RECORDS)
				.append(CURRENT_HUNT_MEMBERS_WITH_WITHOUT_CALL_RECORDS_EXCLUDES_MISSED)
				.append(hasHuntFilter? huntFilter.toString().replace("HUNTGROUPID", "HUNTID") : "")
				.append(CLOSE_CURRENT_HUNT_MEMBERS_WITH_WITHOUT_CALL_RECORDS_EXCLUDES_MISSED)
				.append(DATA)
				.append(selectGrandTotal)
				.append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
				.append(closeDenseRank).append(rowDetailCountFilter).append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
				.append(closeOutput).append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE)
				.append(closeGrandTotal);
		// Logged at debug level like the paged query.
		getLogger().debug("COUNT QUERY:: " + query);
		return query;
	}

	/**
	 * Builds the unit filter over DISTINCTCOUNT, the number of person rows a hunt group had before
	 * capping. Either bound may be missing, and with both missing the builder comes back empty.
	 * Example: min 2 and max 5 give ' WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 5', keeping
	 * groups with 2 to 5 person rows.
	 */
	private StringBuilder unitMinMaxWhereString(CallListReportRequest request) { StringBuilder whereClause = new StringBuilder();
		if (request.getUnitMin() == null && request.getUnitMax() == null)
			return whereClause;
		whereClause.append(" WHERE ");
		if (request.getUnitMin() != null)
			whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
		if (request.getUnitMax() != null) {
			// Writes AND only when a minimum was already written before it.
			if (request.getUnitMin() != null)
				whereClause.append(" AND ");
			whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
		}
		return whereClause;
	}

	// Renders a filter bound as a plain numeric SQL literal; anything that is not a number becomes NULL.
	private static String numericLiteral(String value) {
		if (value == null)
			return "NULL";
		try {
			// Trims the input and writes the parsed value without an exponent, so ' 1e3 ' becomes
			// 1000.
			return new BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			// A NULL bound makes BETWEEN evaluate to unknown rather than true, so that filter then
			// drops every group.
			return "NULL";
		}
	}

	/**
	 * Turns the request's value filters into conditions on the group-level OVERALL columns,
	 * written after the given WHERE or AND prefix. Each condition is 'column BETWEEN min AND max',
	 * and they are joined with AND. Ids 1 to 18 map in order to the external, internal and total
	 * leg, answered, short, fault, duration and average columns. The columns are group totals, so
	 * a filter keeps or drops whole hunt groups. Example: id 2 with min 1 and max 10 adds '
	 * (OVERALLANSWERED BETWEEN 1 AND 10)'.
	 */
	private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) { StringBuilder result = new StringBuilder(whereOrAnd);
		// A null or empty list leaves only the prefix, which the final check turns into an empty
		// builder.
		if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
			for (int i = 0; i < request.getValueFilters().size(); i++) {

				// Every filter after the first is joined with AND.
				result.append(i > 0 ? " AND " : "");
				// Id 1 gets an extra pair of parentheses so its optional OR branch stays inside
				// one condition instead of binding across the AND-joined list.
				if (request.getValueFilters().get(i).getId().intValue() == 1) {
					result.append(" ((OVERALLLEGCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
					// For id 1, a minimum of 0 or below also keeps groups whose OVERALLLEGCOUNT is
					// NULL, meaning no member has any call row. A null or non-numeric minimum adds
					// no such branch.
					String minLiteral = numericLiteral(request.getValueFilters().get(i).getMin());
					if (!"NULL".equals(minLiteral) && Double.parseDouble(minLiteral) <= 0.0D)
						result.append(" OR (OVERALLLEGCOUNT IS NULL) ");
					result.append(") ");
				}
				// Ids 2 to 18 each add a single BETWEEN condition on one OVERALL column.
				if (request.getValueFilters().get(i).getId().intValue() == 2)
					result.append(" (OVERALLANSWERED BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 3)
					result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 4)
					result.append(" (OVERALLFAULTCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 5)
					result.append(" (OVERALLDURATION BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 6)
					result.append(" (OVERALLAVGDURATION BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 7)
					result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 8)
					result.append(" (OVERALLINTERNALANSWERED BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 9)
					result.append(" (OVERALLINTERNALSHORTDURATIONCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 10)
					result.append(" (OVERALLINTERNALFAULTCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 11)
					result.append(" (OVERALLINTERNALDURATION BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 12)
					result.append(" (OVERALLINTERNALAVGDURATION BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 13)
					result.append(" (OVERALLTOTALLEGCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 14)
					result.append(" (OVERALLTOTALANSWERED BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 15)
					result.append(" (OVERALLTOTALSHORTDURATIONCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 16)
					result.append(" (OVERALLTOTALFAULTCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 17)
					result.append(" (OVERALLTOTALDURATION BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
				if (request.getValueFilters().get(i).getId().intValue() == 18)
					result.append(" (OVERALLTOTALAVGDURATION BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
			}
		}
		// Compares the text with the bare prefix so a dangling WHERE or AND is never returned; the
		// caller then appends nothing.
		return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
	}


	/**
	 * Builds the final ORDER BY keys from a column index 0 to 19 and an asc or desc keyword. Any
	 * other index, or a null or other keyword, falls back to HUNTGROUP ascending. Past index 0,
	 * the keys are a group-level column with the keyword, then HUNTGROUP, then the matching member
	 * column with the keyword. HUNTGROUP keeps each group's rows together, and the member column
	 * sorts members inside the group. Example: index 3 with 'desc' gives ' OVERALLANSWERED desc,
	 * HUNTGROUP , ANSWERED desc'.
	 */
	private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) { StringBuilder orderKey = new StringBuilder();
		if (Objects.isNull(rowNo) || rowNo.intValue() < 0 || rowNo.intValue() > 19) {
			orderKey.append(" HUNTGROUP ");
			return orderKey;
		}
		// The keyword is appended to the SQL as given, so only asc or desc, in any letter case,
		// gets past this check.
		if (Objects.isNull(orderKeyword) || (
				!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc"))) {
			orderKey.append(" HUNTGROUP ");
			return orderKey;
		}
		switch (rowNo.intValue()) {
			case 0:
				orderKey.append(" HUNTGROUP ").append(orderKeyword);
				break;
			case 1:
				// Index 1 sorts groups by their hunt site, then members by their own SITENAME.
				orderKey.append(" HUNTSITENAME ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", SITENAME ").append(orderKeyword);
				break;
			case 2:
				orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", LEGCOUNT ").append(orderKeyword);
				break;
			case 3:
				orderKey.append(" OVERALLANSWERED ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", ANSWERED ").append(orderKeyword);
				break;
			case 4:
				orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", SHORTDURATIONCOUNT ").append(orderKeyword);
				break;
			case 5:
				orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", FAULTCOUNT ").append(orderKeyword);
				break;
			case 6:
				orderKey.append(" OVERALLDURATION ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", DURATION ").append(orderKeyword);
				break;
			case 7:
				orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", AVGDURATION ").append(orderKeyword);
				break;
			case 8:
				orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", INTERNALLEGCOUNT ").append(orderKeyword);
				break;
			case 9:
				orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", INTERNALANSWERED ").append(orderKeyword);
				break;
			case 10:
				orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", INTERNALSHORTDURATIONCOUNT ").append(orderKeyword);
				break;
			case 11:
				orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", INTERNALFAULTCOUNT ").append(orderKeyword);
				break;
			case 12:
				orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", INTERNALDURATION ").append(orderKeyword);
				break;
			case 13:
				orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", INTERNALAVGDURATION ").append(orderKeyword);
				break;
			case 14:
				orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", TOTALLEGCOUNT ").append(orderKeyword);
				break;
			case 15:
				orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", TOTALANSWERED ").append(orderKeyword);
				break;
			case 16:
				orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", TOTALSHORTDURATIONCOUNT ").append(orderKeyword);
				break;
			case 17:
				orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", TOTALFAULTCOUNT ").append(orderKeyword);
				break;
			case 18:
				orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", TOTALDURATION ").append(orderKeyword);
				break;
			case 19:
				orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword)
						.append(", HUNTGROUP ").append(", TOTALAVGDURATION ").append(orderKeyword);
				break;
			default:
				orderKey.append(" HUNTGROUP ");
				break;
		}
		return orderKey;
	}

	/**
	 * Gives the DENSE_RANK keys, which equal the leading keys of setOrderAndSort for the same
	 * inputs but lack the member-level column. Rows of one group therefore tie and share a rank.
	 * Keeping the two methods in step makes pages, which are cut by rank, come out in the same
	 * order as their rows sort. Example: index 3 with 'desc' gives ' OVERALLANSWERED desc,
	 * HUNTGROUP '.
	 */
	private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) { StringBuilder orderKey = new StringBuilder();
		// Same fallbacks as setOrderAndSort: an out-of-range index, or any keyword other than asc
		// or desc, yields HUNTGROUP ascending.
		if (Objects.isNull(rowNo) || rowNo.intValue() < 0 || rowNo.intValue() > 19) {
			orderKey.append(" HUNTGROUP ");
			return orderKey;
		}
		if (Objects.isNull(orderKeyword) || (
				!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc"))) {
			orderKey.append(" HUNTGROUP ");
			return orderKey;
		}
		switch (rowNo.intValue()) {
			case 0:
				orderKey.append(" HUNTGROUP ").append(orderKeyword);
				break;
			case 1:
				orderKey.append(" HUNTSITENAME ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 2:
				orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 3:
				orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 4:
				orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 5:
				orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 6:
				orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 7:
				orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 8:
				orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 9:
				orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 10:
				orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 11:
				orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 12:
				orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 13:
				orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 14:
				orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 15:
				orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 16:
				orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 17:
				orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 18:
				orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			case 19:
				orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
				break;
			default:
				orderKey.append(" HUNTGROUP ");
				break;
		}
		return orderKey;
	}

	/**
	 * Finds the USERID whose FIRSTNAME equals the given name, the same column the report shows as
	 * HUNTGROUP, binding the name as a named parameter. No match returns null. With more than one
	 * match, queryForObject throws IncorrectResultSizeDataAccessException, which is not caught
	 * here.
	 */
	@Override
	public Long getHuntId(String huntGroup) { MapSqlParameterSource map = new MapSqlParameterSource();
		map.addValue("huntGroup", huntGroup);
		try {
			return this.parameterJdbcTemplate.queryForObject("SELECT USERID FROM Users WHERE FIRSTNAME=:huntGroup", map, Long.class);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * Spring supplies both templates through this constructor, and the repository keeps them for
	 * its lifetime.
	 */
	public HuntCalleePersonGroupRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		this.parameterJdbcTemplate = parameterJdbcTemplate;
	}
	
}
