/*
 * Builds the sent favourite report grouped by department for one user's request, and supplies the
 * Excel cell formats for the same columns. getDepartmentList reads the report rows and the overall
 * counts from the repository. It walks the rows in order, turning the first row of each dense rank
 * into a summary row. Each row also becomes a per-organization detail row, gathered into a group
 * that is flushed whenever the rank changes. The grouping therefore relies on rows of one rank
 * arriving one after another. Each group is sorted, any rows labelled as Other are merged into one
 * trailing row, and the result is packed with headers, column visibility and grand totals.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportDepartmentSubjectRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportDepartmentSubjectService;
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

/**
 * Spring bean whose collaborators are all passed through the constructor; it keeps no per-request
 * state in fields, so one instance can serve every call.
 */
@Service
public class SentFavouriteReportDepartmentSubjectService implements ISentFavouriteReportDepartmentSubjectService {

    /**
     * Source of both the report rows and the aggregated totals used by getDepartmentList.
     */
    private ISentFavouriteReportDepartmentSubjectRepository sentFavouriteReportDepartmentRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;

    /**
     * To list sent favorite report by department
     *
     * @param request   the {@link CallListReportRequest} contains parameters of
     *                  sent favorite report calclist API
     * @param user:     the {@link User} object contains information about current
     *                  user
     * @return the {@link ReportResponse} object contains response of sent favorite
     * report calclist API
     */
    @Override
    public ReportResponse getDepartmentList(CallListReportRequest request, User user) {
        // Response filled at the end of getDepartmentList; the lists below feed its data,
        // rowDetail and grand-total parts.
        ReportResponse result = new ReportResponse();
        // Dense ranks already turned into summary rows, filled by visited.
        ArrayList<String> entities = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportHelper.setLengthWithTopParameter(request);
        HashMap<Integer, HashMap<String, String>> availableFilters = new HashMap<>();
        List<HashMap<String, Object>> possibleValues = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // One 11-column summary row per distinct dense rank, in the order the ranks are first
        // seen.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Detail rows of the rank currently being walked; it is replaced with a fresh list after
        // each flush into rowDetail.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        // One sorted detail group per rank, in the same order as data, so entry n holds the
        // details of summary row n.
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // Detail rows labelled Other for the current rank, held back so they can be summed and
        // appended after sorting.
        ArrayList<ArrayList<String>> othersList = new ArrayList<>();
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportDepartmentRepository.getDepartmentReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportDepartmentRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SENT_FAVOURITE_REPORT_ORGANIZATION, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-subject-department");
        // Dense rank of the previous row; the empty value marks that no row has been seen yet, so
        // the first row never triggers a flush.
        String p = "";
        JSONObject columnVisibility;
        // Stored visibility is used only if it loads and has exactly one entry per header; any
        // failure, including the deliberate throw on a size mismatch, falls back to the default
        // for headers.size().
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-subject-department");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        columnVisibility = sentReportsUtil.editVisibilityBySentStatus(columnVisibility, request.getSendStatus(), 4);
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Only the first row of a rank adds a summary row; later rows of the same rank still
            // add detail rows below.
            if (!visited(sentFavouriteReport.getDenseRank().toString(), entities)) {
                entity.add(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-");
                entity.add(sentFavouriteReport.getQueueTime());
                String reportType;
                // A positive schedule type yields "schedule label, export label", for example the
                // bundle text for the schedule followed by ", e-mail" when the report type is
                // null. A null or non-positive schedule type yields just the export label, or
                // "e-mail" when the type is null.
                if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0) {
                    reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType())).concat(", ")
                            .concat(Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
                } else {
                    reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
                }
                entity.add(reportType);
                // A null or zero sending duration is shown as "-" instead of being formatted by
                // duration type.
                entity.add(Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals(0L) ?
                        DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-");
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
            // Column 0 of a detail row holds the organization name, "-" when it is null.
            if (Objects.isNull(sentFavouriteReport.getOrganizationName())) {
                detail.add("-");
            } else if (sentFavouriteReport.getOrganizationName().equals("DIGER")) {

                // Rows named DIGER become "Other (n)", where n is distinctEntityCount minus (row -
                // 1), or minus 4 when row is null. For example, 12 entities with row 5 gives
                // "Other (8)".
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentFavouriteReport.getOrganizationName());
            }
            // Three blank cells keep detail rows aligned with the summary columns for queue time,
            // type and duration, so both kinds have 11 columns.
            detail.add("");
            detail.add("");
            detail.add("");
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            // A change of rank closes the previous group. It is sorted first and the merged Other
            // row is appended afterwards, so Other always stays last whatever the sort order.
            if ((!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p))) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula to route the row. Any detail whose first
            // cell equals it, including a real organization with that exact name, is held in
            // othersList.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")"))
                othersList.add(detail);
            else
                detailList.add(detail);
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row flushes the final group, because no later rank change will do it. With
            // an empty row list the loop never runs and rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Grand totals use the same 11-column layout as the detail rows, with blanks under the
        // three non-count columns.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                "", "", "",
                total.getPendingCount().toString(), total.getSendingCount().toString(), total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(), total.getNoDataCount().toString(), total.getFileTooBigCount().toString(),
                total.getErrorCount().toString()));
        ArrayList<Boolean> visibility = new ArrayList<>();
        // A header of "-" is always hidden. Otherwise visibility is read from the JSON by the
        // column index as a string key, "0", "1" and so on.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }
        ArrayList<ColumnFormat> columns = new ArrayList<>();
        // Marks column 1, the queue time, with the "daily" format.
        ColumnFormat daily = new ColumnFormat();
        daily.setColumn(1);
        daily.setFormat("daily");
        columns.add(daily);
        result.setReportTitle(bundle.getString("Favourite_sent_department_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-subject-department");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is requested.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row details are included when row is null or non-zero and left out only when row is
        // exactly 0.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()))
            result.setRowDetail(new ArrayList<>(rowDetail));
        result.setFormatColumns(columns);
        // The start date ends with " | " so that it reads joined to the end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }


    /**
     * Sums the count columns 4 to 10 of every held Other row and copies columns 0 to 3 from the
     * first row. For example, pending values 2 and 3 give 5. Callers pass only a non-empty list,
     * since get(0) needs at least one row.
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
     * Get the column format according to the calcdetailreport list
     *
     * @param request: the {@link CallListReportRequest} object contains parameters
     *                 of sent favorite report calclist API
     * @return the {@link Map<Integer,Integer>} object contain column formats
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys are 0-based column positions in the report rows. Columns 0 and 2, the name and the
        // type label, get no entry.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.DATE_TIME.getValue());
        // The duration column 3 follows the request's duration type: 2 maps to a float, 3 to
        // seconds shown as hh:mm:ss, and any other value or null to an integer.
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
        // Columns 4 to 10 hold the per-status counts, so each is exported as an integer.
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
     * Sorts one detail group in place and returns the same list. index picks the column and order
     * picks the direction.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            // Columns 1 to 3 compare as text, columns 4 to 10 are parsed so counts compare
            // numerically ("9" before "10" ascending), and any other index compares the name in
            // column 0.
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
        // Any order other than "asc", ignoring case, sorts descending by reversing the comparator.
        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Returns true if entity was seen before. Otherwise it records entity and returns false, so
     * each rank reports false exactly once. The check is a linear scan over the recorded ranks.
     */
    private Boolean visited(String entity, ArrayList<String> entities) {
        boolean b = false;
        // The empty case records the first entity directly, giving the same result as the scan
        // below would.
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
        if (!b) entities.add(entity);
        return b;
    }

    /**
     * @param sentFavouriteReportDepartmentRepository: the
     *                                                 {@link ISentFavouriteReportDepartmentSubjectRepository} object contains
     *                                                 the data access object having all the db operations related to sent favorite
     *                                                 report by department
     * @param reportOptionsService:                    the {@link IReportOptionsService} object contains methods to get
     *                                                 report options
     * @param headerUtility                            the object of {@link HeaderUtility} to help to manage headers
     * @param sentReportsUtil                          the object of {@link SentReportsUtil} to adjust column visibility
     *                                                 by send status
     */
    public SentFavouriteReportDepartmentSubjectService(ISentFavouriteReportDepartmentSubjectRepository sentFavouriteReportDepartmentRepository, IReportOptionsService reportOptionsService, HeaderUtility headerUtility,SentReportsUtil sentReportsUtil) {
        // Stores the collaborators supplied by Spring.
        this.sentFavouriteReportDepartmentRepository = sentFavouriteReportDepartmentRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
    }
}
