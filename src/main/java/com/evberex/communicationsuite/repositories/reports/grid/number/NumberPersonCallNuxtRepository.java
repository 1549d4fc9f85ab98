/*
 * Builds and runs a SQL Server report that groups call rows by number (GROUPID) and person, ranks
 * the people of each number by call-leg count and folds the lower-ranked people into one 'DIGER'
 * row per number. reportDirectionQueryDelegator joins the fixed SQL fragment fields with the
 * request's filter clauses, its row limit, its sort and its paging values, choosing outgoing,
 * incoming or both tables by direction. getPersonCalls runs that text through JdbcTemplate and
 * maps each row, masking parseable numbers according to the current user's read permissions. The
 * fragment fields are only ever read and appended, so one instance can serve every request.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberPersonCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.NumberCallReportUtility;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Holds only injected collaborators and constant SQL fragments, so nothing here changes between
 * calls.
 */
@Repository
public class NumberPersonCallNuxtRepository implements INumberPersonCallNuxtRepository, LoggerSupport {

	private PhoneNumberFormat phoneNumberFormat;
	private IPermissionsRepository permissionsRepository;

	/**
	 * These match request.getDirection(); any other value leaves the query text empty.
	 */
	private static final int ALL = 0;

	private static final int OUTGOING = 1;

	private static final int INCOMING = 2;

	private JdbcTemplate jdbcTemplate;

	private final StringBuilder union = new StringBuilder(" UNION ALL ");

	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
	
	// Rows ranked above this are merged into a single "other" row per number when no row limit is given
	private final  StringBuilder rowCountDefault = new StringBuilder( " 4 then 5 ");
	
	/**
	 * Opens the DATA CTE; the text appended next completes "ROWNO > n-1 THEN n", so every person
	 * ranked n or lower in a number shares GROUPROWNO n. With row = 3 it reads "ROWNO > 2 THEN 3",
	 * so ranks 3, 4, 5 and on all become 3.
	 */
	private final StringBuilder queryStart = new StringBuilder(" DATA AS ( SELECT *, MAX(ROWNO) OVER (PARTITION BY GROUPID) DISTINCTPERSONCOUNT FROM (SELECT *, CASE WHEN ROWNO >");
	
	/**
	 * ROW_NUMBER ranks each number's people by leg count, highest first, while the window SUMs
	 * carry the number's own totals onto every person row before any merging happens.
	 */
	private final StringBuilder queryStart2 = new StringBuilder (" ELSE ROWNO END GROUPROWNO , SUM(CALLEG) OVER (PARTITION BY GROUPID) SUMCALLEG , SUM(TOPLAMSURE) OVER (PARTITION BY GROUPID) SUMTOPLAMSURE , SUM(TOTALCOST) OVER (PARTITION BY GROUPID) SUMTOTALCOST FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID ORDER BY CALLEG DESC) ROWNO FROM ( SELECT GROUPID, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, ISUNDEFINED, COUNT(*) CALLEG, SUM(DURATION) TOPLAMSURE, SUM(COST) TOTALCOST FROM ( ");

	/**
	 * The outgoing filter from clauses.getOutgoing() is appended right after this, followed by
	 * "AND OC.GROUPID != 0", so that filter must leave the statement ready to take an AND.
	 */
	private final StringBuilder outgoingQuery = new StringBuilder (" SELECT dbo.getUserDefinitionString(CAST(ISNULL(OC.GROUPID, '-') AS VARCHAR(100)), CALLTYPE) AS GROUPID, "+
			"CASE WHEN OC.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, OC.CALLTYPE, us.FIRSTNAME, us.TITLE, "+
			"us.EMPLOYEERECORDNUMBER, DURATION, COST FROM Outgoingcalls OC (NOLOCK) JOIN "+
			"Users us ON OC.USERID = us.USERID LEFT JOIN TelNumbers TN (NOLOCK) ON OC.GROUPID = TN.TELNUMBERSID AND "+
			"OC.CALLTYPE IN (1, 2, 4) LEFT JOIN Users U (NOLOCK) ON OC.GROUPID = U.USERID AND OC.CALLTYPE IN (3, 5) ");
	
	/**
	 * Mirrors the outgoing select column for column, so the two can be joined by UNION ALL in the
	 * ALL direction.
	 */
	private final StringBuilder incomingQuery = new StringBuilder (" SELECT dbo.getUserDefinitionString(CAST(ISNULL(ic.GROUPID, '-') AS VARCHAR(100)), CALLTYPE) AS GROUPID, "+
			"CASE WHEN ic.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, ic.CALLTYPE, us.FIRSTNAME, us.TITLE, us.EMPLOYEERECORDNUMBER, "+
			"DURATION, COST FROM Incomingcalls ic (NOLOCK) JOIN Users us ON ic.USERID = us.USERID LEFT JOIN "+
			"TelNumbers TN (NOLOCK) ON ic.GROUPID = TN.TELNUMBERSID AND ic.CALLTYPE IN (1, 2, 4) LEFT JOIN "+
			"Users U (NOLOCK) ON ic.GROUPID = U.USERID AND ic.CALLTYPE IN (3, 5)");
	
	/**
	 * Closes the inner subqueries but leaves DATA open, so the min/max value filter can add its
	 * condition on C before grandTotal's leading ")" ends the CTE.
	 */
	private final StringBuilder queryEnd = new  StringBuilder(") AA GROUP BY GROUPID, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, ISUNDEFINED ) A ) B ) C  ");
	
	/**
	 * These window values are computed in a subquery before the outer OFFSET/FETCH, so RCOUNT and
	 * the grand totals cover every row, not only the current page.
	 */
	private final StringBuilder grandTotal = new StringBuilder (")  SELECT * FROM (SELECT *, MAX(DENSERANK) OVER () RCOUNT, "+
	"  SUM(CALLEG) over ()   GRANDTOTALLEGCOUNT, "+
	"  SUM(TOPLAMSURE) OVER ()    GRANDTOTALDURATION, "+
	"  SUM(TOTALCOST) OVER ()     GRANDTOTALCOST ");
	
	/**
	 * denseRankQuery through queryEnd8 each end just before a row-limit value, so the same limit
	 * must be appended between every pair; rows whose GROUPROWNO equals it become one row named
	 * 'DIGER' with null title and record number.
	 */
	private final StringBuilder denseRankQuery = new StringBuilder(" FROM (SELECT GROUPID, ISUNDEFINED, CASE WHEN GROUPROWNO = ");
	
	private final StringBuilder queryEnd2 = new StringBuilder (" THEN 'DIGER' ELSE FIRSTNAME END FIRSTNAME, CASE WHEN GROUPROWNO = ");
	
	private final StringBuilder queryEnd3 = new StringBuilder (" THEN NULL ELSE TITLE END TITLE, CASE WHEN GROUPROWNO =");
	
	private final StringBuilder queryEnd4 = new StringBuilder ("THEN NULL ELSE EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, SUM(CALLEG) CALLEG, SUM(TOPLAMSURE) TOPLAMSURE, SUM(TOTALCOST) TOTALCOST, SUMTOTALCOST, SUMCALLEG, SUMTOPLAMSURE, DISTINCTPERSONCOUNT, DENSE_RANK() OVER (ORDER BY ");
		
		
    /**
     * The GROUP BY repeats the CASE expressions of the select list, which is what lets the merged
     * people sum into a single row.
     */
    private final StringBuilder queryEnd5 = new StringBuilder (" ) DENSERANK FROM DATA GROUP BY GROUPID, CASE WHEN GROUPROWNO = ");
    
    
    private final StringBuilder queryEnd6 = new StringBuilder (" THEN 'DIGER' ELSE FIRSTNAME END, CASE WHEN GROUPROWNO = ");
    
    private final StringBuilder queryEnd7 = new StringBuilder (" THEN NULL ELSE TITLE END, CASE WHEN GROUPROWNO =");
	
    private final StringBuilder queryEnd8 = new StringBuilder (" THEN NULL ELSE EMPLOYEERECORDNUMBER END, DISTINCTPERSONCOUNT, GROUPROWNO, SUMCALLEG, SUMTOPLAMSURE, SUMTOTALCOST, ISUNDEFINED ) A GROUP BY GROUPID, ISUNDEFINED,FIRSTNAME,TITLE,EMPLOYEERECORDNUMBER,CALLEG,TOPLAMSURE,TOTALCOST,SUMTOTALCOST,SUMCALLEG,SUMTOPLAMSURE,DISTINCTPERSONCOUNT  ,DENSERANK ) B ");
    
	/**
	 * Each row's GROUPID picks the action type: if it consists only of digits, spaces and * # + (
	 * ) - it is a "number", otherwise a "description".
	 */
	@Override
	public List<NumberPersonCallEntity> getPersonCalls(CallListReportNuxtRequest reportInput) {
		StringBuilder query = reportDirectionQueryDelegator(reportInput);

		return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
			// The user and both permission lookups are fetched inside the row mapper, so they run
			// again for every returned row.
			User user = ContextManager.get().getUser();
			final String numberFormatRegex = "[0-9*#+() -]*";
			final Pattern pattern = Pattern.compile(numberFormatRegex);
			final Matcher matcher = pattern.matcher(resultSet.getString("groupid"));
			final Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),"report.grid.number.person");
			final Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
			// Masking applies only when GROUPID, stripped of everything but letters, digits and
			// underscores, parses as a number: "+90 (212) 555" becomes "90212555" and is masked,
			// while "Reception" is kept as is.
			String phoneNumber = NumberUtils.isParsable(resultSet.getObject("GROUPID").toString().replaceAll("[^a-zA-Z0-9_]", "")) ?  phoneNumberFormat.maskNumber(resultSet.getObject("GROUPID").toString(), readF, phoneBookPermission) : resultSet.getObject("GROUPID").toString();

			// The action type comes from the raw GROUPID, but the displayed text and value are the
			// possibly masked phoneNumber.
			return NumberPersonCallEntity.builder().number(ActionableData.builder().
					 text(phoneNumber).
					 values(ReportUtility.buildActionableDataValue("phone-number", Boolean.TRUE.equals(matcher.matches()) ? "number" : "description", phoneNumber)).build())
					.firstName(resultSet.getString("FIRSTNAME"))
					.groupId(resultSet.getString("GROUPID"))
					.legCount(resultSet.getInt("CALLEG"))
					.totalCallLeg(resultSet.getInt("SUMCALLEG"))
					.duration(resultSet.getLong("TOPLAMSURE"))
					.sumDuration(resultSet.getLong("SUMTOPLAMSURE"))
					.distinctPersonCount(resultSet.getInt("DISTINCTPERSONCOUNT"))
					.totalCost(resultSet.getDouble("TOTALCOST"))
					.sumTotalCost(resultSet.getDouble("SUMTOTALCOST"))
					.title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
					.recordNo(resultSet.getObject("EMPLOYEERECORDNUMBER") == null ? null
							: resultSet.getString("EMPLOYEERECORDNUMBER"))
					.isUndefined(resultSet.getBoolean("ISUNDEFINED"))
					.denseRank(resultSet.getLong("DENSERANK"))
					.rCount(resultSet.getLong("RCOUNT"))
					.grandLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT"))
					.grandDuration(resultSet.getLong("GRANDTOTALDURATION"))
					.grandCost(resultSet.getDouble("GRANDTOTALCOST"))
					.build();
		});
	}

	/**
	 * Assembly order is fixed: filter CTEs, DATA with its rank threshold, the call selects and
	 * filters, the value filter, totals, the merge and dense rank, then ORDER BY and paging.
	 */
	private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {

		final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// The leading "-" only marks descending order; the bare key selects the sort column, while
		// the sort methods still read request.getSort() to choose DESC or ASC.
		String tempSort = request.getSort();
		if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
			tempSort = request.getSort().substring(1);
	    // The FETCH NEXT size comes from perPage and top together, as resolved by ReportHelper.
	    long count = ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());
		switch(request.getDirection()) {
		case  ALL : 
			// When the filter already produced CTEs, DATA is added after a comma; otherwise this
			// fragment starts the WITH.
			query.append(clauses.getWithData()).append(
					clauses.getWithData().length() != 0 ? ", " : " WITH ").append(
							queryStart);
								// A row of 1 yields "ROWNO > 0 THEN 1", which merges every person
								// of a number into the single 'DIGER' row.
								if(request.getRow()!=null) {
									query.append((request.getRow()-1)+ " THEN "+ request.getRow()) ;
								} else {
									query.append(rowCountDefault);	
								}
				// ALL stacks outgoing and incoming rows before grouping, so a number and person
				// present in both tables are counted as one group.
				query.append(	queryStart2
					).append(
					outgoingQuery
					 ).append(
					clauses.getOutgoing()).append( "AND OC.GROUPID != 0").append(
					union
					).append(
					incomingQuery).append(
					clauses.getIncoming()).append("AND ic.GROUPID != 0").append(
					queryEnd
					).append(
					NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
							NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS)
					).append(
						grandTotal
					).append(
						denseRankQuery
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd2
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd3
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd4
					).append(setOrderAndSortForDenserank(request,tempSort)
					).append(
						queryEnd5
					).append(request.getRow()==null?5:request.getRow()
							).append(
							queryEnd6
					).append(request.getRow()==null?5:request.getRow()
							).append(
							queryEnd7
					).append(request.getRow()==null?5:request.getRow()
							).append(
							queryEnd8
					).append(
							orderBy 
					).append(setOrderAndSort(request,tempSort)
					).append(
					" OFFSET "
					).append(
					ReportHelper.resolveOffset(request)
					).append(
					" ROWS FETCH NEXT "
					).append(
					count
					).append(
					" ROWS ONLY");
			break;
			
		// Same assembly as ALL, with only the outgoing select and no UNION.
		case  OUTGOING :
			query.append(clauses.getWithData()).append(
					clauses.getWithData().length() != 0 ? ", " : " WITH ").append(
							queryStart);
						if(request.getRow()!=null) {
									query.append((request.getRow()-1)+ " THEN "+ request.getRow()) ;
									}
						else {
								query.append(rowCountDefault);	
							}
						query.append(queryStart2
					).append(
					outgoingQuery
					 ).append(
					clauses.getOutgoing()).append( "AND OC.GROUPID != 0").append(
					queryEnd
					).append(
					NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
							NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS)
					).append(
						grandTotal
					).append(
						denseRankQuery
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd2
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd3
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd4
					).append(setOrderAndSortForDenserank(request,tempSort)
					
					).append(
							queryEnd5
							).append(request.getRow()==null?5:request.getRow()
									).append(
									queryEnd6
							).append(request.getRow()==null?5:request.getRow()
									).append(
									queryEnd7
							).append(request.getRow()==null?5:request.getRow()
									).append(
									queryEnd8
							).append(
									orderBy 
					).append(setOrderAndSort(request,tempSort)
					).append(
							" OFFSET "
					).append(
							ReportHelper.resolveOffset(request)
					).append(
							" ROWS FETCH NEXT "
					).append(
							count
					).append(
							" ROWS ONLY");
			break;
		
		// Same assembly as ALL, with only the incoming select.
		case INCOMING : 
			query.append(clauses.getWithData()).append(
					clauses.getWithData().length() != 0 ? ", " : " WITH ").append(
							queryStart);
						if(request.getRow()!=null) {
							query.append((request.getRow()-1)+ " THEN "+ request.getRow()) ;
							}
							else {
								query.append(rowCountDefault);	
							}
						query.append( queryStart2
					).append(
					incomingQuery
					 ).append(
					clauses.getIncoming()).append("AND ic.GROUPID != 0").append(
					queryEnd
					).append(
					NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
							NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS)
					).append(
						grandTotal
					).append(
						denseRankQuery
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd2
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd3
					).append(request.getRow()==null?5:request.getRow()
					).append(
							queryEnd4
					).append(setOrderAndSortForDenserank(request,tempSort)
					
					).append(
							queryEnd5
							).append(request.getRow()==null?5:request.getRow()
									).append(
									queryEnd6
							).append(request.getRow()==null?5:request.getRow()
									).append(
									queryEnd7
							).append(request.getRow()==null?5:request.getRow()
									).append(
									queryEnd8
							).append(
									orderBy 
					).append(setOrderAndSort(request,tempSort)
					).append(
							" OFFSET "
					).append(
							ReportHelper.resolveOffset(request)
					).append(
							" ROWS FETCH NEXT "
					).append(
							count
					).append(
							" ROWS ONLY");
			break;

		// With an unknown direction nothing is built, and the empty text is logged and returned.
		default: query = new StringBuilder();
			break;
		}
		getLogger().debug("QUERY:: " + query.toString());

		return query;
	}
	
	/**
	 * Builds the final ORDER BY. Aggregate sorts order first by the number's total, then by each
	 * row's own value, then by GROUPID; "-totalCallLeg" gives " SUMCALLEG DESC ,CALLEG
	 * DESC,GROUPID ". A null or unknown key falls to the GROUPID asc default, so request.getSort()
	 * is only read when it is non-null.
	 */
	private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
		StringBuilder orderKey = new StringBuilder();
		switch(Objects.toString(sort, "")) {
		case "number" : 
			orderKey.append(" GROUPID ").append(request.getSort().startsWith("-")?"DESC":"ASC");
			break;
			
		case "totalCallLeg" :
			orderKey.append(" SUMCALLEG ").append(request.getSort().startsWith("-")?"DESC":"ASC")
			.append(" ,CALLEG ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",GROUPID ");
			break;
		
		case "totalDuration" :
			orderKey.append(" SUMTOPLAMSURE  ").append(request.getSort().startsWith("-")?"DESC":"ASC")
			.append(" ,TOPLAMSURE ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",GROUPID ");
			break;
		case "sumCost" :
			orderKey.append(" SUMTOTALCOST  ").append(request.getSort().startsWith("-")?"DESC":"ASC")
			.append(" ,TOTALCOST ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",GROUPID ");
			break;
			
		default : 
			orderKey.append(" GROUPID ").append("asc");
			break;
		}
	
		return orderKey;
	}
	
	/**
	 * Unlike setOrderAndSort, this leaves out the per-person column, so every row of one number
	 * ties and takes the same DENSE_RANK; RCOUNT therefore counts numbers, not rows.
	 */
	private StringBuilder setOrderAndSortForDenserank(CallListReportNuxtRequest request, String sort) {
		StringBuilder orderKey = new StringBuilder();
		switch(Objects.toString(sort, "")) {
		case "number" : 
			orderKey.append(" GROUPID ").append(request.getSort().startsWith("-")?"DESC":"ASC");
			break;
		case "totalCallLeg" :
			orderKey.append(" SUMCALLEG ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",GROUPID ");
			break;
		case "totalDuration" :
			orderKey.append(" SUMTOPLAMSURE ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",GROUPID ");
			break;
		case "sumCost" :
			orderKey.append(" SUMTOTALCOST ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",GROUPID ");
			break;
		default : 
			orderKey.append(" GROUPID ").append("asc");
			break;
		}
	
		return orderKey;
	}

	/**
	 * All three collaborators come through the constructor and are kept for the life of the bean.
	 */
	public NumberPersonCallNuxtRepository(final PhoneNumberFormat phoneNumberFormat,
			final IPermissionsRepository permissionsRepository,
			final JdbcTemplate jdbcTemplate
		) {
		this.phoneNumberFormat = phoneNumberFormat;
		this.permissionsRepository = permissionsRepository;
		this.jdbcTemplate = jdbcTemplate;
	}
}
