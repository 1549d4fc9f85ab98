/*
 * Builds the grid response for the sent favourite report grouped by department. getDepartmentList
 * first localizes and adjusts the report metadata through setAppLevelAdjustments, then fetches
 * overall counts from the repository and, unless only totals are requested, the per-row report
 * data. Rows that share a dense rank form one group: the first row of each rank becomes a summary
 * entry in data, and every row becomes a nine-column detail row collected under that rank in
 * rowDetail. Within a group, detail rows labelled as the "Other" bucket are merged by
 * combineOthers into a single row appended after the named rows. All working lists are local to
 * each call; only the injected collaborators are shared.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportDepartmentListNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportDepartmentListBarService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportDepartmentListNuxtService;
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
public class SentFavouriteReportDepartmentListNuxtService implements ISentFavouriteReportDepartmentListNuxtService, LoggerSupport {

    /**
     * Collaborators assigned once by the constructor; no per-request state is kept in fields.
     */
    private ReportUtility reportUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportDepartmentListNuxtRepository sentFavouriteReportDepartmentListNuxtRepository;
    private ISentReportDepartmentListBarService sentReportDepartmentListBarService;

    @Override
    public GridResponse getDepartmentList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Every getString call on this bundle throws MissingResourceException when the key is
        // absent, so the keys used below must exist in the user's locale or in a fallback bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>(), sentFavouriteReportList;
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // The metadata is loaded and adjusted before either return path, so both response shapes
        // carry the same localized headers.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        setAppLevelAdjustments(bundle, reportMetaDataEntity);
        ReportHelper.setLengthWithTopParameter(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportDepartmentListNuxtRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // The nine entries follow the same column order as each detail row built in the loop: a
        // label, seven status counts, then the total.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), total.getPendingCount().toString(),
                total.getSendingCount().toString(), total.getTryAgainLaterCount().toString(), total.getSuccessCount().toString(),
                total.getNoDataCount().toString(), total.getFileTooBigCount().toString(), total.getErrorCount().toString(),
                total.getTotalCount().toString()));
        // When only counts and totals are wanted, the response carries grandTotals and meta but no
        // data or details, and the per-row query is skipped.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder().grandTotals(grandTotals).meta(Meta.builder()
                    .type(SentFavouriteReport.class).name(bundle.getString("Sent_report_department"))
                    .reportMetaDataEntity(reportMetaDataEntity)
                    .dateRange(ReportHelper.formattedDateRange(request, user))
                    .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                    .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                    .rowDetail(Attribute.builder().value("rowDetail").build())
                    .total(totalCount).build()).build();
        }
        sentFavouriteReportList = sentFavouriteReportDepartmentListNuxtRepository.getDepartmentReport(request);
        // p holds the dense rank of the previous row; the empty string marks the first iteration,
        // so no group is flushed before any row is read.
        String p = "";
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            // A summary entry is added to data only when isVisited reports this dense rank as not
            // yet seen, giving one entry per group from its first row.
            boolean isVisited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            if (!isVisited) {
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
            count += 1;
            // An empty report name yields "-" as the label, and such a row always stays with the
            // named rows.
            if (StringUtils.isEmpty(sentFavouriteReport.getReportName())) {
                detail.add("-");
            } else {
                // Scheduled report id -2 marks the "Other" bucket; its label counts the entities
                // left after the shown rows. For example, with 12 distinct entities and no row
                // parameter, 12 - 4 gives "Other (8)"; with row 6, 12 - 5 gives "Other (7)".
                if (sentFavouriteReport.getScheduledReportId().equals(-2L)) {
                    detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                            ((Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4) + 0)) + ")");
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
            // A change of dense rank closes the previous group. Its pending "Other" rows are
            // merged and appended last, then the group is pushed to rowDetail before the current
            // row is classified.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt exactly as on the "Other" branch above, so rows labelled there
            // go to others instead of detailList.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                    ((Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4) + 0)) + ")"))
                others.add(detail);
            else
                detailList.add(detail);
            p = sentFavouriteReport.getDenseRank().toString();
            // The final row has no successor to trigger the flush above, so its group is closed
            // here. With an empty result list, rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Runs after the loop on the attributes that are returned as headers below.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ?
                        rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_report_department"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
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
     * Merges "Other" detail rows by summing columns 1 to 7 as longs. The list must be non-empty
     * because the label is read from its first row; both callers check this. For example, pending
     * values "2" and "3" give "5".
     */
    private List<String> combineOthers(List<List<String>> othersList) {
        List<String> combinedOthersObj = new ArrayList<>();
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
        // The total is recomputed from the seven summed statuses rather than from the rows' own
        // total column.
        total += pending;
        total += sending;
        total += reattempt;
        total += successful;
        total += noData;
        total += tooBig;
        total += error;
        // All merged rows carry the same "Other (n)" label only if they share a dense rank, which
        // is how the caller groups them.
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

    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {

        /*
         * Set the column widths
         * */
        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORTS_COLUMN_WIDTHS);

        // The lookup matches the untranslated key "Sent_to", so it must run before the translation
        // loop at the end replaces text with localized strings. With no match, a detached new
        // Attribute is used so the calls after it need no null check.
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getText().trim().equals("Sent_to"))
                .findAny().orElse(new Attribute());
        orgAttr.setFilter("sent");

        // apply appropriate formats for the dynamic fields
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);

        /*
         * align the columns as necessary
         * */
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
        // Add the action to organization attr
        int orgIdx = reportMetaDataEntity.getAttributes().indexOf(orgAttr);
        // The redirect action is set only when the matched attribute is found in the list, turning
        // the organization column into a filter link to the person-level list.
        if (orgIdx != -1) {
            reportMetaDataEntity.getAttributes().get(orgIdx)
                    .setAction(ActionAttr.builder()
                            .type("filter")
                            .scopeRedirect(true)
                            .redirectUrl("/report/favourite/sent/list/person")
                            .build());
        }
        // The tooltip is translated before the text. If the tooltip key is missing, the exception
        // also skips the text translation, and both keep their raw values for that attribute.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ex) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Constructor injection by Spring; all four collaborators are required and are stored as
     * given.
     */
    public SentFavouriteReportDepartmentListNuxtService(final ReportUtility reportUtility, final SentReportsUtil sentReportsUtil,
                                                        final ISentFavouriteReportDepartmentListNuxtRepository sentFavouriteReportDepartmentListNuxtRepository,
                                                        final ISentReportDepartmentListBarService sentReportDepartmentListBarService) {
        this.reportUtility = reportUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.sentFavouriteReportDepartmentListNuxtRepository = sentFavouriteReportDepartmentListNuxtRepository;
        this.sentReportDepartmentListBarService = sentReportDepartmentListBarService;
    }
}
