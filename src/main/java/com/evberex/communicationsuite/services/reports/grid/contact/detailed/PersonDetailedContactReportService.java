/*
 * Builds the person-level detailed contact report for the table-style front end. It follows the
 * same path as the department report: fetch rows and count, build string rows, resolve visibility,
 * then delete temp tables. It also formats caller numbers and masks the last four digits when the
 * viewer lacks phonebook permission over the row's user. Three lists (phone numbers, group ids,
 * tooltips) are filled in step with the data rows, so index i in each always describes row i. They
 * feed two modal actions on column 0 and a tooltip on the status column.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.detailed;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.PersonContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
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
public class PersonDetailedContactReportService implements IPersonDetailedContactReportService {

    private HeaderUtility headerUtility;
    private IUserRepository userRepository;

    private PhoneNumberFormat phoneNumberFormat;

    private ContactReportUtil contactReportUtil;

    private IReportOptionsService reportOptionsService;

    private IPersonDetailedContactReportRepository personDetailedContactReportRepository;

    @Override
    public ReportResponse getPersonContacts(CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportHelper.setLengthWithTopParameter(reportInput);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> result = personDetailedContactReportRepository.getCallList(reportInput);
        List<PersonContactReportEntity> callList = (List<PersonContactReportEntity>) result.get("list");
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop());
        // A missing duration type falls back to 1 for the header labels only. The duration cells
        // below still receive the raw value.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.PERSON_DETAIL_CONTACT_HEADER_NAMES, bundle, Objects.isNull(reportInput.getDurationType()) ? 1 : reportInput.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-contact-details-person-list");
        ArrayList<Object> phoneNumbers = new ArrayList<>();
        // groupIds and tooltips get exactly one entry per row, which may be null for tooltips.
        ArrayList<Object> groupIds = new ArrayList<>();
        ArrayList<Object> tooltips = new ArrayList<>();

        for (PersonContactReportEntity call : callList) {
            Map<Object, Object> phoneNumber = new HashMap<>();
            Map<Object, Object> groupId = new HashMap<>();

            groupId.put("group_id", call.getGroupId());
            groupId.put("name", call.getCaller());
            Object tooltip = null;
            ArrayList<String> entity = new ArrayList<>();

            // Callers beginning with "+" or "-" are treated as phone numbers; any other caller
            // text is shown unchanged.
            if (call.getCaller().startsWith("+") || call.getCaller().startsWith("-")) {
                String number = phoneNumberFormat.formatPhoneNumber(call.getCaller());
                // The permission check runs once per phone-number row, so its cost grows with page
                // size.
                Integer readPermission = userRepository.getPermissionLevelToExecuteOverUser("phonebook", user.getUserId(), call.getUserId().intValue(), false);
                // Mask the last digits when the viewer lacks phonebook permission over another user
                if (number.length() > 4 && readPermission <= PermissionTypeEnums.USER.getValue() && !user.getUserId().equals(call.getUserId().intValue())) {
                    // For example, "+100200300" becomes "+10020****". Numbers of four characters
                    // or fewer are never masked.
                    StringBuilder builder = new StringBuilder(number);
                    builder.replace(number.length() - 4, number.length(), "****");
                    phoneNumber.put("phone_number", builder.toString());
                    entity.add(builder.toString());
                } else {
                    phoneNumber.put("phone_number", phoneNumberFormat.formatPhoneNumber(call.getCaller()));
                    entity.add(phoneNumberFormat.formatPhoneNumber(call.getCaller()));
                }
            } else {
                entity.add(call.getCaller());
            }
            // A tooltip naming the callback person is attached only when that person is not "-".
            if (!call.getCallbackPerson().equals("-")) {
                tooltip = call.getCallbackPerson().concat(" ").concat(bundle.getString("Contact_Report_Call_Back_String"));
            }
            entity.add(call.getCallee());
            entity.add(call.getExtension());
            entity.add(call.getContactDepartment());
            entity.add(call.getLastCallTime());
            entity.add(contactReportUtil.getStatusString(bundle, call.getCallStatus()));
            entity.add(call.getContactTotalIncoming().toString());
            entity.add(call.getContactUnsuccessIncoming().toString());
            entity.add(call.getCallbackTime() == null ? "-" : call.getCallbackTime());
            // "-" is shown as "0" without formatting. Other values are formatted with the
            // request's duration type.
            entity.add("-".equals(call.getCallbackDuration().trim()) ? "0" : DateTimeUtility.setDurationOfReports(call.getCallbackDuration(), reportInput.getDurationType()));
            // A trailing empty cell gives each row eleven cells.
            entity.add("");

            data.add(entity);

            // Masked numbers contain "*", so they get a null action slot. This stops the directory
            // modal from being offered for a number the viewer may not fully see.
            if (phoneNumber.containsKey("phone_number") && Boolean.FALSE.equals(phoneNumber.get("phone_number").toString().contains("*"))) {
                phoneNumbers.add(phoneNumber);
            } else {
                phoneNumbers.add(null);
            }
            groupIds.add(groupId);
            tooltips.add(tooltip);
        }

        ArrayList<Boolean> visibility = new ArrayList<>();

        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-contact-details-person-list");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(Boolean.valueOf(false));
            } else {
                // Columns with a "-" header are forced hidden; the others read the stored or
                // default flag by string index.
                visibility.add(Boolean.valueOf(Boolean.parseBoolean(columnVisibility.get(i + "").toString())));
            }
        }
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("report-directory-modal");
        routeDetail.setColumn(0);
        routeDetail.setValues(phoneNumbers);

        // The second action adds a list button on column 0 that opens the call-detail modal with
        // the row's group id and caller name.
        ActionRouteDetail routeDetailAddGuide = new ActionRouteDetail();
        routeDetailAddGuide.setAction("show-modal");
        routeDetailAddGuide.setTarget("contact-call-detail");
        routeDetailAddGuide.setIcon("fa-list");
        routeDetailAddGuide.setColumn(0);
        routeDetailAddGuide.setAddButton(true);
        routeDetailAddGuide.setValues(groupIds);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);
        actions.add(routeDetailAddGuide);

        ArrayList<Object> tooltipResult = new ArrayList<>();

        Map<String, Object> toolTipMap = new HashMap<>();
        // Index 5 is the status column, so the callback-person tooltip appears on the status cell.
        toolTipMap.put("column", 5);
        toolTipMap.put("values", tooltips);
        tooltipResult.add(toolTipMap);

        ColumnFormat lastCallTime = new ColumnFormat();
        // Index 4 is the last call time and index 8 is the callback time in the eleven-cell row
        // layout.
        lastCallTime.setColumn(4);
        lastCallTime.setFormat("datetime");

        ColumnFormat callBackTime = new ColumnFormat();
        callBackTime.setColumn(8);
        callBackTime.setFormat("datetime");

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(lastCallTime);
        columns.add(callBackTime);

        // Runs only after all rows and permission checks have been processed.
        personDetailedContactReportRepository.deleteTempTables();


        reportResponse.setData(data);
        // Only the first ten characters of each boundary are kept, and the start is suffixed with
        // " / " to form a range.
        reportResponse.setStartDate(reportInput.getDateStart().substring(0, 10) + " / ");
        reportResponse.setEndDate(reportInput.getDateEnd().substring(0, 10));
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setDraw(0);
        reportResponse.setReportId("report-contact-summary-person-list");
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setReportTitle(bundle.getString("Detailed_person_contact_report"));
        reportResponse.setActions(actions);
        reportResponse.setTooltips(tooltipResult);
        reportResponse.setFormatColumns(columns);
        return reportResponse;
    }
}
