/*
 * Builds the company-level sent-favourite status grid as a GridResponse. Column metadata is loaded
 * and localized first, then overall counts are fetched. When only totals are requested the method
 * returns at that point. Otherwise per-company, per-report-type rows are read and turned into one
 * summary row per company in data and one list of detail rows per company in details. Grouping
 * walks the rows in order, keyed by dense rank, with the previous rank in p and the open group in
 * detailList and others. combineOthers merges a group's "Other" rows into one before the group is
 * closed.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportCompanyStatusNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportCompanyStatusNuxtService;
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

/**
 * Spring service whose three collaborators are supplied once through the constructor; no other
 * code shown assigns them.
 */
@Service
public class SentFavouriteReportCompanyStatusNuxtService implements ISentFavouriteReportCompanyStatusNuxtService, LoggerSupport {
    private ReportUtility reportUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportCompanyStatusNuxtRepository sentFavouriteReportCompanyStatusRepository;

    @Override
    public GridResponse getCompanyList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Every resource key used below (column labels, "Other", "Overall_total", the report name)
        // resolves in the user's locale. A key missing from the bundle makes getString throw
        // MissingResourceException, which only setAppLevelAdjustments catches.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Dense ranks already seen, passed to ReportUtility.isVisited so that a company's summary
        // row is added only for rows it reports as unseen.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Called before the metadata and repository calls, so each of them receives the request as
        // adjusted here.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        // Localizes the column texts and sets their format and alignment in place, on the metadata
        // object that is later returned in both meta and headers.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        // Overall counts across the whole filtered set; they feed grandTotals and, through the row
        // count, the reported total.
        CountsOfSentFavouriteReport total = sentFavouriteReportCompanyStatusRepository.getTotal(request);


        // The size reported in meta.total is derived from the row count together with the top
        // limit, not from the number of rows fetched below.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());


        // The grand-total row uses the same nine-column layout as each detail row: label, pending,
        // sending, try again later, success, no data, file too big, error, row total.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()));

        // Totals-only mode returns the grand totals and metadata without querying company rows, so
        // data, details and headers stay unset. The null check keeps an absent flag from failing
        // on unboxing.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_status_company"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                                    ? request.getDigitsAfterFloatPoint().intValue() : 0)
                            .rowDetail(Attribute.builder()
                                    .value("rowDetail")
                                    .build())
                            .total(totalCount)
                            .build()).build();


        // All rows of one company share a dense rank and must be adjacent. A rank that reappears
        // after a different one would open a second detail group.
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportCompanyStatusRepository.getCompanyReport(request);
        // Dense rank of the previous row. It stays empty until the first row, so no group is
        // closed before one has started.
        String p = "";

        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            // A summary row is built from the Total* fields only when isVisited reports this rank
            // as not seen before. The per-row status fields go into the detail row instead.
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            if (!visited) {
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .companyName(Objects.nonNull(sentFavouriteReport.getCompanyName()) ? sentFavouriteReport.getCompanyName() : "-")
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
            count++;
            // A null report type or "-2" marks the catch-all bucket and is tagged with the
            // internal marker DIGER. Any other type is mapped to a message key and localized.
            String reportType = (!Objects.isNull(sentFavouriteReport.getReportType()) && !sentFavouriteReport.getReportType().equalsIgnoreCase("-2")) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "DIGER";
            // The catch-all label shows how many entities fall outside the listed ones:
            // distinctEntityCount minus (row - 1), or minus 4 when row is absent. With 12 entities
            // and row 6 that is 12 - 5 = 7, giving "Other (7)"; with row absent it is 12 - 4 = 8.
            if (reportType.equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - ((!Objects.isNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")");
            else
                detail.add(reportType);

            // Positions matter here: combineOthers reads indices 1 to 7 of these rows as the seven
            // status counts.
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // On a rank change the previous company's group is closed. Its merged "Other" row, if
            // any, is appended last, then the group is added to rowDetail and a fresh list is
            // started.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The same label is rebuilt to decide the bucket. A matching row is held back in
            // others so it can be merged and placed after that company's named report types.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - ((!Objects.isNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")"))
                others.add(detail);
            else
                detailList.add(detail);
            p = sentFavouriteReport.getDenseRank().toString();
            // The final row has no following rank change to close its group, so the same close-out
            // runs here. An empty result list never enters the loop and leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Runs after the loop and only on the full-grid path, adjusting the header attributes from
        // the request.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());
        // details is left out only when row is exactly 0, and grandTotals only when a top limit is
        // set. fixLeft is passed on only when it is smaller than the number of columns.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_status_company"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                                ? request.getDigitsAfterFloatPoint().intValue() : 0)
                        .rowDetail(Attribute.builder()
                                .value("rowDetail")
                                .build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Merges one company's "Other" detail rows into a single row that takes the first row's label.
     * Callers pass only a non-empty list. Each value must parse as a long, or
     * NumberFormatException propagates.
     */
    private List<String> combineOthers(List<List<String>> others) {
        List<String> combinedOthersObj = new ArrayList<>();

        long pending = 0, sending = 0, reattempt = 0, successful = 0, noData = 0, tooBig = 0, error = 0, total = 0;

        for (List<String> o : others) {
            pending += Long.parseLong(o.get(1));
            sending += Long.parseLong(o.get(2));
            reattempt += Long.parseLong(o.get(3));
            successful += Long.parseLong(o.get(4));
            noData += Long.parseLong(o.get(5));
            tooBig += Long.parseLong(o.get(6));
            error += Long.parseLong(o.get(7));
        }
        // The row total is recomputed as the sum of the seven merged statuses, not by summing
        // index 8. Example: rows with pending 2 and 3 and error 1 and 0, all else zero, merge to
        // pending 5, error 1, total 6.
        total += pending;
        total += sending;
        total += reattempt;
        total += successful;
        total += noData;
        total += tooBig;
        total += error;

        combinedOthersObj.add(others.get(0).get(0));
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
     * Translates each column's tooltip and text keys through the bundle. A missing key is logged
     * and the loop moves on to the next column. The tooltip is replaced before the text is looked
     * up, so a missing text key leaves a translated tooltip beside an untranslated text.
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
        // Format and alignment are set after localization, on the same attribute list.
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
    }

    /**
     * Constructor injection of the report utility, the sent-report helper and the repository.
     */
    public SentFavouriteReportCompanyStatusNuxtService(final ReportUtility reportUtility,
            final SentReportsUtil sentReportsUtil,
            final ISentFavouriteReportCompanyStatusNuxtRepository sentFavouriteReportCompanyStatusRepository) {
        this.reportUtility = reportUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.sentFavouriteReportCompanyStatusRepository = sentFavouriteReportCompanyStatusRepository;
    }
}
