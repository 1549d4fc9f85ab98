/*
 * Builds a paged status grid of sent reports per person: it localizes and formats the column
 * metadata, reads status totals and per-row counts from the repository, and turns the rows into
 * one summary row per person plus nested detail rows per report type. Before any totals are read,
 * the request is adjusted and the metadata is mutated in place. A counts-only request returns
 * right after the totals query, without loading rows. Detail rows labelled as "other" are merged
 * into one line for each group by summing their status columns.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.status;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusNuxtService;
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

import static com.evberex.communicationsuite.utilities.ReportUtility.isVisited;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.exportType;
import static com.evberex.communicationsuite.utilities.reports.SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP;
import static com.evberex.communicationsuite.utilities.reports.SentReportsUtil.SENT_REPORT_COLUMN_ALIGN;
import static java.lang.Long.parseLong;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.springframework.util.StringUtils.isEmpty;

/**
 * Spring service whose three collaborators are injected through the Lombok all-args constructor;
 * it keeps no per-call state in fields, so every builder list lives inside getPersonList.
 */
@Service
@AllArgsConstructor
public class SentFavouriteReportPersonStatusNuxtService implements ISentFavouriteReportPersonStatusNuxtService, LoggerSupport {
    private ReportUtility reportUtility;
    private SentReportsUtil sentReportsUtil;
    private ISentFavouriteReportPersonStatusNuxtRepository sentFavouriteReportPersonStatusRepository;

    @Override
    public GridResponse getPersonList(SentFavouriteReportRequest request, User user, String pageId) throws UnprocessableEntityException {
        var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Collects dense-rank keys through isVisited; a summary row is added to data only when
        // isVisited reports the rank as not yet seen.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Replaces attribute text and tooltip keys with localized strings and sets formats and
        // alignment; this runs before the metadata is placed in either response.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        // The request is adjusted from its top parameter before getTotal, so both the totals query
        // and the row query see the adjusted request.
        ReportHelper.setLengthWithTopParameter(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportPersonStatusRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        // Column order here (label, pending, sending, try again later, success, no data, file too
        // big, error, total) matches each detail row, and combineOthers relies on it by reading
        // indices 1 to 7.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()
        ));

        // A null flag counts as false; when it is true the response carries only grand totals and
        // meta, with no data, details or headers.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return GridResponse.builder()
                    .grandTotals(grandTotals)
                    .meta(Meta.builder()
                            .type(SentFavouriteReport.class)
                            .name(bundle.getString("Sent_rep_status_person"))
                            .reportMetaDataEntity(reportMetaDataEntity)
                            .dateRange(ReportHelper.formattedDateRange(request, user))
                            .styleMap(SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                            .rowDetail(Attribute.builder()
                                    .value("rowDetail").build()
                            )
                            .total(totalCount)
                            .build())
                    .build();
        }

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportPersonStatusRepository.getPersonReport(request);
        // Holds the dense rank of the previous row; the empty string marks that no row has been
        // handled yet, so the first row never triggers a group flush.
        String p = "";
        // Counts handled rows so the loop can spot the last one and flush the open group.
        int count = 0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {

            boolean visited = isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            // Only the first row of a dense rank adds a summary row; a null user name shows as
            // "-", otherwise rearrangeName adds record number and title as the request asks.
            if (!visited) {
                SentFavouriteReport sent = SentFavouriteReport
                        .builder()
                        .userName(Objects.nonNull(sentFavouriteReport.getUserName()) ? rearrangeName(request, sentFavouriteReport) : "-")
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
            // A null report type or the value "-2" gives the "DIGER" marker; any other type is
            // mapped by exportType to a bundle key and shown as its localized label.
            String reportType = !isNull(sentFavouriteReport.getReportType()) && !sentFavouriteReport.getReportType().equalsIgnoreCase("-2") ?
                    bundle.getString(exportType(sentFavouriteReport.getReportType())) : "DIGER";

            if (reportType.equals("DIGER")) {
                // The "Other" label carries a count of distinct entities minus (row - 1), or minus
                // 4 when row is null; for example 12 entities with row 6 gives "Other (7)", and
                // with row null gives "Other (8)".
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount()
                        - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
                detail.add(reportType);
            }
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());

            ///If new DenseRank
            if (!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // Rebuilds the same label as above to sort the row: rows whose first cell equals it
            // are held in others for merging, all others go straight to the group's detail list.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() - (nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others.add(detail);
            } else {
                detailList.add(detail);
            }

            p = sentFavouriteReport.getDenseRank().toString();
            // The last row closes the final group, since no later rank change would flush it; with
            // no rows at all, rowDetail stays empty.
            if (sentFavouriteReportList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(combineOthers(others));
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }

        // Sets send-status details on the column attributes only after the rows are built and only
        // on this full path, not on the counts-only return.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());

        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(nonNull(request.getRow()) && request.getRow() != 0 || isNull(request.getRow()) ? rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_rep_status_person"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft((nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0)
                        .rowDetail(Attribute.builder()
                                .value("rowDetail").build()
                        )
                        .total(totalCount)
                        .build()
                )
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Merges the "other" detail rows of one group into a single row that keeps the first row's
     * label and sums each status column.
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
        long total = 0;
        // Each cell is parsed back from the string written from a count field; indices 1 to 7 are
        // the seven status columns, and index 8 (row total) is not read.
        for (var o : othersList) {
            pending += parseLong(o.get(1));
            sending += parseLong(o.get(2));
            reattempt += parseLong(o.get(3));
            successful += parseLong(o.get(4));
            noData += parseLong(o.get(5));
            tooBig += parseLong(o.get(6));
            error += parseLong(o.get(7));
        }
        // The total is recomputed as the sum of the seven summed statuses; for example rows
        // (1,0,0,2,0,0,1) and (0,1,0,3,0,0,0) give 1,1,0,5,0,0,1 and a total of 8.
        total += pending;
        total += sending;
        total += reattempt;
        total += successful;
        total += noData;
        total += tooBig;
        total += error;

        // The label is taken from the first row; rows in one group share it because it is built
        // from the same entity count and row setting.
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
     * Mutates each attribute in place, so the localized text is what the later format and
     * alignment calls and the response headers see.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(
                attribute -> {
                    try {
                        // Both values are used as bundle keys. The tooltip is looked up first, so
                        // if only the text key is missing, the tooltip is already localized while
                        // the text keeps its key. If the tooltip key is missing, neither value
                        // changes.
                        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                        attribute.setText(bundle.getString(attribute.getText()));
                    } catch (MissingResourceException ignore) {
                        // The missing key is logged and the attribute is kept, so one untranslated
                        // column does not fail the whole report.
                        getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
                    }
                }
        );
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SENT_REPORT_COLUMN_ALIGN);
    }

    /**
     * Builds the display name from the request flags; Spring's isEmpty treats null and "" alike,
     * so an absent title or record number is simply left out.
     */
    private String rearrangeName(SentFavouriteReportRequest request, SentFavouriteReport entity) {
        // With both flags on, the name becomes "Name (Rec - Title)", "Name (Title)" or "Name
        // (Rec)" depending on which values are present, or stays bare when neither is.
        if (request.getShowTitle() != null && request.getShowTitle() && request.getShowRecordNo() != null && request.getShowRecordNo()) {

            if (!isEmpty(entity.getTitle()) && !isEmpty(entity.getRecordNo()))
                return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(" - ").concat(entity.getTitle()).concat(")");
            else if (!isEmpty(entity.getTitle()) && isEmpty(entity.getRecordNo()))
                return entity.getUserName().concat(" (").concat(entity.getTitle()).concat(")");
            else if (isEmpty(entity.getTitle()) && !isEmpty(entity.getRecordNo()))
                return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(")");
            else
                return entity.getUserName();

        } else if (request.getShowRecordNo() != null && request.getShowRecordNo() && !isEmpty(entity.getRecordNo()))
            return entity.getUserName().concat(" (").concat(entity.getRecordNo()).concat(")");
        else if (request.getShowTitle() != null && request.getShowTitle() && !isEmpty(entity.getTitle()))
            return entity.getUserName().concat(" (").concat(entity.getTitle()).concat(")");
        else
            return entity.getUserName();
    }
}
