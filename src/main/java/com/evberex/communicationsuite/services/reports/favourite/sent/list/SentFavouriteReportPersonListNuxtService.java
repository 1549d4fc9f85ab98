/*
 * Builds the person-list grid of the sent favourite report for one user: localized column
 * metadata, a grand-totals row, one summary row per organization, and nested detail rows for each
 * report. getPersonList loads the metadata and adjusts it through setAppLevelAdjustments. It then
 * asks the repository for totals and, unless only totals were requested, for the per-report rows.
 * Rows are grouped by consecutive dense rank, and within a group the "Other" rows are set aside
 * and merged by combineOthers into one row placed last in that group.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportPersonListNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportPersonListNuxtService;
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

/**
 * Spring service whose three collaborators arrive through the constructor; the fields are assigned
 * there and nowhere else.
 */
@Service
public class SentFavouriteReportPersonListNuxtService implements ISentFavouriteReportPersonListNuxtService, LoggerSupport {

    /**
     * Supplies the report metadata for the request, page and user.
     */
    private ReportUtility reportUtility;

    /**
     * Applies column width, format, align and send-status settings to the metadata attributes.
     */
    private SentReportsUtil sentReportsUtil;

    /**
     * Source of both the totals record and the per-report rows.
     */
    private ISentFavouriteReportPersonListNuxtRepository sentFavouriteReportPersonListNuxtRepository;

    /**
     * Gets the list of report data line items
     *
     * @param request the request object for sent report
     * @param user    user object
     * @param pageId  pageId for current report
     * @return the GridResponse object
     */
    @Override
    public GridResponse getPersonList(final SentFavouriteReportRequest request, final User user,
                                      final String pageId) throws UnprocessableEntityException {
        // Every label, including the grand-total caption and the "Other" label, comes from this
        // bundle, so getString throws MissingResourceException if a key is absent for the user's
        // locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Passed to ReportUtility.isVisited with each row's dense rank; a summary row is added to
        // data only when that call returns false.
        Set<String> entities = new HashSet<>();
        List<SentFavouriteReport> data = new ArrayList<>();
        // detailList collects the detail rows of the current rank group, others holds that group's
        // "Other" rows until they are merged, and rowDetail gathers one finished detailList per
        // group.
        List<List<String>> detailList = new ArrayList<>();
        List<List<String>> others = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // get metadata using request
        ReportMetaDataEntity reportMetaDataEntity = reportUtility
                .getReportMetaDataEntity(request, pageId, user);
        // set column specific adjustments like column size, column format
        setAppLevelAdjustments(bundle, reportMetaDataEntity);
        // Runs before both repository queries, so any change it makes to the request is seen by
        // getTotal and getPersonReport.
        ReportHelper.setLengthWithTopParameter(request);
        CountsOfSentFavouriteReport total = sentFavouriteReportPersonListNuxtRepository.getTotal(request);
        // Derived from the row count of the totals record together with the request's top value.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        // Same column order as each detail row: a label followed by pending, sending,
        // try-again-later, success, no-data, file-too-big, error and the row total.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                total.getPendingCount().toString(),
                total.getSendingCount().toString(),
                total.getTryAgainLaterCount().toString(),
                total.getSuccessCount().toString(),
                total.getNoDataCount().toString(),
                total.getFileTooBigCount().toString(),
                total.getErrorCount().toString(),
                total.getTotalCount().toString()));
        // The flag is a nullable Boolean, so null is treated as false and the full report is
        // built.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            // Totals-only answer: no data, details or headers, only grand totals and metadata.
            return GridResponse.builder().grandTotals(grandTotals).meta(
                            Meta.builder().type(SentFavouriteReport.class).name(bundle.getString("Sent_report_person"))
                                    .reportMetaDataEntity(reportMetaDataEntity)
                                    .dateRange(ReportHelper.formattedDateRange(request, user))
                                    .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                                    .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                            request.getDigitsAfterFloatPoint() : 0)
                                    .rowDetail(Attribute.builder().value("rowDetail").build())
                                    .total(totalCount).build())
                    .build();
        }
        List<SentFavouriteReport> sentFavouriteReportList =
                sentFavouriteReportPersonListNuxtRepository.getPersonReport(request);
        // Holds the dense rank of the previous row as a string; the empty value means no row has
        // been handled yet, so the first row never closes a group.
        String p ="";
        // Rows handled so far; compared with the list size to detect the last row.
        int count=0;
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            boolean visited = ReportUtility.isVisited(sentFavouriteReport.getDenseRank().toString(), entities);
            List<String> detail = new ArrayList<>();
            if (!visited) {
                // Copies only the organization fields and its totals, so data gets one summary row
                // per rank with no per-report figures.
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
            count++;
            // The first cell is "-" for an empty report name, or "Other (n)" when
            // scheduledReportId is -2. Here n is distinctEntityCount minus (row - 1), or minus 4
            // when row is null. For example, with distinctEntityCount 12 and row 5, the cell reads
            // "Other (8)".
            if(StringUtils.isEmpty(sentFavouriteReport.getReportName())) {
                detail.add("-");
            }
            else if(sentFavouriteReport.getScheduledReportId().equals(-2L))
                detail.add(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                        ((Objects.nonNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")");
            else detail.add(sentFavouriteReport.getReportName());
            // Cells 1 to 8 hold the counts as strings, which combineOthers later parses back by
            // position.
            detail.add(sentFavouriteReport.getPending().toString());
            detail.add(sentFavouriteReport.getSending().toString());
            detail.add(sentFavouriteReport.getTryAgainLater().toString());
            detail.add(sentFavouriteReport.getSuccess().toString());
            detail.add(sentFavouriteReport.getNoData().toString());
            detail.add(sentFavouriteReport.getFileTooBig().toString());
            detail.add(sentFavouriteReport.getError().toString());
            detail.add(sentFavouriteReport.getRowTotal().toString());
            // A change of dense rank closes the previous group. Its pending "Other" rows are first
            // merged into one row appended last, then the group goes into rowDetail and a fresh
            // list is started.
            if(!p.equals("") && !sentFavouriteReport.getDenseRank().toString().equals(p)){
                if (!CollectionUtils.isEmpty(others)) {                                     //Changes made only for last record which is other.
                    detailList.add(combineOthers(others));                                  //       Here if other/List
                    others = new ArrayList<>();                                             //       present then combine
                }                                                                           //       and add into Data
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The "Other" label is rebuilt with the same formula as above to recognise these rows,
            // so they are held back instead of being added in query order.
            if(detail.get(0).equals(bundle.getString("Other") + " (" + (sentFavouriteReport.getDistinctEntityCount() -
                    ((Objects.nonNull(request.getRow())) ? (request.getRow() - 1) : 4)) + ")") ) {
                others.add(detail);                                                                    // Put record into
            }                                                                                          // other/List
            else detailList.add(detail);
            p = sentFavouriteReport.getDenseRank().toString();
            // No later row can trigger the rank-change flush, so the last row closes the final
            // group the same way. An empty result list never enters the loop and leaves rowDetail
            // empty.
            if(sentFavouriteReportList.size() == count){
                if (!CollectionUtils.isEmpty(others)) {                                     //         Here if other/List
                    detailList.add(combineOthers(others));                                  //         present then combine
                    others = new ArrayList<>();                                             //         and add into Data
                }
                rowDetail.add(detailList);
            }

        }
        // Runs after the rows are built and updates the header attributes that are returned below.
        sentReportsUtil.setSendStatusForStatusColumnReportsNuxt(request, reportMetaDataEntity.getAttributes());
        // Details are sent when row is null or non-zero, and left out when row is 0. Grand totals
        // are sent only when top is null. fixLeft is kept only when it is below the number of
        // attributes.
        return GridResponse.builder().data(new ArrayList<>(data))
                .details((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()) ?
                        rowDetail : null)
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .meta(Meta.builder().type(SentFavouriteReport.class).name(bundle.getString("Sent_report_person"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount).build()).warnings(null)
                .headers(reportMetaDataEntity.getAttributes()).build();
    }

    /**
     * Merges the "Other" rows of one group into a single row. It keeps the label of the first row
     * and sums cells 1 to 7 as longs. The total is recomputed from those seven sums rather than
     * from cell 8. For example, pending cells "2" and "3" give "5". The list must be non-empty,
     * and each cell must parse as a long or Long.parseLong throws NumberFormatException.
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
        long total = 0L;
        for (List<String> o : othersList) {
            pending += Long.parseLong(o.get(1));
            sending += Long.parseLong(o.get(2));
            reattempt += Long.parseLong(o.get(3));
            successful += Long.parseLong(o.get(4));
            noData += Long.parseLong(o.get(5));
            tooBig += Long.parseLong(o.get(6));
            error += Long.parseLong(o.get(7));
        }
        total += pending ;
        total += sending ;
        total += reattempt ;
        total += successful;
        total += noData ;
        total += tooBig;
        total += error;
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
     * The method which provide the
     * set of app level column adjustments
     * <p>
     * 1. setting header width
     * 2. setting column format
     * 3. setting column align
     * 4. to make the name string clickable
     *
     * @param bundle                the locale specific bundle,
     *                              used to set localization
     * @param reportMetaDataEntity  the report meta data entity object
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        // setting column width
        sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORTS_COLUMN_WIDTHS);
        // for adding filter to the column
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getText().trim().equals("Sent_to"))
                .findAny()
                .orElse(new Attribute());
        // When no attribute has the "Sent_to" key, the filter lands on a fresh Attribute outside
        // the list and has no visible effect.
        orgAttr.setFilter("sent");
        // setting column format
        sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);

        // setting column align
        sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);

        // for making clickable names on Reports
        int orgIdx = reportMetaDataEntity.getAttributes().indexOf(orgAttr);
        // Only a real "Sent_to" column gets the clickable filter action that redirects to the
        // per-date favourite sent report. The new Attribute used as a fallback gives -1 here.
        if (orgIdx != -1) {
            reportMetaDataEntity.getAttributes().get(orgIdx)
                    .setAction(ActionAttr.builder()
                            .type("filter")
                            .scopeRedirect(true)
                            .redirectUrl("/report/favourite/sent/list/date")
                            .build());
        }
        // Localization runs last because the lookup above matches on the untranslated key
        // "Sent_to". The tooltip is replaced before the text, so when only the text key is
        // missing, the tooltip is already translated and the warning prints it in translated form.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException mre) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Constructor injection of the utilities and the repository used by getPersonList and
     * setAppLevelAdjustments.
     */
    public SentFavouriteReportPersonListNuxtService(final ReportUtility reportUtility, final SentReportsUtil sentReportsUtil, final ISentFavouriteReportPersonListNuxtRepository sentFavouriteReportPersonListNuxtRepository) {
        this.reportUtility = reportUtility;
        this.sentReportsUtil = sentReportsUtil;
        this.sentFavouriteReportPersonListNuxtRepository = sentFavouriteReportPersonListNuxtRepository;
    }
}
