/*
 * Builds the department-by-type view of the sent favourites report as a GridResponse.
 * getDepartmentList first localizes the report metadata through setAppLevelAdjustments and reads
 * the overall counts. It then either returns just those totals or walks the repository rows, which
 * arrive tagged with a dense rank per department. Rows whose rank ReportUtility.isVisited reports
 * as unseen yield a department summary in data, and every row yields a status detail line. Other
 * lines in a group are merged by combineOthers into one line placed after the group's remaining
 * lines.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportDepartmentTypeNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportDepartmentTypeNuxtService;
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

@Service
@AllArgsConstructor
@SuppressWarnings({"java:S1612", "squid:S3776"})
public class SentFavouriteReportDepartmentTypeNuxtService implements ISentFavouriteReportDepartmentTypeNuxtService, LoggerSupport {
    private ReportUtility reportUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportDepartmentTypeNuxtRepository sentFavouriteReportDepartmentTypeRepository;

    @Override
    public GridResponse getDepartmentList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Every label, header text and the Other label below come from the messages bundle in the
        // user's locale; getString throws MissingResourceException for an absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Dense ranks seen so far, handed to ReportUtility.isVisited for each row to decide
        // whether a department summary is added.
        Set<String> entities = new HashSet<>();

        List<SentFavouriteReport> data = new ArrayList<>();
        // Detail lines of the rank currently being read; moved into rowDetail when the rank
        // changes or the rows run out.
        List<List<String>> detailList = new ArrayList<>();
        // Other lines of the current rank, kept apart so they can be merged into one line and
        // placed last in the group.
        List<List<String>> others = new ArrayList<>();
        // One list of detail lines per closed group, in the order the groups are closed.
        List<List<List<String>>> rowDetail = new ArrayList<>();

        ReportHelper.setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Rewrites attribute texts and column formats on the metadata entity in place, so it must
        // run before the entity is put into either response below.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        CountsOfSentFavouriteReport total = sentFavouriteReportDepartmentTypeRepository.getTotal(request);
        // Record count used for paging, derived by ReportHelper from the row count and the
        // request's top setting.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        // Footer row: the localized label followed by the six totals, in the same column order as
        // each detail line.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getSystemAlarmCount().toString(),
                total.getSystemNotificationCount().toString(),
                total.getMissedCallNotificationCount().toString(),
                total.getScheduledCount().toString(),
                total.getExportCount().toString(),
                total.getTotalCount().toString()));

        // A null flag counts as false, so only an explicit true skips the per-row query and
        // returns totals and metadata without data or details.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_type_department"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SentReportsUtil.SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportDepartmentTypeRepository.getDepartmentReport(request);

        // An empty string marks that no row has been read yet, so the first row never closes a
        // group.
        String previousRank = "";
        int count = 0;

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);

            List<String> detail = new ArrayList<>();

            if (!visited) {
                // The department name falls back to "-", and the department totals are taken from
                // this row alone.
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .departmentName(Objects.nonNull(sentFavouriteReport.getDepartmentName()) ? sentFavouriteReport.getDepartmentName() : "-")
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

            // Label column: "-" when there is no status, the Other label for DIGER rows, otherwise
            // the localized status name.
            if (Objects.isNull(sentFavouriteReport.getStatus())) {
                detail.add("-");
            } else {
                // "DIGER" rows are shown under the localized "Other" label
                if ("DIGER".equals(sentFavouriteReport.getDepartmentName())) {
                    // The bracketed number is distinctEntityCount minus (row - 1), or minus 4 when
                    // row is null; e.g. 12 distinct entities with row 5 gives 12 - 4 = "Other
                    // (8)", and with row null also "Other (8)".
                    detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - ((Objects.nonNull(request.getRow())) ? request.getRow() - 1 : 4)) + ")");
                } else {
                    detail.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));
                }
            }

            // Six count columns follow the label at positions 1 to 6; combineOthers reads them by
            // these positions.
            detail.add(sentFavouriteReport.getSystemAlarm().toString());
            detail.add(sentFavouriteReport.getSystemNotification().toString());
            detail.add(sentFavouriteReport.getMissedCallNotification().toString());
            detail.add(sentFavouriteReport.getScheduled().toString());
            detail.add(sentFavouriteReport.getExport().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            // A rank change closes the previous group: its Other lines are merged into one line
            // appended last, then the group goes into rowDetail and a fresh list is started.
            if (!previousRank.equals("")) {
                if (!sentFavouriteReport.getDenseRank().toString().equals(previousRank)) {

                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(combineOthers(others));
                        others = new ArrayList<>();
                    }

                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }

            // Other lines are recognized by rebuilding the same label, so any label equal to it is
            // routed to others instead of detailList.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - ((Objects.nonNull(request.getRow())) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }

            // Recorded only after the group check, so that check always compares against the
            // previous row's rank.
            previousRank = sentFavouriteReport.getDenseRank().toString();

            // After the final row the open group is closed the same way, since no later rank
            // change would do it; an empty row list leaves data and rowDetail empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }

                rowDetail.add(detailList);
            }
        }

        // details is dropped only when row is exactly 0, grandTotals whenever top is set, and
        // fixLeft is kept only when it is below the number of attributes.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_type_department"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    // Merges a group's Other lines into one, using the first line's label and the sums of columns
    // 1 to 5. The total is recomputed from those five sums instead of reading column 6. E.g.
    // [Other (8),2,1,0,3,0,6] and [Other (8),1,0,1,0,0,2] give [Other (8),3,1,1,3,0,8]. The list
    // must not be empty, and both callers check this.
    private List<String> combineOthers(List<List<String>> othersList) {
        List<String> combinedOthersObj = new ArrayList<>();
        long systemAlarm = 0;
        long systemNotification = 0;
        long missedCall = 0;
        long scheduled = 0;
        long export = 0;
        long total = 0;

        for (List<String> other : othersList) {
            systemAlarm += Long.parseLong(other.get(1));
            systemNotification += Long.parseLong(other.get(2));
            missedCall += Long.parseLong(other.get(3));
            scheduled += Long.parseLong(other.get(4));
            export += Long.parseLong(other.get(5));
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

    // Replaces each attribute's text and tooltip keys with their localized values, then applies
    // the sent-report column formats and alignment. The tooltip is replaced before the text, so a
    // missing text key leaves the tooltip already localized, and the warning then prints that
    // value rather than its key.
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
}
