/*
 * Builds bar-chart responses that break one call metric down per person over time buckets, with
 * one public method for each metric. Each method loads rows from
 * IPersonBarReportRepository.getPersonCosts using a metric keyword and groups them by user id. It
 * then asks BarChartUtility for the category labels and turns each group into a series with one
 * data cell per label. The request's date type and the span from DateTimeUtility.minDfiff choose
 * which row field is the cell index: hour order, hour, day of week, day, month, year order, day
 * order or month order. Rows of user id -1 are summed into a single "Other" series. The methods
 * share only the three injected collaborators and keep no state between calls.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class PersonBarReportService implements IPersonBarReportService{
    /**
     * Supplies the category labels and the starting data lists. The label count it returns sets
     * the length of every series built in this class, so every bucket index read from a row must
     * stay below that count.
     */
    private BarChartUtility barChartUtility;
    /**
     * Only minDfiff is called through this instance, and its result plus one is the span tested
     * against the branch thresholds. setDurationOfReports is a static call made on the class, not
     * through this field.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * The only data source for all nine reports. Each method calls getPersonCosts with its own
     * metric keyword and reads the bucket fields and the matching metric getter from the rows it
     * returns.
     */
    private IPersonBarReportRepository personBarReportRepository;

    /**
     * Builds the total-count chart from rows fetched with "COUNT", reading getCount from each row.
     * It returns the labels, one series per user group, and "Bar_call_legcount" as both report and
     * y-axis title. A request that matches none of the eight branches still returns its labels,
     * but with an empty series list.
     */
    @Override
    public BarReportResponse getPersonCountData(CallListReportRequest request, User user) {
        // Messages come from the "messages" bundle for the user's locale string. new Locale throws
        // NullPointerException if that string is null, and getString throws
        // MissingResourceException for any key used below that the bundle lacks.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // True when the date type is one of the relative types in Constants.Headers. The span
        // thresholds below only take part in choosing a branch when this is true.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span from minDfiff is raised by one before any comparison, so every threshold below
        // is tested against the incremented value. For example, a raw result of 1440 becomes 1441
        // and still passes the first test (<= 1441), while 1441 becomes 1442 and fails it.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // The rows for every user, including id -1, come back in one list. Each row carries a user
        // id and name, several bucket fields (only one of which is read, depending on the branch)
        // and the count read below.
        List<BarChartReportEntity> entities= personBarReportRepository.getPersonCosts(request,"COUNT");

        // Filled in map-key order by whichever branch matches; it stays empty when no branch
        // matches or the repository returns no rows.
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // groupingBy puts each user's rows in their own list and creates a key only for an id that
        // has at least one row, so get(0) on any group below always exists. The resulting map
        // promises no key order, so the order of series need not follow the row order from the
        // repository.
        Map<Object, List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // Labels are built before any series because their count sizes every data list. The
        // grouped map is passed in as well, so the utility has the same groups the loops below
        // will turn into series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Rows of user id -1 are summed into a single "Other" series
        if (isRelativeDate && minDiff<=1441L) {
            // Reached only for relative date types whose incremented span is at most 1441; cells
            // are then indexed by getHourOrder. This test runs first, so a relative span that
            // would also pass a later test still ends up here. The key array is rebuilt on every
            // access, but the map is never modified, so index i names the same group throughout an
            // iteration.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                // Every series in every branch of every method gets the stack value "1", so all
                // users in one response share a single stack key.
                entity.setStack("1");
                // One starting cell per label, created fresh for each group so one user's values
                // never reach another's list. The "Other" path parses these starting cells through
                // toString. A bucket with no row keeps its starting value from fillWithZeros.
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                // Groups are keyed by user id, so checking the first row is enough: every row in
                // the list has that same id.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // In the loop below, each row adds getCount to the cell at its getHourOrder,
                    // reading the cell's current text with Long.parseLong. For example, rows with
                    // counts 3 and 4 at hour order 2 leave cell 2 at 7.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                else {
                    // Named users take their series name from their first row. The loop then
                    // stores each row's count at getHourOrder without reading the old cell, so a
                    // second row for the same hour order replaces the first.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                // The finished list becomes the series data; its length equals the label count, so
                // the series lines up with the categories in the response.
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 reach here unless the first test already matched. The cell index
            // is getHour() narrowed by shortValue and used directly as a zero-based position, so
            // it must be below the label count or data.set throws IndexOutOfBoundsException.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // The "Other" loop below parses cells with Integer.parseInt, unlike the
                    // hour-order and month-order branches, which use Long.parseLong. A running
                    // total whose text exceeds the int range makes the next parse throw
                    // NumberFormatException.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                else {
                    // Hour cells of named users are assigned, not summed: the last row with a
                    // given hour decides the cell.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }

                // Each group's series is attached after its loop finishes; no later step in this
                // method touches data again.
                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 index by getDayOfWeek minus one, which turns a one-based weekday
            // into a zero-based cell. A weekday of 1 fills cell 0 and 7 fills cell 6; a value of 0
            // would give index -1 and throw.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // Each "Other" row adds its count into the weekday cell it maps to, so two
                    // rows for weekday 5 with counts 2 and 6 leave cell 4 at 8.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                else {
                    // Named users overwrite the weekday cell with the row's count, so each weekday
                    // needs at most one row per user for the cell to show that user's full value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 index by getDay minus one: day 1 goes to cell 0 and day 31 to
            // cell 30. The label list must therefore be at least as long as the highest day
            // present in the rows.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" sums per day of the month, parsing each cell with Integer.parseInt
                    // before adding.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                else {
                    // A named user's cell for a day is set to the last row for that day.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==7 ){
            // Date type 7 indexes by getMonth minus one, so month 1 fills cell 0 and month 12
            // fills cell 11.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" rows with the same month add up in one cell; for example, counts 10
                    // and 15 for month 3 give cell 2 the value 25.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                else {
                    // Named users get the count of the row for each month placed directly at month
                    // minus one.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=527040L)){
            // Date type 8, or a relative span of at least 527040, indexes by getYearOrder. This
            // test comes before the two remaining relative branches, so spans of 527040 and 527041
            // land here even though the last branch also accepts up to 527041.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Rows of id -1 with the same year order add into one cell, parsed with
                    // Integer.parseInt.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                else {
                    // A named user's year-order cell holds the count of the last row with that
                    // year order.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L ||(request.getDateType()==10||request.getDateType()==11)){
            // Reached by a relative span of at most 44641 that failed the first test, or by date
            // types 10 and 11. && binds tighter than ||, so types 10 and 11 enter whether or not
            // they are relative. Cells are indexed by getOrderDays with no offset.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Rows of id -1 that share a day order add into one cell; counts 1, 1 and 5 at
                    // day order 0 give cell 0 the value 7.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                else {
                    // For named users the count at each day order is written straight into the
                    // cell, replacing what was there.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=527041L){
            // The last branch: only relative spans above 44641 and below 527040 still reach it,
            // and cells are indexed by getMonthOrder. A request whose type is neither relative nor
            // one of 1 to 8, 10 or 11 matches nothing, and its series list stays empty.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Month-order sums for "Other" use Long.parseLong, as in the hour-order
                    // branch.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                else {
                    // Named users assign the row count at getMonthOrder; a second row with the
                    // same month order replaces the first.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Report and y-axis titles use the same bundle key. The categories are the labels whose
        // count sized every data list, so each series has exactly one value per category.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series).build();
    }

    /**
     * Builds the duration chart from rows fetched with "duration". Every cell is a Double made
     * from DateTimeUtility.setDurationOfReports rather than a raw value. The duration type passed
     * to that call is 1 when the request has none, 2 when it asks for 3, and the request's own
     * value otherwise; the digit count comes from getDigitsAfterFloatPoint. The branch tests and
     * bucket fields are the same as in the count chart.
     */
    @Override
    public BarReportResponse getPersonDurationData(CallListReportRequest request,User user) {
        // Same localized bundle lookup as the other reports; the "Other" name and the
        // "Bar_call_duration" title are read from it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Relative types again decide whether the span limits below apply.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span used here is the incremented one, just as in the count chart, so the same
        // thresholds give the same branch for the same request.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // Each row's getDuration is a raw amount that is converted per cell below; rows of id -1
        // come in the same list.
        List<BarChartReportEntity> entities = personBarReportRepository.getPersonCosts(request,"duration");

        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // Groups are per user id, and the -1 group is the only one that writes to rawDurations.
        Map<Object, List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // The label count fixes the size of both the data lists and rawDurations.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);
        // Holds the raw, unconverted totals for the "Other" series, one slot per label. It is
        // allocated once per call and written only by the single group of user id -1, so its slots
        // never mix users. Without it, the running sum would have to be rebuilt from
        // already-converted cell values.
        long[] rawDurations = new long[columnLabelArray.size()];

        // The first test is the same as in the count chart: relative spans of at most 1441 index
        // by getHourOrder.
        if (isRelativeDate && minDiff<=1441L) {
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                // The starting cells are replaced by converted Doubles only where a row exists;
                // all other buckets keep their starting value.
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                // The -1 group takes the accumulate-then-convert path; every other group converts
                // each row on its own.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Each row adds its raw duration into rawDurations at its hour order. The
                    // value of the += expression, the new raw total, is what gets converted, so
                    // the cell always shows the conversion of the full sum rather than a sum of
                    // separately rounded parts. For example, raw 40 and then 50 in one slot
                    // converts 40 and then 90.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()]+=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                else {
                    // Named users convert each row's own duration and assign it to the cell; no
                    // running total is needed because cells are not summed.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                // After the loop, the series holds converted values at the positions its rows
                // named and starting values elsewhere.
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 index both rawDurations and the data list by
            // getHour().shortValue(), so the raw total and the cell it is shown in always refer to
            // the same bucket.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // For example, "Other" rows with raw durations 30 and 45 at hour 14 leave
                    // rawDurations[14] at 75, and cell 14 then holds the conversion of 75.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(rawDurations[
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()]+=entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                else {
                    // The named-user cell at each hour is the conversion of the last row for that
                    // hour.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);

            }
        }
        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 shift the weekday by one for both arrays, so a weekday of 2 uses
            // slot 1 in rawDurations and cell 1 in data.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // The raw total for each weekday grows row by row, and the cell is overwritten
                    // with the conversion of the new total each time.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1]+=
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                else {
                    // A named user's weekday cell is set from one row's converted duration.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 use getDay minus one for both the raw slot and the cell.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Converting the running raw total, rather than adding converted values, keeps
                    // the "Other" day cell consistent with the chosen duration type and digit
                    // count.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(rawDurations[ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1]
                                        +=entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                else {
                    // A named user's day cell takes the converted duration of its last row for
                    // that day.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()
                                , Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==7 ){
            // Date type 7 uses getMonth minus one, so month 6 accumulates in slot 5 and is shown
            // in cell 5.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Every "Other" row for a month reconverts that month's whole raw total.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1]+=
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                else {
                    // Named users convert per row; the month cell holds the last such value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=527040L)){
            // Date type 8, or a relative span of at least 527040, indexes by getYearOrder; this
            // matches the count and cost charts.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Year-order slots of rawDurations collect the -1 group's raw time before each
                    // conversion.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()]+=
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                else {
                    // Named users' year-order cells are converted from one row each.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L || request.getDateType()==10 || request.getDateType()==11){
            // Relative spans of at most 44641, or date types 10 and 11, index by getOrderDays.
            // Leaving out the parentheses around the type tests makes no difference, because &&
            // already binds tighter than ||.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" day-order cells show the conversion of the accumulated raw total at
                    // that day order.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()]+=entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }
                else {
                    // Only this named-user loop skips rows whose duration is null; such a row
                    // leaves its cell at the starting value. The "Other" loops unbox each duration
                    // in +=, which throws NullPointerException when the duration is null.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=527041L){
            // Only relative spans between 44642 and 527039 get here; cells are indexed by
            // getMonthOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Month-order raw totals build up in rawDurations and are converted afresh on
                    // every "Other" row.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()]+=
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }

                else {
                    // Named users assign the converted duration at each month order.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(request.getDurationType()) ? 1 : (request.getDurationType()==3 ? 2 : request.getDurationType()) ,request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        // The response pairs the labels with the converted series under the "Bar_call_duration"
        // title.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series).build();
    }

    /**
     * Builds the cost chart from rows fetched with "cost". Each cell is a Double parsed back from
     * Formatter.formatFloatingPoint using the request's digit count. Named users get their row's
     * formatted cost, while the "Other" group adds the row cost to the cell's current value and
     * formats and stores the result on every row. Every "Other" loop and most named-user loops
     * skip null costs; the named-user loops of the hour-order and month-order branches do not.
     */
    @Override
    public BarReportResponse getPersonCostData(CallListReportRequest request,User user) {
        // The bundle supplies the "Other" name and the "Bar_call_cost" title for the user's
        // locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Decides whether span thresholds apply, exactly as in the other charts.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is incremented by one before the tests, as in the count chart.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // Each row's getCost is used both through Double.valueOf and directly as the text given to
        // formatFloatingPoint.
        List<BarChartReportEntity> entities = personBarReportRepository.getPersonCosts(request,"cost");

        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // One group per user id; only the -1 group sums its rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // Labels fix the number of cells, so every index from the rows must be below this size.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Relative spans of at most 1441 index by getHourOrder; this test wins over all later
        // ones.
        if (isRelativeDate && minDiff<=1441L) {
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                // In the "Other" path each cell's text is read with Double.valueOf, so the
                // starting cells from fillWithZeros must read as numbers.
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                // The -1 group goes through the add-format-parse loop; other users only format
                // their own row.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    entity.setName(bundle.getString("Other"));
                    // The cell and the row cost are both turned into Double, added, and rounded
                    // again. The total is therefore rounded after every row, not once at the end.
                    // A row with a null cost in this branch is skipped.
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The two Double values are added first, and only the numeric sum is
                            // turned into text by String.valueOf. That text is formatted to the
                            // request's digit count and parsed back into a Double for the cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Double.valueOf(Formatter.formatFloatingPoint( String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())),request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                else {
                    // This named-user loop has no null-cost check: every row's cost goes to
                    // formatFloatingPoint, and the parsed result replaces the cell at
                    // getHourOrder.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Double.valueOf(Formatter.formatFloatingPoint((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getCost(),request.getDigitsAfterFloatPoint())));
                }
                // The cost series keeps Double cells at the positions named by its rows.
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 index cost cells by getHour().shortValue().
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // As in the other branches, rows of id -1 build a running formatted total per
                    // hour.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // With two digits, costs 1.5 and 2.25 at hour 9 first give cell 9 the
                            // formatted form of 1.5, then of 3.75, because each step reads the
                            // stored cell back before adding.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Double.valueOf(Formatter.formatFloatingPoint( String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())),request.getDigitsAfterFloatPoint())));
                        }
                }
                else {
                    // Named users skip rows with a null cost here, and the hour cell takes the
                    // formatted cost of the last remaining row for that hour.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Double.valueOf(Formatter.formatFloatingPoint((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getCost(),request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);

            }
        }


        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 map a one-based weekday to cell weekday minus one for cost as
            // well.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // The "Other" cell for a weekday collects formatted partial sums row after
                    // row.
                    entity.setName(bundle.getString("Other"));
                    // A row with a null cost is skipped here, as in the named-user loop below.
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // For example, a weekday of 7 writes cell 6, reading that cell's
                            // current Double before adding the row cost.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Double.valueOf(Formatter.formatFloatingPoint( String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())),request.getDigitsAfterFloatPoint())));
                        }
                }
                else {
                    // A named user's weekday cell holds one formatted cost; rows with a null cost
                    // leave it untouched.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 use getDay minus one, so day 15 writes cell 14.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // The "Other" group sums costs per day of the month.
                    entity.setName(bundle.getString("Other"));
                    // Running sum re-rounded per row; a null cost is skipped.
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The day index is computed twice, once to read and once to write, and
                            // both times yields the same cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())),request.getDigitsAfterFloatPoint())));
                        }
                }
                else {
                    // A named user's day cell is set from each non-null cost in turn, so the last
                    // such row wins.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==7 ){
            // Date type 7 maps month m to cell m minus one for costs.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // The "Other" monthly totals skip null costs and are reformatted after each
                    // added row.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // For example, costs 0.1 and 0.2 in month 1 update cell 0 twice, and
                            // the stored value is the formatted result of adding the two Doubles.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Double.valueOf(Formatter.formatFloatingPoint( String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())),request.getDigitsAfterFloatPoint())));
                        }
                }
                else {
                    // Named users get a formatted monthly cost, skipping null costs.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),request.getDigitsAfterFloatPoint())));
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=527040L)){
            // Date type 8, or a relative span of at least 527040, indexes costs by getYearOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // The "Other" year-order cells add non-null costs into a formatted running
                    // total.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The cell's current Double is read before the addition, so earlier
                            // rows of the same year order carry over.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint( String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())) ,request.getDigitsAfterFloatPoint())));
                        }
                }
                else {
                    // A named user's year-order cell is the formatted cost of the last non-null
                    // row.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L || request.getDateType()==10 || request.getDateType()==11){
            // Relative spans of at most 44641, or date types 10 and 11, index costs by
            // getOrderDays.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Rows of id -1 that share a day order are added together and reformatted
                    // after each one.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // getOrderDays is used without an offset, so the first bucket is cell
                            // 0.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Double.valueOf(Formatter.formatFloatingPoint( String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+ Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()) ), request.getDigitsAfterFloatPoint())));
                        }
                }
                else {
                    // Named users' day-order cells skip rows with a null cost.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()!=null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=527041L){
            // Relative spans between 44642 and 527039 index costs by getMonthOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" month-order cells follow the same add-format-parse step as every
                    // other branch of this method.
                    entity.setName(bundle.getString("Other"));
                    // Running sum re-rounded per row; a null cost is skipped.
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The value stored is Double.valueOf of the formatted text, so the
                            // cell's later toString is what the next row parses.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint( String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())) ,request.getDigitsAfterFloatPoint())) );
                        }
                }

                else {
                    // This named-user loop has no null-cost check either: each row's cost is
                    // formatted and stored at getMonthOrder.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(),request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        // The cost chart is titled "Bar_call_cost" for both report and y axis.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_cost"))
                .yAxisTitle(bundle.getString("Bar_call_cost"))
                .series(series).build();
    }

    /**
     * Builds the answered-call chart from rows fetched with "answeredcount", reading
     * getAnsweredCount. The branches match the count chart except at two places: the year test
     * starts at 525600 and the last relative test ends at 525601. The title key is
     * "Answered_call_count".
     */
    @Override
    public BarReportResponse getPersonAnsweredCountData(CallListReportRequest request, User user) {
        // The bundle gives the "Other" name and the "Answered_call_count" title in the user's
        // locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Span limits below apply only to relative date types.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The incremented span is compared against 525600/525601 near the top of the range, unlike
        // the 527040/527041 used by the count, duration and cost charts.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // Rows carry getAnsweredCount alongside the bucket fields.
        List<BarChartReportEntity> entities = personBarReportRepository.getPersonCosts(request,"answeredcount");

        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // One group per user id, with id -1 collected into "Other".
        Map<Object, List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // Labels size each data list and so bound every bucket index.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Relative spans of at most 1441 index by getHourOrder.
        if (isRelativeDate && minDiff<=1441L) {
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                // Starting cells are replaced only where an answered-count row exists.
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                // Only the -1 group adds to the existing cell.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" hour-order cells add each row's answered count to the value parsed
                    // with Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                else {
                    // A named user's hour-order cell is set to the answered count of the last row
                    // for it.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 use getHour().shortValue() as the cell index.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // For example, answered counts 4 and 9 at hour 8 for id -1 leave cell 8 at 13.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                else {
                    // The named-user loop writes the answered count at the hour index directly.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 use the weekday minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // Weekday sums for "Other" are parsed with Integer.parseInt.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                else {
                    // Named users' weekday cells hold one row's answered count each.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 use the day minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Day-of-month sums for "Other" add each row's answered count.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                else {
                    // Named users' day cells are assigned from the rows.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==7 ){
            // Date type 7 uses the month minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" monthly answered counts are summed in place.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                else {
                    // Named users' month cells take the row count directly.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=525600L)){
            // Date type 8, or a relative span of at least 525600, indexes by getYearOrder. For
            // example, a span of 526000 lands here, whereas the count chart would send the same
            // span to its month-order branch, whose year test starts at 527040.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" year-order cells add answered counts, parsed with Integer.parseInt.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                else {
                    // Named users' year-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L || (request.getDateType()==10||request.getDateType()==11)){
            // Relative spans of at most 44641, or date types 10 and 11, index by getOrderDays.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" day-order cells add answered counts; counts 2 and 2 at day order 3
                    // give cell 3 the value 4.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                else {
                    // Named users' day-order cells take the last row's answered count.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=525601L){
            // With the year branch taking every relative span from 525600 up, only spans from
            // 44642 to 525599 reach this month-order branch.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" month-order sums use Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                else {
                    // Named users' month-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The answered chart returns its labels, its series and the "Answered_call_count" title.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count"))
                .series(series).build();
    }

    /**
     * Builds the unanswered-call chart from rows fetched with "unansweredcount", reading
     * getUnansweredCount. The branches and the 525600/525601 limits are the same as in the
     * answered chart. Both titles use the "Missed_call_count" key.
     */
    @Override
    public BarReportResponse getPersonUnansweredCountData(CallListReportRequest request, User user) {
        // The bundle supplies "Other" and "Missed_call_count".
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Only relative types take part in the span tests.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is raised by one before the comparisons.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // Rows carry getUnansweredCount in addition to the bucket fields.
        List<BarChartReportEntity> entities =personBarReportRepository.getPersonCosts(request,"unansweredcount");

        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // Groups keyed by user id; the group for id -1 becomes "Other".
        Map<Object, List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // The label count fixes each series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Relative spans of at most 1441 index by getHourOrder.
        if (isRelativeDate && minDiff<=1441L) {

            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                // A fresh list per group keeps users' unanswered counts apart.
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                // The first row's id stands for the whole group.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" hour-order cells accumulate unanswered counts through
                    // Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                else {
                    // Named users' hour-order cells are assigned, not summed.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 index by the hour value.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // For example, unanswered counts 1 and 3 at hour 0 for id -1 leave cell 0 at
                    // 4.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                else {
                    // Named users' hour cells are set from each row in turn.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 shift the weekday down by one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // Weekday totals for "Other" add each row's unanswered count.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                else {
                    // Named users' weekday cells hold the row's value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 shift the day down by one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Day totals for "Other" are parsed with Integer.parseInt and then increased.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                else {
                    // Named users' day cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==7 ){
            // Date type 7 shifts the month down by one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Month totals for "Other" add up unanswered counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                else {
                    // Named users' month cells take the row value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=525600L)){
            // Date type 8, or a relative span of at least 525600, indexes by getYearOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" year-order cells sum unanswered counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                else {
                    // Named users' year-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L || (request.getDateType()==10||request.getDateType()==11)){
            // Relative spans of at most 44641, or date types 10 and 11, index by getOrderDays.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();

                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" day-order cells add each row's unanswered count.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                else {
                    // Named users' day-order cells take the last row's value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=525601L){
            // Only relative spans from 44642 to 525599 reach this month-order branch.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" month-order cells sum through Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());

                }
                else {
                    // Named users' month-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The unanswered chart is returned under "Missed_call_count".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series).build();
    }

    /**
     * Builds the short-answered chart from rows fetched with "shortansweredcount", reading
     * getShortAnsweredCount. It uses the same branch layout and 525600/525601 limits as the
     * answered chart, and "Short_duration_count" as its title key.
     */
    @Override
    public BarReportResponse getPersonShortAnsweredCountData(CallListReportRequest request, User user) {
        // Localized strings, including "Short_duration_count", come from this bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Relative date types enable the span tests.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Incremented span, tested against 1441, 44641, 525600 and 525601.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // Rows carry getShortAnsweredCount for each bucket.
        List<BarChartReportEntity> entities = personBarReportRepository.getPersonCosts(request,"shortansweredcount");

        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // One list per user id; id -1 goes to "Other".
        Map<Object, List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // Label count equals series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Relative spans of at most 1441 index by getHourOrder.
        if (isRelativeDate && minDiff<=1441L) {

            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" hour-order cells add short-answered counts using Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    // Named users' hour-order cells are set directly.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 index by the hour value.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // For example, short-answered counts 5 and 5 at hour 23 for id -1 leave cell
                    // 23 at 10, so the labels must number at least 24.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    // Named users' hour cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 index by the weekday minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // Weekday totals for "Other" are built by parse-and-add.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    // Named users' weekday cells take the row value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 index by the day minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Day totals for "Other" add short-answered counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    // Named users' day cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==7 ){
            // Date type 7 indexes by the month minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Month totals for "Other" add short-answered counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    // Named users' month cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=525600L)){
            // Date type 8, or a relative span of at least 525600, indexes by getYearOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" year-order cells sum short-answered counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    // Named users' year-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L || (request.getDateType()==10||request.getDateType()==11)){
            // Relative spans of at most 44641, or date types 10 and 11, index by getOrderDays.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" day-order cells add each row's short-answered count.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    // Named users' day-order cells take the row value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=525601L){
            // Relative spans from 44642 to 525599 index by getMonthOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" month-order cells sum through Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    // Named users' month-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The short-answered chart is returned under "Short_duration_count".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series).build();
    }

    /**
     * Builds the fault chart from rows fetched with "isfault", reading getFaultCount. It follows
     * the answered chart's branch layout and 525600/525601 limits, and its title key is
     * "Fault_counts".
     */
    @Override
    public BarReportResponse getPersonFaultCountData(CallListReportRequest request, User user) {
        // The bundle provides "Other" and "Fault_counts".
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Span tests apply only to relative types.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one, as in every method here.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // Rows carry getFaultCount for each bucket.
        List<BarChartReportEntity> entities= personBarReportRepository.getPersonCosts(request,"isfault");

        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // Per-user grouping; id -1 is collected as "Other".
        Map<Object, List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // Labels fix every series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Relative spans of at most 1441 index by getHourOrder.
        if (isRelativeDate && minDiff<=1441L) {
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" hour-order cells add fault counts via Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                else {
                    // Named users' hour-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 index by the hour value.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // For example, fault counts 1 and 1 at hour 12 for id -1 leave cell 12 at 2.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                else {
                    // Named users' hour cells take the last row's fault count.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 index by the weekday minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // Weekday fault totals for "Other" use Integer.parseInt.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                else {
                    // Named users' weekday cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 index by the day minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Day fault totals for "Other" add each row.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Integer.parseInt(data.get( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                else {
                    // Named users' day cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==7 ){
            // Date type 7 indexes by the month minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Month fault totals for "Other" add each row.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Integer.parseInt(data.get( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                else {
                    // Named users' month cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=525600L)){
            // Date type 8, or a relative span of at least 525600, indexes by getYearOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" year-order cells sum fault counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                else {
                    // Named users' year-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L || (request.getDateType()==10||request.getDateType()==11)){
            // Relative spans of at most 44641, or date types 10 and 11, index by getOrderDays.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" day-order cells add fault counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                else {
                    // Named users' day-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=525601L){
            // Relative spans from 44642 to 525599 index by getMonthOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" month-order cells sum through Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                else {
                    // Named users' month-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The fault chart is returned under "Fault_counts".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Fault_counts"))
                .yAxisTitle(bundle.getString("Fault_counts"))
                .series(series).build();
    }

    /**
     * Builds the busy-call chart from rows fetched with "bcount", reading getBusyCount. It uses
     * the answered chart's branches and 525600/525601 limits, and "Busy_count" as its title key.
     */
    @Override
    public BarReportResponse getPersonBusyCountData(CallListReportRequest request, User user) {

        // Bundle for "Other" and "Busy_count" in the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Span tests are limited to relative types.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is incremented before being compared.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // Rows carry getBusyCount.
        List<BarChartReportEntity> entities = personBarReportRepository.getPersonCosts(request,"bcount");

        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // Per-user grouping with id -1 as "Other".
        Map<Object, List<BarChartReportEntity>> entityListGrouped=entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // Labels set the series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Relative spans of at most 1441 index by getHourOrder.
        if (isRelativeDate && minDiff<=1441L) {
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" hour-order cells add busy counts via Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                else {
                    // Named users' hour-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 index by the hour value.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // For example, busy counts 2 and 7 at hour 10 for id -1 leave cell 10 at 9.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                else {
                    // Named users' hour cells are set from their rows.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 index by the weekday minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // Weekday busy totals for "Other" use Integer.parseInt.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                else {
                    // Named users' weekday cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 index by the day minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Day busy totals for "Other" add each row.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Integer.parseInt( data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                else {
                    // Named users' day cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==7 ){
            // Date type 7 indexes by the month minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Month busy totals for "Other" add each row.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Integer.parseInt(data.get( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                else {
                    // Named users' month cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=525600L)){
            // Date type 8, or a relative span of at least 525600, indexes by getYearOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" year-order cells sum busy counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());

                }
                else {
                    // Named users' year-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L || (request.getDateType()==10||request.getDateType()==11)){
            // Relative spans of at most 44641, or date types 10 and 11, index by getOrderDays.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" day-order cells add busy counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                else {
                    // Named users' day-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=525601L){
            // Relative spans from 44642 to 525599 index by getMonthOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" month-order cells sum through Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                else {
                    // Named users' month-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The busy chart is returned under "Busy_count".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Busy_count"))
                .yAxisTitle(bundle.getString("Busy_count"))
                .series(series).build();
    }

    /**
     * Builds the missed-call chart from rows fetched with "missedcount", reading getMissedCount.
     * It uses the answered chart's branch layout and 525600/525601 limits. Both titles use the
     * "User_unanswered_call_count" key.
     */
    @Override
    public BarReportResponse getPersonMissedCountData(CallListReportRequest request, User user) {

        // Bundle for "Other" and "User_unanswered_call_count".
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative types enable the span tests.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is incremented by one before the tests.
        Long minDiff=(dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1);

        // Rows carry getMissedCount.
        List<BarChartReportEntity> entities = personBarReportRepository.getPersonCosts(request,"missedcount");

        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();

        // Per-user grouping; id -1 becomes "Other".
        Map<Object, List<BarChartReportEntity>>entityListGrouped= entities.stream().collect(Collectors.groupingBy(w -> w.getUserId()));

        // Labels fix every series length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Relative spans of at most 1441 index by getHourOrder.
        if (isRelativeDate && minDiff<=1441L) {
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" hour-order cells add missed counts via Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                else {
                    // Named users' hour-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==1||request.getDateType()==2) {
            // Date types 1 and 2 index by the hour value.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // For example, missed counts 6 and 1 at hour 3 for id -1 leave cell 3 at 7.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                else {
                    // Named users' hour cells take the last row's missed count.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }

                entity.setData(data);
                series.add(entity);
            }
        }


        else if (request.getDateType()==3||request.getDateType()==4){
            // Date types 3 and 4 index by the weekday minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){

                    // Weekday missed totals for "Other" use Integer.parseInt.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                else {
                    // Named users' weekday cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==5||request.getDateType()==6){
            // Date types 5 and 6 index by the day minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Day missed totals for "Other" add each row.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                else {
                    // Named users' day cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        else if (request.getDateType()==7 ){
            // Date type 7 indexes by the month minus one.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // Month missed totals for "Other" add each row.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                else {
                    // Named users' month cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue()-1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType()==8 || (isRelativeDate&&minDiff>=525600L)){
            // Date type 8, or a relative span of at least 525600, indexes by getYearOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" year-order cells sum missed counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                else {
                    // Named users' year-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (isRelativeDate&&minDiff<=44641L || (request.getDateType()==10||request.getDateType()==11)){
            // Relative spans of at most 44641, or date types 10 and 11, index by getOrderDays.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" day-order cells add missed counts.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+ entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                else {
                    // Named users' day-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }

                entity.setData(data);
                series.add(entity);

            }
        }
        else if (isRelativeDate&&minDiff<=525601L){
            // Relative spans from 44642 to 525599 index by getMonthOrder.
            for (int i = 0; i <entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()==-1){
                    // "Other" month-order cells sum through Long.parseLong.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                else {
                    // Named users' month-order cells are assigned.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The missed chart is returned under "User_unanswered_call_count".
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .series(series).build();
    }
}
