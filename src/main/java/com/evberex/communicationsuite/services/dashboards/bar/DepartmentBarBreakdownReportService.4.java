package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarBreakdownReportService;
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
 * Builds the department breakdown bar reports, grouping the report entities and filling each
 * series with values by the period chosen in the request.
 */
@Service
public class DepartmentBarBreakdownReportService
    implements IDepartmentBarBreakdownReportService {

  private BarChartUtility barChartUtility;
  private DateTimeUtility dateTimeUtility;
  private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;

  /**
   * @inheritDoc
   */
  @Override
  public BarReportResponse getDepartmentDurationData(
      CallListReportNuxtRequest request, User user) {
    // The user's locale string selects the message bundle. ResourceBundle falls back to the
    // default locale or the base bundle when no closer match exists.
    var bundle = ResourceBundle
        .getBundle("messages", new Locale(user.getLocale()));
    var isRelativeDate =
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // Every threshold below is compared against this value after the +1. Removing it would move
    // ranges near a boundary into a different branch.
    var minDiff = dateTimeUtility.minDfiff(request.getDateStart(),
        request.getDateEnd()) + 1;
    var entities = departmentBarBreakdownReportRepository
        .getDepartmentCosts(request, "duration");
    var series = new ArrayList<BarChartSeriesEntity>();
    // Collectors.groupingBy throws a NullPointerException if any entity has a null type. It also
    // does not promise any key order, so the order of the series follows the map, not the order
    // the repository returned.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
        .collect(Collectors.groupingBy(reportEntity -> reportEntity.getType()));
    // The labels are built from the same grouped map before any series is filled. Their count
    // fixes the length of every series and the valid range of every index written below.
    var columnLabelArray = barChartUtility
        .prepareLabelList(request, bundle, entityListGrouped);
    // The branches are tried in order and the first match wins. A relative date type whose minDiff
    // is at most 1441 is handled here even if its dateType also matches a later check. A range
    // that matches no branch leaves the series list empty.
    if (isRelativeDate && minDiff <= 1441) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        // Every series gets the same stack id, so all types stack into one bar per column.
        entityTemp.setStack("1");
        // Each series starts as its own zero-filled list of the label count, so a bucket with no
        // row for this type stays zero.
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        // groupingBy only creates a key for a type that has at least one entity, so get(0) always
        // finds an element, and its type equals the key.
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          // The localized "Other" text comes from the bundle, and getString throws
          // MissingResourceException if the key is absent. Other types show their raw type value
          // untranslated.
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Rows of the "Other" group add up instead of replacing each other. The cell's current
            // value is read back through toString and parseDouble, so whatever fillWithZeros and
            // setDurationOfReports put there must print as a plain number. The cast to long drops
            // any fraction before the row's duration is added. For example, a cell holding 12.75
            // becomes 12, and a row duration of 30 then sends 42 to setDurationOfReports.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getHourOrder(),
                DateTimeUtility.setDurationOfReports(
                    ((long) Double
                        .parseDouble(temp.get(entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getHourOrder())
                            .toString())
                        + entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // For a named type, each row replaces its cell, so a second row with the same hour
            // index overwrites the first rather than adding to it. A null durationType is sent as
            // 1 and durationType 3 is sent as 2, so requests with 2 and 3 format the same way.
            // Every other value passes through unchanged.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getHourOrder(),
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 1 || request.getDateType() == 2) {
      // hour is used as a 0-based index without adjustment, unlike the day and month branches.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getHour(),
                DateTimeUtility.setDurationOfReports(
                    ((long) Double
                        .parseDouble(temp.get(entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getHour())
                            .toString())
                        + entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getHour(),
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 3
        || request.getDateType() == 4) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // dayOfWeek is 1-based here, so 1 goes to index 0. Any index, after adjustment, must
            // be below columnLabelArray.size(), or List.set throws IndexOutOfBoundsException. With
            // seven labels, dayOfWeek 7 maps to index 6 and dayOfWeek 8 would throw.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDayOfWeek() - 1,
                DateTimeUtility.setDurationOfReports(
                    ((long) Double
                        .parseDouble(temp.get(entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getDayOfWeek() - 1)
                            .toString())
                        + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDayOfWeek() - 1,
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 5 || request.getDateType() == 6) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // day is 1-based, so day 31 goes to index 30 and needs at least 31 labels.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDay() - 1,
                DateTimeUtility.setDurationOfReports(
                    ((long) Double.parseDouble(temp.get(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDay() - 1)
                        .toString())
                        + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDay() - 1,
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 7) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // month is 1-based, so month 12 goes to index 11 and needs at least 12 labels.
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getMonth() - 1,
                DateTimeUtility.setDurationOfReports(
                    ((long) Double
                        .parseDouble(temp.get(entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getMonth() - 1)
                            .toString())
                        + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getMonth() - 1,
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if ((isRelativeDate && minDiff <= 44641)
        || request.getDateType() == 10
        || request.getDateType() == 11) {
      // Relative ranges with minDiff from 1442 to 44641 land here, ahead of the monthOrder branch.
      // Any request with dateType 10 or 11 also lands here, provided none of the earlier branches
      // matched it. Cells are indexed by orderDays, which is used as a 0-based position without
      // adjustment.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getOrderDays(),
                DateTimeUtility.setDurationOfReports(
                    ((long) Double
                        .parseDouble(temp.get(entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOrderDays())
                            .toString())
                        + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Only this path skips rows, and only for named types. A row with a null cost leaves
            // its orderDays cell at the value fillWithZeros gave it, while the "Other" path above
            // still adds such rows.
            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getCost() != null) {
              temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                      .getOrderDays(),
                  DateTimeUtility.setDurationOfReports(entityListGrouped
                      .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                      Objects.isNull(request.getDurationType()) ? 1
                          : request.getDurationType() == 3 ? 2
                              : request.getDurationType(),
                      request.getDigitsAfterFloatPoint()));
            }
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (isRelativeDate && minDiff <= 527041) {
      // monthOrder is used as a 0-based index without adjustment.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getMonthOrder(),
                DateTimeUtility.setDurationOfReports(
                    ((long) Double
                        .parseDouble(temp.get(entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getMonthOrder())
                            .toString())
                        + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getMonthOrder(),
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    } else if (request.getDateType() == 8
        || (isRelativeDate && minDiff >= 525600)) {
      // yearOrder is used as a 0-based index without adjustment.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        var entityTemp = new BarChartSeriesEntity();
        entityTemp.setStack("1");
        var temp = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (Objects.equals(
            entityListGrouped
                .get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entityTemp.setName(bundle.getString("Other"));
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getYearOrder(),
                DateTimeUtility.setDurationOfReports(
                    ((long) Double
                        .parseDouble(temp.get(entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getYearOrder())
                            .toString())
                        + entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDuration()),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        } else {
          entityTemp.setName(entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
          for (int j = 0; j < entityListGrouped
              .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            temp.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getYearOrder(),
                DateTimeUtility.setDurationOfReports(entityListGrouped
                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                    Objects.isNull(request.getDurationType()) ? 1
                        : request.getDurationType() == 3 ? 2
                            : request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
          }
        }
        entityTemp.setData(temp);
        series.add(entityTemp);
      }
    }
    // The categories are always returned, even when no branch matched or the repository returned
    // nothing, so the chart then has labels but no series. The title and the y-axis title share
    // one message key.
    return BarReportResponse.builder()
        .categories(columnLabelArray)
        .reportTitle(bundle.getString("Bar_call_duration"))
        .yAxisTitle(bundle.getString("Bar_call_duration"))
        .series(series)
        .build();
  }
}
