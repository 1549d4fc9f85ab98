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

/**
 * Builds the bar chart reports for bill detail per person, producing the
 * category labels and the series data for the optional bar report variants.
 */
@Service
public class BillDetailPersonBarReportService {

  private BarChartUtility barChartUtility;

  private DateTimeUtility dateTimeUtility;

  private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

  /**
   * Builds one stacked series per person from optional1, plus a single "Other" series for rows
   * with userId -1. Slot positions depend on the date type and the range size.
   */
  public BarReportResponse getOptional1Bar(BillListReportRequest billListReportRequest, User senderUser) {
    // The bundle is chosen from the sender's locale string, with ResourceBundle's usual fallback
    // when no exact match exists.
    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(senderUser.getLocale()));
    boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
    // This value, minDfiff plus one, is compared with the 527041 threshold below.
    Long daysDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
    int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
    // With no rows there are no groups and no series, while the categories still come from
    // prepareLabelList.
    List<BarChartReportEntity> billDetailPersonBarReportEntityList = this.billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
    ArrayList<BarChartSeriesEntity> seriesList= new ArrayList<BarChartSeriesEntity>();
    // LinkedHashMap keeps the order in which each userId first appears in the repository rows, so
    // series order follows query order. groupingBy never creates an empty list, so get(0) on any
    // group is always safe.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = billDetailPersonBarReportEntityList.stream()
        .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
      // Labels are built before any series, because their count fixes the length of every data
      // list.
      ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped); 
    // Date types 7, 6 and 5 place data by calendar month, while the other branches use yearOrder
    // or monthOrder.
    if(billListReportRequest.getDateType() == 7 ||billListReportRequest.getDateType() == 6 ||billListReportRequest.getDateType() == 5 ){
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        // Every series, including Other, uses stack "1", so all persons are stacked together
        // within each category.
        oneSeries.setStack("1");
        // Each series gets one slot per category label, so data index i always lines up with
        // columnLabelArray index i.
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        // The -1 group is skipped here and appended after the loop, so the "Other" series always
        // comes last whatever position -1 had in the query result.
        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
          oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            // A null optional1 leaves that slot at its initial value. When two rows of one user
            // land on the same slot, the later row overwrites the earlier one, because values are
            // not summed.
            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()!=null){
              // Month is 1-based, so month 1 fills slot 0 and month 12 fills slot 11. A month
              // beyond the label count makes ArrayList.set throw IndexOutOfBoundsException.
              tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
      //other Filled As One
      if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
          if(entityListGrouped.get(-1).get(j).getOptional1()!=null){
            tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getMonth()-1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
          }
        }  
        oneSeries.setStack("1");
        // The bundle must contain an "Other" key; otherwise getString throws
        // MissingResourceException.
        oneSeries.setName(messages.getString("Other"));
        oneSeries.setData(tmpSeriesEntity);
        seriesList.add(oneSeries);
      }
    }else if(daysDiff > 527041l && monthDiff != 12){
      if(daysDiff >= 527040l){
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
          oneSeries.setStack("1");
          ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
          if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
            oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
              if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()!=null){
                // In this branch rows are placed by getYearOrder, which must be a 0-based index
                // into the labels from prepareLabelList.
                tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
              }
            }
            oneSeries.setData(tmpSeriesEntity);
            seriesList.add(oneSeries);
          }
        }
        if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
          BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
          ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
            if(entityListGrouped.get(-1).get(j).getOptional1()!=null){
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
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        oneSeries.setStack("1");
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
          oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1()!=null){
              // In this branch rows are placed by getMonthOrder, which must be a 0-based index
              // into the labels from prepareLabelList.
              tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
      //other Filled As One
      if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
          if(entityListGrouped.get(-1).get(j).getOptional1()!=null){
            tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
          }
        }  
        oneSeries.setStack("1");
        oneSeries.setName(messages.getString("Other"));
        oneSeries.setData(tmpSeriesEntity);
        seriesList.add(oneSeries);
      }
    }
    // The sort value has every "-" removed and is stripped before it is matched against the
    // placeholder names. The first matching definition supplies the title, and "Unknown" is used
    // when none matches. getSort() must not be null.
    return BarReportResponse.builder().categories(columnLabelArray)
    .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
    .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
    .series(seriesList)
    .build();
  }

  /**
   * Same as getOptional1Bar but reads optional2. Both methods must change together so the two
   * charts stay laid out alike.
   */
  public BarReportResponse getOptional2Bar(BillListReportRequest billListReportRequest, User senderUser) {
    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(senderUser.getLocale()));
    boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
    Long daysDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
    int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
    List<BarChartReportEntity> billDetailPersonBarReportEntityList = this.billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
    ArrayList<BarChartSeriesEntity> seriesList= new ArrayList<BarChartSeriesEntity>();
    Map<Object, List<BarChartReportEntity>> entityListGrouped = billDetailPersonBarReportEntityList.stream()
        .collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));
      ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped); 
    if(billListReportRequest.getDateType() == 7 ||billListReportRequest.getDateType() == 6 ||billListReportRequest.getDateType() == 5 ){
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        oneSeries.setStack("1");
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
          oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()!=null){
              // Month is 1-based here too, so month 1 fills slot 0. A null optional2 leaves its
              // slot unchanged.
              tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
      //other Filled As One
      if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
          if(entityListGrouped.get(-1).get(j).getOptional2()!=null){
            tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getMonth()-1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
          }
        }  
        oneSeries.setStack("1");
        oneSeries.setName(messages.getString("Other"));
        oneSeries.setData(tmpSeriesEntity);
        seriesList.add(oneSeries);
      }
    }else if(daysDiff > 527041l && monthDiff != 12){
      if(daysDiff >= 527040l){
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
          oneSeries.setStack("1");
          ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
          if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
            oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
              if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()!=null){
                // Rows are placed by getYearOrder, as in getOptional1Bar.
                tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
              }
            }
            oneSeries.setData(tmpSeriesEntity);
            seriesList.add(oneSeries);
          }
        }
        if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
          BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
          ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
            if(entityListGrouped.get(-1).get(j).getOptional2()!=null){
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
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        oneSeries.setStack("1");
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId()!=-1){
          oneSeries.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
          for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2()!=null){
              // Rows are placed by getMonthOrder, as in getOptional1Bar.
              tmpSeriesEntity.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
            }
          }
          oneSeries.setData(tmpSeriesEntity);
          seriesList.add(oneSeries);
        }
      }
      //other Filled As One
      if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))){
        BarChartSeriesEntity oneSeries=new BarChartSeriesEntity();
        ArrayList<Object> tmpSeriesEntity = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
          if(entityListGrouped.get(-1).get(j).getOptional2()!=null){
            tmpSeriesEntity.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
          }
        }  
        oneSeries.setStack("1");
        oneSeries.setName(messages.getString("Other"));
        oneSeries.setData(tmpSeriesEntity);
        seriesList.add(oneSeries);
      }
    }
    // Titles are resolved from the sort column in the same way as in getOptional1Bar, falling back
    // to "Unknown".
    return BarReportResponse.builder().categories(columnLabelArray)
    .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
    .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
    .series(seriesList)
    .build();
  }

}
