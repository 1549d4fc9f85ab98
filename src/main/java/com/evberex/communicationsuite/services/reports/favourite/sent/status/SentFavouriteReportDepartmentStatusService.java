/*
 * Builds the department-level sent-favourite status report as a ReportResponse made of string
 * lists, with headers, column visibility, grand totals and per-department detail rows.
 * getDepartmentList reads the department rows and totals from the repository and resolves column
 * visibility from stored user options, falling back to a default. It groups consecutive rows that
 * share a dense rank into one department. Each department's named detail rows are sorted by
 * orderAndSortDetails on the requested column and direction before its "Other" row is appended
 * last. getExcelColumnFormat marks the eight count columns as integers for export.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.status;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportDepartmentStatusRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportDepartmentStatusService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@AllArgsConstructor
public class SentFavouriteReportDepartmentStatusService implements ISentFavouriteReportDepartmentStatusService {

    private HeaderUtility headerUtility;

    private SentReportsUtil sentReportsUtil;

    private IReportOptionsService reportOptionsService;

    private ISentFavouriteReportDepartmentStatusRepository sentFavouriteReportDepartmentStatusRepository;

    @Override
    public ReportResponse getDepartmentList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Named detail rows of the current department; sorted and moved into rowDetail when the
        // dense rank changes.
        var detailList = new ArrayList<ArrayList<String>>();
        var rowDetail = new ArrayList<ArrayList<ArrayList<String>>>();
        // Holds only the latest Other row of the current department; a later Other row in the same
        // department replaces it rather than being summed.
        var othersList = new ArrayList<String>();

        // The same sort keyword and column index are applied to every department's details.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();

        var sentFavouriteReportList = sentFavouriteReportDepartmentStatusRepository.getDepartmentReport(request);

        var total = sentFavouriteReportDepartmentStatusRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        var headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_STATUS_PERSON, bundle);
        // Headers are first built from the localized names and then passed through
        // closeHeaderWithCompanyDefault for this report id.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-status-department");
        JSONObject columnVisibility;
        // Stored visibility is kept only when it has one entry per header; a size mismatch or any
        // exception from the lookup falls back to getDefaultVisibility.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-status-department");
            if (columnVisibility.length() != headers.size())
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // p is the previous row's dense rank, empty before the first row so no flush happens then;
        // count detects the last row.
        String p = "";
        int count = 0;
        // Dense ranks passed to sentReportsUtil.visited to decide whether the department's summary
        // row still needs to be added.
        ArrayList<String> entities = new ArrayList<>();

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {

            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);

            if (!visited) {
                // Nine cells: the department name or "-", then the department totals in the same
                // order as the grand totals.
                entity.add(Objects.nonNull(sentFavouriteReport.getDepartmentName()) ? sentFavouriteReport.getDepartmentName() : "-");
                entity.add(sentFavouriteReport.getTotalPending().toString());
                entity.add(sentFavouriteReport.getTotalSending().toString());
                entity.add(sentFavouriteReport.getTotalTryAgainLater().toString());
                entity.add(sentFavouriteReport.getTotalSuccess().toString());
                entity.add(sentFavouriteReport.getTotalNoData().toString());
                entity.add(sentFavouriteReport.getTotalFileTooBig().toString());
                entity.add(sentFavouriteReport.getTotalError().toString());
                entity.add(sentFavouriteReport.getTotalRowTotal().toString());
                data.add(entity);

            }
            count++;

            // A null or "-2" report type becomes the sentinel "DIGER"; any other type is looked up
            // in the bundle by its export key.
            String reportType = (!Objects.isNull(sentFavouriteReport.getReportType()) && !sentFavouriteReport.getReportType().equalsIgnoreCase("-2")) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "DIGER";

            if (reportType.equals("DIGER")) {
                // With 7 distinct entities and a null row the offset defaults to 4, giving "Other
                // (3)"; with row 3 the offset is 2, giving "Other (5)".
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount().longValue() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(reportType);
            }

            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // A new dense rank starts a new department, so flush the collected details
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                // Sorting runs before the Other row is appended, so Other stays last whatever the
                // sort column.
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The label is rebuilt to recognize the Other row; only a match is set aside, and
            // every other row joins the sortable details.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                othersList = new ArrayList<>();
                othersList.addAll(detail);
            } else {
                detailList.add(detail);
            }

            p = sentFavouriteReport.getDenseRank().toString();

            // The last row has no following rank change, so the final department is sorted and
            // flushed here; an empty row list leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }

        // Built after the loop with the same nine-cell order as the summary and detail rows.
        var grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()
        ));

        var visibility = new ArrayList<Boolean>();

        for (int i = 0; i < headers.size(); i++) {
            // A header named "-" is always hidden; any other header takes the stored flag under
            // its index as a string, and Boolean.parseBoolean turns anything but "true" in any
            // case into false.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(String.valueOf(i)).toString()));
            }
        }

        // Receives the finished visibility list before it is set on the result.
        sentReportsUtil.setVisOnSendStatusForStatusColumnReports(request, headers, visibility);

        result.setReportTitle(bundle.getString("Favourite_sent_department_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(new ArrayList<>());
        // Filtered and total counts are the same value, taken from the totals query rather than
        // from the size of data.
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-status-department");
        // Keeps the first column, the department name, fixed on the left.
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Details are left unset only when row is exactly 0; null or any other value includes
        // them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date carries a " | " separator ahead of the end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Sorts one department's detail rows in place and returns the same list. Index 1 to 8 compares
     * that cell as an integer, so ascending puts "9" before "10", which a text compare would
     * reverse; any other index compares the label cell as text. The keyword "asc" in any case
     * sorts ascending, and any other keyword sorts descending through Collections.reverseOrder.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {

        // Columns 1-8 hold numeric counts; any other index sorts by the name column
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 1 -> {
                    Integer tmp = Integer.parseInt(o1.get(1));
                    return tmp.compareTo(Integer.parseInt(o2.get(1)));
                }
                case 2 -> {
                    Integer tmp = Integer.parseInt(o1.get(2));
                    return tmp.compareTo(Integer.parseInt(o2.get(2)));
                }
                case 3 -> {
                    Integer tmp = Integer.parseInt(o1.get(3));
                    return tmp.compareTo(Integer.parseInt(o2.get(3)));
                }
                case 4 -> {
                    Integer tmp = Integer.parseInt(o1.get(4));
                    return tmp.compareTo(Integer.parseInt(o2.get(4)));
                }
                case 5 -> {
                    Integer tmp = Integer.parseInt(o1.get(5));
                    return tmp.compareTo(Integer.parseInt(o2.get(5)));
                }
                case 6 -> {
                    Integer tmp = Integer.parseInt(o1.get(6));
                    return tmp.compareTo(Integer.parseInt(o2.get(6)));
                }
                case 7 -> {
                    Integer tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                }
                case 8 -> {
                    Integer tmp = Integer.parseInt(o1.get(8));
                    return tmp.compareTo(Integer.parseInt(o2.get(8)));
                }
            }
            return o1.get(0).compareTo(o2.get(0));
        };

        detailList.sort(order.equalsIgnoreCase("asc") ? comparator : Collections.reverseOrder(comparator));
        return detailList;
    }

    /**
     * Maps cells 1 to 8, the status counts and row total, to the integer export format; the
     * request is not read and cell 0, the label, has no entry.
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
