/*
 * Builds the company-level sent-favourite status report as a ReportResponse of string tables.
 * Headers come from a fixed header set closed against the company's defaults. Column visibility
 * comes from the user's saved options, falling back to defaults when those cannot be read or do
 * not match the header count. Repository rows are grouped by dense rank into one summary row per
 * company in data and one list of detail rows per company in rowDetail. Each group is sorted by
 * orderAndSortDetails before its "Other" row is appended, so that row stays last.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.status;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportCompanyStatusRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportCompanyStatusService;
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

/**
 * Spring service; its four collaborators are supplied once through the constructor.
 */
@Service
public class SentFavouriteReportCompanyStatusService implements ISentFavouriteReportCompanyStatusService {
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportCompanyStatusRepository sentFavouriteReportCompanyStatusRepository;

    /**
     * Rows, totals and header settings are all fetched before grouping starts. The sort column and
     * direction read here apply to every company's detail group.
     */
    @Override
    public ReportResponse getCompanyList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Called before the repository calls, so both queries receive the request as adjusted
        // here.
        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // Holds at most one catch-all row for the open group. It is reassigned, not appended to,
        // so when a group has several "Other" rows only the last one is kept.
        ArrayList<String> othersList = new ArrayList<>();
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportCompanyStatusRepository.getCompanyReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportCompanyStatusRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Header list for this report. The same report id reads the saved visibility and is
        // returned as reportId.
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_STATUS_PERSON, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-status-company");
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-status-company");
            // Saved visibility is used only if it has exactly one entry per header. Any other
            // size, or any exception while reading it, switches to the default visibility for that
            // many columns.
            if (columnVisibility.length() != headers.size())
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // Dense rank of the previous row. It stays empty before the first row, so no group is
        // closed before one starts.
        String p = "";

        int count = 0;
        ArrayList<String> entities = new ArrayList<>();
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<String>();
            ArrayList<String> detail = new ArrayList<String>();
            // A summary row from the Total* fields is added only when sentReportsUtil.visited
            // reports the rank as new; entities is the list it is checked against.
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

            }
            count++;
            // A null report type or "-2" is tagged DIGER, the catch-all bucket. Other types are
            // mapped to a message key and localized.
            String reportType = (!Objects.isNull(sentFavouriteReport.getReportType()) && !sentFavouriteReport.getReportType().equalsIgnoreCase("-2")) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "DIGER";
            // The catch-all label counts the entities beyond the listed ones: distinctEntityCount
            // minus (row - 1), or minus 4 when row is absent. 12 entities with row 6 gives "Other
            // (7)".
            if (reportType.equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - ((!Objects.isNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")");
            else
                detail.add(reportType);

            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // On a rank change the previous company's group is sorted and its catch-all row
            // appended last. The group is then added to rowDetail before a new list starts.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The label is rebuilt to decide whether this row is the catch-all one. Such a row is
            // parked instead of going into the sortable group.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - ((!Objects.isNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")")) {
                othersList = new ArrayList<>();
                othersList.addAll(detail);
            } else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row has no following rank change, so the final group is closed here the
            // same way. An empty result never enters the loop and leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {

                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Grand totals use the nine-column layout of the detail rows, starting with the localized
        // "Overall_total" label.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()));

        // One flag per header. A header of "-" is always hidden; the others read keys "0", "1",
        // and so on from the visibility object by position.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
        // Further adjusts headers and visibility from the request after the flags are built.
        sentReportsUtil.setVisOnSendStatusForStatusColumnReports(request, headers, visibility);
        result.setReportTitle(bundle.getString("Favourite_sent_company_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(new ArrayList<>());
        // Both record counts report the derived total from delegateSizeOfReports, not the number
        // of company rows in data.
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-status-company");
        // The first column, the company name, is fixed on the left.
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // rowDetail is set only when row is absent or non-zero; a row value of 0 leaves it unset.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail((new ArrayList<>(rowDetail)));

        // The start date carries a trailing " | " so that start and end read as one range when
        // shown together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Sorts one company's detail rows in place and returns the same list. Indices 1 to 8 compare
     * those columns as integers, so their values must parse as int; any other index compares the
     * label text. Any order other than "asc", in any case, sorts descending: with index 4 and
     * order "desc", success counts 3, 10 and 7 come out as 10, 7, 3.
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
                // Covers index 0 and any index outside 1 to 8, sorting by label lexicographically.
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };

        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Marks columns 1 to 8, the status counts and the row total, as integer cells in an Excel
     * export. Column 0, the label, has no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<Integer, Integer>();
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
     * Constructor injection of the header, sent-report, report-options and repository
     * collaborators.
     */
    public SentFavouriteReportCompanyStatusService(final HeaderUtility headerUtility,
            final SentReportsUtil sentReportsUtil, final IReportOptionsService reportOptionsService,
            final ISentFavouriteReportCompanyStatusRepository sentFavouriteReportCompanyStatusRepository) {
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.reportOptionsService = reportOptionsService;
        this.sentFavouriteReportCompanyStatusRepository = sentFavouriteReportCompanyStatusRepository;
    }
}
