/*
 * Builds the grid for the concurrent line usage report. A repository query returns rows keyed by
 * how many lines were in use at once, and each row becomes a display entity with formatted
 * durations and percentage rates. The zero-line row is recomputed as the report range minus all
 * time with at least one line busy. The report metadata comes from reportUtility, is adjusted by
 * concurrentlyUsageUtility, and then supplies the headers and fixed-column setting. Grand totals
 * and the record count are read from the first returned row.
 */
package com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ConcurrentlyUsageUtility;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ConcurrentlyUsageAllNuxtService implements IConcurrentlyUsageAllNuxtService {
    private ConcurrentlyUsageUtility concurrentlyUsageUtility;
    private IConcurrentlyUsageAllNuxtRepository concurrentlyUsageAllNuxtRepository;
    private ReportUtility reportUtility;

    @Override
    public GridResponse<ReportModel> getAllListData(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // The request is adjusted here, before the repository query, so the query sees the page
        // length derived from the top parameter.
        ReportHelper.setLengthWithTopParameter(request);
        List<ConcurrentlyUsage> data = new ArrayList<>();
        List<ConcurrentlyUsage> usageData = concurrentlyUsageAllNuxtRepository.getConcurrentlyUsageAllTotal(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // The adjustments are applied to the metadata before it is used for headers and fixLeft in
        // the response.
        concurrentlyUsageUtility.setAppLevelAdjustmentsAll(bundle, reportMetaDataEntity, request);
        List<String> grandTotals;
        // The grand total has six cells, with the duration in the third; it comes from the first
        // row's total, while an empty result shows a literal "0" that is not formatted by duration
        // type.
        if (!usageData.isEmpty()) {
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("total_usage_time"), "", DateTimeUtility.setDurationOfReports(usageData.get(0).getTotal(), request.getDurationType(), request.getDigitsAfterFloatPoint()), "", "", ""));
        } else {
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("total_usage_time"), "", "0", "", "", ""));
        }
        for (ConcurrentlyUsage concurrentlyUsage : usageData) {
            // The range is parsed once per row and must match "yyyy-MM-dd HH:mm:ss", or
            // LocalDateTime.parse throws; a one-hour range gives diffAsSeconds 3600.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime startDateTime = LocalDateTime.parse(request.getDateStart(), formatter);
            LocalDateTime endDateTime = LocalDateTime.parse(request.getDateEnd(), formatter);
            Duration duration = Duration.between(startDateTime, endDateTime);
            long diffAsSeconds = duration.getSeconds();
            ConcurrentlyUsage entity;
            // For a zero-line row, its own seconds are ignored. Example: range 3600, rows for 1
            // and 2 lines with 1200 and 300 seconds give 3600 - 1500 = 2100 seconds without calls.
            // Every zero-line row gets that same value.
            if (concurrentlyUsage.getLineCount() == 0) {
                // Time without any call is the report range minus all time with at least one line in use
                long concurrentUsageSeconds = usageData.stream().filter(o -> o.getLineCount() > 0).mapToInt(ConcurrentlyUsage::getSecondTotal).sum();
                long noCalls = diffAsSeconds - concurrentUsageSeconds;
                entity = ConcurrentlyUsage.builder().concurrency(bundle.getString("no_calls")).concurrentUsage(DateTimeUtility.setDurationOfReports(Long.valueOf(noCalls), request.getDurationType(), request.getDigitsAfterFloatPoint())).carriedTraffic("").carriedTrafficRate("").overflowTraffic("").overflowTrafficRate("").build();
            } else {
                // The label replaces ":value" with the line count, and both traffic rates are
                // formatted with the requested digits and suffixed with "%".
                entity = ConcurrentlyUsage.builder()
                        .concurrency(bundle.getString("only_concurrency_call").replaceAll(":value", concurrentlyUsage.getLineCount().toString()))
                        .concurrentUsage(DateTimeUtility.setDurationOfReports(Long.valueOf(concurrentlyUsage.getSecondTotal().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .carriedTraffic(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getTrafficCarried(), request.getDurationType(), request.getDigitsAfterFloatPoint())).carriedTrafficRate(Formatter.formatRate(concurrentlyUsage.getTrafficCarriedRate().toString(), request.getDigitsAfterFloatPoint())+"%")
                        .overflowTraffic(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getTrafficOverFlow(), request.getDurationType(), request.getDigitsAfterFloatPoint())).overflowTrafficRate(Formatter.formatRate(concurrentlyUsage.getTrafficOverflowRate().toString(), request.getDigitsAfterFloatPoint())+"%")
                        .build();
            }
            data.add(entity);
        }
        // The record count is the first row's RCount, or 0 for an empty result, then passed
        // through delegateSizeOfReports together with the top parameter.
        Long count = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(usageData) ? 0L : usageData.get(0).getRCount().longValue(), request.getTop());
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .meta(Meta
                        .builder()
                        .type(ConcurrentlyUsage.class)
                        .name(bundle.getString("Usage_time_all"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(ConcurrentlyUsageUtility.getConcurrentlyUsageAllExportStyleMap(request))
                        .digitsAfterFloatPoint( (Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0))
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(grandTotals)
                .warnings(null)
                .build();
    }

    /**
     * Dependencies are supplied through this constructor for Spring.
     */
    public ConcurrentlyUsageAllNuxtService(final ConcurrentlyUsageUtility concurrentlyUsageUtility, final IConcurrentlyUsageAllNuxtRepository concurrentlyUsageAllNuxtRepository, final ReportUtility reportUtility) {
        this.concurrentlyUsageUtility = concurrentlyUsageUtility;
        this.concurrentlyUsageAllNuxtRepository = concurrentlyUsageAllNuxtRepository;
        this.reportUtility = reportUtility;
    }
}
