/*
 * Builds the paged "all sent favourite reports" listing for a user, plus the Excel date-cell
 * formats for its export. getAllList first asks the repository for a record count, limited by the
 * request's top value, and stores it as both the filtered and the total count. A zero requested
 * length returns just those counts. Otherwise it loads the rows, builds localized headers,
 * resolves the user's saved column visibility with a default fallback, and turns each row into
 * eleven display strings. Columns 2 and 3, the queue and sent times, are marked as dates both on
 * screen and in the export map.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.ISentFavouriteReportAllRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.ISentFavouriteReportAllService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators all arrive through the constructor at the end of the class.
 */
@Service
public class SentFavouriteReportAllService implements ISentFavouriteReportAllService {

    private ISentFavouriteReportAllRepository sentFavouriteReportAllRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private SentReportsUtil sentReportsUtil;

    @Override
    public ReportResponse getAllList(CallListReportRequest request, User user) {

        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Called first, so that the count query, the length check and the list query all see the
        // request after this helper has adjusted it.
        ReportHelper.setLengthWithTopParameter(request);

        // Never filled, so every response carries an empty action list.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();

        CountsOfSentFavouriteReport total = sentFavouriteReportAllRepository.getTotal(request);

        // Derived from the raw repository count and the request's top value rather than the count
        // alone.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());

        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A zero length means only the counts are wanted; title, headers, data and visibility stay
        // unset on the returned response.
        if (request.getLength() == 0) {
            return result;
        }

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportAllRepository.getAllReport(request);

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SENT_FAVOURITE_REPORT_ALL, bundle, request.getDurationType());
        // The same report id string is used for the visibility lookup and for setReportId below,
        // so the three uses must stay identical.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "favourite-sent-list-all");

        JSONObject columnVisibility;
        /*
            if user options exist and match the headers return them, else return default visibility
         */
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "favourite-sent-list-all");
            // Saved visibility whose key count differs from the header count, for example 11 keys
            // against 12 headers, is treated as a failure. The throw lands in the catch, as does
            // any exception from the lookup itself, and defaults sized to the headers are used
            // instead.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {

            ArrayList<String> entity = new ArrayList<>();

            // Report Name
            entity.add(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-");

            // Report Type
            String reportType;

            // A positive schedule type gives "schedule, export type", both looked up in the
            // bundle. A null or non-positive schedule type shows only the export type. A null
            // report type falls back to the literal "e-mail", which is not translated.
            if (Objects.nonNull(sentFavouriteReport.getScheduleType()) &&
                    sentFavouriteReport.getScheduleType() > 0) {

                reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType()))
                        .concat(", ")
                        .concat(Objects.nonNull(sentFavouriteReport.getReportType()) ?
                                bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) :
                                "e-mail");

            } else {

                reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ?
                        bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) :
                        "e-mail";
            }

            entity.add(reportType);

            // Queue Date
            entity.add(sentFavouriteReport.getQueueTime());

            // Sent Date
            entity.add(Objects.nonNull(sentFavouriteReport.getSentTime()) ? sentFavouriteReport.getSentTime() : "-");

            // User
            entity.add(sentFavouriteReport.getUserName());

            // Site
            entity.add(sentFavouriteReport.getSiteName());

            // Department
            entity.add(sentFavouriteReport.getDepartmentName());

            // User Profile
            entity.add(sentFavouriteReport.getProfileName());

            // Email
            entity.add(sentFavouriteReport.getEmail());

            // Status
            entity.add(sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));

            // Server
            entity.add(sentFavouriteReport.getServerName().equals(" ()") ? "-" : sentFavouriteReport.getServerName());

            data.add(entity);
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        for(int i = 0; i < headers.size(); i++) {
            // A header of "-" is always hidden, whatever the saved option says. Other columns read
            // the JSON by their index as a string key, so index 3 reads key "3".
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        ArrayList<ColumnFormat> columns = new ArrayList<>();

        // Queue Date
        ColumnFormat daily = new ColumnFormat();
        // Indexes are zero-based positions in each row built above: 2 is the queue date and 3 is
        // the sent date. They must move if the column order changes.
        daily.setColumn(2);
        daily.setFormat("daily");
        columns.add(daily);

        // Sent Time
        ColumnFormat dailySentTime = new ColumnFormat();
        dailySentTime.setColumn(3);
        dailySentTime.setFormat("daily");
        columns.add(dailySentTime);

        // Report Title
        result.setReportTitle(bundle.getString("Favourite_sent_all_title"));
        // Data
        result.setData(data);
        // Headers
        result.setHeaders(headers);
        // Action Routes
        result.setActions(actions);
        // Draw is always reported as 0, whatever the request held.
        result.setDraw(0);
		// Report ID
		result.setReportId("favourite-sent-list-all");
		// Fixed Columns
		result.setFixedColumnsLeft(1);
		// Columns Visibility
		result.setVisibility(visibility);
        // Columns style format
        result.setFormatColumns(columns);
        // Report Date Interval
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Uses the same column positions, 2 and 3, as the on-screen date formats; the request
        // argument is not read.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(2, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(3, ExportCellFormatEnums.DATE_TIME.getValue());

        return excelFormat;
    }

    public SentFavouriteReportAllService(final ISentFavouriteReportAllRepository sentFavouriteReportAllRepository,
                                         final IReportOptionsService reportOptionsService,
                                         final HeaderUtility headerUtility,
                                         final SentReportsUtil sentReportsUtil) {
        this.sentFavouriteReportAllRepository = sentFavouriteReportAllRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
    }
}
