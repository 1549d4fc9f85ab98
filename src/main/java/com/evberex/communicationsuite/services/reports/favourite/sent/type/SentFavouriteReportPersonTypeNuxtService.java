/*
 * Builds the person-level sent favourite report for a grid: one summary row per person, plus that
 * person's detail rows broken down by status. getPersonList first loads the report metadata and
 * localizes it through setAppLevelAdjustments. It then reads the overall totals from the
 * repository and returns either those totals alone or the full report built from the per-status
 * rows. The loop needs rows of the same dense rank to be contiguous: it adds a summary at each
 * rank's first row and collects detail rows until the rank changes. A group's "Other" rows are
 * merged by combineOthers into one row placed after that group's other detail rows.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportPersonTypeNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportPersonTypeNuxtService;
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

import static com.evberex.communicationsuite.utilities.reports.SentReportsUtil.SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP;
import static com.evberex.communicationsuite.utilities.reports.SentReportsUtil.SENT_REPORT_COLUMN_ALIGN;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

@Service
public class SentFavouriteReportPersonTypeNuxtService implements ISentFavouriteReportPersonTypeNuxtService, LoggerSupport {


    /**
     * Supplies the report metadata (column attributes and the fix-left setting) used for headers
     * and meta.
     */
    private ReportUtility reportUtility;

    /**
     * Resolves status labels and applies column format and alignment to the metadata.
     */
    private SentReportsUtil sentReportsUtil;

    /**
     * Source of both the overall totals and the per-status rows.
     */
    private ISentFavouriteReportPersonTypeNuxtRepository sentFavouriteReportPersonTypeRepository;

    /**
     * Each detail row has seven cells: label, system alarm, system notification, missed call,
     * scheduled, export and row total.
     */
    @Override
    public GridResponse getPersonList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {

        // Every label and header text below comes from this bundle, chosen by the user's locale
        // string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        // detailList holds the current person's ordinary detail rows and others holds that
        // person's "Other" rows; rowDetail gets one finished group per person, in the order
        // persons first appear.
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        ReportHelper.setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Localization runs before either response path reads the metadata, so the count-only
        // response also carries translated headers.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        // Totals are read before the count-only check because both response shapes use them;
        // totalCount is derived from the row count and the top parameter.
        CountsOfSentFavouriteReport total = sentFavouriteReportPersonTypeRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        List<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getSystemAlarmCount().toString(),
                total.getSystemNotificationCount().toString(),
                total.getMissedCallNotificationCount().toString(),
                total.getScheduledCount().toString(),
                total.getExportCount().toString(),
                total.getTotalCount().toString()
        ));

        // A null flag counts as false, so the full report is built unless the flag is explicitly
        // true; this path leaves out data, details, headers and fixLeft.
        if (nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder().type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_type_person"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportPersonTypeRepository.getPersonReport(request);

        // p is the previous row's dense rank, empty before the first row; count shows when the
        // last row has been handled, so the final group can be flushed.
        String p = "";
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            // A summary row is added only when isVisited reports this dense rank as not yet seen,
            // so later rows of the same person add only detail.
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();

            if (!visited) {

                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .userName(Objects.nonNull(sentFavouriteReport.getUserName()) ? sentFavouriteReport.getUserName() : "-")
                        .totalSystemAlarm(sentFavouriteReport.getTotalSystemAlarm())
                        .totalSystemNotification(sentFavouriteReport.getTotalSystemNotification())
                        .totalMissedCallNotification(sentFavouriteReport.getTotalMissedCallNotification())
                        .totalScheduled(sentFavouriteReport.getTotalScheduled())
                        .totalExport(sentFavouriteReport.getTotalExport())
                        .totalRowTotal(sentFavouriteReport.getTotalRowTotal())

                        .build();
                data.add(sent);
            }

            //detail - start
            count++;
            // First cell: "-" for a row without status, "Other (n)" for the row whose user name is
            // DIGER, otherwise the localized status name. n is the distinct entity count minus
            // (row - 1), or minus 4 when row is null; for example, 9 entities with row 5 gives
            // "Other (5)".
            if (Objects.isNull(sentFavouriteReport.getStatus())) {
                detail.add("-");
            } else if ("DIGER".equals(sentFavouriteReport.getUserName())) {
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(),bundle));
            }
            detail.add(sentFavouriteReport.getSystemAlarm().toString());
            detail.add(sentFavouriteReport.getSystemNotification().toString());
            detail.add(sentFavouriteReport.getMissedCallNotification().toString());
            detail.add(sentFavouriteReport.getScheduled().toString());
            detail.add(sentFavouriteReport.getExport().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());
            //detail - end

            if ((!p.equals(""))) {
                if ((!sentFavouriteReport.getDenseRank().toString().equals(p))) {

                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(combineOthers(others));
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }

            // The label is recomputed with the same formula, so only rows from the DIGER branch
            // match and go to others; every other row, "-" included, is ordinary detail.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) { //other
                others.add(detail);
            } else {
                detailList.add(detail);
            }

            // Set after the rank check, so that check always compares against the previous row.
            p = sentFavouriteReport.getDenseRank().toString();

            // Flushes the last group, since no later rank change will; an empty result never
            // enters the loop and leaves rowDetail empty.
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
                .details((nonNull(request.getRow()) && request.getRow() != 0) || (isNull(request.getRow())) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder().type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_type_person"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Collapses a group's "Other" rows into one row, keeping the first row's label and summing
     * each count column as a long. For example, [Other (3),1,2,0,0,4,7] and [Other
     * (3),2,0,1,0,0,3] give [Other (3),3,2,1,0,4,10]. It reads the first element, and callers pass
     * it only non-empty lists.
     */
    private List<String> combineOthers(List<List<String>> othersList) {
        List<String> combinedOthersObj = new ArrayList<>();
        long systemAlarm = 0L;
        long systemNotification = 0L;
        long missedCall = 0L;
        long scheduled = 0L;
        long export = 0L;
        long total = 0L;

        for (List<String> o : othersList) {
            systemAlarm = systemAlarm + Long.parseLong(o.get(1));
            systemNotification = systemNotification + Long.parseLong(o.get(2));
            missedCall = missedCall + Long.parseLong(o.get(3));
            scheduled = scheduled + Long.parseLong(o.get(4));
            export = export + Long.parseLong(o.get(5));

        }
        // The total is rebuilt from the five sums; the row-total cell of the input rows is never
        // read.
        total = total + systemAlarm;
        total = total + systemNotification;
        total = total + missedCall;
        total = total + scheduled;
        total = total + export;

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
     * Replaces each attribute's tooltip and text, in place, with their bundle values, then applies
     * column format and alignment.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is looked up first, so a missing tooltip key leaves the text
                // untranslated too; the warning prints the values as they stand when the lookup
                // fails.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity); //set column format and style for excel report
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SENT_REPORT_COLUMN_ALIGN); //set grid report row column align
    }


    public SentFavouriteReportPersonTypeNuxtService(final ReportUtility reportUtility,
                                                    final SentReportsUtil sentReportsUtil,
                                                    final ISentFavouriteReportPersonTypeNuxtRepository sentFavouriteReportPersonTypeRepository) {
        this.reportUtility = reportUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.sentFavouriteReportPersonTypeRepository = sentFavouriteReportPersonTypeRepository;
    }
}
