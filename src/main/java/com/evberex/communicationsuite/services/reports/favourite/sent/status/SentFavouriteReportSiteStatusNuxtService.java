/*
 * Builds the localized "sent favourite report status by site" grid for the Nuxt client from rows
 * that the repository returns grouped by dense rank. Column metadata is localized first, then the
 * repository totals become a grand-total row. When only counts are requested, the method returns
 * at that point without querying per-site rows. Otherwise each rank gets one summary entry in the
 * data list and one list of per-report-type detail rows. A site's "Other" rows are merged by
 * combineOthers into a single row at the end of its list.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.status;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportSiteStatusNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportSiteStatusNuxtService;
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

@Service
public class SentFavouriteReportSiteStatusNuxtService implements ISentFavouriteReportSiteStatusNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportSiteStatusNuxtRepository sentFavouriteReportSiteStatusRepository;

    public SentFavouriteReportSiteStatusNuxtService(final ReportUtility reportUtility,
                                                    final SentReportsUtil sentReportsUtil,
                                                    final ISentFavouriteReportSiteStatusNuxtRepository sentFavouriteReportSiteStatusRepository) {
        this.reportUtility = reportUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.sentFavouriteReportSiteStatusRepository = sentFavouriteReportSiteStatusRepository;
    }

    /**
     * Runs the totals query before branching, so both the counts-only response and the full
     * response carry the same grand totals and total count.
     */
    @Override
    public GridResponse getSiteList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // ResourceBundle.getBundle and getString throw MissingResourceException when the bundle or
        // a key such as "Overall_total" is absent, and that exception is not caught here.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Each row's dense rank is checked against this set through isVisited, and only rows
        // reported as not yet visited add a site summary to data.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();

        // Runs before the metadata lookup and both repository queries, so they all see the request
        // as it is after this helper.
        ReportHelper.setLengthWithTopParameter(request);

        final ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(request, pageId, user);

        // Localizes the header texts before either return path, because both responses include
        // this metadata.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        final CountsOfSentFavouriteReport total = sentFavouriteReportSiteStatusRepository.getTotal(request);
        // The raw row count from the totals query and the request's top value are passed together,
        // so a top limit can shape the reported total.
        final Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        // Keeps the same column order as each detail row: label, pending, sending, try again
        // later, success, no data, file too big, error, row total.
        final List<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()));

        // A null flag is treated as false. When the flag is true, the site query is never run and
        // the response has no data, details or headers.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse
                    .builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_status_site"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }

        // Rows of one site must be adjacent in this list, because the loop closes a group whenever
        // the dense rank differs from the previous row's rank.
        final List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportSiteStatusRepository.getSiteReport(request);

        // p holds the previous row's dense rank, and empty means no row has been handled yet.
        // count is compared with the list size to spot the last row.
        String p = "";
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            final List<String> detail = new ArrayList<>();

            if (!visited) {
                // The site-level totals come from the first row seen for each rank, and a null
                // site name is shown as "-".
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .siteName(Objects.nonNull(sentFavouriteReport.getSiteName()) ? sentFavouriteReport.getSiteName() : "-")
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
            count = count + 1;

            // A missing report type or "-2" marks the aggregated "Other" row of a site
            String reportType = !Objects.isNull(sentFavouriteReport.getReportType()) &&
                    !sentFavouriteReport.getReportType().equalsIgnoreCase("-2") ?
                    bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "DIGER";

            if (reportType.equals("DIGER")) {
                // The label counts the entities folded into "Other" as the distinct count minus
                // (row - 1), with 4 subtracted when row is null. For example, 12 distinct entities
                // with row 5 gives 12 - 4 = 8, shown as "Other (8)".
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

            // On a rank change, the merged "Other" row is appended after the previous site's named
            // rows, so it always comes last in that group before the group is stored.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula, so this test matches the "Other" label
            // written above for the current row.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row flushes the open group. An empty result never enters the loop, which
            // leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Called after the loop, on the same attribute list that is returned as headers.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());

        return GridResponse
                .builder()
                .data(new ArrayList<>(data))
                .details(Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_status_site"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Sums columns 1 to 7 over all rows and takes the label from the first row. The total is
     * recomputed from those seven sums, and column 8 is not read. For example, pending 2 and 3
     * with error 1 and 0 gives pending 5, error 1 and total 6. A non-numeric cell throws
     * NumberFormatException. An empty list would fail on get(0), but both callers check first.
     */
    private List<String> combineOthers(List<List<String>> othersList) {

        List<String> combinedOthersObj = new ArrayList<>();

        long pending = 0;
        long sending = 0;
        long reattempt = 0;
        long successful = 0;
        long noData = 0;
        long tooBig = 0;
        long error = 0;
        long total = 0;

        for (List<String> o : othersList) {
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

        return combinedOthersObj;
    }

    /**
     * Replaces each attribute's tooltip and then its text with their bundle values, which modifies
     * the metadata in place.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // If the tooltip key is missing, the text is left untranslated too. If only the
                // text key is missing, the tooltip stays translated and the warning shows the
                // translated tooltip.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        // Column format and alignment are set for every attribute after localization, whether or
        // not a key was missing.
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
    }
}
