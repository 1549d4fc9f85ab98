/*
 * Builds one long SQL Server batch for a per-site detailed contact report, runs it, and returns
 * one page of rows together with a total row count. getCallList asks queryCreator for the batch,
 * which joins fixed SQL fragments with filter text from FilterSelector and an ORDER BY picked by
 * orderByClauseForListReport. The batch fills the temp tables #detailedContactSiteList,
 * #InCountForSiteDetCon, #IntCountForSiteDetCon (only when internal calls are included) and
 * #detailedContactSiteCommunicationList2. It then selects a ROW_NUMBER window from the last of
 * these. The count query reads #detailedContactSiteCommunicationList2, so it has to run after the
 * list batch has created that table, and deleteTempTables drops the tables afterwards.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SiteDetailedContactReportRepository implements ISiteDetailedContactReportRepository,LoggerSupport{
	
	// Required Services
		private JdbcTemplate jdbcTemplate;
		/**
		 * Read on every queryCreator call to find out whether internal calls are merged into the
		 * report.
		 */
		private IPropertiesRepository propertiesRepository;
		/**
		 * Decides whether internal calls inside the same site and department stay in the report.
		 */
		private ContactReportUtil contactReportUtil;

		/**
		 * Constructor injection to access needed services
		 * 
		 * @param jdbcTemplate
		 */
		public SiteDetailedContactReportRepository(final JdbcTemplate jdbcTemplate,
				final IPropertiesRepository propertiesRepository, final ContactReportUtil contactReportUtil) {
			this.jdbcTemplate = jdbcTemplate;
			this.propertiesRepository = propertiesRepository;
			this.contactReportUtil = contactReportUtil;
		}

		/**
		 * Query to get list of contact reports
		 * 
		 * @param request Request object
		 * @return List of contact reports
		 */
		@Override
		public Map<String, Object> getCallList(CallListReportRequest request) {
			// The caller reads the page of rows under the key "list" and the total row count under
			// the key "count".
			Map<String, Object> result = new HashMap<>();
			StringBuilder query = queryCreator(request);

			// When company-name trimming is on, the callee keeps only the text after the first
			// comma, trimmed, so "Acme, Sales" becomes "Sales". A value with no comma gets indexOf
			// -1 and substring(0), so it is kept whole and only trimmed.
			List<DepartmentContactReportEntity> list = jdbcTemplate.query(query.toString(),
					(resultSet, rowNum) -> DepartmentContactReportEntity.builder()
							.caller(resultSet.getString("arayan"))
							.callee(request.getCompanyNameTrim() && resultSet.getString("aranan") != null
									? resultSet.getString("aranan").substring(resultSet.getString("aranan").indexOf(",") + 1).trim()
											: resultSet.getString("aranan"))
							.lastDatetime(
									resultSet.getString("LastDateTime"))
							.callbackTime(
									resultSet.getString("CallBackTime"))
							.callStatus(resultSet.getInt("CallStatus"))
							.callbackPerson(
									resultSet.getString("YenidenTemasKuran"))
							.isClickable(resultSet.getInt("isClickable"))
							.total(resultSet.getInt("total")).unsuccess(resultSet.getInt("unsuccess"))
							.callbackDuration(
									resultSet.getString("CallBackDuration"))
							.build());

			// Counts every row of #detailedContactSiteCommunicationList2, not just the current
			// page, with the same waiting-for-callback status filter applied. It relies on that
			// table having been created by the list query just above.
			Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(),
					Integer.class);

			result.put("list", list);
			result.put("count", count);
			return result;
		}

		/**
		 * Deletes the temporary tables
		 */
		@Override
		public void deleteTempTables() {
			// Only #IntCountForSiteDetCon is dropped under an existence check, because the batch
			// creates it only when internal calls are included. The other three tables are dropped
			// unconditionally, so they are expected to exist.
			this.jdbcTemplate.update("DROP TABLE #detailedContactSiteList; DROP TABLE #InCountForSiteDetCon; IF OBJECT_ID('tempdb.dbo.#IntCountForSiteDetCon', 'U') IS NOT NULL DROP TABLE #IntCountForSiteDetCon; DROP TABLE #detailedContactSiteCommunicationList2;");
		}

		/**
		 * Prepares the query
		 * 
		 * @param request Request object
		 * @return query string
		 */
		private StringBuilder queryCreator(CallListReportRequest request) {
			// Internal calls are merged only when the stored property value is exactly "1". Any
			// other value gives an incoming-only report.
			boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue()
					.equals("1");
			boolean includeGroupCalls = this.contactReportUtil.doesIncludeSameUnit(request);
			// CREATE WHERE CLAUSES
			ContactAndPerformanceReportWhereClauses clause = FilterSelector
					.createWhereClauseW4CB(request);
			// clause supplies the incoming, internal and waiting-for-callback filters placed
			// inside the subqueries. clauses supplies the waiting-for-callback status filter
			// placed after the ORDER BY window.
			CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
			StringBuilder query = new StringBuilder();
			// Opens SELECT DISTINCT ... INTO #detailedContactSiteList FROM ( . Every branch
			// appended up to query4 is one member of that UNION.
			query.append(query1);
			if (includeInternal) {
				// The fragments query the tables without aliases, so the "ic.", "inte." and
				// "WaitingForCallback." prefixes are stripped from the clause text. Each fragment
				// after a clause starts with AND, so the clause text has to bring its own WHERE.
				query.append(internalQuery1)
				.append(clause.getIncoming().toString().replace("ic.", ""))
				.append(internalQuery2)
				.append(clause.getInte().toString().replace("inte.", ""))
				.append(internalQuery3);
				// Without same-unit group calls, internal calls whose start and end share both
				// site and department are dropped from the internal branch.
				if (!includeGroupCalls)
					query.append(groupCallQuery1);

				query.append(internalQuery4)
				.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
				.append(internalQuery5)
				.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
				.append(internalQuery6);
				if (!includeGroupCalls)
					query.append(groupCallQuery2);

				query.append(internalQuery7)
				.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
				.append(internalQuery8);
				if (!includeGroupCalls)
					query.append(groupCallQuery3);

				// Joins the internal branches to the SELECT that opens query2, which always
				// follows.
				query.append(internalQuery9);

			}
			// Adds the incoming branches with flags 2 and 5 and closes the derived table. It then
			// fills #InCountForSiteDetCon with per site and group totals, where unsuccess counts
			// calls with ANSWERCODE other than 10. The incoming filter is added a second time so
			// that these counts use the same filter as the list.
			query.append(query2)
			.append(clause.getIncoming().toString().replace("ic.", ""))
			.append(query3)
			.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
			.append(query4)
			.append(clause.getIncoming().toString().replace("ic.", ""))
			.append(query5);

			// Builds the internal-call counts, keyed by ENDSITEID and STARTERUSERID, which match
			// how the internal branches fill STARTERSITEID and GROUPID.
			if (includeInternal) {
				query.append(internalQuery10)
				.append(clause.getInte().toString().replace("inte.", ""))
				.append(internalQuery11);
				if (!includeGroupCalls)
					query.append(groupCallQuery4);
				query.append(internalQuery12);
			}
			// query6 ends with a trailing comma inside its SELECT list, so one of the two
			// total/unsuccess fragments must come straight after it.
			query.append(query6);
			// With internal calls, each count adds the two tables and treats a missing side as
			// absent rather than NULL. Incoming total 4 with no internal row gives 4; incoming 4
			// and internal 2 give 6.
			if (includeInternal)
				query.append(internalQuery13);

			else
				query.append(withoutInternal1);

			// The #IntCountForSiteDetCon join is added only when that table was created, to match
			// internalQuery13, which refers to it.
			query.append(query7);
			if (includeInternal)
				query.append(internalQuery14);

			// The waiting-for-callback status text lands after the LEFT JOIN Users in the
			// innermost FROM, so it filters rows before they are numbered. With start 20 and
			// length 10, rows 21 to 30 are returned; a length of 0 returns no rows.
			query.append(query8)
			.append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
			.append(query9)
			.append(clauses.getWaitingForCallbackStatus())
			.append(query10)
			.append("WHERE ROW >= ")
			.append(request.getStart() + 1)
			.append(" AND ROW <=")
			.append(request.getStart() + request.getLength());

			// Logs the full batch, including all filter text, at debug level.
			getLogger().debug("QUERY:: " + query.toString());

			return query;
		}


		/**
		 * Creates the count query
		 * 
		 * @param request Request object
		 * @return count query
		 */
		private StringBuilder countQueryBuilder(CallListReportRequest request) {
			CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
			StringBuilder query = new StringBuilder();

			query.append(countQuery);
			// A status clause whose text is exactly one space counts as empty and is not appended.
			// Anything else is added after a separating space.
			if (!clauses.getWaitingForCallbackStatus().toString().equals(" "))
				query.append(" ").append(clauses.getWaitingForCallbackStatus());
			return query;
		}

		/**
		 * Function to prepare "OrderBy" clause of queries
		 * 
		 * @param orderColumnIndex index of the column to sort by
		 * @param orderSortKeyword sort direction, "asc" or "desc"
		 * @return order by clause
		 */
		public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex,
				String orderSortKeyword) {
			StringBuilder orderByBuild = new StringBuilder();
			// Column text reaches the SQL only from the fixed cases, and the direction only when
			// it is "asc" or "desc" in any case. For example, index 3 with "ASC" gives "
			// CallStatus ASC". Index 9, a null index or a keyword such as "up" all fall back to
			// LastDateTime descending.
			if (Objects.isNull(orderColumnIndex))
				orderByBuild.append(" LastDateTime  desc");
			else if (Objects.nonNull(orderSortKeyword)
					&& (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {

				// find correct column name to sort by
				switch (orderColumnIndex) {
				case 0:
					orderByBuild.append(" arayan ").append(orderSortKeyword);
					break;
				case 1:
					// Refers to the Aranan column of the numbered select, which query9 fills from
					// SITENAME.
					orderByBuild.append(" aranan ").append(orderSortKeyword);
					break;
				case 2:
					orderByBuild.append(" LastDateTime ").append(orderSortKeyword);
					break;
				case 3:
					orderByBuild.append(" CallStatus ").append(orderSortKeyword);
					break;
				case 4:
					orderByBuild.append(" total ").append(orderSortKeyword);
					break;
				case 5:
					orderByBuild.append(" unsuccess ").append(orderSortKeyword);
					break;
				case 6:
					orderByBuild.append(" CallBackTime ").append(orderSortKeyword);
					break;
				case 7:
					orderByBuild.append(" CallBackDuration ").append(orderSortKeyword);
					break;
				case 8:
					orderByBuild.append(" YenidenTemasKuran ").append(orderSortKeyword);
					break;
				default:
					orderByBuild.append(" LastDateTime desc");
					break;
				}

			} else
				orderByBuild.append(" LastDateTime desc");

			return orderByBuild;
		}
		
		
		//Queries
		private final StringBuilder query1 = new StringBuilder(
				"IF OBJECT_ID('tempdb.dbo.#detailedContactSiteList', 'U') IS NOT NULL "
				+ "DROP TABLE #detailedContactSiteList "
				+ "SELECT DISTINCT STARTERSITEID, GROUPID, tmp, flag, USERID, Calltype INTO #detailedContactSiteList FROM("
				+ " ");
		/**
		 * Each fragment is final and shared by all calls on this instance; it is only read,
		 * through append, into a new builder on every call. Flag 1 picks, for each site and group,
		 * the latest answered (ANSWERCODE 10) incoming call of type 3 or 5. It then joins back on
		 * that start time to get USERID and CALLTYPE.
		 */
		private final StringBuilder internalQuery1=new StringBuilder(" SELECT tb.STARTERSITEID, tb.GROUPID, tmp, flag, USERID, CALLTYPE "
						+ "FROM ( "
						+ "SELECT STARTERSITEID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag FROM Incomingcalls WITH(NOLOCK) ");
		/**
		 * The flag 3 branch takes internal calls and uses ENDSITEID as the site and STARTERUSERID
		 * in both the group and user positions.
		 */
		private final StringBuilder internalQuery2=new StringBuilder(" AND CALLTYPE NOT IN (6,7) "
						+ "AND GROUPID != 0 AND STARTERSITEID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10 "
						+ "GROUP BY STARTERSITEID, GROUPID) tb "
						+ "INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID "
						+ "UNION "
						+ "SELECT tb.ENDSITEID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, CALLTYPE FROM "
						+ "(SELECT ENDSITEID, STARTERUSERID, MAX(STARTDATETIME) AS tmp, 3 AS flag FROM Internalcalls WITH(NOLOCK) ");
		/**
		 * Leaves out internal calls to oneself and calls with a zero end site, zero starter site
		 * or zero end department.
		 */
		private final StringBuilder internalQuery3=new StringBuilder(" AND ENDSITEID != 0 "
						+ "AND STARTERUSERID != ENDUSERID AND STARTERSITEID != 0 AND ANSWERCODE = 10 "
						+ "GROUP BY ENDSITEID, STARTERUSERID) tb "
						+ "INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp AND Internalcalls.STARTERUSERID = tb.STARTERUSERID AND Internalcalls.ENDSITEID = tb.ENDSITEID "
						+ "WHERE ENDDEPTID != 0 ");
		/**
		 * Used only when same-unit group calls are excluded, and comes right after the WHERE
		 * ENDDEPTID condition.
		 */
		private final StringBuilder groupCallQuery1=new StringBuilder(" AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID) ");
		/**
		 * The flag 4 branches take the latest waiting-for-callback entry per unit and group for
		 * site units (UnitType 3). The LEFT JOIN keeps an entry even when no call started at that
		 * time.
		 */
		private final StringBuilder internalQuery4=new StringBuilder(" UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM"
				+ " (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK) ");
		private final StringBuilder internalQuery5=new StringBuilder( " AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 3 "
						+ "GROUP BY UnitID, GroupID) tb "
						+ "LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME "
						+ "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE FROM "
						+ "(SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK) ");
		private final StringBuilder internalQuery6=new StringBuilder(" AND CALLTYPE NOT IN (6,7) "
						+ "AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 3 "
						+ "GROUP BY UnitID, GroupID) tb "
						+ "LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME "
						+ "WHERE Internalcalls.ENDDEPTID != 0 ");
		private final StringBuilder groupCallQuery2=new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID) ");
		private final StringBuilder internalQuery7=new StringBuilder(" UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE "
						+ "FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK) ");
		/**
		 * The flag 5 internal branch covers waiting-for-callback entries of call types other than
		 * 3, 5, 6 and 7.
		 */
		private final StringBuilder internalQuery8=new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) "
						+ "AND UnitType = 3 GROUP BY UnitID, GroupID) tb "
						+ "LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME "
						+ "WHERE Internalcalls.ENDDEPTID != 0 ");
		private final StringBuilder groupCallQuery3=new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID) ");
		private final StringBuilder internalQuery9=new StringBuilder(" UNION ");
		/**
		 * The flag 2 branch takes, per site and group, the latest answered incoming call whose
		 * type is not 3, 5, 6 or 7.
		 */
		private final StringBuilder query2=new StringBuilder(" SELECT tb.STARTERSITEID, tb.GROUPID, tmp, flag, USERID, CALLTYPE FROM "
				+ "( SELECT STARTERSITEID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag FROM Incomingcalls WITH(NOLOCK) ");
		private final StringBuilder query3=new StringBuilder( " AND CALLTYPE NOT IN (3,5,6,7) "
						+ "AND GROUPID != 0 AND STARTERSITEID != 0 AND ANSWERCODE = 10 "
						+ "GROUP BY STARTERSITEID, GROUPID) tb "
						+ "INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID =tb.GROUPID "
						+ "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE "
						+ "FROM (SELECT UnitID,GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH (NOLOCK) ");
		/**
		 * Closes the UNION as "tablo" and recreates #InCountForSiteDetCon. Its USERID column holds
		 * STARTERSITEID, which is why later joins compare a site id against USERID.
		 */
		private final StringBuilder query4=new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType=3 GROUP BY UnitID, GroupID) tb "
						+ "LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo "
						+ "IF OBJECT_ID('tempdb.dbo.#InCountForSiteDetCon', 'U') IS NOT NULL DROP TABLE #InCountForSiteDetCon "
						+ " CREATE TABLE #InCountForSiteDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) "
						+ "INSERT INTO #InCountForSiteDetCon (unsuccess, total, USERID, GROUPID) SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, "
						+ "COUNT(*) AS total, tablo.STARTERSITEID, tablo.GROUPID FROM Incomingcalls WITH(NOLOCK) "
						+ "INNER JOIN (SELECT STARTERSITEID,GROUPID,MAX(tmp) AS lastdate FROM #detailedContactSiteList "
						+ "GROUP BY STARTERSITEID, GROUPID) tablo "
						+ "ON tablo.STARTERSITEID = Incomingcalls.STARTERSITEID AND tablo.GROUPID = Incomingcalls.GROUPID ");
		private final StringBuilder query5=new StringBuilder(" AND CALLTYPE NOT IN (6,7) GROUP BY tablo.STARTERSITEID, tablo.GROUPID ");
		/**
		 * Recreates #IntCountForSiteDetCon. Its rows come from internal calls matched to list
		 * entries on end site and starter user.
		 */
		private final StringBuilder internalQuery10=new StringBuilder(" IF OBJECT_ID('tempdb.dbo.#IntCountForSiteDetCon', 'U') IS NOT NULL DROP TABLE #IntCountForSiteDetCon "
						+ " CREATE TABLE #IntCountForSiteDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) "
						+ "INSERT INTO #IntCountForSiteDetCon (unsuccess, total, USERID, GROUPID) SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, "
						+ "COUNT(*) AS total, tablo.STARTERSITEID, tablo.GROUPID "
						+ "FROM Internalcalls WITH(NOLOCK) INNER JOIN (SELECT STARTERSITEID, GROUPID, MAX(tmp) AS lastdate FROM #detailedContactSiteList "
						+ "GROUP BY STARTERSITEID, GROUPID) tablo ON tablo.STARTERSITEID = Internalcalls.ENDSITEID "
						+ "AND tablo.GROUPID = Internalcalls.STARTERUSERID ");
		private final StringBuilder internalQuery11=new StringBuilder(" AND ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID ");
		private final StringBuilder groupCallQuery4= new StringBuilder (" AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");
		private final StringBuilder internalQuery12= new StringBuilder (" GROUP BY tablo.STARTERSITEID, tablo.GROUPID ");
		/**
		 * The index is built only if the internal counts table exists. The CASE turns CallStatus
		 * codes 1 to 6 into display strings. CallBackTime prefers SuccessfulCallBackTime, then
		 * OutUnsuccess, then FraudTime, and only for statuses 3, 4 and 5.
		 */
		private final StringBuilder query6=new StringBuilder(
				" IF OBJECT_ID('tempdb..#IntCountForSiteDetCon') IS NOT NULL BEGIN CREATE clustered INDEX ix_siteid_groupid ON #IntCountForSiteDetCon (USERID, GROUPID) END "
						+ "IF OBJECT_ID('tempdb.dbo.#detailedContactSiteCommunicationList2', 'U') IS NOT NULL DROP TABLE #detailedContactSiteCommunicationList2 "
						+ " SELECT * INTO #detailedContactSiteCommunicationList2 FROM (SELECT flag, tempUSERID, tablo6.STARTERSITEID, LastDateTime, Arayan, Aranan, SITENAME, CallBackDuration, CALLTYPE, "
						+ "CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime "
						+ "ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END ELSE NULL END AS CallBackTime, "
						+ "CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 2 OR CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5) THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) "
						+ "ELSE '-' END AS YenidenTemasKuran, CallStatus, CASE WHEN CallStatus = 1 THEN 'Cevaplandı' WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' "
						+ "WHEN CallStatus = 6 THEN 'Başarısız' WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' WHEN CallStatus = 3 THEN 'Başarılı Geri Dönüş' "
						+ "WHEN CallStatus = 4 THEN 'Kısa Süreli Geri Dönüş' END AS CallStatusString, ");
		// Totals summed over incoming and internal calls
		private final StringBuilder internalQuery13=new StringBuilder(" CASE WHEN #InCountForSiteDetCon.total IS NULL THEN #IntCountForSiteDetCon.total " 
						+ "WHEN #IntCountForSiteDetCon.total IS NULL THEN #InCountForSiteDetCon.total "
						+ "ELSE #InCountForSiteDetCon.total + #IntCountForSiteDetCon.total END AS total, CASE WHEN #InCountForSiteDetCon.unsuccess IS NULL THEN #IntCountForSiteDetCon.unsuccess "
						+ "WHEN #IntCountForSiteDetCon.unsuccess IS NULL THEN #InCountForSiteDetCon.unsuccess "
						+ "ELSE #InCountForSiteDetCon.unsuccess + #IntCountForSiteDetCon.unsuccess END AS unsuccess "
						+ "FROM ( ");
		// Totals of incoming calls only
		private final StringBuilder withoutInternal1=new StringBuilder(" #InCountForSiteDetCon.total AS total, #InCountForSiteDetCon.unsuccess AS unsuccess "
						+ "FROM ( ");
		
		/**
		 * The CallStatus CASE is checked in order and the first match wins. 1 means no
		 * FirstDateTime, and 2 or 6 mean waiting before or after Timeout. 5 means OutUnsuccess is
		 * later than the last call, 3 means a successful callback that is not a different
		 * communication, and 4 means FraudTime is later than the last call. For example, no
		 * success and OutUnsuccess after LastDateTime gives 5. The inner joins keep, for each site
		 * and group, only the list row at its latest tmp.
		 */
		private final StringBuilder query7=new StringBuilder(" SELECT tablo5.*, FraudTime, CallBackID, "
						+ "CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL "
						+ "THEN dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, OutUnsuccess, STARTERSITEID, 3) ELSE '-' END AS CallBackDuration, "
						+ "SuccessfulCallBackTime, OutUnsuccess, CASE WHEN FirstDateTime IS NULL THEN 1 "
						+ "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 "
						+ "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 "
						+ "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess THEN 5 "
						+ "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL "
						+ "AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 "
						+ "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess "
						+ "AND SYSDATETIME() > Timeout THEN 6 "
						+ "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 "
						+ "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 "
						+ "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime "
						+ "AND SYSDATETIME() < Timeout THEN 2 "
						+ "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime "
						+ "AND SYSDATETIME() > Timeout THEN 6 "
						+ "END AS CallStatus FROM ("
						+ "SELECT tablo4.STARTERSITEID, GROUPID, tmp AS LastDateTime, flag, Arayan, Aranan, SITENAME, USERID, tempUSERID, CALLTYPE FROM "
						+ "(SELECT tablo3.*, tablo3.USERID AS tempUSERID, tablo3.USERID AS Aranan FROM "
						+ "(SELECT #detailedContactSiteList.STARTERSITEID, #detailedContactSiteList.GROUPID, tmp, flag, "
						+ "#detailedContactSiteList.USERID, #detailedContactSiteList.GROUPID AS Arayan, CALLTYPE FROM #detailedContactSiteList INNER JOIN "
						+ "(SELECT tbl.*, #detailedContactSiteList.USERID FROM "
						+ "(SELECT STARTERSITEID, GROUPID, MAX(tmp) AS MAXVALUE FROM #detailedContactSiteList GROUP BY STARTERSITEID, GROUPID) tbl INNER JOIN "
						+ "#detailedContactSiteList ON tbl.STARTERSITEID = #detailedContactSiteList.STARTERSITEID AND tbl.maxValue = #detailedContactSiteList.tmp) tablo "
						+ "ON #detailedContactSiteList.STARTERSITEID = tablo.STARTERSITEID AND #detailedContactSiteList.GROUPID = tablo.GROUPID "
						+ "AND #detailedContactSiteList.tmp = tablo.maxValue AND tablo.USERID = #detailedContactSiteList.USERID) tablo3 "
						+ "LEFT JOIN Users ON Users.USERID = tablo3.USERID) tablo4 "
						+ "LEFT JOIN Sites ON tablo4.STARTERSITEID = Sites.SITEID) tablo5 "
						+ "LEFT JOIN WaitingForCallBack ON tablo5.STARTERSITEID = WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID "
						+ "AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime) tablo6 "
						+ "LEFT JOIN #InCountForSiteDetCon ON tablo6.STARTERSITEID = #InCountForSiteDetCon.USERID and tablo6.GROUPID = #InCountForSiteDetCon.GROUPID "
						);
		/**
		 * Adds the internal counts per site and group so that internalQuery13 can sum them.
		 */
		private final StringBuilder internalQuery14=new StringBuilder(" LEFT JOIN #IntCountForSiteDetCon ON tablo6.STARTERSITEID = #IntCountForSiteDetCon.USERID "
						+ "AND tablo6.GROUPID = #IntCountForSiteDetCon.GROUPID ");	
		
		/**
		 * Closes the SELECT INTO and starts the numbered select. The ORDER BY text goes right
		 * after "ORDER BY", and query9 then closes the OVER clause. In query9, isClickable is 1
		 * when the raw Arayan value starts with '-'.
		 */
		private final StringBuilder query8=new StringBuilder(" ) tablo SELECT * FROM "
						+ "(SELECT *, ROW_NUMBER() OVER ( ORDER BY ");
		// Add ORDER BY CLAUSE
		private final StringBuilder query9=new StringBuilder("  ) AS ROW "
						+ "FROM (SELECT Arayan AS grid, CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, "
						+ "CallStatus, dbo.getUserDefinitionString(Arayan, CALLTYPE) AS Arayan, LastDateTime, CallStatusString, unsuccess, total, "
						+ "CallBackTime, CallBackDuration, YenidenTemasKuran, SITENAME AS Aranan FROM #detailedContactSiteCommunicationList2 "
						+ "LEFT JOIN Users ON Users.USERID = #detailedContactSiteCommunicationList2.tempUSERID ");
		
		/**
		 * Closes the two derived tables so the outer WHERE can filter on the ROW alias.
		 */
		private final StringBuilder query10=new StringBuilder(" ) tb)tb2 ");
		/**
		 * Has no paging window, so it counts all matching rows, not just one page.
		 */
		private final StringBuilder countQuery= new StringBuilder("SELECT COUNT(*) AS COUNT FROM #detailedContactSiteCommunicationList2");
	
	

}
