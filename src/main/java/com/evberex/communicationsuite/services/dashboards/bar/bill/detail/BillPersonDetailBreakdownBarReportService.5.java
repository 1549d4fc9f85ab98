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
 * Builds stacked bar chart responses from the breakdown rows: one series per row type, with the
 * "Other" type always added last under a localized name.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {

  private BarChartUtility barChartUtility;
  private DateTimeUtility dateTimeUtility;

  private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

  public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {

    // Labels and titles are looked up in this bundle, and getString throws
    // MissingResourceException when a key is absent.
    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

    Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

    Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

    int monthDiff = dateTimeUtility.getMonthDiff(request);

    List<BarChartReportEntity> chartReportEntities = billPersonDetailBreakdownBarReportRepository
        .getBreakdownBar(request);

    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

    // LinkedHashMap keeps the series in the order each type first appears in the repository
    // result. Every group holds at least one row, so get(0) below cannot fail. groupingBy throws
    // NullPointerException if any row has a null type.
    Map<Object, List<BarChartReportEntity>> listMap = chartReportEntities.stream()
        .collect(Collectors.groupingBy(BarChartReportEntity::getType,
            LinkedHashMap::new,
            Collectors.toList()));

    // The number of labels sets the length of every data array, so each bucket index computed
    // below must be smaller than this size or ArrayList.set throws.
    ArrayList<String> columnLabelArray = barChartUtility
        .prepareLabelList(request, messages, listMap);

    // Date types 5, 6 and 7 place values by calendar month; month 1 goes to index 0 and month 12
    // to index 11.
    if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
      for (int i = 0; i < listMap.keySet().size(); i++) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        // Every series uses the same stack, so the types pile up in one bar per label.
        chartSeriesEntity.setStack("1");
        // Buckets with no row, or with a null value, stay at the zero filled in here.
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        // "Other" is skipped here and added after the loop, so it always ends up as the final
        // series.
        if (!Objects.equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
          // Type names are used as they are; only "Other" goes through the message bundle.
          chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
          for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
            if (listMap.get(listMap.keySet().toArray()[i]).get(y).getDomesticCall() != null) {
              // If two rows of one type share a month, the later row overwrites the earlier one. A
              // row with a value but a null month throws NullPointerException. The value is
              // converted to minutes before rounding to the requested number of digits.
              data.set(listMap.get(listMap.keySet().toArray()[i]).get(y).getMonth().shortValue() - 1,
                  Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                      .convertTimeToMinutes(listMap.get(listMap.keySet().toArray()[i]).get(y)
                          .getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }

      // Built separately so that "Other" is appended after all named types and shown under the
      // translated label.
      if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int y = 0; y < listMap.get("Other").size(); y++) {
          if (listMap.get("Other").get(y).getDomesticCall() != null) {
            data.set(listMap.get("Other").get(y).getMonth().shortValue() - 1,
                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                    .convertTimeToMinutes(listMap.get("Other").get(y)
                        .getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
          }
        }
        chartSeriesEntity.setStack("1");
        chartSeriesEntity.setName(messages.getString("Other"));
        chartSeriesEntity.setData(data);
        series.add(chartSeriesEntity);
      }
    } else if (dayDiff > 527041 && monthDiff != 12) {
      if (dayDiff >= 527040) {
        for (int i = 0; i < listMap.keySet().size(); i++) {
          BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
          chartSeriesEntity.setStack("1");
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          if (!Objects
              .equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
            chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
            for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
              if (listMap.get(listMap.keySet().toArray()[i]).get(y).getDomesticCall() != null) {
                // Year order is used directly as a zero-based index into the label array.
                data.set(listMap.get(listMap.keySet().toArray()[i]).get(y).getYearOrder(),
                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                        .convertTimeToMinutes(listMap.get(listMap.keySet()
                                .toArray()[i])
                                .get(y).getDomesticCall(),
                            request), request.getDigitsAfterFloatPoint())));
              }
            }
            chartSeriesEntity.setData(data);
            series.add(chartSeriesEntity);
          }
        }
        if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
          BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int y = 0; y < listMap.get("Other").size(); y++) {
            if (listMap.get("Other").get(y).getDomesticCall() != null) {
              data.set(listMap.get("Other").get(y).getYearOrder(),
                  Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                      .convertTimeToMinutes(listMap.get("Other")
                          .get(y).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setStack("1");
          chartSeriesEntity.setName(messages.getString("Other"));
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }
    } else {
      // This is the default branch. Rows are placed by their month order, which is used directly
      // as a zero-based index.
      for (int i = 0; i < listMap.keySet().size(); i++) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        chartSeriesEntity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (!Objects
            .equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
          chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
          for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
            if (listMap.get(listMap.keySet().toArray()[i]).get(y).getDomesticCall() != null) {
              data.set(listMap.get(listMap.keySet().toArray()[i]).get(y).getMonthOrder(),
                  Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                      .convertTimeToMinutes(listMap.get(listMap.keySet()
                              .toArray()[i])
                              .get(y).getDomesticCall(),
                          request), request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }
      if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int y = 0; y < listMap.get("Other").size(); y++) {
          if (listMap.get("Other").get(y).getDomesticCall() != null) {
            data.set(listMap.get("Other").get(y).getMonthOrder(),
                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                    .convertTimeToMinutes(listMap.get("Other")
                        .get(y).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
          }
        }
        chartSeriesEntity.setStack("1");
        chartSeriesEntity.setName(messages.getString("Other"));
        chartSeriesEntity.setData(data);
        series.add(chartSeriesEntity);
      }
    }

    // An empty repository result still returns the labels, with an empty series list. The same
    // message key supplies both the title and the y-axis label.
    return BarReportResponse.builder().categories(columnLabelArray)
        .reportTitle(messages.getString("bill_reports_common_header_domestic_call"))
        .yAxisTitle(messages.getString("bill_reports_common_header_domestic_call"))
        .series(series)
        .build();
  }

  /**
   * Mirrors getDomesticCallBar with the same three bucketing branches and the same placement of
   * "Other" last. SMS values are only rounded and are not converted to minutes.
   */
  public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {

    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

    Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

    Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

    int monthDiff = dateTimeUtility.getMonthDiff(request);

    List<BarChartReportEntity> chartReportEntities = billPersonDetailBreakdownBarReportRepository
        .getBreakdownBar(request);

    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

    Map<Object, List<BarChartReportEntity>> listMap = chartReportEntities.stream()
        .collect(Collectors.groupingBy(BarChartReportEntity::getType,
            LinkedHashMap::new,
            Collectors.toList()));

    ArrayList<String> columnLabelArray = barChartUtility
        .prepareLabelList(request, messages, listMap);

    // Date types 5, 6 and 7 bucket by calendar month minus one. For example, a row for month 3
    // fills index 2.
    if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
      for (int i = 0; i < listMap.keySet().size(); i++) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        chartSeriesEntity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        // Each group's key is its rows' type, so checking the first row decides the whole group.
        if (!Objects.equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
          chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
          for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
            // A null SMS value leaves that bucket at zero instead of failing.
            if (listMap.get(listMap.keySet().toArray()[i]).get(y).getDomesticSms() != null) {
              // A later row with the same month replaces the earlier value in this bucket.
              data.set(listMap.get(listMap.keySet().toArray()[i])
                      .get(y).getMonth().shortValue() - 1,
                  Double.valueOf(Formatter.formatFloatingPoint(listMap
                          .get(listMap.keySet().toArray()[i]).get(y)
                          .getDomesticSms(),
                      request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }

      // Kept out of the loop above so that "Other" is always the final series and uses the
      // localized name.
      if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int y = 0; y < listMap.get("Other").size(); y++) {
          if (listMap.get("Other").get(y).getDomesticSms() != null) {
            data.set(listMap.get("Other").get(y).getMonth().shortValue() - 1,
                Double.valueOf(Formatter.formatFloatingPoint(listMap.get("Other")
                    .get(y).getDomesticSms(), request.getDigitsAfterFloatPoint())));
          }
        }
        chartSeriesEntity.setStack("1");
        chartSeriesEntity.setName(messages.getString("Other"));
        chartSeriesEntity.setData(data);
        series.add(chartSeriesEntity);
      }
    } else if (dayDiff > 527041 && monthDiff != 12) {
      if (dayDiff >= 527040) {
        for (int i = 0; i < listMap.keySet().size(); i++) {
          BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
          chartSeriesEntity.setStack("1");
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          if (!Objects
              .equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
            chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
            for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
              if (listMap.get(listMap.keySet().toArray()[i])
                  .get(y).getDomesticSms() != null) {
                // The year order must be below the label count, or ArrayList.set throws
                // IndexOutOfBoundsException.
                data.set(listMap.get(listMap.keySet().toArray()[i])
                        .get(y).getYearOrder(),
                    Double.valueOf(Formatter.formatFloatingPoint(listMap
                            .get(listMap.keySet().toArray()[i])
                            .get(y)
                            .getDomesticSms(),
                        request.getDigitsAfterFloatPoint())));
              }
            }
            chartSeriesEntity.setData(data);
            series.add(chartSeriesEntity);
          }
        }
        if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
          BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int y = 0; y < listMap.get("Other").size(); y++) {
            if (listMap.get("Other").get(y).getDomesticSms() != null) {
              data.set(listMap.get("Other").get(y).getYearOrder(),
                  Double.valueOf(Formatter.formatFloatingPoint(listMap.get("Other")
                      .get(y).getDomesticSms(), request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setStack("1");
          chartSeriesEntity.setName(messages.getString("Other"));
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }
    } else {
      for (int i = 0; i < listMap.keySet().size(); i++) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        chartSeriesEntity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        if (!Objects
            .equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
          chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
          for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
            if (listMap.get(listMap.keySet().toArray()[i])
                .get(y).getDomesticSms() != null) {
              // Month order is used as a zero-based bucket index, so it must be below the label
              // count.
              data.set(listMap.get(listMap.keySet().toArray()[i])
                      .get(y).getMonthOrder(),
                  Double.valueOf(Formatter.formatFloatingPoint(listMap
                          .get(listMap.keySet().toArray()[i])
                          .get(y)
                          .getDomesticSms(),
                      request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }
      if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int y = 0; y < listMap.get("Other").size(); y++) {
          if (listMap.get("Other").get(y).getDomesticSms() != null) {
            data.set(listMap.get("Other").get(y).getMonthOrder(),
                Double.valueOf(Formatter.formatFloatingPoint(listMap.get("Other")
                    .get(y).getDomesticSms(), request.getDigitsAfterFloatPoint())));
          }
        }
        chartSeriesEntity.setStack("1");
        chartSeriesEntity.setName(messages.getString("Other"));
        chartSeriesEntity.setData(data);
        series.add(chartSeriesEntity);
      }
    }

    // With no rows, the response carries the labels and an empty series list under the SMS title.
    return BarReportResponse.builder().categories(columnLabelArray)
        .reportTitle(messages.getString("bill_reports_common_header_domestic_sms"))
        .yAxisTitle(messages.getString("bill_reports_common_header_domestic_sms"))
        .series(series)
        .build();
  }

}
