/*
 * Turns per-person bill detail rows into stacked bar chart responses, with one public method for
 * each measured column. Every method loads the message bundle for the user's locale, measures the
 * requested date span and fetches rows once through getPersonBar. It then groups the rows by user
 * id in first-seen order and asks BarChartUtility for the category labels. Each row's value goes
 * into a zero-filled slot list, at an index taken from the calendar month, the month order or the
 * year order, and rows under user id -1 are merged into one trailing series named by the bundle's
 * Other entry. The three injected collaborators are the only shared state, and no method changes
 * them.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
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
import lombok.AllArgsConstructor;

/**
 * Builds the bar chart reports for bill detail per person, producing the
 * category labels and the series data for the optional bar report variants.
 */
@Service
@AllArgsConstructor
public class BillDetailPersonBarReportService {

  /**
   * Supplies the category labels through prepareLabelList and the per-series slot lists through
   * fillWithZeros. Every method sizes its slot lists from the label count this helper returns, so
   * the two stay the same length.
   */
  private BarChartUtility barChartUtility;

  /**
   * Provides the two span measures that pick the slot index: minDfiff between dateStart and
   * dateEnd, and getMonthDiff over the whole request. Every method calls both before touching the
   * rows.
   */
  private DateTimeUtility dateTimeUtility;

  /**
   * Source of every chart's rows. Each public method makes one getPersonBar call with the request
   * unchanged, so every measure is read from the same row shape and differs only in the getter it
   * reads.
   */
  private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

  /**
   * Charts the optional1 column per person. The data always comes from getOptional1, while the
   * titles come from whichever custom column definition matches the request's sort key, so the
   * caller must send a sort that names this column to get a matching title.
   */
  public BarReportResponse getOptional1Bar(BillListReportRequest billListReportRequest, User senderUser) {
    // new Locale takes the user's locale string as the language argument. ResourceBundle falls
    // back to the base messages bundle when no localized one exists, and getString throws
    // MissingResourceException if a key such as Other is absent from every candidate.
    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(senderUser.getLocale()));
    boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
    // The +1 is applied before the comparison with 527041, which is 1440 × 366 + 1. Example: a raw
    // difference of 527040 becomes 527041 and stays in month order, while 527041 becomes 527042
    // and moves to year order unless monthDiff is 12.
    Long daysDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
    // monthDiff overrides the span test: exactly 12 keeps month-order slots even for spans past
    // 527041, so a twelve-month request is never charted by year.
    int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
    // One query for the whole chart. The grouping below keeps the repository's row order within
    // each user, which matters only when two rows hit the same slot.
    List<BarChartReportEntity> billDetailPersonBarReportEntityList = this.billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
    ArrayList<BarChartSeriesEntity> seriesList= new ArrayList<BarChartSeriesEntity>();
    // groupingBy into a LinkedHashMap keeps user ids in the order they first appear, so series
    // order follows row order. groupingBy never creates an empty group, so get(0) below always
    // finds a row, and a row with a null user id makes it throw NullPointerException.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = billDetailPersonBarReportEntityList.stream()
        .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
      // Labels are built from the same grouped map before any series exists. Their count fixes the
      // length of every slot list, so each index written later must stay below that count or
      // ArrayList.set throws IndexOutOfBoundsException.
      ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped); 
    // Date types 5, 6 and 7 index slots by calendar month: month 1 lands in slot 0 and month 12 in
    // slot 11. Every other date type falls to the span-based choice between year order and month
    // order.
    if(billListReportRequest.getDateType() == 7 ||billListReportRequest.getDateType() == 6 ||billListReportRequest.getDateType() == 5 ){
      // Iterates positions rather than entries; keySet().toArray()[i] yields the i-th user id in
      // insertion order, so i also matches that user's place in the series list.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        // Every series, the Other one included, gets stack id "1", so all persons pile into a
        // single stack for each label instead of standing side by side.
        oneSeries.setStack("1");
        // A new slot list per person keeps values from leaking between series. Slots with no
        // matching row keep whatever fillWithZeros put there.
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        // The first row's user id equals the group key, so this tests the key itself. The -1 group
        // is skipped here and emitted once after the loop, which keeps Other as the last series
        // wherever -1 appears in the map.
        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
          // The series name is taken from the group's first row only; if later rows of the same
          // user carried a different name, it would not be used.
          oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // A null optional1 leaves its slot at the initial value instead of writing anything,
            // which also avoids calling toString on null.
            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()!=null){
              // Example: a row with month 4 writes slot 3. The value goes through Formatter as a
              // string and back through Double.valueOf, so Formatter's output must parse as a
              // double or NumberFormatException is thrown. A second row for the same month
              // overwrites the first.
              tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }
          // Data is attached and the series added only inside the real-user branch; the entity
          // built for the -1 group is discarded without being added.
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
      //other Filled As One
      if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
        // Builds the merged series for user id -1. Each of its rows writes its own month slot, so
        // rows for different months fill different slots, and rows sharing a month keep only the
        // last value.
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        // get(-1) boxes to the same Integer key that the anyMatch test found, so the group list
        // exists whenever this block runs.
        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
          if(entityListGrouped.get(-1).get(j).getOptional1()!=null){
            tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getMonth()-1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
          }
        }  
        oneSeries.setStack("1");
        // The label is the bundle's Other entry, so every locale's messages file must define that
        // key for this chart to build.
        oneSeries.setName(messages.getString("Other"));
        oneSeries.setData(tmpSeriesEntity);
        seriesList.add(oneSeries);
      }
    }else if(daysDiff > 527041l && monthDiff != 12){
      // Runs only for spans beyond 527041 whose monthDiff is not 12. Example: a span of 700000
      // with monthDiff 23 comes here, while the same span with monthDiff 12 goes to month order
      // instead.
      if(daysDiff >= 527040l){
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
          oneSeries.setStack("1");
          // The slot list is sized from the label list that prepareLabelList built for this span,
          // so its length counts year labels here rather than month labels.
          ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
          if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
            oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
              if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()!=null){
                // getYearOrder is used directly as a zero-based slot with no adjustment; a row
                // with year order 2 fills the third slot and the third label.
                tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
              }
            }
            oneSeries.setData(tmpSeriesEntity);
            seriesList.add(oneSeries);
          }
        }
        // The Other series for year order is built exactly as in the calendar branch, except that
        // the slot comes from getYearOrder.
        if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
          BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
          ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
            if(entityListGrouped.get(-1).get(j).getOptional1()!=null){
              // Rows under -1 with the same year order overwrite each other; the series keeps the
              // last one in row order.
              tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }  
          oneSeries.setStack("1");
          oneSeries.setName(messages.getString("Other"));
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
    }else {
      // Month-order branch: every non-calendar date type whose span is at most 527041, or whose
      // monthDiff is 12, ends up here.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        oneSeries.setStack("1");
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
          oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()!=null){
              // getMonthOrder is used as is, without the -1 applied to calendar months, so it is
              // treated as zero-based: month order 5 writes the sixth slot.
              tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
      //other Filled As One
      if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
        // Same merge of user id -1 rows into one series, now placed by month order; it is added
        // after every named person.
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
          if(entityListGrouped.get(-1).get(j).getOptional1()!=null){
            // A -1 row with a null optional1 leaves its slot alone, so a month with only null
            // values shows the initial filler.
            tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
          }
        }  
        oneSeries.setStack("1");
        oneSeries.setName(messages.getString("Other"));
        oneSeries.setData(tmpSeriesEntity);
        seriesList.add(oneSeries);
      }
    }
    // Both titles repeat one lookup: the sort has every hyphen removed and its edges stripped,
    // then is matched against each placeholder name, and the first match's column name wins.
    // Example: "-optional1" matches "optional1"; with no match the title is Unknown. getSort and
    // getCustomColumnDefinitions must be non-null.
    return BarReportResponse.builder().categories(columnLabelArray)
    .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
    .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
    .series(seriesList)
    .build();
  }

  /**
   * Same construction as getOptional1Bar but reads getOptional2. The title again follows the sort
   * key through the custom column definitions, not the bundle.
   */
  public BarReportResponse getOptional2Bar(BillListReportRequest billListReportRequest, User senderUser) {
    // The bundle is needed both by prepareLabelList for the labels and by the Other series, so it
    // is loaded before any grouping.
    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(senderUser.getLocale()));
    boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
    // Inclusive span: the raw difference plus one. A raw 600000 gives 600001, which passes 527041
    // and goes to year order when monthDiff is not 12.
    Long daysDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
    // Computed from the whole request, not from the two dates alone; only the value 12 changes the
    // branch below.
    int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
    // An empty result gives an empty map, so both loops and the Other block are skipped and the
    // response carries labels with no series.
    List<BarChartReportEntity> billDetailPersonBarReportEntityList = this.billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
    ArrayList<BarChartSeriesEntity> seriesList= new ArrayList<BarChartSeriesEntity>();
    // Insertion-ordered grouping keeps series in first-appearance order of user ids; a user whose
    // rows are scattered across the result still forms one series.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = billDetailPersonBarReportEntityList.stream()
        .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
      // The labels must exist before the slot lists, because fillWithZeros is sized from their
      // count.
      ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped); 
    // Calendar-month indexing for date types 5, 6 and 7: slot = month - 1, so these types expect
    // months 1 to 12 and labels for at least as many months as appear.
    if(billListReportRequest.getDateType() == 7 ||billListReportRequest.getDateType() == 6 ||billListReportRequest.getDateType() == 5 ){
      // One pass per distinct user id, the -1 key included; the check inside decides whether the
      // pass adds a series.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        oneSeries.setStack("1");
        // Each person gets a separate list; reusing one would make every series share the same
        // data.
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        // Compares the first row's id, which equals the group key, against -1 after unboxing.
        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
          oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // Null optional2 values are skipped, leaving that month at its initial value.
            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()!=null){
              // Example: month 12 writes slot 11; the rounded digits count comes from
              // getDigitsAfterFloatPoint, and the string Formatter returns is parsed back into a
              // Double.
              tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }
          // Only groups that passed the -1 check reach this, so named persons are added in map
          // order before Other.
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
      //other Filled As One
      if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
        // Rows for user id -1 form one combined series rather than one per row, and it is appended
        // after all named series.
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
          if(entityListGrouped.get(-1).get(j).getOptional2()!=null){
            // Month 1 in the -1 group writes slot 0, just as it does for named persons.
            tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getMonth()-1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
          }
        }  
        oneSeries.setStack("1");
        // The label comes from the Other key in the user's bundle.
        oneSeries.setName(messages.getString("Other"));
        oneSeries.setData(tmpSeriesEntity);
        seriesList.add(oneSeries);
      }
    }else if(daysDiff > 527041l && monthDiff != 12){
      // Entered only when the span exceeds 527041 and monthDiff is not 12; slots here line up with
      // year labels.
      if(daysDiff >= 527040l){
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
          oneSeries.setStack("1");
          ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
          if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
            oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
              if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()!=null){
                // getYearOrder indexes the slot directly; year order 0 fills the first slot.
                tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
              }
            }
            oneSeries.setData(tmpSeriesEntity);
            seriesList.add(oneSeries);
          }
        }
        // Year-order Other series, built after every named series so it always comes last.
        if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
          BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
          ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
            if(entityListGrouped.get(-1).get(j).getOptional2()!=null){
              // The -1 rows use their own year order, so different years land in different slots
              // of the merged series.
              tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }  
          oneSeries.setStack("1");
          oneSeries.setName(messages.getString("Other"));
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
    }else {
      // Month-order fallback for spans up to 527041 or a monthDiff of 12. Example: a raw
      // difference of 43199 becomes 43200 and comes here.
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        oneSeries.setStack("1");
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
          oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()!=null){
              // Month order is used without subtracting one; a month order of 0 writes the first
              // slot.
              tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
      //other Filled As One
      if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
        // Month-order Other series; it is built only when a -1 key exists.
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
          if(entityListGrouped.get(-1).get(j).getOptional2()!=null){
            // A null optional2 in a -1 row leaves that slot unchanged.
            tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
          }
        }  
        oneSeries.setStack("1");
        oneSeries.setName(messages.getString("Other"));
        oneSeries.setData(tmpSeriesEntity);
        seriesList.add(oneSeries);
      }
    }
    // The title lookup strips hyphens and surrounding whitespace from the sort before matching
    // placeholder names; " - optional2 " becomes "optional2". Unmatched sorts fall back to a
    // definition named Unknown.
    return BarReportResponse.builder().categories(columnLabelArray)
    .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
    .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
    .series(seriesList)
    .build();
  }

    /**
     * Charts the optional3 column per person. It checks month order before year order; the two
     * conditions are exact complements, so every request ends up in one of the three branches.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User loggedInUser) {
        // A locale string unknown to the bundle loader falls back to the base messages file rather
        // than failing here.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(loggedInUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The stored value is the raw difference plus one; 527041 is the largest value still
        // charted by month order.
        Long minuteDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A value of 12 forces month order whatever the span is.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // The single data fetch for this chart; every series below is cut from this list.
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by user id with a LinkedHashMap so series follow the first appearance of each id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors
                        .groupingBy(BarChartReportEntity::getUserId,
                                LinkedHashMap::new, Collectors.toList()));
        // The labels depend on the request and on the grouped keys, and their count sets the
        // length of every slot list below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // date types 5, 6 and 7 are indexed by calendar month; other ranges by month order or,
        // when longer than a year, by year order
        if (request.getDateType() == 7
                || request.getDateType() == 6
                || request.getDateType() == 5) {
            // Calendar-month pass over every user key, including -1, which is filtered inside.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Fresh slots per person; months without data keep the filler value.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is handled in its own block after this loop.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    // The name comes from the first row of the group.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows without optional3 are ignored rather than written as zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // shortValue narrows the boxed month before the subtraction; months 1
                            // to 12 survive that unchanged, so month 7 writes slot 6.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Matches the boxed -1 key; when present, a single Other series collects all of its
            // rows.
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional3() != null) {
                        // Month - 1 gives the slot for -1 rows as well, so March lands in slot 2.
                        data.set(entityListGrouped.get(-1).get(i).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The Other key must exist in the bundle or getString throws
                // MissingResourceException.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minuteDiff <= 527041 || monthDiff == 12) {
            // Month-order branch for spans at most 527041 or a monthDiff of 12. Example: a raw
            // difference of 100000 gives 100001 and lands here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // getMonthOrder is taken as a zero-based slot; the repository's month
                            // order has to match the label positions built by prepareLabelList.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Merges -1 rows by month order into the trailing Other series.
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional3() != null) {
                        // Rows sharing a month order overwrite each other, so the last row in
                        // repository order wins.
                        data.set(entityListGrouped.get(-1).get(i).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minuteDiff >= 527040) {
            // Reached only when the span exceeds 527041 and monthDiff is not 12; here slots follow
            // year order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // Year order indexes the slot directly; year order 1 writes the second
                            // slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Year-order Other series, appended after every named person.
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional3() != null) {
                        // -1 rows with a null optional3 leave their year slot alone.
                        data.set(entityListGrouped.get(-1).get(i).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles come from the first custom column definition whose placeholder equals the
        // sort without hyphens and surrounding spaces; otherwise a built-in definition named
        // Unknown supplies the name.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(
                                customColumnDefinition ->
                                        customColumnDefinition
                                                .getColumnPlaceholderName()
                                                .equals(request
                                                        .getSort()
                                                        .replace("-", "")
                                                        .strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(
                                customColumnDefinition ->
                                        customColumnDefinition
                                                .getColumnPlaceholderName()
                                                .equals(request
                                                        .getSort()
                                                        .replace("-", "")
                                                        .strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }

    /**
     * Charts the optional4 column per person, using the same three-way choice of slot index as
     * getOptional3Bar and the same sort-driven title lookup.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User loggedInUser) {
        // The bundle supplies the labels and the Other name; it is resolved once per call from the
        // user's locale string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(loggedInUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one, compared with 527041 below. A raw 527041 becomes 527042 and, unless
        // monthDiff is 12, is charted by year.
        Long minuteDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Only the value 12 matters to the branches below; it keeps month order for long spans.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // The rows for every person and every period in the request, fetched once.
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion order of user ids decides series order, and a null user id makes groupingBy
        // throw NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors
                        .groupingBy(BarChartReportEntity::getUserId,
                                LinkedHashMap::new, Collectors.toList()));
        // Every slot list below has exactly as many entries as these labels.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // date types 5, 6 and 7 are indexed by calendar month; other ranges by month order or,
        // when longer than a year, by year order
        if (request.getDateType() == 7
                || request.getDateType() == 6
                || request.getDateType() == 5) {
            // Calendar-month branch for date types 5, 6 and 7; i counts keys in insertion order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start from the fillWithZeros values so that missing months still have an
                // entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Real users only; user id -1 is gathered into Other below.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional4 keeps the slot's initial value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Month 10 writes slot 9; the value is formatted to the requested
                            // digits and parsed back into a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Builds Other only if a -1 key exists, so charts without such rows have no Other
            // series at all.
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional4() != null) {
                        // Calendar month minus one, as for named persons.
                        data.set(entityListGrouped.get(-1).get(i).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized Other label from the bundle.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minuteDiff <= 527041 || monthDiff == 12) {
            // Month-order branch. Example: a raw difference of 527040 becomes 527041 and still
            // qualifies here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Month order goes in as the slot index without the minus one used for
                            // calendar months.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Month-order Other series, built after the named series so it always comes last.
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional4() != null) {
                        // Repeated month orders among -1 rows overwrite each other.
                        data.set(entityListGrouped.get(-1).get(i).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minuteDiff >= 527040) {
            // Year-order branch, reached only for spans beyond 527041 with monthDiff other than
            // 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Year order is the zero-based slot; year order 3 writes the fourth
                            // slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Year-order Other series built from every row under -1.
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional4() != null) {
                        // -1 rows with a null optional4 are skipped.
                        data.set(entityListGrouped.get(-1).get(i).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles resolve the sort key against the custom column definitions; the sort must
        // name a defined placeholder for the chart to get a real column name instead of Unknown.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(
                                customColumnDefinition ->
                                        customColumnDefinition
                                                .getColumnPlaceholderName()
                                                .equals(request
                                                        .getSort()
                                                        .replace("-", "")
                                                        .strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(
                                customColumnDefinition ->
                                        customColumnDefinition
                                                .getColumnPlaceholderName()
                                                .equals(request
                                                        .getSort()
                                                        .replace("-", "")
                                                        .strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }

    /**
     * Charts the optional5 column per person; apart from the getter it reads, it builds its result
     * in the same way as getOptional4Bar.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {

        // The locale string from the user picks the messages bundle for the labels and the Other
        // name.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Inclusive span, the raw difference plus one. Example: a raw 263520 gives 263521, far
        // below 527041, so month order is used for non-calendar date types.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Exactly 12 sends long spans to month order as well.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // The only data access in this method.
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap grouping keeps the first-seen order of user ids; each group holds at least
        // one row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        // The labels come first because their count sizes each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Calendar-month branch: slots follow months 1 to 12 minus one.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {

            // One iteration per distinct user id.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // The per-person list starts at the fillWithZeros values.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips -1, which is drawn as a single Other series after the loop.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional5 leaves the slot as it was.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month 2 writes slot 1; the value is rounded through Formatter as
                            // text and parsed back with Double.valueOf.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other is created only when a -1 key exists.
            if (entityListGrouped.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        // -1 rows use month minus one too.
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The bundle's Other entry names the merged series.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff <= 527041 || monthDiff == 12) {
            // Month-order branch for spans up to 527041 or a monthDiff of 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month order is the slot as is; month order 11 writes the twelfth
                            // slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Merges the -1 rows by month order.
            if (entityListGrouped.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        // Later -1 rows for the same month order overwrite earlier ones.
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            // Year-order branch for spans beyond 527041 without a monthDiff of 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // The slot is the year order; year order 0 is the first label.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Year-order Other series, added last.
            if (entityListGrouped.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        // Null optional5 values under -1 are skipped.
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // The report title and the y-axis title are the same column name, found by matching the
        // hyphen-free, stripped sort against each placeholder, with Unknown as the fallback.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }

    /**
     * Charts the bill cost per person. Unlike the optional charts, the title comes from a fixed
     * bundle key, so the sort key does not affect the labels.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {

        // The locale string selects the messages bundle used for labels, Other and the title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Span plus one against 527041 (1440 × 366 + 1). Example: a raw 550000 gives 550001, which
        // is charted by year unless monthDiff is 12.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count from the request; 12 keeps month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // All cost rows for the request, fetched in a single call.
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Series order follows the first appearance of each user id in the rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the number of slots in every series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Calendar-month slots for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {

            // Walks user keys by position in insertion order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // A fresh slot list for this person.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is left to the Other block.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null bill cost leaves its slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Month 6 writes slot 5; the cost is passed to Formatter as a string
                            // with the requested digits, then parsed back into a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The Other series exists only when some row carries user id -1.
            if (entityListGrouped.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        // -1 rows are placed by month minus one.
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // The localized Other name labels the merged rows.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff <= 527041 || monthDiff == 12) {
            // Month-order branch for spans up to 527041 or a twelve-month request.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Month order indexes directly, with no minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Month-order merge of the -1 rows.
            if (entityListGrouped.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        // -1 rows that share a month order keep only the last value.
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            // Year-order branch for spans beyond 527041 whose monthDiff is not 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Year order indexes directly into the slots.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Year-order Other series, appended last.
            if (entityListGrouped.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        // Null costs under -1 leave their year slots alone.
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Both titles use the fixed key bill_detail_person_header_cost, so the bundle must define
        // it for every locale.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_cost"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_cost"))
                .series(series)
                .build();
    }

    /**
     * Charts the bill count per person, passing the count straight to Formatter without toString,
     * unlike most siblings. The title comes from a fixed bundle key.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest billListReportRequest, User currentUser) {

        var rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale())); //getting the user's language dictionary
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The long literal keeps the sum in Long; the result is compared with 527041L below.
        // Example: a raw 527040 becomes 527041 and stays in month order.
        Long dateSpanInMinutes = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(),billListReportRequest.getDateEnd()) + 1L;
        // Only a result of 12 changes the branch, keeping month order for long spans.
        var monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Single repository call; every series comes from this list.
        List<BarChartReportEntity> barEntityList = billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // User ids in first-seen order become series in that order; -1 is held back for Other.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                barEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new,Collectors.toList()));
        // Labels first, because their count sizes every values list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, rb, entityListGrouped);

        // Calendar-month indexing: month m writes slot m - 1.
        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5) {


            // Iterates every grouped key, the -1 key included; the check inside filters it.
            for(int i =0; i<entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // New slot list per person, starting from the fillWithZeros values.
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Real users only; the -1 group becomes the trailing Other series.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null bill count leaves the slot unchanged.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Example: month 9 writes slot 8. The count is passed to Formatter
                            // directly, and Formatter's result must parse with Double.valueOf.
                            values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(values);
                    series.add(barChartSeriesEntity);
                }
            }
            // Other is built only when -1 is among the keys.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if(entityListGrouped.get(-1).get(j).getBillCount() != null) {
                        // -1 rows use the same month minus one placement.
                        values.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // The Other label comes from the user's bundle.
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(values);
                series.add(barChartSeriesEntity);
            }
        }
        else{
            // 527040 minutes = 366 days
            if(dateSpanInMinutes<= 527041L || monthDiff==12) {


                // Month-order branch for spans up to 527041 or a monthDiff of 12; the slot list is
                // created before the stack id is set.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                    barChartSeriesEntity.setStack("1");
                    if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                // Month order indexes directly; month order 2 writes the third
                                // slot.
                                values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(values);
                        series.add(barChartSeriesEntity);
                    }
                }

                // Month-order merge of the -1 rows into one series.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if(entityListGrouped.get(-1).get(j).getBillCount() != null) {
                            // Duplicate month orders among -1 rows overwrite each other.
                            values.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(values);
                    series.add(barChartSeriesEntity);
                }
            }
            else {
                // Reached only when the span exceeds 527041 and monthDiff is not 12; year order
                // chooses the slot.
                if (dateSpanInMinutes >= 527040L) {


                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null){
                                    // Year order goes straight in as the index.
                                    values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }

                            barChartSeriesEntity.setData(values);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Year-order Other series, added after every named series.
                    if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if(entityListGrouped.get(-1).get(j).getBillCount() != null) {
                                // -1 rows with null counts are skipped.
                                values.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(rb.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        series.add(barChartSeriesEntity);
                    }

                }
            }

        }

        // Titles use the fixed key bill_detail_person_header_billCount, so the sort key plays no
        // part here.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_detail_person_header_billCount"))
                .yAxisTitle(rb.getString("bill_detail_person_header_billCount"))
                .series(series)
                .build();
    }

    /**
     * Charts the inter-company value per person. Each value first goes through
     * DateTimeUtility.convertTimeToMinutes with the request, then through Formatter, and the title
     * comes from a fixed bundle key.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest billListReportRequest, User currentUser) {

        var rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale())); //getting the user's language dictionary
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Span plus one as a Long. Example: a raw 1000 gives 1001, which is month order for
        // non-calendar date types.
        Long dateSpanInMinutes = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(),billListReportRequest.getDateEnd()) + 1L;
        // Only 12 changes the branch choice.
        var monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // One fetch; each person's series is cut from these rows.
        List<BarChartReportEntity> barEntityList = billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups in first-seen order; a null user id makes groupingBy throw NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                barEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new,Collectors.toList()));
        // Label count sets the size of every values list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, rb, entityListGrouped);
        // Calendar months for date types 5, 6 and 7.
        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5) {


            // Positional walk over user keys.
            for(int i =0; i<entityListGrouped.keySet().size() ; i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Fresh slots per person.
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips -1 here; it is emitted as Other afterwards.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null inter-company value leaves its slot unchanged and is never
                        // converted.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Month 5 writes slot 4. The conversion receives the whole request
                            // along with the value, and its result is rounded by Formatter and
                            // parsed with Double.valueOf.
                            values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(values);
                    series.add(barChartSeriesEntity);
                }
            }
            // One merged Other series for -1 rows, added last.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if(entityListGrouped.get(-1).get(j).getInterCompany() != null){
                        // -1 values go through the same conversion and rounding.
                        values.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // The Other label comes from the bundle.
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(values);
                series.add(barChartSeriesEntity);
            }
        } else {
            // 527040 minutes = 366 days
            if(dateSpanInMinutes<= 527041L  || monthDiff==12) {


                // Month-order branch for spans up to 527041 or a monthDiff of 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());

                    barChartSeriesEntity.setStack("1");
                    if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                                // Month order indexes directly; the value is converted, then
                                // rounded.
                                values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(values);
                        series.add(barChartSeriesEntity);
                    }
                }
                // Month-order Other series.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if(entityListGrouped.get(-1).get(j).getInterCompany() != null){
                            // Duplicate month orders among -1 rows keep the last converted value.
                            values.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(values);
                    series.add(barChartSeriesEntity);
                }
            }
            else {
                // Year-order branch, entered only for spans beyond 527041 and a monthDiff other
                // than 12.
                if (dateSpanInMinutes >= 527040L) {


                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!= -1) {
                            barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                                    // Year order is the slot; each value is converted with the
                                    // request before rounding.
                                    values.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }

                            barChartSeriesEntity.setData(values);
                            series.add(barChartSeriesEntity);
                        }
                    }
                    // Year-order Other series, appended after every person.
                    if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if(entityListGrouped.get(-1).get(j).getInterCompany() != null){
                                // Null inter-company values under -1 are skipped.
                                values.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), billListReportRequest), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(rb.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        series.add(barChartSeriesEntity);
                    }

                }
            }

        }


        // Both titles use the fixed key bill_detail_person_header_inter_company.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_detail_person_header_inter_company"))
                .yAxisTitle(rb.getString("bill_detail_person_header_inter_company"))
                .series(series)
                .build();
    }

    /**
     * Charts domestic call values per person, converting each through
     * DateTimeUtility.convertTimeToMinutes before rounding. It tests the non-calendar case first,
     * but each date type reaches the same slot rule as in its siblings.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest reportRequest, User userEntity) {

        // The bundle for the user's locale string supplies the labels, Other and the title.
        ResourceBundle headersResourceBundle = ResourceBundle.getBundle(
                "messages",
                new Locale(userEntity.getLocale()));

        // The relative date check has no effect; the range is computed for every date type
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // Span plus one. Example: a raw 527042 gives 527043, which exceeds 1440 × 366 + 1 and goes
        // to year order unless monthDate is 12.
        Long minuteDate=dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd())+1;
        // monthDate holds the month difference; 12 keeps month order.
        int monthDate = dateTimeUtility.getMonthDiff(reportRequest);


        // The only repository call for this chart.
        List<BarChartReportEntity> barChartReportEntityList=billDetailPersonBarReportRepository.getPersonBar(reportRequest);
        // Declared as a List; the builder below receives it as the series.
        List<BarChartSeriesEntity> barChartSeriesEntityList=new ArrayList<>();
        // Insertion-ordered grouping by user id; groups are never empty.
        Map<Object, List<BarChartReportEntity>> groupedList=barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId,LinkedHashMap::new,Collectors.toList()));
        // Labels are built before the slot lists that are sized from them.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(reportRequest,headersResourceBundle,groupedList);



        // Any date type other than 5, 6 and 7 enters here; those three fall to the final else and
        // index by calendar month.
        if (reportRequest.getDateType()!=7 && reportRequest.getDateType()!=6 && reportRequest.getDateType()!=5) {
            // 1440 × 366 + 1 is 527041, the same boundary the sibling methods write as a literal;
            // a monthDate of 12 sends long spans to month order.
            if (minuteDate > (1440 * 366 + 1) && monthDate != 12) {
                if (minuteDate >= 1440 * 366) {
                    //year bar
                    for (int i = 0; i < groupedList.keySet().size(); i++) {
                        // Each person gets a new series with the shared stack id.
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // Slot list sized to the label count.
                        ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Real users only; -1 rows become the trailing Other series.
                        if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                            barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());

                            for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                                // A null domestic call value is never converted and leaves its
                                // slot unchanged.
                                if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall() != null) {
                                    // Year order indexes directly; the value is converted with the
                                    // request, then rounded to the requested digits and parsed
                                    // back into a Double.
                                    columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(columnDataArray);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }
                            // Year-order Other series, built once the named series are done.
                            if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                                for (int k = 0; k < groupedList.get(-1).size(); k++) {

                                    if (groupedList.get(-1).get(k).getDomesticCall() != null) {
                                        // -1 rows land in their own year-order slots.
                                        columnDataArray.set(groupedList.get(-1).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(-1).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                                    }
                                }
                                barChartSeriesEntity.setStack("1");
                                // The Other entry from the bundle labels the merged series.
                                barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                                barChartSeriesEntity.setData(columnDataArray);
                                barChartSeriesEntityList.add(barChartSeriesEntity);
                            }
                }
            } else {
                //bar by month order
                for (int i = 0; i < groupedList.keySet().size(); i++) {
                    // Month-order pass for spans up to 527041 or a monthDate of 12.
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Skips -1, which is handled after the loop.
                    if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                        barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                        for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                            if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall() != null) {
                                // Month order indexes directly; month order 4 writes the fifth
                                // slot.
                                columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(columnDataArray);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
                // Month-order merge of -1 rows.
                if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int k = 0; k < groupedList.get(-1).size(); k++) {

                        if (groupedList.get(-1).get(k).getDomesticCall() != null) {
                            // Duplicate month orders among -1 rows keep the last value.
                            columnDataArray.set(groupedList.get(-1).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(-1).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(columnDataArray);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
        }else {
            //month bar
            for (int i = 0; i < groupedList.keySet().size(); i++) {
                // Calendar-month pass for date types 5, 6 and 7.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                // First row's id equals the key; -1 is deferred to Other.
                if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                    barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                    for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                        if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall() != null) {
                            // Month 8 writes slot 7 after conversion and rounding.
                            columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(columnDataArray);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
            // Calendar-month Other series, added last.
            if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int k = 0; k < groupedList.get(-1).size(); k++) {

                    if (groupedList.get(-1).get(k).getDomesticCall() != null) {
                        // -1 rows take month minus one as their slot.
                        columnDataArray.set(groupedList.get(-1).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedList.get(-1).get(k).getDomesticCall(), reportRequest), reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                barChartSeriesEntity.setData(columnDataArray);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        }

        // The explicit type argument on builder only types the builder; the titles use the fixed
        // key bill_detail_person_header_domestic_call.
        BarReportResponse barReportResponse = BarReportResponse.<BarChartSeriesEntity>builder().categories(columnLabelArray).reportTitle(headersResourceBundle.getString("bill_detail_person_header_domestic_call")).yAxisTitle(headersResourceBundle.getString("bill_detail_person_header_domestic_call")).series(barChartSeriesEntityList).build();
        return barReportResponse;
    }

    /**
     * Charts domestic SMS values per person. The value goes to Formatter directly with no time
     * conversion, unlike the call charts, and the title is fixed.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest reportRequest, User userEntity) {

        // The locale string picks the messages bundle for labels, Other and the title.
        ResourceBundle headersResourceBundle = ResourceBundle.getBundle(
                "messages",
                new Locale(userEntity.getLocale()));

        // The relative date check has no effect; the range is computed for every date type
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // Inclusive span; 527041 is the largest value still charted by month order.
        Long minuteDate=dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd())+1;
        // 12 keeps month order for spans of any length.
        int monthDate = dateTimeUtility.getMonthDiff(reportRequest);


        // One fetch for the whole chart.
        List<BarChartReportEntity> barChartReportEntityList=billDetailPersonBarReportRepository.getPersonBar(reportRequest);
        List<BarChartSeriesEntity> barChartSeriesEntityList=new ArrayList<>();
        // User ids become series in first-seen order.
        Map<Object, List<BarChartReportEntity>> groupedList=barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId,LinkedHashMap::new,Collectors.toList()));
        // Slot counts follow the labels prepared here.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(reportRequest,headersResourceBundle,groupedList);



        // Non-calendar date types first; types 5, 6 and 7 use calendar months in the final else.
        if (reportRequest.getDateType()!=7 && reportRequest.getDateType()!=6 && reportRequest.getDateType()!=5) {
            // Year order only when the span exceeds 527041 and monthDate is not 12. Example: a raw
            // 800000 with monthDate 26 qualifies.
            if (minuteDate > (1440 * 366 + 1) && monthDate != 12) {
                if (minuteDate >= 1440 * 366) {
                    //year bar
                    for (int i = 0; i < groupedList.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // Fresh slot list per person.
                        ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // -1 is deferred to the Other series.
                        if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                            barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                            for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                                // A null SMS value leaves its slot alone.
                                if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms() != null) {
                                    // Year order indexes directly; the SMS value is rounded
                                    // through Formatter and parsed with Double.valueOf.
                                    columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(columnDataArray);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }
                    // Year-order Other series, added after all named persons.
                    if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int k = 0; k < groupedList.get(-1).size(); k++) {

                            if (groupedList.get(-1).get(k).getDomesticSms() != null) {
                                // -1 rows fill their own year slots.
                                columnDataArray.set(groupedList.get(-1).get(k).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(-1).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        // Other label from the bundle.
                        barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(columnDataArray);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
            } else {
                //bar by month order
                for (int i = 0; i < groupedList.keySet().size(); i++) {
                    // Month-order pass for the remaining non-calendar requests.
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                        barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                        for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                            if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms() != null) {
                                // Month order is the zero-based slot.
                                columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(columnDataArray);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
                // Month-order Other series.
                if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int k = 0; k < groupedList.get(-1).size(); k++) {

                        if (groupedList.get(-1).get(k).getDomesticSms() != null) {
                            // Duplicate month orders under -1 keep the last value.
                            columnDataArray.set(groupedList.get(-1).get(k).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(-1).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(columnDataArray);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
        }else {
            //month bar
            for (int i = 0; i < groupedList.keySet().size(); i++) {
                // Calendar-month pass for date types 5, 6 and 7.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserId()!=-1) {
                    barChartSeriesEntity.setName(groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName());
                    for (int k = 0; k < groupedList.get(groupedList.keySet().toArray()[i]).size(); k++) {

                        if (groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms() != null) {
                            // Month 11 writes slot 10.
                            columnDataArray.set(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(groupedList.keySet().toArray()[i]).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(columnDataArray);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
            // Calendar-month Other series.
            if (groupedList.keySet().stream().anyMatch(u -> (u.equals(-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> columnDataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int k = 0; k < groupedList.get(-1).size(); k++) {

                    if (groupedList.get(-1).get(k).getDomesticSms() != null) {
                        // -1 rows use month minus one.
                        columnDataArray.set(groupedList.get(-1).get(k).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedList.get(-1).get(k).getDomesticSms(), reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(headersResourceBundle.getString("Other"));
                barChartSeriesEntity.setData(columnDataArray);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        }

        // Titles use the fixed key bill_detail_person_header_domestic_sms.
        BarReportResponse barReportResponse = BarReportResponse.<BarChartSeriesEntity>builder().categories(columnLabelArray).reportTitle(headersResourceBundle.getString("bill_detail_person_header_domestic_sms")).yAxisTitle(headersResourceBundle.getString("bill_detail_person_header_domestic_sms")).series(barChartSeriesEntityList).build();
        return barReportResponse;
    }

    /**
     * Charts domestic internet values per person. The value goes to Formatter directly, and the
     * title comes from a fixed bundle key.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest billListReportRequest, User loginUser) {
        // The bundle for the user's locale string drives the labels, Other and the title.
        ResourceBundle rsBundle = ResourceBundle.getBundle("messages", new Locale(loginUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // day holds the span plus one; it is compared with 527041L below. Example: a raw 300000
        // gives 300001, which is month order.
        Long day = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // count holds the month difference; 12 keeps month order.
        int count = dateTimeUtility.getMonthDiff(billListReportRequest);
        // One repository call for the chart.
        List<BarChartReportEntity> reportDataList = billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesList = new ArrayList<>();
        // The explicit collector type changes nothing at runtime; groups follow first-seen user id
        // order.
        Map<Object, List<BarChartReportEntity>> groupList =
                reportDataList.stream().collect(Collectors.groupingBy((BarChartReportEntity::getUserId), LinkedHashMap::new, Collectors.<BarChartReportEntity>toList()));
        // The label count sets every slot list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, rsBundle, groupList);
        // Calendar-month indexing for date types 5, 6 and 7.
        if (billListReportRequest.getDateType() == 7
                || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5) {
            // k walks user keys in insertion order.
            for (int k = 0; k < groupList.keySet().size(); k++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                // New slots per person.
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // intValue unboxes the id before the -1 comparison; a null id would already have
                // failed in groupingBy.
                if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                    barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                    for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                        // A null internet value leaves the slot unchanged.
                        if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet() != null) {
                            // Month 3 writes slot 2; the value is rounded to the requested digits
                            // and parsed back into a Double.
                            columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
            // Other is built only if a -1 key exists.
            if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                    if (groupList.get(-1).get(rowIndex).getDomesticInternet() != null) {
                        // -1 rows placed by month minus one.
                        columnData.set(groupList.get(-1).get(rowIndex).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(groupList.get(-1).get(rowIndex).getDomesticInternet(),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }

                barChartSeries.setStack("1");
                // The bundle's Other entry names the series.
                barChartSeries.setName(rsBundle.getString("Other"));
                barChartSeries.setData(columnData);
                barChartSeriesList.add(barChartSeries);
            }
        } else if (day > 527041L && count != 12) {
            // long ranges are charted by year order
            if (day >= 527040L) {
                // Entered for spans beyond 527041 with count other than 12.
                for (int k = 0; k < groupList.keySet().size(); k++) {
                    BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                    barChartSeries.setStack("1");
                    ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // -1 is left for the Other block.
                    if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                        barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                        for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                            if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet() != null) {
                                // Year order indexes directly.
                                columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeries.setData(columnData);
                        barChartSeriesList.add(barChartSeries);
                    }
                }
                // Year-order Other series, appended last.
                if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                    BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                    ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                        if (groupList.get(-1).get(rowIndex).getDomesticInternet() != null) {
                            // -1 rows fill their year slots.
                            columnData.set(groupList.get(-1).get(rowIndex).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupList.get(-1).get(rowIndex).getDomesticInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeries.setStack("1");
                    barChartSeries.setName(rsBundle.getString("Other"));
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
        } else {
            // Month-order branch for spans up to 527041 or a count of 12.
            for (int k = 0; k < groupList.keySet().size(); k++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                    barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                    for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                        if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet() != null) {
                            // Month order is used as the zero-based slot.
                            columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
            // Month-order Other series.
            if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                    if (groupList.get(-1).get(rowIndex).getDomesticInternet() != null) {
                        // Duplicate month orders under -1 keep the last value.
                        columnData.set(groupList.get(-1).get(rowIndex).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(groupList.get(-1).get(rowIndex).getDomesticInternet(),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeries.setStack("1");
                barChartSeries.setName(rsBundle.getString("Other"));
                barChartSeries.setData(columnData);
                barChartSeriesList.add(barChartSeries);
            }
        }
        // Titles use the fixed key bill_detail_person_header_domestic_internet.
        return BarReportResponse.builder().
                categories(columnLabelArray)
                .reportTitle(rsBundle.getString("bill_detail_person_header_domestic_internet"))
                .yAxisTitle(rsBundle.getString("bill_detail_person_header_domestic_internet"))
                .series(barChartSeriesList).build();
    }

    /**
     * Charts roaming call values per person, converting each through
     * DateTimeUtility.convertTimeToMinutes with the request before rounding; the title comes from
     * a fixed bundle key.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest billListReportRequest, User loginUser) {
        // Locale-specific messages for labels, Other and the title.
        ResourceBundle rsBundle = ResourceBundle.getBundle("messages", new Locale(loginUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // day is the span plus one. Example: a raw 527041 gives 527042, which is year order unless
        // count is 12.
        Long day = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // count is the month difference; only 12 changes the branch.
        int count = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Rows for every person in one call.
        List<BarChartReportEntity> reportDataList = billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesList = new ArrayList<>();
        // Series order follows the first appearance of each user id.
        Map<Object, List<BarChartReportEntity>> groupList =
                reportDataList.stream().collect(Collectors.groupingBy((BarChartReportEntity::getUserId), LinkedHashMap::new, Collectors.<BarChartReportEntity>toList()));
        // Label count sizes every slot list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, rsBundle, groupList);
        // Calendar months for date types 5, 6 and 7.
        if (billListReportRequest.getDateType() == 7
                || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5) {
            for (int k = 0; k < groupList.keySet().size(); k++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                // Fresh slot list per person.
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The unboxed id is compared with -1; those rows go to Other.
                if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                    barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                    for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                        // A null roaming call value is never converted and leaves its slot as it
                        // was.
                        if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall() != null) {
                            // Month 1 writes slot 0; the converted value is rounded through
                            // Formatter and parsed back into a Double.
                            columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall(),
                                                    billListReportRequest),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
            // One Other series when any -1 rows exist.
            if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                    if (groupList.get(-1).get(rowIndex).getRoamingCall() != null) {
                        // -1 rows converted and placed by month minus one.
                        columnData.set(groupList.get(-1).get(rowIndex).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        DateTimeUtility.convertTimeToMinutes(groupList.get(-1).get(rowIndex).getRoamingCall(),
                                                billListReportRequest),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }

                barChartSeries.setStack("1");
                // Other label from the bundle.
                barChartSeries.setName(rsBundle.getString("Other"));
                barChartSeries.setData(columnData);
                barChartSeriesList.add(barChartSeries);
            }
        } else if (day > 527041L && count != 12) {
            // long ranges are charted by year order
            if (day >= 527040L) {
                // Year-order branch: span beyond 527041 and count not 12.
                for (int k = 0; k < groupList.keySet().size(); k++) {
                    BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                    barChartSeries.setStack("1");
                    ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                        barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                        for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                            if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall() != null) {
                                // Year order is the slot; conversion happens before rounding.
                                columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                DateTimeUtility.convertTimeToMinutes(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall(),
                                                        billListReportRequest),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeries.setData(columnData);
                        barChartSeriesList.add(barChartSeries);
                    }
                }
                // Year-order Other series.
                if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                    BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                    ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                        if (groupList.get(-1).get(rowIndex).getRoamingCall() != null) {
                            // -1 rows take their own year slot.
                            columnData.set(groupList.get(-1).get(rowIndex).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(groupList.get(-1).get(rowIndex).getRoamingCall(),
                                                    billListReportRequest),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeries.setStack("1");
                    barChartSeries.setName(rsBundle.getString("Other"));
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
        } else {
            // Month-order branch for spans up to 527041 or count 12.
            for (int k = 0; k < groupList.keySet().size(); k++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                    barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                    for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                        if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall() != null) {
                            // Month order is the zero-based slot.
                            columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall(),
                                                    billListReportRequest),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
            // Month-order Other series, added last.
            if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                    if (groupList.get(-1).get(rowIndex).getRoamingCall() != null) {
                        // Duplicate month orders under -1 keep the last converted value.
                        columnData.set(groupList.get(-1).get(rowIndex).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        DateTimeUtility.convertTimeToMinutes(groupList.get(-1).get(rowIndex).getRoamingCall(),
                                                billListReportRequest),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeries.setStack("1");
                barChartSeries.setName(rsBundle.getString("Other"));
                barChartSeries.setData(columnData);
                barChartSeriesList.add(barChartSeries);
            }
        }
        // Titles use the fixed key bill_detail_person_header_roaming_call.
        return BarReportResponse.builder().
                categories(columnLabelArray)
                .reportTitle(rsBundle.getString("bill_detail_person_header_roaming_call"))
                .yAxisTitle(rsBundle.getString("bill_detail_person_header_roaming_call"))
                .series(barChartSeriesList).build();
    }

    /**
     * Charts roaming SMS values per person, handing each value straight to Formatter. The negated
     * test sends date types 5, 6 and 7 to the final else.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest request, User user) {
        // Messages bundle for the user's locale string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one as a Long. Example: a raw 527039 gives 527040, which is month order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // 12 keeps month order however long the span is.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // One repository call feeds every series.
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered groups of rows per user id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        // Labels first; their count sizes every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Everything except date types 5, 6 and 7 enters this block.
        if (!(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            // 366 × 24 × 60 + 1 is 527041, the same boundary the other methods write as a literal;
            // a monthDiff of 12 skips year order.
            if (minDiff > 366 * 24 * 60 + 1 && monthDiff != 12) {
                if (minDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // New slot list per person.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // -1 rows are merged into Other after the loop.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A null roaming SMS value leaves the slot unchanged.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                    // Year order indexes directly; the value is rounded to the
                                    // requested digits and parsed back into a Double.
                                    data.set(
                                            entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i])
                                                    .get(j)
                                                    .getYearOrder(),
                                            Double.valueOf(
                                                    Formatter.formatFloatingPoint(
                                                            entityListGrouped
                                                                    .get(entityListGrouped
                                                                            .keySet()
                                                                            .toArray()[i])
                                                                    .get(j)
                                                                    .getRoamingSms(),
                                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Year-order Other series.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                                // -1 rows fill their year slots.
                                data.set(
                                        entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped
                                                                .get(-1)
                                                                .get(j)
                                                                .getRoamingSms(),
                                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        // Other label from the bundle.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order pass for non-calendar spans up to 527041 or a monthDiff of 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                // Month order is the zero-based slot.
                                data.set(
                                        entityListGrouped.get(
                                                entityListGrouped.keySet().toArray()[i])
                                                .get(j)
                                                .getMonthOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped
                                                                .get(entityListGrouped
                                                                        .keySet()
                                                                        .toArray()[i])
                                                                .get(j)
                                                                .getRoamingSms(),
                                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order Other series.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                            // Duplicate month orders under -1 keep the last value.
                            data.set(
                                    entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped
                                                            .get(-1)
                                                            .get(j)
                                                            .getRoamingSms(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Calendar-month pass for date types 5, 6 and 7.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // The month is narrowed with shortValue, then reduced by one; month 12
                            // writes slot 11.
                            data.set(
                                    entityListGrouped.get(
                                            entityListGrouped.keySet().toArray()[i])
                                            .get(j)
                                            .getMonth().shortValue() - 1,
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped
                                                            .get(entityListGrouped
                                                                    .keySet()
                                                                    .toArray()[i])
                                                            .get(j)
                                                            .getRoamingSms(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Calendar-month Other series, appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                        // -1 rows use month minus one.
                        data.set(
                                entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get(-1).get(j).getRoamingSms(),
                                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Titles use the fixed key bill_detail_person_header_roaming_sms.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_roaming_sms"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_roaming_sms"))
                .series(series)
                .build();
    }

    /**
     * Charts roaming internet values per person. Its branches match getRoamingSmsBar except for
     * the getter and the title key.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest request, User user) {
        // Locale-specific bundle for labels, Other and the title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Inclusive span. Example: a raw 1051200 gives 1051201, which is year order unless
        // monthDiff is 12.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // monthDiff of 12 forces month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // One call returns every row this chart uses.
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // First-seen user id order becomes series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        // Slot lists are sized from these labels.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Non-calendar date types enter here; 5, 6 and 7 go to the final else.
        if (!(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)) {
            // Year order needs a span beyond 527041 and a monthDiff other than 12.
            if (minDiff > 366 * 24 * 60 + 1 && monthDiff != 12) {
                if (minDiff >= 366 * 24 * 60) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Fresh slots per person.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // -1 is deferred to Other.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // A null roaming internet value leaves the slot alone.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                    // Year order is the slot index; the value is rounded through
                                    // Formatter.
                                    data.set(
                                            entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i])
                                                    .get(j)
                                                    .getYearOrder(),
                                            Double.valueOf(
                                                    Formatter.formatFloatingPoint(
                                                            entityListGrouped
                                                                    .get(entityListGrouped
                                                                            .keySet()
                                                                            .toArray()[i])
                                                                    .get(j)
                                                                    .getRoamingInternet(),
                                                            request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Year-order Other series.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                                // -1 rows placed by year order.
                                data.set(
                                        entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped
                                                                .get(-1)
                                                                .get(j)
                                                                .getRoamingInternet(),
                                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order pass.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                // Month order indexes directly.
                                data.set(
                                        entityListGrouped.get(
                                                entityListGrouped.keySet().toArray()[i])
                                                .get(j)
                                                .getMonthOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped
                                                                .get(entityListGrouped
                                                                        .keySet()
                                                                        .toArray()[i])
                                                                .get(j)
                                                                .getRoamingInternet(),
                                                        request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order Other series.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                            // Duplicate month orders under -1 keep the last value.
                            data.set(
                                    entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped
                                                            .get(-1)
                                                            .get(j)
                                                            .getRoamingInternet(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Calendar-month pass for date types 5, 6 and 7.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // shortValue, then minus one: month 5 writes slot 4.
                            data.set(
                                    entityListGrouped.get(
                                            entityListGrouped.keySet().toArray()[i])
                                            .get(j)
                                            .getMonth().shortValue() - 1,
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped
                                                            .get(entityListGrouped
                                                                    .keySet()
                                                                    .toArray()[i])
                                                            .get(j)
                                                            .getRoamingInternet(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Calendar-month Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                        // -1 rows use month minus one.
                        data.set(
                                entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get(-1).get(j).getRoamingInternet(),
                                                request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Titles use the fixed key bill_detail_person_header_roaming_internet.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_roaming_internet"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_roaming_internet"))
                .series(series)
                .build();
    }

    /**
     * Charts abroad call values per person, converting each through
     * DateTimeUtility.convertTimeToMinutes with the request before rounding; the title comes from
     * a fixed bundle key.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User user){
        // The labels bundle for the user's locale string.
        ResourceBundle labelsBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // rawMinDiffs is the span plus one. Example: a raw 527041 gives 527042, which is year
        // order unless monthDiffs is 12.
        Long rawMinDiffs = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // monthDiffs of 12 keeps month order.
        int monthDiffs = dateTimeUtility.getMonthDiff(request);

        // One fetch; every series comes from these rows.
        List<BarChartReportEntity> barReportEntities = this.billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<>();
        // Groups by user id in first-seen order; each group holds at least one row.
        Map<Object, List<BarChartReportEntity>> personListGrouped = barReportEntities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // Label count sizes each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, labelsBundle, personListGrouped);

        // Calendar months for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Fresh slot list per person.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The unboxed id is compared with -1; those rows become Other.
                if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                    barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null abroad call value is never converted and leaves its slot
                        // unchanged.
                        if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Month 7 writes slot 6; the converted value is rounded and parsed
                            // back into a Double.
                            data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
            // Other only when a -1 key exists.
            if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                    if (personListGrouped.get(-1).get(j).getAbroadCall() != null) {
                        // -1 rows converted and placed by month minus one.
                        data.set(personListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(-1).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Other label from the bundle.
                barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                seriesEntities.add(barChartSeriesEntity);
            }
        // 527040 is the number of minutes in 366 days
        } else if (rawMinDiffs > 527041L && !(monthDiffs == 12)) {
            // Entered only for spans beyond 527041 with monthDiffs other than 12.
            if (rawMinDiffs >= 527040L) {
                for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                        barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                // Year order is the slot; conversion comes before rounding.
                                data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        seriesEntities.add(barChartSeriesEntity);
                    }
                }
                // Year-order Other series, appended last.
                if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                        if (personListGrouped.get(-1).get(j).getAbroadCall() != null) {
                            // -1 rows fill their year slots.
                            data.set(personListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(-1).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
        } else {
            // Month-order branch for the remaining non-calendar requests.
            for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                    barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Month order is the zero-based slot.
                            data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
            // Month-order Other series.
            if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                    if (personListGrouped.get(-1).get(j).getAbroadCall() != null) {
                        // Duplicate month orders under -1 keep the last converted value.
                        data.set(personListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(-1).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                seriesEntities.add(barChartSeriesEntity);
            }
        }
        // Titles use the fixed key bill_detail_person_header_abroad_call.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(labelsBundle.getString("bill_detail_person_header_abroad_call"))
                .yAxisTitle(labelsBundle.getString("bill_detail_person_header_abroad_call"))
                .series(seriesEntities).build();
    }

    /**
     * Charts abroad SMS values per person, handing each value straight to Formatter without
     * conversion, unlike getAbroadCallBar.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User user){
        // The labels bundle for the user's locale string.
        ResourceBundle labelsBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Inclusive span. Example: a raw 400000 gives 400001, which is month order.
        Long rawMinDiffs = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // monthDiffs of 12 forces month order.
        int monthDiffs = dateTimeUtility.getMonthDiff(request);

        // One fetch for the chart.
        List<BarChartReportEntity> barReportEntities = this.billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<>();
        // Insertion-ordered grouping by user id.
        Map<Object, List<BarChartReportEntity>> personListGrouped = barReportEntities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // Labels are prepared before the slot lists that depend on their count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, labelsBundle, personListGrouped);

        // Calendar-month indexing for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // New slots per person.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 is handled after the loop.
                if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                    barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null abroad SMS value leaves its slot unchanged.
                        if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Month 10 writes slot 9; the value is rounded to the requested digits
                            // and parsed back into a Double.
                            data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
            // One Other series for all -1 rows.
            if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                    if (personListGrouped.get(-1).get(j).getAbroadSms() != null) {
                        // -1 rows use month minus one.
                        data.set(personListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(-1).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Other label from the bundle.
                barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                seriesEntities.add(barChartSeriesEntity);
            }
        // 527040 is the number of minutes in 366 days
        } else if (rawMinDiffs > 527041L && !(monthDiffs == 12)) {
            // Year-order branch for spans beyond 527041 with monthDiffs not 12.
            if (rawMinDiffs >= 527040L) {
                for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                        barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                // Year order is the slot index.
                                data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        seriesEntities.add(barChartSeriesEntity);
                    }
                }
                // Year-order Other series.
                if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                        if (personListGrouped.get(-1).get(j).getAbroadSms() != null) {
                            // -1 rows placed by year order.
                            data.set(personListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(-1).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
        } else {
            // Month-order branch.
            for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                    barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Month order indexes directly.
                            data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
            // Month-order Other series.
            if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                    if (personListGrouped.get(-1).get(j).getAbroadSms() != null) {
                        // Duplicate month orders under -1 keep the last value.
                        data.set(personListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(-1).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                seriesEntities.add(barChartSeriesEntity);
            }
        }
        // Titles use the fixed key bill_detail_person_header_abroad_sms.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(labelsBundle.getString("bill_detail_person_header_abroad_sms"))
                .yAxisTitle(labelsBundle.getString("bill_detail_person_header_abroad_sms"))
                .series(seriesEntities).build();
    }

    /**
     * Charts item cost per person. The cost is converted with toString before formatting, and the
     * title uses the chart-title key rather than a header key.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user){

        // Messages bundle for the user's locale string.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The month difference is taken before the span here; the two calls are independent, so
        // the order does not matter.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one. Example: a raw 527041 gives 527042, which exceeds 366 × 24 × 60 + 1.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) +1L;
        // One repository call feeds every series.
        List<BarChartReportEntity> barChartReportEntityList = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();

        // The lambda does the same as a method reference: groups by user id in first-seen order.
        Map<Object, List<BarChartReportEntity>> barChartReportEntityListGrouped = barChartReportEntityList.stream()
                .collect(Collectors.groupingBy(barChartReportEntity -> barChartReportEntity.getUserId(),
                        LinkedHashMap::new,
                        Collectors.toList()));

        // columnLabesl holds the labels; its size fixes every data list.
        ArrayList<String> columnLabesl = barChartUtility.prepareLabelList(request, resourceBundle, barChartReportEntityListGrouped);


        // Calendar-month indexing for date types 5, 6 and 7.
        if(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5){
             for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Fresh slots per person.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                // Negated equality: true for every user id except -1.
                if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                    /** setting nameColumn */
                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                        // A null item cost leaves the slot unchanged.
                        if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            /** setting the amountColumns  */
                            data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            /** add "other" group */
            if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                // Other is created only when a -1 key exists.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Its slots start from the same fillWithZeros values as the named series.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                    // -1 rows with a cost write month minus one; month 2 writes slot 1.
                    if(barChartReportEntityListGrouped.get(-1).get(j).getItemCost() != null) {
                        /** setting the amountColumns  */
                        data.set(barChartReportEntityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Other label from the bundle.
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }else{
            /** a gap of more than a leap year in minutes, unless it spans twelve months, is mapped by years, otherwise by months */
            if((minDiff > 366 * 24 * 60 + 1) && monthDiff != 12){
                // Entered only when the span exceeds 527041 and monthDiff is not 12; year order
                // then chooses the slot.
                if(minDiff >= 366 * 24 * 60){
                    for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // New slot list per person.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                        // Skips -1 for the Other block.
                        if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                            /** setting nameColumn */
                            barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                                // A null cost leaves the year slot alone.
                                if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                    /** setting the amountColumns  */
                                    data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                        }
                    }
                    /** add "other" group */
                    if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                        // Year-order Other series.
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                        for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                            // -1 rows fill their year slots.
                            if(barChartReportEntityListGrouped.get(-1).get(j).getItemCost() != null) {
                                /** setting the amountColumns  */
                                data.set(barChartReportEntityListGrouped.get(-1).get(j).getYearOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }
                }
            }else{
                // Month-order pass for spans up to 527041 or a monthDiff of 12.
                for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                    // -1 is deferred to Other.
                    if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                    /**
                     * setting nameColumn
                     */
                        barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                            // A null cost leaves the month-order slot alone.
                            if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            /**
                             * setting the amountColumns
                             */
                                data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }

                }
                /** add "other" group */
                if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                    // Month-order Other series, added last.
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                    for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                        // Duplicate month orders under -1 keep the last value.
                        if(barChartReportEntityListGrouped.get(-1).get(j).getItemCost() != null) {
                            /** setting the amountColumns  */
                            data.set(barChartReportEntityListGrouped.get(-1).get(j).getMonthOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint()))));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        // Titles use the key bill_detail_person_chart_title_item_cost.
        return BarReportResponse.builder()
                .categories(columnLabesl)
                .reportTitle(resourceBundle.getString("bill_detail_person_chart_title_item_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_person_chart_title_item_cost"))
                .series(barChartSeriesEntityArrayList)
                .build();
    }

    /**
     * Charts the discounted item cost per person. It reads getItemDiscountedCost and otherwise
     * builds its result in the same way as getItemBillCost.
     */
    public BarReportResponse getBillItemDiscountedCostBar(BillListReportRequest request, User user){

        // Messages bundle for the user's locale string.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Only a month difference of exactly 12 affects the branch choice.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one. Example: a raw 1440 gives 1441, which is month order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) +1L;
        // All rows for the request.
        List<BarChartReportEntity> barChartReportEntityList = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();

        // First-seen grouping by user id.
        Map<Object, List<BarChartReportEntity>> barChartReportEntityListGrouped = barChartReportEntityList.stream()
                .collect(Collectors.groupingBy(barChartReportEntity -> barChartReportEntity.getUserId(),
                        LinkedHashMap::new,
                        Collectors.toList()));

        // The label count sizes every data list below.
        ArrayList<String> columnLabesl = barChartUtility.prepareLabelList(request, resourceBundle, barChartReportEntityListGrouped);


        // Calendar months for date types 5, 6 and 7.
        if(request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5){
             for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // New slots per person.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                // True for every id except -1.
                if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                    /**
                     * setting nameColumn
                     */
                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                        // A null discounted cost leaves the slot alone.
                        if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            /**
                             * setting the amountColumns
                             */
                            data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
            /** add "other" group */
            if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                // Other is built only if a -1 key exists.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                    // -1 rows use month minus one; month 12 writes slot 11.
                    if(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null) {
                        /** setting the amountColumns  */
                        data.set(barChartReportEntityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Other label from the bundle.
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }else{
            // Year order when the span exceeds 366 × 24 × 60 + 1 (527041) and monthDiff is not 12.
            if((minDiff > 366 * 24 * 60 + 1) && monthDiff != 12){
                if(minDiff >= 366 * 24 * 60){
                    for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // Fresh slot list per person.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                        // -1 is deferred to Other.
                        if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                            /**
                             * setting nameColumn
                             */
                            barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                                // A null discounted cost leaves the year slot alone.
                                if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                                    /**
                                     * setting the amountColumns
                                     */
                                    data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                                }
                            }
                            barChartSeriesEntity.setData(data);
                            barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                        }
                    }
                    /** add "other" group */
                    if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                        // Year-order Other series.
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                        for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                            // -1 rows fill their year slots.
                            if(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null) {
                                /** setting the amountColumns  */
                                data.set(barChartReportEntityListGrouped.get(-1).get(j).getYearOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }
                }
            }else{
                // Month-order pass.
                for (int i = 0; i < barChartReportEntityListGrouped.keySet().size();  i++){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                    // Skips -1.
                    if(!(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserId()  == -1)) {
                    /**
                     * setting nameColumn
                     */
                        barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        for(int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++){
                            // A null cost leaves the month-order slot alone.
                            if(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            /**
                             * setting the amountColumns
                             */
                                data.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }

                }
                /** add "other" group */
                if(barChartReportEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                    // Month-order Other series.
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabesl.size());

                    for(int j = 0; j < barChartReportEntityListGrouped.get(-1).size(); j++){
                        // Duplicate month orders under -1 keep the last value.
                        if(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null) {
                            /** setting the amountColumns  */
                            data.set(barChartReportEntityListGrouped.get(-1).get(j).getMonthOrder(), (Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), request.getDigitsAfterFloatPoint()))));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        // Titles use the key bill_detail_person_header_item_discounted_cost.
        return BarReportResponse.builder()
                .categories(columnLabesl)
                .reportTitle(resourceBundle.getString("bill_detail_person_header_item_discounted_cost"))
                .yAxisTitle(resourceBundle.getString("bill_detail_person_header_item_discounted_cost"))
                .series(barChartSeriesEntityArrayList)
                .build();
    }

	/**
	 * Charts per person the value read from getCalculatedCost, titled with the discounted cost
	 * header. The if statements without braces guard only the data.set that follows them.
	 */
	public BarReportResponse getDiscountedCostBar(BillListReportRequest request, User user) {
		// Messages bundle for the user's locale string.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// Month difference; 12 keeps month order.
		int monthDiff = dateTimeUtility.getMonthDiff(request);
		// final span plus one. Example: a raw 527045 gives 527046, which is year order unless
		// monthDiff is 12.
		final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		// One repository call for the chart.
		List<BarChartReportEntity> entities =
				billDetailPersonBarReportRepository.getPersonBar(request);
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

		// Insertion-ordered grouping by user id.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

		// Label count sizes every data list.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

		// Calendar-month indexing for date types 5, 6 and 7.
		if (request.getDateType() == 7 || request.getDateType() == 6 || request.
				getDateType() == 5) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				// New slots per person.
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// -1 is deferred to Other.
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
					for (int j = 0;
					     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Only non-null calculated costs are written; month 4 writes slot 3.
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setData(data);
					series.add(entity);
				}
			}
			// Other only if a -1 key exists.
			if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
					// -1 rows use month minus one.
					if (entityListGrouped.get(-1).get(j).getCalculatedCost() != null)
						data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
								Double.valueOf(Formatter.formatFloatingPoint(
										entityListGrouped.get(-1).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
				}
				entity.setStack("1");
				// Other label from the bundle.
				entity.setName(bundle.getString("Other"));
				entity.setData(data);
				series.add(entity);
			}
		} else if ((minDiff > 527041L) && (monthDiff != 12)) {
			// Entered only for spans beyond 527041 with monthDiff not 12.
			if (minDiff >= 527040L) {
				for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
					BarChartSeriesEntity entity = new BarChartSeriesEntity();
					entity.setStack("1");
					// Fresh slots per person.
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
						entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
						for (int j = 0;
						     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
							// Year order is the slot index.
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
										Double.valueOf(Formatter.formatFloatingPoint(
												entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
						}
						entity.setData(data);
						series.add(entity);
					}
				}
				// Year-order Other series.
				if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
					BarChartSeriesEntity entity = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
						// -1 rows fill their year slots.
						if (entityListGrouped.get(-1).get(j).getCalculatedCost() != null)
							data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(-1).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setStack("1");
					entity.setName(bundle.getString("Other"));
					entity.setData(data);
					series.add(entity);
				}
			}
		} else {
			// Month-order branch.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
					for (int j = 0;
					     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Month order indexes directly.
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setData(data);
					series.add(entity);
				}
			}
			// Month-order Other series, appended last.
			if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
					// Duplicate month orders under -1 keep the last value.
					if (entityListGrouped.get(-1).get(j).getCalculatedCost() != null)
						data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(
										entityListGrouped.get(-1).get(j).getCalculatedCost().toString(), request.getDigitsAfterFloatPoint())));
				}
				entity.setStack("1");
				entity.setName(bundle.getString("Other"));
				entity.setData(data);
				series.add(entity);
			}
		}
		// Titles use the key bill_detail_person_header_discounted_cost.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(bundle.getString("bill_detail_person_header_discounted_cost"))
				.yAxisTitle(bundle.getString("bill_detail_person_header_discounted_cost"))
				.series(series)
				.build();
	}

	/**
	 * Charts the calculated difference per person; negative values pass through Formatter and
	 * Double.valueOf like any other. Apart from the getter and title key, it is built like
	 * getDiscountedCostBar.
	 */
	public BarReportResponse getCalculatedDiffBar(BillListReportRequest request, User user) {
		// Messages bundle for the user's locale string.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// Only 12 changes the branch choice.
		int monthDiff = dateTimeUtility.getMonthDiff(request);
		// Span plus one. Example: a raw 527040 gives 527041, which is month order.
		final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		// One fetch for the chart.
		List<BarChartReportEntity> entities =
				billDetailPersonBarReportRepository.getPersonBar(request);
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

		// First-seen grouping by user id.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

		// Labels decide the slot count.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

		// Calendar-month indexing for date types 5, 6 and 7.
		if (request.getDateType() == 7 || request.getDateType() == 6 || request.
				getDateType() == 5) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				// New slots per person.
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// -1 rows go to Other.
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
					for (int j = 0;
					     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// A null difference leaves its slot alone; month 9 writes slot 8.
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setData(data);
					series.add(entity);
				}
			}
			// One Other series for the -1 rows.
			if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
					// -1 rows use month minus one.
					if (entityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
						data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
								Double.valueOf(Formatter.formatFloatingPoint(
										entityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
				}
				entity.setStack("1");
				// Other label from the bundle.
				entity.setName(bundle.getString("Other"));
				entity.setData(data);
				series.add(entity);
			}
		} else if ((minDiff > 527041L) && (monthDiff != 12)) {
			// Entered only for spans beyond 527041 with monthDiff not 12.
			if (minDiff >= 527040L) {
				for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
					BarChartSeriesEntity entity = new BarChartSeriesEntity();
					entity.setStack("1");
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
						entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
						for (int j = 0;
						     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
							// Year order indexes directly.
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
										Double.valueOf(Formatter.formatFloatingPoint(
												entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
						}
						entity.setData(data);
						series.add(entity);
					}
				}
				// Year-order Other series.
				if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
					BarChartSeriesEntity entity = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
						// -1 rows fill their year slots.
						if (entityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
							data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setStack("1");
					entity.setName(bundle.getString("Other"));
					entity.setData(data);
					series.add(entity);
				}
			}
		} else {
			// Month-order branch.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
					for (int j = 0;
					     j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Month order is the zero-based slot.
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
					}
					entity.setData(data);
					series.add(entity);
				}
			}
			// Month-order Other series.
			if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
					// Duplicate month orders under -1 keep the last value.
					if (entityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
						data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(
										entityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), request.getDigitsAfterFloatPoint())));
				}
				entity.setStack("1");
				entity.setName(bundle.getString("Other"));
				entity.setData(data);
				series.add(entity);
			}
		}
		// Titles use the key bill_detail_person_header_diff.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(bundle.getString("bill_detail_person_header_diff"))
				.yAxisTitle(bundle.getString("bill_detail_person_header_diff"))
				.series(series)
				.build();
	}

    /**
     * Charts the data limit per person, with the value converted by toString before formatting and
     * the title from a fixed bundle key.
     */
    public BarReportResponse getDataLimitBar(BillListReportRequest request, User user) {
        // Messages bundle for the user's locale string.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A month difference of 12 keeps month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one. Example: a raw 700000 gives 700001, which is year order unless monthDiff
        // is 12.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // One fetch for the chart.
        List<BarChartReportEntity> reportEntityList = billDetailPersonBarReportRepository.getPersonBar(request);

        // Series collected in the order they are built; Other comes last in every branch.
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();
        // First-seen grouping by user id; a null id makes groupingBy throw.
        Map<Object, List<BarChartReportEntity>> entityListGroupByUserId = reportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        //prepare categories with the Collectors.groupingBy list
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGroupByUserId);

        //series prepare
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // Calendar-month pass for date types 5, 6 and 7.
            for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 is deferred to Other.
                if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                        // A null data limit leaves its slot alone.
                        if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                            // Month 6 writes slot 5; the limit is rounded and parsed back into a
                            // Double.
                            dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
            // Other only when a -1 key exists.
            if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                    if (entityListGroupByUserId.get(-1).get(j).getDataLimit() != null) {
                        // -1 rows use month minus one.
                        dataList.set(entityListGroupByUserId.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Other label from the bundle.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (minDiff <= 527041L || monthDiff == 12) {
            // Month-order branch for spans up to 527041 or a monthDiff of 12.
            for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                        if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                            // Month order is the slot index.
                            dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
            // Month-order Other series.
            if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                    if (entityListGroupByUserId.get(-1).get(j).getDataLimit() != null) {
                        // Duplicate month orders under -1 keep the last value.
                        dataList.set(entityListGroupByUserId.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else {
            // Runs when the span exceeds 527041 and monthDiff is not 12, since the earlier branch
            // took every other case.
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
                                // Year order indexes directly.
                                dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(dataList);
                        seriesEntityList.add(barChartSeriesEntity);
                    }
                }
                // Year-order Other series.
                if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    //create DataList which will be filled with zeros
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                        if (entityListGroupByUserId.get(-1).get(j).getDataLimit() != null) {
                            // -1 rows fill their year slots.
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

        // Titles use the key bill_detail_person_header_data_limit.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_person_header_data_limit"))
                .yAxisTitle(messages.getString("bill_detail_person_header_data_limit"))
                .series(seriesEntityList)
                .build();
    }

    /**
     * Charts the voice limit per person; apart from the getter and title key, it is built like
     * getDataLimitBar.
     */
    public BarReportResponse getVoiceLimitBar(BillListReportRequest request, User user) {
        // Messages bundle for the user's locale string.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A month difference of 12 keeps month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one. Example: a raw 10080 gives 10081, which is month order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // One repository call for every series.
        List<BarChartReportEntity> reportEntityList = billDetailPersonBarReportRepository.getPersonBar(request);

        // Series in build order; Other is last.
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();
        // First-seen grouping by user id.
        Map<Object, List<BarChartReportEntity>> entityListGroupByUserId = reportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        //prepare categories with the Collectors.groupingBy list
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGroupByUserId);

        //series prepare
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // Calendar-month pass for date types 5, 6 and 7.
            for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips -1.
                if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                        // A null voice limit leaves its slot unchanged.
                        if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                            // Month 1 writes slot 0.
                            dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
            // Other only if a -1 key exists.
            if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                    if (entityListGroupByUserId.get(-1).get(j).getVoiceLimit() != null) {
                        // -1 rows use month minus one.
                        dataList.set(entityListGroupByUserId.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Other label from the bundle.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (minDiff <= 527041L || monthDiff == 12) {
            // Month-order branch.
            for (int i = 0; i < entityListGroupByUserId.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    barChartSeriesEntity.setName(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).size(); j++) {
                        if (entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                            // Month order is the zero-based slot.
                            dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesEntityList.add(barChartSeriesEntity);
                }
            }
            // Month-order Other series.
            if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                //create DataList which will be filled with zeros
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                    if (entityListGroupByUserId.get(-1).get(j).getVoiceLimit() != null) {
                        // Duplicate month orders under -1 keep the last value.
                        dataList.set(entityListGroupByUserId.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(-1).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else {
            // Reached only for spans beyond 527041 with monthDiff not 12.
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
                                // Year order indexes directly.
                                dataList.set(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGroupByUserId.get(entityListGroupByUserId.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(dataList);
                        seriesEntityList.add(barChartSeriesEntity);
                    }
                }
                // Year-order Other series.
                if (entityListGroupByUserId.keySet().stream().anyMatch(x -> x.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    //create DataList which will be filled with zeros
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGroupByUserId.get(-1).size(); j++) {
                        if (entityListGroupByUserId.get(-1).get(j).getVoiceLimit() != null) {
                            // -1 rows fill their year slots.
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

        // Titles use the key bill_detail_person_header_voice_limit.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_person_header_voice_limit"))
                .yAxisTitle(messages.getString("bill_detail_person_header_voice_limit"))
                .series(seriesEntityList)
                .build();
    }

    /**
     * Bill Detail report => days abroad report
     */
    public BarReportResponse getRoamingDaysBar(BillListReportRequest request, User user){

        // Messages bundle for the user's locale string, used for labels, Other and the title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        //if the range is longer than a year then year division else months
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A month difference of 12 keeps month order regardless of the span.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        //getting data from database
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);

        // Series in build order; Other always comes last.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // First-seen grouping by user id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        // Label count fixes every data list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month indexing for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {

            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // New slots per person.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 goes to Other.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null days-abroad value leaves the slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad() != null) {
                            // The value goes to Formatter directly; month 3 writes slot 2.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // Other only when a -1 key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDaysAbroad() != null) {
                        // -1 rows use month minus one.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Other label from the bundle.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        }
        else if (minDiff <= 527040 + 1 || monthDiff == 12) // if not yearly
        {
            // Month-order branch; 527040 + 1 is the same 527041 boundary as elsewhere.
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad() != null) {
                            // Month order is the zero-based slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Month-order Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDaysAbroad() != null) {
                        // Duplicate month orders under -1 keep the last value.
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else if(minDiff >= 527040){ //if yearly report
            // Reached only for spans beyond 527041 with monthDiff not 12.
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad() != null) {
                            // Year order indexes directly.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Year-order Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDaysAbroad() != null) {
                        // -1 rows fill their year slots.
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Titles use the key bill_detail_person_header_days_abroad.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_days_abroad"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_days_abroad"))
                .series(series)
                .build();
    }

    /**
     * Bill Detail report => with dynamic columns
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user){

        // Assigned only after the series are built, from the bill item type filter, and used for
        // both titles.
        String columnName;
        // Messages bundle for the user's locale string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        //if the range is longer than a year then year division else months
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Span plus one. Example: a raw 527041 gives 527042, which is year order unless monthDiff
        // is 12.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        //getting data from database
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        // Series in build order; Other comes last.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // The sort with its edges stripped and every hyphen removed is both the key into each
        // row's dynamic values and the alias searched below. Example: "-col_a" becomes "col_a".
        String sort = request.getSort().strip().replace("-","");
        // First-seen grouping by user id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
        // Labels fix the slot count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month indexing for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // New slots per person.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 goes to Other.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows whose dynamic values are null are skipped entirely.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The value for the sort key is written as returned, with no Formatter
                            // rounding; a key missing from that row's values writes whatever get
                            // returns for it.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // Other only when a -1 key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        // -1 rows use month minus one with the raw dynamic value.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                // Other label from the bundle.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        }
        else if (minDiff <= 527040 + 1 || monthDiff == 12) // if not yearly
        {
            // Month-order branch for spans up to 527041 or a monthDiff of 12.
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Month order is the slot; the raw dynamic value is stored.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Month-order Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        // Duplicate month orders under -1 keep the last value.
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else if(minDiff >= 527040){ //if yearly
            // Reached only for spans beyond 527041 with monthDiff not 12.
            for (int i=0; i<entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Year order is the slot index.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Year-order Other series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j=0; j<entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        // -1 rows fill their year slots.
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // The sort must be one of the filter's aliases; indexOf returns -1 otherwise, and the get
        // below then throws IndexOutOfBoundsException.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        // Aliases and names are read as parallel lists: the name at the alias's position becomes
        // the title.
        columnName = request.getBillItemTypeFilter().getNames().get(idx);

        // Both titles are the looked-up column name, not a bundle entry.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(columnName)
                .yAxisTitle(columnName)
                .series(series)
                .build();
    }

}
