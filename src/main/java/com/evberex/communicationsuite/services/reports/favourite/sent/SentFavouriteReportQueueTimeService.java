/*
 * Builds the sent favourite report queue-time list: one summary row per distinct report, and under
 * each summary row a list of queue-time detail rows. It also builds headers, column visibility,
 * grand totals and optional bar and pie charts. Repository rows are walked in order and grouped by
 * dense rank. A summary row is emitted the first time a rank is seen, and detail rows are
 * collected until the rank changes or the list ends. At that point the group is sorted by
 * orderAndSortDetails, and its "DIGER" rows are merged by combineOthers into one trailing "Other"
 * row. This relies on rows with equal dense ranks arriving next to each other.
 * getExcelColumnFormat marks the seven counter columns as integers for export.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.ISentFavouriteReportQueueTimeRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentFavoriteBarDateService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.ISentFavouriteReportQueueTimeService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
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

/**
 * SentFavouriteReportQueueTimeService is a service implementation of {@link ISentFavouriteReportQueueTimeService}
 * building the sent favourite report queue time list and returns {@link ReportResponse}
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportQueueTimeService implements ISentFavouriteReportQueueTimeService {

    /**
     * Supplies both the per-row report data and the aggregate counts used for paging and grand
     * totals.
     */
    private ISentFavouriteReportQueueTimeRepository sentFavouriteReportQueueTimeRepository;
    /**
     * Source of the user's saved column visibility, and of the default visibility used when the
     * saved one cannot be used.
     */
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    /**
     * Adjusts the resolved column visibility according to the request's send status.
     */
    private SentReportsUtil sentReportsUtil;
    /**
     * Builds the bar chart and the pie chart derived from it, when charts are shown.
     */
    private ISentFavoriteBarDateService sentFavoriteBarDateService;

    /**
     * Builds the full response. When isExport is true, chart building is skipped; every other part
     * of the response is built the same way. All labels come from the "messages" bundle for the
     * user's locale, and a missing key throws MissingResourceException.
     */
    @Override
    public ReportResponse getQueueTimeList(final CallListReportRequest request, final User user, final boolean isExport) {

        final ReportResponse result = new ReportResponse();
        final List<SentFavouriteReport> sentFavouriteReportList;
        final ArrayList<String> entities = new ArrayList<>();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportHelper.setLengthWithTopParameter(request);
        Map<String, Object> reportListServerPieChart = new HashMap<>();
        final ArrayList<Object> pieChartList = new ArrayList<>();
        BarReportResponse b;
        final ActionRouteDetail route = new ActionRouteDetail();
        final ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        final ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> details = new ArrayList<>();
        ArrayList<ArrayList<String>> othersList = new ArrayList<>();

        // Holds one list of detail rows per dense-rank group, in the order the groups are closed,
        // so it lines up with data when ranks arrive grouped.
        final ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // An empty string means no group has started yet, so the first row never triggers a flush
        // of an empty group.
        String previousDenseRank;
        Long totalCount;

        final String order = request.getOrderSortKeyword();
        final Integer index = request.getOrderColumnIndex();

        sentFavouriteReportList = this.sentFavouriteReportQueueTimeRepository.getQueueTimeReport(request);
        CountsOfSentFavouriteReport total = this.sentFavouriteReportQueueTimeRepository.getTotal(request);
        // The same count is later used for both recordsFiltered and recordsTotal.
        totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        previousDenseRank = "";
        ArrayList<String> headers = this.headerUtility.prepareHeaderNames(Constants.Headers.SENT_FAVOURITE_REPORT_QUEUE_TIME, bundle, request.getDurationType());
        headers = this.headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-list-queue");

        // Counts every processed row, repeats included, so the last row can be detected and the
        // final group flushed.
        int count = 0;
        JSONObject columnVisibility;
        // The saved visibility is used only if it has exactly one entry per header. A size
        // mismatch, or any exception from the lookup, falls back to the default visibility for the
        // header count.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-list-queue");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }
        columnVisibility = this.sentReportsUtil.editVisibilityBySentStatus(columnVisibility, request.getSendStatus(), 3);

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {

            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // visited records the rank on first sight, so each report gets exactly one summary row
            // even though it has many queue-time rows.
            if (!visited(sentFavouriteReport.getDenseRank().toString(), entities)) {

                // Summary columns are name, schedule, type, then seven totals: ten columns,
                // matching the grand totals row.
                entity.add(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-");

                // The schedule text drops everything from the last colon. For example, "09:30:00"
                // becomes "09:30"; a value with no colon is kept whole.
                String scheduleTime = Objects.nonNull(sentFavouriteReport.getScheduleTime()) ? ReportHelper.removeMillis(sentFavouriteReport.getScheduleTime()) : "-";
                // Schedule type 1 renders weekly with translated day names, type 2 renders monthly
                // with the raw day list, and null or any other type renders "-". For example, days
                // "1,3" at "09:30:00" give the Weekly label, then "(Mon,Wed)" labels, then
                // "09:30".
                if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() == 1) {
                    entity.add(bundle.getString("Weekly").concat(" (").concat(getWeekDays(sentFavouriteReport.getScheduleDays(), bundle)).concat(") ").
                            concat(scheduleTime.contains(":") ? scheduleTime.substring(0, scheduleTime.lastIndexOf(":")) : scheduleTime));
                } else if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() == 2) {
                    entity.add(bundle.getString("Monthly").concat(" (").concat(sentFavouriteReport.getScheduleDays()).concat(") ").
                            concat(scheduleTime.contains(":") ? scheduleTime.substring(0, scheduleTime.lastIndexOf(":")) : scheduleTime));
                } else {
                    entity.add("-");
                }

                // A null report type falls back to the literal "e-mail", which is not looked up in
                // the bundle.
                String reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
                entity.add(reportType);
                entity.add(sentFavouriteReport.getTotalPending().toString());
                entity.add(sentFavouriteReport.getTotalSending().toString());
                entity.add(sentFavouriteReport.getTotalTryAgainLater().toString());
                entity.add(sentFavouriteReport.getTotalSuccess().toString());
                entity.add(sentFavouriteReport.getTotalNoData().toString());
                entity.add(sentFavouriteReport.getTotalFileTooBig().toString());
                entity.add(sentFavouriteReport.getTotalError().toString());

                data.add(entity);
            }

            count++;

            // The "DIGER" marker denotes the bucket of remaining entries. It is labelled Other
            // with a count of distinctEntityCount minus (row - 1), or minus 4 when row is null.
            // For example, 12 distinct entities with row 5 give "Other (8)".
            if(Objects.isNull(sentFavouriteReport.getQueueTime())){
                detail.add("-");
            }else if(sentFavouriteReport.getQueueTime().equals("DIGER")){
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            }else{
                detail.add(sentFavouriteReport.getQueueTime());
            }
            // A null or zero duration shows "-". For "DIGER" rows the raw number is kept
            // unformatted so combineOthers can parse it and take the maximum before formatting.
            // Other rows are formatted now using the request's duration type and precision.
            if (Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals(0L)) {
                if("DIGER".equals(sentFavouriteReport.getQueueTime())){
                    detail.add(sentFavouriteReport.getSendingDuration().toString());
                }else{
                    detail.add(DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(),request.getDurationType(),request.getDigitsAfterFloatPoint()));
                }
            } else {
                detail.add("-");
            }
            // Placeholder for column 2; combineOthers copies it from the first Other row.
            detail.add("");
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());

            // A rank change closes the previous group. Sorting happens before the merged Other row
            // is appended, so that row always stays last in its group.
            if (!previousDenseRank.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(previousDenseRank)) {
                details = orderAndSortDetails(details, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    details.add(combineOthers(othersList, request));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(details);
                details = new ArrayList<>();
            }

            // "Other" rows are collected separately and merged into one row per report
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                othersList.add(detail);
            } else {
                details.add(detail);
            }
            // Updated only after the flush check, so the check compares against the previous row's
            // rank.
            previousDenseRank = sentFavouriteReport.getDenseRank().toString();
            // The last row closes the final group. An empty repository list never enters the loop,
            // leaving data and rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                details = orderAndSortDetails(details, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    details.add(combineOthers(othersList, request));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(details);
            }
        }
        // Grand totals come from the repository aggregate, not from summing the rows shown, so
        // they cover all matching records.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "",
                "", total.getPendingCount().toString(), total.getSendingCount().toString(), total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(), total.getNoDataCount().toString(), total.getFileTooBigCount().toString(), total.getErrorCount().toString()));

        // A header of "-" is always hidden. Any other header reads its flag from the visibility
        // object under its index as a string key, such as "0" or "1".
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // Only column 0 gets an explicit format, "daily".
        final ArrayList<ColumnFormat> columns = new ArrayList<>();
        ColumnFormat daily = new ColumnFormat();
        daily.setColumn(0);
        daily.setFormat("daily");
        columns.add(daily);
        Map<String, Object> charts = new HashMap<>();

        // Charts are built only for on-screen views by users whose showGraph is 1. Sort column 0
        // or 1 selects chart mode 0, column 2 selects mode 1, and any other column selects mode 2,
        // each with its own title.
        if (!isExport) {

            if (Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {
                if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 1) {

                    b = sentFavoriteBarDateService.getBarChartListDate(request, user, 0);
                    reportListServerPieChart = sentFavoriteBarDateService.getPieChartListDate(request, b, bundle, 0);

                    pieChartList.add(reportListServerPieChart);

                    charts.put("pieChart", pieChartList);
                    charts.put("barChart", b);
                    charts.put("report_title", bundle.getString("Distribution_of_subjects"));


                } else if (request.getOrderColumnIndex() == 2) {
                    b = sentFavoriteBarDateService.getBarChartListDate(request, user, 1);
                    reportListServerPieChart = sentFavoriteBarDateService.getPieChartListDate(request, b, bundle, 1);

                    pieChartList.add(reportListServerPieChart);

                    charts.put("pieChart", pieChartList);
                    charts.put("barChart", b);
                    charts.put("report_title", bundle.getString("Distribution_of_emailtype"));

                } else {
                    b = sentFavoriteBarDateService.getBarChartListDate(request, user, 2);
                    reportListServerPieChart = sentFavoriteBarDateService.getPieChartListDate(request, b, bundle, 2);
                    pieChartList.add(reportListServerPieChart);

                    charts.put("pieChart", pieChartList);
                    charts.put("barChart", b);
                    charts.put("report_title", bundle.getString("Distribution_of_emailstatus"));
                }
            }
        }

        // The chart map is sent only when there are summary rows and charts were built; otherwise
        // an empty list is sent.
        result.setChart(!CollectionUtils.isEmpty(data) && !charts.isEmpty() ? charts : new ArrayList<>());

        result.setReportTitle(bundle.getString("Favourite_sent_queue_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-list-queue");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row details are omitted only when row is exactly 0; a null or non-zero row includes
        // them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        result.setFormatColumns(columns);

        // The start date carries a " | " suffix so that start and end dates display as one range.
        result.setStartDate((ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale()))) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }


    /**
     * Merges a group's Other rows into one row. The duration is the maximum of the raw values,
     * formatted afterwards, or "-" if all were missing or zero. The seven counters are summed, and
     * the label and column 2 come from the first row. For example, durations "120", "-" and "300"
     * give 300, and pending values 2 and 3 give 5. Callers only call it with a non-empty list,
     * since it reads get(0).
     */
    private ArrayList<String> combineOthers(final ArrayList<ArrayList<String>> othersList , final CallListReportRequest request) {
        final ArrayList<String> combinedOthersObj = new ArrayList<>();

        long sendingDuration = 0;
        long pending = 0;
        long sending = 0;
        long reattempt = 0;
        long successful = 0;
        long noData = 0;
        long tooBig = 0;
        long error = 0;

        for (ArrayList<String> o : othersList) {
            // "-" entries are skipped; any other non-numeric duration would throw
            // NumberFormatException from parseLong.
            if(Objects.nonNull(o.get(1)) && !o.get(1).equals("-")) {
                sendingDuration = Math.max(sendingDuration, Long.parseLong(o.get(1)));
            }
            // Columns 3 to 9 hold the counters written as plain numbers by getQueueTimeList, so
            // they parse directly.
            pending += Long.parseLong(o.get(3));
            sending += Long.parseLong(o.get(4));
            reattempt += Long.parseLong(o.get(5));
            successful += Long.parseLong(o.get(6));
            noData += Long.parseLong(o.get(7));
            tooBig += Long.parseLong(o.get(8));
            error += Long.parseLong(o.get(9));

        }
        combinedOthersObj.add(othersList.get(0).get(0));
        combinedOthersObj.add(sendingDuration == 0 ? "-" : DateTimeUtility.setDurationOfReports(sendingDuration,request.getDurationType(),request.getDigitsAfterFloatPoint()));
        combinedOthersObj.add(othersList.get(0).get(2));
        combinedOthersObj.add(String.valueOf(pending));
        combinedOthersObj.add(String.valueOf(sending));
        combinedOthersObj.add(String.valueOf(reattempt));
        combinedOthersObj.add(String.valueOf(successful));
        combinedOthersObj.add(String.valueOf(noData));
        combinedOthersObj.add(String.valueOf(tooBig));
        combinedOthersObj.add(String.valueOf(error));

        return combinedOthersObj;
    }

    /**
     * Maps export columns 3 to 9, the pending through error counters, to the integer cell format;
     * the same map is returned for every request.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(final CallListReportRequest request) {
        final HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        return excelFormat;
    }

    /**
     * Sorts the list in place and returns the same list. Index 1 and 2 compare as strings, 3 to 9
     * compare as parsed integers, and any other index, 0 included, compares column 0 as strings.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, final Integer index, final String order) {
        final Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 1:
                    return o1.get(1).compareTo(o2.get(1));
                case 2:
                    return o1.get(2).compareTo(o2.get(2));
                case 3:
                    Integer tmp = Integer.parseInt(o1.get(3));
                    return tmp.compareTo(Integer.parseInt(o2.get(3)));
                case 4:
                    tmp = Integer.parseInt(o1.get(4));
                    return tmp.compareTo(Integer.parseInt(o2.get(4)));
                case 5:
                    tmp = Integer.parseInt(o1.get(5));
                    return tmp.compareTo(Integer.parseInt(o2.get(5)));
                case 6:
                    tmp = Integer.parseInt(o1.get(6));
                    return tmp.compareTo(Integer.parseInt(o2.get(6)));
                case 7:
                    tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                case 8:
                    tmp = Integer.parseInt(o1.get(8));
                    return tmp.compareTo(Integer.parseInt(o2.get(8)));
                case 9:
                    tmp = Integer.parseInt(o1.get(9));
                    return tmp.compareTo(Integer.parseInt(o2.get(9)));
                default:
                    return o1.get(0).compareTo(o2.get(0));

            }

        };
        final List<ArrayList<String>> list = detailList;
        // Any order other than "asc" (ignoring case) sorts descending.
        list.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Returns whether the entity was already recorded, and records it when it was not. For
     * example, with ["1"], "2" returns false and adds "2", and a later "2" returns true. The scan
     * is linear in the number of ranks seen.
     */
    private Boolean visited(final String entity, final ArrayList<String> entities) {
        boolean b = false;
        if (entities.isEmpty()) {
            entities.add(entity);
            return false;
        }
        for (String p : entities) {
            if (entity.equals(p)) {
                b = true;
                break;
            }
        }
        if (!b) {
            entities.add(entity);
        }
        return b;
    }

    /**
     * Turns a comma-separated day list into translated short names joined by commas, trimming each
     * entry. "1" to "6" map to Mon through Sat; anything else, including "7", "0" or a blank, maps
     * to Sun. For example, "1, 3,7" gives Mon,Wed,Sun.
     */
    private String getWeekDays(String scheduledDays, ResourceBundle bundle) {
        StringBuilder sb = new StringBuilder();
        String[] days = scheduledDays.split(",");
        int i = 0;
        for (String s : days) {
            // Adds a comma before every entry except the first.
            if (i != 0 && i != days.length) {
                sb.append(",");
            }
            switch (s.trim()) {
                case "1":
                    sb.append(bundle.getString("Mon"));
                    break;
                case "2":
                    sb.append(bundle.getString("Tue"));
                    break;
                case "3":
                    sb.append(bundle.getString("Wed"));
                    break;
                case "4":
                    sb.append(bundle.getString("Thu"));
                    break;
                case "5":
                    sb.append(bundle.getString("Fri"));
                    break;
                case "6":
                    sb.append(bundle.getString("Sat"));
                    break;
                default:
                    sb.append(bundle.getString("Sun"));
                    break;
            }
            i++;
        }
        return sb.toString();
    }

}
