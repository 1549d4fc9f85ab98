/*
 * Builds the person-grouped status report for sent favourites. getPersonList reads rows and grand
 * totals from the repository, adds a summary line for a row when sentReportsUtil.visited reports
 * its dense rank as unseen, and turns every row into a detail line. Detail lines are grouped by
 * dense rank and sorted by orderAndSortDetails, with any 'Other' line kept last. The result goes
 * out with localized headers, column visibility and dates in a ReportResponse. rearrangeName
 * decorates names with record number and title, and getExcelColumnFormat marks the eight count
 * columns as integers.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.status;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusService;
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

/**
 * Service for {@link SentFavouriteReport} entity person status view.
 */
@Service
public class SentFavouriteReportPersonStatusService implements ISentFavouriteReportPersonStatusService
{
    /**
     * Collaborators are set once by the constructor; the service keeps no per-request state in
     * fields.
     */
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;
    private IReportOptionsService reportOptionsService;
    private ISentFavouriteReportPersonStatusRepository sentFavouriteReportPersonStatusRepository;

    /**
     * Returns summary rows in data and one sorted list of detail rows per dense-rank group in
     * rowDetail, both built in a single pass over the repository rows.
     */
    @Override
    public ReportResponse getPersonList(CallListReportRequest request, User user, boolean isExport)
    {
        ReportResponse result = new ReportResponse();
        // All titles, labels and the 'Other' text come from this bundle, chosen by the user's
        // locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before the repository queries, which read the same request object.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> othersList = new ArrayList<>();
        // Sort direction and column index are applied to each group's detail rows, not to the
        // summary rows.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportPersonStatusRepository.getPersonReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportPersonStatusRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_STATUS_PERSON, bundle);
        // The same report id is used for headers, saved visibility and the response, so the three
        // must stay in step.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-status-person");
        JSONObject columnVisibility;

        try
        {
            // Saved visibility is dropped when its entry count differs from the header count, or
            // when reading it throws, and defaults sized to the headers are used instead.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-status-person");

            if (columnVisibility.length() != headers.size())
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        catch (Exception e)
        {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // p holds the previous row's dense rank; it keeps its initial value until the first row is
        // handled, so no group is flushed before then.
        String p = "";
        int count = 0;
        ArrayList<String> entities = new ArrayList<>();

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList)
        {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Rows sharing a dense rank repeat the same totals, so the summary line is added only
            // when visited reports the rank as unseen.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);

            if (! visited)
            {
                // A null user name shows as "-"; otherwise rearrangeName builds the label.
                entity.add(Objects.nonNull(sentFavouriteReport.getUserName()) ? rearrangeName(request, sentFavouriteReport) : "-");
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
            // A null report type or "-2" marks the row that stands for the remaining types; every
            // other type is looked up in the bundle.
            String reportType = ((Objects.isNull(sentFavouriteReport.getReportType()) || sentFavouriteReport.getReportType().equalsIgnoreCase("-2")) ?
                    "DIGER" : bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())));

            // The count in the label is distinctEntityCount minus (row - 1), or minus 4 when row
            // is null; with 12 entities and row 6 it reads "Other (7)", and with row null "Other
            // (8)".
            if (reportType.equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")");
            else
                detail.add(reportType);

            // Detail columns follow the same order as the summary columns and the headers: label,
            // then the eight counts ending with the row total.
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // A change of dense rank closes the previous group before the current row is added, so
            // the current row starts the new group.
            if (! p.equals("") && ! sentFavouriteReport.getDenseRank().toString().equals(p))
            {
                // The group is sorted first and the 'Other' line is appended afterwards, which
                // keeps it last whatever the sort order.
                detailList = orderAndSortDetails(detailList, index, order);

                if (! CollectionUtils.isEmpty(othersList))
                {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }

                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The 'Other' row is held apart instead of joining detailList; a later 'Other' row in
            // the same group replaces it.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")"))
            {
                othersList = new ArrayList<>();
                othersList.addAll(detail);
            }
            else
                detailList.add(detail);

            p = sentFavouriteReport.getDenseRank().toString();

            // The last row also closes its group, since no rank change follows it; an empty
            // repository list leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count)
            {
                detailList = orderAndSortDetails(detailList, index, order);

                if (! CollectionUtils.isEmpty(othersList))
                {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }

                rowDetail.add(detailList);
            }
        }

        // Grand totals use the same column order as the detail rows, headed by the localized
        // overall-total label.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), total.getPendingCount().toString(), total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(), total.getSuccessCount().toString(), total.getNoDataCount().toString(), total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(), total.getTotalCount().toString()));
        ArrayList<Boolean> visibility = new ArrayList<>();

        // A header shown as "-" is always hidden; other columns read their flag from the JSON key
        // equal to the column index as a string, such as "3".
        for (int i = 0; i < headers.size(); i++)
        {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        // Receives the visibility list after it is built from the saved or default settings.
        sentReportsUtil.setVisOnSendStatusForStatusColumnReports(request, headers, visibility);
        result.setReportTitle(bundle.getString("Favourite_sent_person_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(new ArrayList<>());
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-status-person");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set on the request.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);

        // Detail rows are sent unless row is explicitly 0; a null row still sends them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(new ArrayList<>(rowDetail));

        // The start date carries a " | " suffix so that it reads as a range next to the end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Sorts detailList in place and returns the same list. Index 1 to 8 compares that column
     * numerically, for example 4 compares the success counts, and any other index compares the
     * labels as strings.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order)
    {
        Comparator<ArrayList<String>> comparator = (o1, o2) ->
        {
            switch (index)
            {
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
                    tmp = Integer.parseInt(o1.get(8));
                    return tmp.compareTo(Integer.parseInt(o2.get(8)));
                default:
                    return o1.get(0).compareTo(o2.get(0));
            }
        };

        // Only "asc", in any letter case, sorts ascending; any other keyword reverses the
        // comparator.
        detailList.sort(order.equalsIgnoreCase("asc") ? comparator : Collections.reverseOrder(comparator));
        return detailList;
    }

    /**
     * With both showTitle and showRecordNo true, a name "Sales" with record "17" and title "Lead"
     * becomes "Sales (17 - Lead)", and an empty part is left out with its separator. With one
     * flag, only that part is appended, and only when it is not empty. Null flags count as false.
     */
    private String rearrangeName(CallListReportRequest request, SentFavouriteReport entity)
    {
        if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo())
        {
            if (! StringUtils.isEmpty(entity.getTitle()) && ! StringUtils.isEmpty(entity.getRecordNo()))
                return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(" - ").concat(entity.getTitle()).concat(")");
            else if (! StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo()))
                return entity.getUserName().concat(" (").concat(entity.getTitle()).concat(")");
            else if (StringUtils.isEmpty(entity.getTitle()) && ! StringUtils.isEmpty(entity.getRecordNo()))
                return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(")");
            else
                return entity.getUserName();
        }

        else if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && ! StringUtils.isEmpty(entity.getRecordNo()))
            return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(")");
        else if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && ! StringUtils.isEmpty(entity.getTitle()))
            return entity.getUserName().concat(" (").concat(entity.getTitle()).concat(")");

        return entity.getUserName();
    }

    /**
     * Column 0, the name label, gets no entry; columns 1 to 8, the counts, are marked as integers
     * for export.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request)
    {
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
     * Constructor for {@link SentFavouriteReportPersonStatusService}.
     *
     * @param headerUtility {@link HeaderUtility}
     * @param sentReportsUtil {@link SentReportsUtil}
     * @param reportOptionsService {@link IReportOptionsService}
     * @param sentFavouriteReportPersonStatusRepository {@link ISentFavouriteReportPersonStatusRepository}
     */
    public SentFavouriteReportPersonStatusService(final HeaderUtility headerUtility,
                                                  final SentReportsUtil sentReportsUtil,
                                                  final IReportOptionsService reportOptionsService,
                                                  final ISentFavouriteReportPersonStatusRepository sentFavouriteReportPersonStatusRepository)
    {
        // Spring supplies these dependencies through this constructor when it creates the service.
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.reportOptionsService = reportOptionsService;
        this.sentFavouriteReportPersonStatusRepository = sentFavouriteReportPersonStatusRepository;
    }
}
