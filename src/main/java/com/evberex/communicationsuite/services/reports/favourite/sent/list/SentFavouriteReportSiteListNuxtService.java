/*
 * Builds the grid response for the sent favourite report at site level, with one summary row per
 * dense rank and a group of per-report detail rows under each. It first loads and adjusts the
 * column metadata, then queries grand totals. If only counts are wanted it returns the totals at
 * that point. Otherwise it lists the rows, which arrive grouped by dense rank, and walks them
 * once, closing each rank's group when the rank changes. Within a group, "Other" rows (scheduled
 * report id -2) are merged into a single row by combineOthers, which is added at the end of the
 * group.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportSiteListNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportSiteListBarService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportSiteListNuxtService;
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
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SentFavouriteReportSiteListNuxtService implements ISentFavouriteReportSiteListNuxtService, LoggerSupport {

    /**
     * Sets column widths, formats, alignments and the per-request send-status adjustment on the
     * report's attributes.
     */
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportSiteListNuxtRepository sentFavouriteReportSiteListNuxtRepository;
    private ISentReportSiteListBarService sentReportSiteListBarService;
    private ReportUtility reportUtility;

    @Override
    public GridResponse  getSiteList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Localized strings come from the "messages" bundle in the user's locale. The keys looked
        // up in this method are not caught here, unlike the lookups in setAppLevelAdjustments.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Holds dense ranks already seen, passed to ReportUtility.isVisited so that its result
        // decides whether a row's organization summary is added to data.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        // detailList collects the current rank's detail rows, others buffers its "Other" rows
        // until the group closes, and rowDetail keeps one finished group per rank, in the same
        // order as data.
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();

        // Column adjustments run on this metadata before it is returned as headers and as meta.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // localize text and tooltip and also set column widths if any
        setAppLevelAdjustments(bundle, reportMetaDataEntity);
        // Runs before both repository queries, so they see the request as adjusted from its top
        // parameter.
        ReportHelper.setLengthWithTopParameter(request);

        CountsOfSentFavouriteReport total = sentFavouriteReportSiteListNuxtRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Column order matches each detail row: label, pending, sending, try again later, success,
        // no data, file too big, error, total.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString())
        );

        // The null check is needed because the Boolean would be unboxed in the second test.
        if(Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_report_site"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                            .rowDetail(Attribute.builder()
                                    .value("rowDetail")
                                    .build())
                            .total(totalCount).build())
                    .build();
        }

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportSiteListNuxtRepository.getSiteList(request);
        String p = "";
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            // Each input row carries report-level counts plus its organization's totals, repeated
            // on every row of the same rank.
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            if (!visited) {
                // Copies only the organization-level fields, so data gets one summary per rank
                // while the report-level counts go to detail rows.
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .organization(sentFavouriteReport.getOrganization())
                        .organizationId(sentFavouriteReport.getOrganizationId())
                        .totalPending(sentFavouriteReport.getTotalPending())
                        .totalSending(sentFavouriteReport.getTotalSending())
                        .totalTryAgainLater(sentFavouriteReport.getTotalTryAgainLater())
                        .totalSuccess(sentFavouriteReport.getTotalSuccess())
                        .totalNoData(sentFavouriteReport.getTotalNoData())
                        .totalFileTooBig(sentFavouriteReport.getTotalFileTooBig())
                        .totalError(sentFavouriteReport.getTotalError())
                        .totalRowTotal(sentFavouriteReport.getTotalRowTotal())
                        .build();
                data.add(sent);
            }
            // Counts rows processed so that the final row can be recognised at the end of the loop
            // and its group closed.
            count++;

            if(StringUtils.isEmpty(sentFavouriteReport.getReportName())) {
                detail.add("-");
            } else {
                // Id -2 marks the aggregated "Other" row. Its label counts the entities not shown
                // individually: distinctEntityCount minus (row - 1), or minus 4 when row is null.
                // For example, 12 entities and row 6 give "Other (7)".
                if(sentFavouriteReport.getScheduledReportId().equals(-2L)) {
                    detail.add(bundle.getString("Other")+" ("+(sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4))+")");
                } else {
                    detail.add(sentFavouriteReport.getReportName());
                }
            }
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());
            // p is empty only before the first row. After that, a different rank means the
            // previous group is complete, so its merged "Other" row is appended last and the group
            // is moved to rowDetail before the current row starts a new group.
            if((!p.equals("")) && (!sentFavouriteReport.getDenseRank().toString().equals(p))){
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // Rebuilds the same label as above to route the row either into the "Other" buffer or
            // straight into the group.
            if(detail.get(0).equals(bundle.getString("Other")+" ("+(sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4))+")")){
                others.add(detail);
            } else {
                detailList.add(detail);
            }
            // Updated only after routing, so the rank comparison above always looks at the
            // previous row.
            p = sentFavouriteReport.getDenseRank().toString();

            // The last rank has no later row to trigger the flush above, so it is closed here.
            // With an empty list the loop never runs and rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Applied after the rows are built, and changes the same attribute list that is returned
        // as headers.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());
        return
                GridResponse.builder()
                        .data(new ArrayList<>(Arrays.asList(data.toArray())))
                        .details((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ? rowDetail : null)
                        .grandTotals(request.getTop()==null ? grandTotals: null)
                        .meta(Meta.builder()
                                .type(SentFavouriteReport.class)
                                .name(bundle.getString("Sent_report_site"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                                .rowDetail(Attribute.builder()
                                        .value("rowDetail")
                                        .build())
                                .total(totalCount).build())
                        .warnings(null)
                        .headers(reportMetaDataEntity.getAttributes())
                        .build();
    }


    /**
     * Merges a group's "Other" rows into one. Columns 1 to 7 are parsed and summed as long values,
     * and the total is recomputed from those sums rather than taken from column 8. For example,
     * rows with pending 2 and 3 give 5. Both callers check that the list is not empty before
     * calling, which get(0) requires. The label comes from the first row.
     */
    private List<String> combineOthers(List<List<String>> othersList) {
        List<String> combinedOthersObj = new ArrayList<>();
        long pending = 0, sending = 0, reattempt = 0, successful = 0, noData = 0, tooBig = 0, error = 0, total = 0;

        for(List<String> o: othersList) {
            pending += Long.parseLong(o.get(1));
            sending += Long.parseLong(o.get(2));
            reattempt += Long.parseLong(o.get(3));
            successful += Long.parseLong(o.get(4));
            noData += Long.parseLong(o.get(5));
            tooBig += Long.parseLong(o.get(6));
            error += Long.parseLong(o.get(7));
        }
        total += pending;
        total += sending;
        total += reattempt;
        total += successful;
        total += noData;
        total += tooBig;
        total += error;
        combinedOthersObj.add(othersList.get(0).get(0));
        combinedOthersObj.add(String.valueOf(pending));
        combinedOthersObj.add(String.valueOf(sending));
        combinedOthersObj.add(String.valueOf(reattempt));
        combinedOthersObj.add(String.valueOf(successful));
        combinedOthersObj.add(String.valueOf(noData));
        combinedOthersObj.add(String.valueOf(tooBig));
        combinedOthersObj.add(String.valueOf(error));
        combinedOthersObj.add(String.valueOf(total));

        return  combinedOthersObj;
    }

    /**
     * Widths are set first. The "Sent_to" column is found by its untranslated key, so this lookup
     * has to run before the localization loop below replaces text with bundle values.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORTS_COLUMN_WIDTHS);

        Attribute orgAttr = reportMetaDataEntity.getAttributes()
                .stream().filter(attr -> attr.getText().trim().equals("Sent_to"))
                .findAny()
                .orElse(new Attribute());

        // When no column matches, the filter lands on a detached Attribute and the action below is
        // skipped.
        orgAttr.setFilter("sent");
        int orgIdx = reportMetaDataEntity.getAttributes().indexOf(orgAttr);

        if(orgIdx != -1) {
            // Clicking a value in this column filters on it and redirects to the department-level
            // sent favourite list.
            reportMetaDataEntity.getAttributes().get(orgIdx).setAction(ActionAttr.builder()
                    .type("filter")
                    .scopeRedirect(true)
                    .redirectUrl("/report/favourite/sent/list/department")
                    .build());
        }

        // The tooltip is translated before the text. If the tooltip key is missing, the exception
        // also skips the text, so both stay as raw keys and a warning is logged.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        // Format and alignment are applied last, after the text has been localized.
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
    }

    /**
     * Spring injects all four dependencies through this constructor, and the service keeps no
     * other state between calls.
     */
    public SentFavouriteReportSiteListNuxtService(final SentReportsUtil sentReportsUtil, final ISentFavouriteReportSiteListNuxtRepository sentFavouriteReportSiteListNuxtRepository, final ISentReportSiteListBarService sentReportSiteListBarService, final ReportUtility reportUtility) {
        this.sentReportsUtil = sentReportsUtil;
        this.sentFavouriteReportSiteListNuxtRepository = sentFavouriteReportSiteListNuxtRepository;
        this.sentReportSiteListBarService = sentReportSiteListBarService;
        this.reportUtility = reportUtility;
    }
}
