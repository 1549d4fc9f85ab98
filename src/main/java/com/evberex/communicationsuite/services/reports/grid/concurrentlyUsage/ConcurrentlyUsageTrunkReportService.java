/*
 * Builds the trunk-group concurrent usage grid from rows that the repository returns already
 * computed per trunk group. Each row is copied into a new ConcurrentlyUsage that keeps only the
 * display fields: usage and overflow durations are formatted for the requested duration type, and
 * the overflow rate gets a percent sign. The report metadata is loaded and adjusted through
 * ConcurrentlyUsageUtility before it goes into the response meta. That meta also carries the total
 * count, the date range, the export styles and the fixed-column setting.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageTrunkReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageTrunkReportService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ConcurrentlyUsageUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ConcurrentlyUsageTrunkReportService implements IConcurrentlyUsageTrunkReportService {

    private ConcurrentlyUsageUtility concurrentlyUsageUtility;
    private IConcurrentlyUsageTrunkReportRepository concurrentlyUsageTrunkReportRepository;
    private ReportUtility reportUtility;

    @Override
    public GridResponse<ReportModel> getConcurrentTrunkList(CallListReportNuxtRequest request,
                                                            User user,
                                                            String pageId) throws UnprocessableEntityException {

        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Runs before the repository query, so any length change it makes to the request applies
        // to that query.
        ReportHelper.setLengthWithTopParameter(request);
        List<ConcurrentlyUsage> data = new ArrayList<>();
        List<ConcurrentlyUsage> usageData = concurrentlyUsageTrunkReportRepository.getConcurrentlyUsageTrunkList(request);

        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // The adjustments are made after the query has run, so they only affect the metadata and
        // the request fields that are read while building the response.
        concurrentlyUsageUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // Each output entity holds formatted strings for usage, overflow traffic and rate, while
        // traffic, max channel count and coverage channel count are copied as they are.
        for (ConcurrentlyUsage concurrentlyUsage : usageData) {
            ConcurrentlyUsage entity = ConcurrentlyUsage.builder()
                    .trunkGroup(concurrentlyUsage.getTrunkGroup())
                    .totalTraffic(concurrentlyUsage.getTotalTraffic())
                    .maxChannelCount(concurrentlyUsage.getMaxChannelCount())
                    .usageTime(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getUsages(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .coverageChannelCount(concurrentlyUsage.getCoverageChannelCount())
                    .overflowTraffic(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getOverflowTraffices(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .overflowTrafficRate(Formatter.formatFloatingPoint(String.valueOf(concurrentlyUsage.getOverflowTrafficRates()), request.getDigitsAfterFloatPoint()) + "%")
                    .build();

            data.add(entity);
        }

        // The total comes from the RCount of the first returned row, or 0 when there are no rows,
        // and is then passed with the request's top value to produce the count shown.
        Long count = ReportHelper.delegateSizeOfReports(
                CollectionUtils.isEmpty(usageData) ? 0L : usageData.get(0).getRCount().longValue(), request.getTop());


        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<ReportModel>(data))
                .meta(Meta.builder()
                        .type(ConcurrentlyUsage.class)
                        .name(bundle.getString("Trunk_gateway_group_concurrent_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(ConcurrentlyUsageUtility.getConcurrantlyUsageExportStyleMap(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .warnings(null)
                .build();
    }

    /**
     * Spring supplies the utility, the trunk repository and the report utility through this
     * constructor.
     */
    public ConcurrentlyUsageTrunkReportService(final ConcurrentlyUsageUtility concurrentlyUsageUtility,
                                               final IConcurrentlyUsageTrunkReportRepository concurrentlyUsageTrunkReportRepository,
                                               final ReportUtility reportUtility){

        this.concurrentlyUsageUtility = concurrentlyUsageUtility;
        this.concurrentlyUsageTrunkReportRepository = concurrentlyUsageTrunkReportRepository;
        this.reportUtility = reportUtility;
    }
}
