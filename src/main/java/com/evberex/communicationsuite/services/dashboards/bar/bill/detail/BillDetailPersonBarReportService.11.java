package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailPersonBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds stacked bar charts of per-person data and voice limits from the rows of one repository
 * query. Each user id becomes one series, and rows with user id -1 are merged into a single series
 * named "Other".
 */
@Service
public class BillDetailPersonBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

    /**
     * Builds the data-limit chart. The categories come from barChartUtility, and each series holds
     * one slot per category. A slot stays at zero unless a row with a non-null data limit maps to
     * it.
     */
    public BarReportResponse getDataLimitBar(BillListReportRequest request, User user) {
        // Titles and the "Other" label come from the "messages" bundle for the user's locale. A
        // missing key makes getString throw MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // minDiff is one more than the value minDfiff returns, and the range checks below compare
        // against this shifted value.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> reportEntityList = billDetailPersonBarReportRepository.getPersonBar(request);

        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();
        // A LinkedHashMap keeps user ids in the order the repository returns them, so series order
        // follows row order. Every group holds at least one row, so get(0) below always finds an
        // element. A null user id makes groupingBy throw a NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGroupByUserId = reportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        //prepare categories with the Collectors.groupingBy list
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGroupByUserId);

        //series prepare
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // keySet().toArray()[i] picks the i-th user id in insertion order, and that order
            // never changes while the loop runs.
            for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series gets the same stack key "1", so all people are stacked into one
                // column per category.
                barChartSeriesEntity.setStack("1");
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is skipped here and added after the loop, so "Other" is always the
                // last series.
                if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                        if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                            // Date types 5, 6 and 7 place a row by calendar month, so month 1 goes
                            // to slot 0 and month 12 to slot 11. The limit is formatted to the
                            // requested number of digits and parsed back to a Double. A month
                            // outside the category range throws IndexOutOfBoundsException. A later
                            // row for the same month overwrites an earlier one.
                            dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
            // This runs only if some rows carry user id -1. Their limits fill one series under the
            // localized "Other" name instead of a person's name.
            if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                    if (entityListGroupByUserId.get(-1).get(j).getDataLimit() != null) {
                        dataList.set(entityListGroupByUserId.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (minDiff <= 527041L || monthDiff == 12) {
            for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                        if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                            // monthOrder is used as a zero-based slot index, so it must fall
                            // between 0 and the category count minus 1.
                            dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
            if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                    if (entityListGroupByUserId.get(-1).get(j).getDataLimit() != null) {
                        // The "Other" series uses the same monthOrder slots as the named series,
                        // so their bars line up in the same columns.
                        dataList.set(entityListGroupByUserId.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else {
            // This line is reached only when minDiff exceeds 527041 and monthDiff is not 12, so
            // this check always holds here.
            if (minDiff >= 527040L)//if difference between dateStart and dateLast no less than year
            {
                for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    //create DataList which will be filled with zeros
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                            if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                                // For long ranges rows are placed by yearOrder, which is used as a
                                // zero-based slot index into the year categories.
                                dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(dataList);
                        seriesEntityList.add(barChartSeriesEntity);
                    }
                }
                if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    //create DataList which will be filled with zeros
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                        if (entityListGroupByUserId.get(-1).get(j).getDataLimit() != null) {
                            dataList.set(entityListGroupByUserId.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
        }

        // The same message key supplies both the report title and the y-axis title. With no rows
        // the series list is empty and only the categories are returned.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_person_header_data_limit"))
                .yAxisTitle(messages.getString("bill_detail_person_header_data_limit"))
                .series(seriesEntityList)
                .build();
    }

    /**
     * Builds the voice-limit chart. It follows the same steps as getDataLimitBar, with the same
     * branches and slot rules, but reads getVoiceLimit and uses the voice-limit title key.
     */
    public BarReportResponse getVoiceLimitBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> reportEntityList = billDetailPersonBarReportRepository.getPersonBar(request);

        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();
        // Rows are grouped by user id in the order the repository returns them. Each group has at
        // least one row, and the -1 group is set aside for "Other".
        Map<Object, List<BarChartReportEntity>> entityListGroupByUserId = reportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        //prepare categories with the Collectors.groupingBy list
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGroupByUserId);

        //series prepare
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Person rows become named series here. The -1 id is handled after the loop so
                // that "Other" comes last.
                if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                        if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                            // Date types 5, 6 and 7 place a row by calendar month, so month 3 goes
                            // to slot 2. A null voice limit leaves that slot at zero.
                            dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
            if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                    if (entityListGroupByUserId.get(-1).get(j).getVoiceLimit() != null) {
                        dataList.set(entityListGroupByUserId.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (minDiff <= 527041L || monthDiff == 12) {
            for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                        if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                            // monthOrder must lie within the category count, or set throws
                            // IndexOutOfBoundsException. A later row with the same monthOrder
                            // overwrites the earlier value.
                            dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
            if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                    if (entityListGroupByUserId.get(-1).get(j).getVoiceLimit() != null) {
                        dataList.set(entityListGroupByUserId.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else {
            // Only ranges with minDiff above 527041 and monthDiff not equal to 12 get here, so
            // this condition is always true.
            if (minDiff >= 527040L)//if difference between dateStart and dateLast no less than year
            {
                for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    //create DataList which will be filled with zeros
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                            if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                                // Yearly slots come from yearOrder. Rows with the same yearOrder
                                // overwrite each other rather than being summed.
                                dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(dataList);
                        seriesEntityList.add(barChartSeriesEntity);
                    }
                }
                if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    //create DataList which will be filled with zeros
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                        if (entityListGroupByUserId.get(-1).get(j).getVoiceLimit() != null) {
                            dataList.set(entityListGroupByUserId.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
        }

        // The voice-limit key is used for both the report title and the axis title.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_person_header_voice_limit"))
                .yAxisTitle(messages.getString("bill_detail_person_header_voice_limit"))
                .series(seriesEntityList)
                .build();
    }
}
