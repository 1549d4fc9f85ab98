package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarBreakdownReportService;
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

@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {

  private BarChartUtility barChartUtility;
  private DateTimeUtility dateTimeUtility;

  private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

  // Builds the bar report of missed call counts for a company, one series per type,
  // placing the values according to the requested date granularity.
  @Override
  public BarReportResponse getCompanyMissedCountData(CallListReportNuxtRequest request, User user) {
    // If no bundle matches the user's locale, ResourceBundle falls back to the default locale. It
    // throws MissingResourceException when no "messages" bundle exists at all, and getString
    // throws the same for a missing key.
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

    boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // The 1 is added before every threshold check below. The limits 1441, 44641 and 527041 are
    // each one above 1440, 44640 and 527040 to match it.
    Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

    // "missedcount" selects the figure loaded; each row's missed count feeds the series values.
    List<BarChartReportEntity> entities =
        companyBarBreakdownReportRepository.getCompanyCosts(request, "missedcount");

    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
    // groupingBy collects into a map whose key order is not guaranteed, so the series order
    // follows that map rather than the row order. Every group holds at least one row, which makes
    // the get(0) calls below safe. A row with a null type makes groupingBy throw
    // NullPointerException.
    Map<Object, List<BarChartReportEntity>> entityListGrouped =
        entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
    // The label count fixes the length of every data array. Each index computed below must be less
    // than it, or ArrayList.set throws IndexOutOfBoundsException.
    ArrayList<String> columnLabelArray =
        barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

    // Branches are tried in order and the first match wins. A relative date type with minDiff up
    // to 1441 therefore always uses hour order here, even if its type number also appears in a
    // later branch. If no branch matches, series stays empty and the response carries only the
    // labels.
    if (isRelativeDate && minDiff <= 1441L) {
      // keySet().toArray() is rebuilt on every access. The map is never changed inside the loop,
      // so index i names the same key each time.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        // Every series uses the same stack key, so they stack together rather than forming
        // separate stacks.
        entity.setStack("1");
        // Each series gets its own array as long as the label list, so no two series share slots.
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          // Only the "Other" group gets a localized name from the bundle. Every other series is
          // named with its type string as returned.
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // Rows of the "Other" group add onto the value already in the slot, so several rows
            // landing on the same hour order are summed. The slot is read back through toString
            // and Long.parseLong, so whatever it holds must print as a whole number.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                Long.parseLong(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getHourOrder()
                                    .intValue())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // Named types overwrite their slot instead of summing. If two rows of one type share
            // an hour order, only the last one read survives.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if (request.getDateType() == 1 || request.getDateType() == 2) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // The hour is used as the index unchanged. The sum here is int arithmetic, while the
            // hour-order and month-order branches add as long.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getHour())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // Day of week is one-based, so 1 fills slot 0. A value of 0 would give index -1 and
            // throw.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()
                    - 1,
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getDayOfWeek()
                                    - 1)
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()
                    - 1,
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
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
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // Day is one-based, so day 1 fills slot 0 and day 31 needs at least 31 labels.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getDay()
                                    - 1)
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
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
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            // Month is one-based, so month 12 fills slot 11 and needs at least 12 labels.
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()
                    - 1,
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i])
                                        .get(j)
                                        .getMonth()
                                    - 1)
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()
                    - 1,
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if ((isRelativeDate && minDiff <= 44641L)
        || request.getDateType() == 10
        || request.getDateType() == 11) {
      // Types 10 and 11 come here whatever their range, as do relative dates with minDiff from
      // 1442 to 44641. Order days is used as a zero-based index with no offset.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getOrderDays())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }

    } else if (isRelativeDate && minDiff <= 527041L) {
      // Relative dates land here only when minDiff is above 44641 and at most 527041. Month order
      // indexes the slot directly with no offset.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {
          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped
                    .get(entityListGrouped.keySet().toArray()[i])
                    .get(j)
                    .getMonthOrder(),
                Long.parseLong(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getMonthOrder()
                                    .intValue())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped
                    .get(entityListGrouped.keySet().toArray()[i])
                    .get(j)
                    .getMonthOrder(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    } else if (request.getDateType() == 8
        || (isRelativeDate && minDiff >= 525600L)) {
      // Relative dates reach this branch only when minDiff exceeds 527041. The previous branch
      // takes everything up to 527041 first, so the overlap with the 525600 check never applies
      // here. Type 8 reaches this branch at any range unless an earlier branch matched.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
            "Other")) {

          entity.setName(bundle.getString("Other"));
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                Integer.parseInt(
                        data.get(
                                entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i])
                                    .get(j)
                                    .getYearOrder()
                                    .intValue())
                            .toString())
                    + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j)
                        .getMissedCount()
                        .intValue());
          }
        } else {
          entity.setName(
              entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0;
              j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();
              j++) {
            data.set(
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    }
    // Title and y-axis use the same bundle key. Categories are returned even when no branch
    // produced any series.
    return BarReportResponse.builder()
        .categories(columnLabelArray)
        .reportTitle(bundle.getString("User_unanswered_call_count"))
        .yAxisTitle(bundle.getString("User_unanswered_call_count"))
        .series(series)
        .build();
  }
}
