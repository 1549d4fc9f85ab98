/*
 * Builds the detailed "all calls" listing report. getCount returns the total row count and
 * per-column visibility. getAllDetailCalls turns each call entity into a row of display strings
 * and also builds per-row action payloads, page totals and grand totals. getExcelColumnFormat maps
 * column indexes to export cell formats. Both report methods build the same header list: localized
 * base names, the company-default closing step, then nine CDR field labels read from properties.
 * Visibility comes from the user's saved settings, or from defaults with a fixed set of columns
 * hidden. All three methods depend on fixed cell positions: 8–12 are dates and times, 18–20
 * durations and 22–24 costs.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.enums.DirectionEnums;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.CountOfDetailReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedAllCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedAllCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.CallDirection;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

/**
 * Spring service that serves the detailed all-call list. It holds no per-request state: every
 * list, map and sum is created inside the method that uses it, and the fields only hold injected
 * collaborators.
 */
@Service
public class DetailedAllCallService implements IDetailedAllCallService {

    /**
     * Collaborators set once by the constructor. headerUtility builds the header names, the
     * repositories supply counts, rows and permission levels, and the services supply CDR labels,
     * saved column settings, note titles, page permissions and the daily call table update.
     */
    private HeaderUtility                        headerUtility;
    private IUserRepository                      userRepository;
    private ICallNotesService                    callNotesService;
    private IPropertiesService                   propertiesService;
    private IPermissionsService                  permissionsService;
    private IReportOptionsService                reportOptionsService;
    private IUpdateCallTablesService             updateCallTablesService;
    private IDetailedAllCallRepository callListReportRepository;

    /**
     * Constructor injection. Spring passes every dependency here, and the service never replaces
     * them afterwards.
     */
    public DetailedAllCallService(final HeaderUtility headerUtility,
                                  final IUserRepository userRepository,
                                  final ICallNotesService callNotesService,
                                  final IPropertiesService propertiesService,
                                  final IPermissionsService permissionsService,
                                  final IReportOptionsService reportOptionsService,
                                  final IUpdateCallTablesService updateCallTablesService,
                                  final IDetailedAllCallRepository callListReportRepository) {
        this.headerUtility = headerUtility;
        this.userRepository = userRepository;
        this.callNotesService = callNotesService;
        this.propertiesService = propertiesService;
        this.permissionsService = permissionsService;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.callListReportRepository = callListReportRepository;
    }

    /**
     * Returns the row count and per-column visibility without reading any rows. It repeats the
     * header and visibility steps of getAllDetailCalls so that both produce the same column
     * positions for the same user and request. The result carries only the export total size, the
     * title and the visibility list.
     */
    @Override
    public ReportResponse getCount(CallListReportRequest request,
                                   User user) {
        ReportResponse reportResponse = new ReportResponse();

        // Header names are localized bundle texts, so every later match against a header must go
        // through this same bundle. For example, a Turkish user's Bill_Date header is compared
        // with the Turkish Bill_Date text, not with the key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The base names depend on the request's duration type. The closing step then applies the
        // company default for this report id before the CDR labels are appended after it.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CALL_LIST_DETAIL_HEADER_NAMES,
                                                                     bundle,
                                                                     request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,
                                                              user.getUserId(),
                                                              "call-listing-all-call-list-details");

        // Nine property keys whose values become extra header labels. They sit after the base
        // columns and line up with the nine custom field cells that close each data row.
        ArrayList<String> cdrKeys = new ArrayList<>();
        cdrKeys.add("CDRFIELDCHARA");
        cdrKeys.add("CDRFIELDCHARB");
        cdrKeys.add("CDRFIELDCHARC");
        cdrKeys.add("CDRFIELDCHARD");
        cdrKeys.add("CDRFIELDCHARE");
        cdrKeys.add("CDRFIELDCHARF");
        cdrKeys.add("CDRFIELDCHARG");
        cdrKeys.add("CDRFIELDNUMBERA");
        cdrKeys.add("CDRFIELDNUMBERB");

        // Each returned property adds one header, so the header count follows how many of the nine
        // keys the properties service returns.
        List<Properties> cdrFields = propertiesService.getByKeys(cdrKeys);
        for (Properties property : cdrFields) {
            headers.add(property.getValue());
        }

        // For any login type other than "cc", the Call_Note header becomes "-", and "-" later
        // forces that column hidden. If the localized Call_Note text is missing from the headers,
        // indexOf gives -1 and set throws IndexOutOfBoundsException.
        if (!ContextManager.get().getLoginType().equals("cc")) {
            headers.set(headers.indexOf(bundle.getString("Call_Note")),
                        "-");
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        // The count covers every row that matches the request. It is not limited by top, and it is
        // read before visibility because it does not depend on the headers.
        CountOfDetailReports counts = callListReportRepository.getTotalCallDetail(request);

        JSONObject columnVisibility;

        // Any failure while loading saved settings, including the deliberate throw below, falls
        // through to the catch block and rebuilds default visibility.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(),
                                                                             "call-listing-all-call-list-details");

            // Saved settings only apply when they hold exactly one entry per header. If a CDR
            // label was added or removed since the settings were saved, the counts differ and the
            // defaults are used instead.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Default visibility starts from one entry per header, then hides the columns matched
            // below. Localized texts are compared through the bundle; the single letters and the
            // two field names are compared as literal header text. Device and video codec columns
            // are hidden by default only when the login type is not "vcr".
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).equals(bundle.getString("Bill_Date")) ||
                    headers.get(i).equals(bundle.getString("Use_Duration")) ||
                    headers.get(i).equals(bundle.getString("Ring_Duration")) ||
                    headers.get(i).equals(bundle.getString("Tariff")) ||
                    headers.get(i).equals(bundle.getString("Call_Cost")) ||
                    headers.get(i).equals(bundle.getString("Fixed_Cost")) ||
                    headers.get(i).equals(bundle.getString("Port")) ||
                    headers.get(i).equals(bundle.getString("Port_Group")) ||
                    headers.get(i).equals(bundle.getString("Port_Company")) ||
                    (headers.get(i).equals(bundle.getString("Starter_device")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    (headers.get(i).equals(bundle.getString("Starter_device_model")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    (headers.get(i).equals(bundle.getString("End_device")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    (headers.get(i).equals(bundle.getString("End_device_model")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    headers.get(i).equals(bundle.getString("Prefix")) ||
                    (headers.get(i).equals(bundle.getString("Video_codec")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    headers.get(i).equals("A") ||
                    headers.get(i).equals("B") ||
                    headers.get(i).equals("C") ||
                    headers.get(i).equals("D") ||
                    headers.get(i).equals("E") ||
                    headers.get(i).equals("F") ||
                    headers.get(i).equals("G") ||
                    headers.get(i).equals("originalCalledNumber") ||
                    headers.get(i).equals("lastRedirectDn")) {
                    // Visibility keys are header indexes written as strings. For example, a Tariff
                    // header at position 21 stores "21" → false.
                    columnVisibility.put(String.valueOf(i),
                                         false);
                }
            }
        }

        // When direction is 2 or internal calls are shown, the three cost columns 22, 23 and 24
        // are hidden. For "vcr" logins their headers are also replaced by "-", which keeps them
        // hidden in the loop below whatever the stored value says.
        if (request.getDirection() == 2 || request.isShowInternalCalls()) {
            columnVisibility.put("22",
                                 false);
            columnVisibility.put("23",
                                 false);
            columnVisibility.put("24",
                                 false);
            headers.set(22,
                        (ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) ? "-" : headers.get(22));
            headers.set(23,
                        (ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) ? "-" : headers.get(23));
            headers.set(24,
                        (ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) ? "-" : headers.get(24));
        }
        // Visibility is built in header order, one entry per header. A "-" header is always false.
        // Any other header reads the stored value through toString, so both a boolean true and the
        // string "true" parse to true.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // The export size is the full matching count, even when the page or top limit is smaller.
        reportResponse.setExportTotalSize(counts.getCount());
        reportResponse.setReportTitle(bundle.getString("Outgoing_Incoming_listallcall_List"));
        reportResponse.setVisibility(visibility);

        return reportResponse;
    }

    /**
     * Builds one page of the report. The order is: headers and visibility, the optional daily
     * table update, the count and grand totals, then an early return when the page length is 0.
     * After that it fetches the rows and builds, per row, a list of cells plus one entry in each
     * action list. Last come page totals, column formats, action route descriptors and the
     * response metadata. isExport switches the note cell from HTML and truncated titles to plain
     * full text.
     */
    @Override
    public ReportResponse getAllDetailCalls(CallListReportRequest request,
                                            User user,
                                            boolean isExport)
            throws ParseException {
        ReportResponse reportResponse = new ReportResponse();

        // data and the four action lists grow in step: each row adds exactly one entry, possibly
        // null, to each of them. Index i in every action list therefore refers to row i of data.
        ArrayList<ArrayList<String>> data = new ArrayList<>();

        ArrayList<Map<String, ArrayList<String>>> actionPhoneNumber = new ArrayList<>();

        ArrayList<Map<String, ArrayList<String>>> actionPhoneNumberType = new ArrayList<>();

        ArrayList<Map<String, ArrayList<String>>> actionCallNote = new ArrayList<>();

        ArrayList<Map<String, String>> actionCallId = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();

        // totals sums only the rows on this page; grandTotals comes from the repository count over
        // the whole matching result.
        ArrayList<String> totals = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();

        // The locale selects the message bundle and also formats the start, end and bill dates in
        // each row.
        Locale locale = new Locale(user.getLocale());

        ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);

        // Same header construction as getCount, so column indexes agree between the count call and
        // the data call.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CALL_LIST_DETAIL_HEADER_NAMES,
                                                                     bundle,
                                                                     request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,
                                                              user.getUserId(),
                                                              "call-listing-all-call-list-details");

        ArrayList<String> cdrKeys = new ArrayList<>();
        cdrKeys.add("CDRFIELDCHARA");
        cdrKeys.add("CDRFIELDCHARB");
        cdrKeys.add("CDRFIELDCHARC");
        cdrKeys.add("CDRFIELDCHARD");
        cdrKeys.add("CDRFIELDCHARE");
        cdrKeys.add("CDRFIELDCHARF");
        cdrKeys.add("CDRFIELDCHARG");
        cdrKeys.add("CDRFIELDNUMBERA");
        cdrKeys.add("CDRFIELDNUMBERB");

        List<Properties> cdrFields = propertiesService.getByKeys(cdrKeys);
        for (Properties property : cdrFields) {
            headers.add(property.getValue());
        }

        // Same rule as getCount: outside "cc" logins the note column is blanked to "-" and
        // therefore hidden.
        if (!ContextManager.get().getLoginType().equals("cc")) {
            headers.set(headers.indexOf(bundle.getString("Call_Note")),
                        "-");
        }

        JSONObject columnVisibility;

        // Same fallback as getCount: a saved map is used only when its size equals the header
        // count; otherwise defaults apply with the same hidden set.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(),
                                                                             "call-listing-all-call-list-details");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).equals(bundle.getString("Bill_Date")) ||
                    headers.get(i).equals(bundle.getString("Use_Duration")) ||
                    headers.get(i).equals(bundle.getString("Ring_Duration")) ||
                    headers.get(i).equals(bundle.getString("Tariff")) ||
                    headers.get(i).equals(bundle.getString("Call_Cost")) ||
                    headers.get(i).equals(bundle.getString("Fixed_Cost")) ||
                    headers.get(i).equals(bundle.getString("Port")) ||
                    headers.get(i).equals(bundle.getString("Port_Group")) ||
                    headers.get(i).equals(bundle.getString("Port_Company")) ||
                    (headers.get(i).equals(bundle.getString("Starter_device")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    (headers.get(i).equals(bundle.getString("Starter_device_model")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    (headers.get(i).equals(bundle.getString("End_device")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    (headers.get(i).equals(bundle.getString("End_device_model")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    headers.get(i).equals(bundle.getString("Prefix")) ||
                    (headers.get(i).equals(bundle.getString("Video_codec")) && !ContextManager.get().getLoginType().equals("vcr")) ||
                    headers.get(i).equals("A") ||
                    headers.get(i).equals("B") ||
                    headers.get(i).equals("C") ||
                    headers.get(i).equals("D") ||
                    headers.get(i).equals("E") ||
                    headers.get(i).equals("F") ||
                    headers.get(i).equals("G") ||
                    headers.get(i).equals("originalCalledNumber") ||
                    headers.get(i).equals("lastRedirectDn")) {
                    columnVisibility.put(String.valueOf(i),
                                         false);
                }
            }
        }

        // For every login type except "vcr", the daily call table update runs with the current
        // request, visibility, headers and bundle. It runs before the count and row queries below,
        // so those queries come after it.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            this.updateCallTablesService.runCallTableUpdateDaily(true,
                                                                 request,
                                                                 columnVisibility,
                                                                 headers,
                                                                 true,
                                                                 bundle);
        }

        // The raw count is passed through delegateSizeOfReports with the request's top value. The
        // result is what the response reports as both total and filtered record counts.
        CountOfDetailReports counts = this.callListReportRepository.getTotalCallDetail(request);
        Long count = ReportHelper.delegateSizeOfReports(counts.getCount(),
                                                        request.getTop());
        // setLengthWithTopParameter receives the request after the count is taken but before the
        // length check and the row query. Any change it makes to the request's length is therefore
        // seen by both.
        ReportHelper.setLengthWithTopParameter(request);

        // The cost columns 22–24 are hidden whenever direction is not 1 or internal calls are
        // included. Unlike getCount, the headers keep their text here.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("22",
                                 false);
            columnVisibility.put("23",
                                 false);
            columnVisibility.put("24",
                                 false);
        }

        // One pass builds both visibility and grand totals so that both lists have one entry per
        // header. The grand totals row places its label at 0, the three durations at 18–20 and the
        // three costs at 22–24, and leaves every other cell empty. With 50 headers this gives 50
        // entries.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 18) {
                // Durations are formatted according to the request's duration type and number of
                // decimal digits, the same way as the per-row duration cells.
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getDuration(),
                                                                     request.getDurationType(),
                                                                     request.getDigitsAfterFloatPoint()));
            } else if (i == 19) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getUseDuration(),
                                                                     request.getDurationType(),
                                                                     request.getDigitsAfterFloatPoint()));
            } else if (i == 20) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getRingDuration(),
                                                                     request.getDurationType(),
                                                                     request.getDigitsAfterFloatPoint()));
            } else if (i == 22) {
                // The repository's cost totals are turned into a double string before formatting,
                // so all three grand cost cells use the same decimal digits as the row cells.
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()),
                                                              request.getDigitsAfterFloatPoint()));
            } else if (i == 23) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getCallCost().doubleValue()),
                                                              request.getDigitsAfterFloatPoint()));
            } else if (i == 24) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getFixedCost().doubleValue()),
                                                              request.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }

        // Grand totals are sent only when no top limit is set, because with a top limit they would
        // not match the rows shown.
        reportResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setRecordsTotal(count);

        // A page length of 0 returns only the grand totals and record counts: no rows, headers,
        // visibility or actions are set.
        if (request.getLength() == 0) {
            return reportResponse;
        }

        List<DetailedAllCallEntity> callDetails = this.callListReportRepository.getCallDetail(request);

        // The maximum phone number length is read once and passed to every phone number built in
        // the loop.
        Integer maxTelLength = this.propertiesService.getMaxTelLength();

        // Page sums are kept as long for durations and float for costs. They feed the totals row
        // after the loop.
        long sumDuration = 0;
        long sumUseDuration = 0;
        long sumRingDuration = 0;
        float sumCost = 0;
        float sumCallCost = 0;
        float sumFixedCost = 0;

        // Both write permissions are fetched once per request. Phonebook write of 5 or more
        // enables the add-to-directory action on a row, and any call.note write above 0 enables
        // the add-note link.
        Integer writePermissionForTelNumber = this.permissionsService.userPermissionByUserIdAndPageId(user.getUserId(),
                                                                                                     "phonebook")
                                                                     .getWrite();

        Integer writePermissionForCallNote = this.permissionsService.userPermissionByUserIdAndPageId(user.getUserId(),
                                                                                                     "call.note")
                                                                    .getWrite();
        // Each row's cells are appended in a fixed order that must match the header order and the
        // fixed indexes used later. Cell 1 is the note, 14 the phone number, 18–20 durations,
        // 22–24 costs, 35 the PBX call id and the last nine the custom fields.
        for (DetailedAllCallEntity call : callDetails) {
            ArrayList<String> callData = new ArrayList<>();
            String phoneNumber;

            // Set to false once the number is known to differ from the localized unknown text. It
            // then selects between the "Unknown" label and a category label for the next cell.
            boolean unknownTelNo = true;
            // For directions "ints" and "inte" the extension is used as the number. Every other
            // direction builds a number from country code, area code and tel number through
            // ReportHelper.
            phoneNumber = (call.getDirection().equalsIgnoreCase("ints") ||
                           call.getDirection().equalsIgnoreCase("inte")) ? call.getExtension() :
                          ReportHelper.generateMobilePhoneNumber(user,
                                                                 call.getCountryCode(),
                                                                 call.getAreaCode(),
                                                                 call.getTelNo(),
                                                                 call.getCallDirType(),
                                                                 call.getUserId(),
                                                                 maxTelLength,
                                                                 bundle);
            // The localized direction text is kept, and later tests compare it with bundle texts
            // such as Outgoing_Internal_Call to detect internal calls.
            String directionString = bundle.getString(CallDirection.callDirectionKey(String.valueOf(call.getDirection())));
            callData.add(directionString);
            // Cell 1 starts as the tel note and is overwritten below when the note rules apply.
            callData.add(call.getTelNote());
            callData.add(call.getExtension());
            callData.add(call.getFirstName() + " " + call.getLastName());
            callData.add(call.getEmployeeRecordNumber());
            callData.add(call.getUserTitle());
            callData.add(call.getDepartmentName());
            callData.add(call.getSiteName());
            callData.add(ReportHelper.getLocalizedDateTime(call.getStartDate(),
                                                           locale));
            callData.add(call.getStartTime());
            callData.add(ReportHelper.getLocalizedDateTime(call.getEndDate(),
                                                           locale));
            callData.add(call.getEndTime());
            // A bill date that formats to null is shown as "-". Start and end dates are added as
            // formatted, even when null.
            String billDate = ReportHelper.getLocalizedDateTime(call.getBillDate(),
                                                                locale);
            callData.add(billDate == null ? "-" : billDate);
            // For call type 6, only the call's owner sees the description; every other user gets
            // an empty cell.
            callData.add(call.getCallType().equals(6) &&
                         Integer.parseInt(call.getUserId().toString()) != user.getUserId().intValue() ? "" :
                         call.getDescription());

            // The current user's permission level over the call's owner on the phonebook page
            // decides whether the number is shown in full and clickable, or masked.
            Integer readPermission = this.userRepository.getPermissionLevelToExecuteOverUser("phonebook",
                                                                                             user.getUserId(),
                                                                                             (int) call.getUserId().longValue(),
                                                                                             false);
            // The number stays readable when any of these holds: the call is internal, the number
            // has 4 or fewer characters, the user's level is above USER, or the user owns the
            // call. Only the remaining case reaches the masking branch.
            if ((directionString.equals(bundle.getString("Outgoing_Internal_Call")) ||
                 directionString.equals(bundle.getString("Incoming_Internal_Call"))) ||
                phoneNumber.length() <= 4 ||
                (readPermission > PermissionTypeEnums.USER.getValue() ||
                 user.getUserId().equals((int) call.getUserId().longValue()))) {
                Map<String, ArrayList<String>> phoneNumberAction = new HashMap<>();
                if (directionString.equals(bundle.getString("Outgoing_Internal_Call")) ||
                    directionString.equals(bundle.getString("Incoming_Internal_Call"))) {
                    // Internal calls put "*(*)" before the raw tel number in the action value. For
                    // example, tel number 2045 becomes "*(*)2045".
                    phoneNumberAction.put("phone_number",
                                          new ArrayList<>(Collections.singletonList("*(*)" + call.getTelNo())));
                } else {
                    phoneNumberAction.put("phone_number",
                                          new ArrayList<>(Collections.singletonList(phoneNumber)));
                }
                // This condition comes down to call type 6 owned by another user. Those rows get a
                // null action, so their number has no redirect link.
                if (call.getCallType().equals(6) &&
                    (!call.getCallType().equals(6) ||
                     Integer.parseInt(call.getUserId()
                                          .toString()) !=
                     user.getUserId())) {
                    actionPhoneNumber.add(null);
                } else {
                    actionPhoneNumber.add(phoneNumberAction);
                }
                Map<String, ArrayList<String>> phoneNumberActionType = new HashMap<>();
                // The add-to-directory action is offered only when all three hold: the call type
                // maps to "Undefined" or "Unknown", the call is not internal, and the user's
                // phonebook write level is at least 5. Otherwise the row's entry is null.
                if ((ReportHelper.getCallType(call.getCallType())
                                 .equals("Undefined") ||
                     ReportHelper.getCallType(call.getCallType())
                                 .equals("Unknown")) &&
                    (!directionString.equals(bundle.getString("Outgoing_Internal_Call")) &&
                     !directionString.equals(bundle.getString("Incoming_Internal_Call"))) &&
                    writePermissionForTelNumber >= 5) {
                    phoneNumberActionType.put("phone_number",
                                              new ArrayList<>(Collections.singletonList(phoneNumber)));
                } else {
                    phoneNumberActionType = null;
                }
                actionPhoneNumberType.add(phoneNumberActionType);
            } else {
                // Mask the last four digits for users without read permission over the call owner
                StringBuilder builder = new StringBuilder(phoneNumber);
                // This branch is reached only with numbers longer than 4 characters, so the start
                // index is never negative. For example, "05321234567" becomes "0532123****".
                builder.replace(phoneNumber.length() - 4,
                                phoneNumber.length(),
                                "****");
                phoneNumber = builder.toString();
                // Masked rows get null for both phone actions, so a masked number can neither be
                // followed nor added to the directory.
                actionPhoneNumber.add(null);
                actionPhoneNumberType.add(null);
            }

            // Every row gets a call id action holding its PBX call id, which feeds the redirect on
            // column 35.
            Map<String, String> callIdAction = new HashMap<>();
            callIdAction.put("pbx_call_id",
                             call.getPbxCallId());
            actionCallId.add(callIdAction);

            Map<String, ArrayList<String>> callNoteAction = new HashMap<>();
            // A note id of -1 means the call has no note yet. Calls owned by another user, and the
            // owner's type 6 calls, get a null note action. The owner's other calls get an
            // add-note payload.
            if (call.getNoteId().equals(-1)) {
                if (call.getUserId().intValue() != user.getUserId().intValue()) {
                    callNoteAction = null;
                } else if (!call.getCallType().equals(6)) {
                    callNoteAction.put("call_id",
                                       new ArrayList<>(Collections.singletonList(call.getCallId()
                                                                                     .toString())));
                    // The flag is "2" for incoming calls, "1" for outgoing calls and "3" for
                    // anything else, such as internal calls.
                    callNoteAction.put("flag",
                                       new ArrayList<>(Collections.singletonList(directionString.equals(
                                               bundle.getString("Incoming_Call")) ?
                                                                                 "2" :
                                                                                 (directionString.equals(
                                                                                         bundle.getString("Outgoing_Call")) ?
                                                                                  "1" :
                                                                                  "3"))));
                    // The note text falls back to the phone number when the description is empty.
                    // This number is the readable one, because an owner's call is never masked.
                    callNoteAction.put("text",
                                       call.getDescription()
                                           .equals("") ?
                                       new ArrayList<>(Collections.singletonList(phoneNumber)) :
                                       new ArrayList<>(Collections.singletonList(call.getDescription())));
                    // Exports get an empty note cell. The screen view gets a plus-icon link when
                    // the user has note write permission; otherwise it gets an empty cell and no
                    // action.
                    if (isExport) {
                        callData.set(1,
                                     "");
                    } else {
                        if (writePermissionForCallNote > 0) {
                            callData.set(1,
                                         "<a href=\"#\"><i class='fas fa-plus'></i></a>");
                        } else {
                            callData.set(1,
                                         "");
                            callNoteAction = null;
                        }
                    }
                } else {
                    callNoteAction = null;
                }
            } else {
                // An existing note shows its title, except on call type 6 rows, which get no
                // action. Exports write the whole title. The screen cuts it to 20 characters, so a
                // 25-character title shows its first 20, and a null title is stored with a note_id
                // list holding a single null.
                if (!call.getCallType().equals(6)) {
                    String header = this.callNotesService.getTitleOfGivenNote(call.getNoteId());
                    if (isExport) {
                        callData.set(1,
                                     header);
                    } else {
                        if (Objects.nonNull(header)) {
                            callData.set(1,
                                         header.length() > 20 ? header.substring(0,
                                                                                 20) : header);
                            callNoteAction.put("note_id",
                                               new ArrayList<>(Collections.singletonList(call.getNoteId()
                                                                                             .toString())));
                        } else {
                            callData.set(1,
                                         header);
                            callNoteAction.put("note_id",
                                               (new ArrayList<>(Collections.singletonList(null))));
                        }
                    }
                } else {
                    callNoteAction = null;
                }
            }
            // Added for every row, null or not, to keep this list aligned with data.
            actionCallNote.add(callNoteAction);
            // This compares against the localized Unknown_Telno text. A known number adds the
            // phone cell followed by its category cell; an unknown number adds the Unknown_Telno
            // text followed by the "Unknown" label.
            if (!phoneNumber.equals(bundle.getString("Unknown_Telno"))) {
                unknownTelNo = false;
                // Type 6 calls owned by another user get an empty number cell, matching the blank
                // description rule above.
                callData.add(call.getCallType().equals(6) &&
                             Integer.parseInt(call.getUserId()
                                                  .toString()) !=
                             user.getUserId().intValue() ? "" :
                             phoneNumber);
            } else {
                callData.add(phoneNumber);
            }
            if (unknownTelNo) {
                callData.add(bundle.getString("Unknown"));
            } else {
                if (bundle.getString(CallDirection.callDirectionKey(String.valueOf(call.getDirection())))
                          .equals("Incoming_Call") ||
                    bundle.getString(CallDirection.callDirectionKey(String.valueOf(call.getDirection())))
                          .equals("Outgoing_Call")) {
                    callData.add(bundle.getString("Personnel"));
                } else {
                    // Internal calls are labelled Personnel when caller and called company ids
                    // match, and Group_Employee otherwise.
                    if (directionString.equals(bundle.getString("Outgoing_Internal_Call")) ||
                        directionString.equals(bundle.getString("Incoming_Internal_Call"))) {
                        if (call.getCompanyId().equals(call.getCalledCompanyId())) {
                            callData.add(bundle.getString("Personnel"));
                        } else {
                            callData.add(bundle.getString("Group_Employee"));
                        }
                    } else {
                        // Other external calls take their category label from the call type
                        // through ReportHelper.
                        callData.add(bundle.getString(ReportHelper.getCallType(call.getCallType().intValue())));
                    }
                }
            }
            // The direction type cell says Internal for internal calls; otherwise it is localized
            // from the call's direction type code.
            if (directionString.equals(bundle.getString("Outgoing_Internal_Call")) ||
                directionString.equals(bundle.getString("Incoming_Internal_Call"))) {
                callData.add(bundle.getString("Internal"));
            } else {
                callData.add(bundle.getString(ReportHelper.getDirectionType(call.getCallDirType().intValue())));
            }
            callData.add(call.getDirectionDesc());
            // Cells 18–20 hold the durations, parsed from strings to Long and formatted with the
            // request's duration type and decimal digits.
            callData.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDuration()),
                                                              request.getDurationType(),
                                                              request.getDigitsAfterFloatPoint()));
            callData.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getUseDuration()),
                                                              request.getDurationType(),
                                                              request.getDigitsAfterFloatPoint()));
            callData.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getRingDuration()),
                                                              request.getDurationType(),
                                                              request.getDigitsAfterFloatPoint()));
            callData.add(call.getTariff());
            // Cells 22–24 hold the costs. Cost arrives as a string, while call cost and fixed cost
            // are turned into strings before formatting.
            callData.add(Formatter.formatFloatingPoint(call.getCost(),
                                                       request.getDigitsAfterFloatPoint()));
            callData.add(Formatter.formatFloatingPoint(call.getCallCost()
                                                           .toString(),
                                                       request.getDigitsAfterFloatPoint()));
            callData.add(Formatter.formatFloatingPoint(call.getFixedCost()
                                                           .toString(),
                                                       request.getDigitsAfterFloatPoint()));
            callData.add(call.getPort());
            callData.add(call.getPortGroup());
            callData.add(call.getPortCompany());
            // A device value of null, blank or "0" is shown as an empty cell. Model values are
            // emptied only when null or blank.
            callData.add((call.getStarterDevice() != null &&
                          !call.getStarterDevice()
                               .equals("0") &&
                          !call.getStarterDevice()
                               .trim()
                               .equals("")) ?
                         call.getStarterDevice() :
                         "");
            callData.add((call.getStarterDeviceModel() != null &&
                          !call.getStarterDeviceModel()
                               .trim()
                               .equals("")) ?
                         call.getStarterDeviceModel() :
                         "");
            callData.add((call.getEndDevice() != null &&
                          !call.getEndDevice()
                               .equals("0") &&
                          !call.getEndDevice()
                               .trim()
                               .equals("")) ?
                         call.getEndDevice() :
                         "");
            callData.add((call.getEndDeviceModel() != null &&
                          !call.getEndDeviceModel()
                               .trim()
                               .equals("")) ?
                         call.getEndDeviceModel() :
                         "");
            callData.add(String.valueOf(call.getCallId()));
            // The transfer status code is turned into a bundle key, then into localized text.
            callData.add(bundle.getString(ReportHelper.getTransferStatus(call.getStatus().intValue())));
            callData.add(call.getPrefix());
            callData.add(call.getPbxCallId());
            callData.add(call.getPbx());
            callData.add(call.getCauseCode());
            callData.add(ReportHelper.convertCauseCodeSourceToString(call.getCauseSource()));
            // The codec code is turned into a readable name or "-" by getVideoCodecDescription.
            callData.add(getVideoCodecDescription(call.getVideoCodec()));
            callData.add(call.getHuntGroup());
            // The nine custom field values close the row, in the same order as the nine CDR labels
            // appended to the headers.
            callData.add(call.getCf1());
            callData.add(call.getCf2());
            callData.add(call.getCf3());
            callData.add(call.getCf4());
            callData.add(call.getCf5());
            callData.add(call.getCf6());
            callData.add(call.getCf7());
            callData.add(call.getCf8());
            callData.add(call.getCf9());
            data.add(callData);
            // Page sums are updated after the row is stored, using the same raw values as the
            // cells above.
            sumDuration += Float.parseFloat(call.getDuration());
            sumUseDuration += Float.parseFloat(call.getUseDuration());
            sumRingDuration += Float.parseFloat(call.getRingDuration());
            sumCost += Float.parseFloat(call.getCost());
            sumCallCost += call.getCallCost();
            sumFixedCost += call.getFixedCost();
        }

        // The page totals row has the same layout as the grand totals row: label at 0, durations
        // at 18–20, costs at 22–24, and empty strings elsewhere.
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                totals.add(bundle.getString("Total"));
            } else if (i == 18) {
                totals.add(DateTimeUtility.setDurationOfReports(sumDuration,
                                                                request.getDurationType(),
                                                                request.getDigitsAfterFloatPoint()));

            } else if (i == 19) {
                totals.add(DateTimeUtility.setDurationOfReports(sumUseDuration,
                                                                request.getDurationType(),
                                                                request.getDigitsAfterFloatPoint()));
            } else if (i == 20) {
                totals.add(DateTimeUtility.setDurationOfReports(sumRingDuration,
                                                                request.getDurationType(),
                                                                request.getDigitsAfterFloatPoint()));
            } else if (i == 22) {
                totals.add(Formatter.formatFloatingPoint(Float.toString(sumCost),
                                                         request.getDigitsAfterFloatPoint()));

            } else if (i == 23) {
                totals.add(Formatter.formatFloatingPoint(Float.toString(sumCallCost),
                                                         request.getDigitsAfterFloatPoint()));

            } else if (i == 24) {
                totals.add(Formatter.formatFloatingPoint(Float.toString(sumFixedCost),
                                                         request.getDigitsAfterFloatPoint()));

            } else {
                totals.add("");
            }
        }

        // Start time (cell 9) and end time (cell 11) are marked as time columns for the front end.
        ColumnFormat hour = new ColumnFormat();
        hour.setColumn(9);
        hour.setFormat("time");

        ColumnFormat hour2 = new ColumnFormat();
        hour2.setColumn(11);
        hour2.setFormat("time");

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(hour);
        columns.add(hour2);

        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        // Each action gets its column from getOrderColumn, which takes this report id and a fixed
        // logical cell. Cell 14 is the phone number redirect, 15 the category cell's directory
        // modal, 1 the note modal and 35 the PBX call id redirect.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user,
                                                                  "call-listing-all-call-list-details",
                                                                  14));

        ActionRouteDetail routeDetailAddGuide = new ActionRouteDetail();
        routeDetailAddGuide.setAction("show-modal");
        routeDetailAddGuide.setTarget("report-directory-modal");
        routeDetailAddGuide.setColumn(reportOptionsService.getOrderColumn(user,
                                                                          "call-listing-all-call-list-details",
                                                                          15));

        ActionRouteDetail callNoteDetail = new ActionRouteDetail();
        callNoteDetail.setAction("show-modal");
        callNoteDetail.setTarget("note-modal");
        callNoteDetail.setIcon("fa-plus");
        callNoteDetail.setAddButton(false);
        callNoteDetail.setColumn(reportOptionsService.getOrderColumn(user,
                                                                     "call-listing-all-call-list-details",
                                                                     1));
        ActionRouteDetail callIdDetail = new ActionRouteDetail();
        callIdDetail.setAction("redirect");
        callIdDetail.setTarget("call-details-report-all");
        callIdDetail.setColumn(reportOptionsService.getOrderColumn(user,
                                                                   "call-listing-all-call-list-details",
                                                                   35));

        // Each action's values are the per-row list built in the loop, so entry i applies to row
        // i, and a null entry means no action on that row.
        routeDetail.setValues(actionPhoneNumber);
        routeDetailAddGuide.setValues(actionPhoneNumberType);
        callNoteDetail.setValues(actionCallNote);
        callIdDetail.setValues(actionCallId);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);
        actions.add(routeDetailAddGuide);
        actions.add(callNoteDetail);
        actions.add(callIdDetail);
        reportResponse.setData(data);

        // Headers are sent in the column order saved for this user and report id.
        reportResponse.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers,
                                                                                  user,
                                                                                  "call-listing-all-call-list-details"));

        // API requests with api equal to 1 get rows and headers only. Totals and record counts are
        // cleared, and the response returns before titles, actions, visibility and formats are
        // set.
        if (Objects.nonNull(request.getApi()) && request.getApi() == (short) 1) {
            reportResponse.setGrandTotals(null);
            reportResponse.setRecordsTotal(null);
            reportResponse.setRecordsFiltered(null);
            return reportResponse;
        }

        if (request.getDirection().equals(DirectionEnums.OUTGOING.getValue())) {
            reportResponse.setReportTitle(bundle.getString("Outgoing_listall_List_details"));
        } else if (request.getDirection().equals(DirectionEnums.INCOMING.getValue())) {
            reportResponse.setReportTitle(bundle.getString("Incoming_listcall_List_details"));
        } else {
            reportResponse.setReportTitle(bundle.getString("Outgoing_listallcall_List"));
        }

        reportResponse.setActions(actions);
        // Draw is always 0, and exactly one leftmost column is fixed while none are fixed on the
        // right.
        reportResponse.setDraw(0);
        reportResponse.setReportId("call-listing-all-call-list-details");
        reportResponse.setReportTitle(bundle.getString("Outgoing_Incoming_listallcall_List"));
        reportResponse.setFixedColumnsLeft(1);
        reportResponse.setFixedColumnsRight(0);
        reportResponse.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // Page totals follow the same rule as grand totals: they are sent only when no top limit
        // is set.
        reportResponse.setTotals((request.getTop() == null) ? totals : null);
        // The start date gets a " | " suffix, which separates it from the end date that follows
        // it.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(),
                                                                      new Locale(user.getLocale())) +
                                    " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(),
                                                                    new Locale(user.getLocale())));
        reportResponse.setVisibility(visibility);

        reportResponse.setFormatColumns(columns);
        return reportResponse;
    }

    /**
     * Maps a stored codec code to display text. null, "", "0" and "NULL" become "-", and 100, 101
     * and 103 become H.261, H.263 and H.264. Any other value is returned unchanged, so "102" stays
     * "102".
     */
    private String getVideoCodecDescription(String videoCodec) {
        if (videoCodec == null) {
            return "-";
        }
        switch (videoCodec) {
            case "":
            case "0":
            case "NULL":
                return "-";
            case "100":
                return "H.261";
            case "101":
                return "H.263";
            case "103":
                return "H.264";
            default:
                return videoCodec;
        }
    }

    /**
     * Maps fixed row cell indexes to export cell formats. Cells 8 and 10 are dates, 9 and 11
     * times, and 12 a date-time. The duration cells 18–20 follow the duration type: 2 gives float,
     * 3 gives seconds shown as HH:MM:SS, and any other value or null gives integer. The cost cells
     * 22–24 are always float. The request is read only for its duration type.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(8,
                        ExportCellFormatEnums.DATE.getValue());
        excelFormat.put(9,
                        ExportCellFormatEnums.TIME.getValue());
        excelFormat.put(10,
                        ExportCellFormatEnums.DATE.getValue());
        excelFormat.put(11,
                        ExportCellFormatEnums.TIME.getValue());
        excelFormat.put(12,
                        ExportCellFormatEnums.DATE_TIME.getValue());

        // A null duration type takes the same integer formats as an unknown one, so cells 18–20
        // always get a format.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(18,
                                ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(19,
                                ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(20,
                                ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(18,
                                ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(19,
                                ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(20,
                                ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(18,
                                ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(19,
                                ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20,
                                ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(18,
                            ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(19,
                            ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(20,
                            ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(22,
                        ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(23,
                        ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(24,
                        ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }

}
