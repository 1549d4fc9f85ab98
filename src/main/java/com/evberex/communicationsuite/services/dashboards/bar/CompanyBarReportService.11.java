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
 * Builds the per-company stacked bar chart of unique personnel counts. The bucket (hour, weekday,
 * day, month or year) comes from the request's date type, or from the span between its start and
 * end dates when the type is relative.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ICompanyBarReportRepository companyCountBarReportRepository;

    /**
     * The order of the branches matters. A relative request whose dateGap is at most 1441 is
     * hourly before any dateType check runs. A gap of 525600 or more is yearly before the 44641
     * and 525601 checks are reached, so the last branch only gets relative gaps from 44642 to
     * 525599. If no branch matches, the response has labels and titles but an empty series list.
     */
    @Override
    public BarReportResponse getCompanyPersonnalData(CallListReportRequest request, User userOfHeader) {

        // If the user's locale has no bundle, ResourceBundle falls back to the default one. A
        // missing key ("Other", "Unique_personnel_count") throws MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(userOfHeader.getLocale()));
        // Only relative date types use the dateGap thresholds. Other types pick their branch by
        // the dateType value alone.
        boolean relativeQuickDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 shifts every threshold below: when minDfiff returns 1440, dateGap is 1441 and the
        // request still takes the hourly branch.
        Long dateGap = (dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L);

        // The second argument is a fixed report key passed through to the repository as is.
        List<BarChartReportEntity> companyCountList = companyCountBarReportRepository.getCompanyCosts(
                request, "UNIQUEPERSONCOUNTBYORGANIZATION");
        ArrayList<BarChartSeriesEntity> resultSeries = new ArrayList<>();
        // groupingBy never creates an empty group, so get(0) on any value below always finds a
        // row. The map is a hash map, so the order of the series follows key hashing, not company
        // name or the repository's row order.
        Map<Object, List<BarChartReportEntity>> companyCountListGrouping = companyCountList.stream()
                .collect(Collectors.groupingBy(w -> w.getCompanyId()));
        // labelList fixes the length of every data array. A bucket index from a row that falls
        // outside it throws IndexOutOfBoundsException on set.
        ArrayList<String> labelList = barChartUtility.prepareLabelList(request, messages, companyCountListGrouping);

        // If date gapped day, then just take data hourly-based
        if (relativeQuickDate && dateGap <= 1441) {
            // keySet().toArray() is rebuilt on every access. The index stays consistent only
            // because the map is never modified inside the loop.
            for (Integer i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                // Every series gets the same stack id, so all companies are drawn as one stack per
                // category.
                serieTemp.setStack("1");
                // A bucket with no row for this company keeps its zero.
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                // Company id -1 collects the rows that belong to no named company. Its rows are
                // added together per bucket, because several rows can land on the same index.
                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    // Each existing cell is read back through toString and parsed, so the cell
                    // must hold a plain number. This branch parses as long, so the running sum
                    // does not fail past the int range.
                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    // For a named company, each row overwrites its bucket. If two rows share an
                    // index, the later row's count is the one kept.
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHourOrder(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // If date type is just about a day, then just take data hourly-based
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (Integer i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt throws NumberFormatException once a cell's running
                        // total no longer fits in an int.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getHour(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // If date type is just about a week, then take data by day of week
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is 1-based and the array is 0-based. Day 1 goes to index 0,
                        // day 7 to index 6.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // If date type is just about a month, then take data by day of month
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (Integer i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // getDay is 1-based. Day 31 goes to index 30, so labelList must hold at
                        // least as many entries as the highest day returned.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getDay() - 1,
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // Date type 7 takes data monthly-based
        else if (request.getDateType() == 7) {

            for (int i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // getMonth is 1-based. Month 12 lands at index 11.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonth() - 1,
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // If date type 8 or the relative range spans a year or more, then take data yearly-based
        else if (request.getDateType() == 8 || (relativeQuickDate && dateGap >= 525600)) {

            for (int i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        // getYearOrder is used directly as a 0-based index, unlike the calendar
                        // fields above.
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getYearOrder(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // Relative ranges up to about a month, and date types 10 and 11, take data by day order
        else if ((relativeQuickDate && dateGap <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Relative ranges with dateGap from 1442 to 44641, and date types 10 and 11, index by
            // getOrderDays, used as 0-based.
            for (Integer i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getOrderDays(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }
        // Longer relative ranges up to a year take data by month order
        else if (relativeQuickDate && dateGap <= 525601) {

            // Only relative ranges reach this branch. getMonthOrder is used as a 0-based index,
            // and cells are parsed as long, as in the hourly-order branch.
            for (int i = 0; i < companyCountListGrouping.keySet().size(); i++) {
                BarChartSeriesEntity serieTemp = new BarChartSeriesEntity();
                serieTemp.setStack("1");
                ArrayList<Object> countArrayTemp = barChartUtility.fillWithZeros(labelList.size());

                if (companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    serieTemp.setName(messages.getString("Other"));

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(countArrayTemp.get(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }

                } else {
                    serieTemp.setName(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).size(); j++) {
                        countArrayTemp.set(companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getMonthOrder(),
                                companyCountListGrouping.get(companyCountListGrouping.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                }

                serieTemp.setData(countArrayTemp);
                resultSeries.add(serieTemp);
            }
        }

        // The report title and the y-axis title use the same localized message.
        return BarReportResponse.builder()
                .categories(labelList)
                .reportTitle(messages.getString("Unique_personnel_count"))
                .yAxisTitle(messages.getString("Unique_personnel_count"))
                .series(resultSeries)
                .build();
    }

    /**
     * Adds up getCount across the list and returns 0 for an empty list. The sum is an int, so it
     * wraps on overflow.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> list) {
        int value = 0;
        // The loop body is empty. Both the accumulation and the increment happen in the update
        // clause, left to right, so each element is added before i advances.
        for (int i = 0; i < list.size(); value += list.get(i).getCount(), i++) ;
        return value;
    }

    /**
     * The dependencies are injected through this constructor and are only assigned here.
     */
    public CompanyBarReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final ICompanyBarReportRepository companyCountBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.companyCountBarReportRepository = companyCountBarReportRepository;
    }
}
