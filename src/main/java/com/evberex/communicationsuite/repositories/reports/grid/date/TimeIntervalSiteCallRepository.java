/*
 * Builds and runs SQL Server report queries that break call legs down by time period and by site,
 * either as a per-period site grid or as one row of grand totals. Both public methods build their
 * text from the same fixed fragments in the same order: variable declarations, then a SITE_CTE
 * that unions leg rows from the call tables and ranks sites per period, then a calendar select
 * that left-joins the CTE onto a date dimension, then filters and ordering. The request's
 * direction picks which call tables feed the union, and the Integer flag picks the calendar shape
 * and the columns read back. The fragment fields are only read, so each call builds its text in a
 * fresh builder.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.date.TimeIntervalCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalSiteCallRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.springframework.util.CollectionUtils.isEmpty;

/**
 * Lombok generates a constructor only for the fields that are neither static nor initialized
 * finals, here dateReportUtility and jdbcTemplate, and Spring fills them when it creates the
 * repository bean.
 */
@Repository
@AllArgsConstructor
public class TimeIntervalSiteCallRepository
		implements ITimeIntervalSiteCallRepository, LoggerSupport {
	/**
	 * Produces the optional day clause that each builder appends right after the calendar date
	 * range, but only when the request carries days.
	 */
	private DateReportUtility dateReportUtility;
	/**
	 * Values of request.getDirection() that decide which call tables feed the union: 0 takes
	 * incoming and outgoing, 1 outgoing only, 2 incoming only, each with internal legs added when
	 * requested. Any other value matches no case, so the builders return an empty query.
	 */
	private static final int	ALL				= 0;
	private static final int	OUTGOING		= 1;
	private static final int	INCOMING			= 2;
	/**
	 * Each query wraps this template in a new NamedParameterJdbcTemplate, so the :name
	 * placeholders in the assembled text are bound by name.
	 */
	private JdbcTemplate			jdbcTemplate;
	/**
	 * UNION ALL keeps identical leg rows. Each leg contributes LEGCOUNT 1 and its own DURATION and
	 * COST to the sums, and a plain UNION would merge duplicate legs and undercount them.
	 */
	private final StringBuilder union				= new StringBuilder(
					" ".concat("UNION ALL").concat(" "));
	private final StringBuilder declareStart	= new StringBuilder("DECLARE @STARTDATE DATETIME = CAST".concat(" ").concat("("));
	private final StringBuilder declareEnd		= new StringBuilder(", @ENDDATE DATETIME = CAST".concat("("));
	private final StringBuilder asDateTime		= new StringBuilder(" ".concat("AS").concat(" ").concat("datetime").concat(") "));
	private final StringBuilder siteCountLimit	= new StringBuilder(", @limit int"
			.concat(" ").concat("=").concat(" "));
	/**
	 * Opens the CTE that the calendar select later joins as DCTE; closeWith supplies its closing
	 * parenthesis.
	 */
	private final StringBuilder with					= new StringBuilder(" SITE_CTE AS (".concat(" "));
	private final StringBuilder innerSelectForIncoming = new StringBuilder("SELECT CASE WHEN (DATEDIFF (HOUR,"
			.concat(" ").concat("@STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR,").concat(" ")
					.concat("STARTDATETIME) ").concat("WHEN (DATEDIFF (DAY,").concat(" ")
							.concat("@STARTDATE,").concat(" ")
							.concat("@ENDDATE) < 32) THEN DATEPART(DAY,").concat(" ")
									.concat("STARTDATETIME) ").concat("WHEN (DATEDIFF (DAY,").concat(" ")
											.concat("@STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH,").concat(" ")
													.concat("STARTDATETIME) ").concat("ELSE DATEPART(YEAR,")
															.concat(" ").concat("STARTDATETIME) ").concat("END PREFIX,")
																	.concat(" ").concat("CASE  ").concat("WHEN (DATEDIFF (HOUR,")
																			.concat(" ").concat("@STARTDATE, @ENDDATE) <= 24) THEN 1")
																					.concat(" ").concat("WHEN (DATEDIFF (DAY,")
																							.concat(" ").concat("@STARTDATE, @ENDDATE) < 32) THEN 2")
																									.concat(" ").concat("WHEN (DATEDIFF (DAY,")
																											.concat(" ").concat("@STARTDATE, @ENDDATE) < 367) THEN 3")
																													.concat(" ").concat("ELSE 4 END FLAG,")
																															.concat(" ").concat("CASE ")
																																	.concat("WHEN (DATEDIFF (HOUR,")
																																			.concat(" ")
																																					.concat("@STARTDATE, @ENDDATE) <= 24) THEN")
																																							.concat(" ").concat("CAST(DATEADD(HOUR, DATEDIFF(HOUR,")
																																									.concat(" ").concat("0, STARTDATETIME), 0) AS VARCHAR)")
																																											.concat(" ").concat("WHEN (DATEDIFF (DAY,").concat(" ")
																																													.concat("@STARTDATE,").concat(" ")
																																															.concat("@ENDDATE) < 32) THEN (CONVERT(VARCHAR(10),").concat(" ")
																																																	.concat("STARTDATETIME, 120))").concat(" ")
																																																			.concat("WHEN (DATEDIFF (DAY,").concat(" ")
																																																					.concat("@STARTDATE, @ENDDATE) < 367) THEN CAST ")
																																																							.concat("(DATEPART(YEAR,").concat(" ")
																																																									.concat("STARTDATETIME) AS VARCHAR)").concat(" ")
																																																											.concat("ELSE CAST ").concat("(DATEPART(YEAR,").concat(" ")
																																																													.concat("STARTDATETIME) AS VARCHAR)").concat(" ")
																																																															.concat("END YYYYMMDD,").concat(" ").concat("1").concat(" ")
																																																																	.concat("AS LEGCOUNT,").concat(" ").concat("CASE ").concat("WHEN (SITE1ST IS NULL) THEN 0 ")
																																																																			.concat("ELSE SITE1ST END SITE1ST,").concat(" ").concat("CASE ").concat("WHEN (ANSWERCODE >= 20) THEN 1 ")
																																																																					.concat("ELSE 0 END UNANSWERED,").concat(" ").concat("CASE ")
																																																																							.concat("WHEN (ANSWERCODE = 10) THEN 1").concat(" ").concat("ELSE 0 END ANSWERED,")
																																																																									.concat(" ").concat("DURATION, COST, si.SITENAME, CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT")
																																																																											.concat(" ").concat("FROM").concat(" ").concat("Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites si ON ic.STARTERSITEID=si.SITEID").concat(" "));
	/**
	 * Has the same columns in the same order as the incoming select, because UNION ALL matches
	 * columns by position; only the Outgoingcalls table and its alias differ. Each leg yields
	 * LEGCOUNT 1, SITE1ST with null read as 0, and UNANSWERED 1 when ANSWERCODE is 20 or more.
	 * ANSWERED is 1 only when the code is exactly 10, ISFAULT is 1 only when the stored flag is 1,
	 * and BCOUNT is 1 when CAUSECODE cast to BIGINT is in :busyCode. The LEFT JOIN keeps legs with
	 * no matching Sites row, and those get a null SITENAME.
	 */
	private final StringBuilder innerSelectForOutgoing = new StringBuilder("SELECT CASE WHEN (DATEDIFF (HOUR,"
			.concat(" ").concat("@STARTDATE, @ENDDATE) <= 24) THEN DATEPART(HOUR,").concat(" ")
					.concat("STARTDATETIME) ").concat("WHEN (DATEDIFF (DAY,").concat(" ")
							.concat("@STARTDATE,").concat(" ")
							.concat("@ENDDATE) < 32) THEN DATEPART(DAY,").concat(" ")
									.concat("STARTDATETIME) ").concat("WHEN (DATEDIFF (DAY,").concat(" ")
											.concat("@STARTDATE, @ENDDATE) < 367) THEN DATEPART(MONTH,").concat(" ")
													.concat("STARTDATETIME) ").concat("ELSE DATEPART(YEAR,")
															.concat(" ").concat("STARTDATETIME) ").concat("END PREFIX,")
																	.concat(" ").concat("CASE ").concat("WHEN (DATEDIFF (HOUR,")
																			.concat(" ").concat("@STARTDATE, @ENDDATE) <= 24) THEN 1")
																					.concat(" ").concat("WHEN (DATEDIFF (DAY,")
																							.concat(" ").concat("@STARTDATE, @ENDDATE) < 32) THEN 2")
																									.concat(" ").concat("WHEN (DATEDIFF (DAY,")
																											.concat(" ").concat("@STARTDATE, @ENDDATE) < 367) THEN 3")
																													.concat(" ").concat("ELSE 4 END FLAG,")
																															.concat(" ").concat("CASE ")
																																	.concat("WHEN (DATEDIFF (HOUR,")
																																			.concat(" ")
																																					.concat("@STARTDATE, @ENDDATE) <= 24) THEN")
																																							.concat(" ").concat("CAST(DATEADD(HOUR, DATEDIFF(HOUR,")
																																									.concat(" ").concat("0, STARTDATETIME), 0) AS VARCHAR)")
																																											.concat(" ").concat("WHEN (DATEDIFF (DAY,").concat(" ")
																																													.concat("@STARTDATE,").concat(" ")
																																															.concat("@ENDDATE) < 32) THEN (CONVERT(VARCHAR(10),").concat(" ")
																																																	.concat("STARTDATETIME, 120))").concat(" ")
																																																			.concat("WHEN (DATEDIFF (DAY,").concat(" ")
																																																					.concat("@STARTDATE, @ENDDATE) < 367) THEN CAST ")
																																																							.concat("(DATEPART(YEAR,").concat(" ")
																																																									.concat("STARTDATETIME) AS VARCHAR)").concat(" ")
																																																											.concat("ELSE CAST ").concat("(DATEPART(YEAR,").concat(" ")
																																																													.concat("STARTDATETIME) AS VARCHAR)").concat(" ")
																																																															.concat("END YYYYMMDD,").concat(" ").concat("1").concat(" ")
																																																																	.concat("AS LEGCOUNT,").concat(" ").concat("CASE ").concat("WHEN (SITE1ST IS NULL) THEN 0 ")
																																																																			.concat("ELSE SITE1ST END SITE1ST,").concat(" ").concat("CASE ").concat("WHEN (ANSWERCODE >= 20) THEN 1 ")
																																																																					.concat("ELSE 0 END UNANSWERED,").concat(" ").concat("CASE ")
																																																																							.concat("WHEN (ANSWERCODE = 10) THEN 1").concat(" ").concat("ELSE 0 END ANSWERED,")
																																																																									.concat(" ").concat("DURATION, COST, si.SITENAME, CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT")
																																																																											.concat(" ").concat("FROM")
																																																																													.concat(" ").concat("Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites si ON oc.STARTERSITEID=si.SITEID").concat(" "));
	/**
	 * Credits internal calls to the site that started them and is paired with outgoing legs. This
	 * table has no SITE1ST, so a constant 0 named COMPANY1ST fills that position. UNION ALL takes
	 * column names from the first branch, so these legs add 0 to TOTALSITECOUNT while still
	 * counting as legs, durations and costs.
	 */
	private final StringBuilder innerSelectForStarterInternal	= new StringBuilder(
			" SELECT CASE WHEN (DATEDIFF (HOUR,".concat(" ").concat("@STARTDATE,").concat(" ")
					.concat("@ENDDATE) <=").concat(" ")
					.concat("24) THEN DATEPART(HOUR,").concat(" ").concat("STARTDATETIME)")
					.concat(" ").concat("WHEN (DATEDIFF (DAY,").concat(" ")
							.concat("@STARTDATE, @ENDDATE)").concat(" ").concat("<")
									.concat(" ").concat("32) THEN DATEPART(DAY,").concat(" ")
											.concat("STARTDATETIME)").concat(" ")
													.concat("WHEN (DATEDIFF (DAY,").concat(" ").concat("@STARTDATE,")
															.concat(" ").concat("@ENDDATE)").concat(" ")
																	.concat("<").concat(" ").concat("367) THEN DATEPART(MONTH,")
																			.concat(" ").concat("STARTDATETIME)").concat(" ")
																					.concat("ELSE DATEPART(YEAR,").concat(" ")
																							.concat("STARTDATETIME)").concat(" ")
																									.concat("END PREFIX,").concat(" ").concat("CASE")
																											.concat(" ").concat("WHEN (DATEDIFF (HOUR,")
																													.concat(" ").concat("@STARTDATE, @ENDDATE)")
																															.concat(" ").concat("<=").concat(" ")
																																	.concat("24) THEN 1").concat(" ")
																																			.concat("WHEN (DATEDIFF (DAY,")
																																					.concat(" ")
																																							.concat("@STARTDATE,").concat(" ")
																																									.concat("@ENDDATE) < 32)")
																																											.concat(" ")
																																													.concat("THEN 2 WHEN (DATEDIFF (DAY,")
																																															.concat(" ")
																																																	.concat("@STARTDATE,").concat(" ")
																																																			.concat("@ENDDATE) < 367)")
																																																					.concat(" ")
																																																							.concat("THEN 3").concat(" ")
																																																									.concat("ELSE 4 END")
																																																											.concat(" ")
																																																													.concat("FLAG,")
																																																															.concat(" ")
																																																																	.concat("CASE")
																																																																			.concat(" ")
																																																																					.concat("WHEN (DATEDIFF (HOUR,")
																																																																							.concat(" ")
																																																																									.concat("@STARTDATE, @ENDDATE) <=")
																																																																											.concat(" ")
																																																																													.concat("24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR,")
																																																																															.concat(" ")
																																																																																	.concat("0, STARTDATETIME), 0) AS VARCHAR)")
																																																																																			.concat(" ")
																																																																																					.concat("WHEN (DATEDIFF (DAY,")
																																																																																							.concat(" ")
																																																																																									.concat("@STARTDATE,")
																																																																																											.concat(" ")
																																																																																													.concat("@ENDDATE) < 32) THEN (CONVERT(VARCHAR(10),")
																																																																																															.concat(" ")
																																																																																																	.concat("STARTDATETIME,")
																																																																																																			.concat(" ")
																																																																																																					.concat("120)) WHEN (DATEDIFF (DAY,")
																																																																																																							.concat(" ")
																																																																																																									.concat("@STARTDATE, @ENDDATE) < 367)")
																																																																																																											.concat(" ")
																																																																																																													.concat("THEN CAST (DATEPART(YEAR,")
																																																																																																															.concat(" ")
																																																																																																																	.concat("STARTDATETIME) AS")
																																																																																																																			.concat(" ")
																																																																																																																					.concat("VARCHAR) ELSE CAST (DATEPART(YEAR,")
																																																																																																																							.concat(" ")
																																																																																																																									.concat("STARTDATETIME) AS")
																																																																																																																											.concat(" ")
																																																																																																																													.concat("VARCHAR) END YYYYMMDD, CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) COMPANY1ST, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, DURATION, COST, si.SITENAME, CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT")
																																																																																																																															.concat(" ")
																																																																																																																																	.concat("FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites si ON ints.STARTERSITEID=si.SITEID")
																																																																																																																																			.concat(" "));
	/**
	 * Credits the same internal legs to the receiving site through ENDSITEID and is paired with
	 * incoming legs. With direction ALL both internal branches are unioned, so each internal leg
	 * counts once for its starting site and once for its ending site.
	 */
	private final StringBuilder innerSelectForEndInternal	= new StringBuilder(
			" SELECT CASE WHEN (DATEDIFF (HOUR,".concat(" ").concat("@STARTDATE,").concat(" ")
					.concat("@ENDDATE) <=").concat(" ")
					.concat("24) THEN DATEPART(HOUR,").concat(" ").concat("STARTDATETIME)")
					.concat(" ").concat("WHEN (DATEDIFF (DAY,").concat(" ")
							.concat("@STARTDATE, @ENDDATE)").concat(" ").concat("<")
									.concat(" ").concat("32) THEN DATEPART(DAY,").concat(" ")
											.concat("STARTDATETIME)").concat(" ")
													.concat("WHEN (DATEDIFF (DAY,").concat(" ").concat("@STARTDATE,")
															.concat(" ").concat("@ENDDATE)").concat(" ")
																	.concat("<").concat(" ").concat("367) THEN DATEPART(MONTH,")
																			.concat(" ").concat("STARTDATETIME)").concat(" ")
																					.concat("ELSE DATEPART(YEAR,").concat(" ")
																							.concat("STARTDATETIME)").concat(" ")
																									.concat("END PREFIX,").concat(" ").concat("CASE")
																											.concat(" ").concat("WHEN (DATEDIFF (HOUR,")
																													.concat(" ").concat("@STARTDATE, @ENDDATE)")
																															.concat(" ").concat("<=").concat(" ")
																																	.concat("24) THEN 1").concat(" ")
																																			.concat("WHEN (DATEDIFF (DAY,")
																																					.concat(" ")
																																							.concat("@STARTDATE,").concat(" ")
																																									.concat("@ENDDATE) < 32)")
																																											.concat(" ")
																																													.concat("THEN 2 WHEN (DATEDIFF (DAY,")
																																															.concat(" ")
																																																	.concat("@STARTDATE,").concat(" ")
																																																			.concat("@ENDDATE) < 367)")
																																																					.concat(" ")
																																																							.concat("THEN 3").concat(" ")
																																																									.concat("ELSE 4 END")
																																																											.concat(" ")
																																																													.concat("FLAG,")
																																																															.concat(" ")
																																																																	.concat("CASE")
																																																																			.concat(" ")
																																																																					.concat("WHEN (DATEDIFF (HOUR,")
																																																																							.concat(" ")
																																																																									.concat("@STARTDATE, @ENDDATE) <=")
																																																																											.concat(" ")
																																																																													.concat("24) THEN CAST(DATEADD(HOUR, DATEDIFF(HOUR,")
																																																																															.concat(" ")
																																																																																	.concat("0, STARTDATETIME), 0) AS VARCHAR)")
																																																																																			.concat(" ")
																																																																																					.concat("WHEN (DATEDIFF (DAY,")
																																																																																							.concat(" ")
																																																																																									.concat("@STARTDATE,")
																																																																																											.concat(" ")
																																																																																													.concat("@ENDDATE) < 32) THEN (CONVERT(VARCHAR(10),")
																																																																																															.concat(" ")
																																																																																																	.concat("STARTDATETIME,")
																																																																																																			.concat(" ")
																																																																																																					.concat("120)) WHEN (DATEDIFF (DAY,")
																																																																																																							.concat(" ")
																																																																																																									.concat("@STARTDATE, @ENDDATE) < 367)")
																																																																																																											.concat(" ")
																																																																																																													.concat("THEN CAST (DATEPART(YEAR,")
																																																																																																															.concat(" ")
																																																																																																																	.concat("STARTDATETIME) AS")
																																																																																																																			.concat(" ")
																																																																																																																					.concat("VARCHAR) ELSE CAST (DATEPART(YEAR,")
																																																																																																																							.concat(" ")
																																																																																																																									.concat("STARTDATETIME) AS")
																																																																																																																											.concat(" ")
																																																																																																																													.concat("VARCHAR) END YYYYMMDD, CAST(1 AS INT) LEGCOUNT, CAST(0 AS INT) COMPANY1ST, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END ANSWERED, DURATION, COST, si.SITENAME, CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT")
																																																																																																																															.concat(" ")
																																																																																																																																	.concat("FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites si ON inte.ENDSITEID=si.SITEID")
																																																																																																																																			.concat(" "));
	private final StringBuilder select				= new StringBuilder(
			" SELECT YYYYMMDD AS PARENTPERIOD, PREFIX AS PERIOD, FLAG, CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE SITENAME END SITENAMES, SUM(TOTALLEGCOUNT) TOTALLEGCOUNT,"
					+ " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALSITECOUNT) END TOTALSITECOUNT, "
					+ "SUM(TOTALDURATION) TOTALDURATION, SUM(TOTALCOST) TOTALCOST, SUM(TOTALUNANSWERED) TOTALUNANSWERED,"
					+ " SUM(FAULTCOUNT) FAULTCOUNT, SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, DISTINCTSITECOUNT, "
					+ "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALUNANSWERED) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALUNANSWEREDRATIO,  SUM(TOTALANSWERED) TOTALANSWERED, "
					+ "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALANSWERED) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALANSWEREDRATIO,"
					+ "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALFAULTRATIO, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE SUM(TOTALBUSYCOUNT) / CAST(SUM(TOTALLEGCOUNT) AS float) END TOTALBUSYRATIO, TOTALLEGS, TOTALSITECALLCOUNT, TOTALDURATIONS, TOTALCOSTS, "
					+ "TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS,"
					+ " BUSYCOUNTS, BUSYRATIOS FROM (SELECT *, "
					+ "SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) TOTALLEGS, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALSITECOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) END TOTALSITECALLCOUNT, "
					+ "SUM(TOTALDURATION) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) TOTALDURATIONS, SUM(TOTALCOST) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) TOTALCOSTS,"
					+ " SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) TOTALUNANSWEREDCALLS,"
					+ " CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTSITECOUNT) = 0 THEN 0 ELSE SUM(TOTALUNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) AS float) END UNANSWEREDCALLRATIOS, "
					+ " SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) TOTALANSWEREDCALLS, "
					+ " CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTSITECOUNT) = 0 THEN 0 ELSE "
					+ " SUM(TOTALANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) AS float) END ANSWEREDCALLRATIOS,"
					+ "SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) FAULTCOUNTS, CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTSITECOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) AS float) END FAULTRATIOS,"
					+ " SUM(TOTALBUSYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) BUSYCOUNTS, CASE WHEN SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTSITECOUNT) = 0 THEN 0 ELSE SUM(TOTALBUSYCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX,DISTINCTSITECOUNT) / CAST(SUM(TOTALLEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, DISTINCTSITECOUNT) AS float) END BUSYRATIOS FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS SITEROWNO, "
					+ "MAX(ROWNO) OVER (PARTITION BY YYYYMMDD, PREFIX) AS DISTINCTSITECOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YYYYMMDD, PREFIX ORDER BY "
					+ "TOTALDURATION DESC) AS ROWNO FROM (SELECT YYYYMMDD, PREFIX, FLAG, SITENAME, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALSITECOUNT END TOTALSITECOUNT, "
					+ "TOTALDURATION, TOTALCOST, TOTALUNANSWERED,  TOTALANSWERED, FAULTCOUNT, TOTALBUSYCOUNT FROM (SELECT DISTINCT *, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(SITE1ST) OVER (PARTITION BY YYYYMMDD, PREFIX, SITENAME) end AS TOTALSITECOUNT, "
					+ "SUM(LEGCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, SITENAME) AS TOTALLEGCOUNT, SUM(DURATION) OVER (PARTITION BY YYYYMMDD, PREFIX, SITENAME) AS TOTALDURATION, SUM(COST) OVER (PARTITION BY YYYYMMDD, PREFIX, SITENAME) AS TOTALCOST,"
					+ " SUM(UNANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, SITENAME) AS TOTALUNANSWERED,  SUM(ANSWERED) OVER (PARTITION BY YYYYMMDD, PREFIX, SITENAME) AS TOTALANSWERED, SUM(ISFAULT) OVER (PARTITION BY YYYYMMDD, PREFIX, SITENAME) AS FAULTCOUNT, SUM(BCOUNT) OVER (PARTITION BY YYYYMMDD, PREFIX, SITENAME) AS TOTALBUSYCOUNT FROM ("
					.concat(" "));
	private final StringBuilder closeSelect			= new StringBuilder(
			" ) A ) B GROUP BY YYYYMMDD, PREFIX, FLAG, SITENAME, TOTALLEGCOUNT, TOTALSITECOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT, TOTALBUSYCOUNT ) C ) D GROUP BY YYYYMMDD,"
					+ " PREFIX, FLAG, SITENAME, TOTALLEGCOUNT, TOTALSITECOUNT, TOTALDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALANSWERED, FAULTCOUNT,TOTALBUSYCOUNT ) E ) F GROUP BY YYYYMMDD,"
					+ " PREFIX, FLAG, CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE SITENAME END, DISTINCTSITECOUNT, TOTALLEGS, TOTALSITECALLCOUNT, TOTALDURATIONS, TOTALCOSTS, "
					+ "TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS,"
					+ " TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS ");
	/**
	 * Ends SITE_CTE; whatever follows is the main statement that reads it.
	 */
	private final StringBuilder closeWith			= new StringBuilder(" )".concat(" "));
	/**
	 * Gives the hourly calendar for flag 1. Because of the LEFT JOIN, every Dim_Date_Hour row
	 * between the start and end, each truncated to the hour, appears even without calls, and those
	 * rows hold null metrics. DH.Date is compared with PARENTPERIOD, the hour-truncated leg start
	 * cast to VARCHAR, so rows match only when the CTE also took its hourly branch, meaning a
	 * range of at most 24 hours. The text ends inside the WHERE, which is why the unit and value
	 * filters appended after it start with AND.
	 */
	private final StringBuilder lesser1day			= new StringBuilder(" SELECT Date, MonthName, PERIOD, FLAG,"
			+ " SITENAMES, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALSITECOUNT END TOTALSITECOUNT,"
			+ " TOTALDURATION, TOTALCOST,"
			+ " TOTALUNANSWERED, TOTALUNANSWEREDRATIO,"
			+ " TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT,"
			+ " TOTALBUSYCOUNT, DISTINCTSITECOUNT, TOTALLEGS, TOTALSITECALLCOUNT,"
			+ " TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS,"
			+ " FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS,"
			+ " TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM Dim_Date_Hour DH LEFT JOIN SITE_CTE DCTE "
			+ "ON DCTE.PARENTPERIOD = DH.Date WHERE "
			+ "DH.Date BETWEEN DATEADD(HOUR, DATEDIFF(HOUR, 0, @STARTDATE), 0) AND "
			+ " DATEADD(HOUR, DATEDIFF(HOUR, 0, @ENDDATE), 0) ");
	/**
	 * Gives the daily calendar for flag 2: one Dim_Date row per day from the start day to the end
	 * day, both truncated to midnight. A day matches where the CTE's yyyy-mm-dd PARENTPERIOD
	 * equals it. WeekDayName is selected because the flag 2 mapper reads it, and days without
	 * calls keep null metrics.
	 */
	private final StringBuilder lesser1month		= new StringBuilder(" SELECT MonthName, Date, WeekDayName, PERIOD, FLAG,"
			+ " SITENAMES, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALSITECOUNT END TOTALSITECOUNT, TOTALDURATION,"
			+ " TOTALCOST, TOTALUNANSWERED, TOTALUNANSWEREDRATIO, TOTALFAULTRATIO,"
			+ " TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTSITECOUNT,"
			+ " TOTALLEGS, TOTALSITECALLCOUNT, TOTALDURATIONS, TOTALCOSTS,"
			+ " TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS,"
			+ " BUSYCOUNTS, BUSYRATIOS, "
			+ "TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM "
			+ " Dim_Date DH LEFT JOIN SITE_CTE DCTE ON DCTE.PARENTPERIOD = DH.Date WHERE"
			+ " DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND "
			+ " DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
	/**
	 * Gives the monthly calendar for flag 3. Dim_Date still has one row per day, and the join
	 * matches on year and month only, so every day of a month repeats the same site rows; DISTINCT
	 * collapses them back to one row per month and site. PERIOD is the dimension's month number,
	 * so months without calls are still present and can be sorted in calendar order.
	 */
	private final StringBuilder lesser1year		= new StringBuilder(" SELECT DISTINCT Year, MonthName, DH.Month AS PERIOD, FLAG,"
			+ " SITENAMES, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALSITECOUNT END TOTALSITECOUNT, TOTALDURATION,"
			+ " TOTALCOST, TOTALUNANSWERED, TOTALUNANSWEREDRATIO,"
			+ " TOTALFAULTRATIO, TOTALBUSYRATIO, FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTSITECOUNT,"
			+ " TOTALLEGS, TOTALSITECALLCOUNT, TOTALDURATIONS, TOTALCOSTS,"
			+ " TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS, FAULTCOUNTS, FAULTRATIOS,"
			+ " BUSYCOUNTS, BUSYRATIOS, "
			+ "TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM "
			+ " Dim_Date DH LEFT JOIN SITE_CTE DCTE ON DCTE.PARENTPERIOD = DH.Year and DCTE.PERIOD = DH.Month"
			+ " WHERE DH.Date BETWEEN DATEADD(dd, DATEDIFF(dd, 0, @STARTDATE), 0) AND "
			+ " DATEADD(dd, DATEDIFF(dd, 0, @ENDDATE), 0) ");
	/**
	 * Gives the yearly calendar for flag 4. It is bounded by year numbers rather than dates, so
	 * every day row of the first and last years passes the WHERE. DISTINCT again removes the
	 * per-day repetition of each joined row. PERIOD comes from the CTE and is null for years
	 * without calls.
	 */
	private final StringBuilder greater1year		= new StringBuilder(" SELECT DISTINCT Year, PERIOD, FLAG,"
			+ " SITENAMES, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALSITECOUNT END TOTALSITECOUNT, TOTALDURATION, TOTALCOST, TOTALUNANSWERED,"
			+ " TOTALUNANSWEREDRATIO, TOTALFAULTRATIO, TOTALBUSYRATIO,"
			+ " FAULTCOUNT, TOTALBUSYCOUNT, DISTINCTSITECOUNT, TOTALLEGS, TOTALSITECALLCOUNT,"
			+ " TOTALDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, UNANSWEREDCALLRATIOS,"
			+ " FAULTCOUNTS, FAULTRATIOS, BUSYCOUNTS, BUSYRATIOS, "
			+ "TOTALANSWERED, TOTALANSWEREDRATIO, TOTALANSWEREDCALLS, ANSWEREDCALLRATIOS FROM"
			+ " Dim_Date DH LEFT JOIN SITE_CTE DCTE ON DCTE.PARENTPERIOD =" + " DH.Year WHERE DH.Year BETWEEN"
			+ " YEAR(@STARTDATE) AND  YEAR(@ENDDATE) ");

	/**
	 * Outer query for getTotal, wrapped around the whole per-site select as derived table G.
	 * COUNT(*) is a marker that getGrandTotal replaces with a distinct count of the period column,
	 * so RCOUNT counts periods rather than rows. The sums add up the per-row site totals, and each
	 * ratio divides as FLOAT with a zero guard. Example: 30 answered out of 40 legs gives 0.75,
	 * and 0 legs gives 0.
	 */
	private final StringBuilder selectGrandTotal = new StringBuilder(
			"SELECT COUNT(*) RCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALSITECOUNT) END GRANDCALLCOUNT, SUM(TOTALLEGCOUNT) GRANDTOTALLEGS, "
					+ "SUM(TOTALDURATION) GRANDTOTALDURATION, SUM(TOTALCOST) GRANDTOTALCOST, SUM(TOTALUNANSWERED) GRANDTOTALUNANSWERED,"
					+ " SUM(TOTALANSWERED) GRANDTOTALANSWERED,"
					+ " CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALANSWERED) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT) "
					+ " END GRANDTOTALANSWEREDCALLRATIO, "
					+ "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWERED) AS FLOAT)"
					+ " / CAST(SUM(TOTALLEGCOUNT) AS FLOAT) "
					+ " END GRANDTOTALUNANSWEREDCALLRATIO,"
					+ " SUM(FAULTCOUNT) GRANDTOTALFAULTCOUNTS, CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 "
					+ " ELSE CAST(SUM(FAULTCOUNT) AS FLOAT) / CAST(SUM(TOTALLEGCOUNT) AS FLOAT) "
					+ " END GRANDTOTALFAULTRATIO, SUM(TOTALBUSYCOUNT) GRANDTOTALBUSYCOUNT,"
					+ "CASE WHEN SUM(TOTALLEGCOUNT) = 0 THEN 0 ELSE CAST(SUM(TOTALBUSYCOUNT) AS FLOAT)"
					+ " / CAST(SUM(TOTALLEGCOUNT) AS FLOAT) END GRANDTOTALBUSYRATIO"
					+ " FROM ( ");

	/**
	 * Names the derived table, since SQL Server requires an alias on a subquery in FROM.
	 */
	private final StringBuilder closeGrandTotal = new StringBuilder(" ) G ");

	/**
	 * Used only by the grid query. The totals query has no ORDER BY, because SQL Server rejects
	 * ORDER BY inside a derived table without TOP.
	 */
	private final StringBuilder orderBy = new StringBuilder(" ".concat("ORDER BY").concat(" "));

	/**
	 * Builds the grid query and maps each row to a TimeIntervalCallEntity. The same flag drives
	 * both the calendar select and this mapper, so the columns read here always exist. Flag 1
	 * reads Date and MonthName; flag 2 reads MonthName, Date and WeekDayName; flag 3 reads Year
	 * and MonthName; any other flag reads Year. The flag still has to agree with the FLAG the SQL
	 * derives from the date range, or the calendar join finds no matching PARENTPERIOD and every
	 * metric comes back empty.
	 */
	@Override
	public List<TimeIntervalCallEntity> getSiteCallList(final CallListReportRequest reportInput,
			final Integer flag) {
		// The returned text already has the hide switch substituted; :startDate, :endDate,
		// :busyCode and the indexed filter bounds are still placeholders, and queryParameters
		// binds them.
		final StringBuilder query = reportBuilder(reportInput, flag);

		// When getCompanyNameTrim is set and SITENAMES is non-null, the entity name is the text
		// after the first comma, trimmed, so 'A, B' becomes 'B'. A name without a comma gives
		// indexOf -1, so substring(0) keeps it whole, trimmed. For calendar rows without calls,
		// getInt, getLong, getDouble and getFloat read null as 0, so the String.valueOf counts
		// become "0". Fault and busy counts, read with getString, stay null.
		return new NamedParameterJdbcTemplate(jdbcTemplate).query(query.toString(),
				queryParameters(reportInput),
				(resultSet, rowNum) -> TimeIntervalCallEntity
						.builder()
						.parentPeriod(flag.equals(1) ? resultSet.getString("Date")
								: flag.equals(2) ?
										resultSet.getString("MonthName")
										: resultSet.getString("Year"))
						.period(flag.equals(1) ? resultSet.getString("Date")
								: flag.equals(2) ?
										resultSet.getString("Date")
										: flag.equals(3) ? resultSet.getString("MonthName")
												: resultSet.getString("Year"))
						.tmpMonthHolder(flag.equals(1) ? resultSet.getString("MonthName")
								: "")
						.weekDay(flag.equals(2) ?
								resultSet.getString("WeekDayName")
								: "")
						.flag(resultSet.getInt("FLAG")).entityName(
								reportInput.getCompanyNameTrim()
										&& nonNull(resultSet.getString("SITENAMES"))
										&& (resultSet
												.getString("SITENAMES")
												.indexOf("-") < resultSet.getString("SITENAMES")
														.length())
														?
														resultSet
																.getString("SITENAMES")
																.substring(resultSet.getString("SITENAMES")
																		.indexOf(",") + 1)
																.trim()
														:
														resultSet.getString("SITENAMES"))
										.legCount(String.valueOf(resultSet.getInt("TOTALLEGCOUNT")))
										.callCount(
												String.valueOf(resultSet.getInt("TOTALSITECOUNT")))
										.duration(resultSet.getLong("TOTALDURATION"))
										.cost(resultSet.getDouble("TOTALCOST"))
										.unansweredCall(
												String.valueOf(resultSet.getInt("TOTALUNANSWERED")))
										.unansweredCallRatio(
												resultSet.getFloat("TOTALUNANSWEREDRATIO"))
										.answeredCall(
												String.valueOf(resultSet.getInt("TOTALANSWERED")))
										.answeredCallRatio(
												resultSet.getFloat("TOTALANSWEREDRATIO"))
										.faultCounts(resultSet.getString("FAULTCOUNT"))
										.faultRatio(resultSet.getFloat("TOTALFAULTRATIO"))
										.busyCount(resultSet.getString("TOTALBUSYCOUNT"))
										.busyRatio(resultSet.getFloat("TOTALBUSYRATIO"))
										.distinctEntityCount(resultSet.getInt("DISTINCTSITECOUNT"))
										.totalLegCount(String.valueOf(resultSet.getInt("TOTALLEGS")))
										.totalCallCount(String
												.valueOf(resultSet.getInt("TOTALSITECALLCOUNT")))
										.totalDuration(resultSet.getLong("TOTALDURATIONS"))
										.totalCost(resultSet.getDouble("TOTALCOSTS"))
										.totalUnansweredCall(
												String.valueOf(
														resultSet.getInt("TOTALUNANSWEREDCALLS")))
										.totalUnansweredCallRatio(
												resultSet.getFloat("UNANSWEREDCALLRATIOS"))
										.totalAnsweredCall(
												String.valueOf(
														resultSet.getInt("TOTALANSWEREDCALLS")))
										.totalAnsweredCallRatio(
												resultSet.getFloat("ANSWEREDCALLRATIOS"))
										.totalFaultCount(resultSet.getString("FAULTCOUNTS"))
										.totalFaultRatio(resultSet.getFloat("FAULTRATIOS"))
										.totalBusyCount(resultSet.getString("BUSYCOUNTS"))
										.totalBusyRatio(resultSet.getFloat("BUSYRATIOS"))
										.build());
	}

	/**
	 * Runs the grand-total query for the same request and flag as the grid. An aggregate without
	 * GROUP BY always returns exactly one row, so queryForObject gets its single row even when
	 * nothing matches. The sums are then null and read as 0, while the counts read with getString
	 * are null.
	 */
	@Override
	public CountsOfReports getTotal(final CallListReportRequest reportInput, final Integer flag) {
		final StringBuilder query = reportTotalBuilder(reportInput, flag);
		// Binds the same parameters as the grid, because the filter bounds inside the wrapped
		// select still refer to them.
		return new NamedParameterJdbcTemplate(jdbcTemplate).queryForObject(query.toString(),
				queryParameters(reportInput),
				(resultSet, rowNum) -> CountsOfReports.builder()
						.callCount(resultSet.getLong("GRANDCALLCOUNT"))
						.legCount(resultSet.getLong("GRANDTOTALLEGS"))
						.unansweredCallCount(resultSet.getLong("GRANDTOTALUNANSWERED"))
						.answeredCallCount(resultSet.getInt("GRANDTOTALANSWERED"))
						.duration(resultSet.getLong("GRANDTOTALDURATION"))
						.cost(resultSet.getDouble("GRANDTOTALCOST"))
						.rCount(resultSet.getLong("RCOUNT"))
						.unansweredCallRatio(resultSet.getFloat("GRANDTOTALUNANSWEREDCALLRATIO"))
						.answeredCallRatio(resultSet.getFloat("GRANDTOTALANSWEREDCALLRATIO"))
						.faultCounts(resultSet.getString("GRANDTOTALFAULTCOUNTS"))
						.faultRatio(resultSet.getFloat("GRANDTOTALFAULTRATIO"))
						.busyCount(resultSet.getString("GRANDTOTALBUSYCOUNT"))
						.busyRatio(resultSet.getFloat("GRANDTOTALBUSYRATIO"))
						.build());
	}

	/**
	 * Assembles the grid query text. Every direction follows the same order: declarations, any
	 * WITH text from the filter clauses, SITE_CTE with that direction's leg union, the calendar
	 * select, then the day, unit and value filters, then ORDER BY. Each branch clause from
	 * CallReportWhereClauses is appended right after its own inner select's FROM and join, so it
	 * applies to that branch alone.
	 */
	private StringBuilder reportBuilder(final CallListReportRequest request, final Integer flag) {
		final CallReportWhereClauses clauses = FilterSelector
				.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// Read once here; the internal branches join the union only when it is true.
		final boolean isShowInternalCalls = request.isShowInternalCalls();

		// Either 0 or 1, substituted for every :hidecallcount at the end. A value of 1 turns every
		// call-count column into 0, while legs, durations and costs are kept.
		int isHide = 0;
		if (clauses.getHideCallCount())
			isHide = 1;

		// The three branches differ only in which inner selects and branch clauses enter the
		// union. Their shared parts must stay identical to keep the column layout the mapper
		// expects.
		switch (request.getDirection()) {
			case ALL:
				// The ternary on getWithData decides what opens the WITH. When the filter clauses
				// bring their own CTE text, SITE_CTE follows it after a comma; otherwise ' WITH '
				// starts it. The semicolon after the declarations is needed because T-SQL requires
				// the statement before a WITH to be terminated.
				query.append(declareStart).append(":startDate").append(asDateTime)
						.append(declareEnd).append(":endDate")
						.append(asDateTime)
						.append(siteCountLimit)
						.append(nonNull(request.getRow()) ?
								request.getRow()
								: 5)
						.append(";")
						.append(clauses.getWithData())
						.append(clauses.getWithData().length() != 0 ? ", "
								: " WITH ")
						.append(with)
						.append(select)
						.append(innerSelectForIncoming)
						.append(clauses.getIncoming())
						.append(union)
						.append(innerSelectForOutgoing)
						.append(clauses.getOutgoing());

				// Appended before closeSelect, so internal legs are summed and ranked together
				// with external ones in each period.
				if (isShowInternalCalls) {
					query.append(union)
							.append(innerSelectForStarterInternal)
							.append(clauses.getInternalStarter())
							.append(union)
							.append(innerSelectForEndInternal)
							.append(clauses.getInternalEnd());

				}

				// closeSelect finishes the nested layers and closeWith ends the CTE. The calendar
				// select must come after both because it reads SITE_CTE by name.
				query.append(closeSelect)
						.append(closeWith);

				// Picks the calendar select by flag; the appends that follow continue its WHERE.
				addEmptyRows(flag, query);

				// The unit and value filters compare columns that are null on calendar rows
				// without calls. Applying any of them therefore also drops those empty periods
				// from the grid.
				query
						.append(nonNull(request.getDays())
								?
								dateReportUtility
										.clauseDays(request, true)
								: "")
						.append(unitMinMaxWhereString(request))
						.append(addFilterValuesToCount(request))
						.append(orderBy)
						.append(setOrderAndSort(request.getOrderColumnIndex(),
								request.getOrderSortKeyword(),
								flag));
				break;
			// Outgoing legs only, plus internal calls credited to their starting site.
			case OUTGOING:
				query.append(declareStart).append(":startDate").append(asDateTime)
						.append(declareEnd).append(":endDate")
						.append(asDateTime)
						.append(siteCountLimit)
						.append(nonNull(request.getRow()) ? request.getRow() : 5)
						.append(";")
						.append(clauses.getWithData())
						.append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
						.append(with)
						.append(select)
						.append(innerSelectForOutgoing)
						.append(clauses.getOutgoing());

				if (isShowInternalCalls) {
					query.append(union)
							.append(innerSelectForStarterInternal)
							.append(clauses.getInternalStarter());
				}

				query.append(closeSelect)
						.append(closeWith);

				addEmptyRows(flag, query);

				query
						.append(nonNull(request.getDays())
								? dateReportUtility
										.clauseDays(request, true)
								: "")
						.append(unitMinMaxWhereString(request))
						.append(addFilterValuesToCount(request))
						.append(orderBy)
						.append(setOrderAndSort(request.getOrderColumnIndex(),
								request.getOrderSortKeyword(),
								flag));

				break;
			// Incoming legs only, plus internal calls credited to their ending site.
			case INCOMING:
				query.append(declareStart).append(":startDate").append(asDateTime)
						.append(declareEnd).append(":endDate")
						.append(asDateTime)
						.append(siteCountLimit)
						.append(nonNull(request.getRow()) ? request.getRow() : 5)
						.append(";")
						.append(clauses.getWithData())
						.append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
						.append(with)
						.append(select)
						.append(innerSelectForIncoming)
						.append(clauses.getIncoming());

				if (isShowInternalCalls) {
					query
							.append(union)
							.append(innerSelectForEndInternal)
							.append(clauses.getInternalEnd());
				}

				query.append(closeSelect)
						.append(closeWith);

				addEmptyRows(flag, query);

				query
						.append(nonNull(request.getDays())
								? dateReportUtility
										.clauseDays(request, true)
								: "")
						.append(unitMinMaxWhereString(request))
						.append(addFilterValuesToCount(request))
						.append(orderBy)
						.append(setOrderAndSort(request.getOrderColumnIndex(),
								request.getOrderSortKeyword(),
								flag));
				break;
		}

		// The switch is written into the text rather than bound, because queryParameters never
		// supplies :hidecallcount. Skipping this replace would leave a named parameter with no
		// value.
		query = new StringBuilder(
				query.toString().replace(":hidecallcount", "" + isHide));
		// The logged text contains the inlined @limit, unit bounds and ratio bounds, but not the
		// bound parameter values.
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	/**
	 * Builds the totals query. It is the same statement as reportBuilder up to its filters, but
	 * selectGrandTotal is placed before the calendar select, so that select and its WHERE become
	 * derived table G. closeGrandTotal then takes the place of ORDER BY.
	 */
	private StringBuilder reportTotalBuilder(final CallListReportRequest request,
			final Integer flag) {
		final CallReportWhereClauses clauses = FilterSelector
				.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		final boolean isShowInternalCalls = request.isShowInternalCalls();

		int isHide = 0;
		if (clauses.getHideCallCount())
			isHide = 1;

		switch (request.getDirection()) {
			case ALL:
				query
						.append(declareStart)
						.append(":startDate")
						.append(asDateTime)
						.append(declareEnd)
						.append(":endDate")
						.append(asDateTime)
						.append(siteCountLimit)
						.append(
								nonNull(request.getRow()) ? request.getRow() : 5)
						.append(";")
						.append(clauses.getWithData())
						.append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
						.append(with)
						.append(select)
						.append(innerSelectForIncoming)
						.append(clauses.getIncoming())
						.append(union)
						.append(innerSelectForOutgoing)
						.append(clauses.getOutgoing());

				if (isShowInternalCalls) {
					query.append(union)
							.append(innerSelectForStarterInternal)
							.append(clauses.getInternalStarter())
							.append(union)
							.append(innerSelectForEndInternal)
							.append(clauses.getInternalEnd());
				}

				// getGrandTotal must be appended before addEmptyRows, because it opens the FROM (
				// that the calendar select fills.
				query.append(closeSelect)
						.append(closeWith)
						.append(getGrandTotal(flag));

				addEmptyRows(flag, query);

				// closeGrandTotal comes last so the day, unit and value filters stay inside G.
				// They cut the rows the totals add up exactly as they cut the grid.
				query
						.append(nonNull(request.getDays())
								?
								dateReportUtility
										.clauseDays(request, true)
								: "")
						.append(unitMinMaxWhereString(request))
						.append(addFilterValuesToCount(request))
						.append(closeGrandTotal);
				break;
			case OUTGOING:
				query
						.append(declareStart)
						.append(":startDate")
						.append(asDateTime)
						.append(declareEnd)
						.append(":endDate")
						.append(asDateTime)
						.append(siteCountLimit)
						.append(nonNull(request.getRow()) ? request.getRow() : 5)
						.append(";")
						.append(clauses.getWithData())
						.append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
						.append(with)
						.append(select)
						.append(innerSelectForOutgoing)
						.append(clauses.getOutgoing());

				if (isShowInternalCalls) {
					query
							.append(union)
							.append(innerSelectForStarterInternal)
							.append(clauses.getInternalStarter());
				}

				query.append(closeSelect)
						.append(closeWith)
						.append(getGrandTotal(flag));

				addEmptyRows(flag, query);

				query
						.append(nonNull(request.getDays())
								?
								dateReportUtility
										.clauseDays(request, true)
								: "")
						.append(unitMinMaxWhereString(request))
						.append(addFilterValuesToCount(request))
						.append(closeGrandTotal);

				break;
			case INCOMING:
				query
						.append(declareStart)
						.append(":startDate")
						.append(asDateTime)
						.append(declareEnd)
						.append(":endDate")
						.append(asDateTime)
						.append(siteCountLimit)
						.append(nonNull(request.getRow()) ? request.getRow() : 5)
						.append(";")
						.append(clauses.getWithData())
						.append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
						.append(with)
						.append(select)
						.append(innerSelectForIncoming)
						.append(clauses.getIncoming());

				if (isShowInternalCalls) {
					query
							.append(union)
							.append(innerSelectForEndInternal)
							.append(clauses.getInternalEnd());
				}

				query.append(closeSelect)
						.append(closeWith)
						.append(getGrandTotal(flag));

				addEmptyRows(flag, query);

				query
						.append(nonNull(request.getDays())
								?
								dateReportUtility
										.clauseDays(request, true)
								: "")
						.append(unitMinMaxWhereString(request))
						.append(addFilterValuesToCount(request))
						.append(closeGrandTotal);
				break;
		}

		// This is the same substitution as for the grid; when it is 1, GRANDCALLCOUNT is 0.
		query = new StringBuilder(
				query.toString().replace(":hidecallcount", "" + isHide));
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	/**
	 * Replaces the COUNT(*) marker so RCOUNT counts distinct periods in G: Date for the hourly and
	 * daily grids, MonthName for the monthly grid, and Year otherwise. Example: a daily grid
	 * spanning ten calendar days has ten distinct Date values, because calendar rows keep days
	 * without calls, so RCOUNT is 10 however many site rows each day has.
	 */
	private String getGrandTotal(final Integer flag) {
		if (flag.equals(1) || flag.equals(2)) {
			return selectGrandTotal.toString().replace("COUNT(*)".toString(),
					"COUNT(DISTINCT Date)".toString());
		} else
			if (flag.equals(3)) {
				return selectGrandTotal.toString().replace("COUNT(*)".toString(),
						"COUNT(DISTINCT MonthName)".toString());
			} else {
				return selectGrandTotal.toString().replace("COUNT(*)".toString(),
						"COUNT(DISTINCT Year)".toString());
			}
	}

	/**
	 * Any flag other than 1, 2 or 3 gets the yearly calendar, so an unexpected flag still yields a
	 * complete statement.
	 */
	private void addEmptyRows(final Integer flag, final StringBuilder query) {
		if (flag.equals(1)) {
			// up to one day: hourly rows
			query.append(lesser1day);
		} else if (flag.equals(2)) {
			// up to one month: daily rows
			query.append(lesser1month);
		} else if (flag.equals(3)) {
			// up to one year: monthly rows
			query.append(lesser1year);
		} else {
			// longer: yearly rows
			query.append(greater1year);
		}
	}

	/**
	 * Builds the filter on the number of sites per period, appending both bounds into the text as
	 * given. When both are null the builder stays empty; otherwise the clause starts with AND to
	 * continue the calendar WHERE. Example: min 2 and max 6 give ' AND  DISTINCTSITECOUNT >= 2 AND
	 * DISTINCTSITECOUNT<=6', and a max of 6 alone gives ' AND DISTINCTSITECOUNT<=6'.
	 */
	private StringBuilder unitMinMaxWhereString(final CallListReportRequest request) {
		final StringBuilder whereClause = new StringBuilder();
		if (request.getUnitMin() == null && request.getUnitMax() == null)
			return whereClause;

		whereClause.append(" AND ");
		if (request.getUnitMin() != null)
			whereClause
					.append(" DISTINCTSITECOUNT".concat(" ").concat(">=").concat(" ")).append(
							request.getUnitMin());

		if (request.getUnitMax() != null) {
			// The second AND is added only when both bounds exist, so a single bound never
			// produces two connectors in a row.
			if (request.getUnitMin() != null) {
				whereClause.append(" AND ");
			}
			whereClause.append("DISTINCTSITECOUNT".concat(" ").concat("<=")).append(
					request.getUnitMax());
		}
		return whereClause;
	}

	/**
	 * Binds every value the assembled text refers to by name. Each filter's bounds are registered
	 * as filterMin and filterMax plus its list position, the same index addFilterValuesToCount
	 * writes into the text, so the Nth filter always meets its own bounds.
	 */
	private MapSqlParameterSource queryParameters(final CallListReportRequest request) {
		final MapSqlParameterSource parameters = new MapSqlParameterSource()
				.addValue("startDate", request.getDateStart())
				.addValue("endDate", request.getDateEnd())
				.addValue("busyCode", busyCodes(request.getBusyArrayStr()));
		// A null filter list binds no filter parameters, and addFilterValuesToCount then writes no
		// placeholders that would need them.
		if (!isNull(request.getValueFilters())) {
			for (int i = 0; i < request.getValueFilters().size(); i++) {
				parameters
						.addValue("filterMin" + i, request.getValueFilters().get(i).getMin())
						.addValue("filterMax" + i, request.getValueFilters().get(i).getMax());
			}
		}
		return parameters;
	}

	/**
	 * Splits the comma-separated busy codes and trims each one, so '17, 21 ,34' becomes the
	 * strings 17, 21 and 34. NamedParameterJdbcTemplate expands a list value into one placeholder
	 * per element inside IN (:busyCode). The argument must be non-null, since toString is called
	 * on it.
	 */
	private List<String> busyCodes(final CharSequence busyArray) {
		return Arrays.stream(busyArray.toString().split(","))
				.map(String::trim)
				.collect(Collectors.toList());
	}

	/**
	 * Adds one AND condition per value filter, chosen by the filter id, on the period-wide columns
	 * from SITE_CTE. These are totals for the whole period, so a filter keeps or drops whole
	 * periods together with all their site rows. Count, duration and cost filters (ids 1, 2, 3, 5,
	 * 7, 9, 11, 12) refer to the bound :filterMinN and :filterMaxN, and BETWEEN includes both
	 * ends.
	 */
	private StringBuilder addFilterValuesToCount(final CallListReportRequest request) {
		final StringBuilder result = new StringBuilder();
		if (!isNull(request.getValueFilters()) && !isEmpty(request.getValueFilters())) {
			for (int i = 0; i < request.getValueFilters().size(); i++) {

				result
						.append(" AND ");

				// TOTALSITECALLCOUNT is forced to 0 when call counts are hidden, so this filter
				// then matches only ranges that include 0.
				if (request.getValueFilters().get(i).getId() == 1) {
					result
							.append(" (TOTALSITECALLCOUNT BETWEEN ")
							.append(":filterMin" + i)
							.append(" AND ")
							.append(":filterMax" + i)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 2) {
					result
							.append(" (TOTALLEGS BETWEEN ")
							.append(":filterMin" + i)
							.append(" AND ")
							.append(":filterMax" + i)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 3) {
					result
							.append(" (TOTALANSWEREDCALLS BETWEEN ")
							.append(":filterMin" + i)
							.append(" AND ")
							.append(":filterMax" + i)
							.append(")");
				}
				// Ratio filters (ids 4, 6, 8, 10) take percentages and write fractions straight
				// into the text, because the ratio columns run from 0 to 1; a min of '25' and max
				// of '50' become BETWEEN 0.25 AND 0.5. A bound that is not a number makes
				// Double.parseDouble throw NumberFormatException before any SQL runs.
				if (request.getValueFilters().get(i).getId() == 4) {
					result
							.append(" (ANSWEREDCALLRATIOS BETWEEN ")
							.append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100)
							.append(" AND ")
							.append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 5) {
					result
							.append(" (TOTALUNANSWEREDCALLS BETWEEN ")
							.append(":filterMin" + i)
							.append(" AND ")
							.append(":filterMax" + i)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 6) {
					result
							.append(" (UNANSWEREDCALLRATIOS BETWEEN ")
							.append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100)
							.append(" AND ")
							.append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 7) {
					result
							.append(" (FAULTCOUNTS BETWEEN ")
							.append(":filterMin" + i)
							.append(" AND ")
							.append(":filterMax" + i)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 8) {
					result
							.append(" (FAULTRATIOS BETWEEN ")
							.append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100)
							.append(" AND ")
							.append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 9) {
					result
							.append(" (BUSYCOUNTS BETWEEN ")
							.append(":filterMin" + i)
							.append(" AND ")
							.append(":filterMax" + i)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 10) {
					result
							.append(" (BUSYRATIOS BETWEEN ")
							.append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100)
							.append(" AND ")
							.append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 11) {
					result
							.append(" (TOTALDURATIONS BETWEEN ")
							.append(":filterMin" + i)
							.append(" AND ")
							.append(":filterMax" + i)
							.append(")");
				}
				if (request.getValueFilters().get(i).getId() == 12) {
					result
							.append(" (TOTALCOSTS BETWEEN ")
							.append(":filterMin" + i)
							.append(" AND ")
							.append(":filterMax" + i)
							.append(")");
				}
			}
		}
		return result;
	}

	/**
	 * Orders by calendar columns only. Hourly and daily grids sort by Date; the monthly grid sorts
	 * by Year and then the month number in PERIOD, so months appear in calendar order rather than
	 * by name; the yearly grid sorts by Year. Site rows within one period come in whatever order
	 * the server returns.
	 */
	private StringBuilder setOrderAndSort(
			final Integer rowNo,
			final String orderKeyword, final Integer flag) {
		final StringBuilder orderKey = new StringBuilder();

		if (flag.equals(1) || flag.equals(2)) {
			orderKey.append(" Date asc");
		} else
			if (flag.equals(3)) {
				orderKey.append(" Year asc".concat(", ")).append("PERIOD asc");
			} else {
				orderKey.append(" Year asc");
			}

		return orderKey;
	}
}
