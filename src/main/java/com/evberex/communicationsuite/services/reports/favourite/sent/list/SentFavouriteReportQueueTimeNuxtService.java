/*
 * Builds the grid for a report of scheduled favourite reports and their queue times.
 * getQueueTimeList localises the column metadata, reads the status totals and then the queue-time
 * rows. Each run of rows that share a dense rank becomes one parent entry in data and one group of
 * detail rows in details. Within a group, rows whose queue time is the "DIGER" marker are merged
 * into a single "Other (n)" row by combineOthers. getWeekDays renders weekly schedule days, and
 * setAppLevelAdjustments prepares column widths, filters, formats and translated labels.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportQueueTimeNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportQueueTimeNuxtService;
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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose collaborators are passed in through the Lombok all-args constructor; the
 * three fields are its only state and are not changed per request.
 */
@AllArgsConstructor
@Service
public class SentFavouriteReportQueueTimeNuxtService implements ISentFavouriteReportQueueTimeNuxtService, LoggerSupport {

    /**
     * Supplies the report's column metadata for the request, page and user.
     */
    private ReportUtility reportUtility;
    /**
     * Adjusts column width, format and alignment, and sets the send-status column for the request.
     */
    private SentReportsUtil sentReportsUtil;
    /**
     * Source of both the aggregate status counts and the per-row queue-time data.
     */
    private ISentFavouriteReportQueueTimeNuxtRepository sentFavouriteReportQueueTimeNuxtRepository;

    /**
     * Produces either a counts-only response, when onlyCountsAndTotals is true, or the full grid
     * with parent rows, grouped detail rows and optional grand totals. In both cases the metadata
     * and totals are prepared first.
     */
    @Override
    public GridResponse getQueueTimeList(final SentFavouriteReportRequest request, final User user,
                                         final String pageId) throws UnprocessableEntityException {
        // Holds the dense ranks already seen, so only the first row of each rank yields a parent
        // entry.
        final Set<String> entities = new HashSet<>();
        // Message bundle for the user's locale; every label below is looked up here, and a missing
        // key makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportHelper.setLengthWithTopParameter(request);
        List<List<String>> detailList = new ArrayList<>();
        final List<SentFavouriteReport> data = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        final List<List<List<String>>> rowDetail = new ArrayList<>();
        final ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Runs before any response is built, so both return paths carry the adjusted and
        // translated headers.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);
        ReportHelper.setLengthWithTopParameter(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportQueueTimeNuxtRepository.getTotal(request);
        // Total row count for paging, derived from the repository count and the request's top
        // value.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Grand-total row matching the detail layout: label, two empty columns, then pending,
        // sending, try-again-later, success, no-data, file-too-big and error counts.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "",
                    total.getPendingCount().toString(),total.getSendingCount().toString(),total.getTryAgainLaterCount().toString(),total.getSuccessCount().toString(),total.getNoDataCount().toString(),total.getFileTooBigCount().toString(),
                    total.getErrorCount().toString()));
            // A null flag counts as false, so the rows query runs unless the flag is explicitly
            // true.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return GridResponse.builder()
                        .grandTotals(grandTotals)
                        .meta(Meta.builder()
                                .type(SentFavouriteReport.class)
                                .name(bundle.getString("Sent_report_sent_time"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .styleMap(SentReportsUtil.SENT_FAV_REPORT_QUEUE_LIST_EXPORT_STYLE_MAP)
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                                .rowDetail(Attribute.builder()
                                        .value("rowDetail")
                                        .build())
                                .total(totalCount)
                                .build())
                        .build();
            }
        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportQueueTimeNuxtRepository.getQueueTimeReport(request);
        // Dense rank of the previous row; empty until the first row has been handled, which stops
        // a flush before any group exists.
        String p = "";
        // Rows handled so far; when it equals the list size the last group is flushed inside the
        // loop.
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            List<String> detail = new ArrayList<>();
            // Rows are expected ordered by dense rank, so all rows of one parent are contiguous
            // and the first sets its parent entry.
            final boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            if (!visited) {
                final String entity;
                // Trimming after the last colon keeps hours and minutes when seconds are present,
                // e.g. "09:30:00" becomes "09:30"; a value without a colon, such as "-", is used
                // unchanged.
                String scheduleTime = Objects.nonNull(sentFavouriteReport.getScheduleTime()) ? ReportHelper.removeMillis(sentFavouriteReport.getScheduleTime()) : "-";
                // Schedule type 1 lists weekday names, type 2 lists the stored days as they are,
                // and any other or null type shows "-".
                if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() == 1) {
                    entity = bundle.getString("Weekly").concat(" (")
                            .concat(getWeekDays(sentFavouriteReport.getScheduleDays(), bundle))
                            .concat(") ")
                            .concat(scheduleTime.contains(":") ? scheduleTime.substring(0, scheduleTime.lastIndexOf(":")) : scheduleTime);
                } else if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() == 2) {
                    entity = bundle.getString("Monthly").concat(" (")
                            .concat(sentFavouriteReport.getScheduleDays())
                            .concat(") ")
                            .concat(scheduleTime.contains(":") ? scheduleTime.substring(0, scheduleTime.lastIndexOf(":")) : scheduleTime);
                } else {
                    entity = "-";
                }
                // Parent entry copies the row's totals; a null report type falls back to "e-mail"
                // instead of a translated export type.
                SentFavouriteReport sent = SentFavouriteReport.builder()
                        .reportName(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-")
                        .scheduleTime(entity)
                        .reportType(Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail")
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
            count ++;
            if (Objects.isNull(sentFavouriteReport.getQueueTime())) {
                detail.add("-");
            } else if(sentFavouriteReport.getQueueTime().equals("DIGER")) {
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(sentFavouriteReport.getQueueTime());
            }

            // A null or zero duration is shown as "-".
            if (Objects.nonNull(sentFavouriteReport.getSendingDuration()) && !sentFavouriteReport.getSendingDuration().equals(0L)) {
                // Other rows keep the raw number so combineOthers can parse it and take the
                // maximum; all other rows are formatted with the request's duration type and
                // precision.
                if ("DIGER".equals(sentFavouriteReport.getQueueTime())) {
                    detail.add(sentFavouriteReport.getSendingDuration().toString());
                } else {
                    detail.add(DateTimeUtility.setDurationOfReports(sentFavouriteReport.getSendingDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                }
            } else {
                detail.add("-");
            }
            // Empty third column keeps the detail row aligned with the grand-total and header
            // columns.
            detail.add("");
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            // A change of dense rank closes the previous group: its merged Other row, if any, goes
            // last, then the group is stored and a new one begins.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others, request));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // Rebuilds the same Other label as above to decide whether this row is buffered for
            // merging or kept as a normal detail row.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }
            p = sentFavouriteReport.getDenseRank().toString();
            // Closes the final group the same way, since no later rank change would trigger it; an
            // empty result list leaves rowDetail empty.
            if(sentFavouriteReportList.size() == count) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others, request));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Called after the rows are built, and only on the full path.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()) ?  rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_report_sent_time"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_QUEUE_LIST_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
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
     * Splits the comma list, trims each entry and maps "1" to "6" onto Mon to Sat; any other
     * value, including "7" or an unexpected token, becomes Sun. A comma goes before every name
     * except the first, so "1, 3,7" gives the translated Mon,Wed,Sun.
     */
    private String getWeekDays(String scheduledDays, ResourceBundle bundle) {
        StringBuilder sb = new StringBuilder();
        String[] days = scheduledDays.split(",");
        int i = 0;
        for (String s : days) {
            if (i != 0 && i != days.length) {
                sb.append(",");
            }
            switch (s.trim()) {
                case "1":
                    sb.append(bundle.getString("Mon"));
                    break;
                case "2":
                    sb.append(bundle.getString("Tue"));
                    break;
                case "3":
                    sb.append(bundle.getString("Wed"));
                    break;
                case "4":
                    sb.append(bundle.getString("Thu"));
                    break;
                case "5":
                    sb.append(bundle.getString("Fri"));
                    break;
                case "6":
                    sb.append(bundle.getString("Sat"));
                    break;
                default:
                    sb.append(bundle.getString("Sun"));
                    break;
            }
            i ++;
        }
        return sb.toString();
    }

    /**
     * Merges the buffered Other rows of one group into a single row. Counts in columns 3 to 9 are
     * summed, while the duration is the largest raw value among the rows, and "-" entries are
     * skipped. For durations "120" and "45" and pending counts 2 and 3, the result has a formatted
     * 120 and pending 5. Label and the empty third column come from the first row, so the list
     * must not be empty.
     */
    private List<String> combineOthers(List<List<String>> othersList, SentFavouriteReportRequest request) {
        List<String> combinedOthersObj = new ArrayList<>();
        long sendingDuration = 0, pending = 0, sending = 0, reattempt = 0, successful = 0, noData = 0, tooBig = 0, error = 0;
        for (List<String> o : othersList) {
            if (Objects.nonNull(o.get(1)) && !o.get(1).equals("-")) {
                sendingDuration = Math.max(sendingDuration, Long.parseLong(o.get(1)));
            }
            pending += Long.parseLong(o.get(3));
            sending += Long.parseLong(o.get(4));
            reattempt += Long.parseLong(o.get(5));
            successful += Long.parseLong(o.get(6));
            noData += Long.parseLong(o.get(7));
            tooBig += Long.parseLong(o.get(8));
            error += Long.parseLong(o.get(9));
        }
        combinedOthersObj.add(othersList.get(0).get(0));
        // A maximum of 0 means no row had a duration, which is shown as "-" like single rows.
        combinedOthersObj.add(sendingDuration == 0 ? "-" : DateTimeUtility.setDurationOfReports(sendingDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        combinedOthersObj.add(othersList.get(0).get(2));
        combinedOthersObj.add(String.valueOf(pending));
        combinedOthersObj.add(String.valueOf(sending));
        combinedOthersObj.add(String.valueOf(reattempt));
        combinedOthersObj.add(String.valueOf(successful));
        combinedOthersObj.add(String.valueOf(noData));
        combinedOthersObj.add(String.valueOf(tooBig));
        combinedOthersObj.add(String.valueOf(error));
        return combinedOthersObj;
    }

    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_DATE_COLUMN_WIDTHS);
        // When no reportName or reportType column exists, the filter is set on a new detached
        // Attribute and the metadata is left unchanged.
        Attribute subjectAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("reportName"))
                .findAny().orElse(new Attribute());
        subjectAttr.setFilter("sent");
        Attribute reportTypeAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("reportType"))
                .findAny().orElse(new Attribute());
        reportTypeAttr.setFilter("sent");
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);
        // Matches the untranslated "Subject" text, so it must run before the translation loop
        // below replaces the texts; get(0) throws if no column has that text.
        int idx = reportMetaDataEntity.getAttributes().indexOf(reportMetaDataEntity.getAttributes()
                .stream().filter(attr -> attr.getText().equals("Subject")).toList().get(0));
        reportMetaDataEntity.getAttributes().get(idx).setFormat("daily");
        // Tooltip is translated before text, so a missing tooltip key leaves both tooltip and text
        // untranslated; the miss is only logged.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try{
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            }catch(MissingResourceException ignore){
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }
}
