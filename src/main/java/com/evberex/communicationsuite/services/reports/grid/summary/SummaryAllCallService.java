/*
 * Builds the paged all-call grid report and its export column formats. getAllCalls resolves
 * localized headers and column visibility, may refresh the call tables, reads whole-set totals,
 * then fetches one page of calls and turns each into a nine-cell row of display strings. For every
 * row it also appends exactly one entry, null meaning no action, to each of three lists: the
 * call-details route, the directory modal and the note modal. These lists stay index-aligned with
 * the data rows. Zero length or metadata-only requests return early with counts and visibility
 * only. getExcelColumnFormat assigns export cell formats to the row positions of date, duration
 * and cost.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryAllCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryAllCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.CallDirection;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>Service for the all call list report. Takes the calls from the repository and prepares
 * the report rows, totals, column visibility and row actions (phone number route, directory modal
 * and call note modal).</p>
 */
@Service
public class SummaryAllCallService implements ISummaryAllCallService {

    /**
     * Collaborators are assigned only in the constructor and never reassigned afterwards.
     */
    private HeaderUtility headerUtility;
    private IUserRepository userRepository;
    private ICallNotesService callNotesService;
    private IPropertiesService propertiesService;
    private IPermissionsService permissionsService;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private ISummaryAllCallRepository callListReportRepository;

    /**
     * <p>Builds the all call list report for the given user and request.</p>
     *
     * @param reportRequest used to request report.
     * @param user          the user that requested the report.
     * @param onlyMetaData  only meta data?
     * @param isExport      an export is it?
     * @return the report is a ReportResponse.
     */
    @Override
    public ReportResponse getAllCalls(CallListReportRequest reportRequest, User user, boolean onlyMetaData, boolean isExport) {

        // Each inner list is one row in fixed order: direction, note, first name, start date,
        // description, phone number, call type, duration, cost.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportResponse result = new ReportResponse();

        // These three lists receive one entry per call in the loop, so position n describes the
        // action for data row n.
        ArrayList<Map<String, ArrayList<String>>> actionPhoneNumber = new ArrayList<>();
        ArrayList<Map<String, ArrayList<String>>> actionPhoneNumberType = new ArrayList<>();
        ArrayList<Map<String, ArrayList<String>>> actionCallNote = new ArrayList<>();

        // Every header, label and direction comparison below reads from this bundle, so a missing
        // key raises MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Prepares the localized header names of the report.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CALL_LIST_HEADER_NAMES, bundle, reportRequest.getDurationType());
        // Applies the company default header settings.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "call-listing-all-call-list");
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        // Saved visibility is kept only if it has one entry per header; a size mismatch or any
        // failure in the lookup falls back to the default for headers.size(), e.g. 9 headers with
        // 8 saved entries gives the default.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "call-listing-all-call-list");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception exception) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Boolean.FALSE.equals is true exactly when the login type is not "vcr" (ignoring case);
        // only then are the call tables refreshed, before the totals query below.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(true, reportRequest, columnVisibility, headers, false, bundle);
        }

        // Totals cover the whole filtered set, not just the requested page.
        CountsOfReports totals = callListReportRepository.getTotal(reportRequest);
        // The paging count comes from the full call count and the optional top limit, and is used
        // for both filtered and total records.
        Long iTotalRecords = ReportHelper.delegateSizeOfReports(totals.getCallCount(), reportRequest.getTop());
        // Adjusts the request length for the top parameter; it must run before the zero-length
        // check below reads getLength.
        ReportHelper.setLengthWithTopParameter(reportRequest);

        //grand total cell for export
        ArrayList<String> gridTotal = new ArrayList<>();
        // Grand total row for export: label at index 0, whole-set duration at 7 and cost at 8,
        // empty elsewhere, matching the row cell positions.
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                gridTotal.add(bundle.getString("Overall_total"));
            } else if (i == 7) {
                gridTotal.add(DateTimeUtility.setDurationOfReports(totals.getDuration(), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()));
            } else if (i == 8) {
                gridTotal.add(Formatter.formatFloatingPoint(String.valueOf(totals.getCost()), reportRequest.getDigitsAfterFloatPoint()));
            } else {
                gridTotal.add("");
            }
        }

        // With a top limit set, the response carries null instead of grand totals.
        result.setGrandTotals(reportRequest.getTop() == null ? gridTotal : null);

        result.setRecordsFiltered(iTotalRecords);
        result.setRecordsTotal(iTotalRecords);

        // A zero length returns only counts and grand totals, before visibility, title or rows are
        // set.
        if (reportRequest.getLength() == 0) {
            return result;
        }

        // The cost column (index 8) is hidden unless direction equals 1 and internal calls are
        // excluded, e.g. direction 2 hides it; for vcr logins its header also becomes "-".
        if (reportRequest.getDirection() != 1 || reportRequest.isShowInternalCalls()) {
            columnVisibility.put("8", false);
            headers.set(8, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(8));
        }

        // A "-" header is always hidden; any other header takes its flag from the JSON entry keyed
        // by its index as a string.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        result.setReportTitle(bundle.getString("Outgoing_Incoming_listallcall_List"));
        result.setVisibility(visibility);
        // The export size is the raw call count, not the top-adjusted paging count.
        result.setExportTotalSize(totals.getCallCount());

        // Metadata-only requests stop here, so the row query below never runs for them.
        if (onlyMetaData) {
            return result;
        }

        // Ilgili repository classından user'a ait report reportRequest'e göre listelenmiş verileri çeken metot.
        List<SummaryAllCallEntity> calls = callListReportRepository.getCallList(reportRequest);

        // Read once per request and passed into every phone number formatting call.
        Integer maxTelLength = propertiesService.getMaxTelLength();
        // Page-level sums used for the Total row; cost is accumulated as float.
        long sumDuration = 0;
        float sumCost = 0;

        // Looked up once per request: phonebook write of at least 5 enables the directory action,
        // and call note write above 0 enables the add-note link.
        Integer writePermissionForTelNumber = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "phonebook").getWrite();
        Integer writePermissionForCallNote = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "call.note").getWrite();

        // Raporda dönecek listenin gezilip düzenlendiği foreach döngüsü.
        for (SummaryAllCallEntity call : calls) {

            // Stays true only when the formatted number equals the Unknown_Telno label; it decides
            // the call type cell.
            boolean unknownTelNo = true;

            // The formatted number feeds the masking check, every action value and the phone
            // number cell.
            String phoneNumber = ReportHelper.generateMobilePhoneNumber(user, call.getCountryCode(), call.getAreaCode(), call.getTelNo(), call.getCallDirType(), call.getUserId(), maxTelLength, bundle);

            // Direction checks below compare localized labels, so they rely on the internal,
            // incoming and outgoing labels differing in the bundle.
            String directionString = bundle.getString(CallDirection.callDirectionKey(call.getDirection()));
            String callTypeString = bundle.getString(ReportHelper.getCallType(call.getCallType()));
            ArrayList<String> entity = new ArrayList<>();

            // The first cell uses the raw direction value itself as the bundle key, unlike
            // directionString.
            entity.add(bundle.getString(call.getDirection()));

            // Placeholder for the note cell, overwritten by the note logic below; rows taking no
            // note branch keep it empty.
            entity.add("");

            entity.add(call.getFirstName());

            // The pattern accepts an optional single fraction digit after the seconds; any other
            // shape makes parse throw DateTimeParseException.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.S]");
            LocalDateTime startDate = LocalDateTime.parse(call.getStartDate(), dtf);
            Locale userLocale = new Locale(user.getLocale());
            String datePattern;
            // Turkish users get day-first dates and everyone else month-first, with the weekday
            // abbreviation in the user's locale.
            if (userLocale.getLanguage().equals("tr")) {
                datePattern = "dd.MM.yyyy, EEE HH:mm:ss";
            } else {
                datePattern = "MM.dd.yyyy, EEE HH:mm:ss";
            }
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(datePattern, userLocale);
            String outputDate = startDate.format(outputFormatter);
            entity.add(outputDate);

            // Call type 6 calls owned by another user show an empty description.
            entity.add(call.getCallType() == 6 && Integer.parseInt(call.getUserId().toString()) != user.getUserId() ? "" : call.getDescription());

            // The requester's phonebook read level over the call's owner decides the masking
            // below.
            Integer readPermission = userRepository.getPermissionLevelToExecuteOverUser("phonebook", user.getUserId(), (int) call.getUserId().longValue(), false);

            // Masks the last four digits of external numbers of other users when the read permission is not enough.
            if (!directionString.equals(bundle.getString("Outgoing_Internal_Call"))
                    && !directionString.equals(bundle.getString("Incoming_Internal_Call"))
                    && phoneNumber.length() > 4
                    && readPermission <= PermissionTypeEnums.USER.getValue()
                    && !user.getUserId().equals((int) call.getUserId().longValue())) {

                // Replaces the last four characters, e.g. "12345678" becomes "1234****"; masked
                // rows get null for both the route and directory actions.
                StringBuilder strPhoneNumber = new StringBuilder(phoneNumber);
                strPhoneNumber.replace(phoneNumber.length() - 4, phoneNumber.length(), "****");
                phoneNumber = strPhoneNumber.toString();
                actionPhoneNumber.add(null);
                actionPhoneNumberType.add(null);

            } else {

                // Reached for internal calls, the requester's own calls, numbers of four
                // characters or fewer, or a read level above USER.
                Map<String, ArrayList<String>> actionPhoneNumberMap = new HashMap<>();

                // Dahili aramaya "*(*)" ları ekler.
                if (!directionString.equals(bundle.getString("Outgoing_Internal_Call"))
                        && !directionString.equals(bundle.getString("Incoming_Internal_Call"))) {
                    actionPhoneNumberMap.put("phone_number", new ArrayList<String>(Collections.singletonList(phoneNumber)));
                } else {
                    // Internal calls get the "*(*)" prefix only in the action value, not in the
                    // phone number cell.
                    actionPhoneNumberMap.put("phone_number", new ArrayList<String>(Collections.singletonList("*(*)" + phoneNumber.toString())));
                }

                // Equivalent to: any call type except 6, or a type 6 call owned by the requester.
                if (call.getCallType() != 6 || (call.getCallType() == 6 && Integer.parseInt(call.getUserId().toString()) == user.getUserId())) {
                    actionPhoneNumber.add(actionPhoneNumberMap);
                } else {
                    actionPhoneNumber.add(null);
                }

                Map<String, ArrayList<String>> actionPhoneNumberTypeMap = new HashMap<>();

                // Directory action only for external calls whose type maps to Undefined or
                // Unknown, and only with phonebook write of at least 5.
                if ((ReportHelper.getCallType(call.getCallType()).equals("Undefined") || ReportHelper.getCallType(call.getCallType()).equals("Unknown"))
                        && (directionString.equals(bundle.getString("Outgoing_Internal_Call")) == false && directionString.equals(bundle.getString("Incoming_Internal_Call")) == false)
                        && writePermissionForTelNumber >= 5) {

                    actionPhoneNumberTypeMap.put("phone_number", new ArrayList<String>(Collections.singletonList(phoneNumber)));

                } else {
                    actionPhoneNumberTypeMap = null;
                }

                actionPhoneNumberType.add(actionPhoneNumberTypeMap);
            }

            Map<String, ArrayList<String>> callNoteMap = new HashMap<>();

            // A note id of -1 takes the add-note branch; calls of other users and type 6 calls get
            // no note action.
            if (call.getNoteId().equals(-1)) {
                if (call.getUserId().intValue() != user.getUserId().intValue()) {
                    callNoteMap = null;
                } else if (!call.getCallType().equals(6)) {

                    callNoteMap.put("call_id", new ArrayList<String>(Collections.singletonList(call.getCallId().toString())));

                    // Flag is 2 for incoming, 1 for outgoing and 3 for any other direction label,
                    // such as the internal ones.
                    callNoteMap.put("flag", new ArrayList<String>(Collections.singletonList(directionString.equals(bundle.getString("Incoming_Call")) ? "2"
                            : directionString.equals(bundle.getString("Outgoing_Call")) ? "1" : "3")));

                    // This branch runs only for the requester's own calls, which are never masked,
                    // so the fallback text is the full number when the description is empty.
                    callNoteMap.put("text", call.getDescription().equals("") ? new ArrayList<String>(Collections.singletonList(phoneNumber)) : new ArrayList<String>(Collections.singletonList(call.getDescription())));

                    // Exports leave the cell blank but keep the action; the screen shows a plus
                    // link with write permission, otherwise no cell text and no action.
                    if (isExport) {
                        entity.set(1, "");
                    } else if (writePermissionForCallNote > 0) {
                        entity.set(1, "<a href=\"#\"><i class='fas fa-plus'></i></a>");
                    } else {
                        entity.set(1, "");
                        callNoteMap = null;
                    }

                } else {
                    callNoteMap = null;
                }
            } else if (!call.getCallType().equals(6)) { // The call has a note and its call type is not 6.

                // One service call per row that has a note.
                String callNoteTitle = callNotesService.getTitleOfGivenNote(call.getNoteId());
                // Exports get the full title; the screen gets at most the first 20 characters plus
                // the note id, while a null title leaves a null cell and a note_id list holding
                // null.
                if (isExport) {
                    entity.set(1, callNoteTitle);
                } else if (!Objects.isNull(callNoteTitle)) {
                    // Noteların başlıklarının ilk 20 karakterini alan komut.
                    entity.set(1, callNoteTitle.length() > 20 ? callNoteTitle.substring(0, 20) : callNoteTitle);
                    callNoteMap.put("note_id", new ArrayList<String>(Collections.singletonList(call.getNoteId().toString())));

                } else {
                    entity.set(1, callNoteTitle);
                    callNoteMap.put("note_id", new ArrayList<String>(Collections.singletonList(null)));

                }

            } else { // call type 6 has no note action
                callNoteMap = null;
            }

            // Appended for every call, keeping the note actions aligned with the rows.
            actionCallNote.add(callNoteMap);

            // Bilinmeyen numaralarda Tel No sütununa yazılan "Unknown Telp No" belirtir.
            if (!phoneNumber.equals(bundle.getString("Unknown_Telno"))) {
                unknownTelNo = false;
                // Type 6 calls of other users show an empty phone number cell.
                entity.add(call.getCallType() == 6 && Integer.parseInt(call.getUserId().toString()) != user.getUserId() ? "" : phoneNumber);
            } else {
                entity.add(phoneNumber);
            }

            // Bilinmeyen numaralarda Call Type sütununda "Unknown" belirtir.
            if (unknownTelNo) {
                entity.add(bundle.getString("Unknown"));
            } else if ((directionString.equals(bundle.getString("Outgoing_Internal_Call")) || directionString.equals(bundle.getString("Incoming_Internal_Call")))
                    && !CollectionUtils.isEmpty(reportRequest.getDirectories()) && !reportRequest.getDirectories().contains(3) && reportRequest.getDirectories().contains(5)) {
                entity.add(bundle.getString("Group_Employee"));
            } else if (directionString.equals(bundle.getString("Outgoing_Internal_Call")) || directionString.equals(bundle.getString("Incoming_Internal_Call"))) {
                entity.add(bundle.getString("Personnel"));
            } else {
                entity.add(callTypeString);
            }

            // The duration cell uses the same duration type and digit settings as the totals.
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDuration()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()));

            entity.add(Formatter.formatFloatingPoint(call.getCost(), reportRequest.getDigitsAfterFloatPoint()));

            data.add(entity);
            // Sums are parsed from the raw entity strings, not from the formatted cells.
            sumDuration = sumDuration + Long.parseLong(call.getDuration());
            sumCost = sumCost + Float.parseFloat(call.getCost());
        }

        // Same layout as the grand total row, but summing only the rows of this page.
        ArrayList<String> totalDisplay = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                totalDisplay.add(bundle.getString("Total"));
            } else if (i == 7) {
                totalDisplay.add(DateTimeUtility.setDurationOfReports(sumDuration, reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()));
            } else if (i == 8) {
                totalDisplay.add(Formatter.formatFloatingPoint(Float.toString(sumCost), reportRequest.getDigitsAfterFloatPoint()));
            } else {
                totalDisplay.add("");
            }
        }

        // Marks cell index 3, the start date, as datetime for the client.
        ColumnFormat dateFormat = new ColumnFormat();
        dateFormat.setColumn(3);
        dateFormat.setFormat("datetime");
        ArrayList<ColumnFormat> dateFormatList = new ArrayList<>();
        dateFormatList.add(dateFormat);

        // Three actions in a fixed order, each bound to a row position (5 phone number, 6 call
        // type, 1 note) mapped through the user's column order.
        ActionRouteDetail detail = new ActionRouteDetail();
        detail.setAction("redirect");
        detail.setTarget("call-details-report-all");
        detail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-all-call-list", 5));
        ActionRouteDetail detailAddGuide = new ActionRouteDetail();
        detailAddGuide.setAction("show-modal");
        detailAddGuide.setTarget("report-directory-modal");
        detailAddGuide.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-all-call-list", 6));
        ActionRouteDetail detailCallNote = new ActionRouteDetail();
        detailCallNote.setAction("show-modal");
        detailCallNote.setTarget("note-modal");
        detailCallNote.setIcon("fa-plus");
        detailCallNote.setAddButton(false);
        detailCallNote.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-all-call-list", 1));
        detail.setValues(actionPhoneNumber);
        detailAddGuide.setValues(actionPhoneNumberType);
        detailCallNote.setValues(actionCallNote);
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(detail);
        actions.add(detailAddGuide);
        actions.add(detailCallNote);
        result.setData(data);

        // Headers come back in the user's saved column order for this report id.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "call-listing-all-call-list"));

        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("call-listing-all-call-list");

        // Keeps the first column, direction, pinned on the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(reportRequest.getDigitsAfterFloatPoint());
        // Page totals are omitted when a top limit is set, like the grand totals.
        result.setTotals(reportRequest.getTop() == null ? totalDisplay : null);
        // The start date carries a " | " separator so it can be shown directly before the end
        // date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportRequest.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportRequest.getDateEnd(), new Locale(user.getLocale())));

        result.setFormatColumns(dateFormatList);
        return result;
    }

    /**
     * <p>Returns the export cell format of the formatted columns of the excel file.</p>
     * @param reportRequest used to get excel column format.
     * @return a map carrying the info.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest reportRequest) {

        // Keys are row cell positions: 3 start date, 7 duration, 8 cost.
        Map<Integer, Integer> formats = new HashMap<>();

        formats.put(3, ExportCellFormatEnums.DATE_TIME_WITH_WEEKDAY.getValue());
        // Duration type 2 exports as float, 3 as seconds shown as hh:mm:ss, and any other value or
        // null as integer; e.g. type 3 maps index 7 to DURATION_SEC_TO_HH_MM_SS.
        if (Objects.nonNull(reportRequest.getDurationType())) {
            if (reportRequest.getDurationType().equals(2)) {
                formats.put(7, ExportCellFormatEnums.FLOAT.getValue());
            } else if (reportRequest.getDurationType().equals(3)) {
                formats.put(7, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                formats.put(7, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            formats.put(7, ExportCellFormatEnums.INTEGER.getValue());
        }
        formats.put(8, ExportCellFormatEnums.FLOAT.getValue());

        return formats;
    }

    /**
     * The only constructor, so Spring injects all eight collaborators through it.
     */
    public SummaryAllCallService(final HeaderUtility headerUtility, final IUserRepository userRepository,
            final ICallNotesService callNotesService, final IPropertiesService propertiesService, final IPermissionsService permissionsService,
            final IReportOptionsService reportOptionsService, final IUpdateCallTablesService updateCallTablesService,
            final ISummaryAllCallRepository callListReportRepository) {
        this.headerUtility = headerUtility;
        this.userRepository = userRepository;
        this.callNotesService = callNotesService;
        this.propertiesService = propertiesService;
        this.permissionsService = permissionsService;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.callListReportRepository = callListReportRepository;
    }
}
