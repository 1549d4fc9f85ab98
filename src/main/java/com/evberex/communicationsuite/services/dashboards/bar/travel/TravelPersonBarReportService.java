/*
 * Builds a stacked bar chart of travel counts per user. getTravelCountBar reads rows from the
 * person repository and groups them by user id, keeping the order the rows arrive in. Only for
 * date types 5, 6 and 7 does it emit one single-value series per user, with the -1 group added
 * last as a localized "Other" series. getCount and getBundleKey turn the sort key, stripped of a
 * leading "-", into the summed column and the message key for both titles.
 */
package com.evberex.communicationsuite.services.dashboards.bar.travel;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsPersonRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class TravelPersonBarReportService {

    private BarChartUtility barChartUtility;
    private ITravelsPersonRepository travelsPersonRepository;

    /**
     * The category labels are built for every date type, but series exist only for types 5, 6 and
     * 7. Otherwise the empty series list passes the all-zero test and hideChartIcon is set on the
     * request.
     */
    public BarReportResponse getTravelCountBar(OrganizationGsm request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Dropping the leading "-" means "-ongoing" and "ongoing" choose the same count column and
        // the same title.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        List<BarChartReportEntity> entities = travelsPersonRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouping into a LinkedHashMap keeps users in repository order, which becomes the series
        // order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
            .stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (Object userId : entityListGrouped.keySet()) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                int totalCount = 0;

                // The -1 group is left for the block after the loop, so Other always comes last.
                // The check uses Integer equality with -1, so a key of another numeric type never
                // matches.
                if (!userId.equals(-1)) {
                    List<BarChartReportEntity> userEntities = entityListGrouped.get(userId);
                    // The user name comes from the group's first row. A group produced by
                    // groupingBy is never empty.
                    entity.setName(userEntities.get(0).getUserName());

                    for (BarChartReportEntity reportEntity : userEntities) {
                        // A row with a null travel count is skipped whatever the sort. Example:
                        // sorted by "planned", rows with planned 2 and 2 and non-null travel
                        // counts give one value of 4.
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

            // All rows keyed -1 are totaled into one series named from the "Other" bundle key.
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

        // Series data hold boxed Integer totals, so equals(0) finds zeros. With no series at all
        // the check is also true.
        boolean allZero = series.stream().allMatch(s -> s.getData().stream().allMatch(d -> d.equals(0)));
        if (allZero) {
            request.setHideChartIcon(true);
        }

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
     * A null sort is treated as "" and selects the travel-count column. A null column counts as 0.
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
     * Returns a message key that falls back to the travel count header for an unknown or null
     * sort. A key missing from the bundle makes getString throw MissingResourceException.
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
     * The only constructor, which Spring uses to supply both dependencies.
     */
    public TravelPersonBarReportService(final BarChartUtility barChartUtility, final ITravelsPersonRepository travelsPersonRepository) {
        this.barChartUtility = barChartUtility;
        this.travelsPersonRepository = travelsPersonRepository;
    }
}
