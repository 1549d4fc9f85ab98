/*
 * Builds the per-organization concurrent usage grid as a GridResponse. getCompanyListData loads
 * per-company rows and resolves report metadata for the page and user. It then lets
 * concurrentlyUsageUtility adjust that metadata and copies each row into a new entity whose
 * duration and rate fields are pre-formatted strings. Headers, pinned columns and export styles
 * come from the metadata and the utility, and the total row count is read from the first fetched
 * row.
 */
package com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportNuxtService;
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
public class ConcurrentlyUsageCompanyReportNuxtService implements IConcurrentlyUsageCompanyReportNuxtService {

    /**
     * Set once by the constructor and shared across requests; no per-request state is kept in
     * fields.
     */
    private ConcurrentlyUsageUtility concurrentlyUsageUtility;
    private IConcurrentlyUsageCompanyReportNuxtRepository concurrentlyUsageCompanyReportRepository;
    private ReportUtility reportUtility;

    @Override
    public GridResponse getCompanyListData(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Runs before the query, so the repository receives the request as this helper leaves it.
        ReportHelper.setLengthWithTopParameter(request);
        List<ConcurrentlyUsage> data = new ArrayList<>();
        List<ConcurrentlyUsage> usageData = concurrentlyUsageCompanyReportRepository.getConcurrentlyUsageCompanyTotal(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Must follow the metadata lookup; the adjusted metadata later supplies the headers,
        // fixLeft and meta entry.
        concurrentlyUsageUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        for (ConcurrentlyUsage concurrentlyUsage : usageData) {
            // Only these seven fields are copied, so other fields of the fetched row stay unset;
            // usageTime and overflowTraffic become duration strings and overflowTrafficRate gets a
            // trailing "%".
            ConcurrentlyUsage entity = ConcurrentlyUsage.builder()
                    .organization(concurrentlyUsage.getOrganization())
                    .totalTraffic(concurrentlyUsage.getTotalTraffic())
                    .maxChannelCount(concurrentlyUsage.getMaxChannelCount())
                    .usageTime(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getUsages(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .coverageChannelCount(concurrentlyUsage.getCoverageChannelCount())
                    .overflowTraffic(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getOverflowTraffices(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .overflowTrafficRate(Formatter.formatFloatingPoint(String.valueOf(concurrentlyUsage.getOverflowTrafficRates()),request.getDigitsAfterFloatPoint()) + "%")
                    .build();

            data.add(entity);
        }
        // Only the first row's rCount is read, and an empty result counts as 0; the value is then
        // passed with request.getTop() to delegateSizeOfReports.
        Long count = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(usageData) ? 0L : usageData.get(0).getRCount().longValue(), request.getTop());
        // fixLeft is kept only when it is set and smaller than the attribute count, otherwise it
        // is null; a null digitsAfterFloatPoint becomes 0, and warnings are always null here.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .meta(Meta.builder()
                        .type(ConcurrentlyUsage.class)
                        .name(bundle.getString("Usage_time_all")) // name used as the title of report
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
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

    public ConcurrentlyUsageCompanyReportNuxtService(final ConcurrentlyUsageUtility concurrentlyUsageUtility , final IConcurrentlyUsageCompanyReportNuxtRepository concurrentlyUsageCompanyReportRepository , final ReportUtility reportUtility) {
        this.concurrentlyUsageUtility = concurrentlyUsageUtility;
        this.concurrentlyUsageCompanyReportRepository = concurrentlyUsageCompanyReportRepository;
        this.reportUtility = reportUtility;
    }
}
