/*
 * Builds the company-level sent-favourite report from repository rows, using one summary row per
 * company and nested per-report detail rows. Rows that share a dense rank are grouped under the
 * same company. Each group's detail rows are sorted by the requested column, and any "Other" rows
 * are folded into a single row placed last. The method also derives column visibility from stored
 * user options, adds a redirect action that drills into the site-level report, and optionally
 * builds bar and pie charts. getExcelColumnFormat marks the eight count columns as integers for
 * export.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportCompanyListRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportCompanyListBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportCompanyListService;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor

public class SentFavouriteReportCompanyListService implements ISentFavouriteReportCompanyListService {

    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportCompanyListRepository sentFavouriteReportCompanyListRepository;
    private ISentReportCompanyListBarService sentReportCompanyListBarService;


    /**
     * The unchecked suppression covers the raw empty ArrayList passed to setChart when no chart is
     * produced.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ReportResponse getCompanyList(CallListReportRequest request, User user, boolean isExport) {

        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ReportHelper.setLengthWithTopParameter(request);

        // data holds one summary row per company. detailList collects the current company's detail
        // rows, rowDetail holds one finished detail list per company in encounter order, and
        // othersList gathers the current company's "Other" rows until its group closes.
        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<ArrayList<ArrayList<String>>>();
        ArrayList<ArrayList<String>> othersList = new ArrayList<ArrayList<String>>();

        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportCompanyListRepository.getCompanyReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportCompanyListRepository.getTotal(request);
        // The same totalCount is later reported as both recordsFiltered and recordsTotal.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_STATUS_PERSON, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-list-company");

        // Stored visibility is used only when it has exactly one entry per header. A size mismatch
        // or any exception while reading it falls back to the default visibility for that header
        // count.
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-list-company");
            if (columnVisibility.length() != headers.size()) {
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // p holds the previous row's dense rank, and the empty string means no row has been
        // handled yet. count tracks processed rows so the last row can be detected. entities is
        // passed to sentReportsUtil.visited with each row's dense rank.
        String p = "";
        int count = 0;
        ArrayList<String> entities = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // Each repository row carries both company-wide totals (getTotal*) and per-report
            // values. A summary row is added only when visited reports the dense rank as new, so
            // repeated rows of one company add detail rows only.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);

            if (!visited) {
                entity.add(Objects.nonNull(sentFavouriteReport.getCompanyName()) ? sentFavouriteReport.getCompanyName() : "-");
                entity.add(sentFavouriteReport.getTotalPending().toString());
                entity.add(sentFavouriteReport.getTotalSending().toString());
                entity.add(sentFavouriteReport.getTotalTryAgainLater().toString());
                entity.add(sentFavouriteReport.getTotalSuccess().toString());
                entity.add(sentFavouriteReport.getTotalNoData().toString());
                entity.add(sentFavouriteReport.getTotalFileTooBig().toString());
                entity.add(sentFavouriteReport.getTotalError().toString());
                entity.add(sentFavouriteReport.getTotalRowTotal().toString());

                data.add(entity);


                // actionValues is appended in step with data, so each entry's company name and id
                // line up with the summary row at the same index.
                Map<String, Map<String, String>> action = new HashMap<>();
                Map<String, String> actionCompany = new HashMap<>();
                actionCompany.put("text", Objects.nonNull(sentFavouriteReport.getCompanyName()) ? sentFavouriteReport.getCompanyName() : "-");
                actionCompany.put("value", String.valueOf(sentFavouriteReport.getCompanyId()));

                action.put("company", actionCompany);

                actionValues.add(action);
            }

            count++;

            // An empty report name shows "-". scheduledReportId -2 marks an aggregated row,
            // labelled "Other (n)" where n is the distinct entity count minus (row - 1), or minus
            // 4 when row is null. For example, 12 entities with row 5 gives 12 - 4 = 8, so the
            // label is "Other (8)".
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

            // A change of dense rank closes the previous company's group. Its details are sorted
            // first, and the combined Other row is appended after sorting, so it always ends up
            // last. Then the group is stored in rowDetail and the buffers are reset.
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

            // The label is rebuilt with the same formula as above, so rows labelled in the -2
            // branch match here. They go to othersList to be merged, and all other rows join the
            // sortable detailList.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                othersList.add(detail);
            } else {
                detailList.add(detail);
            }

            // p is updated only after the group check, so that check always compares against the
            // preceding row.
            p = sentFavouriteReport.getDenseRank().toString();

            // No later rank change can close the final company's group, so the last row closes it
            // here. An empty result never enters the loop and leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }


        // Grand totals come from the separate totals query rather than from summing the listed
        // rows. They are returned only when no top limit is set.
        ArrayList<String> grandTotals = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Overall_total"),
                        total.getPendingCount().toString(),
                        total.getSendingCount().toString(),
                        total.getTryAgainLaterCount().toString(),
                        total.getSuccessCount().toString(),
                        total.getNoDataCount().toString(),
                        total.getFileTooBigCount().toString(),
                        total.getErrorCount().toString(),
                        total.getTotalCount().toString()
                )
        );


        // Headers equal to "-" are always hidden. Every other column reads its flag from the JSON
        // under its index as a string key, such as "0" or "1".
        ArrayList<Boolean> visibility = new ArrayList<Boolean>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        sentReportsUtil.setVisOnSendStatusForStatusColumnReports(request, headers, visibility);

        // A single redirect action targets the site-level report. Its values list matches data row
        // by row, so the client can pick the company that was clicked.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("favourite-sent-list-site");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "favourite-sent-list-company", 0));
        routeDetail.setValues(actionValues);

        actions.add(routeDetail);

        Map<String, Object> charts = new HashMap<>();

        // Charts are built only outside export and only when the user's showGraph is exactly 1. An
        // order column index of 0 selects chart mode 0, and any other index selects mode 1. The
        // same mode is passed to both the bar chart and the pie chart built from it.
        if (!isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {
            if (request.getOrderColumnIndex() == 0) {
                charts.put("report_title", bundle.getString("Sent_rep_list_company_chart"));
                BarReportResponse barChart = sentReportCompanyListBarService.getBarChart(request, user, 0);
                charts.put("barChart", barChart);

                Map<String, Object> reportListServerPieChart = sentReportCompanyListBarService.getPieChart(barChart, bundle, 0);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
            } else {
                charts.put("report_title", bundle.getString("Favourite_sent_status_person_title"));
                BarReportResponse barChart = sentReportCompanyListBarService.getBarChart(request, user, 1);
                charts.put("barChart", barChart);

                Map<String, Object> reportListServerPieChart = sentReportCompanyListBarService.getPieChart(barChart, bundle, 1);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
            }
        }

        // The chart map is returned only when there is data and charts were built. Otherwise an
        // empty list is returned in its place.
        result.setChart(!CollectionUtils.isEmpty(data) && !charts.isEmpty() ? charts : new ArrayList());
        result.setReportTitle(bundle.getString("Favourite_sent_company_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-list-company");
        // One fixed left column keeps the company name in view.
        result.setFixedColumnsLeft(1);
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // The condition reduces to "row is null or row is not 0", so a row value of 0 suppresses
        // the nested details.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date gets a " | " suffix so that the start and end dates read as a range when
        // shown together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Merges all "Other" rows of one company into a single row labelled with the first row's
     * label. It assumes othersList is non-empty, and both callers check this. Columns 1 to 7 are
     * summed as longs, and the total is recomputed as the sum of those seven rather than read from
     * column 8. For example, rows with pending 2 and 3 and error 1 and 0 (other counts zero) give
     * pending 5, error 1 and total 6.
     */
    private ArrayList<String> combineOthers(ArrayList<ArrayList<String>> othersList) {
        ArrayList<String> combinedOthersObj = new ArrayList<>();
        long pending = 0, sending = 0, reattempt = 0, successful = 0, noData = 0, tooBig = 0, error = 0, total = 0;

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
     * Sorts detailList in place and returns the same list. Index values 1 to 8 compare that column
     * numerically via Integer.parseInt. Any other index, including 0, compares the label in column
     * 0 as text.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 1: {
                    Integer tmp = Integer.parseInt(o1.get(1));
                    return tmp.compareTo(Integer.parseInt(o2.get(1)));
                }
                case 2: {
                    Integer tmp = Integer.parseInt(o1.get(2));
                    return tmp.compareTo(Integer.parseInt(o2.get(2)));
                }
                case 3: {
                    Integer tmp = Integer.parseInt(o1.get(3));
                    return tmp.compareTo(Integer.parseInt(o2.get(3)));
                }
                case 4: {
                    Integer tmp = Integer.parseInt(o1.get(4));
                    return tmp.compareTo(Integer.parseInt(o2.get(4)));
                }
                case 5: {
                    Integer tmp = Integer.parseInt(o1.get(5));
                    return tmp.compareTo(Integer.parseInt(o2.get(5)));
                }
                case 6: {
                    Integer tmp = Integer.parseInt(o1.get(6));
                    return tmp.compareTo(Integer.parseInt(o2.get(6)));
                }
                case 7: {
                    Integer tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                }
                case 8: {
                    Integer tmp = Integer.parseInt(o1.get(8));
                    return tmp.compareTo(Integer.parseInt(o2.get(8)));
                }
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };

        // Only "asc", ignoring case, sorts ascending. Any other keyword, such as "desc", reverses
        // the comparator.
        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Columns 1 to 8 hold counts and are formatted as integers. Column 0, the text label, has no
     * map entry.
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
}
