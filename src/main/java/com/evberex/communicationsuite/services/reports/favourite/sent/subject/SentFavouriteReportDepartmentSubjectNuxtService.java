/*
 * Builds the sent favourite report grouped by subject and department for a grid view. It localizes
 * and adjusts the report metadata, reads overall status totals and ranked per-department rows from
 * the repository, and returns them in a GridResponse. getDepartmentList drives the flow: it calls
 * setAppLevelAdjustments before any data is read, and calls combineOthers whenever a group's
 * "Other" rows must be merged. Rows sharing a dense rank form one group, which yields one summary
 * entry in data and one list of detail rows in details. Detail rows and grand totals share an
 * eleven-cell layout: a label, three blank cells and seven status counts.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportDepartmentSubjectNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportDepartmentSubjectNuxtService;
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
import org.springframework.stereotype.Service;

/**
 * Spring service whose three fields are injected through the Lombok-generated all-arguments
 * constructor; every working list lives inside getDepartmentList, so nothing carries over between
 * requests.
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportDepartmentSubjectNuxtService implements ISentFavouriteReportDepartmentSubjectNuxtService, LoggerSupport {

    /**
     * Supplies both the overall counts (getTotal) and the ranked detail rows
     * (getDepartmentReport), each driven by the same request.
     */
    private ISentFavouriteReportDepartmentSubjectNuxtRepository sentFavouriteReportDepartmentRepository;

    private SentReportsUtil sentReportsUtil;
    private ReportUtility reportUtility;

    /**
     * Returns either a totals-only response or the full grid; the request's top, row, durationType
     * and digitsAfterFloatPoint decide which parts are filled and how they are formatted.
     */
    @Override
    public GridResponse getDepartmentList(SentFavouriteReportRequest request,  User user, String pageId) throws UnprocessableEntityException{
        // Report titles and labels are resolved against the user's locale; a missing key here
        // throws MissingResourceException, unlike the header translation, which catches it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Dense ranks already handled, consulted by isVisited so that each group adds at most one
        // summary to data.
        Set<String> entities= new HashSet<String>();
        List<SentFavouriteReport> data = new ArrayList<SentFavouriteReport>();
        // detailList holds the current group's rows, others holds its "Other" rows waiting to be
        // merged, and rowDetail collects one finished detailList per group.
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();

        // Runs before the metadata lookup and both repository queries, so they all see the request
        // as adjusted for top.
        ReportHelper.setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        // Changes the metadata attributes in place, so it must run before they are returned as
        // meta and headers.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        CountsOfSentFavouriteReport total = sentFavouriteReportDepartmentRepository.getTotal(request);
        // Derived from the repository row count together with top, and sent as meta.total in both
        // response shapes.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        // The seven counts sit at indices 4 to 10, the same positions combineOthers reads from
        // detail rows, so the layout must stay aligned across grandTotals, detail rows and
        // combineOthers.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),"","","",total.getPendingCount().toString(),total.getSendingCount().toString(),total.getTryAgainLaterCount().toString(),total.getSuccessCount().toString(),total.getNoDataCount().toString(),total.getFileTooBigCount().toString(),total.getErrorCount().toString()));

        // Only counts and totals requested: skip the detail rows
        if(Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()){
            // The style map follows durationType: 2 and 3 select dedicated maps, while null or any
            // other value uses the default map; digitsAfterFloatPoint falls back to 0 when absent.
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_subject_department"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request,user))
                            .styleMap(Objects.isNull(request.getDurationType()) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP
                                    : request.getDurationType().equals(2) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP
                                    : request.getDurationType().equals(3) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP
                                    : SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP
                            ).digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount).build())
                    .build();
        }

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportDepartmentRepository.getDepartmentReport(request);
        // p holds the previous row's dense rank; starting empty keeps the first row from flushing
        // an empty group. count tracks processed rows so the last one can be detected.
        String p = "";
        int count = 0;

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            String reportType;
            // A positive schedule type yields "<schedule label>, <export label>"; a missing report
            // type falls back to the literal "e-mail", which is not translated.
            if(Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0){
                reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType()))
                        .concat(", ")
                        .concat(Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
            } else {
                reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
            }
            // Only a group's first row builds the summary; sendDuration shows "-" when the
            // duration is null or zero, otherwise it is formatted with durationType and the
            // requested digits.
            if (!visited) {
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .reportName(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-")
                        .queueTime(sentFavouriteReport.getQueueTime())
                        .reportType(reportType)
                        .sendDuration(Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals(0L) ? DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-")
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
            if(Objects.isNull(sentFavouriteReport.getOrganizationName())){
                detail.add("-");
            }else if(sentFavouriteReport.getOrganizationName().equals("DIGER")){
                detail.add(bundle.getString("Other")+" ("+ (sentFavouriteReport.getDistinctEntityCount()-(Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4))+")");
            }
            else{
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
            // A rank change closes the previous group: its pending Other rows are merged into one
            // row appended last, and then the group is added to rowDetail. The current row is
            // filed only after this, so it starts the new group.
            if ((!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p))) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // Recomputes the same label as above to recognise "Other" rows; any row whose first
            // cell equals it is held back for merging instead of being listed directly.
            if(detail.get(0).equals(bundle.getString("Other")+" ("+ (sentFavouriteReport.getDistinctEntityCount()-(Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4))+")")){
                others.add(detail);
            }else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row is never followed by a rank change, so the final group is flushed here;
            // with an empty result the loop never runs and rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Adjusts the attribute list from the request after the rows are built; these same
        // attributes are returned as headers.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());

        // Details are left out only when row is exactly 0, and grand totals appear only when top
        // is null; fixLeft is kept only when it is below the attribute count, otherwise it is sent
        // as null.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details( (Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ? rowDetail : null )
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_subject_department"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request,user))
                        .styleMap(Objects.isNull(request.getDurationType()) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP
                                : request.getDurationType().equals(2) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP
                                : request.getDurationType().equals(3) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP
                                : SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP
                        ).digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount).build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Sums the seven count cells (indices 4 to 10) of all given rows and keeps the first row's
     * label and blank cells. For example, Other rows with pending "3" and "5" give pending "8".
     * Callers pass only non-empty lists, and every count cell must parse as a long, or a
     * NumberFormatException is thrown.
     */
    private List<String> combineOthers(List<List<String>> othersList){
        List<String> combinedOthersObj = new ArrayList<>();
        long pending = 0L;
        long sending = 0L;
        long reattempt = 0L;
        long successful = 0L;
        long noData = 0L;
        long tooBig = 0L;
        long error = 0L;

        for (List<String> o : othersList) {
            pending += Long.parseLong(o.get(4));
            sending += Long.parseLong(o.get(5));
            reattempt += Long.parseLong(o.get(6));
            successful += Long.parseLong(o.get(7));
            noData += Long.parseLong(o.get(8));
            tooBig += Long.parseLong(o.get(9));
            error += Long.parseLong(o.get(10));
        }

        // The merged row takes its label from the first Other row collected for the group.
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

    /**
     * Applies column widths, filters, formats, alignment, the queue-time format and translations
     * to the metadata attributes, all in place.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {

        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_SUBJECT_COLUMN_WIDTHS);

        // To be able to filter by replacing the 'reportName' attribute in the metadata with custom values
        Attribute subjectAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("reportName")).findAny().orElse(new Attribute());
        // When no attribute matches, orElse supplies a fresh Attribute that is not in the list, so
        // this filter has no effect on the metadata; the same holds for the two lookups below.
        subjectAttr.setFilter("sent");

        // To be able to filter by replacing the 'reportType' attribute in the metadata with custom values
        Attribute reportTypeAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("reportType")).findAny().orElse(new Attribute());
        reportTypeAttr.setFilter("sent");

        // To be able to filtering by date with custom values by replacing the 'queueTime' attribute in the metadata
        Attribute queueTimeAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("queueTime")).findAny().orElse(new Attribute());
        queueTimeAttr.setFilter("date-time");

        // To setting column format
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);

        // To setting column align
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity,SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);

        // This must run before the translation loop below, which replaces the text with the
        // localized string and so breaks the "Queue_time" lookup. If no attribute has that text,
        // the step is skipped.
        int idx = reportMetaDataEntity.getAttributes().indexOf(reportMetaDataEntity.getAttributes().stream().filter(w-> w.getText().equals("Queue_time")).findFirst().orElse(null));
        if (idx >= 0) {
            reportMetaDataEntity.getAttributes().get(idx).setFormat("daily");
        }
        reportMetaDataEntity
                .getAttributes()
                .forEach(attribute -> {
                    // The tooltip is translated before the text: if the tooltip key is missing,
                    // the text stays untranslated too, while if only the text key is missing, the
                    // tooltip is already translated. The warning prints both values as they stand
                    // at that point.
                    try {
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                        attribute.setText(bundle.getString(attribute.getText()));
                    } catch (MissingResourceException ignore) {
                        getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
                    }
                });

    }
}
