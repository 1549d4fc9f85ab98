/*
 * Builds a tabular report of favourite-report sendings broken down per organization, together with
 * the cell formats used when that report is exported to Excel. The repository supplies rows
 * already grouped by a dense rank, plus one row of overall totals. Within a group, the first row
 * becomes the main summary row, and every row in the group becomes a per-organization detail row.
 * Detail rows are collected per group, sorted by the requested column, and the overflow "Other"
 * rows are merged into one trailing row. Localized headers, column visibility, grand totals and
 * the date range are then packed into a single ReportResponse.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.subject;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportSiteSubjectRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportSiteSubjectService;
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

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SentFavouriteReportSiteSubjectService implements ISentFavouriteReportSiteSubjectService {

    /**
     * Source of both the detail rows and the totals row that getSiteList reads.
     */
    private ISentFavouriteReportSiteSubjectRepository sentFavouriteReportSiteRepository;
    /**
     * Supplies the user's stored column visibility, or a default of a given size.
     */
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;

    /**
     * Walks the repository rows once, filling data (one row per dense rank) and rowDetail (one
     * list of detail rows per dense rank) in parallel, so data index i matches rowDetail index i.
     * This only holds when rows with the same dense rank arrive one after another.
     */
    @Override
    public ReportResponse getSiteList(CallListReportRequest request, User user) {
        ReportResponse result = new ReportResponse();
        ArrayList<String> entities= new ArrayList<>();
        // Every bundle.getString below reads this locale's messages; a missing key throws
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportHelper.setLengthWithTopParameter(request);
        Map<Integer, String> map = new HashMap<>();
        ArrayList<ArrayList<String>> headers1 = new ArrayList();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<ArrayList<ArrayList<String>>>();
        ArrayList<ArrayList<String>> othersList = new ArrayList<>();
        // The sort keyword and column index are applied to the detail rows inside each group, not
        // to the main rows.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportSiteRepository.getSiteReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportSiteRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.SENT_FAVOURITE_REPORT_ORGANIZATION, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-subject-site");

        JSONObject columnVisibility;
        // A stored visibility map whose size differs from the header count is treated like a
        // failed lookup, so the thrown exception falls through to the default map sized to the
        // headers.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-subject-site");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        columnVisibility = sentReportsUtil.editVisibilityBySentStatus(columnVisibility, request.getSendStatus(), 4);

        String p = "";
        int count = 0;

        // The variable p holds the previous row's dense rank, and count tracks how many rows have
        // been processed so the last group can be flushed at the end.
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // Only the first row of each dense rank yields an 11-cell main row; later rows with
            // the same rank only add detail rows.
            if(!visited(sentFavouriteReport.getDenseRank().toString(), entities)) {
                entity.add(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-");
                entity.add(sentFavouriteReport.getQueueTime());

                String reportType;

                // A positive schedule type gives "<schedule>, <export type>". Otherwise only the
                // export type is shown, and a null report type falls back to the literal "e-mail",
                // which is not localized.
                if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0) {
                    reportType =  bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType())).concat(", ")
                            .concat(Objects.nonNull(sentFavouriteReport.getReportType()) ?
                                    bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
                }
                else
                    reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ?
                            bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";

                entity.add(reportType);
                // A null or zero sending duration is shown as "-" instead of a formatted duration.
                entity.add(Objects.nonNull(sentFavouriteReport.getSendingDuration()) &&
                        !sentFavouriteReport.getSendingDuration().equals(0L) ? DateTimeUtility
                        .setDurationOfReports(sentFavouriteReport.getSendingDuration(),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-");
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

            // The organization cell is "-" when null. The marker "DIGER" becomes a localized
            // "Other (n)", where n is the distinct entity count minus (row − 1), or minus 4 when
            // row is null. For example, with 12 entities and row 5, n = 12 − 4 = 8.
            if (Objects.isNull(sentFavouriteReport.getOrganizationName())) {
                detail.add("-");
            }
            else if(sentFavouriteReport.getOrganizationName().equals("DIGER")){
                detail.add(bundle.getString("Other") + " (" +
                        ((sentFavouriteReport.getDistinctEntityCount())-
                                (Objects.nonNull(request.getRow())? request.getRow() -1:4)) + ")");
            }
            else {
                detail.add(sentFavouriteReport.getOrganizationName());
            }

            // Three blank cells keep the detail row aligned with main-row columns 1–3, so the
            // seven status counts sit at indices 4–10. orderAndSortDetails and combineOthers both
            // rely on these positions.
            detail.add("");
            detail.add("");
            detail.add("");

            /**
             * detail status list (sequential)
             * 0.Pending
             * 1.Sending
             * 2.TryAgainLater
             * 3.Success
             * 4.NoData
             * 5.FileTooBig
             * 6.Error
             */

            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());

            // A change of dense rank, skipped on the first row while p is still empty, closes the
            // previous group. That group is sorted, its Other rows are merged and appended last,
            // and then it is stored before a new group starts.
            if (!p.equals("") && (!sentFavouriteReport.getDenseRank().toString().equals(p))) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<ArrayList<String>>();
            }
            // The same "Other (n)" label is rebuilt to route this detail into othersList. Those
            // rows are kept out of sorting and later summed into one row.
            if (detail.get(0).equals(bundle.getString("Other") + " (" +
                    ((sentFavouriteReport.getDistinctEntityCount())-
                            (Objects.nonNull(request.getRow())? request.getRow() -1:4)) + ")"))
                othersList.add(detail);
            else{
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // After the last row the open group is flushed the same way. With an empty repository
            // list the loop never runs and rowDetail stays empty.
            if(sentFavouriteReportList.size() == count){
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }

        // The totals row mirrors the 11 columns: a label, three blanks, then the seven status
        // counts from the totals query.
        ArrayList<String> grandTotals = new ArrayList<>(
                Arrays.asList(bundle.getString("Overall_total"), "", "","",
                        total.getPendingCount().toString(), total.getSendingCount().toString(),
                        total.getTryAgainLaterCount().toString(), total.getSuccessCount().toString(),
                        total.getNoDataCount().toString(), total.getFileTooBigCount().toString(),
                        total.getErrorCount().toString()));

        ArrayList<Boolean> visibility = new ArrayList<>();
        // Headers equal to "-" are always hidden. Other columns read the visibility JSON by their
        // index as a string key ("0", "1", …).
        for (int i = 0; i < headers.size(); i++) {
            if(headers.get(i).equals("-")){
                visibility.add(false);
            }
            else
                visibility.add(Boolean.valueOf(columnVisibility.get(""+i).toString()));
        }

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        // Column 1 holds the queue time and is marked with the "daily" display format.
        ColumnFormat daily = new ColumnFormat();
        daily.setColumn(1);
        daily.setFormat("daily");
        columns.add(daily);

        result.setReportTitle(bundle.getString("Favourite_sent_site_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-subject-site");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is requested.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row details are omitted only when row is exactly 0; a null row or any other value keeps
        // them.
        if((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())){
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        result.setFormatColumns(columns);

        // The start date carries a trailing " | " so that start and end read as a range when shown
        // side by side.
        result.setStartDate(ReportHelper.getLocalizedDateTime(
                request.getDateStart(), new Locale(user.getLocale()))+ " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(
                request.getDateEnd(),new Locale(user.getLocale())));
        return result;
    }
    /**
     * Sorts the list in place and returns the same instance. Indices 1–3 compare as text, 4–10 as
     * integers, and any other index compares column 0, the organization name. Because List.sort is
     * stable and columns 1–3 of detail rows are blank, sorting on them keeps the incoming order.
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
                case 4:
                    // Counts are parsed before comparing so that "10" ranks above "9", which a
                    // text comparison would reverse.
                    Integer tmp = Integer.parseInt(o1.get(4));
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
                case 10:
                    tmp = Integer.parseInt(o1.get(10));
                    return tmp.compareTo(Integer.parseInt(o2.get(10)));
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };
        // Any keyword other than "asc", case-insensitive, sorts in descending order.
        detailList.sort(!order.equalsIgnoreCase("asc")?Collections.reverseOrder(comparator):comparator);
        return detailList;
    }
    /**
     * Callers pass only a non-empty list. The first four cells (the "Other (n)" label and blanks)
     * come from the first entry, and indices 4–10 are summed as longs. For example, pending values
     * 3 and 5 give "8".
     */
    private ArrayList<String> combineOthers(ArrayList<ArrayList<String>> othersList) {
        ArrayList<String> combinedOthersObj = new ArrayList<>();

        long pending = 0L, sending = 0, reattempt = 0, successful = 0, noData = 0, tooBig = 0, error = 0;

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
     * Returns true if the dense rank has been seen before. Otherwise it records the rank in
     * entities and returns false, so each rank yields a main row exactly once. The lookup is a
     * linear scan over all ranks seen so far.
     */
    private Boolean visited(String entity, ArrayList<String> entities) {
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
        if (!b)
            entities.add(entity);

        return b;
    }

    /**
     * Maps export column index to cell format. Column 1 is date-time and columns 4–10 are
     * integers. Column 3 (duration) is float for duration type 2, hh:mm:ss from seconds for type
     * 3, and integer for any other or a null type. Columns 0 and 2 get no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.DATE_TIME.getValue());
        if (Objects.nonNull(request.getDurationType())){
            if(request.getDurationType().equals(2))
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        else
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        return excelFormat;
    }

    /**
     * All four collaborators are set only here; the class has no setters.
     */
    public SentFavouriteReportSiteSubjectService(final ISentFavouriteReportSiteSubjectRepository sentFavouriteReportSiteRepository,
                                                 final IReportOptionsService reportOptionsService,
                                                 final HeaderUtility headerUtility, final SentReportsUtil sentReportsUtil) {
        this.sentFavouriteReportSiteRepository = sentFavouriteReportSiteRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
    }

}
