/*
 * Builds the per-server grid for the sent favourite report list, with every label localized to the
 * user's locale. getServerList loads the column metadata and adjusts it through
 * setAppLevelAdjustments. It then asks the repository for status totals and returns either those
 * totals alone or the per-server rows as well. Rows are grouped by dense rank: the first row of
 * each rank becomes a summary entry in data, and every row becomes an eleven-column detail line
 * under its rank, with a group's "Other" lines merged by combineOthers. Grouping assumes that rows
 * sharing a dense rank come one after another.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteNuxtReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportServerNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentFavoriteBarServerService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportServerNuxtService;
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

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring registers this class as a service bean, and its collaborators come in through the
 * constructor.
 */
@Service
public class SentFavouriteReportServerNuxtService implements ISentFavouriteReportServerNuxtService, LoggerSupport {

    private ISentFavouriteReportServerNuxtRepository sentFavouriteReportServerNuxtRepository;
    private ISentFavoriteBarServerService iSentFavoriteBarServerService;
    private SentReportsUtil sentReportsUtil;
    private ReportUtility reportUtility;

    /**
     * Gets the totals first, so a counts-only request never runs the row query. Otherwise it walks
     * the rows once, filling data, the grouped details and the group being built, and then packs
     * them with the metadata into one GridResponse.
     */
    @Override
    public GridResponse getServerList(SentFavouriteReportRequest request,
                                                  User user, String pageId) throws UnprocessableEntityException {
        // Dense ranks already checked by ReportUtility.isVisited, so a report that spans several
        // server rows adds only one entry to data.
        Set<String> entities = new HashSet<>();
        // Labels, header texts and tooltips all come from this bundle; a getString call outside
        // setAppLevelAdjustments throws MissingResourceException when its key is missing.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportHelper.setLengthWithTopParameter(request);
        // detailList holds the lines of the rank group being built, others holds that group's
        // "Other" lines awaiting a merge, and rowDetail holds one finished list per group.
        List<List<String>> detailList = new ArrayList<>();
        List<SentFavouriteNuxtReport> data = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Sets widths, filters, format and localized texts on the attribute objects that are later
        // returned as headers and metadata.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        // The metadata must contain a queueTime attribute, or get(0) throws
        // IndexOutOfBoundsException; a visibility of 0 marks it hidden, and that flag is passed to
        // both repository queries.
        Integer visible = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("queueTime")).toList().get(0).getVisible();
        boolean isQueueTimeHidden = visible.equals(0);

        ReportHelper.setLengthWithTopParameter(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportServerNuxtRepository.getTotal(request, isQueueTimeHidden);
        // The total row count is passed through delegateSizeOfReports together with the request's
        // top value.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Eleven columns in the same layout as the detail lines: a label, three blanks, then the
        // pending, sending, try-again-later, success, no-data, file-too-big and error counts.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                "", "", "",
                total.getPendingCount().toString(), total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(), total.getSuccessCount().toString(),
                total.getNoDataCount().toString(), total.getFileTooBigCount().toString(),
                total.getErrorCount().toString()));
        // A null flag counts as false; when the flag is true, the response carries only
        // grandTotals and meta, with no data, details, headers or fixLeft.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteNuxtReport.class)
                            .name(bundle.getString("Sent_report_server"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(Objects.isNull(request.getDurationType()) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP :
                                    request.getDurationType().equals(2) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP :
                                            request.getDurationType().equals(3) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP :
                                                    SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP
                            )
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                    request.getDigitsAfterFloatPoint().intValue() : 0)
                            .rowDetail(Attribute.builder().value("rowDetail").build())
                            .total(totalCount)
                            .build())
                    .build();
        }
        // Fetched only when rows are needed; each row carries the report's summary totals and one
        // server's counts.
        List<SentFavouriteNuxtReport> sentFavouriteReportList = sentFavouriteReportServerNuxtRepository.getServerReport(request, isQueueTimeHidden);
        // Dense rank of the previous row; the empty string means no row has been handled yet.
        String p = "";
        int count = 0;
        for (SentFavouriteNuxtReport sentFavouriteReport : sentFavouriteReportList) {
            List<String> detail = new ArrayList<>();
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            String reportType;
            // A positive schedule type gives a label such as "<localized schedule>, <localized
            // export type>"; a missing report type falls back to the literal "e-mail" in both
            // branches.
            if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0)
                reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType())).concat(", ")
                        .concat(Objects.nonNull(sentFavouriteReport.getReportType()) ?
                                bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
            else reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ?
                    bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
            // Only the first row seen for a rank adds a summary entry, so data has at most one
            // entry per rank.
            if (!visited) {
                // A null report name shows as "-", and a null or zero sending duration also shows
                // as "-" instead of a formatted duration.
                SentFavouriteNuxtReport sent = SentFavouriteNuxtReport.builder()
                        .reportName(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-")
                        .queueTime(sentFavouriteReport.getQueueTime())
                        .reportType(reportType)
                        .sendingDuration(Objects.nonNull(sentFavouriteReport.getSendingDuration()) &&
                                !Long.valueOf(sentFavouriteReport.getSendingDuration()).equals(0L) ?
                                DateTimeUtility.setDurationOfReports(Long.valueOf(sentFavouriteReport.getSendingDuration()),
                                        request.getDurationType(), request.getDigitsAfterFloatPoint()) : "-")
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
            // Counts rows handled so far, which lets the last row be recognised below.
            count++;
            // A null server name gives "-", an organization of "DIGER" gives the Other label, and
            // any other organization is shown as its name.
            if (Objects.isNull(sentFavouriteReport.getServerName())) {
                detail.add("-");
            } else if (sentFavouriteReport.getOrganizationName().equals("DIGER")) {
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                        (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                // Keeps the text before the last comma; if what remains is " ()", the cell shows
                // "-".
                String server = sentFavouriteReport.getOrganizationName().substring(0,
                        sentFavouriteReport.getOrganizationName().lastIndexOf(","));
                detail.add(server.equals(" ()") ? "-" : server);
            }
            // empty fill for data columns, otherwise index out of bounds exception occurs..
            detail.add("");
            detail.add("");
            detail.add("");
            // The status counts take indexes 4 to 10, the positions combineOthers reads back.
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            // On a change of rank, the previous group is closed before the current line is filed,
            // so the current line opens the new group; any pending Others go in as one trailing
            // merged line.
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The Other label is rebuilt here to route the line, so within a group the merged
            // Other line always comes after the named servers.
            if (detail.get(0).equals(bundle.getString("Other") + " (" +
                    (sentFavouriteReport.getDistinctEntityCount() -
                            (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }
            // Recorded after the group check so the next row compares against this row's rank.
            p = sentFavouriteReport.getDenseRank().toString();
            // On the last row the final group is flushed, because no later rank change would close
            // it; with an empty list the loop never runs and rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        // Runs with the same attribute list that is returned as headers below.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details((request.getRow() != null && request.getRow() != 0) || request.getRow() == null ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteNuxtReport.class)
                        .name(bundle.getString("Sent_report_server"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(Objects.isNull(request.getDurationType()) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP :
                                request.getDurationType().equals(2) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP :
                                        request.getDurationType().equals(3) ? SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP :
                                                SentReportsUtil.SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP
                        )
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint().intValue() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Collapses a group's Other lines into one line by summing each count column as a long; for
     * example, pending values "3" and "5" give "8".
     */
    private List<String> combineOthers(List<List<String>> othersList) {
        List<String> combinedOthersObj = new ArrayList<>();
        long pending = 0;
        long sending = 0;
        long reattempt = 0;
        long successful = 0;
        long noData = 0;
        long tooBig = 0;
        long error = 0;
        for (List<String> o : othersList) {
            // A count string that is not a plain integer throws NumberFormatException here.
            pending += Long.parseLong(o.get(4));
            sending += Long.parseLong(o.get(5));
            reattempt += Long.parseLong(o.get(6));
            successful += Long.parseLong(o.get(7));
            noData += Long.parseLong(o.get(8));
            tooBig += Long.parseLong(o.get(9));
            error += Long.parseLong(o.get(10));
        }
        // The first four columns come from the first entry (the Other label and three blanks), so
        // the list must be non-empty; both callers check this before calling.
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
     * Prepares the column metadata in place: column widths, filters for the report name, report
     * type and queue time columns, a daily format for queue time, and localized texts.
     */
    private void setAppLevelAdjustments(
            ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_SERVER_COLUMN_WIDTHS);
        // When no attribute matches, orElse yields a detached Attribute, so the setFilter call
        // below has no effect on the metadata.
        Attribute subjectAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().trim().equals("reportName"))
                .findAny().orElse(new Attribute());
        subjectAttr.setFilter("sent");
        Attribute reportTypeAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().trim().equals("reportType"))
                .findAny().orElse(new Attribute());
        reportTypeAttr.setFilter("sent");
        Attribute queueTimeAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().trim().equals("queueTime"))
                .findAny().orElse(new Attribute());
        queueTimeAttr.setFilter("date-time");
        // The lookup by the key text "Queue_time" must run before the localization loop below
        // replaces each text; with no such attribute, get(0) throws.
        int idx = reportMetaDataEntity.getAttributes().indexOf(reportMetaDataEntity.getAttributes()
                .stream().filter(attr -> attr.getText().equals("Queue_time")).toList().get(0));
        reportMetaDataEntity.getAttributes().get(idx).setFormat("daily");
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is set first. If its key is missing, neither value changes; if only
                // the text key is missing, the tooltip is localized and the text keeps its key.
                // The warning logs the current values.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Spring supplies all four collaborators through this constructor and stores them unchanged.
     */
    public SentFavouriteReportServerNuxtService(
            final ISentFavouriteReportServerNuxtRepository sentFavouriteReportServerNuxtRepository,
            final ISentFavoriteBarServerService iSentFavoriteBarServerService,
            final SentReportsUtil sentReportsUtil,
            final ReportUtility reportUtility) {
        this.sentFavouriteReportServerNuxtRepository = sentFavouriteReportServerNuxtRepository;
        this.iSentFavoriteBarServerService = iSentFavoriteBarServerService;
        this.sentReportsUtil = sentReportsUtil;
        this.reportUtility = reportUtility;
    }
}
