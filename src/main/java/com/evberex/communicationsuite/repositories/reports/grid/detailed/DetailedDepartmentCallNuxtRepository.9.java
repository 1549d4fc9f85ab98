package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository bean. The shown part builds the sort clause for the
 * detailed department call report.
 */
@Repository
public class DetailedDepartmentCallNuxtRepository
  implements IDetailedDepartmentCallNuxtRepository, LoggerSupport {

    /**
     * Spring supplies all four collaborators through this constructor.
     */
    public DetailedDepartmentCallNuxtRepository(
            final JdbcTemplate jdbcTemplate,
            final ReportUtility utility,
            final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility) {

        // The fields are set here and nowhere else in the shown code.
        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }

    // Builds the ORDER BY columns for the detailed department report: the main column picked by the
    // sort key, followed by the ordering that fits the requested sub-detail.
    private StringBuilder setDetailsOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
        // Only the column list is built here, without the ORDER BY keyword. Some cases start it
        // with a space and some do not.
        StringBuilder sortNOrder = new StringBuilder();
        // A switch on a String throws NullPointerException when tempSort is null. Any key not
        // listed below goes to default.
        switch (tempSort) {
            // Ordered by department name. For details outside the four sets and call direction,
            // the tail is DETAIL itself in the sort's direction.
            case "organization":
                // The direction is read from a leading '-' on request.getSort(), never from
                // tempSort, which only picks the case. "-x" gives DESC and anything else gives
                // ASC. getSort() is dereferenced in every case, so it must not be null.
                sortNOrder.append(" DEPARTMENTNAME ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                // The detail sets are tested in this order. A detail in the number-range or
                // call-type set gets ", DETAIL " even if it also sits in the month or quarter set.
                // getDetail() is called inside each lambda, so a null detail throws
                // NullPointerException once a tested set has an element.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    // DETAIL carries no ASC or DESC, so SQL sorts it ascending whatever sign the
                    // sort key has.
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        // Month and quarter details order by department id, then year, then
                        // detail, all ascending, so one department's periods of one year stay
                        // together. For example, with the main column tied, department 3's rows
                        // for one year come before its rows for the next year.
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        // For call-direction details nothing follows the main column, so rows with
                        // an equal main value get no further order here. Any other detail gets a
                        // tail column in the same direction as the main column.
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", DETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }

                break;
            // Same shape as "organization" but on DEPARTMENTCODE, with DETAIL in the sort's
            // direction as the tail.
            case "organizationCode":
                sortNOrder.append(" DEPARTMENTCODE ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", DETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }

                break;
            // CALLCOUNT is the main column and CALLCOUNTDETAIL the tail for other details. There
            // is no leading space here, unlike the organization cases.
            case "callCount":
                sortNOrder.append("CALLCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", CALLCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // LEGCOUNT is the main column, with LEGCOUNTDETAIL as the tail for other details.
            case "legCount":
                sortNOrder.append("LEGCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", LEGCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }

                break;
            // ANSWEREDCOUNT is the main column, with ANSWEREDCOUNTDETAIL as the tail.
            case "answeredCallCount":
                sortNOrder.append("ANSWEREDCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", ANSWEREDCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // The main column is the summed ratio SUMANSWEREDCALLRATIO and the tail is the plain
            // ANSWEREDCALLRATIO. "DESC " has a trailing space and "ASC" none; every tail starts
            // with a comma, so both read the same in SQL.
            case "answeredCallRatioStr":
                sortNOrder.append(" SUMANSWEREDCALLRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC "
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", ANSWEREDCALLRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // The key avgResponseTime maps to AVGANSWERCALL, with AVGANSWERCALLDETAIL as the tail.
            case "avgResponseTime":
                sortNOrder.append("AVGANSWERCALL ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"

                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", AVGANSWERCALLDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // MISSEDCOUNT is the main column, with MISSEDCOUNTDETAIL as the tail.
            case "missedCallCount":
                sortNOrder.append("MISSEDCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", MISSEDCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // SUMMISSEDCALLRATIO is the main column, with the unsummed MISSEDCALLRATIO as the
            // tail.
            case "missedCallRatioStr":
                sortNOrder.append("SUMMISSEDCALLRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", MISSEDCALLRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // The key unansweredCallCount maps to USERMISSED, with USERMISSEDDETAIL as the tail.
            case "unansweredCallCount":
                sortNOrder.append("USERMISSED ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", USERMISSEDDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // SUMUSERMISSEDRATIO is the main column, but the tail is USERMISSEDCALLRATIO, a
            // different stem.
            case "unansweredCallRatioStr":
                sortNOrder.append("SUMUSERMISSEDRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", USERMISSEDCALLRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // COST is the main column, with COSTDETAIL as the tail.
            case "cost":
                sortNOrder.append("COST ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", COSTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // DURATION is the main column, with DURATIONDETAIL as the tail.
            case "duration":
                sortNOrder.append("DURATION ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", DURATIONDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // FAULTCOUNT is the main column, with FAULTCOUNTDETAIL as the tail.
            case "faultCount":
                sortNOrder.append("FAULTCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", FAULTCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // SUMFAULTRATIO is the main column, with FAULTRATIO as the tail.
            case "faultRatioStr":
                sortNOrder.append("SUMFAULTRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", FAULTRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }

                }
                break;
            // The key shortDurationCallCount maps to SHORTDURATION, with SHORTDURATIONDETAIL as
            // the tail.
            case "shortDurationCallCount":
                sortNOrder.append("SHORTDURATION ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", SHORTDURATIONDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }

                }
                break;
            // SUMSHORTDURATIONRATIO is the main column, with SHORTDURATIONRATIO as the tail.
            case "shortDurationCallRatioStr":
                sortNOrder.append("SUMSHORTDURATIONRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", SHORTDURATIONRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // BUSYCOUNT is the main column, with BUSYCOUNTDETAIL as the tail.
            case "busyCount":
                sortNOrder.append("BUSYCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", BUSYCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // SUMBUSYRATIO is the main column, with BUSYRATIO as the tail.
            case "busyRatioStr":
                sortNOrder.append("SUMBUSYRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", BUSYRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // SUMAVGDURATION is the main column, with AVGDURATION as the tail.
            case "avgDuration":
                sortNOrder.append("SUMAVGDURATION ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", AVGDURATION ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // SUMAVGCOST is the main column, with AVGCOST as the tail.
            case "avgCost":
                sortNOrder.append("SUMAVGCOST ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {

                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", AVGCOST ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // UNIQUEPERSONCOUNTBYORGANIZATION is the main column, and the tail is USERIDCOUNT.
            // Here the tail text places its comma after a leading space.
            case "uniquePersonnelCount":
                sortNOrder.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(" ,USERIDCOUNT ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // AVGDURATIONPERSONNELMAIN is the main column, with AVGDURATIONPERSONNEL as the tail.
            case "avgDurationPerPerson":
                sortNOrder.append("AVGDURATIONPERSONNELMAIN ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(" ,AVGDURATIONPERSONNEL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // The key avgUnansweredTime maps to NOTANSWERCALL, with NOTANSWERCALLDETAIL as the
            // tail.
            case "avgUnansweredTime":
                sortNOrder.append("NOTANSWERCALL ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", NOTANSWERCALLDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Reached both by user-defined column headers and by any sort key not listed above.
            default:
                // Sort keys that are not built-in columns are matched against the user's own column headers.
                if (request.getUserColumns() != null) {
                    // Every header that matches is appended, in the order the user columns are
                    // given.
                    for (UserColumns userColumn : request.getUserColumns()) {
                        // All whitespace is removed before the comparison. A header "Total Cost"
                        // therefore matches the sort key "TotalCost" and is written as TotalCost.
                        String currentHeader = userColumn.getHeader().replaceAll("\\s+", "");
                        // The header is written into the ORDER BY text as it stands. It is
                        // appended only when it equals tempSort and passes isColumnIdentifier. A
                        // header that fails either test adds no main column.
                        if (currentHeader.equals(tempSort) && isColumnIdentifier(currentHeader)) {
                            sortNOrder.append(currentHeader).append(
                                    request.getSort().startsWith("-")
                                            ? " DESC "
                                            : " ASC "
                            );
                        }
                    }
                } else
                    sortNOrder.append(" DEPARTMENTNAME ").append("ASC ");

                // Without user columns, the main column above is DEPARTMENTNAME ASC regardless of
                // a leading '-' on the sort. In this branch only number-range, call-type, month
                // and quarter details add a tail. Call direction and every other detail leave the
                // main column alone.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    }
                }
                break;
        }
        // Never null. It can be empty when the default branch matches no user header and no detail
        // tail applies.
        return sortNOrder;
    }

    // A user column header is only used in ORDER BY when it is a plain column name.
    private static boolean isColumnIdentifier(String name) {
        // A header made only of whitespace arrives here empty after stripping and is rejected.
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, so a
            // header such as "Süre" passes. Quotes, dots, commas, dashes and parentheses all fail.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        // A leading digit is not rejected; only the character set is checked.
        return true;
    }

    private JdbcTemplate jdbcTemplate;
    private ReportUtility utility;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;
}
