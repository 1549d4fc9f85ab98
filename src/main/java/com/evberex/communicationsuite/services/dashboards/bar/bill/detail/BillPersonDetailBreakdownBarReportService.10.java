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
 * Builds the bar chart reports for discounted cost and calculated difference
 * of the bill person detail breakdown.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {
    /**
     * The chart helpers build the label list and the zero-filled arrays. Their sizes decide every
     * valid slot index below.
     */
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Builds one bar series per row type from each row's calculated cost. The columns are calendar
     * months for date types 5, 6 and 7, years when yearDiff exceeds the threshold and monthDiff is
     * not 12, and month order otherwise. getCalculatedDiffBar repeats this logic with
     * getCalculatedDiff, so a change to indexing or "Other" handling must be made in both methods.
     */
    public BarReportResponse getDiscountedCostBar(BillListReportRequest billListReportRequest, User user) {
        // ResourceBundle.getBundle throws MissingResourceException when no "messages" bundle can
        // be found for the user's locale or the default fallback.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // monthDiff equal to 12 keeps the request out of the yearly branch even when yearDiff is
        // above the threshold.
        int monthDiff = this.dateTimeUtility.getMonthDiff(billListReportRequest);
        // yearDiff is minDfiff(dateStart, dateEnd) plus one. Only the comparisons below use it.
        Long yearDiff = (this.dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd())) + 1;

        // The repository is queried on every call. The cost and difference charts each run their
        // own query.
        List<BarChartReportEntity> billPersonDetailBreakdownBarReportEntity = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> billDetailPersonBarChartSeriesEntity = new ArrayList<>();
        // groupingBy into a LinkedHashMap keeps groups in the order their first row comes back
        // from the repository, so series order follows row order. Every group has at least one
        // row, so get(0) is always present. A row with a null type makes groupingBy throw
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = billPersonDetailBreakdownBarReportEntity.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the length of every series array, so the indexes computed below
        // must stay within it.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        //if date type selected | show by month
        if ((billListReportRequest.getDateType() == 7)
                || (billListReportRequest.getDateType() == 6)
                || (billListReportRequest.getDateType() == 5)
        ) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series, "Other" included, gets the same stack key "1", so all types share
                // one stack per column.
                barChartSeriesEntity.setStack("1");
                // Each series starts with one slot per column label. Slots with no row, or whose
                // cost is null, keep the value fillWithZeros put there.
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                // The group key is the first row's type, so this skips the "Other" group here. It
                // is appended once after the loop with a localized name, so it is always the last
                // series.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null) {
                        // The slot is getMonth() minus one, so month 1 fills index 0 and month 12
                        // fills index 11. A month outside 1 to columnLabelArray.size() throws
                        // IndexOutOfBoundsException. A later row for the same month overwrites the
                        // earlier value rather than adding to it.
                        billListBarChartSeriesCostOrVolumeArray.set(((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getMonth().shortValue()) - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getCalculatedCost()).toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            // Only runs when the repository returned rows typed "Other". Without such rows no
            // "Other" series is added.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                        billListBarChartSeriesCostOrVolumeArray.set(((entityListGrouped.get("Other")).get(j).getMonth().shortValue()) - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(((entityListGrouped.get("Other")).get(j).getCalculatedCost()).toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                // messages.getString throws MissingResourceException if the bundle for this locale
                // has no "Other" key.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
        }
        //if min diff between dates more than 1 year and not exactly 12 months | show by year
        else if ((yearDiff > 527041) && (monthDiff != 12)) {
            if (yearDiff >= 527040) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null) {
                        // getYearOrder() is used as a zero-based slot as it stands and must be
                        // below columnLabelArray.size(). Rows with the same year order overwrite
                        // each other.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                        billListBarChartSeriesCostOrVolumeArray.set(
                                (entityListGrouped.get("Other").get(j).getYearOrder()),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            }
        }
        //otherwise | show by month order
        else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null) {
                        // getMonthOrder() is used as a zero-based slot without any shift, unlike
                        // the calendar-month branch, and must be below columnLabelArray.size().
                        billListBarChartSeriesCostOrVolumeArray.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                        billListBarChartSeriesCostOrVolumeArray.set(
                                (entityListGrouped.get("Other").get(j).getMonthOrder()),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis both use the discounted cost message key. An empty result still
        // returns the labels from prepareLabelList with an empty series list.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(messages.getString("bill_detail_person_header_discounted_cost"))
                .yAxisTitle(messages.getString("bill_detail_person_header_discounted_cost")).series(billDetailPersonBarChartSeriesEntity).build();
        return response;
    }

    /**
     * Same layout rules as getDiscountedCostBar, but each slot takes getCalculatedDiff and the
     * titles use the difference message key. Rows with a null difference leave their slot
     * unchanged.
     */
    public BarReportResponse getCalculatedDiffBar(BillListReportRequest billListReportRequest, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        int monthDiff = this.dateTimeUtility.getMonthDiff(billListReportRequest);
        Long yearDiff = (this.dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd())) + 1;

        List<BarChartReportEntity> billPersonDetailBreakdownBarReportEntity = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> billDetailPersonBarChartSeriesEntity = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = billPersonDetailBreakdownBarReportEntity.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);
        //if date type selected | show by month
        if ((billListReportRequest.getDateType() == 7)
                || (billListReportRequest.getDateType() == 6)
                || (billListReportRequest.getDateType() == 5)
        ) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                // The "Other" group is left out here and added after the loop under its localized
                // name, so it ends up last.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null) {
                        // Calendar month 1 maps to slot 0. A month beyond the label count throws
                        // IndexOutOfBoundsException, and a repeated month overwrites the earlier
                        // value.
                        billListBarChartSeriesCostOrVolumeArray.set(((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getMonth().shortValue()) - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getCalculatedDiff()).toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                        billListBarChartSeriesCostOrVolumeArray.set(((entityListGrouped.get("Other")).get(j).getMonth().shortValue()) - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(((entityListGrouped.get("Other")).get(j).getCalculatedDiff()).toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
        }
        //if min diff between dates more than 1 year and not exactly 12 months | show by year
        else if ((yearDiff > 527041) && (monthDiff != 12)) {
            if (yearDiff >= 527040) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null) {
                        // Year order is a zero-based slot and must stay below the label count.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                        billListBarChartSeriesCostOrVolumeArray.set(
                                (entityListGrouped.get("Other").get(j).getYearOrder()),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            }
        }
        //otherwise | show by month order
        else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null) {
                        // Month order is a zero-based slot, not shifted like calendar months, and
                        // must stay below the label count.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                        billListBarChartSeriesCostOrVolumeArray.set(
                                (entityListGrouped.get("Other").get(j).getMonthOrder()),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis share the difference message key. A missing key throws
        // MissingResourceException.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(messages.getString("bill_detail_person_header_diff"))
                .yAxisTitle(messages.getString("bill_detail_person_header_diff")).series(billDetailPersonBarChartSeriesEntity).build();
        return response;
    }


}
