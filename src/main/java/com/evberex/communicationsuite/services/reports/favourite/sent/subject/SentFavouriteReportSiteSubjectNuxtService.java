/*
 * Builds the grid response for sent favourite reports broken down by site. It gives one summary
 * entry per report, per-organization detail rows grouped under each report, and a grand-total row.
 * getSiteList first prepares the column metadata through setAppLevelAdjustments, reads the totals,
 * and then reads the row set from the repository. It walks those rows once, using each row's dense
 * rank to split them into groups, and combineOthers folds a group's "Other" rows into a single
 * row. When the request asks only for counts and totals, the row query is never made.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.subject;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportSiteSubjectNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportSiteSubjectNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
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
import java.util.ResourceBundle;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Lombok generates a constructor taking the three fields below, and Spring injects the repository
 * and both utilities through it.
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportSiteSubjectNuxtService implements ISentFavouriteReportSiteSubjectNuxtService, LoggerSupport {

    private ISentFavouriteReportSiteSubjectNuxtRepository sentFavouriteReportSiteRepository;
    private SentReportsUtil sentReportsUtil;
    private ReportUtility reportUtility;

    @Override
    public GridResponse getSiteList(SentFavouriteReportRequest request,
                                    User user, String pageId) throws UnprocessableEntityException {
        // Labels, report-type names and column texts all come from the "messages" bundle for the
        // user's locale. Each getString here throws MissingResourceException for an absent key,
        // and only the column translation loop in setAppLevelAdjustments catches it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Holds the dense ranks seen so far and is passed to isVisited on every iteration, so it
        // decides which rows start a new summary entry in data.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        // detailList collects the named detail rows of the current group and others holds its
        // "Other" rows until they are merged. rowDetail gets one finished detailList per group, in
        // the order the groups appear.
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();

        // Runs before the metadata lookup and both repository calls, so every later step reads the
        // request after this adjustment.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        // The metadata is adjusted in place before either return path uses it, so both responses
        // carry the same widths, filters, formats and translated headers.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        CountsOfSentFavouriteReport total = sentFavouriteReportSiteRepository.getTotal(request);
        // The reported total is derived from the repository's row count together with the
        // request's top value rather than from the number of rows returned.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Uses the same eleven-column layout as each detail row: a label, three blank columns,
        // then pending, sending, try-again-later, success, no-data, file-too-big and error counts.
        // combineOthers depends on these counts sitting at positions 4 to 10.
        List<String> gtRow = new ArrayList<>(Arrays.asList(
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

        // A null flag counts as false, so only an explicit true takes this totals-only path.
        if (nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            // The style map follows the duration type: 2 selects the D2 map, 3 selects the D3 map,
            // and null or any other value falls back to the default map.
            return GridResponse.builder()
                    .grandTotals(gtRow)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_subject_site"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(isNull(request.getDurationType()) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP : request.getDurationType().equals(2) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP : request.getDurationType().equals(3) ?  SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP : SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportSiteRepository.getSiteReport(request);
        // p is the previous row's dense rank as a string. Because it starts empty, the first row
        // never closes a group. count is the number of rows handled, used to spot the last one.
        String p = "";
        int count = 0;

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            String reportType;

            // Scheduled reports get the schedule name prefixed. For example, a positive schedule
            // type with a null report type gives "<translated schedule>, e-mail", and the same row
            // without a schedule gives just "e-mail".
            if (nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0) {
                reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType())) + ", " + (nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
            } else {
                reportType = nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
            }

            if (!visited) {
                // The summary entry takes its report-level fields from the first row of each dense
                // rank. A null or zero sending duration is shown as "-" instead of being
                // formatted.
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .reportName(nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-")
                        .queueTime(sentFavouriteReport.getQueueTime())
                        .reportType(reportType)
                        .sendDuration(nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals(0L) ? DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-")
                        .totalPending(sentFavouriteReport.getTotalPending())
                        .totalSending(sentFavouriteReport.getTotalSending())
                        .totalTryAgainLater(sentFavouriteReport.getTotalTryAgainLater())
                        .totalSuccess(sentFavouriteReport.getTotalSuccess())
                        .totalNoData(sentFavouriteReport.getTotalNoData())
                        .totalFileTooBig(sentFavouriteReport.getTotalFileTooBig())
                        .totalError(sentFavouriteReport.getTotalError())
                        .build();

                data.add(sent);
            }

            count++;
            // "DIGER" marks the aggregated row for organizations beyond the requested row limit
            if (isNull(sentFavouriteReport.getOrganizationName())) {
                detail.add("-");
            } else if (sentFavouriteReport.getOrganizationName().equals("DIGER")) {
                // The number in brackets is how many organizations the "Other" row stands for. For
                // example, 12 distinct entities with row = 5 gives 12 − 4 = 8, so the label is
                // "Other (8)". A null row subtracts 4, the same as row = 5.
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentFavouriteReport.getOrganizationName());
            }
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

            // When the dense rank changes, the previous group is closed: its merged "Other" row
            // goes after its named rows, then the group is added to rowDetail. This assumes the
            // rows arrive ordered by dense rank, so each group is contiguous and lines up with the
            // single data entry made on its first row.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The "Other" label is rebuilt here to route the row. Any row whose first column
            // matches it is held in others for merging rather than added straight to detailList.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }

            p = sentFavouriteReport.getDenseRank().toString();

            // The last row closes the final group, since no later rank change will do it. With an
            // empty result the loop never runs, so data and rowDetail both stay empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Runs after the rows are built and acts on the same attribute list that is returned as
        // headers.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());

        // Details are left out only when row is exactly 0. Grand totals are sent only when no top
        // limit is set. fixLeft is passed through only when it is smaller than the number of
        // columns, otherwise it is null. The style map follows the same rule as the totals-only
        // response.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((nonNull(request.getRow()) && request.getRow() != 0) || isNull(request.getRow()) ? rowDetail : null)
                .grandTotals(request.getTop() == null ?gtRow :null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_subject_site"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(isNull(request.getDurationType()) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP : request.getDurationType().equals(2) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP : request.getDurationType().equals(3) ?  SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP : SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Precondition: othersList is non-empty, which both callers check before calling. Counts are
     * summed by position; for example, pending values "3" and "5" give "8". A non-numeric count
     * throws NumberFormatException. The label and the three blank columns are copied from the
     * first entry.
     */
    private List<String> combineOthers(List<List<String>> othersList) {
        List<String> combinedOthersObj = new ArrayList<>();
        long pending = 0,
                sending = 0,
                reattempt = 0,
                successful = 0,
                noData = 0,
                tooBig = 0,
                error = 0;

        for (var o : othersList) {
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

    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        // Widths, number formats and alignment come from SentReportsUtil and are applied to the
        // attributes before their texts are translated.
        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_SUBJECT_COLUMN_WIDTHS);
        // If the named column is missing, orElse supplies a throwaway Attribute, so the setter
        // changes nothing and nothing is thrown.
        reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("reportName")).findAny().orElse(new Attribute()).setFilter("sent");
        reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("reportType")).findAny().orElse(new Attribute()).setFilter("sent");
        reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("queueTime")).findAny().orElse(new Attribute()).setFilter("date-time");
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
        // Skipped if no attribute has the text "Queue_time". This must run before the loop below,
        // which replaces each text with its translation.
        int idx = reportMetaDataEntity.getAttributes().indexOf(reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getText().equals("Queue_time")).findFirst().orElse(null));
        if (idx >= 0) {
            (reportMetaDataEntity.getAttributes().get(idx)).setFormat("daily");
        }
        // The tooltip is translated before the text. A missing tooltip key therefore leaves the
        // text untranslated, while a missing text key leaves the tooltip already translated. The
        // warning prints whatever values the attribute holds at that point, so one of them may
        // already be translated.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }
}
