/*
 * Builds the site-grouped sent favourite report as a GridResponse for the grid view. getSiteList
 * first localizes the column metadata through setAppLevelAdjustments and reads the overall counts.
 * Unless only counts are requested, it then walks the repository rows, which arrive grouped by
 * dense rank. The first row of each rank becomes a summary entry, and every row becomes a detail
 * line of its rank. Detail lines that carry the "Other" label are held apart, and combineOthers
 * merges them into one line appended after the group's own lines.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeNuxtService;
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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Lombok generates a constructor over the three fields below, and Spring uses it to inject them.
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportSiteTypeNuxtService implements ISentFavouriteReportSiteTypeNuxtService, LoggerSupport {

    private ReportUtility reportUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportSiteTypeNuxtRepository sentFavouriteReportSiteTypeRepository;


    /**
     * This is method of the Sent Favorite Report Site Type service.
     * This method is responsible how the report will be displayed in the grid with the relevant requirements.
     *
     *
     * @param request The type of report that requested.
     * @param user The User object is a model representation of a user
     * @param pageId PageId is the identifier of the page
     * @return GridResponse
     * @throws UnprocessableEntityException if the report cannot be processed
     */
    @Override
    public GridResponse getSiteList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // The "messages" bundle for the user's locale supplies every label below; a missing key
        // makes getString throw MissingResourceException, which only setAppLevelAdjustments
        // catches.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // entities is the set handed to isVisited for dense ranks; data holds one summary per
        // rank, detailList the current rank's lines, others its pending Other lines, and rowDetail
        // the finished groups in rank order.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Runs before the metadata and repository calls, so they see the request as this helper
        // leaves it.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Localizes the metadata in place before it is attached to either response below.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);
        CountsOfSentFavouriteReport total = sentFavouriteReportSiteTypeRepository.getTotal(request);
        // totalCount is derived from the raw row count and the request's top value, and it is
        // reported as the meta total in both responses.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // The grand-total row uses the same column order as every detail line: label, system
        // alarm, system notification, missed call, scheduled, export, total.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getSystemAlarmCount().toString(),
                total.getSystemNotificationCount().toString(),
                total.getMissedCallNotificationCount().toString(),
                total.getScheduledCount().toString(),
                total.getExportCount().toString(),
                total.getTotalCount().toString()));
        // When onlyCountsAndTotals is true, the rows are never queried, and the response carries
        // only grand totals and meta, without data, details, headers or fixLeft; a null flag
        // counts as false.
        if (nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_type_site"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SentReportsUtil.SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount).build()).build();
        }
        // Rows sharing a dense rank must be adjacent, because the rank-change test below closes a
        // group whenever a row's rank differs from the previous row's.
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportSiteTypeRepository.getSiteReport(request);
        // previousRank starts empty so the first row never closes a group; count lets the loop
        // recognise its last row.
        String previousRank = "";
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            // Only a row whose dense rank isVisited reports as not yet seen in entities adds a
            // summary, built from the row's total* fields, with "-" for a null site name.
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            if (!visited) {
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .siteName(nonNull(sentFavouriteReport.getSiteName()) ? sentFavouriteReport.getSiteName() : "-")
                        .totalSystemAlarm(sentFavouriteReport.getTotalSystemAlarm())
                        .totalSystemNotification(sentFavouriteReport.getTotalSystemNotification())
                        .totalMissedCallNotification(sentFavouriteReport.getTotalMissedCallNotification())
                        .totalScheduled(sentFavouriteReport.getTotalScheduled())
                        .totalExport(sentFavouriteReport.getTotalExport())
                        .totalRowTotal(sentFavouriteReport.getTotalRowTotal()).build();
                data.add(sent);
            }
            count++;

            // Each row also becomes a detail line. A null status shows "-", a "DIGER" site becomes
            // the localized "Other (n)" label, and any other site shows its localized status name.
            if (isNull(sentFavouriteReport.getStatus())) {
                detail.add("-");
            } else if ("DIGER".equals(sentFavouriteReport.getSiteName())) {
                // The count in parentheses is distinctEntityCount minus (row − 1), or minus 4 when
                // row is null: 12 distinct entities with row 6 give "Other (7)", and with row null
                // they give "Other (8)". Status is tested first, so a DIGER row with a null status
                // still shows "-".
                detail.add(bundle.getString("Other") + " (" +
                        (sentFavouriteReport.getDistinctEntityCount() - ((nonNull(request.getRow())) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));
            }
            detail.add(sentFavouriteReport.getSystemAlarm().toString());
            detail.add(sentFavouriteReport.getSystemNotification().toString());
            detail.add(sentFavouriteReport.getMissedCallNotification().toString());
            detail.add(sentFavouriteReport.getScheduled().toString());
            detail.add(sentFavouriteReport.getExport().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());
            // On a rank change, the previous group is closed before the current line is placed:
            // its pending Other lines are merged into one final line, the group joins rowDetail,
            // and a fresh list starts, so the current line opens the next group.
            if (!previousRank.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(previousRank)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(this.combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula and compared, so only lines labelled as
            // Other go to others; any other label, "-" included, stays in detailList.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                    ((nonNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }
            previousRank = sentFavouriteReport.getDenseRank().toString();
            // After the last row, the open group is flushed the same way; an empty repository
            // result leaves data and rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(this.combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Details are sent when row is null or non-zero, so row 0 drops them; grand totals are
        // sent only without a top limit; fixLeft passes only when it is below the attribute count.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((nonNull(request.getRow()) && request.getRow() != 0) ||
                        isNull(request.getRow()) ? rowDetail : null)
                .grandTotals((request.getTop() == null) ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_type_site"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount).build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Merges one group's Other lines into a single line that keeps the first line's label. Columns
     * 1 to 5 are summed as longs, and the total is recomputed from those five sums rather than
     * read from column 6: for example, [1,2,0,0,3] and [2,0,1,0,0] give 3,2,1,0,3 with total 9.
     * Callers pass only a non-empty list, as get(0) needs, and a non-numeric cell makes parseLong
     * throw NumberFormatException.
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
     * Localization and column format and alignment are adjusted in this method.
     *
     * @param bundle              A resource bundle
     * @param reportMetaDataEntity Represents metadata for a report
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        // Text and tooltip hold bundle keys on entry and are replaced by localized strings. The
        // tooltip is replaced first, so a missing text key leaves the tooltip localized and the
        // text as its key, and the warning then prints the localized tooltip.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        // Format and alignment are applied after localization, to the same metadata object that
        // both responses carry.
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
    }

}
