/*
 * Builds the company breakdown of sent favourite reports. It emits one main row per favourite
 * report and, beneath each, per-company detail rows with the remaining companies merged into one
 * "Other" row. getCompanyList reads the rows and aggregate totals from the repository, prepares
 * headers and column visibility, then walks the rows in repository order. When the dense rank
 * changes it flushes the collected detail group, sorting it and appending the merged "Other" row.
 * Detail groups line up with main rows only if rows sharing a dense rank arrive consecutively.
 * getExcelColumnFormat separately maps main-row column positions to export cell formats.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectService;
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
 * Lombok generates a constructor taking all four fields, so Spring injects them through it.
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportCompanySubjectService implements ISentFavouriteReportCompanySubjectService
{

    /**
     * Supplies both the per-company rows and the aggregate counts, and both are queried with the
     * same request.
     */
    private ISentFavouriteReportCompanySubjectRepository sentFavouriteReportCompanyRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;

    @Override
    public ReportResponse getCompanyList(CallListReportRequest request, User user)
    {
        ReportResponse result = new ReportResponse();
        ArrayList<String> entities = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Runs before the repository calls so whatever it sets on the request is already in place
        // when the queries read it.
        ReportHelper.setLengthWithTopParameter(request);

        Map<Integer, Integer> excelFormatMap = new HashMap<>();
        List<ColumnFormat> columns = new ArrayList<>();
        ActionRouteDetail action = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<ArrayList<String>> othersList = new ArrayList<>();

        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportCompanyRepository.getCompanyReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportCompanyRepository.getTotal(request);

        // Used for both the filtered and the total record counts of the response.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        // prepare headers
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SENT_FAVOURITE_REPORT_ORGANIZATION, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-subject-company");

        // get column visibility
        JSONObject columnVisibility;
        try
        {
            // Any exception falls back to the default visibility, including a saved setting whose
            // key count differs from the header count. For example, 11 headers against 10 saved
            // keys gives the default for 11 columns.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-subject-company");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        }
        catch (Exception e)
        {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // edit column visibility of sent status

        columnVisibility = sentReportsUtil.editVisibilityBySentStatus(columnVisibility, request.getSendStatus(),4);

        // Holds the previous row's dense rank. It starts empty so the first row never triggers a
        // flush of an empty group.
        String p= ("");
        // Counts processed rows so the loop can recognise the last row and flush the final group.
        int count=0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList)
        {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // prepare main row once per favourite report
            if(!visited(sentFavouriteReport.getDenseRank().toString(),entities))
            {
                entity.add(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-");
                entity.add(sentFavouriteReport.getQueueTime());

                String reportType;
                // A positive schedule type prefixes the schedule label, as in "label, type". A
                // missing report type falls back to the literal "e-mail" rather than a bundle key.
                if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType()>0)
                {
                    reportType= bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType())).concat(", ").concat(Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
                }

                else
                {
                    reportType=Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
                }

                entity.add(reportType);
                // A null or zero sending duration is shown as "-" instead of being formatted.
                entity.add(Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals(0L) ? DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-");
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

            // prepare row details for company
            if (Objects.isNull(sentFavouriteReport.getOrganizationName()))
            {
                detail.add("-");
            }
            else if(sentFavouriteReport.getOrganizationName().equals("DIGER"))
            {
                // "DIGER" marks the grouped remainder of companies
                detail.add(bundle.getString("Other")+" ("+(sentFavouriteReport.getDistinctEntityCount()-(Objects.nonNull(request.getRow())?request.getRow()-1:4))+")");
            }
            else
            {
                detail.add(sentFavouriteReport.getOrganizationName());
            }
            // Three blank cells keep detail rows the same width as main rows. The status counts
            // must stay at indexes 4 to 10, where the sort and combineOthers parse them.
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
            // A rank change means the previous report's details are complete. They are sorted, the
            // merged "Other" row is appended last so sorting never moves it, and the group is
            // stored before a new one starts.
            if(!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)){
                detailList = orderAndSortDetails(detailList,index,order);
                if(!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();

            }
            // Rebuilds the same "Other (n)" label to route this row into othersList instead of the
            // sortable detail list.
            if(detail.get(0).equals(bundle.getString("Other")+" ("+(sentFavouriteReport.getDistinctEntityCount()-(Objects.nonNull(request.getRow())?request.getRow()-1:4))+")")){
                othersList.add(detail);
            }
            else
            {
                detailList.add(detail);
            }

            p=sentFavouriteReport.getDenseRank().toString();
            // The last row has no following rank change, so its group is flushed here. An empty
            // repository result skips the loop and leaves rowDetail empty.
            if(sentFavouriteReportList.size()==count) {
                detailList = orderAndSortDetails(detailList,index,order);
                if(!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Grand totals come from the repository aggregate, not from summing the rows. They follow
        // the detail layout, with a label followed by three blanks.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "","" ,"", total.getPendingCount().toString(),
                total.getSendingCount().toString(), total.getTryAgainLaterCount().toString(), total.getSuccessCount().toString(),
                total.getNoDataCount().toString(), total.getFileTooBigCount().toString(), total.getErrorCount().toString()));

        ArrayList<Boolean> visibility = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++)
        {
            // Headers shown as "-" are always hidden whatever the saved setting says. Other
            // columns read the JSON key equal to their index as a string.
            if (headers.get(i).equals("-"))
            {
                visibility.add(false);
            }
            else
            {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        columns = new ArrayList<ColumnFormat>();
        ColumnFormat daily = new ColumnFormat();
        // Column 1 holds the queue time in the main rows.
        daily.setColumn(1);
        daily.setFormat("daily");
        columns.add(daily);

        result.setReportTitle(bundle.getString("Favourite_sent_company_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-subject-company");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop()==null?grandTotals:null);
        result.setVisibility(visibility);

        // The condition reduces to row not being 0. An explicit 0 leaves the detail rows out of
        // the response.
        if((Objects.nonNull(request.getRow()) && request.getRow()!=0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }

        result.setFormatColumns(new ArrayList<>(columns));
        // The start date carries a " | " suffix so it reads as the first half of a range with the
        // end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(),new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(),new Locale(user.getLocale())));
        return result;
    }


    /**
     * Sorts the given list in place and returns that same list. Index must be non-null because the
     * switch unboxes it, and any order other than "asc" (case-insensitive) sorts descending.
     * Indexes 4 to 10 are parsed as integers so that "9" sorts before "10", which plain string
     * comparison would reverse. Indexes 1 to 3 are always empty in detail rows, so all rows
     * compare equal and the stable sort keeps repository order. Every other index sorts by company
     * name.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order){
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            switch (index) {
                case 1 : {
                    return (o1.get(1)).compareTo(o2.get(1));
                }
                case 2 : {
                    return (o1.get(2)).compareTo(o2.get(2));
                }
                case 3 : {
                    return (o1.get(3)).compareTo(o2.get(3));
                }
                case 4 : {
                    Integer tmp = Integer.parseInt(o1.get(4));
                    return tmp.compareTo(Integer.parseInt(o2.get(4)));
                }
                case 5 : {
                    Integer tmp = Integer.parseInt(o1.get(5));
                    return tmp.compareTo(Integer.parseInt(o2.get(5)));
                }
                case 6 : {
                    Integer tmp = Integer.parseInt(o1.get(6));
                    return tmp.compareTo(Integer.parseInt((o2.get(6))));
                }
                case 7 : {
                    Integer tmp = Integer.parseInt(o1.get(7));
                    return tmp.compareTo(Integer.parseInt(o2.get(7)));
                }
                case 8 : {
                    Integer tmp = Integer.parseInt(o1.get(8));
                    return tmp.compareTo(Integer.parseInt(o2.get(8)));
                }
                case 9 : {
                    Integer tmp = Integer.parseInt(o1.get(9));
                    return tmp.compareTo(Integer.parseInt(o2.get(9)));
                }
                case 10 : {
                    Integer tmp = Integer.parseInt(o1.get(10));
                    return tmp.compareTo(Integer.parseInt(o2.get(10)));
                }
                default: return o1.get(0).compareTo(o2.get(0));
            }
        };

        detailList.sort(order.equalsIgnoreCase("asc") ? comparator : Collections.reverseOrder(comparator));

        return detailList;
    }

    /**
     * Callers pass a non-empty list, because the label and blank cells are copied from its first
     * row. Counts are summed as long per column, so "Other" rows with pending 3 and 5 give "8".
     */
    private ArrayList<String> combineOthers(ArrayList<ArrayList<String>> othersList){
        ArrayList<String> combinedOthersObj = new ArrayList<>();
        long pending=0;
        long sending=0;
        long reattempt=0;
        long successful=0;
        long noData=0;
        long tooBig=0;
        long error=0;
        for(ArrayList<String> o : othersList){
            pending+= Long.parseLong(o.get(4));
            sending+= Long.parseLong(o.get(5));
            reattempt+= Long.parseLong(o.get(6));
            successful+= Long.parseLong(o.get(7));
            noData+= Long.parseLong(o.get(8));
            tooBig+= Long.parseLong(o.get(9));
            error+= Long.parseLong(o.get(10));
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
     * Returns true when the rank was already seen. Otherwise it appends the rank to entities, so
     * the list grows across calls within one getCompanyList run. The lookup is a linear scan over
     * the ranks seen so far.
     */
    private Boolean visited(String entity,ArrayList<String> entities){
        boolean b=false;
        if(entities.isEmpty()){
            entities.add(entity);
            return false;
        }
        for(String p:entities){
            if(entity.equals(p)){
                b=true;
                break;
            }
        }
        if(!b){
            entities.add(entity);
        }
        return b;

    }

    /**
     * Keys are main-row column positions: 1 is the queue time, 3 the sending duration and 4 to 10
     * the status counts.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request)
    {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.DATE_TIME.getValue());
        if (Objects.nonNull(request.getDurationType()))
        {
            // Duration type 2 exports as a float and 3 as seconds shown as HH:MM:SS. Any other
            // value, or null, exports as an integer.
            if (request.getDurationType().equals(2))
            {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            }
            else if (request.getDurationType().equals(3))
            {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }
            else
            {
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        }
        else
        {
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
