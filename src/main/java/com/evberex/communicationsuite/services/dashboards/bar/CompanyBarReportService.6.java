package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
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
 * Builds the stacked bar chart of unanswered call counts per company. Every branch makes one
 * series per company group with one slot per label, so the label list and the bucket indexes read
 * from the rows must agree in size and base.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {

    private ICompanyBarReportRepository companyCountBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    /*
     * This method is used to extract data for bar chart widget for unanswered call count
     *
     * @params CallListReportRequest, User
     * @return BarReportResponse
     * */
    @Override
    public BarReportResponse getCompanyUnansweredCountData(CallListReportRequest reportRequest, User user) {

        //To decide which locale is chosen
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //to check the requested data is for which date format
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());

        //Start and end date Interval for the requested data
        Long minDifference = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1L;

        //to get data
        List<BarChartReportEntity> companyCostReportEntityList = companyCountBarReportRepository.getCompanyCosts(reportRequest, "unansweredcount");

        //To create data element
        ArrayList<BarChartSeriesEntity> seriesDataList = new ArrayList<BarChartSeriesEntity>();

        //to group data to every company(element of the data)
        Map<Object, List<BarChartReportEntity>> resultList = companyCostReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));

        //to prepared label elements
        ArrayList<String> labelArray = barChartUtility.prepareLabelList(reportRequest, messages, resultList);

        // Branches are tested top to bottom and the first match wins. minDifference already
        // carries +1, so 1441, 44641 and 525601 are the inclusive limits 1440, 44640 and 525600 on
        // the raw difference. The dateType 8 test with minDifference >= 525600 comes before the
        // last two branches. A relative range of 525600 or 525601 therefore goes to the yearOrder
        // buckets, and the final branch only sees 44642 through 525599. If no branch matches,
        // series stays empty while the labels are still returned.
        if (isRelativeDate && minDifference <= 1441) {
            //to fill every company(every element in stacked bar)
            for (int i = 0; i < resultList.keySet().size(); i++) {
                // Collectors.groupingBy never yields an empty list, so get(0) in every branch
                // always finds a row. A null companyId would already have thrown a
                // NullPointerException inside groupingBy.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share the same stack id, so the companies are drawn on top of each
                // other in one bar per label.
                entity.setStack("1");

                //to fill data for every label(fill every line) and for initialize that should be equal zero With the label
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                //company id -1 is grouped as "Other"
                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    //type of label = other
                    entity.setName(messages.getString("Other"));

                    //fill value for every label data in a company(every element-stacked bar)
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        //this is summation of two data = current value at the index + unanswered count of the entity
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    //type of label = name of companies
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());

                    //fill value for every label data in a company(every element-stacked bar)
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        //fill data(lines) in every element( one bar)
                        //first parameter for id of every line(data)
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getHourOrder(),
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                //to insert data to requested data
                entity.setData(data);
                // Series come out in the grouping map's iteration order, not in the order of the
                // repository rows or of the company ids. Repeating keySet().toArray() inside the
                // loop gives the same order each time only because the map is never changed here.
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 1 || reportRequest.getDateType() == 2) {
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                // Company id -1 gathers several companies, so more than one of its rows can land
                // on the same slot; each count is added to the value already there. Named
                // companies assign instead, so a second row for the same slot would replace the
                // first.
                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // hour is used as a zero-based slot without shifting. A value at or beyond
                        // labelArray.size() makes ArrayList.set throw IndexOutOfBoundsException.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getHour().shortValue(), resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 3 || reportRequest.getDateType() == 4) {
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // dayOfWeek is one-based, so 1 lands in slot 0 and 7 in slot 6. A 0 would
                        // give index -1 and throw.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 5 || reportRequest.getDateType() == 6) {
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // day is one-based, so day 31 lands in slot 30, which needs at least 31
                        // labels.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 7) {
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // month is one-based, so month 12 lands in slot 11.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (reportRequest.getDateType() == 8 || (isRelativeDate && minDifference >= 525600)) {
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // yearOrder is taken as a zero-based slot without shifting, unlike month
                        // and day above.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getYearOrder(),
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if ((isRelativeDate && minDifference <= 44641) || reportRequest.getDateType() == 10 || reportRequest.getDateType() == 11) {
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // orderDays is a zero-based slot, unlike day in the dateType 5 and 6
                        // branch.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getOrderDays(),
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }

                entity.setData(data);
                seriesDataList.add(entity);
            }
        } else if (isRelativeDate && minDifference <= 525601) {
            for (int i = 0; i < resultList.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labelArray.size());

                if (resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        // Here and in the first branch the running sum is parsed with
                        // Long.parseLong, while the other branches use Integer.parseInt. Summed
                        // slots therefore hold Long here and Integer elsewhere. Assigned slots
                        // keep whatever type getUnansweredCount returns, and untouched slots keep
                        // what fillWithZeros put there.
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(resultList.get(resultList.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < resultList.get(resultList.keySet().toArray()[i]).size(); j++) {
                        data.set(resultList.get(resultList.keySet().toArray()[i]).get(j).getMonthOrder(),
                                resultList.get(resultList.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                seriesDataList.add(entity);
            }
        }
        //return created dataElement(Data of widget), data label(categories), name of report, ... (texts from messages.properties)
        return BarReportResponse.builder().categories(labelArray).reportTitle(messages.getString("Missed_call_count")).yAxisTitle(messages.getString("Missed_call_count")).series(seriesDataList).build();
    }
}
