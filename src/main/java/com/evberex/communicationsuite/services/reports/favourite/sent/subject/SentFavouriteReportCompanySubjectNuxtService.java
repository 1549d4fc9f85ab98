/*
 * Builds the grid response for the sent favourite report page, where each report is a main-table
 * row and its top companies are detail rows beneath it. getCompanyList loads localized labels,
 * prepares column metadata through setAppLevelAdjustments, then reads totals and per-company rows
 * from the repository. It groups consecutive rows by dense rank into one main entry plus one
 * detail list per report. Rows for the grouped "DIGER" companies are merged by combineOthers into
 * one detail row per report. A request flagged for counts only gets totals and metadata, and the
 * company rows are never queried.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.subject;

import static com.evberex.communicationsuite.utilities.reports.SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP;
import static com.evberex.communicationsuite.utilities.reports.SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP;
import static com.evberex.communicationsuite.utilities.reports.SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectNuxtService;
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
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The {@link SentFavouriteReportCompanySubjectNuxtService} is responsible for business logics of sent favourite report
 * top5 companies and subjects list page.
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportCompanySubjectNuxtService implements ISentFavouriteReportCompanySubjectNuxtService,
    LoggerSupport {

    /**
     * Source of both the grand totals and the per-company rows; the service only reshapes what it
     * returns.
     */
    private ISentFavouriteReportCompanySubjectNuxtRepository sentFavouriteReportCompanyRepository;
    private SentReportsUtil sentReportsUtil;
    private ReportUtility reportUtility;

    /**
     * Detail and grand-total rows share one 11-column layout: name, three blanks, then pending,
     * sending, try-again-later, success, no-data, file-too-big and error counts. combineOthers
     * reads that layout by index.
     */
    @Override
    public GridResponse getCompanyList(SentFavouriteReportRequest request, User user, String pageId)
        throws UnprocessableEntityException {
        // Every label and header comes from this bundle. A key missing here throws
        // MissingResourceException, which this method does not catch.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Ranks already seen, so each report gets only one main-table row even though it spans
        // several repository rows.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        // One entry per report, in the same order as data, each holding that report's company
        // detail rows.
        List<List<List<String>>> rowDetail = new ArrayList<>();

        // Runs before any repository or metadata call, so anything it changes on the request is
        // seen by all of them.
        ReportHelper.setLengthWithTopParameter(request);

        //configure report attributes
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        CountsOfSentFavouriteReport total = sentFavouriteReportCompanyRepository.getTotal(request);
        // The reported total comes from the raw count combined with the request's top setting, not
        // from the size of the list built below.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
            StringUtils.EMPTY,
            StringUtils.EMPTY,
            StringUtils.EMPTY,
            total.getPendingCount().toString(),
            total.getSendingCount().toString(),
            total.getTryAgainLaterCount().toString(),
            total.getSuccessCount().toString(),
            total.getNoDataCount().toString(),
            total.getFileTooBigCount().toString(),
            total.getErrorCount().toString()));

        // The null check comes first so a missing flag is treated as false instead of failing on
        // unboxing.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                .grandTotals(grandTotals)
                .meta(Meta.builder()
                    .type(SentFavouriteReport.class)
                    .name(bundle.getString("Sent_rep_subject_company"))
                    .reportMetaDataEntity(reportMetaDataEntity)
                    .dateRange(ReportHelper.formattedDateRange(request, user))
                    .styleMap(Objects.isNull(request.getDurationType()) ?
                        SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP :
                        request.getDurationType().equals(2) ?
                            SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP :
                            request.getDurationType().equals(3) ?
                                SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP :
                                SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP)
                    .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                    .rowDetail(Attribute.builder().value("rowDetail").build())
                    .total(totalCount)
                    .build()
                ).build();
        }

        // Rows for one report are expected to be contiguous, because grouping below only notices a
        // change of dense rank between neighbouring rows.
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportCompanyRepository.getCompanyReport(request);

        // Empty means no group has started yet, so the first row never triggers a flush of an
        // earlier group.
        String previousDenseRank = StringUtils.EMPTY;
        // Counts processed rows so the last row can be detected and its group flushed after the
        // loop has nothing more to compare against.
        int count = 0;
        //loop for two purposes: adding every time report details and adding one time report title
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {

            // By the loop's intent, only the first row of each rank builds a main-table entry;
            // later rows of the same rank add only details.
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            String reportType;

            // A positive schedule type prefixes the export label, giving for example "<schedule
            // label>, e-mail" when the row has no report type. A null or zero schedule type yields
            // the export label or "e-mail" alone.
            if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0) {
                reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType()))
                    .concat(", ")
                    .concat(Objects.nonNull(sentFavouriteReport.getReportType()) ?
                        bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
            } else {
                reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ?
                    bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
            }

            //report filling for main table
            if (!visited) {
                // A null report name shows "-". A null or zero sending duration also shows "-"
                // instead of a formatted duration.
                SentFavouriteReport sent = SentFavouriteReport.builder()
                    .reportName(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-")
                    .queueTime(sentFavouriteReport.getQueueTime())
                    .reportType(reportType)
                    .sendDuration(Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration()
                        .equals(0L) ?
                        DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "-")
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
            // Incremented for every row, visited or not, so it reaches the list size exactly on
            // the last row.
            count++;

            //report filling for details
            if (Objects.isNull(sentFavouriteReport.getOrganizationName())) {
                detail.add("-");
            } else if (sentFavouriteReport.getOrganizationName().equals("DIGER")) {  //if we are on others
                // The label counts the companies left out of the top list. With 12 distinct
                // entities and row 5, it subtracts 4 and gives "Other (8)". A null row is treated
                // as top 5.
                detail.add(bundle.getString("Other") + " (" +
                    (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) +
                    ")"); //4 is top5 meaning if top5 is selected on UI then we should include rest of the companies in this number.

            } else {
                detail.add(sentFavouriteReport.getOrganizationName());
            }
            detail.add(StringUtils.EMPTY);
            detail.add(StringUtils.EMPTY);
            detail.add(StringUtils.EMPTY);
            // The counts are kept as strings here and parsed back by combineOthers, so they must
            // stay plain integer text.
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());

            //here we approaching to add top5's details to rowDetail list
            if (!previousDenseRank.equals(StringUtils.EMPTY) &&
                !sentFavouriteReport.getDenseRank().toString().equals(previousDenseRank)) {
                //the previous report is finished, so its collected others details are merged into its details
                if (!CollectionUtils.isEmpty(others)) {
                    // Several "DIGER" rows of the finished report become one summed row, placed
                    // after that report's named companies.
                    detailList.add(combineOthers(others)); //combines others details and add to details
                    // A fresh list is needed because the previous one now belongs to the finished
                    // report's output.
                    others = new ArrayList<>();
                }
                // The flush happens before the current row is added, so the current row starts the
                // new report's group.
                rowDetail.add(detailList); //this basically holds individual companies's details
                detailList = new ArrayList<>();
            }


            // The label is rebuilt with the same formula as above, so only rows that took the
            // "DIGER" branch land in others.
            if (detail.get(0).equals(
                bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                    (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }

            //for understand last company's information has come because there is no more iteration.
            previousDenseRank = sentFavouriteReport.getDenseRank().toString();
            // After the last row no rank change will occur, so the final group is flushed here. An
            // empty result list never enters the loop and leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Adjusts the header attributes after the rows are built and before they are returned as
        // headers.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());
        // Details are returned unless row is exactly 0. Grand totals appear only when no top value
        // is set. fixLeft is passed only when it is smaller than the number of columns.
        return GridResponse.builder()
            .data(new ArrayList<>(data))
            .details(Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()) ? rowDetail : null)
            .grandTotals(request.getTop() == null ? grandTotals : null)
            .meta(Meta.builder()
                .type(SentFavouriteReport.class)
                .name(bundle.getString("Sent_rep_subject_company"))
                .reportMetaDataEntity(reportMetaDataEntity)
                .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                    reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                    reportMetaDataEntity.getFixLeft() : null)
                .dateRange(ReportHelper.formattedDateRange(request, user))
                .styleMap(Objects.isNull(request.getDurationType()) ?
                    SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP :
                    request.getDurationType().equals(2) ?
                        SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP :
                        request.getDurationType().equals(3) ?
                            SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP :
                            SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP)
                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                .rowDetail(Attribute.builder().value("rowDetail").build())
                .total(totalCount)
                .build()
            )
            .warnings(null)
            .headers(reportMetaDataEntity.getAttributes())
            .build();
    }

    /**
     * Requires a non-empty list, since the label columns are taken from the first entry. Both
     * callers check this before calling.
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
        // Sums columns 4 to 10 across the rows. Two rows with pending "3" and "2" give pending
        // "5".
        for (List<String> o : othersList) {
            pending += Long.parseLong(o.get(4));
            sending += Long.parseLong(o.get(5));
            reattempt += Long.parseLong(o.get(6));
            successful += Long.parseLong(o.get(7));
            noData += Long.parseLong(o.get(8));
            tooBig += Long.parseLong(o.get(9));
            error += Long.parseLong(o.get(10));
        }
        // Columns 0 to 3 are copied from the first row, which keeps its "Other (n)" label and the
        // three blanks.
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

    private void setAppLevelAdjustments(ResourceBundle bundle,
        ReportMetaDataEntity reportMetaDataEntity) {
        // Widths are applied before any attribute text is translated.
        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_SUBJECT_COLUMN_WIDTHS);

        // If no attribute has this value, the filter is set on a detached new Attribute, so the
        // metadata is left unchanged rather than failing.
        Attribute subjectAttr = reportMetaDataEntity.getAttributes().stream()
            .filter(attr -> attr.getValue().trim().equals("reportName"))
            .findAny().orElse(new Attribute());
        subjectAttr.setFilter("sent");

        Attribute reportTypeAttr = reportMetaDataEntity.getAttributes().stream()
            .filter(attr -> attr.getValue().trim().equals("reportType"))
            .findAny().orElse(new Attribute());
        reportTypeAttr.setFilter("sent");

        // Sets the queue time column to the date-time filter, while the two columns before it use
        // the "sent" filter.
        Attribute queueTimeAttr = reportMetaDataEntity.getAttributes().stream()
            .filter(attr -> attr.getValue().trim().equals("queueTime"))
            .findAny().orElse(new Attribute());
        queueTimeAttr.setFilter("date-time");

        // The "daily" format below is applied after this general format pass, so it overrides
        // whatever format this pass gives the queue time column.
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);

        // This matches on the raw key "Queue_time", so it must run before line 294 swaps texts for
        // translations. It is skipped if no attribute carries that text.
        int idx =
            reportMetaDataEntity.getAttributes().indexOf(reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getText().equals("Queue_time")).findFirst().orElse(null));
        if (idx >= 0) {
            reportMetaDataEntity.getAttributes().get(idx).setFormat("daily");
        }

        // Each attribute's text and tooltip hold bundle keys until this loop replaces them, so any
        // matching on raw keys must come before it.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is translated first. If only the text key is missing, the tooltip
                // stays translated and the text keeps its raw key.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                // A missing key is logged and skipped, so one untranslated column does not stop
                // the others.
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }
}
