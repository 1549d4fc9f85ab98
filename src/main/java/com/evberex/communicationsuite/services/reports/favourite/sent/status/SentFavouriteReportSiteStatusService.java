/*
 * Builds the localized "sent favourite report status by site" table from rows that the repository
 * returns grouped by dense rank, and supplies the Excel format of its numeric columns. getSiteList
 * reads headers, per-user column visibility and totals. It then emits one summary row per site
 * and, per site, a list of report-type detail rows. orderAndSortDetails sorts each site's named
 * rows by the requested column before that site's "Other" row is appended last.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.status;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportSiteStatusRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportSiteStatusService;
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
public class SentFavouriteReportSiteStatusService implements ISentFavouriteReportSiteStatusService {

    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportSiteStatusRepository sentFavouriteReportSiteStatusRepository;

    public SentFavouriteReportSiteStatusService(final HeaderUtility headerUtility,
                                                final SentReportsUtil sentReportsUtil,
                                                final IReportOptionsService reportOptionsService,
                                                final ISentFavouriteReportSiteStatusRepository sentFavouriteReportSiteStatusRepository) {
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.reportOptionsService = reportOptionsService;
        this.sentFavouriteReportSiteStatusRepository = sentFavouriteReportSiteStatusRepository;
    }

    @Override
    public ReportResponse getSiteList(CallListReportRequest request, User user, boolean isExport) {

        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Runs before both repository queries, so they see the request as it is after this helper.
        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> othersList = new ArrayList<>();

        // The sort keyword and column index are applied to each site's detail rows, not to the
        // site summary rows.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();

        final List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportSiteStatusRepository.getSiteReport(request);
        final CountsOfSentFavouriteReport total = sentFavouriteReportSiteStatusRepository.getTotal(request);
        final Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        ArrayList<String> headers = headerUtility
                .prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_STATUS_PERSON, bundle);
        // The header list is replaced by the result of closeHeaderWithCompanyDefault. Its size
        // then decides which column-visibility settings are valid.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-status-site");

        // Stored visibility is used only when its entry count matches the header count. A mismatch
        // or any exception while reading it falls back to the default visibility for that many
        // columns.
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-status-site");
            if (columnVisibility.length() != headers.size()) {
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        String p = "";
        int count = 0;

        // Each row's dense rank is checked against this list through visited, and only rows it
        // reports as not yet visited produce a site summary row.
        ArrayList<String> entities = new ArrayList<>();

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);

            if (!visited) {
                // A null site name is shown as "-", and the other eight cells come from the
                // site-level totals of the first row seen for the rank.
                entity.add(Objects.nonNull(sentFavouriteReport.getSiteName()) ? sentFavouriteReport.getSiteName() : "-");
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
            count = count + 1;

            // A missing report type or "-2" marks the aggregated "Other" row of a site
            String reportType = !Objects.isNull(sentFavouriteReport.getReportType()) &&
                    !sentFavouriteReport.getReportType().equalsIgnoreCase("-2") ?
                    bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "DIGER";

            // The label counts the entities folded into "Other" as the distinct count minus (row -
            // 1), with 4 subtracted when row is null. For example, 7 distinct entities with row 3
            // gives 7 - 2 = 5, shown as "Other (5)".
            if (reportType.equals("DIGER")) {
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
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

            // On a rank change, the previous site's named rows are sorted first and its "Other"
            // row is appended afterwards, so "Other" stays last whatever the sort order.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The other list is replaced rather than added to, so when a site has several "Other"
            // rows, only the last one is kept.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                othersList = new ArrayList<>();
                othersList.addAll(detail);
            } else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row sorts and flushes the open group. An empty result never enters the loop
            // and leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Holds the same column order as the summary and detail rows.
        final ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()));

        // A header of "-" is always hidden. Other columns read the visibility entry keyed by the
        // index as a string, such as "0" or "1", and a missing key makes JSONObject.get throw.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // Called once the visibility list has one entry per header.
        sentReportsUtil.setVisOnSendStatusForStatusColumnReports(request, headers, visibility);

        result.setReportTitle(bundle.getString("Favourite_sent_site_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(new ArrayList<>());
        // Filtered and total record counts are both set to the same value, because no further
        // filtering happens here.
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-status-site");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row detail is set unless row is exactly 0, and a null row keeps it.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }

        // The start date ends with " | " so that start and end read as one range when joined.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Sorts the list in place and returns the same list. Indexes 1 to 8 compare the cell as an
     * int, so "9" sorts before "10" in ascending order. Any other index, including 0, compares the
     * label text. A null index fails on unboxing and a null order fails on equalsIgnoreCase, but
     * only when the sort runs. Any order other than "asc", in any case, sorts descending.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {

        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            Integer tmp;
            switch (index) {
                case 1:
                    tmp = Integer.parseInt(o1.get(1));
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
                case 7:
                    tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                case 8:
                    tmp = Integer.parseInt(o1.get(8));
                    return tmp.compareTo(Integer.parseInt(o2.get(8)));
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };

        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Marks columns 1 to 8 as integer cells, leaving the label column 0 without an entry. The
     * request does not affect the result.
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
