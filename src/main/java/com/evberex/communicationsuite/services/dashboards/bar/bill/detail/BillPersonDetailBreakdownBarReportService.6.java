package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillPersonDetailBreakdownBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds stacked bar charts for one bill breakdown: one series per row type, with the "Other" type
 * always placed last under a localized name.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {

  private BarChartUtility barChartUtility;
  private DateTimeUtility dateTimeUtility;
  private BillPersonDetailBreakdownBarReportRepository
            billPersonDetailBreakdownBarReportRepository;

    /**
     * Builds the domestic internet chart from breakdown rows. Values are rounded to
     * request.getDigitsAfterFloatPoint() and stored as Double. If the repository returns no rows,
     * the response has labels but no series.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User user) {
    // getBundle throws MissingResourceException if no "messages" bundle resolves. getString does
    // the same for any missing key used below.
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // One is added to the result of minDfiff before it is compared against the thresholds below.
    Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
    int monthDiff = dateTimeUtility.getMonthDiff(request);
    List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository
          .getBreakdownBar(request);
    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
    // LinkedHashMap keeps types in first-seen row order, which fixes the series order in the
    // chart. A row with a null type makes groupingBy throw NullPointerException.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType,
                    LinkedHashMap::new, Collectors.toList()));
    // Column labels come from the request and the grouped rows. Every data array below is sized to
    // this list, so the series and categories always have equal length.
    ArrayList<String> columnLabelArray = barChartUtility
            .prepareLabelList(request, bundle, entityListGrouped);
    // Date types 5, 6 and 7 index by calendar month; all other types choose between year-order and
    // month-order columns.
    if (request.getDateType().intValue() != 7 && request.getDateType().intValue() != 6
            && request.getDateType().intValue() != 5) {
      // Spans above this minute threshold use yearOrder, unless exactly 12 months are requested.
      // Everything else falls to the monthOrder branch below.
      if (minDiff > 527041L && monthDiff != 12) {
        if (minDiff >= 527040L) {
          // A Map has no positional access, so each key is fetched through keySet().toArray()[i],
          // which relies on the LinkedHashMap's stable order.
          for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            // Every series carries the same stack value, so all types stack into a single bar per
            // column.
            entity.setStack("1");
            // Columns with no row, or with a null value, stay at the zero fill rather than being
            // left out.
            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
            // The "Other" group is skipped here and added after the loop, so it is always the
            // final series whatever order the repository returns. get(0) cannot fail, because
            // groupingBy never creates an empty list.
            if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(0).getType(), "Other")) {
              entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(0).getType());
              for (int j = 0;
                   j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                // A null value skips the row, so that column keeps its zero.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDomesticInternet() != null) {
                  // ArrayList.set throws IndexOutOfBoundsException unless yearOrder lies in
                  // 0..size-1. The repository's ordering has to agree with the label count from
                  // prepareLabelList.
                  data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                          entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                  .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                }
              }
              entity.setData(data);
              series.add(entity);
            }
          }
          // The key test uses equals on the grouping key, so only a type equal to the String
          // "Other" is treated specially.
          if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
            for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
              if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                          .get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
              }
            }
            entity.setStack("1");
            // Only the "Other" series gets a translated name from the bundle. Every other series
            // is named with its raw type value.
            entity.setName(bundle.getString("Other"));
            entity.setData(data);
            series.add(entity);
          }
        }
      } else {
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          entity.setStack("1");
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .get(0).getType(), "Other")) {
            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(0).getType());
            for (int j = 0;
                 j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
              if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(j).getDomesticInternet() != null) {
                // Same bounds rule as the year branch, but indexed by monthOrder.
                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
              }
            }
            entity.setData(data);
            series.add(entity);
          }
        }
        if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
            if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
              data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                      Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                        .get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
            }
          }
          entity.setStack("1");
          entity.setName(bundle.getString("Other"));
          entity.setData(data);
          series.add(entity);
        }
      }
    } else {
      // date types 5, 6 and 7: one column per calendar month
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                  .getType());
          for (int j = 0;
               j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDomesticInternet() != null) {
              // Columns here are calendar months, so the index is month - 1 (month 3 goes to index
              // 2, month 12 to index 11). The label list must therefore hold at least as many
              // entries as the highest month returned.
              data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                              .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
            }
          }
          entity.setData(data);
          series.add(entity);
        }
      }
      if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
          if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
            data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                      .get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
          }
        }
        entity.setStack("1");
        entity.setName(bundle.getString("Other"));
        entity.setData(data);
        series.add(entity);
      }
    }
    // The title and the y-axis share one message key.
    return BarReportResponse.builder()
            .categories(columnLabelArray)
            .reportTitle(bundle.getString("bill_reports_common_header_domestic_internet"))
            .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_internet"))
            .series(series)
            .build();
  }

  /**
   * Builds the roaming call chart. Branching and column placement match getDomesticInternetBar,
   * but each value is first passed through DateTimeUtility.convertTimeToMinutes and then rounded.
   */
  public BarReportResponse getRoamingCallBar(BillListReportRequest request, User user) {
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
    int monthDiff = dateTimeUtility.getMonthDiff(request);
    List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository
              .getBreakdownBar(request);
    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
    Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType,
                    LinkedHashMap::new, Collectors.toList()));
    ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,
          bundle, entityListGrouped);
    if (request.getDateType().intValue() != 7 && request.getDateType().intValue() != 6
            && request.getDateType().intValue() != 5) {
      // Same thresholds as the domestic internet chart. Changing one method without the other
      // would make the two charts bucket the same request differently.
      if (minDiff > 527041L && monthDiff != 12) {
        if (minDiff >= 527040L) {
          for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            entity.setStack("1");
            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
            if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(0).getType(), "Other")) {
              entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(0).getType());
              for (int j = 0; j < entityListGrouped
                      .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getRoamingCall() != null) {
                  // The value is converted with the request's settings before rounding, so the
                  // digit count applies to the converted figure.
                  data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                          DateTimeUtility.convertTimeToMinutes(
                            entityListGrouped.get(entityListGrouped.keySet()
                              .toArray()[i]).get(j).getRoamingCall(), request),
                            request.getDigitsAfterFloatPoint())));
                }
              }
              entity.setData(data);
              series.add(entity);
            }
          }
          if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
            for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
              if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
                // The "Other" values get the same conversion and rounding as the named types, so
                // the stacked totals stay comparable.
                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                        Double.valueOf(Formatter.formatFloatingPoint(
                                DateTimeUtility.convertTimeToMinutes(
                                  entityListGrouped.get("Other").get(j)
                                    .getRoamingCall(), request), request
                                    .getDigitsAfterFloatPoint())));
              }
            }
            entity.setStack("1");
            entity.setName(bundle.getString("Other"));
            entity.setData(data);
            series.add(entity);
          }
        }
      } else {
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          entity.setStack("1");
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .get(0).getType(), "Other")) {
            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(0).getType());
            for (int j = 0;
                 j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
              if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(j).getRoamingCall() != null) {
                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                        DateTimeUtility.convertTimeToMinutes(
                          entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).get(j).getRoamingCall(), request),
                        request.getDigitsAfterFloatPoint())));
              }
            }
            entity.setData(data);
            series.add(entity);
          }
        }
        if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
            if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
              data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                      Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(
                              entityListGrouped.get("Other")
                                      .get(j).getRoamingCall(), request),
                              request.getDigitsAfterFloatPoint())));
            }
          }
          entity.setStack("1");
          entity.setName(bundle.getString("Other"));
          entity.setData(data);
          series.add(entity);
        }
      }
    } else {
      // date types 5, 6 and 7: one column per calendar month
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .get(0).getType());
          for (int j = 0;
               j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(j).getRoamingCall() != null) {
              // The month - 1 index applies here too: a row with month 1 lands in column 0.
              data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(
                      DateTimeUtility.convertTimeToMinutes(
                              entityListGrouped.get(entityListGrouped.keySet()
                                      .toArray()[i]).get(j).getRoamingCall(), request),
                      request.getDigitsAfterFloatPoint())));
            }
          }
          entity.setData(data);
          series.add(entity);
        }
      }

      if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
          if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
            data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(
                            entityListGrouped.get("Other")
                                .get(j).getRoamingCall(), request),
                            request.getDigitsAfterFloatPoint())));
          }
        }
        entity.setStack("1");
        entity.setName(bundle.getString("Other"));
        entity.setData(data);
        series.add(entity);
      }
    }
    // The roaming call header key is used for both the title and the y-axis.
    return BarReportResponse.builder()
            .categories(columnLabelArray)
            .reportTitle(bundle.getString("bill_reports_common_header_roaming_call"))
            .yAxisTitle(bundle.getString("bill_reports_common_header_roaming_call"))
            .series(series)
            .build();
  }

}
