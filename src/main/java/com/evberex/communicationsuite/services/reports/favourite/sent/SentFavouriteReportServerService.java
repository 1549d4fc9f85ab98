/*
 * Builds the sent-favourite report broken down by server: one summary row per report plus nested
 * per-server sub rows, a grand-total row, column visibility, optional export charts, and Excel
 * cell formats. getServerList reads the stored visibility first, because whether the queue-time
 * column is shown is passed to both repository queries. It then walks the flat result list,
 * grouping rows by dense rank. Each group's sub rows are sorted, and any "Other" rows are
 * collapsed into a single trailing sub row. The private helpers visited, orderAndSortDetails and
 * combineOthers work only on the lists this walk builds; getExcelColumnFormat is independent and
 * only maps column positions to export formats.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.ISentFavouriteReportServerRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentFavoriteBarServerService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.ISentFavouriteReportServerService;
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
 * Spring service whose five dependencies are injected through the all-arguments constructor that
 * Lombok generates. Instances hold no per-request state, so all working lists are locals of
 * getServerList.
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportServerService implements ISentFavouriteReportServerService {

    private ISentFavouriteReportServerRepository sentFavouriteReportServerRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavoriteBarServerService iSentFavoriteBarServerService;

    @Override
    public ReportResponse getServerList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        ArrayList<String> entities = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Called before the request is passed to any repository or chart call, so each of them
        // sees the request after this helper has run.
        ReportHelper.setLengthWithTopParameter(request);
        JSONObject columnVisibility;
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>(); // sub row
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>(); // the list to be put as an  arraylist into the high level row
        ArrayList<ArrayList<String>> othersList = new ArrayList<>(); // others list
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        List<SentFavouriteReport> sentFavouriteReportList;
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SENT_FAVOURITE_REPORT_ORGANIZATION, bundle, request.getDurationType());
        // The same report id is used to look up saved column visibility below, so headers and
        // visibility refer to the same column layout.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-list-server");
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-list-server");
            // A saved layout whose size differs from the current header count is treated like a
            // lookup failure, so the catch block below replaces it with the default visibility for
            // headers.size() columns.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Adjusts the visibility using the request's send status; the constant 4 is passed through
        // unchanged.
        columnVisibility = sentReportsUtil.editVisibilityBySentStatus(columnVisibility, request.getSendStatus(), 4);

        ArrayList<Boolean> visibility = new ArrayList<>();
        // The stored JSON is keyed by the column position as a string ("0", "1", …). Any header
        // rendered as "-" is forced hidden whatever the stored setting says.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }
        // Column 1 is the queue-time column. Whether it is visible is passed to both queries, so
        // the row list and the totals are built the same way.
        Boolean isQueueTimeHidden = Boolean.FALSE.equals(visibility.get(1));
        sentFavouriteReportList = sentFavouriteReportServerRepository.getServerReport(request, isQueueTimeHidden);

        CountsOfSentFavouriteReport total = sentFavouriteReportServerRepository.getTotal(request, isQueueTimeHidden);
        // The returned count is used for both recordsTotal and recordsFiltered further down.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // p holds the dense rank of the previous row and starts empty, so the first row never
        // triggers a group flush. count tracks progress so the last row can flush the final group.
        String p = "";
        int count = 0;

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // visited also records the rank. Only the first row of each dense rank produces a
            // summary row; later rows of the same rank contribute sub rows only.
            if (!visited(sentFavouriteReport.getDenseRank().toString(), entities)) {
                entity.add(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-");
                entity.add(sentFavouriteReport.getQueueTime());
                String reportType;
                // A positive schedule type gives "<schedule label>, <export label>". Otherwise
                // only the export label is used. When the report type is null, the literal
                // "e-mail" is used instead of a bundle lookup.
                if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0)
                    reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType()))
                            .concat(", ").concat(Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
                else
                    reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";

                entity.add(reportType);
                // A null or zero duration shows "-". Any other value is formatted according to the
                // request's duration type and decimal digits.
                entity.add(Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals((long) 0) ? DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-");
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
            // Builds the sub row's first cell. A null server name gives "-". The organization name
            // "DIGER" gives the localized Other label with a count. Any other name is cut at its
            // last comma, and the remainder " ()" also gives "-".
            if (Objects.isNull(sentFavouriteReport.getServerName())) {
                detail.add("-"); // "Name for sub row"
            } else if (sentFavouriteReport.getOrganizationName().equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            else {
                String server = sentFavouriteReport.getOrganizationName().substring(0, sentFavouriteReport.getOrganizationName().lastIndexOf(","));
                detail.add(server.equals(" ()") ? "-" : server);
            }
            // The blank cells keep the sub row the same width as the summary row, so index 4
            // onward holds the same status counts as the headers.
            detail.add(""); // queue time
            detail.add(""); // report type
            detail.add(""); // sending duration
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            // When the rank changes, the previous group is closed before the current row is added:
            // its sub rows are sorted and the combined Other row is appended after the sort, so it
            // always stays last. The current detail then starts the fresh list.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula as above, so the rows produced by the
            // "DIGER" branch are routed to othersList rather than sorted with the named servers.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                othersList.add(detail);
            } else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();

            // The last row has no following rank change to close its group, so the same flush is
            // repeated here for the final group.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Grand total calculation
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                "",
                "",
                "",
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString()));

        // Marks column 1 (queue time) with the "daily" format.
        ArrayList<ColumnFormat> columns = new ArrayList<>();
        ColumnFormat daily = new ColumnFormat();
        daily.setColumn(1);
        daily.setFormat("daily");
        columns.add(daily);

        Map<String, Object> charts = new HashMap<>();
        // Charts are built only for exports by users whose showGraph is 1. Order column 0, 1 or 3
        // gives chart mode 0 (servers), column 2 gives mode 1 (e-mail type), and any other column
        // gives mode 2 (e-mail status). The same mode is passed to both the bar and pie calls.
        if (isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 1 && request.getOrderColumnIndex() != 3) {
                if (request.getOrderColumnIndex() == 2) {
                    BarReportResponse b = iSentFavoriteBarServerService.getBarChart(request, user, 1);
                    Map<String, Object> reportListServerPieChart = iSentFavoriteBarServerService.getPieChart(request, b, bundle, 1);
                    List<Object> pieChartList = new ArrayList<>();
                    pieChartList.add(reportListServerPieChart);
                    charts.put("pieChart", pieChartList);
                    charts.put("barChart", b);
                    charts.put("report_title", bundle.getString("Distribution_of_emailtype"));
                } else {
                    BarReportResponse b = iSentFavoriteBarServerService.getBarChart(request, user, 2);
                    Map<String, Object> reportListServerPieChart = iSentFavoriteBarServerService.getPieChart(request, b, bundle, 2);
                    List<Object> pieChartList = new ArrayList<>();
                    pieChartList.add(reportListServerPieChart);
                    charts.put("pieChart", pieChartList);
                    charts.put("barChart", b);
                    charts.put("report_title", bundle.getString("Distribution_of_emailstatus"));

                }
            } else {
                BarReportResponse b = iSentFavoriteBarServerService.getBarChart(request, user, 0);
                Map<String, Object> reportListServerPieChart = iSentFavoriteBarServerService.getPieChart(request, b, bundle, 0);
                List<Object> pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
                charts.put("barChart", b);
                charts.put("report_title", bundle.getString("Distribution_of_servers"));
            }
        }

        // An empty list replaces the chart map whenever there are no summary rows, or when no
        // chart was built.
        result.setChart((CollectionUtils.isEmpty(data) || charts.isEmpty()) ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Favourite_sent_server_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-list-server");
        result.setFixedColumnsLeft(1);
        // The grand-total row is sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Sub rows are omitted only when row is explicitly 0; a null row still includes them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || (Objects.isNull(request.getRow())))
            result.setRowDetail(new ArrayList<>(rowDetail));
        result.setFormatColumns(columns);
        // The start date carries a trailing " | " so it reads as a range when joined with the end
        // date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Collapses all Other sub rows of one group into a single row. Columns 4–10 are summed as
     * longs; for example, pending values 3 and 5 give 8. The label and blank cells are copied from
     * the first entry, so the list must be non-empty; both callers check this first.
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
        for (ArrayList<String> o : othersList) {
            pending += Long.parseLong(o.get(4));
            sending += Long.parseLong(o.get(5));
            reattempt += Long.parseLong(o.get(6));
            successful += Long.parseLong(o.get(7));
            noData += Long.parseLong(o.get(8));
            tooBig += Long.parseLong(o.get(9));
            error += Long.parseLong(o.get(10));

        }
        combinedOthersObj.add(othersList.get(0).get(0));
        combinedOthersObj.add(othersList.get(0).get(1));
        combinedOthersObj.add(othersList.get(0).get(2));
        combinedOthersObj.add(othersList.get(0).get(3));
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
     * Sorts one group's sub rows in place and returns the same list. Columns 1–3 compare as
     * strings, columns 4–10 are parsed as ints, and any other index sorts by the name in column 0.
     * Sub rows hold empty strings in columns 1–3, so sorting on those ties everywhere, and the
     * stable List.sort keeps the repository order.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 1:
                    return o1.get(1).compareTo(o2.get(1));
                case 2:
                    return o1.get(2).compareTo(o2.get(2));
                case 3:
                    return o1.get(3).compareTo(o2.get(3));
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
                case 9: {
                    Integer tmp = Integer.parseInt(o1.get(9));
                    return tmp.compareTo(Integer.parseInt(o2.get(9)));
                }
                case 10: {
                    Integer tmp = Integer.parseInt(o1.get(10));
                    return tmp.compareTo(Integer.parseInt(o2.get(10)));
                }
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };
        // Any order other than "asc" (ignoring case) reverses the comparator, so descending is the
        // default.
        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Returns true if entity was already recorded. Otherwise it appends entity and returns false,
     * so the first call for each rank returns false and every later call returns true. The lookup
     * is a linear scan of the list.
     */
    private Boolean visited(String entity, ArrayList<String> entities) {
        boolean b = false;
        if (entities.isEmpty()) {
            entities.add(entity);
            b = false;
        } else {
            for (String p : entities) {
                if (entity.equals(p)) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                entities.add(entity);
            }
        }
        return b;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.DATE_TIME.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        return excelFormat;
    }
}
