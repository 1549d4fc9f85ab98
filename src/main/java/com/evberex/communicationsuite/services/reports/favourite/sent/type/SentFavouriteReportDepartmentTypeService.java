/*
 * Builds the department-by-type sent favourites report in the table shape of ReportResponse, plus
 * the Excel cell formats for its export. getDepartmentList reads the per-status rows and the
 * overall counts, resolves headers and saved column visibility, and groups rows by dense rank into
 * one detail list per department. Each group is sorted by orderAndSortDetails on the requested
 * column and direction before its Other line is appended, so that line stays last regardless of
 * the sort. Totals, visibility flags and dates are then copied onto the response.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.type;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportDepartmentTypeRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportDepartmentTypeService;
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

@Service
@AllArgsConstructor
public class SentFavouriteReportDepartmentTypeService implements ISentFavouriteReportDepartmentTypeService {
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportDepartmentTypeRepository sentFavouriteReportDepartmentTypeRepository;

    @Override
    public ReportResponse getDepartmentList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        // All labels, the header names and the Other label come from the messages bundle in the
        // user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> othersList = new ArrayList<>();

        // Sort direction and column for the detail lines of each group, passed unchanged to
        // orderAndSortDetails at every group close.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportDepartmentTypeRepository.getDepartmentReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportDepartmentTypeRepository.getTotal(request);
        // Record count used for both filtered and total counts, derived by ReportHelper from the
        // row count and the request's top setting.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        // Header names are localized from the shared header constant, then completed with the
        // company defaults stored for this report id.
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_TYPE_PERSON, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-type-department");

        JSONObject columnVisibility;

        // Saved visibility is used only when it has one entry per header; a size mismatch or any
        // exception from the lookup falls back to the default visibility for that many columns.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-type-department");

            if (columnVisibility.length() != headers.size()) {
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // An empty string means no row has been read yet, so the first row never closes a group.
        String previousRank = "";

        int count = 0;
        ArrayList<String> entities = new ArrayList<>();

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Dense ranks seen so far are kept in entities; when sentReportsUtil.visited reports
            // this rank as unseen, a department summary row of strings is added to data.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);

            if (!visited) {
                entity.add(Objects.nonNull(sentFavouriteReport.getDepartmentName()) ? sentFavouriteReport.getDepartmentName() : "-");
                entity.add(sentFavouriteReport.getTotalSystemAlarm().toString());
                entity.add(sentFavouriteReport.getTotalSystemNotification().toString());
                entity.add(sentFavouriteReport.getTotalMissedCallNotification().toString());
                entity.add(sentFavouriteReport.getTotalScheduled().toString());
                entity.add(sentFavouriteReport.getTotalExport().toString());
                entity.add(sentFavouriteReport.getTotalRowTotal().toString());

                data.add(entity);
            }

            count++;

            if (Objects.isNull(sentFavouriteReport.getStatus())) {
                detail.add("-");
            } else {
                // "DIGER" rows are shown under the localized "Other" label
                if ("DIGER".equals(sentFavouriteReport.getDepartmentName())) {
                    // The bracketed number is distinctEntityCount minus (row - 1), or minus 4 when
                    // row is null; e.g. 12 distinct entities with row 5 gives "Other (8)".
                    detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - ((Objects.nonNull(request.getRow())) ? request.getRow() - 1 : 4)) + ")");
                } else {
                    detail.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));
                }
            }

            detail.add(sentFavouriteReport.getSystemAlarm().toString());
            detail.add(sentFavouriteReport.getSystemNotification().toString());
            detail.add(sentFavouriteReport.getMissedCallNotification().toString());
            detail.add(sentFavouriteReport.getScheduled().toString());
            detail.add(sentFavouriteReport.getExport().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // A rank change closes the previous group: it is sorted first, then its Other line is
            // appended so the sort cannot move it, and the group goes into rowDetail.
            if (!previousRank.equals("")) {
                if (!sentFavouriteReport.getDenseRank().toString().equals(previousRank)) {
                    detailList = orderAndSortDetails(detailList, index, order);

                    if (!CollectionUtils.isEmpty(othersList)) {
                        detailList.add(othersList);
                        othersList = new ArrayList<>();
                    }

                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }

            // Other lines are not summed here: each one replaces othersList, so only the last
            // Other line of a group is kept.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - ((Objects.nonNull(request.getRow())) ? request.getRow() - 1 : 4)) + ")")) {
                othersList = new ArrayList<>();
                othersList.addAll(detail);
            } else {
                detailList.add(detail);
            }

            previousRank = sentFavouriteReport.getDenseRank().toString();

            // After the final row the open group is closed in the same order, since no later rank
            // change would do it; no rows leave data and rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);

                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }

                rowDetail.add(detailList);
            }
        }

        // Footer row: the localized label and the six totals, in the same order as the detail
        // columns.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getSystemAlarmCount().toString(),
                total.getSystemNotificationCount().toString(),
                total.getMissedCallNotificationCount().toString(),
                total.getScheduledCount().toString(),
                total.getExportCount().toString(),
                total.getTotalCount().toString())
        );

        // One flag per header: a "-" header is always hidden, and every other header reads the
        // saved flag stored under its index as a string key, e.g. "3" for the fourth column.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        result.setReportTitle(bundle.getString("Favourite_sent_department_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(new ArrayList<>());
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-type-department");
        // Keeps the first column fixed on the left; grand totals are sent only when top is not
        // set.
        result.setFixedColumnsLeft(1);
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);

        // Row details are omitted only when row is exactly 0.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }

        // The start date ends with " | " so that it reads as a range when shown before the end
        // date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Sorts a group's lines in place and returns the same list. Index 1 to 6 compares that count
     * column as an integer, and any other index compares the label text. Any order other than
     * "asc", ignoring case, reverses the comparator; e.g. index 6 with "desc" puts totals 2, 9, 5
     * in the order 9, 5, 2.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 1:
                    Integer tmp = Integer.parseInt(o1.get(1));
                    return tmp.compareTo(Integer.parseInt(o2.get(1)));
                case 2:
                    tmp = Integer.parseInt(o1.get(2));
                    return tmp.compareTo(Integer.parseInt(o2.get(2)));
                case 3:
                    tmp = Integer.parseInt(o1.get(3));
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
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };

        detailList.sort(!order.equalsIgnoreCase("asc") ?
                Collections.reverseOrder(comparator) :
                comparator);

        return detailList;
    }

    /**
     * Marks columns 1 to 8 as integer cells for export; column 0, the label, gets no entry.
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
