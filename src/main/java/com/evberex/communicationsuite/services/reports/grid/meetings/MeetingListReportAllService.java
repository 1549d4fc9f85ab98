/*
 * Builds the "list-meetings-all" grid report, a per-meeting list with expandable attendee details,
 * and supplies the cell-format maps used when the report is exported. getMeetingList first
 * prepares localized headers, column visibility and a grand-total row from the repository's totals
 * query, and returns early for metadata-only or zero-length requests. Otherwise it loads one row
 * per attendee call and keeps the first row of each meeting as the main row. It groups all rows by
 * meeting id to build sorted detail rows, then formats the main rows. Detail entries and data rows
 * share one index per meeting.
 */
package com.evberex.communicationsuite.services.reports.grid.meetings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportAllRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportAllService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class MeetingListReportAllService implements IMeetingListReportAllService {

  private HeaderUtility                 headerUtility;
  private IReportOptionsService         reportOptionsService;
  private IMeetingListReportAllRepository meetingListReportRepository;

  /**
   * All three collaborators are set once through the constructor and only read afterwards.
   */
  public MeetingListReportAllService(final HeaderUtility headerUtility,
    final IReportOptionsService reportOptionsService,
    final IMeetingListReportAllRepository meetingListReportRepository) {
    this.headerUtility = headerUtility;
    this.reportOptionsService = reportOptionsService;
    this.meetingListReportRepository = meetingListReportRepository;
  }

  @Override
  public ReportResponse getMeetingList(CallListReportRequest request, User user, boolean onlyMetaData,
          boolean isExport) {
    String locale = user.getLocale();
    // The user's locale selects the "messages" bundle; each later getString call throws
    // MissingResourceException if its key is absent.
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
    ReportResponse result = new ReportResponse();
    ReportHelper.setLengthWithTopParameter(request);
    ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.MEETING_LIST_HEADERS_ALL, bundle,
      request.getDurationType());
    headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "list-meetings-all");
    // Header index 2 is the duration column, so it gets the duration unit's short name appended;
    // this needs at least three headers.
    headers.set(2, headers.get(2) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));

    ArrayList<Boolean> visibility = new ArrayList<>();
    JSONObject columnVisibility;
    try {
      columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "list-meetings-all");
      // A stored visibility set whose key count differs from the header count is thrown into the
      // same fallback as a failed lookup, so the default visibility always has exactly
      // headers.size() entries.
      if (columnVisibility.length() != headers.size())
        throw new Exception();
    } catch (Exception e) {
      columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
    }
    for (int i = 0; i < headers.size(); i++) {
      // Visibility keys are the column indexes as strings ("0", "1", ...), and a header of "-" is
      // always hidden whatever the stored setting says.
      if (headers.get(i).equals("-"))
        visibility.add(false);
      else
        visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));

    }
    result.setVisibility(visibility);

    result.setReportTitle(bundle.getString("Meeting_list_report"));
    result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "list-meetings-all"));
    result.setReportId("list-meetings-all");
    CountsOfReports getTotal = meetingListReportRepository.getTotal(request, isExport);
    Long count = ReportHelper.delegateSizeOfReports(getTotal.getRCount(), request.getTop());
    // The six cells line up with the six columns: label, blank, total duration at index 2, blank,
    // attendee count at index 4, blank.
    ArrayList<String> grandTotals = new ArrayList<>();
    grandTotals.add(bundle.getString("Overall_total"));
    grandTotals.add("");
    grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(getTotal.getTotalDuration().toString()),
      request.getDurationType(), request.getDigitsAfterFloatPoint()));
    grandTotals.add("");
    grandTotals.add(getTotal.getNumOfAttendee().toString());
    grandTotals.add("");
    result.setRecordsFiltered(count);
    result.setRecordsTotal(count);
    result.setExportTotalSize(count);
    // The grand-total row is dropped when a top limit is set and the page length is non-zero.
    result.setGrandTotals((request.getTop() != null && request.getLength().intValue() != 0) ? null : grandTotals);
    // Metadata-only and zero-length requests return here, before the per-row query runs.
    if (onlyMetaData || request.getLength().intValue() == 0)
      return result;
    List<MeetingListReportEntity> allList = this.meetingListReportRepository.getMeetingList(request, user, isExport);
    List<MeetingListReportEntity> meetingList = new ArrayList<>();
    // keep the first row of each meeting, detected by a change of the row counter
    long rowCounter = 0l;
    // Rows of one meeting must arrive next to each other with the same counter; e.g. counters
    // 1,1,2 keep the first and third rows.
    for(MeetingListReportEntity entity : allList) {
      if(entity.getRowCounter() != rowCounter) {
        rowCounter = entity.getRowCounter();
        meetingList.add(entity);
      }
    }
    ArrayList<ArrayList<String>> data = new ArrayList<>();
    ArrayList<Object> rowDetail = new ArrayList<>();
    final List<MeetingListReportEntity> detailsEntityList = allList;
    // Groups every row, not just the kept first rows, by meeting id, so each kept meeting can find
    // all its attendee calls.
    Map<Object, List<MeetingListReportEntity>> meetingDetailsListGrouped = detailsEntityList.stream()
    .collect(Collectors.<MeetingListReportEntity, Object>groupingBy(w -> w.getId()));
    for (int i = 0; i < meetingList.size(); i++) {
      List<MeetingListReportEntity> detailList = this.orderDetails(meetingDetailsListGrouped.get(meetingList.get(i).getId()), request.getOrderColumnIndex(), request.getOrderSortKeyword());
      ArrayList<Object> rows = new ArrayList<>();
      String attendees = "...";
      Integer othersCount = Integer.valueOf(0);
      // Without a requested detail count, five detail rows are the default.
      Integer requestRowNumber = Objects.isNull(request.getRow()) ? Integer.valueOf(5) : request.getRow();
      // When the detail count equals the requested count, the limit is raised by one so all rows
      // show with no "Others" row. With a request of 5: 5 details give a limit of 6 and show all
      // 5; 7 details keep the limit at 5, show 4, and count 3 as others.
      Integer detailRowNumber = (requestRowNumber.equals(Integer.valueOf(detailList.size()))) ? 
        Integer.valueOf(requestRowNumber.intValue() + 1) : requestRowNumber;
      for (int j = 0; j < detailList.size(); j++) {
        if (j < detailRowNumber.intValue() - 1) {
          ArrayList<String> row = new ArrayList<>();
          row.add(detailList.get(j).getCallAttendee());
          // The source timestamp may carry an optional fraction after a dot; any other layout
          // makes parse throw DateTimeParseException.
          DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.S]");
          LocalDateTime startDate = LocalDateTime.parse(detailList.get(j).getCallStartDateTime(), dtf);
          Locale userLocale = new Locale(user.getLocale());
          String datePattern;
          // Turkish users get day-first dates and everyone else month-first; the weekday
          // abbreviation follows the user's locale.
          if (userLocale.getLanguage().equals("tr")) {
            datePattern = "dd.MM.yyyy, EEE HH:mm:ss";
          }
          else {
            datePattern = "MM.dd.yyyy, EEE HH:mm:ss";
          }
          DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(datePattern, userLocale);
          String outputDate = startDate.format(outputFormatter);
          row.add(outputDate);
          row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(detailList.get(j).getCallDuration().toString()),
            request.getDurationType(), request.getDigitsAfterFloatPoint()));
          row.add(detailList.get(j).getVideoCoDec());
          row.add("Bandwith=" + detailList.get(j).getCdrFieldCharF());
          // The empty sixth cell keeps each detail row as wide as the six header columns.
          row.add("");
          rows.add(row);
        } else {
          Integer integer = othersCount;
          othersCount = Integer.valueOf(othersCount.intValue() + 1);
        } 
        // Only the first two details affect the meeting's attendee. "1" copies the first detail's
        // attendee field, "2" joins the first two call attendees with " - ", and any other value
        // takes the first call attendee. At j == 1 the switch reads the value that j == 0 may
        // already have replaced.
        if(j < 2) {
          switch (meetingList.get(i).getAttendee()) {
          case "1":
            meetingList.get(i).setAttendee(detailList.get(0).getAttendee());
            break;
          case "2":
            attendees = (j == 0) ? detailList.get(j).getCallAttendee() : attendees + " - " + detailList.get(j).getCallAttendee();
            break;
          default:
            meetingList.get(i).setAttendee(detailList.get(0).getCallAttendee());
            break;
          }
        }
      }
      // If attendees is still "...", case "2" never ran, so the value the switch set is kept.
      meetingList.get(i).setAttendee((Objects.nonNull(attendees) && attendees.equals("...")) ? meetingList.get(i).getAttendee() : attendees);
      // Details past the limit collapse into one row, e.g. the localized "Others" text followed by
      // "(3)", padded to six cells.
      if (othersCount.intValue() != 0) {
        ArrayList<String> row = new ArrayList<>();
        row.add(bundle.getString("Others") + "(" + othersCount + ")");
        row.add("");
        row.add("");
        row.add("");
        row.add("");
        row.add("");
        rows.add(row);
      } 
      rowDetail.add(rows);
    }
    for (int i = 0; i < meetingList.size(); i++) {
      final int index = i;
      ArrayList<String> row = new ArrayList<>();
      // An organiser that trims to "/   /" is shown as "-".
      row.add(meetingList.get(i).getOrganiser().trim().equalsIgnoreCase("/   /") ? "-" : meetingList.get(i).getOrganiser());
      DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.S]");
      LocalDateTime startDate = LocalDateTime.parse(meetingList.get(i).getStartDatetime(), dtf);
      Locale userLocale = new Locale(user.getLocale());
      String datePattern;
      if (userLocale.getLanguage().equals("tr")) {
        datePattern = "dd.MM.yyyy, EEE HH:mm:ss";
      }
      else {
        datePattern = "MM.dd.yyyy, EEE HH:mm:ss";
      }
      DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(datePattern, userLocale);
      String outputDate = startDate.format(outputFormatter);
      row.add(outputDate);
      row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(meetingList.get(i).getDuration().toString()),
        request.getDurationType(), request.getDigitsAfterFloatPoint()));
      // The meeting type is used as a bundle key, so every type value needs an entry in the
      // messages bundle.
      row.add(bundle.getString(meetingList.get(i).getType()));
      row.add(meetingList.get(i).getAttendeeNum().toString());
      // Takes the meeting's rows in repository order, not the sorted order used for details.
      List<MeetingListReportEntity> rowRecord = detailsEntityList.stream().filter(n -> n.getId().equals(meetingList.get(index).getId())).collect(Collectors.toList());
      // Joins the first two call attendees with "/" and adds "/..." when there are more, e.g. A,
      // B, C gives "A/B/...".
      String records = rowRecord.stream().map(n -> n.getCallAttendee()).limit(2L).collect(Collectors.joining("/"));
      if(rowRecord.size() > 2)
        records = records.concat("/...");
      row.add(records);
      data.add(row);
    }

    // Column 1 holds the formatted start date of each main row, so it is the only column flagged
    // as datetime.
    ColumnFormat regularDatetime = new ColumnFormat();
    regularDatetime.setColumn(1);
    regularDatetime.setFormat("datetime");
    ArrayList<ColumnFormat> columns = new ArrayList<>();
    columns.add(regularDatetime);
    result.setData(data);
    result.setFormatColumns(columns);
    // Detail rows are attached when the requested detail count is null or non-zero; a count of 0
    // leaves them out.
    if( (Objects.nonNull(request.getRow()) && request.getRow().intValue() != 0) || Objects.isNull(request.getRow()) )
      result.setRowDetail(rowDetail);
    result.setDraw(Integer.valueOf(0));

    result.setFixedColumnsLeft(Integer.valueOf(1));
    result.setFixedColumnsRight(Integer.valueOf(0));
    result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
    // Both request dates must be at least ten characters long; the start date ends with " / " so
    // the two read as one range.
    result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
    result.setEndDate(request.getDateEnd().substring(0, 10));
    return result;
  }

  /**
   * Column 0 sorts by attendee, 1 by the start timestamp string, and 2 by duration; any other
   * index sorts by start time, newest first. Only "desc" (ignoring case) reverses the order, and
   * orderColumn must be non-null because it is unboxed.
   */
  private List<MeetingListReportEntity> orderDetails(List<MeetingListReportEntity> entry, Integer orderColumn, String orderKey){
    List<MeetingListReportEntity> result = null; 
    switch (orderColumn.intValue()) {
    case 0:
      if (orderKey.equalsIgnoreCase("desc"))
        result = entry.stream().sorted(Comparator.comparing(MeetingListReportEntity::getAttendee).reversed()).collect(Collectors.toList());
      else
        result = entry.stream().sorted(Comparator.comparing(MeetingListReportEntity::getAttendee)).collect(Collectors.toList());
      break;
    case 1:
      if (orderKey.equalsIgnoreCase("desc"))
        result = entry.stream().sorted(Comparator.comparing(MeetingListReportEntity::getStartDatetime).reversed()).collect(Collectors.toList());
      else
        result = entry.stream().sorted(Comparator.comparing(MeetingListReportEntity::getStartDatetime)).collect(Collectors.toList());
      break;
    case 2:
      if (orderKey.equalsIgnoreCase("desc"))
        result = entry.stream().sorted(Comparator.comparing(MeetingListReportEntity::getDuration).reversed()).collect(Collectors.toList());
      else
        result = entry.stream().sorted(Comparator.comparing(MeetingListReportEntity::getDuration)).collect(Collectors.toList());
      break;
    default:
      result =  entry.stream().sorted(Comparator.comparing(MeetingListReportEntity::getStartDatetime).reversed()).collect(Collectors.toList());
      break;
    }
    return result;
  }

  /**
   * Maps export column index to a cell-format value. Duration type 2 gives a float, 3 gives
   * seconds shown as hh:mm:ss, and any other or null type gives an integer; the date, duration and
   * count columns sit one index higher here than in the PDF map.
   */
  @Override
  public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
    HashMap<Integer, Integer> excelFormat = new HashMap<>();
    excelFormat.put(Integer.valueOf(0), ExportCellFormatEnums.INTEGER.getValue());
    excelFormat.put(Integer.valueOf(2), ExportCellFormatEnums.DATE_TIME_WITH_WEEKDAY.getValue());
    if (Objects.nonNull(request.getDurationType())) {
      if (request.getDurationType().equals(Integer.valueOf(2))) {
        excelFormat.put(Integer.valueOf(3), ExportCellFormatEnums.FLOAT.getValue());
      } else if (request.getDurationType().equals(Integer.valueOf(3))) {
        excelFormat.put(Integer.valueOf(3), ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
      } else {
        excelFormat.put(Integer.valueOf(3), ExportCellFormatEnums.INTEGER.getValue());
      }
    } else {
      excelFormat.put(Integer.valueOf(3), ExportCellFormatEnums.INTEGER.getValue());
    }
    excelFormat.put(Integer.valueOf(5), ExportCellFormatEnums.INTEGER.getValue());
    return excelFormat;
  }

  @Override
  public Map<Integer, Integer> getPdfColumnFormat(CallListReportRequest request) {
    HashMap<Integer, Integer> excelFormat = new HashMap<>();
    excelFormat.put(Integer.valueOf(1), ExportCellFormatEnums.DATE_TIME_WITH_WEEKDAY.getValue());
    if (Objects.nonNull(request.getDurationType())) {
      if (request.getDurationType().equals(Integer.valueOf(2))) {
        excelFormat.put(Integer.valueOf(2), ExportCellFormatEnums.FLOAT.getValue());
      } else if (request.getDurationType().equals(Integer.valueOf(3))) {
        excelFormat.put(Integer.valueOf(2), ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
      } else {
        excelFormat.put(Integer.valueOf(2), ExportCellFormatEnums.INTEGER.getValue());
      }
    } else {
      excelFormat.put(Integer.valueOf(2), ExportCellFormatEnums.INTEGER.getValue());
    }
    excelFormat.put(Integer.valueOf(4), ExportCellFormatEnums.INTEGER.getValue());
    return excelFormat;
  }
}
