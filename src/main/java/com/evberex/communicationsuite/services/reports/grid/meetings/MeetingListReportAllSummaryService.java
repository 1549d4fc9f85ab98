/*
 * Builds the all-meetings summary grid report and the Excel cell format map used when it is
 * exported. getMeetingList prepares localized headers and per-user column visibility, then fetches
 * totals from the repository. If only metadata is wanted or the length is zero, it returns at that
 * point. Otherwise it fetches the meeting rows and turns each into six display strings.
 * getExcelColumnFormat keys its map by the same column positions the rows use: 1 for start time, 2
 * for duration and 4 for attendee count. The three collaborators come in through the constructor
 * and are kept in fields.
 */
package com.evberex.communicationsuite.services.reports.grid.meetings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportAllSummaryRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportAllSummaryService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class MeetingListReportAllSummaryService implements IMeetingListReportAllSummaryService, LoggerSupport {
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IMeetingListReportAllSummaryRepository meetingListReportRepository;

    @Override
    public ReportResponse getMeetingList(CallListReportRequest request, User user, boolean onlyMetaData,
                                         boolean isExport) {
        getLogger().trace("getMeetingList method started.");
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        ReportResponse result = new ReportResponse();

        // This runs before anything reads request.getLength(), and both the grand-total choice and
        // the early return below depend on that value.
        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.MEETING_LIST_SUMMARY_HEADERS_ALL, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "list-meetings-all");
        // Index 2 is the duration column, so the unit short name is added to its header to match
        // the unit the duration cells are converted to. This requires at least three headers.
        headers.set(2, headers.get(2) + " " + DateTimeUtility.getDurationShortName(request.getDurationType()));
        getLogger().trace("Meeting list headers has set.");
        //COLUMN VISIBILITY
        ArrayList<Boolean> visibility = new ArrayList<Boolean>();
        JSONObject columnVisibility;
        try
        {
            // Saved visibility is used only when it has one entry per header. A size mismatch, or
            // any exception during the lookup, falls back to default visibility sized to the
            // header count.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "list-meetings-all");
            if(columnVisibility.length() != headers.size())
                throw new Exception();
        }
        catch(Exception e)
        {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // A header of "-" is always hidden, whatever the saved setting says. Other headers read
        // their flag from the JSON under the index as a string, so the fourth column uses key "3".
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
            }
        }
        getLogger().trace("Meeting list column visibilities have been set.");
        result.setVisibility(visibility);
        result.setReportTitle(bundle.getString("Meeting_list_report"));
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "list-meetings-all"));

        result.setReportId("list-meetings-all");

        // Totals are fetched before the early return so that a metadata-only response still
        // carries its counts.
        CountsOfReports getTotal = meetingListReportRepository.getTotal(request, isExport);
        // The derived count fills the filtered, total and export sizes alike.
        Long count = ReportHelper.delegateSizeOfReports(getTotal.getRCount(), request.getTop());
        getLogger().trace("Meeting list total values has taken.");
        // The grand-total row has six cells that line up with the data columns: the label, a
        // blank, the total duration in the chosen unit, a blank, the attendee total and a blank.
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

        // Grand totals are left out when a top limit is set and the length is nonzero. For
        // example, a top of 10 with a length of 10 gives null, while a request with no top gets
        // the row.
        result.setGrandTotals(request.getTop() != null && request.getLength() != 0 ? null : grandTotals);

        // Returning here leaves the data, the format columns and the start and end dates unset.
        if (onlyMetaData || request.getLength() == 0)
            return result;

        List<MeetingListReportEntity> meetingList = meetingListReportRepository.getMeetingList(request, user, isExport);
        getLogger().trace("Meeting list values has taken.");
        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < meetingList.size(); i++) {
            ArrayList<String> row = new ArrayList<String>();
            row.add(meetingList.get(i).getOrganiser());
            // The optional [.S] section accepts timestamps either with one fractional-second digit
            // or without any.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.S]");
            LocalDateTime startDate = LocalDateTime.parse(meetingList.get(i).getStartDatetime(), dtf);
            Locale userLocale = new Locale(user.getLocale());
            String datePattern;
            // Users whose language is Turkish get day-first dates, and everyone else gets
            // month-first. In both cases EEE prints the weekday name in the user's locale.
            if (userLocale.getLanguage().equals("tr")) {
                datePattern = "dd.MM.yyyy, EEE HH:mm:ss";
            } else {
                datePattern = "MM.dd.yyyy, EEE HH:mm:ss";
            }
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(datePattern, userLocale);
            String outputDate = startDate.format(outputFormatter);
            row.add(outputDate);
            // The duration goes through its string form into Long.valueOf, so it must be an
            // integral value or parsing throws.
            row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(meetingList.get(i).getDuration().toString()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // The meeting type is used as a resource key, so each type must exist in the bundle or
            // getString throws.
            row.add(bundle.getString(meetingList.get(i).getType()));
            row.add(meetingList.get(i).getAttendeeNum().toString());
            row.add(meetingList.get(i).getAttendee());

            data.add(row);
        }
        getLogger().trace("Meeting list main rows has set.");
        // Column 1, the start time, is marked for the client as a datetime.
        ColumnFormat regularDatetime = new ColumnFormat();
        regularDatetime.setColumn(1);
        regularDatetime.setFormat("datetime");
        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(regularDatetime);
        result.setData(data);
        result.setFormatColumns(columns);
        result.setDraw(0);
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // substring(0, 10) keeps only the date part and needs strings of at least ten characters.
        // The trailing " / " makes the two values read as "start / end" when shown together.
        result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
        result.setEndDate(request.getDateEnd().substring(0, 10));

        getLogger().trace("getMeetingList method ended.");
        return result;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.DATE_TIME_WITH_WEEKDAY.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());

        // Duration type 2 gives a float cell and type 3 gives seconds shown as hh:mm:ss. Any other
        // type, or none at all, gives an integer cell.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals( 2))
                excelFormat.put(2, ExportCellFormatEnums.FLOAT.getValue());
            else if(request.getDurationType().equals(3))
                excelFormat.put(2, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        }
        else
            excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        return excelFormat;
    }

   /**
    * Spring supplies all three dependencies through this constructor.
    */
   public MeetingListReportAllSummaryService(final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService, final IMeetingListReportAllSummaryRepository meetingListReportRepository) {
      this.headerUtility = headerUtility;
      this.reportOptionsService = reportOptionsService;
      this.meetingListReportRepository = meetingListReportRepository;
   }
}
