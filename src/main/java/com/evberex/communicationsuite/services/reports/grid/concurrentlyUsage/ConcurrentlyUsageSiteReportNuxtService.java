/*
 * Builds the site concurrent-usage grid: reads pre-aggregated usage rows for the request and turns
 * each into a display copy, with durations and the overflow rate formatted as text. It then wraps
 * them in a GridResponse with report metadata, headers and a total. The metadata is fetched and
 * passed to setAppLevelAdjustments before the response is built, so the headers and meta read it
 * only after that call. The total comes from a count carried on the first returned row, not from
 * the list size.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageSiteReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageSiteNuxtService;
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
public class ConcurrentlyUsageSiteReportNuxtService
        implements
            IConcurrentlyUsageSiteNuxtService {

    private ConcurrentlyUsageUtility concurrentlyUsageUtility;

    private IConcurrentlyUsageSiteReportNuxtRepository concurrentlyUsageSiteReportRepository;

    private ReportUtility reportUtility;

    @Override
    public GridResponse<ReportModel> getSiteListData(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Runs before the repository query, which receives the same request object.
        ReportHelper.setLengthWithTopParameter(request);
        List<ConcurrentlyUsage> data = new ArrayList<>();

        List<ConcurrentlyUsage> usageData = concurrentlyUsageSiteReportRepository.getConcurrentlyUsageSiteTotal(request);

        // The same metadata object is later the source of the headers, the fixLeft value and the
        // meta entry, so it must be loaded before the response is assembled.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        this.concurrentlyUsageUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // Each row is rebuilt with only the listed fields; usage and overflow seconds become
        // duration strings in the requested unit and precision, and the rate is formatted to the
        // requested digits with "%" appended.
        for (ConcurrentlyUsage concurrentlyUsage : usageData) {
            ConcurrentlyUsage entity = ConcurrentlyUsage.builder()
                    .organization(concurrentlyUsage.getOrganization())
                    .totalTraffic(concurrentlyUsage.getTotalTraffic())
                    .maxChannelCount(concurrentlyUsage.getMaxChannelCount())
                    .usageTime(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getUsages(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .coverageChannelCount(concurrentlyUsage.getCoverageChannelCount())
                    .overflowTraffic(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getOverflowTraffices(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .overflowTrafficRate(Formatter.formatFloatingPoint(String.valueOf(concurrentlyUsage.getOverflowTrafficRates()), request.getDigitsAfterFloatPoint()) + "%")
                    .build();
            data.add(entity);
        }

        // An empty result gives 0; otherwise the first row's count value is used rather than the
        // number of rows returned, and it is passed through the request's top limit.
        Long count = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(usageData) ? 0L : usageData.get(0).getRCount().longValue(), request.getTop());

        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .meta(
                        Meta.builder()
                                .type(ConcurrentlyUsage.class)
                                .name(bundle.getString("Usage_time_all"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && (reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ?
                                        reportMetaDataEntity.getFixLeft() :
                                        null
                                )
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .styleMap(ConcurrentlyUsageUtility.getConcurrantlyUsageExportStyleMap(request))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                                .rowDetail(Attribute.builder().value("rowDetail").build())
                                .total(count)
                                .build()
                )
                .headers(reportMetaDataEntity.getAttributes())
                .warnings(null)
                .build();
    }

    /**
     * Instantiates a new Concurrently usage site report nuxt service.
     *
     * @param concurrentlyUsageUtility            the concurrently usage utility
     * @param concurrentlyUsageSiteReportRepository the concurrently usage site report repository
     * @param reportUtility                       the report utility
     */
    public ConcurrentlyUsageSiteReportNuxtService(
            final ConcurrentlyUsageUtility concurrentlyUsageUtility,
            final IConcurrentlyUsageSiteReportNuxtRepository concurrentlyUsageSiteReportRepository,
            final ReportUtility reportUtility
    ) {
        this.concurrentlyUsageUtility = concurrentlyUsageUtility;
        this.concurrentlyUsageSiteReportRepository = concurrentlyUsageSiteReportRepository;
        this.reportUtility = reportUtility;
    }

}
