/*
 * Builds a sent-favourite report with person-level detail. Each distinct dense rank from the
 * repository becomes one summary row of report-wide send-status totals, and every repository row
 * becomes a per-person detail row grouped under its rank. getPersonList fetches the rows and
 * totals, resolves headers and column visibility, then walks the rows once. It closes a detail
 * group whenever the rank changes and again at the last row; each group's details are sorted by
 * the requested column, and rows labelled as "Other" are merged into one trailing row.
 * getExcelColumnFormat gives export cell formats keyed by the same column positions.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectService;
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
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring service whose collaborators are set only in the constructor; everything built for one
 * report lives in locals of getPersonList, so calls share no mutable state.
 */
@Service
public class SentFavouriteReportPersonSubjectService implements ISentFavouriteReportPersonSubjectService {
    /**
     * Supplies both the per-person row list and the aggregate counts for the same request.
     */
    private ISentFavouriteReportPersonSubjectRepository sentFavouriteReportPersonRepository;
    private IReportOptionsService reportOptionsService;
    /**
     * Queried once per ordinary (non-"Other") detail row, together with userRepository, to build
     * the tooltip title.
     */
    private IProfilesRepository profilesRepository;
    private IUserRepository userRepository;
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;

    @Override
    public ReportResponse getPersonList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        // Dense ranks that already produced a summary row; filled by visited.
        ArrayList<String> entities = new ArrayList<>();
        // Adjusts the request from its top parameter before either repository query runs, so the
        // row list and the totals see the same adjusted request.
        ReportHelper.setLengthWithTopParameter(request);
        // Labels, header names and the "Other" text are resolved from the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, String> filterValues = new HashMap<>();
        List<SentFavouriteReport> sentFavouriteReportList;
        ActionRouteDetail actionDeleteStaticReport = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // detailList holds the current group's ordinary detail rows, othersList its "Other" rows
        // awaiting a merge, and rowDetail one finished group per summary row, in the same order as
        // data.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<ArrayList<String>> othersList = new ArrayList<>();
        String order = request.getOrderSortKeyword();
        Integer index = request.getOrderColumnIndex();
        sentFavouriteReportList = sentFavouriteReportPersonRepository.getPersonReport(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportPersonRepository.getTotal(request);
        // Record count shown to the table, derived from the totals' row count and the request's
        // top value.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SENT_FAVOURITE_REPORT_ORGANIZATION, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-subject-person");
        JSONObject columnVisibility;
        // The saved visibility is kept only when it has exactly one entry per header. A size
        // mismatch is raised as an exception, so it takes the same fallback as a failed lookup:
        // the default visibility sized to the headers.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-subject-person");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // The map is then replaced by a version adjusted for the request's send status, before the
        // visibility flags are read below.
        columnVisibility = sentReportsUtil.editVisibilityBySentStatus(columnVisibility, request.getSendStatus(), 4);
        // Rank of the previous row; empty means no row has been seen yet, so the first row never
        // closes a group.
        String p = "";
        // Rows processed so far, compared with the list size to detect the last row.
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Only the first row of each dense rank produces a summary row; later rows with that
            // rank add only details. visited tracks ranks across the whole list, so a rank that
            // reappears later still gets no second summary row.
            if (!visited(sentFavouriteReport.getDenseRank().toString(), entities)) {
                entity.add(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-");
                entity.add(sentFavouriteReport.getQueueTime());

                String reportType;
                // Scheduled reports (type above zero) show "schedule, export type", and
                // unscheduled ones show the export type alone; a missing report type shows as
                // "e-mail" in both cases.
                if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0) {
                    reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType())).concat(", ")
                            .concat(Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
                } else {
                    reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ?
                            bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
                }
                entity.add(reportType);
                // A null or zero sending duration shows "-"; otherwise it is formatted by the
                // request's duration type and decimal digits.
                entity.add(Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals(0L)
                        ? DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()) : "-");

                // Cells 4–10 are report-wide totals per send status, in the same order as the
                // detail rows and the grand totals.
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
            // Detail cell 0 holds the person label; a missing organization name shows as "-".
            if (Objects.isNull(sentFavouriteReport.getOrganizationName())) {
                detail.add("-");
            } else {
                // "DIGER" rows are shown as the aggregated "Other" entry
                if (sentFavouriteReport.getOrganizationName().equals("DIGER")) {
                    // The label counts entities beyond those shown: distinctEntityCount minus (row
                    // − 1), or minus 4 when row is null. Example: 12 distinct entities with row 5
                    // gives 12 − 4 = 8, so the label reads "Other (8)".
                    detail.add(bundle.getString("Other") + " (" +
                            (sentFavouriteReport.getDistinctEntityCount() -
                                    (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                } else {
                    StringBuilder title = new StringBuilder();
                    String profileName = profilesRepository.getUserProfileNameById(sentFavouriteReport.getProfileId());
                    String userEmail = userRepository.getUserEmail(sentFavouriteReport.getUserId().intValue());
                    String siteName = Objects.nonNull(sentFavouriteReport.getSiteName()) ? sentFavouriteReport.getSiteName().trim() : "";
                    // The department keeps only the text after its last comma, trimmed, so "North,
                    // Sales" becomes "Sales". Without a comma, lastIndexOf gives -1, and -1 + 1 =
                    // 0 keeps the whole name.
                    String departmentName = Objects.nonNull(sentFavouriteReport.getDepartmentName()) ?
                            sentFavouriteReport.getDepartmentName().substring(sentFavouriteReport.getDepartmentName().lastIndexOf(",") + 1).trim()
                            : "";

                    // Tooltip text reads "site - department - profile - email"; missing parts stay
                    // empty between the separators.
                    title.append(siteName).
                            append(" - ").append(departmentName).
                            append(" - ").append(!StringUtils.isEmpty(profileName) ? profileName : "").
                            append(" - ").append(!StringUtils.isEmpty(userEmail) ? userEmail : "");
                    // Exports get plain "name (title)". On-screen output gets an info-icon link
                    // carrying the title as its tooltip, followed by the name from rearrangeName;
                    // both are HTML-escaped before insertion.
                    detail.add(isExport ? sentFavouriteReport.getOrganizationName().concat(" (").concat(title.toString()).concat(")") :
                            "<a href=\"#\" data-toggle=\"tooltip\" title=\"" + HtmlUtils.htmlEscape(title.toString()) + "\">" + "<i class=\"fas fa-info-circle\"></i></a>"
                                    + HtmlUtils.htmlEscape(rearrangeName(request, sentFavouriteReport)));
                }
            }
            // Three blank cells align detail rows under summary columns 1–3 (queue time, type,
            // duration). This puts the counts at 4–10, where combineOthers and orderAndSortDetails
            // read them.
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
            // On a rank change, the previous group is finished before the current detail is
            // stored. It is sorted first, and the merged "Other" row is appended after the sort so
            // it always stays last. Only the previous row's rank is compared, so rows of one rank
            // must arrive consecutively to stay in one group.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // Rebuilds the same "Other (N)" label and compares it with cell 0, routing matching
            // rows to othersList instead of detailList.
            if (detail.get(0).equals(
                    bundle.getString("Other") + " (" +
                            (sentFavouriteReport.getDistinctEntityCount() -
                                    (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                othersList.add(detail);
            } else {
                detailList.add(detail);
            }
            // Remembered for the next iteration's boundary check.
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row closes the final group with the same steps as a rank change. With an
            // empty list the loop never runs, and rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                detailList = orderAndSortDetails(detailList, index, order);
                if (!CollectionUtils.isEmpty(othersList)) {
                    detailList.add(combineOthers(othersList));
                    othersList = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }
        // Grand totals come from the totals query and use the same 11-cell layout as the other
        // rows.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                "",
                "",
                "",
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString()));

        // Columns whose header is "-" are always hidden. Others read the visibility JSON keyed by
        // the column index as a string, e.g. key "3" for the fourth column.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        // Column 1, the queue time, is formatted as "daily".
        ColumnFormat daily = new ColumnFormat();
        daily.setColumn(1);
        daily.setFormat("daily");
        columns.add(daily);

        result.setReportTitle(bundle.getString("Favourite_sent_person_title"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        result.setDraw(0);
        result.setReportId("favourite-sent-subject-person");
        result.setFixedColumnsLeft(1);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setVisibility(visibility);
        // Row details are attached unless row is explicitly 0; a null row also attaches them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        result.setFormatColumns(columns);
        // The start date carries a trailing " | " so it reads as a range with the end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Merges a group's "Other" rows into one: cells 4–10 are summed as longs, and cells 0–3 come
     * from the first row. Example: pending counts "2" and "3" give "5". It is only called with a
     * non-empty list, which get(0) requires.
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
     * Sorts the list in place and returns it. Columns 1–3 compare as text, 4–10 as integers, and
     * any other index by the column-0 text. Cells 1–3 of detail rows are blank and compare equal,
     * and List.sort is stable, so sorting by them keeps repository order. Any order other than
     * "asc" (case ignored) reverses the result.
     */
    private ArrayList<ArrayList<String>> orderAndSortDetails(ArrayList<ArrayList<String>> detailList, Integer index, String order) {
        Comparator<ArrayList<String>> comparator = (o1, o2) -> {
            Integer tmp;
            switch (index) {
                case 1:
                    return o1.get(1).compareTo(o2.get(1));
                case 2:
                    return o1.get(2).compareTo(o2.get(2));
                case 3:
                    return o1.get(3).compareTo(o2.get(3));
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
        detailList.sort(!order.equalsIgnoreCase("asc") ? Collections.reverseOrder(comparator) : comparator);
        return detailList;
    }

    /**
     * Returns whether the rank was already recorded and adds it when not, so the first call per
     * rank gives false and later calls give true. Lookup is a linear scan of the list.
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
        if (!b) {
            entities.add(entity);
        }
        return b;
    }

    /**
     * Builds the displayed person name from the request flags, falling back to the plain
     * organization name. With title and record number both enabled, it shows "name (record -
     * title)", or whichever part is non-empty. With only the title enabled, it shows "name
     * (title)".
     */
    private String rearrangeName(CallListReportRequest request, SentFavouriteReport entity) {
        if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle()) {
            if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
                if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                    return entity.getOrganizationName().concat(" (").concat(entity.getRecordNo()).concat(" - ").concat(entity.getTitle()).concat(")");
                } else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                    return entity.getOrganizationName().concat(" (").concat(entity.getTitle()).concat(")");
                } else if (StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                    return entity.getOrganizationName().concat(" (").concat(entity.getRecordNo()).concat(")");
                } else {
                    return entity.getOrganizationName();
                }
            } else {
                if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle())) {
                    return entity.getOrganizationName().concat(" (").concat(entity.getTitle()).concat(")");
                } else {
                    return entity.getOrganizationName();
                }
            }
        } else {
            // With the title flag off, the record number is appended when enabled and non-empty.
            if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getOrganizationName().concat(" (").concat(entity.getRecordNo()).concat(")");
            }
            if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle())) {
                return entity.getOrganizationName().concat(" (").concat(entity.getTitle()).concat(")");

            }
            return entity.getOrganizationName();
        }
    }

    /**
     * Column indexes match the summary layout: 1 queue time, 3 sending duration, 4–10 counts.
     * Columns 0 and 2 get no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.DATE_TIME.getValue());
        // Duration type 2 gives a float cell, 3 a seconds value shown as hh:mm:ss, and any other
        // or null type an integer.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        } else {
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

    /**
     * All collaborators arrive here; the service does nothing else at construction.
     */
    public SentFavouriteReportPersonSubjectService(final ISentFavouriteReportPersonSubjectRepository sentFavouriteReportPersonRepository,
                                                   final IReportOptionsService reportOptionsService, final IProfilesRepository profilesRepository,
                                                   final IUserRepository userRepository, final HeaderUtility headerUtility, final SentReportsUtil sentReportsUtil) {
        this.sentFavouriteReportPersonRepository = sentFavouriteReportPersonRepository;
        this.reportOptionsService = reportOptionsService;
        this.profilesRepository = profilesRepository;
        this.userRepository = userRepository;
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
    }

}
