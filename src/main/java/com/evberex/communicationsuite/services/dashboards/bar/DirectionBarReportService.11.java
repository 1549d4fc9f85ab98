package com.evberex.communicationsuite.services.dashboards.bar;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.DirectionBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds the unique-personnel bar chart split by call direction, with one series per direction and
 * one data slot per category label.
 */
@Service
public class DirectionBarReportService implements IDirectionBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private DirectionBarReportRepository directionBarReportRepository;

    /**
     * The date type and the span pick which row field becomes the slot index. With no rows, or
     * with a request that matches no branch, the result has categories but an empty series list.
     */
    @Override
    public BarReportResponse getPersonnelData(CallListReportRequest request, User user) {
        // new Locale takes the user's locale string as the language code. getString throws
        // MissingResourceException for a key absent from the bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 lets each threshold below admit its round value. For example, a minDfiff result
        // of 1440 becomes 1441 and still passes the first range check.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(request, "UNIQUEPERSONCOUNTBYORGANIZATION");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Rows without a call direction are grouped under " ", because groupingBy throws
        // NullPointerException on a null key. A group is never empty, so get(0) below always has a
        // row. Series order follows the map's iteration order, which is not guaranteed to match
        // the query order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));

        // The label count fixes the length of every series' data, so every bucket index used below
        // must be smaller than it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Branch order decides the bucketing. A relative range of up to 1441 is handled here
        // before any date type is checked. Relative ranges with date types 1 to 8 are taken by
        // those branches before the size thresholds further down are tried.
        if (isRelativeDate && minDiff <= 1441L) {
            // keySet().toArray() is rebuilt on every access. Index i picks the same key each time
            // only because the map is not modified inside the loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so all directions are drawn stacked in one bar
                // per category.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // All rows of a group share one direction, so the first row decides. The "-1"
                // group sums counts that fall into the same bucket. Other groups write each row's
                // count directly, so a later row for the same bucket replaces an earlier one.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The slot is read back through toString and parsed so the sum works
                        // whatever numeric box fillWithZeros or an earlier addition left there.
                        // hourOrder is used as a zero-based index and must be below the label
                        // count, or set throws IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 1 || request.getDateType() == 2) {

            //Saatlik
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                entity.setData(data);
                series.add(entity);

            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            //Gun
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // dayOfWeek is one-based, so day 1 goes to slot 0 and day 7 to slot 6. The
                        // same shift of one applies to day and month in the next two branches.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        } else if (request.getDateType() == 7) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 8 || isRelativeDate && minDiff >= 525600L) {
            //Yillik
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);

            }

        } else if (isRelativeDate && minDiff <= 44641L || request.getDateType() == 10 || request.getDateType() == 11) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 525601L) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }

        // Categories are returned even when no series were built. The report title and the y-axis
        // title use the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Unique_personnel_count"))
                .yAxisTitle(bundle.getString("Unique_personnel_count"))
                .series(series)
                .build();
    }

    /**
     * Spring injects the three dependencies through this sole constructor.
     */
    public DirectionBarReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final DirectionBarReportRepository directionBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.directionBarReportRepository = directionBarReportRepository;
    }

}
