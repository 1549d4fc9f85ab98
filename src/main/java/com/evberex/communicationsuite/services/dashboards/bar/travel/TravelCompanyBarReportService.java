/*
 * Builds chart data for travel reports broken down by company. getTravelCountBar loads per-company
 * rows and groups them by company id. For date types 5, 6 and 7 it turns each group into a
 * single-value stacked series, and the -1 group is added last under a localized "Other" name.
 * buildDetailCharts finds a distribution strategy by the request's detail key, reads the date
 * bounds, derives a bucket granularity from them and then asks the repository for rows at that
 * granularity. It returns bar and pie data for the five largest labels plus one overflow series,
 * with text taken from the "messages" bundle in the user's locale.
 */
package com.evberex.communicationsuite.services.dashboards.bar.travel;

import com.evberex.communicationsuite.models.entities.reports.DateRangeBounds;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsCompanyRepository;
import com.evberex.communicationsuite.services.reports.travels.detail.TravelDetailDistributionStrategy;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.reports.GranularDateDistributionCategoryFormatter;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class TravelCompanyBarReportService {

    private BarChartUtility barChartUtility;
    private ITravelsCompanyRepository travelsCompanyRepository;
    private GranularDateDistributionCategoryFormatter categoryFormatter;
    /**
     * Every distribution strategy handed in through the constructor. resolveStrategy searches it
     * in list order, so when two strategies share a detail key the earlier one wins.
     */
    private List<TravelDetailDistributionStrategy> detailDistributionStrategies;

    /**
     * Category labels always come from BarChartUtility, but series are built only for date types
     * 5, 6 and 7. For any other date type the series list stays empty, and the all-zero check
     * below then sets hideChartIcon on the request.
     */
    public BarReportResponse getTravelCountBar(OrganizationGsm request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A leading "-" is dropped, so "-pending" and "pending" both choose the pending column in
        // getCount and the pending title in getBundleKey.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        List<BarChartReportEntity> entities = travelsCompanyRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // The LinkedHashMap keeps companies in the order the repository returned them, so the
        // series come out in that same order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (Object companyId : entityListGrouped.keySet()) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                int totalCount = 0;

                // The -1 group is skipped here and appended after the loop, so the Other series
                // always comes last. The key is compared with a boxed Integer -1, so it matches
                // only an Integer id.
                if (!companyId.equals(-1)) {
                    List<BarChartReportEntity> companyEntities = entityListGrouped.get(companyId);
                    // groupingBy never creates an empty group, so the first row always exists and
                    // supplies the series name.
                    entity.setName(companyEntities.get(0).getCompanyName());

                    for (BarChartReportEntity reportEntity : companyEntities) {
                        // Rows with a null travel count are skipped even when the sort chooses
                        // another column. Example: rows with pending 2 and 3 and non-null travel
                        // counts, sorted by "pending", give one data value of 5.
                        if (reportEntity.getTravelCount() != null) {
                            totalCount += getCount(reportEntity, tempSort);
                        }
                    }
                    ArrayList<Object> data = new ArrayList<>();
                    data.add(totalCount);
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // The rows keyed -1 are summed the same way into one series named from the "Other"
            // bundle key.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                int totalCount = 0;

                for (BarChartReportEntity reportEntity : entityListGrouped.get(-1)) {
                    if (reportEntity.getTravelCount() != null) {
                        totalCount += getCount(reportEntity, tempSort);
                    }
                }
                ArrayList<Object> data = new ArrayList<>();
                data.add(totalCount);
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Data values are boxed Integer totals, so equals(0) matches a zero. allMatch on an empty
        // list is true, so a chart with no series is also flagged.
        boolean allZero = series.stream().allMatch(s -> s.getData().stream().allMatch(d -> d.equals(0)));
        if (allZero) {
            request.setHideChartIcon(true);
        }

        // The same message key supplies both the report title and the y-axis title. getString
        // throws MissingResourceException when the key is absent from the bundle.
        String title = getBundleKey(tempSort);

        return BarReportResponse
            .builder()
            .categories(columnLabelArray)
            .reportTitle(bundle.getString(title))
            .yAxisTitle(bundle.getString(title))
            .series(series)
            .build();
    }

    /**
     * Builds the detail distribution charts for the requested detail key.
     *
     * <p>Returns a map holding a {@code barChart} (one series per top label, bucketed by date
     * granularity, with the remaining labels summed into an "other" series), a {@code pieChart}
     * derived from the bar series totals, and the {@code chart_title}. An empty map is returned
     * when no strategy matches, no date bounds exist or no rows could be bucketed.
     */
    public Map<String, Object> buildDetailCharts(OrganizationGsm request, User user) {
        TravelDetailDistributionStrategy strategy = resolveStrategy(request.getDetail());
        if (Objects.isNull(strategy)) {
            return Collections.emptyMap();
        }

        // The bounds are read before the rows because the granularity passed to the row query is
        // computed from them.
        DateRangeBounds bounds = travelsCompanyRepository.getDetailDistributionDateBounds(request, strategy);
        if (Objects.isNull(bounds) || Objects.isNull(bounds.getMin()) || Objects.isNull(bounds.getMax())) {
            return Collections.emptyMap();
        }

        String granularity = decideGranularity(bounds.getMin(), bounds.getMax());

        List<BarChartReportEntity> rows = travelsCompanyRepository.getDetailDistributionBar(
            request,
            strategy,
            granularity,
            user
        );

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The categories are display labels and bucketKeys are the matching internal keys.
        // buildBucketSeries fills data in bucketKeys order, so series values line up with the
        // categories by position.
        List<String> categories = categoryFormatter.formatCategories(
            granularity,
            bounds.getMin(),
            bounds.getMax(),
            bundle
        );

        List<String> bucketKeys = categoryFormatter.bucketKeys(granularity, bounds.getMin(), bounds.getMax());

        // labelToBucketCount holds counts per label and bucket. labelTotals holds each label's sum
        // over all buckets and is used only for ranking. Both are updated in the same iteration,
        // so every label present in one is present in the other.
        Map<String, Map<String, Long>> labelToBucketCount = new LinkedHashMap<>();
        Map<String, Long> labelTotals = new HashMap<>();

        for (BarChartReportEntity row : rows) {
            if (Objects.isNull(row.getType())) {
                continue;
            }

            // A row whose date parts give no bucket key is dropped before its label is registered.
            String bucketKey = categoryFormatter.bucketKeyForRow(granularity, row.getYear(), row.getMonth(), row.getDay());
            if (Objects.isNull(bucketKey)) {
                continue;
            }

            // A null travel count adds 0 but still registers the label, so a label with only null
            // counts can show up as an all-zero series.
            long count = Objects.nonNull(row.getTravelCount()) ? row.getTravelCount().intValue() : 0L;

            // merge adds up repeated label and bucket pairs. Two rows for label A in bucket X with
            // counts 3 and 4 give 7.
            labelToBucketCount.computeIfAbsent(row.getType(), k -> new HashMap<>()).merge(bucketKey, count, Long::sum);
            labelTotals.merge(row.getType(), count, Long::sum);
        }

        if (labelToBucketCount.isEmpty()) {
            return Collections.emptyMap();
        }

        // Labels are ordered by total, descending. labelTotals is a HashMap, so labels with equal
        // totals follow hash order rather than row order.
        List<String> sortedLabels = labelTotals
            .entrySet()
            .stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());

        // With seven labels ranked A to G, A to E get their own series and F and G are summed
        // bucket by bucket into the overflow series. With five or fewer labels there is no
        // overflow series.
        List<String> topLabels = sortedLabels.size() > TOP_N_LIMIT ? sortedLabels.subList(0, TOP_N_LIMIT) : sortedLabels;
        List<String> overflowLabels = sortedLabels.size() > TOP_N_LIMIT
            ? sortedLabels.subList(TOP_N_LIMIT, sortedLabels.size())
            : Collections.emptyList();

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        for (String label : topLabels) {
            series.add(buildBucketSeries(label, labelToBucketCount.get(label), bucketKeys));
        }

        if (!overflowLabels.isEmpty()) {
            Map<String, Long> otherBuckets = new HashMap<>();
            for (String overflow : overflowLabels) {
                // The map is never null here, because every overflow label came from labelTotals.
                Map<String, Long> overflowCounts = labelToBucketCount.get(overflow);
                overflowCounts.forEach((bucket, value) -> otherBuckets.merge(bucket, value, Long::sum));
            }
            // The overflow series name comes from the strategy's bundle key, so each strategy can
            // use its own wording.
            series.add(buildBucketSeries(bundle.getString(strategy.getOtherBundleKey()), otherBuckets, bucketKeys));
        }

        // One localized title serves as the report title, the y-axis title and the chart_title
        // entry.
        String title = bundle.getString(strategy.getChartTitleBundleKey());

        BarReportResponse barReportResponse = BarReportResponse
            .builder()
            .categories(new ArrayList<>(categories))
            .reportTitle(title)
            .yAxisTitle(title)
            .series(series)
            .build();

        // Derive pie chart data from the bar series totals.
        ArrayList<Object> pieData = new ArrayList<>();
        // Each pie entry is a two-element list holding the series name and the summed count. The
        // overflow series is included, so counts falling in a bucket key outside bucketKeys appear
        // in neither chart.
        for (BarChartSeriesEntity s : series) {
            // Data is a list of Object, so values are read through Number. Nulls count as 0.
            long total = s.getData()
                .stream()
                .mapToLong(value -> Objects.isNull(value) ? 0L : ((Number) value).longValue())
                .sum();
            ArrayList<Object> entry = new ArrayList<>();
            entry.add(s.getName());
            entry.add(total);
            pieData.add(entry);
        }

        ArrayList<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(CostReportResponse.builder().chartData(pieData).build());

        Map<String, Object> charts = new HashMap<>();
        charts.put("barChart", barReportResponse);
        charts.put("pieChart", pieChart);
        charts.put("chart_title", title);

        return charts;
    }

    /**
     * Returns null for a null or empty key, a null strategy list or no match, and
     * buildDetailCharts then returns an empty map.
     */
    private TravelDetailDistributionStrategy resolveStrategy(String detailKey) {
        if (Objects.isNull(detailKey) || detailKey.isEmpty() || Objects.isNull(detailDistributionStrategies)) {
            return null;
        }
        return detailDistributionStrategies
            .stream()
            .filter(s -> detailKey.equals(s.getDetailKey()))
            .findFirst()
            .orElse(null);
    }

    /**
     * The day count includes both ends. Bounds 30 days apart count 31 days and give DAY, 31 days
     * apart count 32 and give MONTH, and 364 days apart count 365 and give YEAR. A min after max
     * gives a count of zero or less and falls to DAY.
     */
    private String decideGranularity(LocalDate min, LocalDate max) {
        long days = ChronoUnit.DAYS.between(min, max) + 1;
        if (days <= DAILY_THRESHOLD_DAYS) {
            return "DAY";
        }
        if (days < YEARLY_THRESHOLD_DAYS) {
            return "MONTH";
        }
        return "YEAR";
    }

    /**
     * Produces one value per bucket key in order and fills buckets the label never reached with 0.
     * Keys in bucketCounts that are not in bucketKeys are ignored.
     */
    private BarChartSeriesEntity buildBucketSeries(String label, Map<String, Long> bucketCounts, List<String> bucketKeys) {
        ArrayList<Object> data = new ArrayList<>();
        for (String key : bucketKeys) {
            Long value = bucketCounts.get(key);
            data.add(Long.valueOf(Objects.isNull(value) ? 0 : value));
        }

        return BarChartSeriesEntity.builder().name(label).stack("1").data(data).build();
    }

    /**
     * A null sort maps to "" and so to the default travel-count column. Each column is narrowed
     * with intValue, and a null column counts as 0.
     */
    private int getCount(BarChartReportEntity reportEntity, String sort) {
        return switch (sort == null ? "" : sort) {
            case "pending" -> reportEntity.getPending() != null ? reportEntity.getPending().intValue() : 0;
            case "refused" -> reportEntity.getRefused() != null ? reportEntity.getRefused().intValue() : 0;
            case "planned" -> reportEntity.getPlanned() != null ? reportEntity.getPlanned().intValue() : 0;
            case "ongoing" -> reportEntity.getOngoing() != null ? reportEntity.getOngoing().intValue() : 0;
            case "ended" -> reportEntity.getEnded() != null ? reportEntity.getEnded().intValue() : 0;
            default -> reportEntity.getTravelCount() != null ? reportEntity.getTravelCount().intValue() : 0;
        };
    }

    /**
     * Returns a bundle key rather than text. Any unrecognized or null sort falls back to the
     * travel count header.
     */
    private String getBundleKey(String sort) {
        return switch (sort == null ? "" : sort) {
            case "pending" -> "travels_person_header_pending";
            case "refused" -> "travels_person_header_refused";
            case "planned" -> "travels_person_header_planned";
            case "ongoing" -> "travels_person_header_ongoing";
            case "ended" -> "travels_person_header_ended";
            default -> "travels_person_header_travel_count";
        };
    }

    /**
     * buildDetailCharts gives at most this many labels their own series.
     */
    private static final int TOP_N_LIMIT = 5;
    /**
     * Both thresholds are inclusive day counts as computed by decideGranularity. Up to 31 days is
     * daily, and under 365 days is monthly.
     */
    private static final long DAILY_THRESHOLD_DAYS = 31;
    private static final long YEARLY_THRESHOLD_DAYS = 365;

    /**
     * This is the only constructor, so Spring uses it for injection. The list parameter receives
     * every TravelDetailDistributionStrategy bean.
     */
    public TravelCompanyBarReportService(
        final BarChartUtility barChartUtility,
        final ITravelsCompanyRepository travelsCompanyRepository,
        final GranularDateDistributionCategoryFormatter categoryFormatter,
        final List<TravelDetailDistributionStrategy> detailDistributionStrategies
    ) {
        this.barChartUtility = barChartUtility;
        this.travelsCompanyRepository = travelsCompanyRepository;
        this.categoryFormatter = categoryFormatter;
        this.detailDistributionStrategies = detailDistributionStrategies;
    }
}
