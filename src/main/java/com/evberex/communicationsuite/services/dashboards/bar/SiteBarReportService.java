package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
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
 * Builds the per-site call count bar chart. Each site becomes one stacked series, and each row's
 * time bucket picks the column its count goes into.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {

        private BarChartUtility barChartUtility;
        private DateTimeUtility dateTimeUtility;
        private ISiteBarReportRepository siteBarReportRepository;

        /**
         * Returns one series per distinct site id in the repository rows, with one value per
         * column label. The branch is chosen by date type and span in a fixed order. If none
         * matches, the response carries the labels but no series. A row whose bucket index falls
         * outside the label list makes data.set throw IndexOutOfBoundsException, so the labels and
         * the bucket fields must follow the same scheme.
         */
        @Override
        public BarReportResponse getSiteCountData(CallListReportRequest request, User user) {
                // Messages come from the user's locale. A null locale string makes the Locale
                // constructor throw. Each getString below throws MissingResourceException if its
                // key is absent from the bundle.
                ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

                // A relative date type is placed by its span in minDiff rather than by its number
                // alone, except where a numeric date type check comes first.
                boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
                // One is added to the span before the thresholds below, and the hourly and daily
                // limits carry the same extra one. Example: a span reported as 1440 becomes 1441,
                // which still passes the 24 * 60 + 1 = 1441 check.
                Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

                // Rows for all sites come back in one list. Each row supplies the site id and
                // name, the time fields read below and a count.
                List<BarChartReportEntity> entities = this.siteBarReportRepository.getSiteCosts(request, "COUNT");
                ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

                // groupingBy throws NullPointerException on a null site id and never creates an
                // empty group, so get(0) on any group below always finds a row. The map gives no
                // ordering guarantee, so series order follows its key set, not site id or name. An
                // empty row list gives an empty map, and every loop below then adds nothing.
                Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                                .collect(Collectors.groupingBy(w -> (w.getSiteId())));

                // The number of labels fixes the length of every data array built below.
                ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, bundle,
                                entityListGrouped);

                // The short relative span is tested first, so it wins over every numeric date
                // type. The columns here follow the row's hour order.
                if (isRelativeDate && minDiff <= 24 * 60 + 1) {
                        // Keys are re-read through keySet().toArray() on each access. The map is
                        // not changed inside the loop, so index i keeps pointing at the same site
                        // for the whole iteration.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                // Every series shares stack "1", so all sites are stacked into one
                                // bar per column.
                                entity.setStack("1");
                                // Starting from zeros means a column with no row for this site
                                // still has a value.
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                // Site id -1 marks the rows gathered under the Other series. Its
                                // name comes from the bundle, not from the row.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Rows of the Other series can share a column, so
                                                // the count is added to the cell instead of
                                                // replacing it. The cell is read back through
                                                // toString, which works whatever numeric type it
                                                // holds. Example: rows (hour order 3, count 5) and
                                                // (3, 2) leave 0 + 5 + 2 = 7 in column 3.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getHourOrder(),
                                                                Long.parseLong(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getHourOrder().intValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        // The series takes the site name of its first row.
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Named sites overwrite the cell, so this expects at
                                                // most one row per site per column. A second row for
                                                // the same column replaces the first rather than
                                                // adding to it.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getHourOrder(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                // Each site yields exactly one series, even when all its rows land
                                // in one column.
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 1 || request.getDateType() == 2) {
                        // Date types 1 and 2 bucket by the row's hour, used directly as the column
                        // index.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Same summing as the Other block above, keyed by
                                                // hour. The hour is narrowed with shortValue before
                                                // it is used as an index.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getHour().shortValue(),
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getHour().shortValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getHour().shortValue(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 3 || request.getDateType() == 4) {
                        // Date types 3 and 4 bucket by day of week. The code treats the day as
                        // 1-based and subtracts one, so day 1 goes to column 0 and day 7 to column
                        // 6.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Summed for Other with the same minus-one shift.
                                                // Two rows for day 2 with counts 4 and 1 leave 5 in
                                                // column 1.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getDayOfWeek().shortValue() - 1,
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getDayOfWeek().shortValue() - 1)
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // One subtraction maps the day of week onto the
                                                // zero-based label list.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getDayOfWeek().shortValue() - 1,
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 5 || request.getDateType() == 6) {
                        // Date types 5 and 6 bucket by day of month, shifted to zero-based: day 1
                        // is column 0 and day 31 is column 30. The label list needs at least as
                        // many entries as the highest day present.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Other rows for the same day are summed into one
                                                // cell.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getDay().shortValue() - 1,
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getDay().shortValue() - 1)
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getDay().shortValue() - 1,
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 7) {
                        // Date type 7 buckets by month, shifted to zero-based: month 1 is column 0
                        // and month 12 is column 11.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Other rows for the same month are summed into one
                                                // cell.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getMonth().shortValue()
                                                                                - 1,
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getMonth().shortValue()
                                                                                                - 1)
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getMonth().shortValue()
                                                                                - 1,
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 8 || isRelativeDate && minDiff >= 527040L) {
                        // && binds tighter than ||, so this branch takes date type 8 on its own,
                        // or a relative date whose span is at least 527040. It must stay ahead of
                        // the last branch, whose limit of 527041 overlaps it. Columns follow the
                        // row's year order, used without shifting.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Other rows sharing a year order are summed into
                                                // one cell.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getYearOrder(),
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getYearOrder().intValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getYearOrder(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if ((isRelativeDate && minDiff <= 31 * 24 * 60 + 1) || request.getDateType() == 10
                                || request.getDateType() == 11) {
                        // This branch takes date types 10 and 11, and relative spans up to 31 * 24
                        // * 60 + 1 = 44641 that no earlier branch took. Columns follow the row's
                        // day order, used without shifting.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Other rows sharing a day order are summed into one
                                                // cell.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getOrderDays(),
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getOrderDays().intValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getOrderDays(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (isRelativeDate && minDiff <= 527041L) {
                        // Only relative spans from 44642 to 527039 reach this branch, because
                        // spans of 527040 and above were taken by the year-order branch. Columns
                        // follow the row's month order.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Summed as in the other Other blocks, keyed here by
                                                // month order.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getMonthOrder(),
                                                                Long.parseLong(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getMonthOrder().intValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getMonthOrder(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                }

                // If no branch matched, series is still empty and only the labels go out. The same
                // message key titles both the chart and the y axis.
                return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_legcount"))
                                .yAxisTitle(bundle.getString("Bar_call_legcount")).series(series).build();
        }

}
