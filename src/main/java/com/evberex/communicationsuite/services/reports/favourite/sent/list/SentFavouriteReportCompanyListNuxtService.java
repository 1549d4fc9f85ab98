/*
 * Builds the organization-level grid of sent favourite reports: one summary row per organization
 * with status totals, plus per-organization detail rows for each report, where the "Other" rows
 * are merged into one. The column metadata is adjusted and translated first, then the request is
 * adjusted and the totals query fills a grand-totals row. A counts-only request returns at that
 * point. Otherwise the fetched rows are walked in order and grouped by dense rank into summary
 * rows in data and detail groups in rowDetail. combineOthers folds each group's "Other" rows into
 * a single row before the group is closed.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportCompanyListNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportCompanyListBarService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportCompanyListNuxtService;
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

/**
 * Spring service with constructor-injected collaborators; all grouping state is local to
 * getCompanyList, so calls share nothing besides the fields.
 */
@Service
public class SentFavouriteReportCompanyListNuxtService implements ISentFavouriteReportCompanyListNuxtService, LoggerSupport {
    private ReportUtility reportUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportCompanyListNuxtRepository sentFavouriteReportCompanyListNuxtRepository;
    private ISentReportCompanyListBarService sentReportCompanyListBarService;

    @Override
    public GridResponse getCompanyList(SentFavouriteReportRequest request,
                                       User user,
                                       String pageId) throws UnprocessableEntityException {

        // All labels, including the "Other" and "Overall_total" texts, come from this bundle in
        // the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Holds the dense-rank strings passed to ReportUtility.isVisited, whose result decides
        // whether a row adds an organization summary row.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();

        // detailList gathers the current organization's rows, others holds its "Other" rows until
        // they are merged, and rowDetail receives one closed detailList per group.
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        // Runs before the counts-only early return, so that response also carries adjusted,
        // translated headers in its meta.
        this.setAppLevelAdjustments(bundle, reportMetaDataEntity);

        // Runs before both repository calls, so they see the request as this helper leaves it.
        ReportHelper.setLengthWithTopParameter(request);

        CountsOfSentFavouriteReport total = sentFavouriteReportCompanyListNuxtRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        // The grand-totals row has the label, then the seven status counts, then the total. This
        // is the same column order as each detail row built in the loop.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString())
        );

        // A counts-only request gets grandTotals and meta without fetching rows; it has no data,
        // details, headers or fixLeft.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_report_company"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportCompanyListNuxtRepository.getCompanyReport(request);

        // p holds the previous row's dense rank, and an empty value means no row has been handled
        // yet; count is compared with the list size to detect the last row.
        String p = "";
        int count = 0;

        // Rows are grouped by dense rank; each group yields one organization row and its detail rows
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);

            List<String> detail = new ArrayList<>();

            // Only a row for which isVisited returns false adds a summary row, built from its
            // total* fields; every row adds a detail row.
            if (!visited) {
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

            count++;

            // An empty report name gives "-", even for the -2 marker, because it is checked first.
            // Scheduled report id -2 marks an aggregate row labelled "Other (n)", where n is
            // distinctEntityCount minus (row − 1), or minus 4 when row is null. For example, 12
            // distinct with row 6 gives "Other (7)", and 12 with a null row gives "Other (8)".
            if (StringUtils.isEmpty(sentFavouriteReport.getReportName())) {
                detail.add("-");
            } else if (sentFavouriteReport.getScheduledReportId().equals(-2L)) {
                detail.add(bundle.getString("Other") + " (" + ((sentFavouriteReport.getDistinctEntityCount()) - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentFavouriteReport.getReportName());
            }

            // Each count sits at a fixed index, 1 to 8, in the order combineOthers reads them:
            // pending, sending, try again later, success, no data, file too big, error, total.
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // A change of dense rank closes the previous group: its pending "Other" rows are
            // merged and appended last, and the group is pushed to rowDetail. This happens before
            // the current row is routed, so the current row starts the new group. Grouping
            // therefore assumes rows of one rank arrive consecutively.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(this.combineOthers(others));
                    others = new ArrayList<>();
                }

                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // Rows whose label equals the computed "Other (n)" text are held for merging; all
            // other rows go straight into the current group.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + ((sentFavouriteReport.getDistinctEntityCount()) - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }

            p = sentFavouriteReport.getDenseRank().toString();

            // The final group is closed here in the same way, because no later change of rank
            // would close it. An empty list skips the loop and leaves rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(this.combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Status column settings from the request are applied after the headers are translated and
        // before the headers are returned.
        this.sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());

        // Details are sent when row is null or non-zero, and are null when row is 0. Grand totals
        // are sent only when top is null.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_report_company"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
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

    // Merges all "Other" detail rows into a single row by summing their status counts
    private List<String> combineOthers(List<List<String>> othersList) {
        // Sums indexes 1 to 7 and rebuilds the total from those sums rather than from index 8. For
        // example, rows with pending 2 and 3 and success 5 and 0 give pending 5, success 5 and
        // total 10. Callers only pass a non-empty list; Long.parseLong throws on a non-numeric
        // cell.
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

        // The label is taken from the first merged row, since all rows in one group share the same
        // "Other (n)" text.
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
     * The "Sent_to" lookup matches the untranslated text key, so it must run before the
     * translation loop at the end.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {

        this.sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORTS_COLUMN_WIDTHS);

        // When no header has that text, the filter lands on a new Attribute outside the list; the
        // action below is attached only when indexOf finds the attribute in the list.
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getText().trim().equals("Sent_to")).findAny().orElse(new Attribute());
        orgAttr.setFilter("sent");

        this.sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        this.sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);

        final int orgIdx = reportMetaDataEntity.getAttributes().indexOf(orgAttr);
        if (orgIdx != -1) {
            // The organization column gets a filter action that redirects, in scope, to the
            // site-level favourite sent list.
            reportMetaDataEntity.getAttributes().get(orgIdx).setAction(ActionAttr.builder()
                    .type("filter")
                    .scopeRedirect(true)
                    .redirectUrl("/report/favourite/sent/list/site")
                    .build());
        }

        // Translate header texts and tooltips using the user's locale
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // The tooltip is translated before the text. A missing key logs a warning and keeps
            // the key as the label; if only the text key is missing, the tooltip stays translated.
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                this.getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Constructor injection; the four fields are not reassigned anywhere else in this class.
     */
    public SentFavouriteReportCompanyListNuxtService(final ReportUtility reportUtility,
                                                     final SentReportsUtil sentReportsUtil,
                                                     final ISentFavouriteReportCompanyListNuxtRepository sentFavouriteReportCompanyListNuxtRepository,
                                                     final ISentReportCompanyListBarService sentReportCompanyListBarService) {
        this.reportUtility = reportUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.sentFavouriteReportCompanyListNuxtRepository = sentFavouriteReportCompanyListNuxtRepository;
        this.sentReportCompanyListBarService = sentReportCompanyListBarService;
    }
}
