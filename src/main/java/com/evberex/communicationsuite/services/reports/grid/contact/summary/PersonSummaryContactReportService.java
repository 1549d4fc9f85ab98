/*
 * Builds the person contact summary grid report for one user. It runs the repository query and
 * turns each row into a list of display strings. Beside the rows it fills three lists that are
 * aligned with them: unmasked phone numbers for a directory modal, group ids for a call-detail
 * modal, and callback tooltips. Headers, status text and the title come from the user's locale
 * bundle. Column visibility comes from saved options, or from defaults when those fail or do not
 * match the header count.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.summary;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.PersonContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.IPersonSummaryContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.IPersonSummaryContactReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all set once by the constructor at the end of the class.
 */
@Service
public class PersonSummaryContactReportService implements IPersonSummaryContactReportService {
    private HeaderUtility headerUtility;
    private IUserRepository userRepository;
    private PhoneNumberFormat phoneNumberFormat;
    private ContactReportUtil contactReportUtil;
    private IReportOptionsService reportOptionsService;
    private IPersonSummaryContactReportRepository personContactReportRepository;

    @Override
    public ReportResponse getPersonContacts(CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();

        // Runs before getCallList, which receives the same request object, so anything it sets on
        // reportInput applies to the query.
        ReportHelper.setLengthWithTopParameter(reportInput);
        // The user's locale string picks the "messages" bundle; every getString below throws
        // MissingResourceException if a key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The repository returns a map holding the rows under "list" and the row count under
        // "count"; the cast to the entity list is unchecked.
        Map<String, Object> r = this.personContactReportRepository.getCallList(reportInput);
        List<PersonContactReportEntity> callList = (List<PersonContactReportEntity>) r.get("list");
        // The count is read through toString, so any numeric type parses, and it is combined with
        // top; the result is used for both recordsTotal and recordsFiltered.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(r.get("count").toString()),
                        reportInput.getTop());

        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.PERSON_CONTACT_HEADER_NAMES,
                bundle,
                reportInput.getDurationType());
        // Header names are localized first and then closed with the company default for this
        // report id; the final size drives the visibility check below.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-contact-summary-person-list");
        ArrayList<Object> phoneNumbers = new ArrayList<>();
        ArrayList<Object> groupIds = new ArrayList<>();
        ArrayList<Object> tooltips = new ArrayList<>();
        // Each pass appends exactly one element to data, phoneNumbers, groupIds and tooltips, so
        // index i refers to the same row in all four lists.
        for(PersonContactReportEntity call: callList) {
            Map<Object, Object> phoneNumber = new HashMap<>();
            Map<Object, Object> groupId = new HashMap<>();
            // The group id and the raw caller are stored for every row, including non-phone
            // callers, and feed the call-detail modal action.
            groupId.put("group_id", call.getGroupId());
            groupId.put("name", call.getCaller());
            ArrayList<String> entity = new ArrayList<>();
            // A caller is treated as a phone number when it starts with '+', or with '-' and is
            // longer than one character. A lone "-" and an empty caller are shown as they are.
            if ((call.getCaller().startsWith("-") && call.getCaller().length() != 1) || call.getCaller().startsWith("+")) {
                String number = phoneNumberFormat.formatPhoneNumber(call.getCaller());
                Integer readPermission = userRepository.getPermissionLevelToExecuteOverUser("phonebook", user.getUserId(), call.getUserId().intValue(), false);
                // A formatted number is masked only when it is longer than four characters, the
                // permission level is at or below USER, and the call belongs to another user; for
                // example "0555 123 4567" becomes "0555 123 ****".
                if (number.length() > 4 && readPermission <= PermissionTypeEnums.USER.getValue() && !user.getUserId().equals(call.getUserId().intValue())) {
                    StringBuilder builder = new StringBuilder(number);
                    builder.replace(number.length() - 4, number.length(), "****");
                    phoneNumber.put("phone_number", builder.toString());
                    entity.add(builder.toString());
                } else {
                    // Unmasked branch: the caller is formatted again, once for the directory map
                    // and once for the cell.
                    phoneNumber.put("phone_number", phoneNumberFormat.formatPhoneNumber(call.getCaller()));
                    entity.add(phoneNumberFormat.formatPhoneNumber(call.getCaller()));
                }
            } else
                entity.add(call.getCaller());
            // Stays null when the callback person is "-", so rows without a callback get a null
            // tooltip entry.
            Object tooltip = null;
            if(!call.getCallbackPerson().equals("-"))
                tooltip = call.getCallbackPerson().concat(" ").concat(bundle.getString("Contact_Report_Call_Back_String"));
            entity.add(call.getCallee());
            entity.add(call.getLastCallTime());
            entity.add(contactReportUtil.getStatusString(bundle, call.getCallStatus()));
            entity.add(call.getCallbackTime() == null ? "-" : call.getCallbackTime());
            // Completes each row with an empty sixth cell after caller, callee, last call time,
            // status and callback time.
            entity.add("");
            data.add(entity);
            // Masked numbers and non-phone callers add null, so the directory modal only gets rows
            // with a full number; any formatted number containing '*' is also left out.
            if (phoneNumber.containsKey("phone_number") && Boolean.FALSE.equals(phoneNumber.get("phone_number").toString().contains("*")))
                phoneNumbers.add(phoneNumber);
            else
                phoneNumbers.add(null);
            groupIds.add(groupId);
            tooltips.add(tooltip);
        }

        ArrayList<Boolean> visibility = new ArrayList<>();

        JSONObject columnVisibility;
        // Saved visibility is used only when its key count equals the header count; a mismatch is
        // forced into the catch, as is any failure while fetching, and both fall back to defaults
        // sized to the headers.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(), "report-contact-summary-person-list");
            if(columnVisibility.length()!= headers.size()){
                throw new Exception();
            }
        }catch (Exception e){
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }
        // Headers equal to "-" are always hidden; other columns read keys "0", "1", … and parse
        // them, so anything but "true" (ignoring case) hides the column.
        for(int i =0; i< headers.size(); i++){
            if(headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
        }

        // Both actions attach to column 0: this one opens the directory with phoneNumbers, the
        // second opens call detail with groupIds and shows a list icon and add button.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("report-directory-modal");
        routeDetail.setColumn(0);
        routeDetail.setValues(phoneNumbers);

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
        // Column 3 is the status cell, so the callback tooltip is shown on the status.
        toolTipMap.put("column", 3);
        toolTipMap.put("values", tooltips);
        tooltipResult.add(toolTipMap);

        // Columns 2 and 4 are the last call time and callback time cells, and both get the "daily"
        // format.
        ColumnFormat lastCallTime = new ColumnFormat();
        lastCallTime.setColumn(2);
        lastCallTime.setFormat("daily");

        ColumnFormat callBackTime = new ColumnFormat();
        callBackTime.setColumn(4);
        callBackTime.setFormat("daily");

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(lastCallTime);
        columns.add(callBackTime);

        reportResponse.setData(data);
        // Both dates must have at least 10 characters, otherwise substring throws; " / " is
        // appended so start and end display as a range.
        reportResponse.setStartDate(reportInput.getDateStart().substring(0, 10) + " / ");
        reportResponse.setEndDate(reportInput.getDateEnd().substring(0, 10));
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setDraw(0);
        reportResponse.setReportId("report-contact-summary-person-list");
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setReportTitle(bundle.getString("Summary_person_contact_report"));
        reportResponse.setActions(actions);
        reportResponse.setTooltips(tooltipResult);
        reportResponse.setFormatColumns(columns);
        return reportResponse;
    }

    public PersonSummaryContactReportService(final HeaderUtility headerUtility,
                                             final IUserRepository userRepository,
                                             final PhoneNumberFormat phoneNumberFormat,
                                             final ContactReportUtil contactReportUtil,
                                             final IReportOptionsService reportOptionsService,
                                             final IPersonSummaryContactReportRepository personContactReportRepository){
        this.headerUtility = headerUtility;
        this.userRepository = userRepository;
        this.phoneNumberFormat = phoneNumberFormat;
        this.contactReportUtil = contactReportUtil;
        this.reportOptionsService = reportOptionsService;
        this.personContactReportRepository = personContactReportRepository;
    }
}
