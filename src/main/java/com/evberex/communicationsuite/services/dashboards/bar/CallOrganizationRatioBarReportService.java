/*
 * Builds stacked percentage bar-chart responses for six organization call ratios: answered,
 * short-duration, fault, busy, user-missed and missed. Each public method follows the same path.
 * It loads a message bundle for the user's locale and fetches ratio rows from the repository under
 * its own metric key. It then groups the rows by type into one series each, and writes each row's
 * ratio, times 100 and passed through Formatter, into a slot list sized by the labels from
 * BarChartUtility. The row field that picks the slot depends on the request's date type and on the
 * span between its start and end dates, tested in a fixed order. The service holds no state
 * between calls beyond its three injected collaborators.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICallOrganizationRatioBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICallOrganizationRatioBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose Lombok annotations make the three fields private and final and
 * generate the constructor Spring uses to inject them; it keeps no per-request state, so one
 * instance can serve concurrent calls.
 */
@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class CallOrganizationRatioBarReportService implements ICallOrganizationRatioBarReportService {

    /**
     * Builds the category labels and the initial slot lists; the number of labels it returns fixes
     * the length of every series built in this class.
     */
    BarChartUtility barChartUtility;
    /**
     * Used only to measure the span between the request's start and end dates, which selects the
     * span-based branches in each method.
     */
    DateTimeUtility dateTimeUtility;
    /**
     * Supplies the per-type ratio rows; each method passes the request, its own metric key and the
     * caller's report value, and reads one ratio getter from the rows.
     */
    ICallOrganizationRatioBarReportRepository callOrganizationRatioBarReportRepository;

    /**
     * Builds the answered-call ratio chart. Series get stack id "1" and the percentage flag, and
     * this method never calls setReversed, unlike the next five methods. When no branch matches
     * the request, the response still carries the labels and titles but an empty series list.
     */
    @Override
    public BarReportResponse getAnsweredCallRatio(CallListReportNuxtRequest request, User user, String report) {
        // The user's locale string becomes the Locale for the bundle lookup; the Locale
        // constructor throws NullPointerException on a null string, and getBundle throws
        // MissingResourceException when no messages bundle can be found.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only relative date types can enter the span-based branches below; for any other type
        // only the explicit dateType comparisons can match.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the minDfiff result before every threshold test, so a minDfiff of 1440
        // gives 1441 and still takes the hourly branch, while 1441 gives 1442 and falls through to
        // the later checks.
        Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1;
        // The metric key tells the repository which ratio to return; report is handed on unchanged
        // and is not otherwise read here.
        List<BarChartReportEntity> entities = this.callOrganizationRatioBarReportRepository.getOrganizationRatio(request, "answeredcallratio", report);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Each distinct getType value becomes one series. groupingBy throws NullPointerException
        // if any row has a null type, and it makes no ordering promise, so series order need not
        // follow repository row order; rows inside one group keep their repository order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Labels are built before any branch runs and from the grouped rows as well as the
        // request; their count is the slot count, so every index written below must be below it or
        // ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Branches are tested top to bottom and the first match wins, so a relative request with a
        // span of at most 1441 is bucketed by hourOrder even if its dateType also equals one of
        // the values compared further down.
        if(isRelativeDate && minDiff<=1441) {
            // keySet().toArray() is rebuilt on each access, but an unmodified map lists its keys
            // in the same order every time, so index i names the same group throughout one pass of
            // this loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                // Every series gets its own fresh list, so values of one type never leak into
                // another; a slot with no row for this type keeps the value fillWithZeros placed
                // there.
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Every row in a group shares the group's type, so row 0 yields the key itself;
                // groupingBy never creates an empty group, so get(0) cannot fail.
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                // If two rows of one type carry the same slot index, the later row overwrites the
                // earlier one.
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Value path: a ratio of 0.25 becomes 25.0, String.valueOf gives "25.0",
                    // formatFloatingPoint reshapes it to the requested digit count, and
                    // Double.valueOf parses it back; a non-numeric string from the formatter would
                    // throw NumberFormatException. hourOrder is used as a zero-based slot with no
                    // offset.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<=44641 || request.getDateType() == 10 || request.getDateType() == 11){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // orderDays is used as a zero-based slot directly, unlike the one-based day,
                    // weekday and month fields in the branches above.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<= 527041){ // relative date ranges up to 527041 minutes are grouped by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelativeDate && minDiff>=525600)){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // yearOrder is used as a zero-based slot with no offset, so the first year
                    // bucket fills slot 0.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // If no branch matched, for example a non-relative request with dateType 9, series is
        // still empty here. The same bundle key titles both the chart and its y axis, and
        // getString throws MissingResourceException when that key is absent.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Answered_call_ratio")).yAxisTitle(bundle.getString("Answered_call_ratio")).series(series).build();
        return response;
    }

    /**
     * Builds the short-duration ratio chart from repository key shortAnsweredRatio, reading
     * getShortAnsweredRatio from each row; branch order and slot rules match getAnsweredCallRatio,
     * and every branch also marks each series reversed with value 1.
     */
    @Override
    public BarReportResponse getShortAnsweredRatio(CallListReportNuxtRequest request, User user, String report) {
        // The bundle is looked up anew for each call, but ResourceBundle caches loaded bundles, so
        // repeat calls for one locale do not reread the message files.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The membership test decides whether the span thresholds 1441, 44641, 527041 and 525600
        // below can apply to this request at all.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The comparisons below unbox minDiff against int literals; it cannot be null because it
        // comes from an addition.
        Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        // The key is passed exactly as written, in mixed case, while the other five methods pass
        // all-lowercase keys.
        List<BarChartReportEntity> entities = this.callOrganizationRatioBarReportRepository.getOrganizationRatio(request, "shortAnsweredRatio", report);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // An empty repository result gives an empty map, so every loop below runs zero times and
        // the response carries labels but no series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // First match wins: a relative span of at most 1441 is bucketed by hourOrder, ahead of the
        // explicit dateType checks.
        if(isRelativeDate && minDiff<=1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // setReversed(1) is applied in each of this method's eight branches, alongside
                // stack "1" and the percentage flag.
                entity.setReversed(1);
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros( columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Example: a row with hourOrder 3 and ratio 0.5 writes the parsed form of
                    // "50.0" into slot 3; slots of hours with no row for this type keep their
                    // initial value.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setReversed(1);
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // getHour is not shifted, so the repository must report hours starting at 0
                    // for the first slot to be used.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setReversed(1);
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // With seven weekday labels, getDayOfWeek must stay between 1 and 7 for the
                    // slot index to fall between 0 and 6.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setReversed(1);
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setReversed(1);
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<=44641 || request.getDateType() == 10 || request.getDateType() == 11 ){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setReversed(1);
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<= 527041){ // relative date ranges up to 527041 minutes are grouped by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setReversed(1);
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelativeDate && minDiff>=525600)){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setReversed(1);
                entity.setPercentage(true);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The key Short_duration_ratio titles both the chart and its y axis, and the labels from
        // prepareLabelList pair slot by slot with each series' data.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Short_duration_ratio")).yAxisTitle(bundle.getString("Short_duration_ratio")).series(series).build();
        return response;
    }

    /**
     * Builds the fault ratio chart from repository key faultratio, reading getFaultRatio from each
     * row; every branch sets stack "1", percentage and reversed 1, in a different call order from
     * the previous method with the same resulting series.
     */
    @Override
    public BarReportResponse getFaultRatio(CallListReportNuxtRequest request, User user, String report) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Example: a relative request whose minDfiff result is 43200 gives minDiff 43201, which
        // fails the hourly test and, unless its dateType is 1 to 7, lands in the orderDays branch.
        Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        // The rows returned must carry the fields the chosen branch reads; only one of hourOrder,
        // hour, dayOfWeek, day, month, orderDays, monthOrder or yearOrder is used per call.
        List<BarChartReportEntity> entities = this.callOrganizationRatioBarReportRepository.getOrganizationRatio(request, "faultratio", report);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Group keys are typed Object but are the values getType returned, and the same value
        // becomes each series name below.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Hourly-order bucketing for relative spans of at most 1441, checked before any dateType
        // value.
        if(isRelativeDate && minDiff<=1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                // A new slot list per series, sized to the label count, so each type's series has
                // exactly one value per category.
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Example: rows (type A, hourOrder 0, 0.25) and (type A, hourOrder 2, 0.75)
                    // give series A the values 25.0 in slot 0 and 75.0 in slot 2, with slot 1 and
                    // the rest left as filled.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // getHour is written without an offset, so it must already be zero-based and
                    // below the label count.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Example: getDayOfWeek 4 writes into slot 3; the ratio is scaled and
                    // formatted the same way as in every other branch.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Subtracting one maps day-of-month values 1 to 31 onto slots 0 to 30.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Example: a row for month 6 with ratio 0.5 puts 50.0 into slot 5.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<=44641 || request.getDateType() == 10 || request.getDateType() == 11 ){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // orderDays is zero-based as written, so the first day bucket fills slot 0.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<= 527041){ // relative date ranges up to 527041 minutes are grouped by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelativeDate && minDiff>=525600)){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // yearOrder is used directly as the slot, so the year buckets must be numbered
                    // from 0 within the label count.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The key Fault_ratio titles both the chart and its y axis.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Fault_ratio")).yAxisTitle(bundle.getString("Fault_ratio")).series(series).build();
        return response;
    }

    /**
     * Builds the busy ratio chart from repository key busyratio, reading getBusyRatio from each
     * row; branch order, slot fields and series flags match getFaultRatio.
     */
    @Override
    public BarReportResponse getBusyRatio(CallListReportNuxtRequest request, User user, String report) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span value feeds all four span thresholds below; a minDfiff of 0 gives minDiff 1,
        // which a relative request charts hourly.
        Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        // The rows for this key are charted by their getBusyRatio values only; the other ratio
        // getters are not read.
        List<BarChartReportEntity> entities = this.callOrganizationRatioBarReportRepository.getOrganizationRatio(request, "busyratio", report);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping happens once, and every branch below iterates the same map.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Relative spans of at most 1441 are bucketed by hourOrder ahead of every explicit
        // dateType check.
        if(isRelativeDate && minDiff<=1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Example: ratio 0.125 times 100 is 12.5, String.valueOf gives "12.5", and the
                    // formatter's output is parsed back before landing in slot hourOrder.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Weekday 7 fills slot 6, the last of seven weekday labels.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Day 31 fills slot 30, so shorter label lists would throw
                    // IndexOutOfBoundsException for that row.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<=44641 || request.getDateType() == 10 || request.getDateType() == 11 ){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // orderDays goes in unshifted as a zero-based slot.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<= 527041){ // relative date ranges up to 527041 minutes are grouped by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelativeDate && minDiff>=525600)){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The key Busy_ratio titles both the chart and its y axis.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Busy_ratio")).yAxisTitle(bundle.getString("Busy_ratio")).series(series).build();
        return response;
    }

    /**
     * Builds the user-missed call ratio chart from repository key usermissedcallratio, reading
     * getUsermissedCallRatio from each row; branch order, slot fields and series flags match
     * getBusyRatio.
     */
    @Override
    public BarReportResponse getUserMissedCallRatio(CallListReportNuxtRequest request, User user, String report) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Example: a minDfiff of 527040 gives minDiff 527041, still inside the monthly branch for
        // relative requests; one more minute moves them to yearOrder.
        Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        // The rows for this key are charted by getUsermissedCallRatio alone, and the report value
        // is handed on unchanged.
        List<BarChartReportEntity> entities = this.callOrganizationRatioBarReportRepository.getOrganizationRatio(request, "usermissedcallratio", report);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Each type key yields one series, so the number of series equals the number of distinct
        // types returned.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Relative spans of at most 1441 are bucketed by hourOrder first.
        if(isRelativeDate && minDiff<=1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Example: a ratio of 1.0 becomes 100.0 before formatting, the top of a
                    // percentage series; hourOrder picks the slot.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUsermissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUsermissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // getDayOfWeek 1 fills slot 0, so the weekday labels are addressed from their
                    // first entry.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUsermissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUsermissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUsermissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<=44641 || request.getDateType() == 10 || request.getDateType() == 11 ){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUsermissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<= 527041){ // relative date ranges up to 527041 minutes are grouped by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUsermissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelativeDate && minDiff>=525600)){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUsermissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The key User_unanswered_call_ratio titles both the chart and its y axis.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("User_unanswered_call_ratio")).yAxisTitle(bundle.getString("User_unanswered_call_ratio")).series(series).build();
        return response;
    }

    /**
     * Builds the missed call ratio chart from repository key missedcallratio, reading
     * getMissedCallRatio from each row, with the same branch order and slot fields as the other
     * methods.
     */
    @Override
    public BarReportResponse getMissedCallRatio(CallListReportNuxtRequest request, User user, String report) {
        // The final modifier only prevents reassigning the local reference; the bundle is used the
        // same way as in the other methods.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The same span value drives every threshold test; a minDfiff of 44640 gives 44641, the
        // largest span charted by orderDays.
        Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        // The rows for this key are charted by getMissedCallRatio alone.
        List<BarChartReportEntity> entities = this.callOrganizationRatioBarReportRepository.getOrganizationRatio(request, "missedcallratio", report);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping by getType gives one series per distinct type returned for this key.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // The label count computed here sizes every slot list below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Relative spans of at most 1441 are bucketed by hourOrder, ahead of every explicit
        // dateType check.
        if(isRelativeDate && minDiff<=1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Example: a row with hourOrder 5 and ratio 0.25 writes the parsed form of
                    // "25.0" into slot 5.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // As in the other branches, each series starts from its own list sized to the
                // labels.
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // getDayOfWeek 2 fills slot 1.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<=44641 || request.getDateType() == 10 || request.getDateType() == 11 ){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // orderDays is unshifted, so its values must run from 0 up to one less than
                    // the label count.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelativeDate && minDiff<= 527041){ // relative date ranges up to 527041 minutes are grouped by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelativeDate && minDiff>=525600)){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                entity.setPercentage(true);
                entity.setReversed(1);
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // yearOrder is unshifted; a duplicate yearOrder within one type keeps only the
                    // last row's value.
                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The key Unanswered_call_ratio titles both the chart and its y axis, and the categories
        // are the same labels that sized every series.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Unanswered_call_ratio")).yAxisTitle(bundle.getString("Unanswered_call_ratio")).series(series).build();
        return response;
    }

}
