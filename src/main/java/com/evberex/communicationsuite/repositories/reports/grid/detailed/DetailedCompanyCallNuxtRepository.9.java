package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DetailedCompanyCallNuxtRepository implements IDetailedCompanyCallNuxtRepository, LoggerSupport {

	/**
	 * These fields are assigned only in the constructor and never reassigned in this class.
	 */
	private JdbcTemplate jdbcTemplate;
	private ReportUtility utility;
	private DateTimeUtility dateTimeUtility;
	private DateReportUtility dateReportUtility;

	/**
	 * This is the only constructor, so Spring injects all four collaborators through it.
	 */
	public DetailedCompanyCallNuxtRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility,
                                             final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
		this.utility = utility;
		this.dateTimeUtility = dateTimeUtility;
		this.dateReportUtility = dateReportUtility;
    }

    /**
     * Builds only the body of an ORDER BY clause, with no keyword in front. The primary key and
     * its direction come from tempSort and request.getSort(). A secondary key is then chosen by
     * request.getDetail(). Cases match tempSort exactly and case-sensitively, so any value that
     * names no case lands in the default branch, including one that still carries a leading "-".
     * request.getDetail() must not be null, because every list check calls equals on it.
     * request.getSort() must not be null in every named case, because each one calls startsWith on
     * it.
     */
    private StringBuilder setDetailsOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
		StringBuilder orderKey = new StringBuilder();
		/// Order By
		switch (tempSort) {
			case "organization":
				orderKey.append("COMPANYNAME ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				// The detail tests run in a fixed order and stop at the first hit, so a value
				// found in several lists gets the ordering of the earliest one. This four-way
				// choice is repeated in every case below. A change to one branch has to be copied
				// to all the others, or the row order will differ depending on which column the
				// user sorts by.
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// No direction is appended, so DETAIL always sorts ascending, the SQL default,
					// whichever way the primary column runs.
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// For month and quarter details, rows with an equal primary value are grouped
					// by company, then year, then detail, all ascending. Putting DETAIL last keeps
					// the periods of one company and year together and in order.
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// For any detail outside the number-range, call-type, month and quarter lists,
					// the secondary key takes the same direction as the primary one.
					// Call-direction details get no secondary key.
					orderKey.append(", DETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "organizationCode":
				orderKey.append("COMPANYCODE ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "callCount":
				orderKey.append("CALLCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// Count and time cases break ties with the matching ...DETAIL column. For
					// example, a sort starting with "-", tempSort "callCount" and a detail in none
					// of the five lists give "CALLCOUNT DESC, CALLCOUNTDETAIL DESC".
					orderKey.append(", CALLCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}

				break;
			case "legCount":
				orderKey.append("LEGCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", LEGCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "answeredCallCount":
				orderKey.append("ANSWEREDCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", ANSWEREDCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// Ratio cases sort the first level by the SUM...RATIO column and the second level by
			// the plain ...RATIO column. The leading space in the key does not change the SQL.
			case "answeredCallRatioStr":
				orderKey.append(" SUMANSWEREDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC ":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", ANSWEREDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "avgResponseTime":
				orderKey.append("AVGANSWERCALL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", AVGANSWERCALLDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "missedCallCount":
				orderKey.append("MISSEDCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", MISSEDCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "missedCallRatioStr":
				orderKey.append("SUMMISSEDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", MISSEDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "unansweredCallCount":
				orderKey.append("USERMISSED ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", USERMISSEDDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "unansweredCallRatioStr":
				orderKey.append("SUMUSERMISSEDRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", USERMISSEDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "avgUnansweredTime":
				orderKey.append("NOTANSWERCALL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", NOTANSWERCALLDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "shortDurationCallCount":
				orderKey.append("SHORTDURATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", SHORTDURATIONDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "shortDurationCallRatioStr":
				orderKey.append("SUMSHORTDURATIONRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", SHORTDURATIONRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "busyCount":
				orderKey.append("BUSYCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", BUSYCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "busyRatioStr":
				orderKey.append("SUMBUSYRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", BUSYRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "faultCount":
				orderKey.append("FAULTCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", FAULTCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "faultRatioStr":
				orderKey.append("SUMFAULTRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", FAULTRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "duration":
				orderKey.append("DURATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DURATIONDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// Average cases follow the same pattern: SUMAVG... on the first level and AVG... on
			// the second.
			case "avgDuration":
				orderKey.append("SUMAVGDURATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", AVGDURATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "cost":
				orderKey.append("COST ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", COSTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			case "avgCost":
				orderKey.append("SUMAVGCOST ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))){
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))){
					orderKey.append(",COMPANYID,YEAR, DETAIL ");

				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", AVGCOST ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// The first level uses the per-organization unique person count and the second uses
			// USERIDCOUNT. The " ,USERIDCOUNT " spacing still gives a valid column list.
			case "uniquePersonnelCount":
				orderKey.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))){
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))){
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(" ,USERIDCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// The first level uses the ...MAIN column and the second uses AVGDURATIONPERSONNEL.
			// This is the same split as the other cases, just under different names.
			case "avgDurationPerPerson":
				orderKey.append("AVGDURATIONPERSONNELMAIN ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(" ,AVGDURATIONPERSONNEL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			default:
				// Sort by a user-added column whose header, without whitespace, matches the sort key
				if(request.getUserColumns()!=null){
					for(UserColumns column: request.getUserColumns()){
						// The header is compared after every run of whitespace is removed.
						// tempSort must consist only of Unicode letters, digits and underscores.
						// Since the stripped header equals tempSort, the text written into the SQL
						// string can only hold those characters. getHeader() must not be null,
						// because replaceAll is called on it.
						if(column.getHeader().replaceAll("\\s+", "").equals(tempSort)
								&& tempSort.matches("[\\p{L}\\p{N}_]+")){
							// Example: a header of "Extra Cost", tempSort "ExtraCost" and a sort
							// starting with "-" append "ExtraCost DESC ". The spaces around the
							// direction keep it apart from whatever is appended next.
							orderKey.append(column.getHeader().replaceAll("\\s+", "")).append((request.getSort().startsWith("-"))?" DESC ":" ASC ");
						}
					}
				} else {
					// Without user columns, the fallback is always COMPANYNAME ascending, and any
					// sign on getSort() is ignored.
					orderKey.append("COMPANYNAME ").append("ASC ");
				}
				// Unlike the named cases, the default branch has no per-column secondary key.
				// Details outside the number-range, call-type, month and quarter lists add nothing
				// after the primary key.
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				}
				break;
		}
		// A new builder is created on every call. It may be empty when user columns are given,
		// none match, and the detail is in none of the lists checked above.
		return orderKey;
	}

}
