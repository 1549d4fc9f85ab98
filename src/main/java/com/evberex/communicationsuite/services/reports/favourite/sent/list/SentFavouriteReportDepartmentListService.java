/*
 * Builds a department-level view of sent favourite reports broken down by delivery status, from
 * the repository's report rows and overall counts. Rows with the same dense rank form one
 * department: the first such row yields the department's summary row, and every row yields a
 * detail row for one report. The detail rows are sorted by the requested column and stored per
 * department, with any rows labelled "Other" merged into one row placed last. The response also
 * carries headers, column visibility, a drill-down action to the person list, optional charts,
 * grand totals and the localized date range. Export columns 1 to 8 are formatted as integers.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.list;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportDepartmentListRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportDepartmentListBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportDepartmentListService;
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
import org.springframework.util.StringUtils;

@Service
public class SentFavouriteReportDepartmentListService implements ISentFavouriteReportDepartmentListService {

    /**
     * Collaborators set once by the constructor. The class keeps no per-request state in fields,
     * so all report data lives in locals of getDepartmentList.
     */
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportDepartmentListRepository sentFavouriteReportDepartmentListRepository;
    private ISentReportDepartmentListBarService sentReportDepartmentListBarService;

    @Override
    public ReportResponse getDepartmentList(CallListReportRequest request, User user, boolean isExport) {
        final ReportResponse result = new ReportResponse();
        // Every header, label and title below comes from the "messages" bundle in the user's
        // locale, so the "Other" label text depends on that locale.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Runs before both repository calls, which receive this same request object.
        ReportHelper.setLengthWithTopParameter(request);
        final ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        final ArrayList<ArrayList<ArrayList<String>>> rowDetail= new ArrayList<>();
        ArrayList<ArrayList<String>> othersList = new ArrayList<>();
        final String order = request.getOrderSortKeyword()  ;
        Integer index = request.getOrderColumnIndex();
        // The grouping loop below expects rows of the same dense rank to arrive next to each
        // other, because it closes a group as soon as the rank changes.
        final List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportDepartmentListRepository.getDepartmentReport(request);
        final CountsOfSentFavouriteReport total = sentFavouriteReportDepartmentListRepository.getTotal(request);

        final Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(
                Constants.Headers.SENT_FAVOURITE_REPORT_STATUS_PERSON, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-list-department");

        // get visibility options of columns
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-list-department");
            // Stored visibility whose entry count differs from the header count is replaced by the
            // default, and so is any exception while reading it. Later lookups by column index
            // therefore find a key for every header.
            if (columnVisibility.length() != headers.size())
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // p holds the previous row's dense rank as text, and the empty string marks that no row
        // has been seen yet. count tracks how many rows have been processed so that the last one
        // can be detected.
        String p = "";
        int count = 0;
        final ArrayList<String> entities = new ArrayList<>();
        // One map per department summary row, in the same order as data, giving the department's
        // display text and id for the redirect action built below.
        final ArrayList<Map<String, Map<String, String>>> actionValues=new ArrayList<>();
        for (final SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            final ArrayList<String> entity = new ArrayList<>();
            final ArrayList<String> detail = new ArrayList<>();
            // The summary row is built only when visited reports false for this dense rank. Later
            // rows of the same department add detail rows only.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);


            if (!visited) {
                // A null department name shows as "-" both here and in the action text.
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

                Map<String, Map<String, String>> action = new HashMap<>();
                Map<String, String> actionDepartment = new HashMap<>();
                actionDepartment.put("text", Objects.nonNull(sentFavouriteReport.getDepartmentName()) ? sentFavouriteReport.getDepartmentName() : "-");
                actionDepartment.put("value", String.valueOf(sentFavouriteReport.getDepartmentId()));
                action.put("department", actionDepartment);
                actionValues.add(action);
            }
            count++;

            if(StringUtils.isEmpty(sentFavouriteReport.getReportName())){
                detail.add("-");
            }
            else if(sentFavouriteReport.getScheduledReportId().equals(-2L)){
                // Rows with scheduled report id -2 are labelled as Other with a count. The count
                // is the distinct entity count minus (row - 1), or minus 4 when no row limit is
                // given. Example: 12 entities with row 5 gives "Other (8)".
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -(Objects.nonNull(request.getRow()) ? request.getRow()-1 : 4)) + ")");
            }
            else{
                detail.add(sentFavouriteReport.getReportName());
            }
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // A change of dense rank after the first row closes the previous department's group
            // before the current row is stored. The current row therefore starts the new group.
            if(!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)){

                // Sorting happens before the combined Other row is appended, so that row always
                // stays at the end of the group.
                detailList = orderAndSortDetails(detailList, index, order);
                if(!CollectionUtils.isEmpty(othersList)){
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }

                rowDetail.add(detailList);
                detailList = new ArrayList<>();

            }

            // This rebuilds the same label as above, so rows tagged as Other are routed to
            // othersList and kept out of sorting until they are merged.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -(Objects.nonNull(request.getRow()) ? request.getRow()-1 : 4)) + ")")){
                othersList.add(detail);
            }
            else{
                detailList.add(detail);
            }


            p = sentFavouriteReport.getDenseRank().toString();


            // The final group is never closed by a rank change, so the last row flushes it here.
            // With no rows, rowDetail stays empty.
            if(sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if(!CollectionUtils.isEmpty(othersList)){
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }

                rowDetail.add(detailList);
            }

        }
        // Grand totals come from the separate totals query rather than from summing the displayed
        // rows.
        final ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total")
                , total.getPendingCount().toString()
                , total.getSendingCount().toString()
                , total.getTryAgainLaterCount().toString()
                , total.getSuccessCount().toString()
                , total.getNoDataCount().toString()
                , total.getFileTooBigCount().toString()
                , total.getErrorCount().toString()
                , total.getTotalCount().toString()));

        final ArrayList<Boolean> visibility = new ArrayList<>();
        // Visibility keys are column indexes as strings ("0", "1", ...). A header of "-" is always
        // hidden, whatever the stored options say.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        sentReportsUtil.setVisOnSendStatusForStatusColumnReports(request, headers, visibility);

        // One redirect action sends a clicked department to the person list, using the department
        // values collected in actionValues.
        ArrayList<ActionRouteDetail> actions=new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("favourite-sent-list-person");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "favourite-sent-list-department", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        Map<String, Object> charts = new HashMap<>();
        // Charts are built only for on-screen views of users whose showGraph is 1. Ordering by
        // column 0 selects chart mode 0 with the department chart title, and any other ordering
        // selects mode 1. In both cases the pie chart is derived from the bar chart just fetched.
        if (isExport == false && Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {
            BarReportResponse barChart;
            Map<String, Object> reportListServerPieChart;
            List<Object> pieChartList;
            if (request.getOrderColumnIndex() == 0) {
                charts.put("report_title", bundle.getString("Sent_rep_list_department_chart"));
                barChart = sentReportDepartmentListBarService.getBarChart(request, user, 0);
                charts.put("barChart", barChart);
                reportListServerPieChart = sentReportDepartmentListBarService.getPieChart(barChart, bundle, 0);
                pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
            } else {
                charts.put("report_title", bundle.getString("Favourite_sent_status_person_title"));
                barChart = sentReportDepartmentListBarService.getBarChart(request, user, 1);
                charts.put("barChart", barChart);
                reportListServerPieChart = sentReportDepartmentListBarService.getPieChart(barChart, bundle, 1);
                pieChartList = new ArrayList<>();
                pieChartList.add(reportListServerPieChart);
                charts.put("pieChart", pieChartList);
            }
        }

        // An empty list replaces the chart map when there are no data rows or no charts were
        // built.
        result.setChart(
                CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>()
                        : charts
        );
        result.setReportTitle(bundle.getString("Favourite_sent_department_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-list-department");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row details are left out only when row is explicitly 0. A null or any non-zero row
        // includes them.
        if ((Objects.nonNull(request.getRow()) && request.getRow()!=0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date carries a " | " suffix so that it reads as a range when shown before the
        // end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));


        return result;
    }

    /**
     * Merges the Other detail rows of one department into a single row, keeping the first row's
     * label and summing columns 1 to 7. The last column is recomputed as the sum of those seven
     * sums instead of being read from the rows. Example: two rows with pending 2 and 3 and zeros
     * elsewhere give pending 5 and total 5. The caller only invokes this when othersList is
     * non-empty, since get(0) needs at least one row.
     */
    private ArrayList<String> combineOthers(ArrayList<ArrayList<String>> othersList) {
        ArrayList<String> combinedOthersObj=new ArrayList<>();
        long pending=0,sending=0,reattempt=0,successful=0,noData=0,tooBig=0,error=0,total=0;

            // Values are parsed as long, so each cell must hold a plain integer string, which the
            // builder above produces via toString on the counts.
            for(ArrayList<String> o :othersList){
                pending+=Long.parseLong(o.get(1));
                sending+=Long.parseLong(o.get(2));
                reattempt+=Long.parseLong(o.get(3));
                successful+=Long.parseLong(o.get(4));
                noData+=Long.parseLong(o.get(5));
                tooBig+=Long.parseLong(o.get(6));
                error+=Long.parseLong(o.get(7));
            }
            total+=pending;
            total+=sending;
            total+=reattempt;
            total+=successful;
            total+=noData;
            total+=tooBig;
            total+=error;
            combinedOthersObj.add(othersList.get(0).get(0));
            combinedOthersObj.add(String.valueOf(pending));
            combinedOthersObj.add(String.valueOf(sending));
            combinedOthersObj.add(String.valueOf(reattempt));
            combinedOthersObj.add(String.valueOf(successful));
            combinedOthersObj.add(String.valueOf(noData));
            combinedOthersObj.add(String.valueOf(tooBig));
            combinedOthersObj.add(String.valueOf(error));
            combinedOthersObj.add(String.valueOf(total));

        return combinedOthersObj;
    }

    /**
     * Sorts one department's detail rows in place and returns the same list. Indexes 1 to 8
     * compare the parsed integer in that column. Any other index, including 0, compares the report
     * name text. index must not be null, because the switch unboxes it.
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
                case 7:
                    tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                case 8:
                    tmp= Integer.parseInt(o1.get(8));
                    return tmp.compareTo(Integer.parseInt(o2.get(8)));
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };
        // Only "asc", in any case, sorts ascending. Every other value reverses the comparator, so
        // the order keyword must not be null.
        detailList.sort(order.equalsIgnoreCase("asc") ? comparator : Collections.reverseOrder(comparator));

        return detailList;

    }


    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Only the eight count columns are given a format. Column 0, the department name, has no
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

    /**
     * All dependencies arrive through this constructor, so the service can be built with test
     * doubles without a Spring context.
     */
    public SentFavouriteReportDepartmentListService(final HeaderUtility headerUtility,
                                                    final SentReportsUtil sentReportsUtil,
                                                    final IReportOptionsService reportOptionsService,
                                                    final ISentFavouriteReportDepartmentListRepository sentFavouriteReportDepartmentListRepository,
                                                    final ISentReportDepartmentListBarService sentReportDepartmentListBarService) {
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.reportOptionsService = reportOptionsService;
        this.sentFavouriteReportDepartmentListRepository = sentFavouriteReportDepartmentListRepository;
        this.sentReportDepartmentListBarService = sentReportDepartmentListBarService;
    }

}
