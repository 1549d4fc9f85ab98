/*
 * Builds the meeting-location report grid for a user with administrator-level read permission on
 * the given page. It assembles localized headers, per-column visibility, overall totals and one
 * row per starter and end site pair fetched from the repository. getMeetingList fills the response
 * in a fixed order: permission check, length adjustment, headers, visibility, totals, then rows. A
 * request length of zero stops after the totals, so the client gets counts without data.
 * getExcelColumnFormat tells the export which column holds integers.
 */
package com.evberex.communicationsuite.services.reports.grid.meetings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.grid.meetings.MeetingLocationReportAllRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class MeetingLocationReportAllService implements LoggerSupport {

    /**
     * All four collaborators are set through the constructor Lombok generates, which Spring uses
     * for injection.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsService permissionsService;
    private MeetingLocationReportAllRepository meetingLocationReportAllRepository;

    /**
     * Throws AuthorizedException when the user has no permission record for pageId, or its read
     * level is below ADMINISTRATOR; otherwise returns the filled response.
     */
    public ReportResponse getMeetingList(CallListReportRequest requestBody, User loggedUser, String pageId) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(loggedUser.getLocale()));

        ReportResponse reportResponse = new ReportResponse();
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(loggedUser.getUserId(), pageId);
        if (!Objects.isNull(permission) && (permission.getRead() >= PermissionTypeEnums.ADMINISTRATOR.getValue())) {

            // Runs before the repository query, so any change it makes to the request's length or
            // top applies to the fetched rows and to the length checks below.
            ReportHelper.setLengthWithTopParameter(requestBody);
            ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.MEETING_LOCATION_HEADERS_ALL, bundle, requestBody.getDurationType());
            // A header that ends up as "-" is forced hidden by the visibility loop, whatever the
            // stored setting says.
            headers = headerUtility.closeHeaderWithCompanyDefault(headers, loggedUser.getUserId(), "location-meetings-all");

            ArrayList<Boolean> visibility = new ArrayList<>();
            JSONObject columnVisibility;

            try {
                // Visibility is a JSON object keyed by column index as a string ("0", "1", ...);
                // any exception from this lookup also falls back to the default of headers.size()
                // entries.
                columnVisibility = reportOptionsService.getColumnVisibility(loggedUser.getUserId(), "location-meetings-all");

                // stored visibility that doesn't match the headers falls back to the default
                if (columnVisibility.length() != headers.size())
                    throw new Exception();
            } catch (Exception e) {
                columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            }

            // Example: headers ["Start", "-", "Count"] with stored {"0":true,"1":true,"2":false}
            // gives [true, false, false].
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).equals("-"))
                    visibility.add(false);
                else
                    visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }

            reportResponse.setVisibility(visibility);
            reportResponse.setReportTitle(bundle.getString("Meeting_location_report"));
            reportResponse.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, loggedUser, "location-meetings-all"));
            reportResponse.setReportId("location-meetings-all");

            // The row count and grand-total call count are read from the first row only; an empty
            // list gives a count of 0 and a blank total cell.
            List<MeetingListReportEntity> meetingLocationList = meetingLocationReportAllRepository.getMeetingList(requestBody);

            Long count = ReportHelper.delegateSizeOfReports(meetingLocationList.isEmpty() ? 0L : meetingLocationList.get(0).getRCount().longValue(), requestBody.getTop());
            ArrayList<String> grandTotals = new ArrayList<>();

            // The three total cells line up with the columns: label, blank under the end site,
            // total call count.
            grandTotals.add(bundle.getString("Overall_total"));
            grandTotals.add("");
            grandTotals.add(meetingLocationList.isEmpty() ? "" : meetingLocationList.get(0).getGrandTotalCallCount().toString());
            reportResponse.setRecordsFiltered(count);
            reportResponse.setRecordsTotal(count);
            reportResponse.setExportTotalSize(count);
            // Totals are sent only when no top limit is set, or when the request asks for no rows.
            reportResponse.setGrandTotals(requestBody.getTop() == null || requestBody.getLength() == 0 ? grandTotals : null);

            // With length 0 the data, dates and fixed-column settings stay unset.
            if (requestBody.getLength() == 0)
                return reportResponse;

            ArrayList<ArrayList<String>> data = new ArrayList<>();

            // Each row's cells follow header order: starter site, end site, call count.
            for (MeetingListReportEntity meetingListReportEntity : meetingLocationList) {
                ArrayList<String> entity = new ArrayList<>();
                entity.add(meetingListReportEntity.getStarterSiteName());
                entity.add(meetingListReportEntity.getEndSiteName());
                entity.add(meetingListReportEntity.getCallCount().toString());
                data.add(entity);
            }

            reportResponse.setData(data);
            reportResponse.setDraw(0);
            // Keeps the starter site column pinned on the left while scrolling.
            reportResponse.setFixedColumnsLeft(1);
            reportResponse.setFixedColumnsRight(0);
            reportResponse.setNumberOfDigitsAfterFloatPoint(requestBody.getDigitsAfterFloatPoint());
            // The trailing " | " joins start and end date into one range when the client shows
            // them together.
            reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(requestBody.getDateStart(), new Locale(loggedUser.getLocale())) + " | ");
            reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(requestBody.getDateEnd(), new Locale(loggedUser.getLocale())));
            return reportResponse;
        } else
            throw new AuthorizedException();
    }

    /**
     * Maps export column index to cell format; only index 2, the call count, is declared, as an
     * integer.
     */
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(2, ExportCellFormatEnums.INTEGER.getValue());
        return map;
    }

}
