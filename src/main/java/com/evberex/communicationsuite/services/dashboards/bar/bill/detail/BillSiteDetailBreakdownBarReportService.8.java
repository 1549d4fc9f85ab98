package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillSiteDetailBreakdownBarReportRepository;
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
 * Builds stacked bar charts of abroad calls and abroad SMS for a bill site breakdown. Each chart
 * has one series per breakdown type, with "Other" always placed last.
 */
@Service
public class BillSiteDetailBreakdownBarReportService{
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    /**
     * Returns the abroad-call chart. Each value is the call time converted to minutes for one
     * category, and the categories are years, month orders or calendar months depending on the
     * date type and range.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest billListReportRequest, User reqUser) {
        //Translations
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(reqUser.getLocale()));
        //Checking if dateStart and dateEnd of current property are relative
        boolean datesRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Length of the date range in minutes
        Long daysBetween = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // The month difference is checked alongside the minute length; a value of exactly 12 keeps
        // month-order grouping.
        int monthBetween = dateTimeUtility.getMonthDiff(billListReportRequest);

        // An empty result gives an empty series list, but the category labels are still built and
        // returned.
        List<BarChartReportEntity> breakdownDataList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityList = new ArrayList<>();
        // Grouping into a LinkedHashMap keeps the types in the order the repository returns them,
        // and that order becomes the series order. Collectors.groupingBy throws
        // NullPointerException if any row has a null type. It never builds an empty group, so the
        // get(0) calls below always find a row.
        Map<Object, List<BarChartReportEntity>> breakdownDataListGrouped = breakdownDataList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Every series array is sized to this label list, so each index computed below must fall
        // inside it. Example: with 12 labels, a row with monthOrder 3 fills values[3] and the
        // other 11 slots stay 0.
        ArrayList<String> categoryLabelList = barChartUtility.prepareLabelList(billListReportRequest, bundle, breakdownDataListGrouped);
        // Date types 7, 6 and 5 always index by calendar month. Every other date type chooses
        // between year order and month order by the length of the range.
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {
            // Year grouping needs both a range above the threshold and a month difference other
            // than 12. 527040 is 366 × 1440. With the +1 above, a minDfiff of 527041 gives 527042
            // and takes the year branch. A range of exactly 12 months stays on month order
            // whatever its length in minutes.
            if (daysBetween > 527041L && monthBetween != 12) {
                // Iteration by series (range longer than a year: group by Year)
                if (daysBetween >= 527040L) {
                    for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        // Every series gets the same stack value "1", so all types are placed in
                        // one stack per category.
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                        // "Other" is skipped here and added after this loop, so it is always the
                        // last series whatever its position in the map.
                        if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A row with a null value leaves the zero from fillWithZeros, so
                                // that slot shows 0.
                                if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                    // yearOrder is used directly as the slot index, so it must lie
                                    // in 0..categoryLabelList.size()-1 or set throws
                                    // IndexOutOfBoundsException. If two rows of one type share a
                                    // yearOrder, the later row overwrites the earlier one. The
                                    // call value is converted to minutes, rounded to
                                    // getDigitsAfterFloatPoint digits by Formatter, then parsed
                                    // back to Double.
                                    values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(values);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }
                    // The lookup matches the raw "Other" type from the data, while the displayed
                    // name comes from the "Other" bundle key. getString throws
                    // MissingResourceException if the bundle lacks that key.
                    if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                        // Rows under "Other" follow the same index and overwrite rules as the
                        // named types, using yearOrder as the slot.
                        for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                            if (breakdownDataListGrouped.get("Other").get(j).getAbroadCall() != null) {
                                values.set(breakdownDataListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get("Other").get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
            } else {
                // Iteration by series (group by Month order)
                for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                    if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                // monthOrder is the slot index here and follows the same rules as
                                // yearOrder: it must be below categoryLabelList.size(), and a
                                // repeated index keeps the last row.
                                values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
                if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                    // Same rules with monthOrder as the slot; a null value keeps the zero.
                    for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                        if (breakdownDataListGrouped.get("Other").get(j).getAbroadCall() != null) {
                            values.set(breakdownDataListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get("Other").get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
        } else {
          // Iteration by series (group by calendar Month)
            for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Month is 1-based: month 1 fills slot 0 and month 12 fills slot 11. A
                            // null month throws NullPointerException on shortValue.
                            values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
            if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                // Same rules with the 1-based month as the slot, shifted down by one.
                for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                    if (breakdownDataListGrouped.get("Other").get(j).getAbroadCall() != null) {
                        values.set(breakdownDataListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get("Other").get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(bundle.getString("Other"));
                barChartSeriesEntity.setData(values);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        }
        // Creating the response entity for the Abroad Calls chart
        BarReportResponse barReportResponse = BarReportResponse.builder()
                .categories(categoryLabelList)
                .reportTitle(bundle.getString("bill_reports_common_header_abroad_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_abroad_call"))
                .series(barChartSeriesEntityList)
                .build();
        return barReportResponse;
    }

    /**
     * Same layout and branching as getAbroadCallBar, but charts getAbroadSms values without the
     * minutes conversion.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest billListReportRequest, User reqUser) {
        //Translations
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(reqUser.getLocale()));
        //Checking if dateStart and dateEnd of current property are relative
        boolean datesRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Length of the date range in minutes
        Long daysBetween = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int monthBetween = dateTimeUtility.getMonthDiff(billListReportRequest);
        List<BarChartReportEntity> breakdownDataList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityList = new ArrayList<>();
        // Same grouping as in getAbroadCallBar: repository order is kept and a null type throws
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> breakdownDataListGrouped = breakdownDataList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> categoryLabelList = barChartUtility.prepareLabelList(billListReportRequest, bundle, breakdownDataListGrouped);
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {
          // Same thresholds as the call chart, so both charts for one request always use the same
          // category layout.
          if (daysBetween > 527041L && monthBetween != 12) {
              if (daysBetween >= 527040L) {
                  // Iteration by series (range longer than a year: group by Year)
                  for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                      BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                      barChartSeriesEntity.setStack("1");
                      ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                      if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                          barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                          for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                              if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                  // SMS values are only rounded to getDigitsAfterFloatPoint
                                  // digits. No time conversion applies, unlike the call chart.
                                  values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                              }
                          }
                          barChartSeriesEntity.setData(values);
                          barChartSeriesEntityList.add(barChartSeriesEntity);
                      }
                  }
                  if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                      BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                      ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                      for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                          if (breakdownDataListGrouped.get("Other").get(j).getAbroadSms() != null) {
                              values.set(breakdownDataListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get("Other").get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                          }
                      }
                      barChartSeriesEntity.setStack("1");
                      barChartSeriesEntity.setName(bundle.getString("Other"));
                      barChartSeriesEntity.setData(values);
                      barChartSeriesEntityList.add(barChartSeriesEntity);
                  }
              }
          } else {
              // Iteration by series (group by Month order)
              for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                  BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                  barChartSeriesEntity.setStack("1");
                  ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                  if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                      barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                      for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                          if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                              values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                          }
                      }
                      barChartSeriesEntity.setData(values);
                      barChartSeriesEntityList.add(barChartSeriesEntity);
                  }
              }
              if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                  BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                  ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                  for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                      if (breakdownDataListGrouped.get("Other").get(j).getAbroadSms() != null) {
                          values.set(breakdownDataListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get("Other").get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                      }
                  }
                  barChartSeriesEntity.setStack("1");
                  barChartSeriesEntity.setName(bundle.getString("Other"));
                  barChartSeriesEntity.setData(values);
                  barChartSeriesEntityList.add(barChartSeriesEntity);
              }
          }
      }
        else {
          // Iteration by series (group by calendar Month)
            for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Same 1-based month to slot mapping as the call chart: month 1 goes
                            // to index 0, and a null month throws NullPointerException.
                            values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
            if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                    if (breakdownDataListGrouped.get("Other").get(j).getAbroadSms() != null) {
                        values.set(breakdownDataListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get("Other").get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(bundle.getString("Other"));
                barChartSeriesEntity.setData(values);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        }
        // Creating the response entity for the Abroad Sms chart
        BarReportResponse barReportResponse = BarReportResponse.builder()
              .categories(categoryLabelList)
              .reportTitle(bundle.getString("bill_reports_common_header_abroad_sms"))
              .yAxisTitle(bundle.getString("bill_reports_common_header_abroad_sms"))
              .series(barChartSeriesEntityList)
              .build();
      return barReportResponse;
    }

}
