/*
 * Builds the company-by-type view of the sent favourite report as a GridResponse. getCompanyList
 * first localizes the report metadata through setAppLevelAdjustments and reads grand totals from
 * the repository. In counts-only mode it stops there; otherwise it also loads the company rows,
 * each carrying a dense rank per company. The loop emits one summary entry per new rank into data
 * and gathers that company's per-status lines into one list of rowDetail, folding the company's
 * "Other" lines into a single line with combineOthers.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.type;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportCompanyTypeNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportCompanyTypeNuxtService;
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
public class SentFavouriteReportCompanyTypeNuxtService implements ISentFavouriteReportCompanyTypeNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportCompanyTypeNuxtRepository sentFavouriteReportCompanyTypeRepository;

    @Override
    public GridResponse getCompanyList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Every label lookup below uses this bundle, chosen by the user's locale string; a key
        // missing from it makes getString throw MissingResourceException and ends the request.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Runs before the metadata lookup and both repository queries, so all of them see the
        // request as this helper leaves it.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Must come before either response is built, since both pass reportMetaDataEntity on with
        // its localized texts, formats and alignment.
        setAppLevelAdjustments(bundle,reportMetaDataEntity);
        CountsOfSentFavouriteReport total = sentFavouriteReportCompanyTypeRepository.getTotal(request);
        // The count reported in meta is the repository's row count as passed through
        // delegateSizeOfReports with the request's top value.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Cell order is label, system alarm, system notification, missed call, scheduled, export,
        // then overall total; each detail line uses the same seven-cell order.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getSystemAlarmCount().toString(), total.getSystemNotificationCount().toString(),
                total.getMissedCallNotificationCount().toString(), total.getScheduledCount().toString(),
                total.getExportCount().toString(), total.getTotalCount().toString()));
        // In counts-only mode the method returns here, so the company report query never runs and
        // no data, details, headers or fixLeft are set.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_type_company"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SentReportsUtil.SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportCompanyTypeRepository.getCompanyReport(request);
        // p holds the dense rank of the previous row; the empty start value means no group is open
        // yet.
        String p = "";
        int count = 0;
        // Rows of one company must arrive consecutively, because a change in dense rank closes the
        // open group. For ranks 1, 1, 2 the third row flushes rank 1's two lines into rowDetail,
        // and the last-row check flushes rank 2.
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            // The summary entry comes only from the first row of a dense rank; totals on later
            // rows of that rank are not read.
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            if (!visited) {
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .companyName(Objects.nonNull(sentFavouriteReport.getCompanyName()) ? sentFavouriteReport.getCompanyName() : "-")
                        .totalSystemAlarm(sentFavouriteReport.getTotalSystemAlarm())
                        .totalSystemNotification(sentFavouriteReport.getTotalSystemNotification())
                        .totalMissedCallNotification(sentFavouriteReport.getTotalMissedCallNotification())
                        .totalScheduled(sentFavouriteReport.getTotalScheduled())
                        .totalExport(sentFavouriteReport.getTotalExport())
                        .totalRowTotal(sentFavouriteReport.getTotalRowTotal())
                        .build();
                data.add(sent);
            }
            count++;
            // The first detail cell is the row label: "-" for a null status, the localized Other
            // label for "DIGER" rows, else the status name. With distinctEntityCount 12 and no row
            // value, 4 is subtracted, giving "Other (8)"; with row 3 it subtracts 2, giving "Other
            // (10)".
            if (Objects.isNull(sentFavouriteReport.getStatus())) {
                detail.add("-");
            } else if ("DIGER".equals(sentFavouriteReport.getCompanyName())) {
                // "DIGER" rows are shown as the localized "Other" bucket with the count of entities it holds
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() -1) : 4)) + ")");
            } else {
                detail.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));
            }
            detail.add(sentFavouriteReport.getSystemAlarm().toString());
            detail.add(sentFavouriteReport.getSystemNotification().toString());
            detail.add(sentFavouriteReport.getMissedCallNotification().toString());
            detail.add(sentFavouriteReport.getScheduled().toString());
            detail.add(sentFavouriteReport.getExport().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // A rank change closes the previous company: its pending Other lines are merged into
            // one line after its regular lines, then the list goes into rowDetail and a new one
            // starts.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula to spot Other lines; those wait in others
            // instead of entering the detail list directly.
            if (detail.get(0).equals(bundle.getString("Other") + " (" +
                    (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row flushes the open group the same way, since no later rank change will.
            // With an empty report the loop never runs and rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_type_company"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Merges one company's Other lines into one. Cells 1 to 5 are summed as longs and the total is
     * recomputed from those five sums rather than read from cell 6; the label comes from the first
     * line. Alarms of 2 and 3 give 5. Callers pass only non-empty lists; a non-numeric cell makes
     * parseLong throw.
     */
    private List<String> combineOthers(List<List<String>> othersList) {
        List<String> combinedOthersObj = new ArrayList<>();
        long systemAlarm = 0;
        long systemNotification = 0;
        long missedCall = 0;
        long scheduled = 0;
        long export = 0;
        long total = 0;
        for (List<String> o : othersList) {
            systemAlarm += Long.parseLong(o.get(1));
            systemNotification += Long.parseLong(o.get(2));
            missedCall += Long.parseLong(o.get(3));
            scheduled += Long.parseLong(o.get(4));
            export += Long.parseLong(o.get(5));
        }
        total += systemAlarm;
        total += systemNotification;
        total += missedCall;
        total += scheduled;
        total += export;
        combinedOthersObj.add(othersList.get(0).get(0));
        combinedOthersObj.add(String.valueOf(systemAlarm));
        combinedOthersObj.add(String.valueOf(systemNotification));
        combinedOthersObj.add(String.valueOf(missedCall));
        combinedOthersObj.add(String.valueOf(scheduled));
        combinedOthersObj.add(String.valueOf(export));
        combinedOthersObj.add(String.valueOf(total));
        return combinedOthersObj;
    }

    /**
     * Replaces each attribute's tooltip and text keys with their bundle values. A missing tooltip
     * key leaves both unchanged; if only the text key is missing the tooltip is already replaced,
     * so the warning shows the translated tooltip. Column formats and alignment are then set on
     * the same entity.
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

    /**
     * Spring supplies the three collaborators through this constructor.
     */
    public SentFavouriteReportCompanyTypeNuxtService(
            final ReportUtility reportUtility,
            final SentReportsUtil sentReportsUtil,
            final ISentFavouriteReportCompanyTypeNuxtRepository sentFavouriteReportCompanyTypeRepository) {
        this.reportUtility = reportUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.sentFavouriteReportCompanyTypeRepository = sentFavouriteReportCompanyTypeRepository;
    }
}
