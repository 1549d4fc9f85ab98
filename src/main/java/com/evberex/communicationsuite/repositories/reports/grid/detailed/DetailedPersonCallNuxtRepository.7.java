package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.RestController;

/**
 * Repository for the detailed per-person call grid. The part shown here builds the sort clause and
 * holds the collaborators passed in through its single constructor.
 */
@RestController
public class DetailedPersonCallNuxtRepository implements IDetailedPersonCallNuxtRepository, LoggerSupport {

	/**
	 * These four collaborators are assigned once in the constructor and never reassigned in this
	 * class.
	 */
	private JdbcTemplate jdbcTemplate;
	private ReportUtility utility;
	private DateTimeUtility dateTimeUtility;
	private DateReportUtility dateReportUtility;

	/**
	 * Builds the ORDER BY text from the requested sort key and the requested detail.
	 */
	private StringBuilder setDetailsOrderAndSort(CallListReportNuxtRequest request, String tempSort) {

		// Each branch, including default, appends a primary column first, so the result is never
		// empty. A caller may keep appending to the returned builder.
		StringBuilder orderKey = new StringBuilder();

		switch (tempSort) {
		// Every named case follows the same pattern. The primary column takes the requested
		// direction, and a secondary key depends on which sub-detail list contains
		// request.getDetail(). The lists are checked in this order: number ranges or call type,
		// then month or quarter ranges, then call direction. If a detail appeared in more than one
		// list, the earlier check would decide.
		case "nameSurname":

			orderKey.append("FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			// Number-range and call-type details add DETAIL as a tie-break under the primary
			// column.
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				// No direction is appended here, so DETAIL sorts ascending by SQL default whatever
				// the requested sort is.
				orderKey.append(", DETAIL ");
			} else {
				// Month and quarter details group rows by USERID and EXTENSION, then order them by
				// YEAR and DETAIL inside each group. None of these keys takes a direction, so only
				// the primary column follows the request.
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// The text starts with a comma and no space. It is only valid because the
					// primary column and its direction were appended just before.
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					// Call-direction details get no secondary key at all, so only the primary
					// column orders the rows. Any other detail falls through to a metric-specific
					// detail column.
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						// Unlike the ", DETAIL " tie-break above, this one repeats the requested
						// direction, so both keys flip together.
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "extension":

			orderKey.append("EXTENSION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "employeeRecordNo":

			orderKey.append("EMPLOYEERECORDNUMBER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "title":

			orderKey.append("USERTITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "site":

			orderKey.append("SITE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "department":

			orderKey.append("DEPARTMENT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// Count and time metrics use a matching "...DETAIL" column as the tie-break, such as
		// LEGCOUNT then LEGCOUNTDETAIL. The DETAIL column is used instead only for number-range
		// and call-type details.
		case "legCount":

			orderKey.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", LEGCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "answeredCallCount":

			orderKey.append("ANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", ANSWEREDCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// Ratio keys sort on the SUM-prefixed column first and use the unprefixed ratio column as
		// the per-detail tie-break. The extra spaces around the column and after "DESC " are only
		// whitespace inside the clause.
		case "answeredCallRatioStr":

			orderKey.append(" SUMANSWEREDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						// The tie-break column here is ANSWEREDCALLRATIO, with no DETAIL suffix,
						// unlike the count metrics.
						orderKey.append(", ANSWEREDCALLRATIO ").append(request.getSort().startsWith("-")? "DESC": "ASC");
					}
				}
			}
			break;

		case "avgResponseTime":

			orderKey.append("AVGANSWERCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", AVGANSWERCALLDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "missedCallCount":

			orderKey.append("MISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", MISSEDCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// Same scheme as the other ratio keys: SUMMISSEDCALLRATIO first, then MISSEDCALLRATIO for
		// details outside the listed groups.
		case "missedCallRatioStr":

			orderKey.append("SUMMISSEDCALLRATIO ").append(request.getSort().startsWith("-")? "DESC": "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", MISSEDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// The request key names unanswered calls, but the columns used are USERMISSED and
		// USERMISSEDDETAIL. This is separate from MISSEDCOUNT under missedCallCount.
		case "unansweredCallCount":

			orderKey.append("USERMISSED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", USERMISSEDDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// The tie-break column is USERMISSEDCALLRATIO, while the primary column is
		// SUMUSERMISSEDRATIO. The two names differ by more than the SUM prefix.
		case "unansweredCallRatioStr":

			orderKey.append("SUMUSERMISSEDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", USERMISSEDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// avgUnansweredTime sorts on NOTANSWERCALL and NOTANSWERCALLDETAIL, not on a column named
		// after the request key.
		case "avgUnansweredTime":

			orderKey.append("NOTANSWERCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", NOTANSWERCALLDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "shortDurationCallCount":

			orderKey.append("SHORTDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", SHORTDURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// SUMSHORTDURATIONRATIO comes first, with SHORTDURATIONRATIO as the tie-break for details
		// outside the listed groups.
		case "shortDurationCallRatioStr":

			orderKey.append("SUMSHORTDURATIONRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", SHORTDURATIONRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "busyCount":

			orderKey.append("BUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", BUSYCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "busyRatioStr":

			orderKey.append("SUMBUSYRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", BUSYRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "faultCount":

			orderKey.append("FAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", FAULTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "faultRatioStr":

			orderKey.append("SUMFAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", FAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "duration":

			orderKey.append("DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// Average keys follow the ratio pattern: the SUM-prefixed average first, then the plain
		// average column.
		case "avgDuration":

			orderKey.append("SUMAVGDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", AVGDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "cost":

			orderKey.append("COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", COSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// Same pattern as avgDuration: SUMAVGCOST first, then AVGCOST.
		case "avgCost":

			orderKey.append("SUMAVGCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", AVGCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// Any tempSort not listed above falls back to first name. This fallback never reads
		// getSort(), so a "-" prefix cannot reverse it.
		default:
			// Ascending is fixed here, with a trailing space before any appended key.
			orderKey.append("FIRSTNAME ").append("ASC ");
			// Only the number-range, call-type, month and quarter groups add keys in the fallback.
			// Call-direction details and all other details get FIRSTNAME ASC alone, with no metric
			// tie-break column.
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// This is the same grouping as in the named cases: user and extension first,
					// then YEAR and DETAIL.
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				}
			}
			break;
		}
		
		// The builder is returned, not a String, so the caller can append further text before
		// converting it.
		return orderKey;
	}

	/**
	 * All dependencies come in through this single constructor, so Spring can supply them by
	 * constructor injection. None of them is checked for null here.
	 */
	public DetailedPersonCallNuxtRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility,
			final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
		this.jdbcTemplate = jdbcTemplate;
		this.utility = utility;
		this.dateTimeUtility = dateTimeUtility;
		this.dateReportUtility = dateReportUtility;
	}

}
