/*
 * Builds the table version of the person-level sent favourite report as a ReportResponse of string
 * rows. getPersonList reads per-status rows and overall totals from the repository, then prepares
 * localized headers and the user's column visibility. It walks the rows by dense rank: the first
 * row of each rank yields a summary row whose name comes from rearrangeName, and every row yields
 * a detail row. When a person's group closes, orderAndSortDetails sorts its detail rows and the
 * person's "Other" row is appended after the sort. getExcelColumnFormat separately supplies the
 * cell formats for export.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportPersonTypeRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportPersonTypeService;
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

import static com.evberex.communicationsuite.enums.ExportCellFormatEnums.INTEGER;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

@Service
public class SentFavouriteReportPersonTypeService implements ISentFavouriteReportPersonTypeService {


    /**
     * Builds and completes the localized header list for this report id.
     */
    private HeaderUtility headerUtility;

    private SentReportsUtil sentReportsUtil;

    /**
     * Provides the user's saved column visibility, or a default visibility of a given size.
     */
    private IReportOptionsService reportOptionsService;

    private ISentFavouriteReportPersonTypeRepository sentFavouriteReportPersonTypeRepository;


    /**
     * Rows of the same dense rank must be contiguous. Each detail row has seven cells: label,
     * system alarm, system notification, missed call, scheduled, export and row total.
     */
    @Override
    public ReportResponse getPersonList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> othersList = new ArrayList<>();

        // The sort keyword and column index apply only to the detail rows inside each person's
        // group, never to the summary rows.
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportPersonTypeRepository.getPersonReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportPersonTypeRepository.getTotal(request);

        // totalCount is used for both recordsTotal and recordsFiltered.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.SENT_FAVOURITE_REPORT_TYPE_PERSON,
                bundle);
        // The header list is completed with the company default before visibility is sized against
        // it.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-type-person");

        // The default visibility is used when the saved settings fail to load or have a different
        // number of entries than there are headers.
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-type-person");
            if (columnVisibility.length() != headers.size()) {
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }


        String p = "";
        int count = 0;
        // Dense ranks already seen, so each person gets a single summary row.
        ArrayList<String> entities = new ArrayList<>();
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {

            ArrayList<String> entity = new ArrayList<String>();
            ArrayList<String> detail = new ArrayList<>();

            // A summary row is added only when visited reports this dense rank as new.
            boolean visited = sentReportsUtil.visited(sentFavouriteReport.getDenseRank().toString(), entities);

            if (!visited) {
                // A null user name shows as "-"; otherwise the name is decorated according to the
                // show-title and show-record-no flags.
                entity.add(Objects.nonNull(sentFavouriteReport.getUserName()) ? rearrangeName(request, sentFavouriteReport) : "-");
                entity.add(sentFavouriteReport.getTotalSystemAlarm().toString());
                entity.add(sentFavouriteReport.getTotalSystemNotification().toString());
                entity.add(sentFavouriteReport.getTotalMissedCallNotification().toString());
                entity.add(sentFavouriteReport.getTotalScheduled().toString());
                entity.add(sentFavouriteReport.getTotalExport().toString());
                entity.add(sentFavouriteReport.getTotalRowTotal().toString());

                data.add(entity);

            }

            //detail - start
            count++;
            // First cell: "-" for a row without status, "Other (n)" for the DIGER row, otherwise
            // the localized status name. n is the distinct entity count minus (row - 1), or minus
            // 4 when row is null; for example, 7 entities with row 3 gives "Other (5)".
            if (Objects.isNull(sentFavouriteReport.getStatus())) {
                detail.add("-");
            } else if ("DIGER".equals(sentFavouriteReport.getUserName())) {
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));
            }
            detail.add(sentFavouriteReport.getSystemAlarm().toString());
            detail.add(sentFavouriteReport.getSystemNotification().toString());
            detail.add(sentFavouriteReport.getMissedCallNotification().toString());
            detail.add(sentFavouriteReport.getScheduled().toString());
            detail.add(sentFavouriteReport.getExport().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());
            //detail - end

            if ((!p.equals(""))) {
                if ((!sentFavouriteReport.getDenseRank().toString().equals(p))) {
                    detailList = orderAndSortDetails(detailList, index, order);
                    if (!CollectionUtils.isEmpty(othersList)) {
                        detailList.add(othersList);
                        othersList = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }

            // Only a DIGER row matches the recomputed label. These rows are not summed: each one
            // replaces the previous, so only the last "Other" row of a group is kept.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) { //other
                othersList = new ArrayList<>();
                othersList.addAll(detail);

            } else {
                detailList.add(detail);
            }


            // Set after the rank check, so that check compares against the previous row.
            p = sentFavouriteReport.getDenseRank().toString();

            // Closes the final group in the same way; an empty result leaves data and rowDetail
            // empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);

                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(othersList);
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Grand totals come from the repository totals, not from sums of the rows shown.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getSystemAlarmCount().toString(),
                total.getSystemNotificationCount().toString(),
                total.getMissedCallNotificationCount().toString(),
                total.getScheduledCount().toString(),
                total.getExportCount().toString(),
                total.getTotalCount().toString()
        ));

        ArrayList<Boolean> visibility = new ArrayList<>();
        // A header equal to "-" is always hidden; every other header reads its saved flag under
        // the string key of its position, e.g. "2" for the third header.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        result.setReportTitle(bundle.getString("Favourite_sent_person_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(new ArrayList<>());
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-type-person");
        // Keeps the first column, the person name, pinned.
        result.setFixedColumnsLeft(1);
        // Left out whenever a top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row details are attached only when row is null or non-zero.
        if ((nonNull(request.getRow()) && request.getRow() != 0) || (isNull(request.getRow()))) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date ends with " | " as a separator before the end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Sorts one person's detail rows in place and returns the same list. An index from 1 to 6
     * compares that cell as an integer, so "10" sorts after "9"; any other index compares the
     * label cell as text. Any keyword other than "asc" (case ignored) reverses the order, so an
     * empty keyword sorts descending.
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

        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Builds the display name. With both flags true, the name becomes "N (12 - T)" when record
     * number and title both exist, takes only the one that exists in parentheses, or stays bare.
     * With one flag true, that value is appended only when it is non-empty. A null flag counts as
     * false.
     */
    private String rearrangeName(CallListReportRequest request, SentFavouriteReport entity) {

        if (nonNull(request.getShowTitle()) && request.getShowTitle() && nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
            if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(" - ").concat(entity.getTitle()).concat(")");
            } else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getUserName().concat(" (").concat(entity.getTitle()).concat(")");
            } else if (StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(")");
            } else {
                return entity.getUserName();
            }

        } else if (nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && !StringUtils.isEmpty(entity.getRecordNo())) {
            return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(")");
        } else if (nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle())) {
            return entity.getUserName().concat(" (").concat(entity.getTitle()).concat(")");
        } else {
            return entity.getUserName();
        }
    }

    /**
     * Maps column indices 1 through 8 to the integer cell format; index 0, the name column, gets
     * no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(1, INTEGER.getValue());
        excelFormat.put(2, INTEGER.getValue());
        excelFormat.put(3, INTEGER.getValue());
        excelFormat.put(4, INTEGER.getValue());
        excelFormat.put(5, INTEGER.getValue());
        excelFormat.put(6, INTEGER.getValue());
        excelFormat.put(7, INTEGER.getValue());

        excelFormat.put(8, INTEGER.getValue());

        return excelFormat;

    }


    public SentFavouriteReportPersonTypeService(final HeaderUtility headerUtility,
                                                final SentReportsUtil sentReportsUtil,
                                                final IReportOptionsService reportOptionsService,
                                                final ISentFavouriteReportPersonTypeRepository sentFavouriteReportPersonTypeRepository) {
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.reportOptionsService = reportOptionsService;
        this.sentFavouriteReportPersonTypeRepository = sentFavouriteReportPersonTypeRepository;
    }
}
