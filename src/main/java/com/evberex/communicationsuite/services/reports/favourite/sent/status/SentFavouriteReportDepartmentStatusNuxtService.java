/*
 * Builds the department-level sent-favourite status report for the grid front end as a
 * GridResponse. getDepartmentList localizes the report metadata through setAppLevelAdjustments and
 * reads the grand totals. It then either returns only counts and totals, or walks the repository
 * rows to build one summary row per department plus a nested list of per-report-type detail rows.
 * The walk expects rows of one department to arrive next to each other, because a change of dense
 * rank is what closes a department's details. combineOthers folds a department's "Other" rows into
 * one line placed after its named rows.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.status;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportDepartmentStatusNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportDepartmentStatusNuxtService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@AllArgsConstructor
public class SentFavouriteReportDepartmentStatusNuxtService implements ISentFavouriteReportDepartmentStatusNuxtService, LoggerSupport {

    private ReportUtility reportUtility;

    private SentReportsUtil sentReportsUtil;

    /**
     * Supplies both the totals and the per-row department data; getTotal is read first so the
     * counts-only branch can return without running the row query.
     */
    private ISentFavouriteReportDepartmentStatusNuxtRepository sentFavouriteReportDepartmentStatusRepository;

    @Override
    public GridResponse getDepartmentList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Every label below comes from this bundle, including the "Other" prefix that is built
        // twice per row, so both builds must use it for the later comparison to match.
        var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Dense ranks passed to ReportUtility.isVisited, which decides whether a row's department
        // summary still needs to be added.
        var entities = new HashSet<String>();
        var data = new ArrayList<SentFavouriteReport>();
        // Named detail rows of the department currently being read; moved into rowDetail when the
        // dense rank changes.
        var detailList = new ArrayList<List<String>>();
        // "Other" rows of the current department, held back so they can be summed into one line by
        // combineOthers.
        var others = new ArrayList<List<String>>();
        // One detail list per department, in the order the departments first appear in the rows.
        var rowDetail = new ArrayList<List<List<String>>>();

        // Adjusts the request before any repository call, so both queries see the same paging.
        ReportHelper.setLengthWithTopParameter(request);

        var reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Localizes and formats the attributes in place; the same attributes are returned later as
        // headers.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        var total = sentFavouriteReportDepartmentStatusRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        // Cell order must match the detail rows: label, pending, sending, try again later,
        // success, no data, file too big, error, total.
        var grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()
        ));

        // A null flag counts as false. This branch returns before the row query, so the response
        // carries grand totals and meta but no data, details, headers or fixLeft.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_status_department"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }

        var sentFavouriteReportList = sentFavouriteReportDepartmentStatusRepository.getDepartmentReport(request);

        // p is the previous row's dense rank; empty means no row has been read yet, so the first
        // row never triggers a flush. count detects the last row.
        String p = "";
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            var detail = new ArrayList<String>();
            if (!visited) {
                // A null department name is shown as "-"; the department totals are copied from
                // whichever row first brings the rank.
                var sent = SentFavouriteReport.builder().departmentName(Objects.nonNull(sentFavouriteReport.getDepartmentName()) ? sentFavouriteReport.getDepartmentName() : "-").totalPending(sentFavouriteReport.getTotalPending()).totalSending(sentFavouriteReport.getTotalSending()).totalTryAgainLater(sentFavouriteReport.getTotalTryAgainLater()).totalSuccess(sentFavouriteReport.getTotalSuccess()).totalNoData(sentFavouriteReport.getTotalNoData()).totalFileTooBig(sentFavouriteReport.getTotalFileTooBig()).totalError(sentFavouriteReport.getTotalError()).totalRowTotal(sentFavouriteReport.getTotalRowTotal()).build();
                data.add(sent);
            }
            count++;

            // A null or "-2" report type becomes the sentinel "DIGER"; any other type is looked up
            // in the bundle, which throws MissingResourceException if the key is absent.
            String reportType = (!Objects.isNull(sentFavouriteReport.getReportType()) && !sentFavouriteReport.getReportType().equalsIgnoreCase("-2")) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "DIGER";

            if (reportType.equals("DIGER")) {
                // The number is distinctEntityCount minus (row - 1), or minus 4 when row is null;
                // with 12 distinct entities and row 5 the label reads "Other (8)".
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount().longValue() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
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

            // A new dense rank starts a new department, so flush the collected details
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                // Other rows are summed and added last, so the department's combined Other line
                // always follows its named rows.
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // Rebuilds the same label to route the row: a match goes to others for summing,
            // anything else stays a named detail row.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }

            // Updated only after the flush check, so that check compares against the previous
            // row's rank.
            p = sentFavouriteReport.getDenseRank().toString();

            // The last row has no following rank change to close its department, so it is flushed
            // here; an empty row list skips the loop and leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }

        // Applied after the rows are built and before the attributes leave as headers.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());

        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_status_department"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    // Sums the status counts of all "Other" rows into a single row
    private List<String> combineOthers(List<List<String>> othersList) {
        var combinedOthersObj = new ArrayList<String>();
        // Each entry uses the nine-cell detail layout; Long.parseLong throws NumberFormatException
        // on a non-numeric cell, and an empty list would fail at get(0) below.
        long pending = 0, sending = 0, reattempt = 0, successful = 0, noData = 0, tooBig = 0, error = 0, total = 0;
        for (List<String> o : othersList) {
            pending += Long.parseLong(o.get(1));
            sending += Long.parseLong(o.get(2));
            reattempt += Long.parseLong(o.get(3));
            successful += Long.parseLong(o.get(4));
            noData += Long.parseLong(o.get(5));
            tooBig += Long.parseLong(o.get(6));
            error += Long.parseLong(o.get(7));
        }
        // The total is rebuilt from the seven summed status columns, not from column 8; two rows
        // with pending 2 and 3 and nothing else give pending 5 and total 5.
        total += pending;
        total += sending;
        total += reattempt;
        total += successful;
        total += noData;
        total += tooBig;
        total += error;
        // The label is taken from the first entry only.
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
     * Treats each attribute's tooltip and text as bundle keys and swaps in the localized strings.
     * The tooltip is replaced first, so a missing tooltip key leaves both unchanged, while a
     * missing text key leaves only the tooltip localized; either case is logged and the loop
     * continues. Column format and alignment are then set for all attributes.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
    }

}
