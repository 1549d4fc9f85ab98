/*
 * Builds the same site-grouped sent favourite report as a ReportResponse of string rows, with
 * headers, column visibility and dates for a table view. getSiteList reads rows and totals from
 * the repository. It emits one summary row per dense rank into data and groups each row's detail
 * line by rank into rowDetail. orderAndSortDetails sorts each group before its Other line is
 * appended, so that line stays last. getExcelColumnFormat separately supplies the Excel cell
 * formats.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.type;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeService;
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
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Lombok generates a constructor over the four fields below, and Spring uses it to inject them.
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportSiteTypeService implements ISentFavouriteReportSiteTypeService {

    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportSiteTypeRepository sentFavouriteReportSiteTypeRepository;

    @Override
    public ReportResponse getSiteList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        // The user's locale selects the "messages" bundle behind every label, title and header
        // below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before the repository calls, so they see the request as this helper leaves it.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> othersList = new ArrayList<>();
        // The sort keyword and column index apply to every detail group, not to the summary rows
        // in data.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportSiteTypeRepository.getSiteReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportSiteTypeRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Headers start from the SENT_FAVOURITE_REPORT_TYPE_PERSON header constant and are then
        // passed through closeHeaderWithCompanyDefault for this report id; their count sizes the
        // visibility list.
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_TYPE_PERSON, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-type-site");
        JSONObject columnVisibility;
        // Saved visibility is kept only when it has exactly one entry per header; a size mismatch
        // or any exception during the lookup falls back to getDefaultVisibility for the header
        // count.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-type-site");
            if(columnVisibility.length() != headers.size()){
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // previousRank starts empty so the first row never closes a group; count lets the loop
        // recognise its last row.
        String previousRank = "";
        int count = 0;
        ArrayList<String> entities = new ArrayList<>();
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Only a row whose rank sentReportsUtil.visited reports as not yet seen adds a
            // seven-column summary row, with "-" for a null site name.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);
            if (!visited) {
                entity.add(nonNull(sentFavouriteReport.getSiteName()) ? sentFavouriteReport.getSiteName() : "-");
                entity.add(sentFavouriteReport.getTotalSystemAlarm().toString());
                entity.add(sentFavouriteReport.getTotalSystemNotification().toString());
                entity.add(sentFavouriteReport.getTotalMissedCallNotification().toString());
                entity.add(sentFavouriteReport.getTotalScheduled().toString());
                entity.add(sentFavouriteReport.getTotalExport().toString());
                entity.add(sentFavouriteReport.getTotalRowTotal().toString());
                data.add(entity);
            }
            count++;

            if (isNull(sentFavouriteReport.getStatus())) {
                detail.add("-");
            } else if ("DIGER".equals(sentFavouriteReport.getSiteName())) {
                // The parenthesised count is distinctEntityCount minus (row − 1), or minus 4 when
                // row is null: 10 entities with row 3 give "Other (8)". A null status is tested
                // first, so such a DIGER row shows "-".
                detail.add(bundle.getString("Other") + " (" +
                        (sentFavouriteReport.getDistinctEntityCount() - ((nonNull(request.getRow())) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));
            }
            detail.add(sentFavouriteReport.getSystemAlarm().toString());
            detail.add(sentFavouriteReport.getSystemNotification().toString());
            detail.add(sentFavouriteReport.getMissedCallNotification().toString());
            detail.add(sentFavouriteReport.getScheduled().toString());
            detail.add(sentFavouriteReport.getExport().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());
            // On a rank change, the finished group is sorted, its Other line is appended after
            // sorting so that it stays last, and the group is pushed to rowDetail before the
            // current line starts a new one.
            if (!previousRank.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(previousRank)) {
                detailList = this.orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // Other lines are not summed here: each one replaces othersList, so only the last
            // Other line of a group is appended.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                    ((nonNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")")) {
                othersList = new ArrayList<>();
                othersList.addAll(detail);
            } else {
                detailList.add(detail);
            }
            previousRank = sentFavouriteReport.getDenseRank().toString();
            // After the last row, the open group is sorted and flushed the same way; an empty
            // repository result leaves data and rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = this.orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Overall totals row of the report
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getSystemAlarmCount().toString(),
                total.getSystemNotificationCount().toString(),
                total.getMissedCallNotificationCount().toString(),
                total.getScheduledCount().toString(),
                total.getExportCount().toString(),
                total.getTotalCount().toString()));
        // Headers shown as "-" are always hidden; every other column reads its flag from the JSON
        // under its index as a string, for example key "3" for the fourth header.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if(headers.get(i).equals("-")){
                visibility.add(false);
            }else{
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        result.setReportTitle(bundle.getString("Favourite_sent_site_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(new ArrayList<>());
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-type-site");
        // One fixed left column keeps the label column in place; draw is always 0, and both record
        // counts use totalCount.
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals((request.getTop() == null) ? grandTotals : null);
        result.setVisibility(visibility);
        // rowDetail is set only when row is null or non-zero, so row 0 omits it.
        if ((nonNull(request.getRow()) && request.getRow() != 0) ||
                isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date ends with " | " as a separator before the end date; both are formatted
        // for the user's locale.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Sorts one group's detail lines in place and returns the same list. Index 1 to 6 compares
     * that column as an int, and any other index compares the label text. Any order other than
     * "asc", ignoring case, reverses the comparator: index 6 with "desc" turns totals 3, 9, 5 into
     * 9, 5, 3.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index,
                                                             String order) {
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
                default: // name
                    return o1.get(0).compareTo(o2.get(0));
            }
        };
        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * The getExcelColumnFormat method takes a CallListReportRequest object as parameter
     * and it's returned a excel column format for excel file.
     *
     * @param request CallListReportRequest object
     * @return the excel column format for excel file.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Columns 1 through 8 are each marked as integer cells, and column 0, the label, gets no
        // entry.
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
