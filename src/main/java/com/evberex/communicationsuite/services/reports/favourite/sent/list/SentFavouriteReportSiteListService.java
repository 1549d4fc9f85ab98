/*
 * Builds the site-level view of the sent favourite report. Repository rows arrive with rows of the
 * same dense rank next to each other, and each run of equal rank is folded into one site summary
 * row plus a nested list of that site's per-report detail rows. Detail rows are sorted by the
 * requested column and direction, and the rows forming the "Other" bucket are merged into a single
 * row placed last in each group. The response also carries headers, column visibility, overall
 * totals, a redirect action to the department list, and optional bar and pie charts, while a
 * separate method supplies integer export formats for the count columns.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportSiteListRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportSiteListBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportSiteListService;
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

@Service
public class SentFavouriteReportSiteListService implements ISentFavouriteReportSiteListService {

    /**
     * These are set once by the constructor and hold no per-request state, so each call builds its
     * results in local variables.
     */
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportSiteListRepository sentFavouriteReportSiteListRepository;
    private ISentReportSiteListBarService sentReportSiteListBarService;

    /**
     * Fetches the rows and totals, builds the table and the row details in one pass, then
     * assembles the response; isExport only decides whether charts are computed.
     */
    @Override
    public ReportResponse getSiteList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before both repository calls, so they receive the request as adjusted from its top
        // parameter.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<ArrayList<String>> data = new ArrayList<>(); //Holds main-level data
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        // Holds one entry per site group, in the same order as data, and each entry is the list of
        // that site's detail rows.
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>(); //Holds row-details
        // Holds the current group's "Other" rows until the group is flushed, when they are merged
        // into one row.
        ArrayList<ArrayList<String>> othersList = new ArrayList<>();
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        // The loop depends on this list's order: rows sharing a dense rank must be adjacent,
        // because a group is closed as soon as the rank changes.
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportSiteListRepository.getSiteList(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportSiteListRepository.getTotal(request);
        // Both recordsTotal and recordsFiltered take this value.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_STATUS_PERSON, bundle);
        headers = headerUtility
                .closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-list-site");
        JSONObject columnVisibility;
        // Falls back to default visibility when the saved setting can't be read or has a different
        // length than headers, so the later lookup by column index finds an entry for each header.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-list-site");

            if (columnVisibility.length() != headers.size()) {
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Stays empty only before the first row, which is how the first iteration avoids flushing
        // a group that does not exist yet.
        String p = ""; //P means previous
        int count = 0;
        ArrayList<String> entities = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // Only when visited reports the rank as not yet seen does the row add a site summary
            // row and its action; other rows of the same rank contribute detail rows only.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);

            if (!visited) {
                // A null site name is shown as "-" both here and in the action text.
                entity.add((Objects.nonNull(sentFavouriteReport.getSiteName()))? sentFavouriteReport.getSiteName() : "-");
                entity.add(sentFavouriteReport.getTotalPending().toString());
                entity.add(sentFavouriteReport.getTotalSending().toString());
                entity.add(sentFavouriteReport.getTotalTryAgainLater().toString());
                entity.add(sentFavouriteReport.getTotalSuccess().toString());
                entity.add(sentFavouriteReport.getTotalNoData().toString());
                entity.add(sentFavouriteReport.getTotalFileTooBig().toString());
                entity.add(sentFavouriteReport.getTotalError().toString());
                entity.add(sentFavouriteReport.getTotalRowTotal().toString());
                data.add(entity);

                // Adds one action map per summary row, in the same order as data, carrying the
                // site name and id used by the redirect to the department list.
                Map<String, Map<String, String>> action = new HashMap<>();
                Map<String, String> actionSite = new HashMap<>();
                actionSite.put("text", (Objects.nonNull(sentFavouriteReport.getSiteName()))?sentFavouriteReport.getSiteName():"-");
                actionSite.put("value", String.valueOf(sentFavouriteReport.getSiteId()));
                action.put("site", actionSite);
                actionValues.add(action);
            }

            count += 1;
            // When the scheduled report id is -2, the label is "Other (n)", where n is the
            // distinct entity count minus (row - 1), or minus 4 when no row is given. For example,
            // a count of 12 with row 6 gives "Other (7)", and the same count with no row gives
            // "Other (8)".
            if (StringUtils.isEmpty(sentFavouriteReport.getReportName())) {
                detail.add("-");
            } else {
                if (sentFavouriteReport.getScheduledReportId().equals(-2L)) {
                    detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                            (Objects.nonNull(request.getRow())? (request.getRow() - 1) : 4)) + ")");
                } else {
                    detail.add(sentFavouriteReport.getReportName());
                }
            }
            // Detail rows take per-report counts, while the summary row takes the site totals, and
            // both keep the same nine-cell order.
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // When the rank changes, the previous group is sorted, its merged Other row is
            // appended after sorting so it stays last, and the group is stored before the current
            // row starts a new group.
            if (!p.equals("")) {
                if (!sentFavouriteReport.getDenseRank().toString().equals(p)) {
                    detailList = orderAndSortDetails(detailList, index, order);
                    if (!CollectionUtils.isEmpty(othersList)){
                        detailList.add(combineOthers(othersList));
                        othersList = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }

            // Matching the label computed above sends Other rows to othersList, which keeps them
            // out of the sort.
            if (detail.get(0).equals(bundle.getString("Other") + " (" +
                    (sentFavouriteReport.getDistinctEntityCount() -
                            (Objects.nonNull(request.getRow())? (request.getRow() - 1) : 4))+ ")")) {
                othersList.add(detail);
            } else {
                detailList.add(detail);
            }

            p = sentFavouriteReport.getDenseRank().toString();

            // The last row flushes the final group, because no later rank change will. An empty
            // repository list produces no groups at all.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)){
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Overall totals come from the separate totals query, not from summing the rows built
        // here.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()));

        // Columns headed "-" are always hidden; every other column reads its saved flag, keyed by
        // the column index as a string.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        // This is called after the base flags are built, so it works on the finished visibility
        // list.
        sentReportsUtil.setVisOnSendStatusForStatusColumnReports(request, headers,visibility);
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("favourite-sent-list-department");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "favourite-sent-list-site", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        Map<String, Object> charts = new HashMap<>();

        // Charts are built only for on-screen requests from users whose showGraph is 1. Ordering
        // by column 0 uses chart mode 0 and the site chart title, while any other column uses mode
        // 1.
        if (!isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {
            if(request.getOrderColumnIndex() == 0) {
                charts.put("report_title", bundle.getString("Sent_rep_list_site_chart"));
                BarReportResponse barChart = sentReportSiteListBarService.getBarChart(request, user, 0);
                charts.put("barChart", barChart);
                Map<String, Object> reportListServerPieChart = sentReportSiteListBarService.getPieChart(barChart, bundle, 0);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
            }
            else{
                charts.put("report_title", bundle.getString("Favourite_sent_status_person_title"));
                BarReportResponse barChart = sentReportSiteListBarService.getBarChart(request, user, 1);
                charts.put("barChart", barChart);
                Map<String, Object> reportListServerPieChart = sentReportSiteListBarService.getPieChart(barChart, bundle, 1);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
            }
        }


        // An empty list replaces the chart map when there are no rows or no charts were built.
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Favourite_sent_site_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-list-site");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when the request has no top value.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row details are omitted only when row is exactly 0; a null row still includes them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date carries a trailing " | " separator, and the end date has none.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Merges a group's Other rows into one row. Columns 1 to 7 are summed as longs, and the total
     * is recomputed from those sums rather than read from column 8; the label is taken from the
     * first row. For example, pending 2 and 3 with error 1 and 0, and other columns zero, give
     * pending 5, error 1 and total 6. The list must not be empty, and both callers check that
     * first.
     */
    private ArrayList<String> combineOthers(ArrayList<ArrayList<String>> othersList) {
        ArrayList<String> combinedOthersObj = new ArrayList<>();

        long pending = 0;
        long sending = 0;
        long reattempt = 0;
        long successful = 0;
        long noData = 0;
        long tooBig = 0;
        long error = 0;
        long total = 0;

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
     * Sorts the list in place and returns it. Index 0 compares labels as strings, indexes 1 to 8
     * parse the cells as int and compare numerically, and any other index falls to the string
     * comparison. Any order other than "asc", ignoring case, reverses the comparator and gives a
     * descending sort.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order){
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 0:
                default:
                    return o1.get(0).compareTo(o2.get(0));
                case 1:
                    Integer tmp1 = Integer.parseInt(o1.get(1));
                    return tmp1.compareTo(Integer.parseInt(o2.get(1)));
                case 2:
                    Integer tmp2 = Integer.parseInt(o1.get(2));
                    return tmp2.compareTo(Integer.parseInt(o2.get(2)));
                case 3:
                    Integer tmp3 = Integer.parseInt(o1.get(3));
                    return tmp3.compareTo(Integer.parseInt(o2.get(3)));
                case 4:
                    Integer tmp4 = Integer.parseInt(o1.get(4));
                    return tmp4.compareTo(Integer.parseInt(o2.get(4)));
                case 5:
                    Integer tmp5 = Integer.parseInt(o1.get(5));
                    return tmp5.compareTo(Integer.parseInt(o2.get(5)));
                case 6:
                    Integer tmp6 = Integer.parseInt(o1.get(6));
                    return tmp6.compareTo(Integer.parseInt(o2.get(6)));
                case 7:
                    Integer tmp7 = Integer.parseInt(o1.get(7));
                    return tmp7.compareTo(Integer.parseInt(o2.get(7)));
                case 8:
                    Integer tmp8 = Integer.parseInt(o1.get(8));
                    return tmp8.compareTo(Integer.parseInt(o2.get(8)));

            }

        };
        detailList.sort(
                (!order.equalsIgnoreCase("asc")) ? Collections.reverseOrder(
                        comparator) : comparator);
        return detailList;
    }

    /**
     * Marks columns 1 to 8, the count columns, as integer cells, and column 0 gets no entry. The
     * request is not read.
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
     * The single constructor receives all collaborators, so Spring injects them through it.
     */
    public SentFavouriteReportSiteListService(final HeaderUtility headerUtility,
                                              final SentReportsUtil sentReportsUtil,
                                              final IReportOptionsService reportOptionsService,
                                              final ISentFavouriteReportSiteListRepository sentFavouriteReportSiteListRepository,
                                              final ISentReportSiteListBarService sentReportSiteListBarService) {
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.reportOptionsService = reportOptionsService;
        this.sentFavouriteReportSiteListRepository = sentFavouriteReportSiteListRepository;
        this.sentReportSiteListBarService = sentReportSiteListBarService;
    }
}
