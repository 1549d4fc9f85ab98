/*
 * Builds the table-style version of the company-by-type sent favourite report as a ReportResponse
 * of string rows. getCompanyList reads the company rows and grand totals from the repository,
 * resolves localized headers and the user's saved column visibility, then walks the rows grouped
 * by dense rank. Each company yields one summary row in data and a list of per-status lines in
 * rowDetail, sorted by orderAndSortDetails with its "Other" line placed last. getExcelColumnFormat
 * supplies the integer cell formats used for export.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.type;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportCompanyTypeRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportCompanyTypeService;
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

@Service
public class SentFavouriteReportCompanyTypeService implements ISentFavouriteReportCompanyTypeService {
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportCompanyTypeRepository sentFavouriteReportCompanyTypeRepository;

    @Override
    public ReportResponse getCompanyList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> othersList = new ArrayList<>();
        // The sort direction and column index taken here apply to the detail lines of every
        // company.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportCompanyTypeRepository.getCompanyReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportCompanyTypeRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_TYPE_PERSON, bundle);
        // Headers start from the shared header list and are then adjusted by
        // closeHeaderWithCompanyDefault for this user and report id; any header that ends up as
        // "-" is hidden further down.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),"favourite-sent-type-company");
        JSONObject columnVisibility;
        // Saved visibility is used only when it has one entry per header; a length mismatch or any
        // exception from the lookup falls back to default visibility for the header count.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-type-company");
            if (columnVisibility.length() != headers.size()) {
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // p holds the previous row's dense rank; the empty start value means no group is open yet.
        String p = "";
        int count = 0;
        ArrayList<String> entities = new ArrayList<>();
        // Rows of one company must arrive consecutively: a change in dense rank closes the open
        // group. For ranks 1, 1, 2 the third row closes rank 1 and the last-row check closes rank
        // 2.
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Only the first row of each dense rank produces a summary row; totals on later rows
            // of that rank are not read.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);
            if (!visited) {
                entity.add(Objects.nonNull(sentFavouriteReport.getCompanyName()) ? sentFavouriteReport.getCompanyName() : "-");
                entity.add(sentFavouriteReport.getTotalSystemAlarm().toString());
                entity.add(sentFavouriteReport.getTotalSystemNotification().toString());
                entity.add(sentFavouriteReport.getTotalMissedCallNotification().toString());
                entity.add(sentFavouriteReport.getTotalScheduled().toString());
                entity.add(sentFavouriteReport.getTotalExport().toString());
                entity.add(sentFavouriteReport.getTotalRowTotal().toString());
                data.add(entity);
            }
            count++;
            // The first detail cell is the row label: "-" for a null status, the localized Other
            // label for "DIGER" rows, else the status name. With distinctEntityCount 12 and no row
            // value, 4 is subtracted, giving "Other (8)"; with row 3 it subtracts 2, giving "Other
            // (10)".
            if (Objects.isNull(sentFavouriteReport.getStatus())) {
                detail.add("-");
            } else if ("DIGER".equals(sentFavouriteReport.getCompanyName())) {
                // "DIGER" rows are shown as the localized "Other" bucket with the count of entities it holds
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")");
            } else {
                detail.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));
            }
            detail.add(sentFavouriteReport.getSystemAlarm().toString());
            detail.add(sentFavouriteReport.getSystemNotification().toString());
            detail.add(sentFavouriteReport.getMissedCallNotification().toString());
            detail.add(sentFavouriteReport.getScheduled().toString());
            detail.add(sentFavouriteReport.getExport().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // On a rank change the open group is sorted first and the Other line appended
            // afterwards, so it stays last whatever the sort direction.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula to recognize Other lines, which bypass
            // the sortable detail list.
            if (detail.get(0).equals(bundle.getString("Other") + " (" +
                    (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                // othersList holds a single Other line; a later Other line in the same group
                // replaces the earlier one rather than being added to it.
                othersList = new ArrayList<>();
                othersList.addAll(detail);
            } else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row sorts and flushes the open group, since no later rank change will. With
            // an empty report the loop never runs and rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Cell order matches the detail lines: label, five per-type counts, then the overall
        // total.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getSystemAlarmCount().toString(),
                total.getSystemNotificationCount().toString(),
                total.getMissedCallNotificationCount().toString(),
                total.getScheduledCount().toString(),
                total.getExportCount().toString(),
                total.getTotalCount().toString()));
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Visibility has one entry per header: "-" headers are always false, others are read from
        // the JSON keys "0", "1" and so on.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        result.setReportTitle(bundle.getString("Favourite_sent_company_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(new ArrayList<>());
        // Filtered and total records both get the same count from delegateSizeOfReports.
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-type-company");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row detail is left out only when row is 0; a null row still gets it.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date ends with " | " so start and end read as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Sorts one company's detail lines in place and returns the same list. Index 1 to 6 compares
     * that cell as an int; any other index compares the labels as strings. Order is descending
     * unless it equals "asc" ignoring case: with index 1 and "desc", counts 3, 7, 5 become 7, 5,
     * 3. A cell that is not an int makes parseInt throw.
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
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };
        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request){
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
     * Spring supplies the four collaborators through this constructor.
     */
    public SentFavouriteReportCompanyTypeService(final HeaderUtility headerUtility, final SentReportsUtil sentReportsUtil,
                                                 final IReportOptionsService reportOptionsService,
                                                 final ISentFavouriteReportCompanyTypeRepository sentFavouriteReportCompanyTypeRepository) {
        this.headerUtility = headerUtility;
        this.sentReportsUtil =  sentReportsUtil;
        this.reportOptionsService = reportOptionsService;
        this.sentFavouriteReportCompanyTypeRepository = sentFavouriteReportCompanyTypeRepository;
    }
}
