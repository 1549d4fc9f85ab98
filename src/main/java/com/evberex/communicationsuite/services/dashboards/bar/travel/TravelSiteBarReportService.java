/*
 * Builds the data for a per-site travel bar chart. getTravelCountBar loads rows from the travels
 * site repository and groups them by site id in the order they arrive. It asks BarChartUtility for
 * the category labels and, for date types 5, 6 and 7 only, turns each group into a stacked series
 * holding one summed value. The request's sort picks which counter is summed (getCount) and which
 * message key titles the chart (getBundleKey), and both see the sort with any leading minus
 * removed.
 */
package com.evberex.communicationsuite.services.dashboards.bar.travel;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsSiteRepository;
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
public class TravelSiteBarReportService {

    /**
     * Both collaborators are set only by the constructor and are not changed afterwards.
     */
    private BarChartUtility barChartUtility;
    private ITravelsSiteRepository travelsSiteRepository;

    /**
     * Returns the category labels, the series and the localized titles, and sets hideChartIcon on
     * the request itself when every plotted value is zero.
     */
    public BarReportResponse getTravelCountBar(OrganizationGsm request, User user){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A leading minus only marks descending order, so "-pending" becomes "pending" before the
        // counter and title are chosen; a null sort becomes "" and falls through to the
        // travel-count defaults.
        String tempSort=Objects.toString(request.getSort(), "");
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")){
            tempSort = request.getSort().substring(1);
        }
        List<BarChartReportEntity> entities = travelsSiteRepository.getSiteBar(request);
        ArrayList<BarChartSeriesEntity>series = new ArrayList<>();
        // The LinkedHashMap keeps groups in repository row order, so the site series come out in
        // that order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getSiteId, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Series are built only for date types 5, 6 and 7; for any other type the series list
        // stays empty.
        if (request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5){

            for(Object siteId : entityListGrouped.keySet()) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                int totalCount = 0;
                // The group keyed -1 is skipped here and is emitted after every site series as the
                // localized Other series.
                if(!siteId.equals(-1)) {
                    List<BarChartReportEntity> siteEntities = entityListGrouped.get(siteId);
                    // groupingBy only creates a key for rows that exist, so get(0) always finds a
                    // row, and its site name labels the series.
                    entity.setName(siteEntities.get(0).getSiteName());
                    for(BarChartReportEntity reportEntity: siteEntities){
                        // A row with a null travel count is skipped even when another counter is
                        // being summed. For example, two rows of one site with pending 2 and 3 and
                        // sort "pending" give the single data value 5.
                        if(reportEntity.getTravelCount()!=null) {
                            totalCount += getCount(reportEntity, tempSort);
                        }
                    }
                    ArrayList<Object> data = new ArrayList<>();
                    data.add(totalCount);
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Added last so the Other bar follows the named sites; it is built from the same sort
            // column and null rule as the sites.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                int  totalCount = 0;
                for(BarChartReportEntity reportEntity:entityListGrouped.get(-1)) {
                    if(reportEntity.getTravelCount()!=null) {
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
        // allMatch on an empty stream is true, so an empty series list (any date type outside 5 to
        // 7) also sets hideChartIcon.
        boolean allZero = series.stream()
                .allMatch(s -> s.getData().stream()
                        .allMatch(d -> d.equals(0)));
        if(allZero){
            request.setHideChartIcon(true);
        }
        // One localized key serves as both report title and y-axis title, so the two always name
        // the summed counter.
        String title = getBundleKey(tempSort);
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString(title))
                .yAxisTitle(bundle.getString(title))
                .series(series).build();
    }

    /**
     * Maps the sort column to the matching counter of a row, reading a null counter as 0; any
     * other value, including "", uses the travel count.
     */
    private int getCount(BarChartReportEntity reportEntity, String sort){
        switch (sort){
            case "pending": return (reportEntity.getPending() != null) ? reportEntity.getPending().intValue(): 0;
            case "refused": return (reportEntity.getRefused() != null) ? reportEntity.getRefused().intValue(): 0;
            case "planned": return (reportEntity.getPlanned() != null) ? reportEntity.getPlanned().intValue(): 0;
            case "ongoing": return (reportEntity.getOngoing() != null) ? reportEntity.getOngoing().intValue(): 0;
            case "ended": return (reportEntity.getEnded() != null) ? reportEntity.getEnded().intValue(): 0;
            default: return (reportEntity.getTravelCount() != null) ? reportEntity.getTravelCount().intValue(): 0;
        }
    }

    /**
     * Uses the same cases as getCount, so the title always names the counter that was summed.
     */
    private String getBundleKey(String sort){
        switch (sort){
            case "pending": return "travels_person_header_pending";
            case "refused": return "travels_person_header_refused";
            case "planned": return "travels_person_header_planned";
            case "ongoing": return "travels_person_header_ongoing";
            case "ended": return "travels_person_header_ended";
            default: return "travels_person_header_travel_count";
        }
    }

    /**
     * Constructor injection supplies the label utility and the repository used by
     * getTravelCountBar.
     */
    public TravelSiteBarReportService(final BarChartUtility barChartUtility, final ITravelsSiteRepository travelsSiteRepository) {
        this.barChartUtility = barChartUtility;
        this.travelsSiteRepository = travelsSiteRepository;
    }
}
