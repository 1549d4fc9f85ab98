package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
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
 * Builds a stacked bar chart of fault counts per department. The time layout depends on the
 * request's date type and span.
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {

  private IDepartmentBarReportRepository departmentBarReportRepository;
  private BarChartUtility barChartUtility;
  private DateTimeUtility dateTimeUtility;


  @Override
  public BarReportResponse getDepartmentFaultCountData(CallListReportRequest request, User user) {
    // The bundle is looked up by the user's locale. getString below throws
    // MissingResourceException if "Other" or "Fault_counts" is absent from it.
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // The helper's result is raised by one before every threshold test below. For example, a
    // helper result of 1440 becomes 1441 and still passes the first check.
    Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
    // The grouping, labels and series all come from this one result. An empty result yields the
    // label list and no series.
    List<BarChartReportEntity> entities = this.departmentBarReportRepository.getDepartmentCosts(request, "isfault");
    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
    // groupingBy returns a map with no guaranteed key order, so series order can vary between
    // calls. Every keySet().toArray() below sees the same order because the map is never modified.
    // Each group holds at least one row, so get(0) never meets an empty list.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
        .collect(Collectors.groupingBy(w -> w.getDepartmentId()));
    // Labels are built from the same grouped map. Every data array below is sized to this label
    // list, so each slot index computed from a row must fall below its size.
    ArrayList<String> columnLabelArray = this.barChartUtility
        .prepareLabelList(request, bundle, entityListGrouped);

    // The branches are tried in this order, so a relative date with a small span takes the
    // hour-order layout whatever its dateType is. Reordering the checks changes which layout a
    // request gets.
    if (isRelativeDate && minDiff <= 1441L) {
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        // Every series gets the same stack id, so all departments stack into one bar per category.
        entity.setStack("1");
        // Slots with no row stay zero. This keeps every series the same length as the category
        // list.
        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

        // Rows with department id -1 are collected under a localized "Other" name. Several rows
        // can land in the same slot, so their counts are added together rather than overwritten.
        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
            .intValue() == -1) {
          entity.setName(bundle.getString("Other"));

          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
              .size(); j++) {
            // Reads the current slot value back as text and parses it. This works because the slot
            // holds either the initial zero or a sum written by an earlier row of this group.
            // Without the read-back, only the last row per slot would count.
            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                .getHourOrder(),
                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet()
                    .toArray()[i])
                    .get(j)
                    .getHourOrder().intValue())
                    .toString()) +
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                        .getFaultCount().intValue());
          }

        } else {
          entity
              .setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                  .getDepartmentName());

          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
              .size(); j++) {
            // Named departments overwrite the slot. If two rows share an hourOrder, the later
            // row's count replaces the earlier one.
            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                .getHourOrder(),
                entityListGrouped
                    .get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getFaultCount());
          }
        }
        entity.setData(data);
        series.add(entity);

      }
    } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
      // dateTypes 3 and 4 use the day-of-week layout in this block's else.
      if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
        // dateTypes 5 and 6 use the day-of-month layout in this block's else.
        if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
          // dateType 7 maps each row to a month slot.
          if (request.getDateType().intValue() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
              BarChartSeriesEntity entity = new BarChartSeriesEntity();
              entity.setStack("1");
              ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

              if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                  .intValue() == -1) {
                entity.setName(bundle.getString("Other"));

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .size(); j++) {
                  // Month values are one-based while slots are zero-based. For example, month 3 is
                  // written to index 2.
                  data.set(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getMonth().shortValue() - 1, Integer.parseInt(
                          data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                              .get(j).getMonth().shortValue() - 1).toString())
                          +
                          entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                              .get(j).getFaultCount().intValue());
                }

              } else {
                entity.setName(
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .size(); j++) {
                  data.set(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getMonth().shortValue() - 1,
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getFaultCount());
                }
              }
              entity.setData(data);
              series.add(entity);

            }
          } else if (request.getDateType().intValue() != 8 && (!isRelativeDate || minDiff < 525600L)) {
            // Inside this block a relative date always has a span under 525600, so the monthOrder
            // check below always passes for it. A non-relative dateType other than 10 or 11
            // matches neither check and adds no series at all.
            if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10
                || request.getDateType().intValue() == 11) {
              for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                    .intValue() == -1) {
                  entity.setName(bundle.getString("Other"));

                  for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .size(); j++) {
                    // orderDays is used unchanged as the slot index. This branch serves relative
                    // spans up to 44641 and dateTypes 10 and 11.
                    data.set(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOrderDays(),
                        Integer.parseInt(
                            data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j)
                                .getOrderDays().intValue()).toString())
                            +
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getFaultCount().intValue());
                  }

                } else {
                  entity.setName(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(0).getDepartmentName());

                  for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .size(); j++) {
                    data.set(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOrderDays(),
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getFaultCount());
                  }
                }
                entity.setData(data);
                series.add(entity);

              }
            } else if (isRelativeDate && minDiff <= 525601L) {
              for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                    .intValue() == -1) {
                  entity.setName(bundle.getString("Other"));

                  for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .size(); j++) {
                    // monthOrder is used unchanged as the slot index. This branch only runs for
                    // relative dates here.
                    data.set(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getMonthOrder(),
                        Long.parseLong(
                            data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j)
                                .getMonthOrder().intValue()).toString())
                            +
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getFaultCount().intValue());
                  }

                } else {
                  entity.setName(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(0).getDepartmentName());

                  for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .size(); j++) {
                    data.set(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getMonthOrder(),
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getFaultCount());
                  }
                }
                entity.setData(data);
                series.add(entity);

              }
            }
          } else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
              BarChartSeriesEntity entity = new BarChartSeriesEntity();
              entity.setStack("1");
              ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

              if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                  .intValue() == -1) {
                entity.setName(bundle.getString("Other"));

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .size(); j++) {
                  // yearOrder is used unchanged as the slot index. This layout serves dateType 8
                  // and relative spans too large for the other layouts.
                  data.set(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getYearOrder(),
                      Integer.parseInt(
                          data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                              .get(j)
                              .getYearOrder().intValue()).toString())
                          +
                          entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                              .get(j).getFaultCount().intValue());
                }

              } else {
                entity.setName(
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .size(); j++) {
                  data.set(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getYearOrder(),
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getFaultCount());
                }
              }
              entity.setData(data);
              series.add(entity);

            }
          }
        } else {
          for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            entity.setStack("1");
            ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
                .intValue() == -1) {
              entity.setName(bundle.getString("Other"));

              for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .size(); j++) {
                // Day values are shifted down by one. For example, day 1 fills slot 0 and day 31
                // fills slot 30.
                data.set(
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDay().shortValue() - 1, Integer.parseInt(
                        data.get(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getDay().shortValue() - 1)
                            .toString())

                        +
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getFaultCount().intValue());
              }

            } else {
              entity
                  .setName(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(0).getDepartmentName());

              for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .size(); j++) {
                data.set(
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDay().shortValue() - 1,

                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getFaultCount()
                );
              }
            }
            entity.setData(data);
            series.add(entity);

          }
        }
      } else {
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          entity.setStack("1");
          ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

          if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
              .intValue() == -1) {
            entity.setName(bundle.getString("Other"));

            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                .size(); j++) {
              // Day-of-week values are shifted down by one before use as a slot index. For
              // example, value 1 fills slot 0.
              data.set(
                  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                      .getDayOfWeek().shortValue() - 1,
                  Integer.parseInt(
                      data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j)
                          .getDayOfWeek().shortValue() - 1).toString()) +
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                          .getFaultCount().intValue());
            }

          } else {
            entity
                .setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                    .getDepartmentName());

            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                .size(); j++) {
              data.set(
                  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                      .getDayOfWeek().shortValue() - 1,
                  entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                      .getFaultCount()
              );
            }
          }
          entity.setData(data);
          series.add(entity);

        }
      }

    } else {

      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId()
            .intValue() == -1) {
          entity.setName(bundle.getString("Other"));

          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
              .size(); j++) {
            // Unlike month, day and day of week, the hour is used as the slot index unchanged.
            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                .getHour().shortValue(),
                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet()
                    .toArray()[i])
                    .get(j)
                    .getHour().shortValue())
                    .toString()) +
                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                        .getFaultCount().intValue());
          }

        } else {
          entity
              .setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                  .getDepartmentName());

          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
              .size(); j++) {
            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                .getHour().shortValue(),
                entityListGrouped
                    .get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getFaultCount());
          }
        }
        entity.setData(data);
        series.add(entity);
      }
    }

    // The report title and the y-axis title use the same message key.
    return BarReportResponse.builder()
        .categories(columnLabelArray)
        .reportTitle(bundle.getString("Fault_counts"))
        .yAxisTitle(bundle.getString("Fault_counts"))
        .series(series).build();
  }
}
