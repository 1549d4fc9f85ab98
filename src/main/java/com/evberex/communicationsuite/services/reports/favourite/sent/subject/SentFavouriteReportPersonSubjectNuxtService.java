/*
 * Builds the grid response for the sent favourite report grouped by subject, where each summary
 * row carries the per-organization detail rows beneath it. getPersonList first prepares the report
 * metadata through setAppLevelAdjustments and reads aggregate counts from the repository to form a
 * grand-totals row. When only counts are requested, it returns at that point. Otherwise it fetches
 * the report rows and walks them in order, grouping consecutive rows by dense rank into one
 * summary entry and one list of detail rows per group. Rows labelled "Other" are merged by
 * combineOthers and appended at the end of their group.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectNuxtService;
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

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service whose three collaborators are supplied through the constructor at the end of the
 * class and kept in the fields below.
 */
@Service
public class SentFavouriteReportPersonSubjectNuxtService implements ISentFavouriteReportPersonSubjectNuxtService,
        LoggerSupport {

    /**
     * Supplies both the aggregate counts used for grand totals and the row-level report data.
     */
    private ISentFavouriteReportPersonSubjectNuxtRepository sentFavouriteReportPersonRepository;

    private SentReportsUtil sentReportsUtil;

    private ReportUtility reportUtility;

    /**
     * Returns either a counts-only response with grand totals and metadata, or the full grid with
     * summary rows, grouped detail rows and headers, depending on the request's
     * onlyCountsAndTotals flag.
     */
    @Override
    public GridResponse getPersonList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Labels such as "Overall_total", "Other" and "Sent_rep_subject_person" are read here
        // without a catch, so a missing key fails the whole request with MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Holds the dense ranks already seen, so that only one summary entry is produced per
        // group.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        // One entry per dense-rank group, each holding that group's detail rows; it is built
        // alongside data, which gets one summary entry per group.
        List<List<List<String>>> rowDetail = new ArrayList<>();
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Mutates the metadata attributes in place, so both response branches below return the
        // adjusted and translated headers.
        this.setAppLevelAdjustments(bundle, reportMetaDataEntity);
        CountsOfSentFavouriteReport total = sentFavouriteReportPersonRepository.getTotal(request);
        final Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Eleven cells in the same layout as each detail row: the label, three blank cells, then
        // the pending, sending, try-again-later, success, no-data, file-too-big and error counts
        // at indexes 4 to 10.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "", "",
                total.getPendingCount().toString(), total.getSendingCount().toString(), total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(), total.getNoDataCount().toString(), total.getFileTooBigCount().toString(),
                total.getErrorCount().toString()));
        // Null-safe Boolean check; in counts-only mode the row query is never run and data,
        // details and headers are left out of the response.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            // The style map follows the duration type: 2 selects the D2 map, 3 selects the D3 map,
            // and null or any other value selects the default map. The same choice is repeated in
            // the full response.
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_subject_person"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(Objects.isNull(request.getDurationType()) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP :
                                    request.getDurationType().equals(2) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP :
                                            request.getDurationType().equals(3) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP : SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }
        // The grouping below only compares each row with the previous one, so rows sharing a dense
        // rank must arrive next to each other to land in the same detail list.
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportPersonRepository.getPersonReport(request);
        // Dense rank of the previous row as text; the empty string means no row has been processed
        // yet, so no group is flushed on the first row.
        String p = "";
        // Counts processed rows so the last row can be detected for the final flush; with an empty
        // result the loop never runs and rowDetail stays empty.
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            String reportType = null;
            // A scheduled row (schedule type above 0) gets a label such as "<schedule>, <export>";
            // when the export type is null, the literal "e-mail" is used in both branches.
            if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0) {
                reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType())).concat(", ").concat(Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
            } else {
                reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
            }
            if (!visited) {
                // The summary entry takes the group-level total fields rather than this row's own
                // counts, and shows the send duration as "-" when it is null or 0.
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .reportName(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-")
                        .queueTime(sentFavouriteReport.getQueueTime())
                        .reportType(reportType)
                        .sendDuration(Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals(0L) ? DateTimeUtility
                                .setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-")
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
            count += 1;
            // The first detail cell is the organization label, and a null name is shown as "-".
            if (Objects.isNull(sentFavouriteReport.getOrganizationName())) {
                detail.add("-");
            } else {
                // "DIGER" marks the aggregated row of remaining entities
                if (sentFavouriteReport.getOrganizationName().equals("DIGER")) {
                    // The number of entities folded into Other is the distinct entity count minus
                    // row - 1, or minus 4 when row is null. For example, with 12 distinct entities
                    // and row 5 the label is "Other (8)", and with row null it is also 12 - 4 = 8.
                    detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                } else {
                    detail.add(sentFavouriteReport.getOrganizationName());
                }
            }
            // These three blank cells keep the status counts at indexes 4 to 10, which the
            // grand-totals layout and combineOthers rely on.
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
            // A change of dense rank closes the previous group: its merged Other row is appended
            // after its named rows, then its detail list is moved into rowDetail and a new list is
            // started.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // Rows whose label equals the computed Other label are held back, so that all of them
            // become one merged row at the end of their group instead of several rows.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // The last row triggers no rank change, so the final group is flushed here in the same
            // way as at a rank boundary.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());
        // Details are returned when row is null or nonzero, so row 0 yields null details. Grand
        // totals are returned only when top is null. fixLeft is passed on only when it is smaller
        // than the number of attributes.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_subject_person"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(Objects.isNull(request.getDurationType()) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP :
                                request.getDurationType().equals(2) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP :
                                        request.getDurationType().equals(3) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP : SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    // Merges the status counts of all "Other" rows into a single row
    private List<String> combineOthers(List<List<String>> othersList) {
        // Expects a non-empty list, which both callers check first. It sums indexes 4 to 10 of
        // every row; for example, two Other rows with pending counts 2 and 3 give a pending count
        // of "5". Cells that are not numeric would make Long.parseLong throw.
        List<String> combinedOthersObj = new ArrayList<>();
        long pending = 0;
        long sending = 0;
        long reattempt = 0;
        long successful = 0;
        long noData = 0;
        long tooBig = 0;
        long error = 0;
        for (List<String> o : othersList) {
            pending += Long.parseLong(o.get(4));
            sending += Long.parseLong(o.get(5));
            reattempt += Long.parseLong(o.get(6));
            successful += Long.parseLong(o.get(7));
            noData += Long.parseLong(o.get(8));
            tooBig += Long.parseLong(o.get(9));
            error += Long.parseLong(o.get(10));
        }
        // The label and the three blank cells are copied from the first Other row, and all of them
        // share the same label.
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

    private String rearrangeName(SentFavouriteReportRequest request, SentFavouriteReport entity) {
        if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
            if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getOrganizationName().concat(" ").concat("(" + entity.getRecordNo() + " - " + entity.getTitle() + ")");
            } else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getOrganizationName().concat(" ").concat("(" + entity.getTitle() + ")");
            } else if (StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getOrganizationName().concat(" ").concat("(" + entity.getRecordNo() + ")");
            } else {
                return entity.getOrganizationName();
            }
        } else if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && !StringUtils.isEmpty(entity.getRecordNo())) {
            return entity.getOrganizationName().concat(" ").concat("(" + entity.getRecordNo() + ")");
        } else if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle())) {
            return entity.getOrganizationName().concat(" ").concat("(" + entity.getTitle() + ")");
        } else {
            return entity.getOrganizationName();
        }
    }

    /**
     * Prepares the column metadata in a fixed order: widths, column filters, formats and alignment
     * first, then the queue-time format, and finally translation of every text and tooltip through
     * the bundle.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_SUBJECT_COLUMN_WIDTHS);
        // When no column has the value "reportName", orElse supplies a detached Attribute, so the
        // filter below changes nothing in the metadata. The two lookups that follow work the same
        // way.
        Attribute subjectAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().trim().equals("reportName"))
                .findAny()
                .orElse(new Attribute());
        subjectAttr.setFilter("sent");
        Attribute reportTypeAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().trim().equals("reportType"))
                .findAny()
                .orElse(new Attribute());
        reportTypeAttr.setFilter("sent");
        Attribute queueTimeAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().trim().equals("queueTime"))
                .findAny()
                .orElse(new Attribute());
        // Marks the queue-time column with the date-time filter, while the subject and report-type
        // columns above get the "sent" filter.
        queueTimeAttr.setFilter("date-time");
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
        // Looks up the column by its untranslated text key, so this must run before the loop below
        // replaces every text with its bundle translation. If no attribute has the text
        // "Queue_time", the step is skipped.
        int idx = reportMetaDataEntity.getAttributes().indexOf(reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getText().equals("Queue_time")).findFirst().orElse(null));
        if (idx >= 0) {
            reportMetaDataEntity.getAttributes().get(idx).setFormat("daily");
        }
        // The tooltip is translated before the text. If the tooltip key is missing, the exception
        // skips the text as well, so both keep their untranslated keys. If only the text key is
        // missing, the tooltip stays translated. Either case is logged as a warning and the loop
        // continues.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                this.getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Constructor injection of the repository and the two utilities, which Spring uses because it
     * is the only constructor.
     */
    public SentFavouriteReportPersonSubjectNuxtService(final ISentFavouriteReportPersonSubjectNuxtRepository sentFavouriteReportPersonRepository, final SentReportsUtil sentReportsUtil, final ReportUtility reportUtility) {
        this.sentFavouriteReportPersonRepository = sentFavouriteReportPersonRepository;
        this.sentReportsUtil = sentReportsUtil;
        this.reportUtility = reportUtility;
    }


}
