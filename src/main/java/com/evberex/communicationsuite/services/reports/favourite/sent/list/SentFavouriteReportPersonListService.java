/*
 * Builds the per-person table of sent favourite reports: one summary row per person with counts
 * for each send status, and under each person a sorted list of per-report rows in which the tail
 * rows are folded into one "Other" row. getPersonList reads the rows and grand totals from the
 * repository and walks the rows in order, grouping them by dense rank. At each group boundary it
 * calls orderAndSortDetails and combineOthers. It then attaches headers, column visibility, one
 * redirect action per person and optional charts. rearrangeName formats each person's label, and
 * getExcelColumnFormat tells the export which columns hold integers.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.list;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportPersonListRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportPersonListBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportPersonListService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose five collaborators arrive through the constructor; it keeps no state
 * between calls beyond those references.
 */
@Service
public class SentFavouriteReportPersonListService implements ISentFavouriteReportPersonListService {

    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    /**
     * Source of both the per-report rows and the overall counts used for the totals row and the
     * record count.
     */
    private ISentFavouriteReportPersonListRepository sentFavouriteReportPersonListRepository;
    /**
     * Only consulted when charts are wanted, that is for a non-export call by a user whose
     * showGraph is 1.
     */
    private ISentReportPersonListBarService sentReportPersonListBarService;

    /**
     * Row columns are: label, pending, sending, try again later, success, no data, file too big,
     * error, row total. Detail rows use the same nine positions, so sorting and combining can
     * address them by index.
     */
    @Override
    public ReportResponse getPersonList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        // The user's locale picks the messages bundle that supplies header names, the "Other" and
        // "Overall_total" labels and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before the repository calls, which receive this same request object.
        ReportHelper.setLengthWithTopParameter(request);

        // data holds one summary row per person, detailList the detail rows of the person being
        // read, rowDetail the finished per-person groups, and othersList that person's "Other"
        // rows until they are merged.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<ArrayList<String>> othersList = new ArrayList<>();

        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportPersonListRepository.getPersonReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportPersonListRepository.getTotal(request);

        // The record count is derived from both the repository row count and the request's top
        // value, and is reported as both filtered and total records.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_STATUS_PERSON, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-list-person");

        JSONObject columnVisibility;
        // Stored visibility is kept only when it has one entry per header. A size mismatch or any
        // exception while reading it falls back to the default visibility for that many columns.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-list-person");
            if (columnVisibility.length() != headers.size())
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // p is the previous row's dense rank as text, and "" means no row has been read yet. count
        // counts rows read so far, so the loop can tell when it reaches the last row.
        String p = "";
        int count = 0;
        ArrayList<String> entities = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // The dense rank identifies the person. The entities list is passed along with it on
            // every row, and a summary row and action are added only when visited returns false.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);
            if (!visited) {
                // A person without a user name is shown as "-". Otherwise the label may carry the
                // record number and title, depending on the request flags.
                entity.add(Objects.nonNull(sentFavouriteReport.getUserName()) ? rearrangeName(request, sentFavouriteReport) : "-");
                entity.add(sentFavouriteReport.getTotalPending().toString());
                entity.add(sentFavouriteReport.getTotalSending().toString());
                entity.add(sentFavouriteReport.getTotalTryAgainLater().toString());
                entity.add(sentFavouriteReport.getTotalSuccess().toString());
                entity.add(sentFavouriteReport.getTotalNoData().toString());
                entity.add(sentFavouriteReport.getTotalFileTooBig().toString());
                entity.add(sentFavouriteReport.getTotalError().toString());
                entity.add(sentFavouriteReport.getTotalRowTotal().toString());
                data.add(entity);

                // Each action entry pairs the display text with the user id. It is added in the
                // same branch as the summary row, so actionValues stays index-aligned with data.
                Map<String, Map<String, String>> action = new HashMap<>();
                Map<String, String> actionUser = new HashMap<>();
                actionUser.put("text", Objects.nonNull(sentFavouriteReport.getUserName()) ? rearrangeName(request, sentFavouriteReport) : "-");
                actionUser.put("value", String.valueOf(sentFavouriteReport.getUserId()));
                action.put("user", actionUser);
                actionValues.add(action);
            }

            count++;
            // An empty report name gives "-". A scheduled report id of -2 marks the aggregated
            // remainder row. Example for that row: with distinctEntityCount 12 and row 6 the label
            // is "Other (7)", since 12 - (6 - 1) = 7; with row null it is "Other (8)", since 12 -
            // 4 = 8.
            if (StringUtils.isEmpty(sentFavouriteReport.getReportName())) {
                detail.add("-");
            } else if (sentFavouriteReport.getScheduledReportId().equals(-2L)) {
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentFavouriteReport.getReportName());
            }

            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // A change of dense rank closes the previous person's group. That group is sorted, has
            // its merged "Other" row appended last, and is pushed to rowDetail. Rows of one person
            // must therefore arrive contiguously, or that person's details split into several
            // groups.
            if (!p.equals("")) {
                if (!sentFavouriteReport.getDenseRank().toString().equals(p)) {
                    detailList = orderAndSortDetails(detailList, index, order);
                    if (!CollectionUtils.isEmpty(othersList)) {
                        detailList.add(combineOthers(othersList));
                        othersList = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }

            // The same label is rebuilt here to route the row. Rows whose label matches go to
            // othersList, so they are kept out of the sort and end up at the bottom of the group.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                othersList.add(detail);
            } else {
                detailList.add(detail);
            }

            // Updated after the boundary check, so the check always compares against the rank of
            // the row before.
            p = sentFavouriteReport.getDenseRank().toString();

            // The last row has no following rank change, so its group is flushed here. An empty
            // repository result never enters the loop, which leaves data and rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                // last iteration
                detailList = orderAndSortDetails(detailList, index, order);

                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Totals come from the repository's aggregate, not from summing the rows on this page.
        // They are returned only when no top limit is set.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()
        ));

        // Headers shown as "-" are always hidden. The other columns read their flag by string
        // index, for example key "3" for the fourth header.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // Receives the request, headers and visibility list after visibility is fully built.
        sentReportsUtil.setVisOnSendStatusForStatusColumnReports(request, headers, visibility);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // A single redirect action to the all-reports view. Its per-row values are the user
        // text/value pairs gathered in the loop, and its column comes from the user's stored order
        // column for this report, with 0 as the default argument.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("favourite-sent-list-all");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "favourite-sent-list-person", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        Map<String, Object> charts = new HashMap<>();

        // Sorting by the first column (index 0) requests chart mode 0 with the list-person chart
        // title. Any other sort column requests mode 1 with the status title. In both modes the
        // pie chart is derived from the bar chart just fetched.
        if (!isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {
            if (request.getOrderColumnIndex() == 0) {
                charts.put("report_title", bundle.getString("Sent_rep_list_person_chart"));
                BarReportResponse barChart = sentReportPersonListBarService.getBarChart(request, user, 0);
                charts.put("barChart", barChart);
                Map<String, Object> reportListServerPieChart = sentReportPersonListBarService.getPieChart(barChart, bundle, 0);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
            } else {
                charts.put("report_title", bundle.getString("Favourite_sent_status_person_title"));
                BarReportResponse barChart = sentReportPersonListBarService.getBarChart(request, user, 1);
                charts.put("barChart", barChart);
                Map<String, Object> reportListServerPieChart = sentReportPersonListBarService.getPieChart(barChart, bundle, 1);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
            }
        }
        // No rows or no charts yields an empty list instead of a map, so exports and users without
        // graphs get no chart payload.
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);

        result.setReportTitle(bundle.getString("Favourite_sent_person_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-list-person");
        result.setFixedColumnsLeft(1);
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row details are attached unless row is explicitly 0. A null row still attaches them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The " | " suffix lets the start and end dates be shown together as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Precondition: othersList is non-empty, because the label is taken from its first row. Both
     * callers check this. Columns 1 to 7 are summed as longs, and the total is recomputed from
     * those sums rather than from column 8. Example: pending 2 and 3 with error 1 and 0 gives
     * pending 5, error 1, total 6. A non-numeric cell throws NumberFormatException.
     */
    private ArrayList<String> combineOthers(ArrayList<ArrayList<String>> othersList) {
        ArrayList<String> combinedOthersObj = new ArrayList<>();
        long pending = 0L;
        long sending = 0L;
        long reattempt = 0L;
        long successful = 0L;
        long noData = 0L;
        long tooBig = 0L;
        long error = 0L;
        long total = 0L;
        for (ArrayList<String> o : othersList) {
            pending += Long.parseLong(o.get(1));
            sending += Long.parseLong(o.get(2));
            reattempt += Long.parseLong(o.get(3));
            successful += Long.parseLong(o.get(4));
            noData += Long.parseLong(o.get(5));
            tooBig += Long.parseLong(o.get(6));
            error += Long.parseLong(o.get(7));
        }
        total += pending;
        total += sending;
        total += reattempt;
        total += successful;
        total += noData;
        total += tooBig;
        total += error;

        combinedOthersObj.add(othersList.get(0).get(0));
        combinedOthersObj.add(String.valueOf(pending));
        combinedOthersObj.add(String.valueOf(sending));
        combinedOthersObj.add(String.valueOf(reattempt));
        combinedOthersObj.add(String.valueOf(successful));
        combinedOthersObj.add(String.valueOf(noData));
        combinedOthersObj.add(String.valueOf(tooBig));
        combinedOthersObj.add(String.valueOf(error));
        combinedOthersObj.add(String.valueOf(total));
        return combinedOthersObj;
    }

    /**
     * Sorts the list in place and returns the same list. Index 1 to 8 compares that column as
     * integers; any other index compares the label text. Any order other than "asc", ignoring
     * case, reverses the comparator. Example: index 4 descending orders success counts 3, 10, 7 as
     * 10, 7, 3.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 1:
                    Integer tmp1 = Integer.parseInt(o1.get(1));
                    return tmp1.compareTo(Integer.parseInt(o2.get(1)));
                case 2:
                    Integer tmp2 = Integer.parseInt(o1.get(2));
                    return (tmp2.compareTo(Integer.parseInt(o2.get(2))));
                case 3:
                    Integer tmp3 = Integer.parseInt(o1.get(3));
                    return (tmp3.compareTo(Integer.parseInt(o2.get(3))));
                case 4:
                    Integer tmp4 = Integer.parseInt(o1.get(4));
                    return (tmp4.compareTo(Integer.parseInt(o2.get(4))));
                case 5:
                    Integer tmp5 = Integer.parseInt(o1.get(5));
                    return (tmp5.compareTo(Integer.parseInt(o2.get(5))));
                case 6:
                    Integer tmp6 = Integer.parseInt(o1.get(6));
                    return (tmp6.compareTo(Integer.parseInt(o2.get(6))));
                case 7:
                    Integer tmp7 = Integer.parseInt(o1.get(7));
                    return (tmp7.compareTo(Integer.parseInt(o2.get(7))));
                case 8:
                    Integer tmp8 = Integer.parseInt(o1.get(8));
                    return (tmp8.compareTo(Integer.parseInt(o2.get(8))));
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };
        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * With both show flags set, the record number and title are joined as "U (42 - T)" for user
     * name U, record 42 and title T, or just one of them appears if the other is empty. With only
     * one flag set, only that value is appended, and only when non-empty. Otherwise the bare user
     * name is returned.
     */
    private String rearrangeName(CallListReportRequest request, SentFavouriteReport entity) {
        if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
            if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getUserName()
                        .concat(" (")
                        .concat(entity.getRecordNo())
                        .concat(" - ")
                        .concat(entity.getTitle())
                        .concat(")");
            } else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getUserName()
                        .concat(" (")
                        .concat(entity.getTitle())
                        .concat(")");
            } else if (StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getUserName()
                        .concat(" (")
                        .concat(entity.getRecordNo())
                        .concat(")");
            } else {
                return entity.getUserName();
            }
        } else if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && !StringUtils.isEmpty(entity.getRecordNo())) {
            return entity.getUserName()
                    .concat(" (")
                    .concat(entity.getRecordNo())
                    .concat(")");
        } else if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle())) {
            return entity.getUserName()
                    .concat(" (")
                    .concat(entity.getTitle())
                    .concat(")");
        }
        return entity.getUserName();
    }

    /**
     * Columns 1 to 8 (the status counts and total) are exported as integers. Column 0, the label,
     * has no entry, and the request is not read.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        return excelFormat;
    }

    /**
     * Constructor injection sets all five collaborators once; no setters exist.
     */
    public SentFavouriteReportPersonListService(final HeaderUtility headerUtility, final SentReportsUtil sentReportsUtil, final IReportOptionsService reportOptionsService, final ISentFavouriteReportPersonListRepository sentFavouriteReportPersonListRepository, final ISentReportPersonListBarService sentReportPersonListBarService) {
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.reportOptionsService = reportOptionsService;
        this.sentFavouriteReportPersonListRepository = sentFavouriteReportPersonListRepository;
        this.sentReportPersonListBarService = sentReportPersonListBarService;
    }
}
