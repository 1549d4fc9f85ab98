package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service that turns per-site fault rows into stacked bar chart series, one series per
 * site, with all series the same length as the category labels.
 */
@Service
public class SiteBarReportNuxtService implements ISiteBarReportNuxtService {
    private ISiteBarReportNuxtRepository siteBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    /**
     * Builds the fault-count bar report: entities are grouped by site and each site's series is
     * filled into the buckets (hour, weekday, day, month, year) implied by the requested date type.
     * The site id -1 collects the remaining sites under "Other".
     */
    @Override
    public BarReportResponse getSiteFaultCountData(final CallListReportNuxtRequest callListReportNuxtRequest, final User user) {
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The bundle is loaded for the user's locale on every call. A missing "Other" or
        // "Fault_counts" key makes getString throw MissingResourceException.
        final ResourceBundle res = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());

        // The one added here is matched by the one added to each 24 * 60 based limit below. A raw
        // difference of exactly 1440 gives 1441 and still takes the first branch, while 1441 gives
        // 1442 and moves on.
        final Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;
        final List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(callListReportNuxtRequest, "isfault");

        // groupingBy gives a map with no set order, so series follow the map's iteration order
        // rather than repository order. Every list in the map holds at least one row, which makes
        // get(0) below always valid. A null site id makes groupingBy throw.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getSiteId()));
        // The label count fixes the length of every data list. Every bucket index used below must
        // therefore lie between 0 and size minus one.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, res, entityListGrouped);

        // Branches are tried in this order and only the first match fills the series. A relative
        // request of up to 1441 is bucketed by hour order before any fixed date type is checked. A
        // longer relative request is checked against types 1 to 7 first, then against the 31-day
        // and 366-day limits.
        if (isRelativeDate && minDiff <= 24 * 60 + 1) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                // Every series gets the same stack id "1", so all sites share one stack per
                // category.
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The first row's site id picks the branch. All rows in a group share that id,
                // because the map is keyed by it.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows for site -1 are added into their bucket rather than written over
                        // it, because several sites folded into Other can share one bucket. The
                        // current cell is read back through toString and parsed, so it must hold
                        // plain integer text. Long.parseLong is used in the hour-order and
                        // month-order branches and Integer.parseInt in the others.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For a named site each row's count is written over the bucket, not added
                        // to it.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHour is used as the index unshifted, so hour 0 lands in column 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is 1-based. Subtracting one maps 1 to column 0 and 7 to
                        // column 6, so the labels must have at least 7 entries here.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day 1 goes to column 0 and day 31 to column 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (callListReportNuxtRequest.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month 1 goes to column 0 and month 12 to column 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if ((isRelativeDate && minDiff <= 31 * 24 * 60 + 1) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // orderDays is used as the index unshifted, so it must already be
                        // zero-based.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (isRelativeDate && minDiff <= 366 * 24 * 60 + 1) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // monthOrder is used as the index unshifted, so it must already be
                        // zero-based.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (callListReportNuxtRequest.getDateType() == 8 ||
                (isRelativeDate && minDiff >= 365 * 24 * 60)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder is used as the index unshifted, so it must already be
                        // zero-based.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The series list stays empty when the repository returned no rows. It is also empty when
        // a non-relative date type is not one of 1 to 8, 10 or 11. The categories are returned
        // either way.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(res.getString("Fault_counts"))
                .yAxisTitle(res.getString("Fault_counts"))
                .series(series)
                .build();
    }
}
