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

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CompanyBarReportService implements ICompanyBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ICompanyBarReportRepository companyCountBarReportRepository;

    @Override
    public BarReportResponse getCompanyMissedCountData(CallListReportRequest request, User user) {
        // getBundle falls back to the default locale and then to the base "messages" bundle when
        // no closer match exists. getString throws MissingResourceException for an absent key such
        // as "Other".
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 shifts every threshold below by one. A raw difference of 1440 gives 1441 and
        // still takes the first branch, while 1441 gives 1442 and falls through.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(request, "missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // groupingBy builds a HashMap, so series come out in the map's key order, not the order
        // the repository returned rows. keySet().toArray() is rebuilt on every access but keeps
        // the same order while the map is unchanged, so index i refers to one group for the whole
        // iteration.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));

        // Its size fixes the length of every data list. Each slot index computed below must be
        // smaller than this size, or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (isRelativeDate && minDiff <= 1441) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack key "1", so all companies share one stack per
                // slot.
                entity.setStack("1");
                // Each series gets a fresh zero-filled list, so counts never carry over from one
                // company to the next.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Rows with companyId -1 form one series labelled "Other", and rows sharing a slot
                // are added together. For a real company each row overwrites its slot, so if two
                // rows map to the same slot only the last one counts.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // The slot is read back as text and parsed because data holds plain
                        // Objects. Long.parseLong accepts running totals beyond the int range.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    // The name comes from the group's first row only, so all rows of one companyId
                    // are expected to carry the same companyName.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 1 || request.getDateType() == 2) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Integer.parseInt requires the running total in this slot to fit an int.
                        // Otherwise it throws NumberFormatException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // The -1 maps a 1-based value onto 0-based slots: 1 fills slot 0 and 7
                        // fills slot 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 5 || request.getDateType() == 6) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Same 1-based to 0-based shift: day 31 fills slot 30, so the label list
                        // needs at least 31 entries for such a row.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 7) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Month 12 fills slot 11, so a full year needs 12 labels.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        } else if (isRelativeDate && minDiff <= 525601) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }

                } else {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());

                    }
                }

                entity.setData(data);

                series.add(entity);

            }

        }


        // If the repository returned no rows, or a non-relative dateType outside 1–8, 10 and 11
        // matched no branch, series stays empty while categories still holds the labels. The title
        // and the y-axis use the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series).build();

    }


}
