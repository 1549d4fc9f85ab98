package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for the detailed per-site call report. It builds the sort-key list that
 * goes after ORDER BY for the grid, from the requested sort key and the chosen detail grouping.
 */
@Repository
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {

    /**
     * The four collaborators are assigned only in the constructor and are never reassigned
     * afterwards.
     */
    private JdbcTemplate jdbcTemplate;

    private ReportUtility utility;

    private DateTimeUtility dateTimeUtility;

    private DateReportUtility dateReportUtility;

    /*Set order and sort begin*/
    private StringBuilder setDetailsOrderAndSort(CallListReportNuxtRequest callListReportNuxtRequest, String sort) {
        // Returns only the comma-separated sort keys, without the ORDER BY keyword. The sort
        // argument chooses the primary column. The direction always comes from
        // callListReportNuxtRequest.getSort(): DESC when it starts with "-", ASC otherwise, so
        // getSort() must not be null. A null sort throws NullPointerException at the switch, as
        // Java does for every String switch. Keys not listed below fall through to the default
        // branch.
        StringBuilder orderSortStringBuilder = new StringBuilder();

        // Every named case has the same shape: the primary column with the requested direction,
        // then a tiebreak picked by getDetail(). The branches are tested in order, so a detail
        // that appears in several lists takes the first branch it matches. getDetail() is compared
        // with equals against each list entry, so a null detail throws as soon as a non-empty list
        // is scanned.
        switch (sort) {
            case "organization":
                orderSortStringBuilder.append(" SITENAME ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                // Number-range and call-type details add a bare ", DETAIL ". It has no direction,
                // so SQL's default ascending order applies even when the primary column is DESC.
                // For example, "-organization" gives " SITENAME DESC, DETAIL ".
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    // Month and quarter details add SITEID and YEAR ahead of DETAIL, all
                    // ascending. Rows tied on the primary column are then grouped per site and
                    // ordered by year before detail. There is no space before SITEID, which SQL
                    // tolerates. Example: " SITENAME ASC,SITEID,YEAR, DETAIL ".
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    // Call-direction details get no tiebreak, so rows tied on the primary column
                    // come back in whatever order the database produces. Every other detail adds
                    // the case's detail-level column in the same direction as the primary.
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        // Example: "-organization" with an unlisted detail gives " SITENAME DESC,
                        // DETAIL DESC". Here the detail-level column is DETAIL itself.
                        orderSortStringBuilder.append(", ").append("DETAIL ").append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "organizationCode":
                // Organization code sorts on SITECODE. Unlike the organization case, there is no
                // leading space.
                orderSortStringBuilder.append("SITECODE ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("DETAIL ").append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "callCount":
                // Example: "callCount" with an unlisted detail gives "CALLCOUNT ASC,
                // CALLCOUNTDETAIL ASC".
                orderSortStringBuilder.append("CALLCOUNT ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("CALLCOUNTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "legCount":
                // The leg count pairs LEGCOUNT at the top level with LEGCOUNTDETAIL at the detail
                // level.
                orderSortStringBuilder.append("LEGCOUNT ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("LEGCOUNTDETAIL ")
                                .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "answeredCallCount":
                // The answered count pairs ANSWEREDCOUNT with ANSWEREDCOUNTDETAIL.
                orderSortStringBuilder.append("ANSWEREDCOUNT ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("ANSWEREDCOUNTDETAIL ")
                                .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "answeredCallRatioStr":

                // The descending branch appends "DESC " with a trailing space and the ascending
                // branch appends "ASC" without one. Every later append starts with a comma, so the
                // extra space does not change how the SQL reads. Example: "-answeredCallRatioStr"
                // with an unlisted detail gives " SUMANSWEREDCALLRATIO DESC , ANSWEREDCALLRATIO
                // DESC".
                orderSortStringBuilder.append(" SUMANSWEREDCALLRATIO ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" + " " : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        // Ratio keys ending in "Str" use the SUM-prefixed column at the top level
                        // and the unprefixed ratio column at the detail level.
                        orderSortStringBuilder.append(", ").append("ANSWEREDCALLRATIO ").append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "avgResponseTime":
                // The avgResponseTime key maps to AVGANSWERCALL, and to AVGANSWERCALLDETAIL for
                // the tiebreak.
                orderSortStringBuilder.append("AVGANSWERCALL ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("AVGANSWERCALLDETAIL ")
                                .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "missedCallCount":
                // The missed count pairs MISSEDCOUNT with MISSEDCOUNTDETAIL.
                orderSortStringBuilder.append("MISSEDCOUNT ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("MISSEDCOUNTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "missedCallRatioStr":
                // The missed ratio pairs SUMMISSEDCALLRATIO with MISSEDCALLRATIO.
                orderSortStringBuilder.append("SUMMISSEDCALLRATIO ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("MISSEDCALLRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "unansweredCallCount":
                // The unansweredCallCount key maps to the USERMISSED columns, not to MISSEDCOUNT.
                // Keep the two mappings apart when editing.
                orderSortStringBuilder.append("USERMISSED ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("USERMISSEDDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "unansweredCallRatioStr":
                // The unanswered ratio pairs SUMUSERMISSEDRATIO with USERMISSEDCALLRATIO. The
                // detail-level name does not simply drop the SUM prefix.
                orderSortStringBuilder.append("SUMUSERMISSEDRATIO ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("USERMISSEDCALLRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "avgUnansweredTime":
                // The avgUnansweredTime key maps to NOTANSWERCALL and NOTANSWERCALLDETAIL.
                orderSortStringBuilder.append("NOTANSWERCALL ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("NOTANSWERCALLDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "shortDurationCallCount":
                orderSortStringBuilder.append("SHORTDURATION ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("SHORTDURATIONDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "shortDurationCallRatioStr":
                // The short-duration ratio pairs SUMSHORTDURATIONRATIO with SHORTDURATIONRATIO.
                orderSortStringBuilder.append("SUMSHORTDURATIONRATIO ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("SHORTDURATIONRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "busyCount":
                orderSortStringBuilder.append("BUSYCOUNT ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("BUSYCOUNTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "busyRatioStr":
                // The busy ratio pairs SUMBUSYRATIO with BUSYRATIO.
                orderSortStringBuilder.append("SUMBUSYRATIO ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("BUSYRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "faultCount":
                orderSortStringBuilder.append("FAULTCOUNT ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("FAULTCOUNTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "faultRatioStr":
                // The fault ratio pairs SUMFAULTRATIO with FAULTRATIO.
                orderSortStringBuilder.append("SUMFAULTRATIO ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("FAULTRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "duration":
                orderSortStringBuilder.append("DURATION ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("DURATIONDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "avgDuration":
                // The average duration pairs SUMAVGDURATION with AVGDURATION. The detail-level
                // column has no DETAIL suffix.
                orderSortStringBuilder.append("SUMAVGDURATION ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("AVGDURATION ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "cost":
                orderSortStringBuilder.append("COST ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("COSTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "avgCost":
                // The average cost pairs SUMAVGCOST with AVGCOST, following the same naming as the
                // average duration.
                orderSortStringBuilder.append("SUMAVGCOST ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("AVGCOST ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            case "uniquePersonnelCount":
                // The unique personnel count pairs UNIQUEPERSONCOUNTBYORGANIZATION at the top
                // level with USERIDCOUNT at the detail level.
                orderSortStringBuilder.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append((callListReportNuxtRequest.getSort().startsWith("-"))
                        ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        // The separator here is " ,", not ", ". Example: "uniquePersonnelCount"
                        // gives "UNIQUEPERSONCOUNTBYORGANIZATION ASC ,USERIDCOUNT ASC".
                        orderSortStringBuilder.append(" ,").append("USERIDCOUNT ").append((callListReportNuxtRequest.getSort().startsWith("-"))
                                ? "DESC" : "ASC");
                    }
                }
                break;

            case "avgDurationPerPerson":
                // The per-person average pairs AVGDURATIONPERSONNELMAIN with AVGDURATIONPERSONNEL,
                // using the same " ," separator as the case above.
                orderSortStringBuilder.append("AVGDURATIONPERSONNELMAIN ").append((callListReportNuxtRequest.getSort().startsWith("-"))
                        ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(" ,").append("AVGDURATIONPERSONNEL ").append((callListReportNuxtRequest.getSort().startsWith("-"))
                                ? "DESC" : "ASC");
                    }
                }
                break;
            default:
                // Sorting by a user-defined column whose header (without whitespace) matches the sort key
                if(callListReportNuxtRequest.getUserColumns()!=null) {
                    for(UserColumns userColumn:callListReportNuxtRequest.getUserColumns()){
                        // All whitespace is stripped from the header before it is compared, so a
                        // header "Cost Center" matches the sort key "CostCenter". The match is
                        // exact and case-sensitive. The header must also pass isColumnAlias,
                        // because the stripped text is appended verbatim as a column name.
                        if(userColumn.getHeader().replaceAll("\\s+","").equals(sort)
                                && isColumnAlias(userColumn.getHeader().replaceAll("\\s+",""))) {
                            // The direction words carry padding on both sides, for example
                            // "CostCenter DESC ".
                            orderSortStringBuilder.append(userColumn.getHeader().replaceAll("\\s+",""))
                                    .append((callListReportNuxtRequest.getSort().startsWith("-")) ? " DESC " : " ASC ");
                        }
                    }
                }else{
                    // With no user columns, the fallback is SITENAME ascending. The requested
                    // direction is ignored here.
                    orderSortStringBuilder.append(" SITENAME ").append("ASC ");
                }

                // Unlike the named cases, the default branch has no final else. Call-direction
                // details and unlisted details therefore get no tiebreak at all.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                }

                break;
        }
        return orderSortStringBuilder;
    }

    /**
     * Accepts one or more letters, digits, underscores, dollar signs or hash signs, where letters
     * and digits may be from any script via \p{L} and \p{N}. Text containing quotes, commas,
     * parentheses, dots, hyphens or spaces is rejected. Null and empty strings return false.
     */
    private static boolean isColumnAlias(String name) {
        return name != null && name.matches("[\\p{L}\\p{N}_$#]+");
    }

    /*Set order and sort end*/

    /*Construct Parameterized Constructors begin*/
    public DetailedSiteCallNuxtRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility, final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
        // This single constructor is the one Spring uses to supply all four collaborators.
        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }
    /*Construct Parameterized Constructors end*/
}
