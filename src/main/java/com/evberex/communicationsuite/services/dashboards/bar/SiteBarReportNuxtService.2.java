package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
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
 * Builds the site call-count bar chart report: it groups the repository rows by site,
 * then fills one series per site across the columns chosen by the date type.
 */
@Service
public class SiteBarReportNuxtService implements ISiteBarReportNuxtService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private ISiteBarReportNuxtRepository siteBarReportRepository;

    /**
     * Builds one stacked series per site, with call counts placed in columns chosen by date type
     * or span. An empty repository result yields no series, but the categories still come from
     * prepareLabelList. A non-relative date type not listed below (not 1–8, 10 or 11) matches no
     * branch, so the series list is empty.
     */
    @Override
    public BarReportResponse getSiteCallCountData(CallListReportNuxtRequest request, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The +1 makes each threshold below one more than a whole span in minutes. For example, a
        // difference of 1440 gives 1441, which still counts as one day. 44641 is 31×1440+1 and
        // 527041 is 366×1440+1.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1L;

        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request,"callCount");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();

        // Each group holds at least one row, so get(0) is always valid below. Series follow the
        // map's key iteration order, not the repository row order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
        // The label count sets the length of every data array. A row whose column index is outside
        // 0..size-1 makes ArrayList.set throw IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // This check runs first, so a relative range of up to one day always uses hourly columns,
        // whatever its date type.
        if (isRelativeDate && minDiff <= 1441)  // minutes
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so the sites stack into one bar per column.
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Site id -1 collects the rows that fall into "Other". Several such rows can hit
                // the same column, so their counts are added to the slot. The slot is read back
                // through toString, so it parses whether it holds the zero filler, an Integer or a
                // Long. For a named site the count is set directly, so the last row for a column
                // is the one kept.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                    {
                        // getHourOrder is used as a zero-based column index as it stands.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                    {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }

                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else
        {
            // The date type checks come before the wider relative-span checks. A relative range
            // longer than 1441 whose type is 1 to 7 takes that type's layout, not the span-based
            // one.
            if (request.getDateType() == 1 || request.getDateType() == 2 )
            {
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // getHour is used as a zero-based column index with no offset.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 3 || request.getDateType() == 4)
            {
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // getDayOfWeek is one-based, so 1 maps to column 0 and 7 to column 6.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    }
                    else
                    {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 5 || request.getDateType() == 6)
            {
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // getDay is one-based, so day 1 goes to column 0 and day 31 to column
                            // 30.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    }
                    else
                    {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 7 ) //12 months
            {
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // getMonth is one-based, so month 1 goes to column 0 and month 12 to
                            // column 11.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11 ) // Given Days
            {
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    }
                    else
                    {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (isRelativeDate && minDiff <= 527041) // Between Months
            {
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    }
                    else
                    {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) // Between Years
            {
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Report title and y-axis share the "Bar_call_count" key. A key missing from the bundle
        // for the user's locale makes getString throw MissingResourceException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_count"))
                .yAxisTitle(bundle.getString("Bar_call_count"))
                .series(series).build() ;
    }

}
